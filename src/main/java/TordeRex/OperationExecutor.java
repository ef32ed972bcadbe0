/*
 * Dispatches through a map from operation name to code, filled once in a static block. execute
 * looks the name up, adds the OAuth settings and error paths to the context's input, runs the
 * operation and then clears the connection's metadata cache. The sheet operations build a JSON
 * body with JsonBuilder, post it through send and write one output row with Success.
 */
package TordeRex;

import com.fasterxml.jackson.databind.JsonNode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Serves smartsheetadoExecuteOperation: runs the operation the procedure's script names in its
 * operationName setting, with the connection's token and error paths added to the input. The
 * connection's table list is read again afterwards, as sheets may have come or gone.
 */
public class OperationExecutor implements CommandHandler {

    /** One operation of a procedure. */
    interface Operation {
        void execute(ExecutionContext context) throws DriverException;
    }

    // operationName -> what runs it
    private static final Map<String, Operation> OPERATIONS = new HashMap<>();

    static {
        // One SheetImporter and one SheetDeleter are made here and serve every call.
        OPERATIONS.put("ImportFile", new SheetImporter()::execute);
        OPERATIONS.put("DeleteSheet", new SheetDeleter()::execute);
        OPERATIONS.put("CreateSheet", OperationExecutor::createSheet);
        // Copy and move share one method; the action word becomes the last segment of the request
        // path, as in sheets/5/copy.
        OPERATIONS.put("CopySheet", context -> placeSheet(context, "copy"));
        OPERATIONS.put("MoveSheet", context -> placeSheet(context, "move"));
        OPERATIONS.put("CopyRowsToAnotherSheet", context -> carryRows(context, "copy"));
        OPERATIONS.put("MoveRowsToAnotherSheet", context -> carryRows(context, "move"));
        OPERATIONS.put("GetOAuthAuthorizationURL", OAuthOperations::authorizationUrl);
        OPERATIONS.put("GetOAuthAccessToken", OAuthOperations::accessToken);
        OPERATIONS.put("RefreshOAuthAccessToken", OAuthOperations::refreshToken);
        OPERATIONS.put("DownloadAttachment", AttachmentOperations::download);
        OPERATIONS.put("DeleteAttachment", AttachmentOperations::delete);
    }

    @Override
    public void execute(ExecutionContext context) throws DriverException {
        String name = context.getProperties().get("operationName");
        Operation operation = OPERATIONS.get(name);
        // An unknown or missing name fails before the input is changed or the connection is read.
        if (operation == null) {
            throw new DriverException("500", "The operation " + name + " is not supported.");
        }
        DriverConnection connection = (DriverConnection) context.getObject("connection");
        // Settings and error paths go onto the input before the operation runs, since its requests
        // are built from copies of that input.
        SmartsheetOAuthSettings.configureOAuth(context, context.getInput(), connection);
        Util.setErrorPaths(context.getInput(), SheetQueryBase.errorPaths, SheetQueryBase.errorCodePaths, SheetQueryBase.errorCodePath,
                SheetQueryBase.ignoredErrorCodes, "EQUALS", SheetQueryBase.optionalPaths, SheetQueryBase.fallbackPaths, "json");
        try {
            operation.execute(context);
        } finally {
            // This runs in finally, so the cache is cleared even when the operation throws.
            connection.clearMetadataCache();
        }
    }

    /** Sends the request to the path below the input's BaseUrl with its token; the API's errors are thrown. */
    static JsonNode send(ExecutionContext context, String method, String path, JsonBuilder body) throws DriverException {
        // Each request works on a copy, so url, requesttype and postdata never reach the context's
        // input.
        DataItem request = Util.copyItem(context.getInput());
        // The path is joined to BaseUrl with no slash added.
        request.set("url", request.get("BaseUrl") + path);
        request.set("requesttype", method);
        request.set("postdata", body == null ? null : body.toString());
        return RequestProcessor.send(request);
    }

