/*
 * Resolves table names for a connection. Registry scripts win, and only names with no script are
 * looked up among the account's sheets and reports. The API listing of the home tree is fetched
 * once per connection into connection.objects. Each resolved table is stored in
 * connection.metadataCache under its lower-cased name, so a table's columns are fetched at most
 * once. Every request starts from settings(), which applies the connection's OAuth configuration
 * and the shared error paths.
 */
package TordeRex;

import com.fasterxml.jackson.databind.JsonNode;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The tables of a connection: the scripts of SmartsheetSchemaRegistry, and the sheets (tables) and
 * reports (views) of the account read from the API, cached per connection.
 */
public class SmartsheetMetadata {
    public enum TypeDetectionScheme {
        /**
         * NONE types every column as text, COLUMN_FORMAT uses only the declared column type, and
         * ROW_SCAN also inspects values where the declared type maps to nothing.
         */
        NONE, ROW_SCAN, COLUMN_FORMAT
    }

    /** None, ColumnFormat or RowScan (the default). */
    public static TypeDetectionScheme parseTypeDetectionScheme(String value) {
        // Any other value, null included, falls through to ROW_SCAN.
        return Util.equalsIgnoreCase(value, "None") ? TypeDetectionScheme.NONE
                : Util.equalsIgnoreCase(value, "ColumnFormat") ? TypeDetectionScheme.COLUMN_FORMAT : TypeDetectionScheme.ROW_SCAN;
    }

    /** The table of the context's connection; null when there is none and it is not required. */
    public static TableMetadata getTableMetadata(ExecutionContext context, String name, boolean required) throws DriverException {
        // The connection is taken from the context's "connection" object.
        TableMetadata table = find((DriverConnection) context.getObject("connection"), name);
        if (table == null && required) {
            throw ErrorFactory.create("500", "The table or view [{0}] does not exist.", name);
        }
        return table;
    }

    public static TableMetadata getTableMetadata(DriverConnection connection, String name) throws DriverException {
        TableMetadata table = find(connection, name);
        if (table == null) {
            throw ErrorFactory.create("500", "The table or view [{0}] does not exist.", name);
        }
        return table;
    }

    /** The registry script of the table (.rsd) or procedure (.rsb); null when there is none. */
    public static SchemaScript getScript(String name) throws DriverException {
        SmartsheetSchemaRegistry registry = SmartsheetSchemaRegistry.forSmartsheet();
        // A .rsd table script is preferred over a .rsb procedure of the same name.
        String file = registry.hasSchema(name + ".rsd") ? name + ".rsd" : registry.hasSchema(name + ".rsb") ? name + ".rsb" : null;
        if (file == null) {
            return null;
        }
        return SchemaScript.parse(registry.getSchema(file));
    }

    private static TableMetadata find(DriverConnection connection, String name) throws DriverException {
        // The cache lookup uses the lower-cased name, so "Sheet1" and "SHEET1" share one entry.
        TableMetadata table = connection.metadataCache.get(name.toLowerCase());
        if (table == null) {
            SchemaScript script = getScript(name);
            if (script != null) {
                table = script.getMetadata();
                if (name.equalsIgnoreCase("Info_Folders") || name.equalsIgnoreCase("Info_Templates")) {
                    // These two script tables also carry folder and template locations, read live
                    // from the home tree.
                    addLocations(connection, table);
                }
            } else {
                // The API listing is searched only when no script matches, and the first
                // case-insensitive name match is loaded.
                for (TableMetadata item : listObjects(connection).getItems()) {
                    if (item.getName().equalsIgnoreCase(name)) {
                        table = loadColumns(connection, item);
                        break;
                    }
                }
            }
            // Unknown names are not cached, so each later lookup searches again.
            if (table != null) {
                connection.metadataCache.put(name.toLowerCase(), table);
            }
        }
        return table;
    }

    /**
     * Where the folders and templates of the home tree are: other:foldersandworkspaces (folder id ->
     * workspace id) and other:templatelocations (template id -> folder id, workspace id).
     */
    private static void addLocations(DriverConnection connection, TableMetadata table) throws DriverException {
        DataItem settings = settings(connection);
        settings.set("url", settings.get("BaseUrl") + "home");
        // The home response is read as rows through the JSON home parser, and each row below is
        // read by its folders.id, workspaces.id and templates.id values.
        settings.set("useJsonHomeParser", "true");
        ExecutionContext context = new ExecutionContext(connection, null, settings, new DataItem());
        new RequestProcessor().execute(context);
        Hashtable<String, Object> folders = new Hashtable<>(), templates = new Hashtable<>();
        for (DataItem row : context.getRows()) {
            // A row with a template id records its folder and workspace; otherwise only folder
            // objects inside a workspace are kept.
            if (row.get("templates.id") != null) {
                templates.put(row.get("templates.id"), new String[] { row.get("folders.id"), row.get("workspaces.id") });
            } else if (Util.toBoolean(row.get("isFolderObject"), false) && row.get("workspaces.id") != null) {
                folders.put(row.get("folders.id"), row.get("workspaces.id"));
            }
        }
        // Both maps are serialized into single string properties by SheetQueryBase's joiners.
        table.setProperty("other:foldersandworkspaces", SheetQueryBase.joinKeyValuePairs(folders));
        table.setProperty("other:templatelocations", SheetQueryBase.joinTripleMap(templates));
    }

