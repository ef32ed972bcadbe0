/*
 * Resolves the sheet id, listing all sheets to search by name when SheetId is empty, then sends a
 * DELETE for it and reports Success true. The output is written only after the delete request
 * returns.
 */
package TordeRex;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Deletes the sheet of SheetId, or else the first sheet named SheetName.
 */
public class SheetDeleter implements CommandHandler {

    @Override
    public void execute(ExecutionContext context) throws DriverException {
        String id = context.getInput().get("SheetId");
        if (Util.isEmpty(id)) {
            String name = context.getInput().get("SheetName");
            for (JsonNode sheet : OperationExecutor.send(context, "GET", "sheets?includeAll=true", null).path("data")) {
                // When SheetId is absent, the first listed sheet with the name sets id, and later
                // matches are skipped.
                if (id == null && name.equals(sheet.path("name").asText())) {
                    id = sheet.path("id").asText();
                }
            }
        }
        OperationExecutor.send(context, "DELETE", "sheets/" + id, null);
        context.addOutput("Success", "true");
        context.writeOutput();
    }
}