    /** A new sheet in home; the first column is the primary one unless PrimaryColumn# marks another. */
    private static void createSheet(ExecutionContext context) throws DriverException {
        DataItem input = context.getInput();
        Vector<String> names = input.getValues("ColumnName#"), types = input.getValues("ColumnType#"), primary = input.getValues("PrimaryColumn#");
        // marked is true when any PrimaryColumn# value reads as true; only then do the marks
        // replace the first-column default.
        boolean marked = primary.stream().anyMatch(value -> Util.toBoolean(value, false));
        JsonBuilder body = new JsonBuilder();
        body.setTyped("/json/name", input.get("SheetName"), JsonValueType.STRING);
        for (int i = 0; i < names.size(); i++) {
            String column = "/json/columns[" + i + "]/";
            body.setTyped(column + "title", names.get(i), JsonValueType.STRING);
            // A column without a type gets TEXT_NUMBER; given types are upper-cased.
            body.setTyped(column + "type", i < types.size() ? types.get(i).toUpperCase() : "TEXT_NUMBER", JsonValueType.STRING);
            // With columns A, B, C and PrimaryColumn# false, true, only B is primary, and C, past
            // the marks, is not; with no true mark, only A is.
            body.setTyped(column + "primary", String.valueOf(marked ? i < primary.size() && Util.toBoolean(primary.get(i), false) : i == 0), JsonValueType.BOOLEAN);
        }
        send(context, "POST", "sheets", body);
        context.addOutput("Success", "true");
        context.writeOutput();
    }

    /** Copies (with NewName, Include, Exclude) or moves the sheet to home, a folder or a workspace. */
    private static void placeSheet(ExecutionContext context, String action) throws DriverException {
        DataItem input = context.getInput();
        JsonBuilder body = new JsonBuilder();
        body.setTyped("/json/destinationType", input.get("DestinationType"), JsonValueType.STRING);
        // The id goes bare when it parses as a number; an absent NewName, or any other null input,
        // writes no field at all.
        body.setTyped("/json/destinationId", input.get("DestinationId"), JsonValueType.NUMBER);
        body.setTyped("/json/newName", input.get("NewName"), JsonValueType.STRING);
        send(context, "POST", "sheets/" + input.get("SheetId") + "/" + action + options(input, "include", "exclude"), body);
        context.addOutput("Success", "true");
        context.writeOutput();
    }

    /** Copies or moves the rows of RowIds, or of the comma list in the file at RowIdsFilePath, to the destination sheet. */
    private static void carryRows(ExecutionContext context, String action) throws DriverException {
        DataItem input = context.getInput();
        String ids = input.get("RowIds");
        // RowIds wins when both are given; the file is read whole as UTF-8 text.
        if (Util.isEmpty(ids) && !Util.isEmpty(input.get("RowIdsFilePath"))) {
            ids = new String(Util.readFile(input.get("RowIdsFilePath")), StandardCharsets.UTF_8);
        }
        if (Util.isEmpty(ids)) {
            throw new DriverException("500", "The input RowIds or RowIdsFilePath of " + input.get("Table") + " is required.");
        }
        JsonBuilder body = new JsonBuilder();
        int count = 0;
        // count moves only for non-blank ids, so "1,,2" gives rowIds [1,2] with no null gap.
        for (String id : Util.split(ids, ",")) {
            if (!id.isBlank()) {
                body.setTyped("/json/rowIds[" + count++ + "]", id.trim(), JsonValueType.NUMBER);
            }
        }
        body.setTyped("/json/to/sheetId", input.get("DestinationSheetId"), JsonValueType.NUMBER);
        JsonNode result = send(context, "POST", "sheets/" + input.get("SheetId") + "/rows/" + action + options(input, "include", "ignoreRowsNotFound"), body);
        context.addOutput("Success", "true");
        // AffectedRows is the size of rowMappings in the reply, 0 when the reply has none.
        context.addOutput("AffectedRows", String.valueOf(result.path("rowMappings").size()));
        context.writeOutput();
    }

    // the named inputs that have values, as a query string
    private static String options(DataItem input, String... names) {
        ArrayList<NameValuePair> options = new ArrayList<>();
        for (String name : names) {
            // Inputs with empty values are left out of the query string.
            if (!Util.isEmpty(input.get(name))) {
                options.add(new NameValuePair(name, input.get(name)));
            }
        }
        return RestHelper.buildQueryString(options, false);
    }
}