    /** The request settings of the connection: base URL, token and error paths. */
    static DataItem settings(DriverConnection connection) throws DriverException {
        DataItem settings = new DataItem();
        // configureOAuth fills settings through a throwaway context that shares the same settings
        // item.
        SmartsheetOAuthSettings.configureOAuth(new ExecutionContext(connection, null, settings, new DataItem()), settings, connection);
        Util.setErrorPaths(settings, SheetQueryBase.errorPaths, SheetQueryBase.errorCodePaths, SheetQueryBase.errorCodePath, SheetQueryBase.ignoredErrorCodes,
                "EQUALS", SheetQueryBase.optionalPaths, SheetQueryBase.fallbackPaths, "json");
        return settings;
    }

    /**
     * The sheets and reports of the home tree (workspaces and folders included), named by their name
     * or, with UseFullFilePathsAsTableNames, their path; Tables and Views (comma lists) keep only the
     * sheets and reports named there.
     */
    static TableList listObjects(DriverConnection connection) throws DriverException {
        // The listing is built once per connection, and later calls return the same list.
        if (connection.objects == null) {
            DataItem settings = settings(connection);
            settings.set("url", settings.get("BaseUrl") + "home");
            ArrayList<TableMetadata> items = new ArrayList<>();
            // The recursion starts at the home root with an empty path and no folder or workspace
            // id.
            addObjects(connection, settings, RequestProcessor.send(settings), "", null, null, items);
            connection.objects = new TableList(items.toArray(new TableMetadata[0]));
        }
        return connection.objects;
    }

    private static void addObjects(DriverConnection connection, DataItem settings, JsonNode node, String path, String folderId, String workspaceId,
            List<TableMetadata> items) {
        boolean fullPaths = Util.toBoolean(settings.get("UseFullFilePathsAsTableNames"), false);
        for (String type : new String[] { "sheets", "reports" }) {
            // Tables filters sheets and Views filters reports; an empty filter keeps them all.
            String only = settings.get(type.equals("sheets") ? "Tables" : "Views");
            for (JsonNode object : node.path(type)) {
                // With full paths, sheet Plan in folder Projects becomes "Projects/Plan";
                // UseSimpleNames then turns the whole string into an identifier.
                String name = name(settings, (fullPaths ? path : "") + object.path("name").asText());
                // The filter is matched against the final name, after the path and simple-name
                // handling.
                if (Util.isEmpty(only) || Util.containsItem(only, name, true)) {
                    TableMetadata table = new TableMetadata(name, type.equals("sheets") ? "TABLE" : "VIEW");
                    table.setProperty("OTHER:OBJECTTYPE", type);
                    table.setProperty("OTHER:VIEWID", object.path("id").asText());
                    table.setProperty("folderid", folderId);
                    table.setProperty("workspaceId", workspaceId);
                    items.add(table);
                }
            }
        }
        for (JsonNode folder : node.path("folders")) {
            // A folder extends the path and passes on the enclosing workspace id.
            addObjects(connection, settings, folder, path + folder.path("name").asText() + "/", folder.path("id").asText(), workspaceId, items);
        }
        for (JsonNode workspace : node.path("workspaces")) {
            // A workspace resets folderid to null and sets its own id.
            addObjects(connection, settings, workspace, path + workspace.path("name").asText() + "/", null, workspace.path("id").asText(), items);
        }
    }

    private static String name(DataItem settings, String name) {
        return Util.toBoolean(settings.get("UseSimpleNames"), false) ? Util.toIdentifier(name) : name;
    }

