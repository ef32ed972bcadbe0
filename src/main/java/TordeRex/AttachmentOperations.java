/*
 * Serves two attachment ops through OperationExecutor.send against the sheets API. download first
 * GETs the attachment's metadata, then fetches the bytes from the returned url with a separate
 * HttpSender request, and either returns them Base64-encoded or writes them to disk. delete issues
 * a single DELETE. Both add Success before calling writeOutput, so every output must be added
 * before that call. Input names are case-insensitive in DataItem, so SheetId and SheetID read the
 * same value.
 */
package TordeRex;

import com.fasterxml.jackson.databind.JsonNode;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

/**
 * DownloadAttachment and DeleteAttachment: a file attachment is read from the temporary URL the API
 * gives with it.
 */
class AttachmentOperations {

    /**
     * Saves the file into the folder Location, named FileName or as the attachment (with Override
     * false a name already taken becomes "name (1).ext", ...); without Location it is the Base64 Content.
     */
    static void download(ExecutionContext context) throws DriverException {
        DataItem input = context.getInput();
        String id = input.get("AttachmentID");
        JsonNode attachment = OperationExecutor.send(context, "GET", "sheets/" + input.get("SheetID") + "/attachments/" + id, null);
        String url = RequestProcessor.text(attachment.path("url"));
        HttpSettings request = new HttpSettings();
        request.setUrl(url);
        // Only the URL is set on this new HttpSettings before the bytes are fetched.
        byte[] data = new HttpSender().sendBytes(request, "GET");
        String location = input.get("Location");
        if (Util.isEmpty(location)) {
            context.addOutput("Content", Base64.getEncoder().encodeToString(data));
        } else {
            // FileName is used when given; otherwise the name comes from the attachment's
            // metadata.
            String name = Util.valueOrDefault(input.get("FileName"), attachment.path("name").asText());
            Path file = Path.of(location, name);
            // For "report.pdf" dot is 6, so the tries are "report (1).pdf", "report (2).pdf", and
            // so on. A name with no dot, or only a leading dot such as ".env", gets the suffix at
            // the end: ".env (1)".
            int dot = name.lastIndexOf('.');
            // Override is read with a default of true, and then the loop never runs and an
            // existing file is overwritten. Each try is built from the original name, not from the
            // previous try.
            for (int i = 1; !Util.toBoolean(input.get("Override"), true) && Files.exists(file); i++) {
                file = file.resolveSibling(dot > 0 ? name.substring(0, dot) + " (" + i + ")" + name.substring(dot) : name + " (" + i + ")");
            }
            try {
                // Creates the Location folder and any missing parents first, so a folder that does
                // not exist yet still works.
                Files.createDirectories(file.getParent());
                Files.write(file, data);
            } catch (IOException e) {
                // I/O failures surface as a DriverException with code "500".
                throw new DriverException("500", "The attachment could not be saved: " + ExceptionUtil.getMessage(e));
            }
        }
        context.addOutput("Success", "true");
        // Both branches output the temporary url the metadata gave.
        context.addOutput("URL", url);
        context.writeOutput();
    }

    static void delete(ExecutionContext context) throws DriverException {
        // Sheet and attachment ids go into the path as given, and the response body is not read.
        OperationExecutor.send(context, "DELETE", "sheets/" + context.getInput().get("SheetId") + "/attachments/"
                + context.getInput().get("AttachmentId"), null);
        context.addOutput("Success", "true");
        context.writeOutput();
    }
}
