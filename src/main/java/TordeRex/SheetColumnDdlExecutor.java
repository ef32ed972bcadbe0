/*
 * Carries out an ALTER TABLE statement on a sheet through REST calls: added columns are POSTed
 * together, altered and renamed columns are PUT, and dropped columns are DELETEd one request at a
 * time. Column ids are looked up in the table metadata, request bodies are built in jsonPatch, and
 * every call goes through the inherited sheetSettings item and context. execute loads its state
 * with initFromContext and loadQuery before it reads query.
 */
package TordeRex;

	public class SheetColumnDdlExecutor extends SheetQueryBase implements CommandHandler
{
	/**
	 * Added columns are written as an array, one element each; an altered column as one object.
	 */
	private JsonBuilder jsonPatch = new JsonBuilder();

@Override
public void execute(ExecutionContext context)
		throws DriverException
{
	initFromContext(context);
	
	loadQuery(context);

	// Any statement other than ALTER TABLE fails with code 500 before any request is sent.
	if (query.getStatementType() != StatementType.ALTERTABLE)
	{
		throw new DriverException("500", "Only Tables can be used as DDL targets.");
	}

	AlterTableStatement table = query.getAlterTableStatement();

	if (table != null)
	{
		AlterOperation operation = table.getOperation();
		// Metadata is fetched twice, with the flag true and false; column ids come from the first
		// result and the view id from the second.
		TableMetadata sheet = SmartsheetMetadata.getTableMetadata(context, table.getTableName(), true);
		String viewId = SmartsheetMetadata.getTableMetadata(context, table.getTableName(), false).getProperty("other:viewid");

		// Only these four operation kinds send requests; any other kind returns without error.
		if (operation.getKind() == AlterOperationKind.ADD_COLUMN)
		{
			// The count skips columns lacking other:columnid and columns that have
			// other:hyperlink.
			AddColumnOperation addOperation = (AddColumnOperation) operation;
			// The current column count is used as the new index. With 5 columns, the new columns
			// go at index 5, 6 and on.
			fillColumnJson(addOperation.getColumns(), (int) java.util.Arrays.stream(sheet.getColumns()).filter(c -> c.getProperty("other:columnid") != null && c.getProperty("other:hyperlink") == null).count());
			addColumns(viewId, this.jsonPatch.toString());
		}
		else if (operation.getKind() == AlterOperationKind.ALTER_COLUMN)
		{
			AlterColumnOperation alterOperation = (AlterColumnOperation) operation;
			// All altered column ids, joined with semicolons, go into one PUT URL.
			String columnIds = getColumnIds(sheet, alterOperation.getColumns());
			// firstIndex -1 makes fillColumnJson write a single object at /json with no index.
			fillColumnJson(alterOperation.getColumns(), -1);
			alterColumn(viewId, columnIds, this.jsonPatch.toString());
		}
		else if (operation.getKind() == AlterOperationKind.DROP_COLUMN)
		{
			DropColumnOperation dropOperation = (DropColumnOperation) operation;
			String columnIds = getColumnIds(sheet, dropOperation.getColumns());

			deleteColumns(columnIds, viewId);
		}
		else if (operation.getKind() == AlterOperationKind.RENAME_COLUMN)
		{
			RenameColumnOperation renameOperation = (RenameColumnOperation) operation;
			String columnId = getColumnId(sheet, renameOperation.getColumn());
			// The rename body holds only the new title.
			this.jsonPatch.setTyped("/json/title", renameOperation.getNewColumn().getName(), JsonValueType.STRING);
			renameColumn(columnId, viewId, this.jsonPatch.toString());
		}
	}
}

@Override
public String getName()
{
	return null;
}

private void addColumns(String viewId, String jsonBody)
		throws DriverException
{
	String url = this.baseUrl + "sheets/" + viewId + "/columns";

	this.sheetSettings.set("url", url);
	this.sheetSettings.set("postdata", jsonBody);
	this.sheetSettings.set("requesttype", "POST");
	this.sheetSettings.set("jsonpath", "/json");

	// sheetSettings is shared, so each call overwrites url, requesttype and the other keys set by
	// an earlier one.
	this.context.execute(new RequestProcessor(), this.sheetSettings, null);
}

private void alterColumn(String viewId, String columnIds, String jsonBody)
		throws DriverException
{
	String url = this.baseUrl + "sheets/" + viewId + "/columns/" + columnIds;

	this.sheetSettings.set("url", url);
	this.sheetSettings.set("postdata", jsonBody);
	this.sheetSettings.set("requesttype", "PUT");
	this.sheetSettings.set("jsonpath", "/json");

	this.context.execute(new RequestProcessor(), this.sheetSettings, null);
}

private void deleteColumns(String columnIdsToDelete, String viewId)
		throws DriverException
{
	String baseUrl = this.baseUrl + "sheets/" + viewId;

	// No postdata is set for deletes; only url changes inside the loop.
	this.sheetSettings.set("requesttype", "DELETE");
	this.sheetSettings.set("jsonpath", "/json");

	// One DELETE request per column id in the semicolon separated list
	for (String columnId : Util.split(columnIdsToDelete, true, ";"))
	{
		String url = baseUrl + "/columns/" + columnId;
		this.sheetSettings.set("url", url);

		this.context.execute(new RequestProcessor(), this.sheetSettings, null);
	}
}

private void renameColumn(String oldColumnId, String viewId, String jsonBody)
		throws DriverException
{
	String url = this.baseUrl + "sheets/" + viewId + "/columns/" + oldColumnId;

	this.sheetSettings.set("url", url);
	this.sheetSettings.set("requesttype", "PUT");
	this.sheetSettings.set("jsonpath", "/json");
	this.sheetSettings.set("postdata", jsonBody);

	this.context.execute(new RequestProcessor(), this.sheetSettings, null);
}

private String getColumnIds(TableMetadata sheet, ItemList<ColumnDefinition> columns)
		throws DriverException
{
	StringBuilder builder = new StringBuilder();

	for (ColumnDefinition item : columns)
	{
		builder.append(sheet.getColumn(item.name).getProperty("other:columnid")).append(";");
	}
	// e.g. ids "11" and "22" give "11;22"; the trailing semicolon is cut, and an empty list gives
	// "".
	return builder.length() > 0 ? builder.substring(0, builder.length() - 1) : "";
}

private String getColumnId(TableMetadata sheet, ColumnReference col)
		throws DriverException
{
	return sheet.getColumn(col.getName()).getProperty("other:columnid");
}

private void fillColumnJson(ItemList<ColumnDefinition> columns, int firstIndex)
		throws DriverException
{
	for (ColumnDefinition col : columns)
	{
		// With firstIndex 5, the second column (position 1) writes /json[1]/title and
		// /json[1]/index = 6.
		int position = columns.indexOf(col);
		String json = firstIndex != -1 ? "/json[" + position + "]" : "/json";
		// Empty names and types are left out, so an ALTER can change just one attribute.
		if (!Util.isEmpty(col.name))
		{
			this.jsonPatch.setTyped(json + "/title", col.name, JsonValueType.STRING);
		}
		if (!Util.isEmpty(col.dataType))
		{
			this.jsonPatch.setTyped(json + "/type", toColumnType(col.dataType), JsonValueType.STRING);
		}
		// primary is written only when true, never as false.
		if (col.primaryKey)
		{
			this.jsonPatch.setTyped(json + "/primary", "true", JsonValueType.BOOLEAN);
		}
		if (firstIndex != -1)
		{
			this.jsonPatch.setTyped(json + "/index", "" + (firstIndex + position), JsonValueType.NUMBER);
		}
	}
}
}
