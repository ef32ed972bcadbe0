/*
 * One instance serves one op name fixed at construction, and execute compares that name exactly.
 * Any op other than the two named ones falls through to schema creation. The schema path writes
 * its XML by hand, escaping names and property values. Only the schema path adds outputs and calls
 * writeOutput.
 */
package TordeRex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.JDBCType;
import java.sql.Types;
import java.util.Base64;
import java.util.function.UnaryOperator;

/**
 * The core ops of the procedures: coreCreateSchema (the .rsd script of a table or view),
 * coreClearMetadataCache (the connection's tables and columns are read again) and coreInstallLicense
 * (asks the licence server, which refuses).
 */
public class CoreOperationHandler implements CommandHandler {
    /**
     * Table properties copied into the info element, in this order, and only when present.
     */
    private static final String[] TABLE_PROPERTIES = { "other:objecttype", "other:viewid" };
    /**
     * Column properties copied onto each attr element, in this order, and only when present.
     */
    private static final String[] COLUMN_PROPERTIES = { "key", "isrowid", "other:columnid", "other:format", "other:ismulti", "other:hyperlink" };

    private final String op;

    public CoreOperationHandler(String op) {
        this.op = op;
    }

    @Override
    public void execute(ExecutionContext context) throws DriverException {
        DataItem input = context.getInput();
        DriverConnection connection = (DriverConnection) context.getObject("connection");
        if (this.op.equals("coreInstallLicense")) {
            // Only the Table input is passed on, and this branch adds no output.
            LicenseServer.request(input.get("Table"));
        } else if (this.op.equals("coreClearMetadataCache")) {
            // every CacheType and Name is held in the one cache, which is cleared
            connection.clearMetadataCache();
        } else {
            createSchema(context, input, connection);
        }
    }

    @Override
    public String getName() {
        return this.op;
    }

    /** A registry table's own script, else one written from the sheet's or report's columns, to FileName or as Base64 FileData. */
    private static void createSchema(ExecutionContext context, DataItem input, DriverConnection connection) throws DriverException {
        String name = input.get("TableName");
        TableMetadata table = SmartsheetMetadata.getTableMetadata(connection, name);
        String registered = SmartsheetSchemaRegistry.forSmartsheet().getSchema(name + ".rsd");
        // Either script, registered or generated, is encoded as UTF-8 before it is output.
        byte[] data = (registered != null ? registered : script(table, context.getProperties())).getBytes(StandardCharsets.UTF_8);
        if (Util.isEmpty(input.get("FileName"))) {
            context.addOutput("FileData", Base64.getEncoder().encodeToString(data));
        } else {
            try {
                // FileName is taken as a full path. No folders are created here, so its parent
                // folder must already exist.
                Files.write(Path.of(input.get("FileName")), data);
            } catch (IOException e) {
                // Write failures surface as a DriverException with code "500".
                throw new DriverException("500", "The schema could not be written: " + ExceptionUtil.getMessage(e));
            }
        }
        context.addOutput("Result", "Success");
        context.writeOutput();
    }

    /** The columns as attr elements with their types and properties; each method runs the op CreateSchema names for it (_input.getop, ...). */
    private static String script(TableMetadata table, DataItem settings) {
        // Produces an rsb:info element carrying the title and table properties, one attr element
        // per column inside it, then one rsb:script block per method.
        StringBuilder xml = new StringBuilder("<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">\n  <rsb:info title=\"")
                .append(escape(table.getName())).append('"');
        attributes(xml, table::getProperty, TABLE_PROPERTIES).append(">\n");
        for (ColumnInfo column : table.getColumns()) {
            int type = column.getColumnType();
            xml.append("    <attr name=\"").append(escape(column.getName())).append("\" xs:type=\"")
                    .append(type == Types.BIGINT ? "long" : type == Types.VARCHAR ? "string" : JDBCType.valueOf(type).getName().toLowerCase()).append('"');
            attributes(xml, column::getProperty, COLUMN_PROPERTIES).append(" />\n");
        }
        xml.append("  </rsb:info>\n");
        // A table whose type is VIEW gets only a GET method; every other table gets GET, POST,
        // MERGE and DELETE.
        for (String method : "VIEW".equals(table.getTableType()) ? new String[] { "GET" } : new String[] { "GET", "POST", "MERGE", "DELETE" }) {
            // The op for GET comes from the setting _input.getop, and the op for DELETE from
            // _input.deleteop.
            xml.append("  <rsb:script method=\"").append(method).append("\">\n    <rsb:push op=\"").append(settings.get("_input." + method.toLowerCase() + "op"))
                    .append("\" input=\"_input\" />\n  </rsb:script>\n");
        }
        return xml.append("</rsb:script>\n").toString();
    }

    /**
     * values is applied twice per name, once to test for null and once to write, so names whose
     * value is null are left out.
     */
    private static StringBuilder attributes(StringBuilder xml, UnaryOperator<String> values, String[] names) {
        for (String name : names) {
            if (values.apply(name) != null) {
                xml.append(' ').append(name).append("=\"").append(escape(values.apply(name))).append('"');
            }
        }
        return xml;
    }

    private static String escape(String text) {
        // & is replaced first so the ampersands of the later entities are not escaped again.
        // Single quotes are left alone because every attribute is written in double quotes.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
