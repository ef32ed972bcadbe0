/*
 * Builds the JSON request bodies for row inserts and updates against a sheet, plus helpers for
 * region URLs, type names and packed key-value strings. initFromContext must run first; it takes
 * settings, the connection and a new ColumnTypeDetector from the execution context.
 * loadSheetMetadata then reads the query and table metadata into rowBuilder and records whether
 * the sheet is empty or a static table. buildRequestBody then takes either the single-row path,
 * which is buildRowsPayload or buildStaticTablePayload over rowBuilder's values, or the batch
 * path, which is buildRowsJson over a row source. When an insert targets an empty sheet, cell JSON
 * types come from values fed to typeDetector instead of from the client's column types.
 */
package TordeRex;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class SheetQueryBase {
    /**
     * Response paths that hold an error message; initFromContext passes them to Util.setErrorPaths
     * with the code paths and ignoredErrorCodes.
     */
    public final static String[] errorPaths = new String[] { "/json/error", "/json/message" };
    public final static String[] errorCodePaths = new String[] { "/json/errorCode" };
    public final static String[] errorCodePath = new String[] { "/json/errorCode" };
    /**
     * Error code listed as ignored to Util.setErrorPaths, with match mode EQUALS.
     */
    public final static String[] ignoredErrorCodes = new String[] { "4003" };
    public final static String[] optionalPaths = null;
    public final static String[] fallbackPaths = null;
    public HashMap<String,String> attributes = new HashMap<String, String> ();
    protected DataItem sheetSettings = null;
    protected DriverConnection connection = null;
    protected ExecutionContext context = null;
    protected SmartsheetRequestBuilder rowBuilder = null;
    protected ColumnTypeDetector typeDetector;
    protected SqlQuery query = null;
    protected HashMap columnMap = null;
    protected String baseUrl = "";
    protected boolean hideFormattingCharacters = false;
    protected SheetQueryBase.CellValueMode cellValueMode;
    /**
     * When set, flushAffectedRows writes an affected-row count and then this column with
     * rowIdValue.
     */
    protected String rowIdColumnName = null;
    protected String rowIdValue = null;
    protected String sheetName;
    /**
     * Read from the RowScanDepth setting, defaulting to 0.
     */
    protected int rowScanDepth;
    private RowSource sheetRows;
    /**
     * Set in loadSheetMetadata; it makes single-row requests use buildStaticTablePayload instead
     * of buildRowsPayload.
     */
    private boolean isStaticTable;
    /**
     * True when the first column's metadata carries other:isSheetEmpty; on inserts it makes cell
     * types come from typeDetector.
     */
    private boolean isSheetEmpty;

    /**
     * Replaced by the TypeDetectionScheme setting in initFromContext; only ROW_SCAN lets
     * loadRowScanValues and scanRowValues feed values to typeDetector.
     */
    protected SmartsheetMetadata.TypeDetectionScheme typeDetectionScheme = SmartsheetMetadata.TypeDetectionScheme.ROW_SCAN;

    /**
     * Builds one row object: the row ID goes to /json/id for non-inserts, a ToTop column sets the
     * insert position, and every other column becomes a cells entry. For an insert with columns
     * Name, ToTop, Status, Name is written at cells[0], ToTop is read as the flag without using a
     * slot, and Status goes to cells[1].
     */
    public JsonBuilder buildRowsPayload(String operation, ArrayList<SmartsheetRequestBuilder.ColumnValue> rowValues) throws DriverException {
        JsonBuilder rowsPayload = new JsonBuilder();
        int cellIndex = 0;
        boolean toTop = false;

        // If the sheet has no data,preload row values for all the columns into the column manager that is responsible for detecting the column types.
        if (isSheetEmpty && Util.equalsIgnoreCase(operation,"insert")) {
            // This must run before the loop, because on an empty sheet the loop looks up each
            // column's type in typeDetector.
            loadRowScanValues();
        }
        for (int i = 0; i < rowValues.size(); i++) {
            SmartsheetRequestBuilder.ColumnValue cv = rowValues.get(i);
            // Values are normalised by column type first, so date, timestamp and boolean cells
            // carry the text formatValue produces.
            String value = formatValue(cv.value, cv.column.getColumnType());
            String cname = cv.column.getName();
            String cid = cv.column.getProperty("OTHER:COLUMNID");

            if (cv.column.isRowId()) {
                // Row ID
                if (!Util.equalsIgnoreCase(operation, "insert")) {
                    rowsPayload.set("/json/id", value);
                    cellIndex++;
                }
                // On insert the row ID is dropped without using a cell slot.
                continue;
            }

            if (Util.equalsIgnoreCase(cname, "ToTop")) {
                // ToTop is a position flag, not a cell; Util.toBoolean is given false as its
                // default.
                toTop = Util.toBoolean(value, false);
                continue;
            }
            rowsPayload.set("/json/cells[" + cellIndex + "]/columnId", cid);

            // Hyperlink URL of the cell, if one is set
            if (!Util.isEmpty(cv.hyperlinkUrl)) {
                rowsPayload.setTyped("/json/cells[" + cellIndex + "]/hyperlink/url", cv.hyperlinkUrl, JsonValueType.STRING);
            }

            // Every cell carries the column's stored OTHER:FORMAT property.
            rowsPayload.setTyped("/json/cells[" + cellIndex + "]/format", cv.column.getProperty("OTHER:FORMAT"), JsonValueType.STRING);
            String ismulti = Util.valueOrDefault(cv.column.getProperty("OTHER:ISMULTI"), "");

            // Set the value
            if (!Util.isEmpty(ismulti)) {
                // Multi value cell
                String prefix = "/json/cells[" + cellIndex + "]";
                // Columns with an OTHER:ISMULTI type get an objectValue list built from the
                // comma-separated value.
                addMultiValueCells(prefix, rowsPayload, value, ismulti);
            } else {
                // If the sheet has no data, the column's type is detected from the scanned values
                // If not, the cell will rely on the column type provided by the client
                int ctype = isSheetEmpty ? ColumnTypes.fromDetectedType(typeDetector.getDetectedType(cv.column.getName().toLowerCase())) : cv.column.getColumnType();
                rowsPayload.setTyped("/json/cells[" + cellIndex + "]/value", value, this.toCellType(ctype));
            }

            cellIndex++;
        }
        if (Util.equalsIgnoreCase(operation,"insert")) {
            // Only inserts carry a position; exactly one of toTop or toBottom is sent, and
            // toBottom when no ToTop column set it true.
            rowsPayload.setTyped("/json/" + (toTop ? "toTop" : "toBottom"), "true", JsonValueType.BOOLEAN);
        }
        return rowsPayload;
    }

    /**
     * Maps a sheet column type, in any case, to a type name: DATE to date, ABSTRACT_DATETIME and
     * DATETIME to datetime, CHECKBOX to boolean, TEXT_NUMBER to an empty string, and anything else
     * to string.
     */
    public static String mapDataType(String sheetColumnType) {
        if (Util.equalsIgnoreCase(sheetColumnType, "DATE")) {
            // Date
            return "date";
        } else if (Util.equalsIgnoreCase(sheetColumnType, "ABSTRACT_DATETIME") || Util.equalsIgnoreCase(sheetColumnType, "DATETIME")) {
            // Date Time
            return "datetime";
        } else if (Util.equalsIgnoreCase(sheetColumnType, "CHECKBOX")) {
            // Boolean
            return "boolean";
        } else if (Util.equalsIgnoreCase(sheetColumnType, "TEXT_NUMBER")) {
            // Number value
            return "";
        } else {
            return "string";
        }
    }

    /**
     * Must run before loadSheetMetadata and execute, which use the connection, settings and
     * typeDetector set here. The connection is fetched before OAuth setup because that call
     * configures it.
     */
    protected void initFromContext(ExecutionContext context) throws DriverException {
        this.context = context;
        this.sheetSettings = context.getInput();
        // Copies the context's properties into sheetSettings, which the rest of this method and
        // the class read from.
        Util.copyItem(context.getProperties(), this.sheetSettings, false);

        // Get the connection
        this.connection = (DriverConnection) context.getObject("connection");

        // Set the connection to support OAuth2
        SmartsheetOAuthSettings.configureOAuth(context, this.sheetSettings, this.connection);

        this.baseUrl = this.sheetSettings.get("baseurl");

        // Set error paths
        Util.setErrorPaths(this.sheetSettings, SheetQueryBase.errorPaths, SheetQueryBase.errorCodePaths, SheetQueryBase.errorCodePath, SheetQueryBase.ignoredErrorCodes, "EQUALS", SheetQueryBase.optionalPaths, SheetQueryBase.fallbackPaths, "json");

        this.rowScanDepth = Util.toInt(this.sheetSettings.get("RowScanDepth"), 0);

        this.typeDetectionScheme = SmartsheetMetadata.parseTypeDetectionScheme(this.sheetSettings.get("TypeDetectionScheme"));

        TypeDetectionSettings columnTypeDetectionSettings = new TypeDetectionSettings();

        if (!Util.isEmpty(this.sheetSettings.get("PreferredDateFormats"))) {
            // PreferredDateFormats is a semicolon-separated list; when it is empty the detector
            // gets default settings.
            columnTypeDetectionSettings.preferredDateFormats = Util.split(this.sheetSettings.get("PreferredDateFormats"), ";");
        }

        // Each call makes a new detector, so values scanned earlier are discarded.
        this.typeDetector = new ColumnTypeDetector(columnTypeDetectionSettings);
    }

    protected void loadSheetMetadata(ExecutionContext context) throws DriverException {
        // The query must be loaded first because its table name selects the metadata.
        loadQuery(context);

        this.sheetName = query.getTable().getName();

        // Prepares the column information for processing
        this.rowBuilder = new SmartsheetRequestBuilder(this.connection);

        // Two metadata lookups are made: this one, through the connection, gives the column
        // structure with the empty-sheet flag, and the context lookup below gives the static-table
        // and info properties.
        TableMetadata structure = SmartsheetMetadata.getTableMetadata(this.connection, sheetName);
        // Only the first column carries the empty-sheet flag; a null first column makes the sheet
        // count as not empty.
        this.isSheetEmpty = structure.getColumns()[0] != null &&
                Util.toBoolean(structure.getColumns()[0].getProperty("other:isSheetEmpty"), false);
        this.rowBuilder.setStructure(structure);

        TableMetadata metadata = SmartsheetMetadata.getTableMetadata(context, sheetName, true);
        this.rowBuilder.setTableMetadata(metadata);
        // Set the source query
        this.rowBuilder.setSourceTable(this.query.getTable());
        // Static tables take the buildStaticTablePayload path in buildRequestBody instead of the row payload.
        this.isStaticTable = Util.toBoolean((metadata.getProperty("OTHER:ISSTATICTABLE")), false);
        // Info_Folders and Info_Templates requests copy extra location properties from the
        // metadata into the settings for later use.
        if (Util.equalsIgnoreCase("Info_Folders", sheetName)) {
            this.sheetSettings.set("other:foldersandworkspaces", metadata.getProperty("other:foldersandworkspaces"));
        }
        if (Util.equalsIgnoreCase("Info_Templates", sheetName)) {
            this.sheetSettings.set("other:templatelocations", metadata.getProperty("other:templatelocations"));
        }
    }

    protected void loadQuery(ExecutionContext context) throws DriverException {
        this.query = (SqlQuery) context.getObject("query");
        // A missing query is reported as a 500 error before any metadata is read.
        if (this.query == null)
            throw ErrorFactory.create("500", "The SQL statement must not be empty.");
    }

    /**
     * Chooses a fixed API root from the connection's Region property, matched case-insensitively
     * against GLOBAL, EU and GOV; any other value raises a 500 error.
     */
    public static String getRegionBaseUrl(ExecutionContext context) throws DriverException {
        DriverConnection connection = (DriverConnection) context.getObject("connection");

        String region = connection.getProperty("Region");
        String result = null;

        if (Util.equalsIgnoreCase(region, "GLOBAL")) {
            result = "https://api.smartsheet.com/2.0/";
        } else if (Util.equalsIgnoreCase(region, "EU")) {
            result = "https://api.smartsheet.eu/2.0/";
        } else if (Util.equalsIgnoreCase(region, "GOV")) {
            result = "https://api.smartsheetgov.com/2.0/";
        } else
            throw ErrorFactory.create("500", "The region specified is not correct.");

        return result;
    }

    /**
     * Feeds each insert column's bound variable value to typeDetector under the lowercased column
     * name; columns without a variable value are not scanned, and nothing happens unless the
     * scheme is ROW_SCAN.
     */
    private void loadRowScanValues() throws DriverException {
        if (this.typeDetectionScheme == SmartsheetMetadata.TypeDetectionScheme.ROW_SCAN) {
            for (ColumnItem col : query.getInsertStatement().getColumns()) {
                if (col.getValue() != null && col.getValue().isVariable()) {
                    Variable variable = col.getValue().getVariable();
                    typeDetector.addValue(col.getName().toLowerCase(), variable.getValue(null));
                }
            }
        }
    }

    /**
     * Splits the value on commas into objectValue values; e.g. "p,q" with MULTI_CONTACT gives
     * values[0] and values[1], each a CONTACT with that email, while other types write the plain
     * strings. An empty value still writes one empty entry, so the list is never empty.
     */
    private void addMultiValueCells(String cellsPrefix, JsonBuilder rowsPayload, String cellValue, String isMultiType) throws DriverException {
        String[] multiValues = null;

        if (!Util.isEmpty(cellValue)) {
            multiValues = Util.split(cellValue, ",");
        } else {
            multiValues = new String[]{""};
        }

        rowsPayload.setTyped(cellsPrefix + "/objectValue/objectType", isMultiType, JsonValueType.STRING);

        for (int i = 0; i < multiValues.length; i++) {
            if (Util.equalsIgnoreCase(isMultiType, "MULTI_CONTACT")) {
                rowsPayload.setTyped(cellsPrefix + "/objectValue/values[" + i + "]/objectType", "CONTACT", JsonValueType.STRING);
                rowsPayload.setTyped(cellsPrefix + "/objectValue/values[" + i + "]/email", multiValues[i], JsonValueType.STRING);
            } else {
                rowsPayload.setTyped(cellsPrefix + "/objectValue/values[" + i + "]", multiValues[i], JsonValueType.STRING);
            }
        }
    }

    /**
     * operation is the operation name: "insert" selects the insert statement, and anything else
     * selects the update statement. The batch path reads rows from the statement's source resource,
     * while the other path uses rowBuilder's single row.
     */
    protected String buildRequestBody(boolean batch, String operation) throws DriverException {
        // Execute the right  operation
        if (batch) {
            // Grab the resource of the target table
            String sourceResource = (Util.equalsIgnoreCase(operation, "insert")) ? this.query.getInsertStatement().getTable().getSource().getResource() : this.query.getUpdateStatement().getTable().getSource().getResource();
            // Any failure while reading or translating rows is rewrapped as a 500 DriverException
            // with an "Operation failed." prefix.
            try {
                return buildRowsJson(sourceResource, operation);
            } catch (Exception e) {
                throw new DriverException("500", "Operation failed. " + ExceptionUtil.getMessage(e));
            }
        } else {
            JsonBuilder payload = isStaticTable ? buildStaticTablePayload(this.rowBuilder.getRowValues()) : buildRowsPayload(operation, this.rowBuilder.getRowValues());

            return payload.toString();
        }
    }

    /**
     * Builds a JSON array with one element per source row, where each element holds an id or a
     * position plus its cells. On an insert into an empty sheet, scanRowValues reads the rows once
     * for type detection before this method reads them again to build the payload.
     */
    public String buildRowsJson(String rowsResource, String operation) throws Exception {
        JsonBuilder rowsPayload = new JsonBuilder();
        // Stored in sheetRows so that scanRowValues can open its own reader on the same source.
        this.sheetRows = this.connection.getRowSource();

        // If the sheet has no data, scan the rows for each column, which needs to get its type detected
        if (isSheetEmpty && Util.equalsIgnoreCase(operation, "insert")) {
            scanRowValues(rowsResource);
        }
        // Process the cells
        RowReader rows = this.sheetRows.read(new ResourcePath(rowsResource));
        RowTranslator rowsTranslator;
        // The translator maps statement columns to reader indexes using the insert or update
        // statement that matches the operation.
        if (Util.equalsIgnoreCase(operation, "insert")) {
            rowsTranslator = new RowTranslator(rows, query.getInsertStatement().getTable().getSchema(), this.query.getInsertStatement().getColumns(), this.query.getInsertStatement().getParameters(), this.connection);
        } else {
            rowsTranslator = new RowTranslator(rows, this.query.getUpdateStatement().getTable().getSchema(), this.query.getUpdateStatement().getColumns(), this.query.getUpdateStatement().getParameters(), this.connection);
        }
        int rowIndex = 0;
        while (rows.next()) {
            addRowIdAndPosition(operation, rowsPayload, rows, rowsTranslator, rowIndex);
            addRowCells(rowsPayload, rows, rowsTranslator, rowIndex);

            rowIndex++;
        }
        return rowsPayload.toString();
    }

    /**
     * Reads every source row and feeds each translated column's string value to typeDetector, so
     * cell types are known before buildRowsJson reads the rows again.
     */
    private void scanRowValues(String rowsResource) throws Exception {
        if (this.typeDetectionScheme == SmartsheetMetadata.TypeDetectionScheme.ROW_SCAN) {
            RowReader rows = this.sheetRows.read(new ResourcePath(rowsResource));
            RowTranslator rowsTranslator = new RowTranslator(rows, this.query.getInsertStatement().getTable().getSchema(), this.query.getInsertStatement().getColumns(), this.query.getInsertStatement().getParameters(), this.connection);
            while (rows.next()) {
                for (int i = 0; i < rowsTranslator.columns.length; i++) {
                    ColumnInfo col = rowsTranslator.columns[i];
                    String variable = rows.getString(rowsTranslator.columnIndexes[i]);
                    typeDetector.addValue(col.getName().toLowerCase(),variable);
                }
            }
        }
    }

    /**
     * For an update with a rowId attribute, sets /json[n]/id and writes no position. Otherwise a
     * totop attribute picks toTop or toBottom, and with no such attribute, or on an update without
     * rowId, the row goes toBottom.
     */
    private void addRowIdAndPosition(String operation, JsonBuilder rowsPayload, RowReader rows, RowTranslator rowsTranslator, int rowIndex) throws DriverException {
        String[] attributeNames = rowsTranslator.attributeNames;
        boolean isInsert = Util.equalsIgnoreCase(operation, "insert");
        boolean hasId = false;
        int toTopIndex = -1;

        // Add the system columns
        for (int i = 0; i < attributeNames.length; i++) {
            if (!isInsert && Util.equalsIgnoreCase(attributeNames[i], "rowId")) {
                // Add row ID
                rowsPayload.setTyped("/json[" + rowIndex + "]/id", rows.getString(rowsTranslator.columnIndexes[i]), JsonValueType.STRING);
                hasId = true;
            }
            else if (isInsert && Util.equalsIgnoreCase(attributeNames[i], "totop")) {
                toTopIndex = rowsTranslator.columnIndexes[i];
            }
        }

        if (!hasId) {
            // Put the cell at the position indicated
            // by the ToTop or a new row will be appended at the end
            if (toTopIndex != -1) {
                boolean toTop = Util.toBoolean(rows.getString(toTopIndex),false);
                rowsPayload.setTyped("/json[" + rowIndex + "]/" + (toTop ? "toTop" : "toBottom"), "true", JsonValueType.BOOLEAN);
            } else {
                rowsPayload.setTyped("/json[" + rowIndex + "]/toBottom", "true", JsonValueType.BOOLEAN);
            }
        }
    }

    private void addRowCells(JsonBuilder rowsPayload, RowReader rows, RowTranslator rowsTranslator, int rowIndex) throws DriverException {
        int cellIndex = 0;

        for (int i = 0; i < rowsTranslator.columns.length; i++) {
            ColumnInfo col = rowsTranslator.columns[i];

            // A column is written only when it maps to a sheet column id and the row has a value
            // at its index, so cellIndex stays dense: if the second of three columns has no value,
            // the third becomes cells[1].
            if (col != null && !Util.isEmpty(col.getProperty("other:columnid")) && rows.hasValue(rowsTranslator.columnIndexes[i])) {
                String ismulti = Util.valueOrDefault(col.getProperty("OTHER:ISMULTI"), "");

                rowsPayload.set("/json[" + rowIndex + "]/cells[" + cellIndex + "]/columnId", col.getProperty("OTHER:COLUMNID"));
                rowsPayload.setTyped("/json[" + rowIndex + "]/cells[" + cellIndex + "]/format", col.getProperty("OTHER:FORMAT"), JsonValueType.STRING);

                String cellValue = rows.getString(rowsTranslator.columnIndexes[i]);

                // Multi value cell
                if (!Util.isEmpty(ismulti)) {
                    String cellsPrefix = "/json[" + rowIndex + "]/cells[" + cellIndex + "]";

                    addMultiValueCells(cellsPrefix, rowsPayload, formatValue(cellValue, col.getColumnType()), ismulti);
                } else {
                    // If the sheet has no data, the column's type is detected from the scanned values
                    // If not, the cell will rely on the column type provided by the client
                    int ctype = isSheetEmpty ? ColumnTypes.fromDetectedType(typeDetector.getDetectedType(col.getName().toLowerCase())) : col.getColumnType();

                    // The text is formatted by the client column type, while the JSON type comes
                    // from detection on an empty sheet.
                    rowsPayload.setTyped("/json[" + rowIndex + "]/cells[" + cellIndex + "]/value", formatValue(cellValue, col.getColumnType()), toCellType(ctype));
                }
                cellIndex++;
            }
        }
    }

    /**
     * Static tables are written by path: each column with an OTHER:INSERTXPATH gets its value at
     * /json plus that path, as an array when OTHER:ISARRAY is true and through Util.toJsonValue
     * otherwise; columns without a path are left out.
     */
    public JsonBuilder buildStaticTablePayload(ArrayList<SmartsheetRequestBuilder.ColumnValue> rowValues) throws DriverException {
        JsonBuilder rowsPayload = new JsonBuilder();

        for (int i = 0; i < rowValues.size(); i++) {
            SmartsheetRequestBuilder.ColumnValue cv = rowValues.get(i);

            String value = formatValue(cv.value, cv.column.getColumnType());
            String xpath = cv.column.getProperty("OTHER:INSERTXPATH");
            boolean isArray = Util.toBoolean(cv.column.getProperty("OTHER:ISARRAY"), false);

            if (!Util.isEmpty(xpath)) {
                if (isArray) {
                    rowsPayload.setTyped("/json" + xpath, value, JsonValueType.ARRAY);
                } else {
                    rowsPayload.set("/json" + xpath, Util.toJsonValue(value));
                }
            }
        }
        return rowsPayload;
    }

    /**
     * BOOLEAN maps to boolean. Numeric and date-time codes map to their JSON types, and everything else
     * maps to string.
     */
    protected int toCellType(int dmlColType) {
        if (dmlColType == Types.BOOLEAN) {
            // Boolean
            return JsonValueType.BOOLEAN;
        } else if (ColumnTypes.isNumeric(dmlColType)) {
            // Numbers
            return JsonValueType.NUMBER;
        } else if (ColumnTypes.isDateTime(dmlColType)) {
            return JsonValueType.DATETIME;
        } else {
            // Default
            return JsonValueType.STRING;
        }
    }

    /**
     * DATE becomes yyyy-MM-dd and TIMESTAMP becomes yyyy-MM-dd'T'HH:mm:ssZ. Null or empty date
     * values pass through unchanged. BOOLEAN always yields "true" or "false", so an empty value
     * gives "false".
     */
    private String formatValue(String value, int colType) throws DriverException {
        if (!Util.isEmpty(value) && colType == Types.DATE) {
            // Parse the value and format it as a date string.
            DateTimeValue dt = DateTimeValue.parse(value, false, true);
            value = dt.format("yyyy-MM-dd");
        } else if (!Util.isEmpty(value) && colType == Types.TIMESTAMP) {
            DateTimeValue dt = DateTimeValue.parse(value, false, true);
            value = dt.format("yyyy-MM-dd'T'HH:mm:ssZ");
        } else if (colType == Types.BOOLEAN) {
            value = Util.toBoolean(value, false) ? "true" : "false";
        }
        return value;
    }

    /**
     * Maps a type name in any case to DATE, to DATETIME for DATETIME, TIME or TIMESTAMP, and to
     * TEXT_NUMBER for anything else; value must not be null because it is upper-cased first.
     */
    protected String toColumnType(String value) {
        String type = value.toUpperCase();

        if (type.equals("DATE")) {
            return "DATE";
        } else if (type.equals("DATETIME") || type.equals("TIME") || type.equals("TIMESTAMP")) {
            return "DATETIME";
        } else {
            return "TEXT_NUMBER";
        }
    }

    protected void flushAffectedRows() throws DriverException {
        // If the row ID column name is set, output the affected rows and the row ID
        if (!Util.isEmpty(this.rowIdColumnName)) {
            // Set the number of affected rows
            this.context.addOutput("@affectedrows", "1");
            // Each addOutput is followed by writeOutput, so the count of 1 and the row ID are
            // flushed in turn; nothing is written when rowIdColumnName is empty.
            this.context.writeOutput();

            // Set the row ID
            this.context.addOutput(this.rowIdColumnName, this.rowIdValue);
            this.context.writeOutput();
        }
    }

    /**
     * Parses "k1:v1,k2:v2" into a Hashtable; e.g. "a:1,b:2" gives a to 1 and b to 2. Each pair
     * needs a colon, a repeated key keeps its last value, and empty input gives an empty table.
     */
    public static Hashtable parseKeyValuePairs(String value) {
        Hashtable result = new Hashtable();

        if (Util.isEmpty(value))
            return result;

        String[] pairs = Util.split(value, ",");

        for (String pair : pairs) {
            String[] keyvalue = Util.split(pair, ":");
            result.put(keyvalue[0], keyvalue[1]);
        }

        return result;
    }

    /**
     * Joins entries as key:value separated by commas, in the order Util.getKeys returns; every
     * value must be a String.
     */
    public static String joinKeyValuePairs(Hashtable value) {
        StringBuilder values = new StringBuilder();

        // Put each value
        for (String key : Util.getKeys(value)) {
            String val = (String) value.get(key);
            values.append(values.length() == 0 ? "" : ",");
            values.append(key).append(":").append(val);
        }

        return values.toString();
    }

    /**
     * Works like parseKeyValuePairs but with two values per key: "a:1:2" maps a to {"1","2"}, so
     * each pair needs two colons.
     */
    public static Hashtable parseTripleMap(String value) {
        Hashtable result = new Hashtable();

        if (Util.isEmpty(value))
            return result;

        String[] pairs = Util.split(value, ",");

        for (String pair : pairs) {
            String[] keyvalue = Util.split(pair, ":");
            result.put(keyvalue[0], new String[] { keyvalue[1], keyvalue[2] });
        }

        return result;
    }

    /**
     * Writes key:first:second for each entry, with null parts written as empty strings.
     */
    public static String joinTripleMap(Hashtable value) {
        StringBuilder values = new StringBuilder();

        // Put each value
        for (String key : Util.getKeys(value)) {
            String[] val = (String[]) value.get(key);
            values.append(values.length() == 0 ? "" : ",");
            values.append(key).append(":").append(Util.valueOrDefault(val[0], "")).append(":").append(Util.valueOrDefault(val[1], ""));
        }

        return values.toString();
    }

    // Enumerations
    public enum SourceType {
        REPORT, SHEET, UNKNOWN
    }

    public static enum CellValueMode {
        Auto, Value, DisplayValue, Hyperlink
    }
}
