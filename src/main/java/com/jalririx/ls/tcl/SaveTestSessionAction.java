/*
 * Saves a test session's model to the server: save confirms the library from the model's
 * repository uid and rejects the session on a repository validation message or when the
 * TestSession reports errors. saveTest then serializes the model through TestSessionParser into a
 * SaveItemRequest with the overwrite flag and sends it. A 200 status with the message "OK" returns
 * null, 350 means the item already exists, and any other status becomes "status:message". Every
 * path calls progress.done and returns the text kept in error.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ActionLog;
import com.sseworks.sp.client.framework.ClientConnection;
import com.sseworks.sp.client.framework.ServerResponse;
import com.sseworks.sp.product.coast.client.LibraryRegistry;
import com.sseworks.sp.product.coast.comm.xml.session.config.SessionModel;
import com.sseworks.sp.product.coast.comm.xml.session.model.TestSessionParser;
import com.sseworks.sp.product.coast.comm.xml.system.SaveItemRequest;
import com.sseworks.sp.product.coast.comm.xml.system.LibraryInfo;
import com.sseworks.sp.product.coast.comm.xml.system.RepositoryItemInfo;

public class SaveTestSessionAction extends TclLoggedAction
{
	/**
	 * 120000 ms, a two-minute wait for the save reply.
	 */
	public static final int TIMEOUT_SAVE_SESSION = 120*1000;

	private SessionModel session;
	private TestSession testSession;
	private boolean overwrite;

	public SaveTestSessionAction(TestSession testSession, boolean overwrite)
	{
		super("SaveTestSessionAction");
		// Both are kept because save reads the model's repository info but asks the wrapper for
		// findErrors.
		this.session = testSession.model;
		this.testSession = testSession;
		this.overwrite = overwrite;
	}

	public final String save()
	{
		RepositoryItemInfo ri = session.getRepositoryInfo();
		final int lid = ri.getUid();
		ActionLog.log("STSA.saving library=" + lid + " name=" + ri.getName());
		progress.init("Saving Test Session", "lib=" + lid + " name=" + ri.getName());

		progress.update("Determining library id");
		LibraryInfo li = LibraryRegistry.getInstance().findById(lid);
		if (li == null)
		{
			error = "Library not found at id " + lid;
			ActionLog.log("STSA.failed: " + error);
			progress.update("Library not found?");
			progress.done();
			return error;
		}

		progress.update("Validating test");

		String msg;
		// Repository item errors take precedence. Otherwise findErrors returning true rejects the
		// save, so warnings alone also block it.
		error = ((msg = session.getRepositoryInfo().validate()) != null) ? msg :
			(testSession.findErrors() ? "Test Session has errors or warnings" : null);

		if (error != null)
		{
			ActionLog.log("STSA.failed: " + error);
			progress.update("Test Session is not valid: " + error);
			progress.done();
			return error;
		}
		// saveTest takes the model as a parameter, and calling it directly skips the library and
		// validation checks done above.
		return saveTest(session);
	}

	public final String saveTest(SessionModel model)
	{
		SaveItemRequest request = new SaveItemRequest();

		TestSessionParser tsp = new TestSessionParser();
		tsp.setSession(model);

		String xml = tsp.toXml();
		request.setItemXml(xml);
		request.setOverwrite(overwrite);
		xml = request.toXml(true);

		progress.update("Sending Save Request to the TAS");

		ServerResponse response = ClientConnection.getInstance().sendRequest(0,
			3, "runscr", xml, TIMEOUT_SAVE_SESSION);
		if (response == null)
		{
			error = "Error sending Save Test Session request to the server: " + ClientConnection.getInstance().getLastError();
			ActionLog.log("STSA.failed: " + error);
			progress.update(error);
			progress.done();
			return error;
		}

		if (response.getStatus() == 200)
		{
			// A 200 response is a success only when the message is exactly "OK". Any other message
			// is taken as the error text.
			if (response.getMessage().equals("OK"))
			{
				progress.update("Test Session Saved");
				progress.done();
				ActionLog.log("STSA.OK");
				return null;
			}
			else
			{
				error = response.getMessage();
				ActionLog.log("STSA.failed: " + error);
				progress.update(error);
				progress.done();
			}
		}
		else if (response.getStatus() == 350)
		{
			// Status 350 means the item is already stored, so the caller must resend with
			// overwrite set to replace it.
			error = "Test Exists, use overwrite flag";
			ActionLog.log("STSA.failed: " + error);
			progress.update(error);
			progress.done();
		}
		else
		{
			// Other statuses are turned into "status:message" by applyResponse, and that text is
			// returned below.
			progress.done();
			applyResponse(response);
			ActionLog.log("STSA.failed: " + error);
		}
		return error;
	}
}
