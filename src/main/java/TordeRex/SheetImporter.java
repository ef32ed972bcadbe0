/*
 * Uploads a CSV or XLSX file to the sheets import endpoint, at the region root or under a folder
 * or workspace, and reports the new sheet. With Overwrite set, same-named sheets are first looked
 * up by query and removed one by one through SheetDeleter. The body comes from a stream:content
 * object when one is present, otherwise from the named file after a disk permission check. A JSON
 * reply whose message is SUCCESS yields Id, Name, AccessLevel and Permalink outputs; anything else
 * throws.
 */
package TordeRex;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Imports a sheet from a CSV or XLSX file.
 */
public class SheetImporter implements CommandHandler
{
	/**
	 * Executes the sheet importer operation
	 * @param input The context to execute within
	 */
	public void execute(ExecutionContext input)
			throws DriverException
	{
		DataItem request = input.getInput();
		String fileName = request.get("FileName");
		String ext = Util.getExtension(fileName);
		
		// Extensions compare ignoring case, so "data.XLSX" counts as XLSX.
		boolean isCsv = Util.equalsIgnoreCase(ext, ".csv");
		boolean isXlsx = Util.equalsIgnoreCase(ext, ".xlsx");
		
		// Get parameters
		String sheetName = request.get("SheetName");
		String headerRowIndex = request.get("HeaderRowIndex");
		String primaryColumnIndex = request.get("PrimaryColumnIndex");
		String folderId = request.get("FolderId");
		String workspaceId = request.get("WorkspaceId");
		// Overwrite defaults to false when absent.
		boolean overwrite = Util.toBoolean(request.get("Overwrite"), false);
		
		boolean hasFolder = !Util.isEmpty(folderId);
		boolean hasWorkspace = !Util.isEmpty(workspaceId);
		
		DriverConnection connection = (DriverConnection) input.getObject("connection");
		
		// Command checks, before any sheet is deleted
		if (!isCsv && !isXlsx)
		{
			throw new DriverException("500", "Please specify a CSV or XLSX file");
		}
		// Folder and workspace targets are mutually exclusive.
		if (hasFolder && hasWorkspace)
		{
			throw new DriverException("500", "Please specify only one of the two: FolderId, WorkspaceId");
		}
		
		if (overwrite)
		{
			// Remove the existing sheets with the same name first
			String selectQuery = "SELECT Id FROM [info_sheets] WHERE Name = '" + (sheetName == null ? null : sheetName.replace("'", "''")) + "'";
	
			for(DataItem row : QueryRunner.execute(selectQuery, connection))
			{
				// Each delete runs on a copy of the request with SheetId set to the found Id; the
				// result callback does nothing.
				DataItem requestCopy = input.createItem();
				Util.copyItem(input.getInput(), requestCopy, false);
				requestCopy.set("SheetId", row.get("Id"));
				
				SheetDeleter cmd = new SheetDeleter();
				input.execute(cmd, requestCopy, deleted -> { });
			}
		}
		
		HttpSender requestor = null;
		HttpSettings httpRequest = new HttpSettings(request, ConnectorUtil.getSettings(input));
		UploadRequest multiPartProcessor = new UploadRequest(httpRequest);
		InputStream iscontent = null;
		
		// The bearer token is taken from the accesstoken input.
		httpRequest.setAuthorization("Bearer " + request.get("accesstoken"));
		httpRequest.addHeader("Content-Disposition", "attachment");
		
		if (isCsv)
		{
			httpRequest.setContentType("text/csv");
		}
		else if (isXlsx)
		{
			httpRequest.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
		}
		
		ArrayList<NameValuePair> options = new ArrayList<NameValuePair>();
		// sheetName is always sent; the other options only when non-empty.
		options.add(new NameValuePair("sheetName", sheetName));
		
		if (!Util.isEmpty(headerRowIndex))
		{
			options.add(new NameValuePair("headerRowIndex", headerRowIndex));
		}
		
		if (!Util.isEmpty(primaryColumnIndex))
		{
			options.add(new NameValuePair("primaryColumnIndex", primaryColumnIndex));
		}
		
		if (!Util.isEmpty(folderId))
		{
			options.add(new NameValuePair("folderId", folderId));
		}
		
		if (!Util.isEmpty(workspaceId))
		{
			options.add(new NameValuePair("workspaceId", workspaceId));
		}
		
		// selectUrl gets the options and three templates: folder, workspace and the plain region
		// base URL.
		String[] params = { SheetQueryBase.getRegionBaseUrl(input) + "folders/{folderId}/",
				SheetQueryBase.getRegionBaseUrl(input) + "workspaces/{workspaceId}/", SheetQueryBase.getRegionBaseUrl(input) };
		
		String url = ConnectorUtil.selectUrl(options, params) + "sheets/import";
		// The same options are also appended as the query string.
		url += RestHelper.buildQueryString(options, false);
		
		String response;
		try
		{
			// Call the server
			httpRequest.setUrl(url);

			iscontent = (InputStream) input.getObject("stream:content");

			if(iscontent != null)
			{
				// An in-memory stream is read fully into the body, and the disk permission check
				// applies only to the file path branch.
				multiPartProcessor.setContent(Util.readFully(iscontent));
			}
			else
			{
				String filePath = "file://" + fileName;
				connection.checkPermission("diskio", "ImportFile");
				multiPartProcessor.setFile(filePath);
			}
			
			requestor = new HttpSender();
			response = requestor.send(multiPartProcessor, "POST");
		}
		finally
		{
			// The upload processor is closed even when sending throws.
			multiPartProcessor.close();
		}
		
		JsonReader jsonReader = new JsonReader();
		jsonReader.setConfig("StringProcessingOptions=3");
		jsonReader.load(response);
		
		String messageResultXPath = "/json/message";
		jsonReader.setPath(messageResultXPath);
		
		// A missing or different message counts as failure; the compare ignores case.
		boolean success = Util.equalsIgnoreCase(jsonReader.getValue(), "SUCCESS");

		if (success)
		{
			String id = "/json/result/id";
			jsonReader.setPath(id);
			input.addOutput("Id", jsonReader.getValue());
			
			String name = "/json/result/name";
			jsonReader.setPath(name);
			input.addOutput("Name", jsonReader.getValue());
			
			String accessLevel = "/json/result/accessLevel";
			jsonReader.setPath(accessLevel);
			input.addOutput("AccessLevel", jsonReader.getValue());
			
			String permalink = "/json/result/permalink";
			jsonReader.setPath(permalink);
			input.addOutput("Permalink", jsonReader.getValue());
			
			// Outputs are written as one row only after a successful import.
			input.writeOutput();
		}
		else
		{
			throw new DriverException("500", "The sheet was not successfully imported");
		}
	}
	
	public String getName()
	{
		return null;
	}
}
