/*
 * Loads spreadsheet rows from a paged JSON service into the driver's row stream. execute picks the
 * source kind: a sheet or report view if the table has OTHER:OBJECTTYPE, otherwise a generic
 * resource path. It builds the first-page URL, or resumes from a stored "rows@next" link, puts the
 * JSON paths into sheetSettings, and hands them to context.execute with this object as the
 * listener. onRow fills each row, from cell slots or bound path values, counts it toward paging
 * and writes the next-page link when a page fills. For the Info_ tables it adds missing folder,
 * workspace, sheet or parent ids before committing. columnIdToName is built in buildHyperlinkMap,
 * and hyperlinkColumns is built on the first row and reused for every later row.
 */
package TordeRex;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SheetRowsLoader extends SheetQueryBase implements CommandHandler, RowListener {
    

    //sheet and column variables
    private Vector<AggregateColumn> columnMappings = new Vector<AggregateColumn>();
    /**
     * Stays UNKNOWN for generic resources; onRow uses it to choose between cell mapping and
     * path-parameter columns.
     */
    private SheetQueryBase.SourceType objectType = SheetQueryBase.SourceType.UNKNOWN;
    /**
     * Keys are column ids, or a linked column's id plus "_hyper"; values are lowercase column
     * names.
     */
    private Hashtable columnIdToName = new Hashtable();
    /**
     * Null until the first row; from then on, maps a cell prefix (with "_hyper" for link cells) to
     * its target column.
     */
    private Hashtable<String, HyperlinkRef> hyperlinkColumns;
    
    //operational variables
    private int rowCount = 0;
    private int rowOffset = 0;
    private int pageNumber = 1;
    private int pageSize;
    /**
     * Column positions of parenttype and parentid, read from the first attachment row.
     */
    private int parentTypeIndex = -1;
    private int parentIdIndex = -1;
    private String sheetId = "";
    private String nextUrl = "";
    
    //object type info
    private boolean infoAttachments = false;
    private boolean infoSheets = false;
    private boolean infoReports = false;
    private boolean infoTemplates = false;
    private boolean infoFolders  = false;
    private boolean useHomeParser = false;
    /**
     * View id to {folderid, workspaceId}, filled only for info_sheets and info_reports.
     */
    private Hashtable folderWorkspaces = new Hashtable();
    private Hashtable templateLocations = new Hashtable();
    private ColumnInfo[] columns;
    private Hashtable workspaceIds = new Hashtable();
    private String homeJsonKey;
    private boolean hasHeader;

    
    @Override
    public void execute(ExecutionContext req) throws DriverException {
        // These run before any of the settings, query and builder fields below are read.
        initFromContext(req);
        loadSheetMetadata(req);

        //create and alter view statements are rejected
        if (query.getKind() == ObjectKind.CREATEVIEW || query.getKind() == ObjectKind.ALTERVIEW) throw new DriverException("500", "Only Tables can be used as DDL targets.");
        this.nextUrl = baseUrl;
        // With no PageSize setting, 500 rows are requested per page.
        this.pageSize = Util.toInt(sheetSettings.get("PageSize"), 500);
        this.hasHeader = Util.toBoolean(connection.getProperty("header"), false);
        TableMetadata sheet = this.rowBuilder.getSheetContext();
        columns = rowBuilder.getColumnCollection().getColumns();
        this.useHomeParser = rowBuilder.isLoadAll();
        this.hideFormattingCharacters = Util.toBoolean(connection.getProperty("hideformattingcharacters"), false);
		this.cellValueMode = parseValueSource(Util.valueOrDefault(connection.getProperty("ValueSource"), "Auto"));
        String url = null;
        String jsonPath = null;
        
        //collect object types
        infoAttachments = Util.equalsIgnoreCase(this.sheetName, "Info_Attachments");
        infoSheets = Util.equalsIgnoreCase(this.sheetName, "info_sheets");
        infoReports = Util.equalsIgnoreCase(this.sheetName, "info_reports");
        infoTemplates = Util.equalsIgnoreCase(this.sheetName, "Info_Templates");
        infoFolders = Util.equalsIgnoreCase(this.sheetName, "Info_Folders");
        
        //build folder lookup map
        if (infoSheets) this.loadViewFolders("sheets");
        else if (infoReports) this.loadViewFolders("reports");
        
        //sheet row logic
        if (!Util.isEmpty(sheet.getProperty("OTHER:OBJECTTYPE"))) {
            buildHyperlinkMap();
            objectType = Util.equalsIgnoreCase(sheet.getProperty("OTHER:OBJECTTYPE"), "reports") ? SheetQueryBase.SourceType.REPORT : SheetQueryBase.SourceType.SHEET;
            jsonPath = "/json/rows";
            // An empty "rows@next" means this is the first page. For a report view with pageSize
            // 500, the URL becomes base + "reports/" + view id + "?pageSize=500&page=1&level=" +
            // the compatibility level.
            if (Util.isEmpty(sheetSettings.get("rows@next"))) {
                nextUrl = nextUrl + sheet.getProperty("OTHER:OBJECTTYPE") + "/" + sheet.getProperty("OTHER:VIEWID");
                nextUrl = nextUrl + "?pageSize=" + this.pageSize + "&page=1";
                if (objectType == SheetQueryBase.SourceType.REPORT) nextUrl = nextUrl + "&level=" + this.connection.getProperty("ReportCompatibilityLevel");
            } else {
                applyNextLink(Util.split(sheetSettings.get("rows@next"), "|"));
            }
            sheetSettings.add("elementmap:path", "/json/rows/id");
            sheetSettings.add("elementmap:name", "rowid");
        } else {
            jsonPath = rowBuilder.buildPath(sheetSettings.get("relativexpath"));
            if (Util.isEmpty(sheetSettings.get("rows@next"))) {
                nextUrl = nextUrl + rowBuilder.getResourcePath() + rowBuilder.getQueryString();
                // Paging parameters are added only when missing. "/x" gives
                // "/x?pageSize=500&page=1", "/x?a=1" gives "/x?a=1&pageSize=500&page=1", and
                // "/x?pageSize=10" gets only "&page=1".
                if (!Util.contains(nextUrl, "?", true)) nextUrl = nextUrl + "?pageSize=" + this.pageSize + "&page=1";
                else if (!Util.contains(nextUrl, "pageSize=", true)) nextUrl = nextUrl + "&pageSize=" + this.pageSize + "&page=1";
                else if (!Util.contains(nextUrl, "page=", true)) nextUrl = nextUrl + "&page=1";
            } else {
                applyNextLink(Util.split(sheetSettings.get("rows@next"), "|"));
            }

            url = rowBuilder.getJsonSuffixPath();
            // Each column takes the first kind that applies: aggregate path, then output name,
            // then a bound value for a path parameter. Bound values are copied into every row in
            // onRow.
            for(ColumnInfo column : columns) {
                String columnPath = column.getProperty("other:aggregatexpath");
                String outputName = column.getProperty("other:outputname");
                String name = column.getName().toLowerCase();
                String boundValue = ColumnUtils.getBoundValue(query.getTarget().getReference(), name);
                boolean isPathParam = Util.toBoolean(column.getProperty("OTHER:PATHPARAMETER"), false);
                if (!Util.isEmpty(columnPath)) {
                    ColumnUtils.addAggregatePath(column, sheetSettings, "other:aggregatexpath", "aggregatexpaths#", "aggregatenames#");
                } else if (!Util.isEmpty(outputName)) {
                    ColumnUtils.addOutputPath("other:outputname", sheetSettings, column, jsonPath);
                } else if (!Util.isEmpty(boundValue) && isPathParam) {
                    AggregateColumn aCol = new AggregateColumn(name, boundValue);
                    this.columnMappings.add(aCol);
                }
            }
            
            sheetSettings.add("elementmap:path", "/json/totalCount");
            sheetSettings.add("elementmap:name", "totalRowCount");
        }
        
        //special folder/workspace logic
        if (infoFolders && !useHomeParser) {
            String pairs = sheetSettings.get("other:foldersandworkspaces");
            this.useHomeParser = rowBuilder.getPathParamCount() == 0;
            if (!useHomeParser) {
                this.workspaceIds = parseKeyValuePairs(pairs);
            }
        }
        
        //special template logic
        if (infoTemplates) {
            String rows = sheetSettings.get("other:templatelocations");
            if (!Util.isEmpty(rows)) {
                this.templateLocations = parseTripleMap(rows);
            }
        }
        
        // homeJsonKey is the prefix filterRow reads column values under, such as "sheets.name".
        if (useHomeParser) {
            sheetSettings.set("useJsonHomeParser", "true");
            if (infoFolders) this.homeJsonKey = "folders";
            else if (infoReports) this.homeJsonKey = "reports";
            else if (infoSheets) this.homeJsonKey = "sheets";
        }
      
        // This mapping is added for every source kind; advancePage reads totalRowCount from the
        // row.
        this.sheetSettings.add("elementmap:path", "/json/totalRowCount");
        this.sheetSettings.add("elementmap:name", "totalRowCount");
        this.sheetSettings.set("jsonPath", jsonPath);
        this.sheetSettings.set("subJsonPath", url);
        this.sheetSettings.set("url", this.nextUrl);
        this.sheetSettings.set("requesttype", "GET");
        // Sent as the text "true" or "false"; the table-name prefix check is case-insensitive.
        this.sheetSettings.set("isinfo", Util.startsWith(sheet.getName(), "Info_", true)+"");
        context.execute(new RequestProcessor(), this.sheetSettings, this);
    }

    /**
     * Any text other than Value or DisplayValue, ignoring case, gives Auto.
     */
    private SheetQueryBase.CellValueMode parseValueSource(String val) {
        if (Util.equalsIgnoreCase(val, "Value")) return SheetQueryBase.CellValueMode.Value;
        if (Util.equalsIgnoreCase(val, "DisplayValue")) return SheetQueryBase.CellValueMode.DisplayValue;
        return SheetQueryBase.CellValueMode.Auto;
    }
    
    /**
     * Parts are "page|offset|url", as written by advancePage. The number after "page=" is replaced
     * by the new page number and the parameters after it stay, so it must contain "page=". For
     * example, "3|1000|...page=2&level=1" gives a URL ending in "page=3&level=1".
     */
    private void applyNextLink(String[] parts) throws DriverException {
        // A missing or unparseable offset becomes 0, and a missing or unparseable page becomes 1.
        rowOffset = Util.toInt(parts[1], 0);
        pageNumber = Util.toInt(parts[0], 1);
        // page is the index just past "page="; next is the following "&", or -1 when the page
        // number ends the URL.
        int page = parts[2].indexOf("page=") + 5, next = parts[2].indexOf('&', page);
        nextUrl = parts[2].substring(0, page) + parts[0] + (next == -1 ? "" : parts[2].substring(next));
        // Both resume paths call this method, so the column-id map is ready for fillCellValues
        // here too.
        this.buildHyperlinkMap();
    }

    //maintains 1 to 1 link between hyperlink and cell value names
    private void buildHyperlinkMap() throws DriverException {
        // Columns without OTHER:COLUMNID are skipped. A hyperlink column is keyed by the id of the
        // column it links to, plus "_hyper". If "link" names "title" and title's id is 77, then
        // "77_hyper" maps to "link".
        for(ColumnInfo cd : rowBuilder.getColumnCollection().getColumns()) {
            if (Util.isEmpty(cd.getProperty("OTHER:COLUMNID"))) continue;
            if (!Util.isEmpty(cd.getProperty("OTHER:HYPERLINK"))) {
                ColumnInfo hyper = null;
                try {
                    hyper = rowBuilder.getColumnCollection().getColumn(cd.getProperty("OTHER:HYPERLINK"));
                } catch (DriverException ae) {
                    // Any failure to look up the linked column becomes a 500 DriverException.
                    throw new DriverException("500", "Hyperlink column couldn't be linked to its parent.");
                }
 
                this.columnIdToName.put(hyper.getProperty("OTHER:COLUMNID") + "_hyper", cd.getName().toLowerCase());
            } else {
                this.columnIdToName.put(cd.getProperty("OTHER:COLUMNID"), cd.getName().toLowerCase());
            }
        }
    }
    
    //looks up folder and workspace of view based on id
    private void loadViewFolders(String objName) throws DriverException {
        // Lists every object with no filters and keeps only those whose object type equals
        // objName, ignoring case.
        for(TableMetadata si : connection.listObjects(null, null, null, false).getItems()) {
            if (Util.equalsIgnoreCase(si.getProperty("OTHER:OBJECTTYPE"), objName)) {
                folderWorkspaces.put(si.getProperty("OTHER:VIEWID"), new String[]{ si.getProperty("folderid"), si.getProperty("workspaceId") });
            }
        }
    }
    
    @Override
    public String getName() {
        return null;
    }

    @Override
    public void onRow(DataItem row) throws DriverException {
        // Sheet and report rows are read from cell slots; generic rows get the bound
        // path-parameter values instead.
        if (objectType != SheetQueryBase.SourceType.UNKNOWN) {
            this.fillCellValues(row);
        } else {
            for(AggregateColumn col : this.columnMappings) {
                row.set(col.columnName, col.outputName);
            }
        }
        // Counting comes before the header check, so a skipped header row still fills its page.
        this.advancePage(row);
        // The header row counts toward its page, but is left out of the result.
        if (this.hasHeader && (row.get("rownumber") != null && row.get("rownumber").equals("1"))) return;
        if (this.infoAttachments) this.addSheetInfo(row);
        // With the home parser, rows that filterRow rejects are never committed.
        if (this.useHomeParser) {
            if (!filterRow(row)) return;
        } else {
            // At most one branch runs per row. Each fills only ids that are still empty, so values
            // from the response are kept.
            if (infoFolders && Util.isEmpty(row.get("workspaceId")) && !Util.isEmpty(row.get("id")) && this.workspaceIds.containsKey(row.get("id"))) {
                 row.set("workspaceId", (String)this.workspaceIds.get(row.get("id")));
            } else if ((infoSheets || infoReports) && !Util.isEmpty(row.get("id")) && this.folderWorkspaces.containsKey(row.get("id"))) {
                String[] map = (String[])this.folderWorkspaces.get(row.get("id"));
                if (Util.isEmpty(row.get("folderid"))) row.set("folderid", map[0]);
                if (Util.isEmpty(row.get("workspaceId"))) row.set("workspaceId", map[1]);
            } else if (infoTemplates && !Util.isEmpty(row.get("id")) && this.templateLocations.containsKey(row.get("id"))) {
                String[] map = (String[])this.templateLocations.get(row.get("id"));
                if (Util.isEmpty(row.get("folderid")) && !Util.isEmpty(map[0])) row.set("folderid", map[0]);
                if (Util.isEmpty(row.get("workspaceId")) && !Util.isEmpty(map[1])) row.set("workspaceId", map[1]);
            } 
        }
        // A row reaches the output only after all enrichment; returns above drop it.
        context.commitRow();
    }
    
    private Object readCellValue(String valuePrefix, DataItem row, SheetQueryBase.CellValueMode mode) throws DriverException {
        // hideFormattingCharacters forces the Value slot for every mode, Hyperlink and Auto
        // included.
        if (this.hideFormattingCharacters) mode = SheetQueryBase.CellValueMode.Value;
		Object cellValue;
		if (mode == SheetQueryBase.CellValueMode.Hyperlink) cellValue = row.get(valuePrefix + "_hyperlink_url");
		else if (mode == SheetQueryBase.CellValueMode.Value) cellValue = row.get(valuePrefix + "_value");
		else if (mode == SheetQueryBase.CellValueMode.DisplayValue) cellValue = row.get(valuePrefix + "_displayvalue");
		else {
			cellValue = readCellValue(valuePrefix, row, SheetQueryBase.CellValueMode.DisplayValue);
			if (cellValue == null)
				cellValue = readCellValue(valuePrefix, row, SheetQueryBase.CellValueMode.Value);
		}
        return cellValue;
    }
    
    /**
     * Cells whose id has no column name are neither copied nor recorded. Mapped ones are recorded
     * even when this row's value is null, so later rows still read them.
     */
    private void copyCell(Object obj, String valuePrefix, DataItem row, SheetQueryBase.CellValueMode mode, boolean isHyper) throws DriverException {
        String colName = (String)this.columnIdToName.get(obj);
        Object value = readCellValue(valuePrefix, row, mode);
        if (!Util.isEmpty(colName)) {
            if (value != null) row.set(colName, (String)value);
            this.hyperlinkColumns.put(valuePrefix  + (isHyper ? "_hyper" : ""), new HyperlinkRef(colName, isHyper));
        }
    }
    
    // the first row builds the cell-to-column map, later rows reuse it
    private void fillCellValues(DataItem row) throws DriverException {
        // On the first row, cells_0, cells_1 and so on are scanned until a column id is missing.
        // Sheets are read by "_columnid" and reports by "_virtualcolumnid". A cell whose column
        // has a hyperlink column also copies its URL.
        if (this.hyperlinkColumns == null) {
            this.hyperlinkColumns = new Hashtable();
            int index = 0;
            String attr = (this.objectType == SheetQueryBase.SourceType.SHEET ? "_columnid" : "_virtualcolumnid");
            String colId = row.get("cells_" + index + attr);
            while(colId != null) {
                copyCell(colId, "cells_" + index, row, this.cellValueMode, false);
                if (this.columnIdToName.containsKey(colId + "_hyper")) {
                    copyCell(colId + "_hyper", "cells_" + index, row, SheetQueryBase.CellValueMode.Hyperlink, true);
                }    
                index++;
                colId = row.get("cells_" + index + attr);
            }
        } else {
            // Later rows read the same cell prefixes the first row found, so they rely on cells
            // being in the same positions. "cells_3_hyper" is read as the hyperlink URL of
            // "cells_3".
            Enumeration enumer = hyperlinkColumns.keys();
            while(enumer.hasMoreElements()) {
                Object data = enumer.nextElement();
				String value = data.toString();
				boolean isHyper = hyperlinkColumns.get(value).isHyperlink;
				String valuePrefix = isHyper ? Util.replace(value, "_hyper", "") : value;
				Object cellvalue = readCellValue(valuePrefix, row, isHyper ? SheetQueryBase.CellValueMode.Hyperlink : this.cellValueMode);
                if (cellvalue != null) row.set(hyperlinkColumns.get(value).columnName, (String)cellvalue);
            }
        }
    }
    
    private void advancePage(DataItem row) throws DriverException {
        rowCount++;
        // With pageSize 500 on page 1 and offset 0, the 500th row sets the offset to 500. If
        // totalRowCount is 1200, that row gets "2|500|" + the current URL, the form applyNextLink
        // parses.
        if (rowCount == this.pageSize) {
            rowOffset += rowCount;
            // Read with -1 as the default, so no next link is written unless the total can be read
            // and exceeds the offset.
            int totalRows = Util.toInt(row.getValue("totalRowCount", 0), -1);
            if (rowOffset < totalRows) {
                row.set("rows@next", (pageNumber + 1) + "|" + rowOffset + "|" + nextUrl);
            }
        }
    }
    
    private void addSheetInfo(DataItem row) throws DriverException {
        if (parentTypeIndex == -1 || parentIdIndex == -1) {
            parentTypeIndex = row.indexOf("parenttype");
            parentIdIndex = row.indexOf("parentid");
        }
        if (sheetId.equals("")) {
             // Taken once: element 1 of the resource path split on "/".
             sheetId = Util.split(this.rowBuilder.getResourcePath(), "/")[1];
        }
        
        row.set("SheetId", sheetId);
        
        //move parent id tag
        if (Util.equalsIgnoreCase(row.getAt(parentTypeIndex), "comment")) {
            row.set("commentid", row.getAt(parentIdIndex));
        } else if (Util.equalsIgnoreCase(row.getAt(parentTypeIndex), "row")) {
            row.set("rowid", row.getAt(parentIdIndex));
        }
    }
    
    //filters rows based on root object path
    private boolean filterRow(DataItem row) throws DriverException{
        // Rows that are not of the listed kind are dropped: non-folder objects for folders, rows
        // without sheets.id or reports.id for sheets or reports.
        if ((this.infoFolders && !Util.toBoolean(row.get("isFolderObject"), false)) ||
            (this.infoSheets && Util.isEmpty(row.get("sheets.id"))) ||
            (this.infoReports && Util.isEmpty(row.get("reports.id")))) return false;
        
        //copy preset ids
        String folder = row.get("folders.id");
        // Folder rows keep their own FolderId; only other kinds copy the containing folder's id.
        if (!this.infoFolders && !Util.isEmpty(folder)) {
            row.set("FolderId", folder);
        }
        
        String ws = row.get("workspaces.id");
        if (!Util.isEmpty(ws)) {
            row.set("WorkspaceId", ws);
        }
        
        // Each column takes a non-empty value from "<homeJsonKey>.<column name>" and overwrites
        // what the row had.
        for (ColumnInfo col : this.columns) {
            String name = col.getName();
            String value = row.get(this.homeJsonKey + "." + name);
            if (!Util.isEmpty(value)) {
                row.set(name, value);
            }
        }
        
        return true;
    }
    

    /**
     * Holds a column name and the bound path value that onRow sets into that column on every
     * generic row.
     */
    public class AggregateColumn {
        public String columnName;
        public String outputName;
        
        public AggregateColumn(String key, String name) {
            this.columnName = key;
            this.outputName = name;
        }
    }
    
    /**
     * The column that a recorded cell prefix fills, and whether that cell is read as a hyperlink
     * URL.
     */
    public class HyperlinkRef {
        public String columnName;
        public boolean isHyperlink = false;
        
        public HyperlinkRef(String name, boolean isHyper) {
            this.columnName = name;
            isHyperlink = isHyper;
        }
    }
}