    /**
     * RowId, one column per sheet or report column and ToTop (sheets). A column whose cells in the
     * first RowScanDepth rows (default 50) carry links gets a companion "<name>_Hyperlink" column.
     * Types: TypeDetectionScheme None gives text; otherwise date, date-time and checkbox columns
     * have their types, and TEXT_NUMBER columns are text (ColumnFormat) or typed by their values (RowScan).
     */
    private static TableMetadata loadColumns(DriverConnection connection, TableMetadata object) throws DriverException {
        DataItem settings = settings(connection);
        // The depth defaults to 50 when the setting is absent.
        int depth = Util.toInt(settings.get("RowScanDepth"), 50);
        TypeDetectionScheme scheme = parseTypeDetectionScheme(settings.get("TypeDetectionScheme"));
        boolean sheet = "sheets".equals(object.getProperty("OTHER:OBJECTTYPE"));
        // One page of max(depth, 1) rows serves both the totalRowCount check and the value scan;
        // depth 0 still asks for 1 row.
        settings.set("url", settings.get("BaseUrl") + object.getProperty("OTHER:OBJECTTYPE") + "/" + object.getProperty("OTHER:VIEWID") + "?pageSize="
                + Math.max(depth, 1) + "&page=1");
        JsonNode document = RequestProcessor.send(settings);
        TableMetadata table = new TableMetadata(object.getName(), object.getTableType());
        // The listing's identity properties are copied onto the new metadata object.
        for (String property : new String[] { "OTHER:OBJECTTYPE", "OTHER:VIEWID", "folderid", "workspaceId" }) {
            table.setProperty(property, object.getProperty(property));
        }
        ColumnInfo rowId = new ColumnInfo("RowId", Types.BIGINT);
        rowId.setProperty("key", "true");
        rowId.setProperty("isrowid", "true");
        // A totalRowCount of 0 marks the sheet empty, and a missing count also reads as 0.
        rowId.setProperty("other:isSheetEmpty", String.valueOf(document.path("totalRowCount").asInt() == 0));
        table.addColumn(rowId);
        TypeDetectionSettings detection = new TypeDetectionSettings();
        if (!Util.isEmpty(settings.get("PreferredDateFormats"))) {
            // The formats are separated by semicolons.
            detection.preferredDateFormats = Util.split(settings.get("PreferredDateFormats"), ";");
        }
        JsonNode rows = document.path("rows");
        for (JsonNode column : document.path("columns")) {
            // Sheets identify columns by id and cells by columnId, while reports use virtualId and
            // virtualColumnId.
            String id = column.path(sheet ? "id" : "virtualId").asText();
            ColumnTypeDetector detector = new ColumnTypeDetector(detection);
            boolean links = false;
            // At most depth rows of the fetched page are scanned, fewer when the page is shorter.
            for (int i = 0; i < Math.min(depth, rows.size()); i++) {
                for (JsonNode cell : rows.get(i).path("cells")) {
                    if (cell.path(sheet ? "columnId" : "virtualColumnId").asText().equals(id)) {
                        detector.addValue("value", RequestProcessor.text(cell.path("value")));
                        // One cell with a hyperlink in the scanned rows is enough to add the
                        // companion column.
                        links |= cell.has("hyperlink");
                    }
                }
            }
            String type = column.path("type").asText();
            String mapped = SheetQueryBase.mapDataType(type);
            // A TEXT_NUMBER column takes the detected type under ROW_SCAN and is VARCHAR under
            // COLUMN_FORMAT; under NONE even a DATE column is VARCHAR.
            int sqlType = scheme == TypeDetectionScheme.NONE ? Types.VARCHAR
                    : !mapped.isEmpty() ? ColumnTypes.fromDetectedType(mapped)
                    : scheme == TypeDetectionScheme.ROW_SCAN ? ColumnTypes.fromDetectedType(detector.getDetectedType("value")) : Types.VARCHAR;
            String title = column.path("title").asText();
            ColumnInfo info = new ColumnInfo(name(settings, title), sqlType);
            info.setProperty("OTHER:COLUMNID", id);
            info.setProperty("OTHER:FORMAT", RequestProcessor.text(column.path("format")));
            if (type.startsWith("MULTI_")) {
                // MULTI_CONTACT_LIST is recorded as MULTI_CONTACT, and other MULTI_ types keep
                // their name.
                info.setProperty("OTHER:ISMULTI", type.equals("MULTI_CONTACT_LIST") ? "MULTI_CONTACT" : type);
            }
            table.addColumn(info);
            if (links) {
                // The companion shares the column id, names its base column in OTHER:HYPERLINK and
                // is placed right after it.
                ColumnInfo link = new ColumnInfo(name(settings, title + "_Hyperlink"), Types.VARCHAR);
                link.setProperty("OTHER:COLUMNID", id);
                link.setProperty("OTHER:HYPERLINK", info.getName());
                table.addColumn(link);
            }
        }
        if (sheet) {
            // ToTop comes last and is added only for sheets, never for reports.
            table.addColumn(new ColumnInfo("ToTop", Types.BOOLEAN));
        }
        return table;
    }
}
