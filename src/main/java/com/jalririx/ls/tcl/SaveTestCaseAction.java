/*
 * Saves a test case to the server in two stages: save checks that the library named by the
 * repository item's uid is registered and that the item is valid, then hands off to saveTest.
 * saveTest serializes the ScriptInfo, wraps it in a SaveItemRequest carrying the overwrite flag
 * and sends it. Every path calls progress.done and returns the error text, or null on success, and
 * failures also leave that text in the inherited error field.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ActionLog;
import com.sseworks.sp.client.framework.ClientConnection;
import com.sseworks.sp.client.framework.ServerResponse;
import com.sseworks.sp.product.coast.client.LibraryRegistry;
import com.sseworks.sp.product.coast.comm.xml.system.SaveItemRequest;
import com.sseworks.sp.product.coast.comm.xml.system.SaveItemResponse;
import com.sseworks.sp.product.coast.comm.xml.system.ScriptInfoParser;
import com.sseworks.sp.product.coast.comm.xml.system.LibraryInfo;
import com.sseworks.sp.product.coast.comm.xml.system.RepositoryItemInfo;
import com.sseworks.sp.product.coast.comm.xml.system.ScriptInfo;

public class SaveTestCaseAction extends TclLoggedAction
{
	private ScriptInfo scriptInfo;
	private boolean overwrite;

	/**
	 * 120*1000 = 120000 ms, so the server gets two minutes before sendRequest gives up.
	 */
	public static final int TIMEOUT_SAVE_TEST_CASE = 120*1000;

	public SaveTestCaseAction(ScriptInfo scriptInfo, boolean overwrite)
	{
		super("SaveTestCaseAction");
		this.scriptInfo = scriptInfo;
		this.overwrite = overwrite;
	}

	public final String save()
	{
		// The repository item's uid is used as the library id, and a registry miss stops the save
		// before any validation runs.
		RepositoryItemInfo ri = scriptInfo.getRepositoryItem();
		final int lid = ri.getUid();
		ActionLog.log("STCA.saving library=" + lid + " name=" + ri.getName());
		progress.init("Saving Test Case", "lib=" + lid + " name=" + ri.getName());

		progress.update("Determining library id");
		LibraryInfo li = LibraryRegistry.getInstance().findById(lid);
		if (li == null)
		{
			error = "Library not found at id " + lid;
			ActionLog.log("STCA.failed: " + error);
			progress.update("Library not found?");
			progress.done();
			return error;
		}

		progress.update("Validating test case");

		// Validate the repository item; -3 is the root of the Basic library
		String msg = null;
		if ((msg = scriptInfo.getRepositoryItem().validate()) != null)
		{
			error = msg;
		}
		else
		{
			if (scriptInfo.getRepository() == -3)
			{
				error = "Cannot save to the Basic library";
			}
			else
			{
				// Clearing error here matters because the check below reads the field, so text
				// left by an earlier failed call on this object would otherwise reject a valid
				// item.
				scriptInfo.setRootRepository(-3);
				error = null;
			}
		}
		if (error != null)
		{
			ActionLog.log("STCA.failed: " + error);
			progress.update("Test Case is not valid: " + error);
			progress.done();
			return error;
		}

		return saveTest();
	}

	public final String saveTest()
	{
		SaveItemRequest request = new SaveItemRequest();
		SaveItemResponse reply = new SaveItemResponse();

		ScriptInfoParser sip = new ScriptInfoParser();
		// The ScriptInfo XML becomes the item XML inside the request, and the whole request is
		// then serialized again as the body that is sent.
		String xml = sip.toXml(this.scriptInfo);
		request.setItemXml(xml);
		request.setOverwrite(overwrite);
		xml = request.toXml(true);

		progress.update("Sending Save Request to the TAS");

		ServerResponse response = ClientConnection.getInstance().sendRequest(1, 17,
			"PRODUCT", xml, TIMEOUT_SAVE_TEST_CASE);
		// A null response means the send itself failed, so the connection's last error text is
		// appended to the message.
		if (response == null)
		{
			error = "Error sending Save Test Case request to the server: " + ClientConnection.getInstance().getLastError();
			ActionLog.log("STCA.failed: " + error);
			progress.update(error);
			progress.done();
			return error;
		}

		if (response.getStatus() == 200)
		{
			// A 200 status alone is not success: the body must parse as a SaveItemResponse and its
			// item XML must parse back into a ScriptInfo, which is then only checked for null and
			// not kept.
			if (!reply.parse(response.getBody()))
			{
				error = "Error parsing responser: " + reply.getParseError();
				ActionLog.log("STCA.failed: " + error);
				progress.update(error);
				progress.done();
				return error;
			}
			ScriptInfoParser sip2 = new ScriptInfoParser();
			ScriptInfo si = sip2.fromXml(reply.getItemXml());
			if (si == null)
			{
				error = "Error parsing TC response: " + sip2.getError();
				ActionLog.log("STCA.failed: " + error);
				progress.update(error);
				progress.done();
				return error;
			}
			progress.update("Test Case Saved");
			progress.done();
			ActionLog.log("STCA.OK");
			return null;
		}
		else
		{
			// Any status other than 200 goes to applyResponse, which sets error to
			// "status:message", and that text is what the method returns below.
			progress.done();
			applyResponse(response);
			ActionLog.log("STCA.failed: " + error);
		}
		return error;
	}
}
