/*
 * Runs one write statement end to end. It loads the statement and sheet metadata, picks the key
 * column and builds the request body. It then sets the URL and HTTP method on the shared sheet
 * settings and sends once. Finally it records each returned row's key for the affected-row report.
 * For INSERT/UPDATE ... SELECT, the kept rows are dropped from the connection's RowSource only
 * after the request returns.
 */
package TordeRex;

import com.fasterxml.jackson.databind.JsonNode;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

/**
 * Serves smartsheetadoInsert, smartsheetadoUpdate and smartsheetadoDelete: writes one row from the
 * statement's values, or all the kept t#TEMP rows of INSERT/UPDATE ... SELECT in one request, to a
 * sheet or a static Info_ table, and reports each written row (@affectedrows and its key).
 */
public class SheetRowWriter extends SheetQueryBase implements CommandHandler {

    @Override
    public void execute(ExecutionContext context) throws DriverException {
        initFromContext(context);
        // parses the statement: its URL and values; views are refused here
        loadSheetMetadata(context);
        StatementType type = this.query.getStatementType();
        SqlStatement statement = this.query.getTarget();
        boolean batch = statement.getSelectSource() != null;
        // The first key or row-id column names the key reported with each written row.
        for (ColumnInfo column : this.rowBuilder.getColumnCollection().getColumns()) {
            if (column.isKey() || column.isRowId()) {
                this.rowIdColumnName = column.getName();
                break;
            }
        }
        // DELETE sends no body and Info_Attachments builds its own; other writes pass "insert" or
        // "update", taken from the statement type.
        String body = type == StatementType.DELETE ? null
                : Util.equalsIgnoreCase(this.sheetName, "Info_Attachments") ? buildAttachmentBody() : buildRequestBody(batch, type.name().toLowerCase());
        this.sheetSettings.set("url", this.baseUrl + this.rowBuilder.getResourcePath() + this.rowBuilder.getQueryString());
        // INSERT maps to POST, UPDATE to PUT, and every other type to DELETE.
        this.sheetSettings.set("requesttype", type == StatementType.INSERT ? "POST" : type == StatementType.UPDATE ? "PUT" : "DELETE");
        // A file attachment returns null here and travels as postfile instead of postdata.
        if (body != null) {
            this.sheetSettings.set("postdata", body);
        }
        // the result is the written row (or ids, for DELETE), or an array of them for a batch
        JsonNode result = RequestProcessor.send(this.sheetSettings).path("result");
        // A single object is wrapped in a one-element list so both result shapes share the loop.
        for (JsonNode row : result.isArray() ? result : List.of(result)) {
            if (!row.isMissingNode()) {
                // DELETE results may be bare ids, used as text; objects give their id field.
                this.rowIdValue = row.isValueNode() ? row.asText() : RequestProcessor.text(row.path("id"));
                flushAffectedRows();
            }
        }
        if (batch) {
            // This is reached only when the send did not throw, so a batch whose request fails
            // keeps its rows.
            this.connection.getRowSource().remove(statement.getTable().getSource().getResource());
        }
    }

    /** A link (Url) goes as JSON; otherwise the file, ContentEncoded (base64) or read from FilePath, is the body. */
    private String buildAttachmentBody() throws DriverException {
        DataItem values = new DataItem();
        for (SmartsheetRequestBuilder.ColumnValue value : this.rowBuilder.getRowValues()) {
            values.set(value.columnName, value.value);
        }
        if (!Util.isEmpty(values.get("Url"))) {
            JsonBuilder link = new JsonBuilder();
            link.setTyped("/json/url", values.get("Url"), JsonValueType.STRING);
            link.setTyped("/json/name", values.get("Name"), JsonValueType.STRING);
            // AttachmentType defaults to LINK when it is not given.
            link.setTyped("/json/attachmentType", Util.valueOrDefault(values.get("AttachmentType"), "LINK"), JsonValueType.STRING);
            return link.toString();
        }
        String content = values.get("ContentEncoded");
        String path = values.get("FilePath");
        // ContentEncoded wins over FilePath, and the MIME decoder accepts line breaks in the
        // base64 text.
        byte[] data = Util.isEmpty(content) ? Util.readFile(path) : Base64.getMimeDecoder().decode(content);
        // The data is re-encoded as plain base64 without line breaks.
        this.sheetSettings.set("postfile", Base64.getEncoder().encodeToString(data));
        // Name wins; otherwise FilePath "/docs/a.pdf" gives "a.pdf", and with neither the name is
        // "attachment".
        this.sheetSettings.set("postfilename", Util.valueOrDefault(values.get("Name"), Util.isEmpty(path) ? "attachment" : Path.of(path).getFileName().toString()));
        return null;
    }
}
