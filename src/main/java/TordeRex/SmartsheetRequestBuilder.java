/*
 * Turns a parsed SQL statement into the parts of a REST request: a resource path, a query string,
 * a JSON path for reading the response and, for writes, the column values to send. parseStatement
 * is the entry point. A SELECT builds its query string from paging, include and equality filters,
 * then picks a URL. INSERT, UPDATE and DELETE first check that the table can be written, then
 * gather values and key filters, then pick a URL. appendFilter fills urlParams, rowValues,
 * hasPathParam and loadAll, which buildUrl uses to fill path placeholders; buildUrl sets jsonPath
 * and jsonTag, so buildPath and getJsonSuffixPath reflect a statement only after parseStatement.
 */
package TordeRex;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class SmartsheetRequestBuilder extends RestStatementBase {

    /**
     * Replaced by every date parse in buildColumns and appendFilter; only the latest parse is
     * read, right after it is made.
     */
    private DateTimeValue dateConverter = new DateTimeValue();

    /**
     * Set by a SELECT from paging, include and filters, and by a DELETE to the ids parameter;
     * INSERT and UPDATE leave it as it was.
     */
    private String queryString = "";
    /**
     * Values of equality filters on key or OTHER:PATHPARAMETER columns; buildUrl fills SELECT and
     * UPDATE placeholders from them, so appendFilter must run before buildUrl.
     */
    private ArrayList<ColumnValue> urlParams = new ArrayList<ColumnValue>();
    /**
     * Assigned column values for INSERT and UPDATE, or null when the statement reads from a
     * SELECT; appendFilter also appends key-column filter values here, and DELETE takes its row id
     * from the first entry.
     */
    private ArrayList<ColumnValue> rowValues = new ArrayList<ColumnValue>();
    /**
     * Must be set through setTableMetadata before parseStatement handles a write or a table that
     * getEndpoints does not list, since both paths read its properties.
     */
    private TableMetadata sheetContext = null;
    private String resourcePath = "";

    /**
     * Follows the OTHER:PATHPARAMETER flag of the last key column matched by an equality filter;
     * when true, buildPath leaves the caller's text out.
     */
    private boolean hasPathParam = false;
    /**
     * The dataKey and subPath of the candidate that buildUrl chose; both keep their old values
     * when no candidate gets fully filled.
     */
    private String jsonPath = "";
    private String jsonTag = "";

    private int pageSize = -1;
    /**
     * Set from other:loadall of the last column matched by an equality filter.
     */
    private boolean loadAll = false;
    private DriverConnection session = null;

    public SmartsheetRequestBuilder(DriverConnection session) {
        this.session = session;
    }

    public String getResourcePath() {
        return resourcePath;
    }

    public String getQueryString() {
        return queryString;
    }

    public int getPathParamCount() {
        return urlParams.size();
    }

    public boolean isLoadAll() {
        return loadAll;
    }

    public ArrayList<ColumnValue> getRowValues() {
        return rowValues;
    }

    @Override
    public ColumnCollection getColumnCollection() {
        return columns;
    }

    public TableMetadata getSheetContext() {
        return sheetContext;
    }

    @Override
    public void setTableMetadata(TableMetadata context) {
        sheetContext = context;
    }

    /**
     * The chosen candidate's dataKey wins, so "rows" gives "/json/rows". Otherwise the caller's
     * text is used only when no key path parameter was matched, so "x" gives "/json/x"; failing
     * both, the result is "/json".
     */
    public String buildPath(String sql) {

        if (!Util.isEmpty(jsonPath)) {
            return "/json" + "/" + jsonPath;
        } else if (!hasPathParam && sql != null) {
            return "/json" + "/" + sql;
        } else {
            return "/json";
        }
    }

    /**
     * For reads of info_comments, whose candidate carries subPath "data/comments", this gives
     * "json/data/comments"; it is null when the chosen candidate has no subPath.
     */
    public String getJsonSuffixPath() {
        return Util.isEmpty(this.jsonTag) ? null : "json/" + this.jsonTag;
    }

    @Override
    public void addFilter(LogicalExpression filter) {
        clauses.add(new ClauseEntry(filter, ClauseKind.Where));
    }

    /**
     * Any statement other than a SELECT reads sheetContext, so setTableMetadata must be called
     * first for those.
     */
    public void parseStatement(SqlStatement command) throws DriverException {

        if (command instanceof SelectStatement) {

            // buildQuery runs appendFilter, which fills urlParams; that has to happen before
            // buildUrl substitutes placeholders.
            queryString = buildQuery((QueryStatement) command);
            resourcePath = buildUrl(command.getTableName(), StatementType.SELECT);
            pageSize = getPageSize((SelectStatement) command);

        } else {

            // A write is allowed when the object type is exactly "sheets" or the table type is
            // TABLE in any case; anything else is treated as a view and rejected.
            String objectType = sheetContext.getProperty("OTHER:OBJECTTYPE");

            if ((Util.isEmpty(objectType) || !objectType.equals("sheets")) && !Util.equalsIgnoreCase(sheetContext.getTableType(), "TABLE")) {
                throw ErrorFactory.create("500", "Views cannot be updated.");
            }

            if (command instanceof InsertStatement) {

                // With INSERT ... SELECT no values are built, so rowValues becomes null and
                // buildUrl fills no placeholders from it.
                rowValues = ((InsertStatement) command).getSelectSource() != null ? null : buildColumns(command.getColumns(), command);
                resourcePath = buildUrl(command.getTableName(), StatementType.INSERT);

            } else if (command instanceof UpdateStatement) {

                rowValues = ((UpdateStatement) command).getSelectSource() != null ? null : buildColumns(command.getColumns(), command);
                // The filter text is thrown away; appendFilter runs only so that key values land
                // in urlParams and rowValues before buildUrl fills the UPDATE path.
                StringBuilder sbQuery = new StringBuilder();
                appendFilter(command.getWhere(), sbQuery); // to get pathParameter for Update

                resourcePath = buildUrl(command.getTableName(), StatementType.UPDATE);

            } else if (command instanceof DeleteStatement) {

                // The WHERE needs an equality on a key column, because appendFilter puts that
                // value first in rowValues. For example, WHERE Id = '42' on a key column gives
                // "?ids=42"; without such a filter the statement fails asking for RowId.
                if (((DeleteStatement) command).getSelectSource() == null) {
                    StringBuilder sbQuery = new StringBuilder();
                    appendFilter(command.getWhere(), sbQuery);

                    if (rowValues.size() > 0) {
                        queryString = "?ids" + "=" + rowValues.get(0).value;
                    } else {
                        throw ErrorFactory.create("500", "{0} should be specified in this SQL statement.", "RowId");
                    }
                }
                // DELETE paths get no placeholder values, so only a candidate without braces, or
                // the sheetContext fallback, yields a complete path.
                resourcePath = buildUrl(command.getTableName(), StatementType.DELETE);
            } else {
                throw ErrorFactory.create("500", "Invalid statement type.");
            }
        }
    }

    private int getPageSize(SelectStatement command) {
        return command.getLimit();
    }

    /**
     * Builds one entry per assigned column. A column whose OTHER:HYPERLINK property names another
     * column is folded into that column's hyperlinkUrl and removed from the result.
     */
    private ArrayList<ColumnValue> buildColumns(ItemList<ColumnItem> source, SqlStatement command) throws DriverException {

        ColumnValue col;
        OperandValue leftOut;
        ArrayList<ColumnValue> result = new ArrayList<ColumnValue>();
        Hashtable hashIndexes = new Hashtable(); //hyperlinkColumn->index
        Hashtable valueIndexes = new Hashtable();  //columnName->index

        for (ColumnItem column : source) {

            // Date and time columns with a value are reparsed and sent as yyyy-MM-dd; a parse failure
            // reports the value and the column name.
            leftOut = (OperandValue) RestHelper.evaluate((LiteralExpression) column.getValue(), new OperandValue());

            // One entry per assignment; col.column is looked up in the table's column collection
            // by the assigned name.
            col = new ColumnValue();
            col.columnName = column.getName();
            col.column = columns.getColumn(column.getName());

            // Only datetime-typed columns with a non-empty value are reformatted, so their time
            // part is dropped.
            if (!Util.isEmpty(leftOut.text) && ColumnTypes.isDateTime(col.column.getColumnType())) {
                try {
                    dateConverter = DateTimeValue.parse(leftOut.text, false, true);
                } catch (DriverException ex) {
                    throw new DriverException("500", "The value [" + leftOut.text + "] provided for [" + col.column.getName() + "] column was not recognized as a valid DateTime .");
                }

                leftOut.text = dateConverter.format("yyyy-MM-dd");
            }
            // Non-date values and empty values are copied as evaluated.
            col.value  = leftOut.text;

            result.add(col);

            // Entries are indexed by normalized name in one of two tables, and a later duplicate
            // name replaces the earlier index. Example: SET Name = 'Docs', NameLink = 'u', where
            // NameLink's OTHER:HYPERLINK is Name, puts NameLink in hashIndexes and Name in
            // valueIndexes.
            if (col.hasHyperlink()) {
                hashIndexes.put(Util.normalizeKey(column.getName()), result.size() - 1);
            } else {
                valueIndexes.put(Util.normalizeKey(column.getName()), result.size() - 1);
            }
        }

        //process hyperlinks
        ArrayList<String> missing = new ArrayList<String>();
        // Link entries leave result only after both walks, so the positions in the tables hold.
        ArrayList<ColumnValue> dropped = new ArrayList<ColumnValue>();
        ColumnValue target;

        // The first pass handles links whose target is assigned in the same statement; in the
        // example, Name gets hyperlinkUrl u and the NameLink entry is marked for dropping.
        Enumeration e = hashIndexes.keys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            Integer index = (Integer) hashIndexes.get(key);
            col = result.get(index);

            // The target is also assigned in this statement, so it takes the link column's value
            // as hyperlinkUrl and the link entry is dropped.
            if (valueIndexes.containsKey(Util.normalizeKey(col.getHyperlink()))) {
                target = result.get((Integer) valueIndexes.get(Util.normalizeKey(col.getHyperlink())));
                target.hyperlinkUrl = col.value;
                dropped.add(col);
                // Resolved links leave hashIndexes, so the second pass only meets links whose
                // target was not assigned.
                hashIndexes.remove(key);

            } else {
                // With SET NameLink = 'u' alone, missing holds Name.
                missing.add(col.getHyperlink());
            }
        }

        if (missing.size() > 0) {

            // The missing targets are read from the current row, e.g. "SELECT Name FROM t WHERE Id
            // = '42';".
            String statement = buildSelect(command, missing);
            DataItem[] rows = command.getWhere() == null ? new DataItem[0] : QueryRunner.execute(statement, session); // an INSERT has no row yet

            Enumeration h;
            for (String link : missing) {

                h = hashIndexes.keys();
                while (h.hasMoreElements()) {

                    String key = (String) h.nextElement();
                    Integer index = (Integer) hashIndexes.get(key);

                    // Matched case-insensitively. The link entry is replaced by a new entry for
                    // its target, holding the fetched value and the link value as hyperlinkUrl.
                    if (Util.equalsIgnoreCase(result.get(index).getHyperlink(), link)) {

                        // The new target entry is appended past every stored index, so the
                        // positions in hashIndexes still point at the original entries.
                        col = new ColumnValue();
                        col.columnName = link;
                        col.column = columns.getColumn(link);
                        // Only the first fetched row is read; when no row comes back, the target's
                        // value is null.
                        col.value = rows.length == 0 ? null : rows[0].get(link);

                        col.hyperlinkUrl = result.get(index).value;

                        dropped.add(result.get(index));
                        hashIndexes.remove(key);
                        result.add(col);

                        // Stops at the first link entry for this target, so each missing name
                        // replaces one link entry.
                        break;
                    }
                }
            }
        }
        // ColumnValue does not override equals, so removeAll drops exactly the collected link
        // objects.
        result.removeAll(dropped);

        return result;
    }

    /**
     * Names are comma-joined as given, so missing [A, B] on table T with WHERE Id = '42' gives
     * "SELECT A, B FROM T WHERE Id = '42';".
     */
    private String buildSelect(SqlStatement command, ArrayList<String> missingHyperLinks) throws DriverException {

        StringBuilder sbColumns = new StringBuilder();
        sbColumns.append("SELECT ");

        for (int i = 0; i < missingHyperLinks.size(); i++) {
            sbColumns.append(missingHyperLinks.get(i));
            if (i < missingHyperLinks.size() - 1) {
                sbColumns.append(", ");
            }
        }
        sbColumns.append(" ");
        sbColumns.append("FROM ").append(command.getTableName()).append(" ");
        sbColumns.append("WHERE ").append(buildWhere(command.getWhere())).append(";");

        return sbColumns.toString();
    }

    /**
     * Keeps only AND trees of column-operator-literal comparisons and gives "" for every other
     * node; an AND with one empty side collapses to the other, so a = '1' AND f(x) > 2 gives "a =
     * '1'".
     */
    private String buildWhere(Expression expression) {

        StringBuilder result = new StringBuilder();

        // OR and other logical operators fall through and produce nothing.
        if (expression instanceof LogicalExpression && ((LogicalExpression) expression).getOperator() == LogicalOperator.And) {

            LogicalExpression andExpression = (LogicalExpression) expression;

            String leftNode = buildWhere(andExpression.getLeft());
            String rightNode = buildWhere(andExpression.getRight());

            if (Util.isEmpty(leftNode) || Util.isEmpty(rightNode)) {
                if (!Util.isEmpty(leftNode)) {
                    result.append(leftNode);
                } else {
                    result.append(rightNode);
                }
            } else {
                // When both sides are present they are parenthesized, so nested ANDs keep their
                // grouping.
                result.append("(").append(leftNode).append(" ").append(andExpression.getOperator()).append(" ").append(rightNode).append(")");
            }

        } else if (expression instanceof ComparisonExpression) {
            // A literal it's is written as 'it''s'.
            ComparisonExpression binExpression = (ComparisonExpression) expression;

            if (binExpression.getLeft() instanceof ColumnReference
                    && binExpression.getRight() instanceof LiteralExpression) {

                // quotes inside the literal are doubled so the value stays one SQL string
                result.append(((ColumnReference) binExpression.getLeft()).getName()).append(" ").append(binExpression.getOperatorText()).append(" ").append("'").append(String.valueOf(((LiteralExpression) binExpression.getRight()).getText()).replace("'", "''")).append("'");

            }
        }

        return result.toString();
    }

    /**
     * The pairs go in a fixed order, pageSize then include, and equality filters are appended
     * after them to the same builder.
     */
    private String buildQuery(QueryStatement command) throws DriverException {

        ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
        String include = buildInclude(command);

        // -1 means the statement has no limit, so no pageSize is sent.
        if (command.getLimit() != -1) {
            pairs.add(new NameValuePair("pageSize", Util.fromInt(command.getLimit())));
        }

        if (!Util.isEmpty(include)) {
            pairs.add(new NameValuePair("include", include));
        }

        StringBuilder result = new StringBuilder();
        result.append(RestHelper.buildQueryString(pairs, false));

        // appendFilter starts with ? or & depending on whether this builder is still empty, so
        // filters follow the pairs.
        if (command.getWhere() != null) {
            appendFilter(command.getWhere(), result);
        }

        return result.toString();
    }

    /**
     * Comma-joins each selected column's other:include value without repeats, and reads of
     * Info_comments start from comments,attachments. Two columns that both include format give
     * "format" once.
     */
    private String buildInclude(QueryStatement command) throws DriverException {

        StringBuilder result;
        String temp;

        if (Util.equalsIgnoreCase(command.getTableName(), "Info_comments")) {
            result = new StringBuilder("comments,attachments");
        } else {
            result = new StringBuilder();
        }

        for (ColumnItem column : command.getColumns()) {

            // SELECT * takes the include of every table column and ends the scan, so items after
            // the star add nothing.
            if (column instanceof AllColumnsItem) {

                for (ColumnInfo sysColumn : columns.getColumns()) {
                    temp = sysColumn.getProperty("other:include");

                    if (!Util.isEmpty(temp) && !Util.containsItem(result.toString(), temp, true)) {
                        result.append(result.length() == 0 ? "" : ",").append(temp);
                    }
                }
                break;

            } else if (column.getName() != null) { // values and function calls include nothing

                // Any named column is looked up in the table's collection to read its include.
                temp = columns.getColumn(column.getName()).getProperty("other:include");

                if (!Util.isEmpty(temp) && !Util.containsItem(result.toString(), temp, true)) {
                    result.append(result.length() == 0 ? "" : ",").append(temp);
                }
            }
        }

        return result.toString();
    }

    /**
     * Walks only through AND nodes, so an OR drops its whole subtree. Only equality comparisons
     * whose operands resolve and whose value is non-empty contribute.
     */
    private void appendFilter(Expression filter, StringBuilder result) throws DriverException {
        if (filter instanceof LogicalExpression) {
            LogicalExpression andFilter = (LogicalExpression) filter;

            if (andFilter.getOperator() == LogicalOperator.And) {
                appendFilter(andFilter.getLeft(), result);
                appendFilter(andFilter.getRight(), result);
            }

        } else if (filter instanceof ComparisonExpression) {

            ComparisonExpression comparisonFilter = (ComparisonExpression) filter;
            ComparisonOperator type = comparisonFilter.getComparison();

            // WHERE Id > 5, for example, adds nothing.
            if (type != ComparisonOperator.EQUAL) {
                return;
            }

            OperandValue left = new OperandValue();
            OperandValue right = new OperandValue();

            RestHelper.resolveOperands(comparisonFilter, left, right, columns, type, "other:internalcolumnname");

            if (left.getKind() == RestHelper.OperandKind.UNKNOWN || right.getKind() == RestHelper.OperandKind.UNKNOWN ) {
                return;
            }

            if (!Util.isEmpty(right.text)) {

                if (left.column != null) {

                    String pathParamStr = left.column.getProperty("OTHER:PATHPARAMETER");
                    boolean isPathParam = Util.toBoolean(pathParamStr, false);

                    // A key column counts both as a row value and as a URL parameter; hasPathParam
                    // follows this column's flag, so with two key filters the last one decides.
                    if (left.column.isKey()) {
                        hasPathParam = isPathParam;
                        ColumnValue urlParam = new ColumnValue();
                        urlParam.value = right.text;
                        urlParam.column = left.column;
                        rowValues.add(urlParam);
                        urlParams.add(urlParam);

                    } else if (isPathParam) {

                        // A non-key path parameter only fills URL placeholders and never reaches
                        // the query string.
                        ColumnValue urlParam = new ColumnValue();
                        urlParam.value = right.text;
                        urlParam.column = left.column;
                        urlParams.add(urlParam);

                    } else { // Query String

                        // left.text is the parameter name, so Status = 'Open' followed by Owner =
                        // 'x' gives "?Status=Open&Owner=x" when the builder starts empty.
                        String columnName = left.text;
                        String columnValue = right.text;

                        // Only TIMESTAMP columns are normalized here, to yyyy-MM-dd; a parse
                        // failure reports the value and the column name.
                        if (left.column.getColumnType() == Types.TIMESTAMP) {

                            try {
                                dateConverter = DateTimeValue.parse(columnValue, false, true);
                            } catch (DriverException ex) {
                                throw new DriverException("500", "The value [" + columnValue + "] provided for [" + columnName + "] column was not recognized as a valid DateTime .");
                            }

                            columnValue = dateConverter.format("yyyy-MM-dd");
                        }

                        if (result.length() == 0) {
                            result.append("?" + columnName + "=" + Util.urlEncode(columnValue));
                        } else {
                            result.append("&" + columnName + "=" + Util.urlEncode(columnValue));
                        }
                    }

                    // Overwritten by every matched column, so the last equality in the WHERE
                    // decides loadAll.
                    loadAll = Util.toBoolean(left.column.getProperty("other:loadall"), false);

                    // Appended once for each matched column that has the flag.
                    if (loadAll) {
                        result.append(result.length() == 0 ? "?loadAll=true" : "&loadAll=true");
                    }
                }
            }
        }
    }

    /**
     * Tries the table's candidates in order, filling {name} placeholders; the first path left with
     * no braces wins and sets jsonPath and jsonTag. For info_rows with key or path-parameter
     * filters SheetId = '9' and Id = '5', the result is "sheets/9/rows/5". Without the Id filter
     * the first path keeps {id}, so "sheets/9" is used with dataKey "rows".
     */
    private String buildUrl(String tableName, StatementType operation) throws DriverException {

        String url = "";
        UrlCandidate[] candidates = getEndpoints(tableName, operation);

        if (candidates != null) {
            for (UrlCandidate candidate : candidates) {
                // url keeps each candidate's partly filled path, so when no candidate matches it
                // holds the last one.
                url = candidate.path;
                // Placeholders are the lowercased column name in braces. SELECT and UPDATE fill
                // them from urlParams, INSERT from rowValues (none for INSERT ... SELECT), and
                // DELETE from neither.
                if (operation == StatementType.SELECT || operation == StatementType.UPDATE) {
                    for (ColumnValue urlParam : urlParams) {
                        // Column names are lowercased to match, so a column named SheetId fills
                        // {sheetid}.
                        url = url.replace("{" + urlParam.column.getName().toLowerCase() + "}", urlParam.value);
                    }
                } else if (operation == StatementType.INSERT && rowValues != null) {
                    for (ColumnValue urlParam : rowValues) {
                        url = url.replace("{" + urlParam.column.getName().toLowerCase() + "}", urlParam.value);
                    }
                }

                if (url.indexOf("{") == -1 && url.indexOf("}") == -1) {
                    jsonPath = candidate.dataKey;
                    jsonTag = candidate.subPath;
                    break;
                }
            }
        } else {
            // Tables with no listed endpoints use the sheet context; object type sheets and view
            // id 7 give "sheets/7/rows".
            url = sheetContext.getProperty("OTHER:OBJECTTYPE") + "/" + sheetContext.getProperty("OTHER:VIEWID") + "/rows";
        }

        // Reached when a placeholder is still open; all of the table's templates are handed to
        // RestHelper.checkPaths.
        if (url.indexOf("{") != -1 && url.indexOf("}") != -1) {
            String[] templates = new String[candidates.length];
            for (int i = 0; i < candidates.length; i++) {
                templates[i] = candidates[i].path;
            }

            RestHelper.checkPaths(templates);
        }

        return url;

    }

    /**
     * Order matters because buildUrl takes the first fully filled path, so each template comes
     * before a broader one it would otherwise be shadowed by. Names compare case-insensitively,
     * and an unlisted table returns null so buildUrl falls back to the sheet context.
     */
    private UrlCandidate[] getEndpoints(String tableName, StatementType operation) {

        if (Util.equalsIgnoreCase(tableName, "info_cellhistory")) {
            return new UrlCandidate[]{new UrlCandidate("sheets/{sheetid}/rows/{rowid}/columns/{columnid}/history")};

        } else if (Util.equalsIgnoreCase(tableName, "info_comments")) {
            // An insert targets one discussion's comments path; reads use the sheet's discussions,
            // with dataKey data and subPath data/comments.
            if (operation == StatementType.INSERT) {
                return new UrlCandidate[]{new UrlCandidate("sheets/{sheetid}/discussions/{discussionid}/comments")};

            } else {
                return new UrlCandidate[]{new UrlCandidate("sheets/{sheetid}/discussions", "data", "data/comments")};
            }

        } else if (Util.equalsIgnoreCase(tableName, "info_attachments")) {

            if (operation == StatementType.INSERT) {
                return new UrlCandidate[]{new UrlCandidate("sheets/{sheetid}/rows/{rowid}/attachments")};

            } else {
                return new UrlCandidate[]{new UrlCandidate("sheets/{sheetid}/attachments/{id}"),
                    new UrlCandidate("sheets/{sheetid}/discussions/{discussionid}/attachments"),
                    new UrlCandidate("sheets/{sheetid}/rows/{rowid}/attachments"),
                    new UrlCandidate("sheets/{sheetid}/comments/{commentid}", "attachments"),
                    new UrlCandidate("sheets/{sheetid}/attachments")};
            }

        } else if (Util.equalsIgnoreCase(tableName, "info_cells")) {
            return new UrlCandidate[]{new UrlCandidate("sheets/{sheetid}/rows/{rowid}")};

        } else if (Util.equalsIgnoreCase(tableName, "info_columns")) {
            return new UrlCandidate[]{new UrlCandidate("sheets/{sheetid}/columns/{id}"),
                new UrlCandidate("sheets/{sheetid}/columns")};

        } else if (Util.equalsIgnoreCase(tableName, "info_discussions")) {
            return new UrlCandidate[]{new UrlCandidate("sheets/{sheetid}/discussions/{id}"),
                new UrlCandidate("sheets/{sheetid}/rows/{rowid}/discussions"),
                new UrlCandidate("sheets/{sheetid}/discussions")};

        } else if (Util.equalsIgnoreCase(tableName, "info_rows")) {
            return new UrlCandidate[]{new UrlCandidate("sheets/{sheetid}/rows/{id}"),
                new UrlCandidate("sheets/{sheetid}", "rows")};

        } else if (Util.equalsIgnoreCase(tableName, "info_sheets")) {
            return new UrlCandidate[]{new UrlCandidate("sheets/{id}"),
                new UrlCandidate("folders/{folderid}", "sheets"),
                new UrlCandidate("workspaces/{workspaceid}"),
                new UrlCandidate("sheets", "data")};

        } else if (Util.equalsIgnoreCase(tableName, "info_contacts")) {
            return new UrlCandidate[]{new UrlCandidate("contacts/{id}"),
                new UrlCandidate("contacts")};

        } else if (Util.equalsIgnoreCase(tableName, "info_favorites")) {
            return new UrlCandidate[]{new UrlCandidate("favorites")};

        } else if (Util.equalsIgnoreCase(tableName, "info_users")) {
            return new UrlCandidate[]{new UrlCandidate("users/{id}"),
                new UrlCandidate("groups/{groupid}", "members"),
                new UrlCandidate("users")};

        } else if (Util.equalsIgnoreCase(tableName, "info_folders")) {
            return new UrlCandidate[]{new UrlCandidate("folders/{id}"),
                new UrlCandidate("workspaces/{workspaceid}"),
                new UrlCandidate("home")};

        } else if (Util.equalsIgnoreCase(tableName, "info_groups")) {
            return new UrlCandidate[]{new UrlCandidate("groups/{id}"), new UrlCandidate("groups")};

        } else if (Util.equalsIgnoreCase(tableName, "info_reports")) {
            return new UrlCandidate[]{new UrlCandidate("reports/{id}"),
                new UrlCandidate("workspaces/{workspaceid}"),
                new UrlCandidate("folders/{folderid}", "reports"),
                new UrlCandidate("reports", "data")};

        } else if (Util.equalsIgnoreCase(tableName, "info_workspaces")) {
            return new UrlCandidate[]{new UrlCandidate("workspaces/{id}"), new UrlCandidate("workspaces")};

        } else if (Util.equalsIgnoreCase(tableName, "info_templates")) {
            return new UrlCandidate[]{new UrlCandidate("workspaces/{workspaceid}", "templates"),
                new UrlCandidate("folders/{folderid}", "templates"),
                new UrlCandidate("templates/{templatetype}"),
                new UrlCandidate("templates", "data")};

        } else if (Util.equalsIgnoreCase(tableName, "info_serverinformation")) {
            return new UrlCandidate[]{new UrlCandidate("serverinfo")};

        } else if (Util.equalsIgnoreCase(tableName, "info_home")) {
            return new UrlCandidate[]{new UrlCandidate("home")};

        } else if (Util.equalsIgnoreCase(tableName, "info_shares")){
            return new UrlCandidate[]{new UrlCandidate("sheets/{sheetid}/shares/{shareid}"),
                new UrlCandidate("workspaces/{workspaceid}/shares/{shareid}"),
                new UrlCandidate("sheets/{sheetid}/shares"),
                new UrlCandidate("workspaces/{workspaceid}/shares")};
        }

        return null;
    }


    /**
     * A path template plus the response key read by buildPath and the sub-path read by
     * getJsonSuffixPath; the shorter constructors leave the missing parts null.
     */
    class UrlCandidate {

        public String path;
        public String dataKey;
        public String subPath;

        public UrlCandidate(String path) {
            this.path = path;
            this.dataKey = null;
        }

        public UrlCandidate(String path, String dataKey) {
            this.path = path;
            this.dataKey = dataKey;
        }

        public UrlCandidate(String path, String dataKey, String subPath) {
            this.path = path;
            this.dataKey = dataKey;
            this.subPath = subPath;
        }
    }

    /**
     * One column value to send or to put in a URL; hyperlinkUrl holds the value folded in from a
     * hyperlink column.
     */
    public class ColumnValue {

        public ColumnInfo column = null;
        /**
         * Holds the text sent or substituted into a path; columnName is set only by buildColumns
         * and stays "" for filter entries.
         */
        public String value = "";
        public String hyperlinkUrl = "";
        public String columnName = "";

        public ColumnValue() {
        }

        /**
         * Returns false for an entry with no column info, so such an entry is never treated as a
         * link.
         */
        public boolean hasHyperlink() {

            if (column == null) {
                return false;
            } else {
                return !Util.isEmpty(this.getHyperlink());
            }
        }

        /**
         * Needs column to be set; gives the name of the column this one links to.
         */
        public String getHyperlink() {
            return column.getProperty("OTHER:HYPERLINK");
        }
    }
}
