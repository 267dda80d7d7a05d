/*
 * Deletes one repository item on the server and returns the error text, or null on success, while
 * reporting through the inherited progress and error fields. delete refuses items in library -3
 * unless forced. Test cases are deleted through an inline request whose response body is parsed.
 * Sessions, DMFs and message-editor items go through sendDeleteRequest, which checks only the
 * status. All branches meet at the shared logging and progress.done() at the end.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ActionLog;
import com.sseworks.sp.client.framework.ClientConnection;
import com.sseworks.sp.client.framework.ServerResponse;
import com.sseworks.sp.product.coast.client.RepositoryClient;
import com.sseworks.sp.product.coast.comm.xml.system.RepositoryItemInfo;
import com.sseworks.sp.product.coast.comm.xml.system.RepositoryRequest;
import com.sseworks.sp.product.coast.comm.xml.system.RepositoryResponse;

public class DeleteLibraryItemAction extends TclLoggedAction
{
	/**
	 * The same limit is passed for both request kinds this class sends.
	 */
	public static final int TIMEOUT_DELETE_ITEM = 120000; 

	private RepositoryItemInfo itemInfo;
	private boolean forced = false;

	public DeleteLibraryItemAction(RepositoryItemInfo itemInfo, boolean forced)
	{
		super("DeleteLibraryItemAction");
		this.itemInfo = itemInfo;
		this.forced = forced;
	}
	
	public final String delete()
	{
		// The uid holds the library id, not an item id, as DeleteCommand sets it.
		int libId = itemInfo.getUid();
		ActionLog.log("DLIA.delete library=" + libId + " name=" + itemInfo.getName());
		
		// -3 identifies the Basic Library
		if (libId == -3 && !forced) {
			progress.init("Deleting", "lib=" + libId + " name=" + itemInfo.getName());
			error = "Not allowed to delete items in the Basic Library";
			progress.update(error);
		}
		else if (itemInfo.getType() == RepositoryClient.TYPE_TEST_CASE) {
			progress.init("Deleting TestCase", "lib=" + libId + " name=" + itemInfo.getName());
			
		    RepositoryRequest reqData;
		    reqData = new RepositoryRequest();
			reqData.setItem(this.itemInfo);
			
		    ServerResponse ret = ClientConnection.getInstance().sendRequest(0, 4, "PRODUCT", reqData.toXml(true), TIMEOUT_DELETE_ITEM);
			if (ret == null) {
				error = "Error sending Delete Repository request to the server: " + ClientConnection.getInstance().getLastError();  
				progress.update(error);
			}
			else if (ret.getStatus() == 200)
			{
				RepositoryResponse response = new RepositoryResponse();
				if (!response.parse(ret.getBody())) {
					error = "Invalid response: " + response.getParseError();
					progress.update(error);
				}
				else if (response.getMessage().length() != 0) {
					error = response.getMessage();
					progress.update(error);
				}
			}
			else
			{
				this.applyResponse(ret);
			}
		}
		else if (itemInfo.getType() == RepositoryClient.TYPE_SESSION)
		{
			progress.init("Deleting TestSession", "lib=" + libId + " name=" + itemInfo.getName());
			sendDeleteRequest();
		}
		else if (itemInfo.getType() == RepositoryClient.TYPE_DMF)
		{
			progress.init("Deleting Dmf", "lib=" + libId + " name=" + itemInfo.getName());
			sendDeleteRequest();
		}
		else if (itemInfo.getType() == RepositoryClient.TYPE_MSG_EDITOR)
		{
			progress.init("Deleting MessageEditor", "lib=" + libId + " name=" + itemInfo.getName());
			sendDeleteRequest();
		}
		else
		{
			error = "Unsupported type";
		}
		// Success is judged only by error being unset. No branch's return value is consulted.
		if (error != null) {
			ActionLog.log("DLIA.failed: " + error);
		}
		else {
			progress.update("Item Deleted");
			ActionLog.log("DLIA.OK");
		}
		progress.done();
		return error;
	}

	/**
	 * Sends the delete for non-test-case types. delete ignores the boolean result and reads the
	 * outcome from error.
	 */
	private boolean sendDeleteRequest()
	{
		RepositoryRequest reqData;
		reqData = new RepositoryRequest();
		reqData.setItem(this.itemInfo);

		ServerResponse ret = ClientConnection.getInstance().sendRequest(0, 15, "PRODUCT", reqData.toXml(true), TIMEOUT_DELETE_ITEM);
		if (ret == null) {
			error = "Error sending Delete Repository request to the server: " + ClientConnection.getInstance().getLastError();  
			progress.update(error);
			return false;
		}
		if (ret.getStatus() == 200)
		{
			return true;
		}
		this.applyResponse(ret);
		return false;
	}
}
