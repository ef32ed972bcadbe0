package TordeRex;

	/**
	 * Carries out ALTER TABLE statements as REST calls on a sheet's columns.
	 */
	public class SheetColumnDdlExecutor extends SheetQueryBase implements CommandHandler
{
	/**
	 * Each column in fillColumnJson writes the same paths, so with several columns the later
	 * values replace the earlier ones.
	 */
	private JsonBuilder jsonPatch = new JsonBuilder();

@Override
public void execute(CommandContext context)
		throws ServiceException
{
	initFromContext(context);
	
	loadQuery(context);

	if (query.getStatementType() != StatementType.ALTERTABLE)
	{
		throw new ServiceException("500", "Only Tables can be used as DDL targets.");
	}

	AlterTableStatement table = query.getAlterTable();

	if (table != null)
	{
		AlterOperation operation = table.getOperation();
		TableSchema sheet = ConnectorUtil.getTableSchema(context, table.getTableName());
		// The viewid property is used as the sheet id in every URL below.
		String viewId = ConnectorUtil.getTableInfo(context, table.getTableName(), false).getProperty("other:viewid");

		if (operation.getKind() == AlterOperationKind.ADD_COLUMN)
		{
			AddColumnOperation addOperation = (AddColumnOperation) operation;
			// The current column count is used as the new index. With 5 columns, the new column
			// goes at index 5.
			fillColumnJson(addOperation.getColumns(), sheet.getColumns().length);
			addColumns(viewId, this.jsonPatch.toString());
		}
		else if (operation.getKind() == AlterOperationKind.ALTER_COLUMN)
		{
			AlterColumnOperation alterOperation = (AlterColumnOperation) operation;
			String columnIds = getColumnIds(sheet, alterOperation.getColumns());
			// -1 leaves the index out of the body.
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
			this.jsonPatch.set("/json/title", renameOperation.getNewColumn().getName(), JsonType.STRING);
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
		throws ServiceException
{
	String url = this.baseUrl + "sheets/" + viewId + "/columns";

	this.request.set("url", url);
	this.request.set("postdata", jsonBody);
	this.request.set("requesttype", "POST");
	this.request.set("jsonpath", "/json");

	this.commandContext.run(new RequestProcessor(), this.request);
}

private void alterColumn(String viewId, String columnIdsToDelete, String jsonBody)
		throws ServiceException
{
	String url = this.baseUrl + "sheets/" + viewId + "/columns/" + columnIdsToDelete;

	this.request.set("url", url);
	this.request.set("postdata", jsonBody);
	this.request.set("requesttype", "PUT");
	this.request.set("jsonpath", "/json");

	this.commandContext.run(new RequestProcessor(), this.request);
}

private void deleteColumns(String columnIdsToDelete, String viewId)
		throws ServiceException
{
	String baseUrl = this.baseUrl + "sheets/" + viewId;

	// The method and jsonpath are set once. Only the url changes on each pass.
	this.request.set("requesttype", "DELETE");
	this.request.set("jsonpath", "/json");

	// One DELETE request per column id in the semicolon separated list
	for (String columnId : Util.split(columnIdsToDelete, true, ";"))
	{
		String url = baseUrl + "/columns/" + columnId;
		this.request.set("url", url);

		this.commandContext.run(new RequestProcessor(), this.request);
	}
}

private void renameColumn(String oldColumnId, String viewId, String newColumn)
		throws ServiceException
{
	String url = this.baseUrl + "sheets/" + viewId + "/columns/" + oldColumnId;

	this.request.set("url", url);
	this.request.set("requesttype", "PUT");
	this.request.set("jsonpath", "/json");
	this.request.set("postdata", newColumn);

	this.commandContext.run(new RequestProcessor(), this.request);
}

private String getColumnIds(TableSchema sheet, ItemList<ColumnDefinition> columns)
		throws ServiceException
{
	StringBuilder builder = new StringBuilder();

	for (ColumnDefinition item : columns)
	{
		builder.append(sheet.getColumn(item.name).getProperty("other:columnid")).append(";");
	}
	// Drops the trailing ";". Ids 11 and 12 give "11;12"; no columns give "".
	return builder.length() > 0 ? builder.substring(0, builder.length() - 1) : "";
}

private String getColumnId(TableSchema sheet, ColumnReference col)
		throws ServiceException
{
	return sheet.getColumn(col.getName()).getProperty("other:columnid");
}

private void fillColumnJson(ItemList<ColumnDefinition> columns, int _index)
		throws ServiceException
{
	for (ColumnDefinition col : columns)
	{
		if (!Util.isEmpty(col.name))
		{
			this.jsonPatch.set("/json/title", col.name, JsonType.STRING);
		}
		if (!Util.isEmpty(col.dataType))
		{
			this.jsonPatch.set("/json/type", toColumnType(col.dataType), JsonType.STRING);
		}
		if (col.primaryKey)
		{
			this.jsonPatch.set("/json/primary", "true", JsonType.BOOLEAN);
		}
		if (_index != -1)
		{
			this.jsonPatch.set("/json/index ", "" + _index, JsonType.NUMBER);
		}
	}
}
}
