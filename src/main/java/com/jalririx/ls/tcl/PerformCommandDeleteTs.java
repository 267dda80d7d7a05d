/*
 * Implements "perform DeleteTs TS_INFO_HANDLE". cmd resolves the handle to a TsInfo and passes it
 * to execute. execute builds a TsIdentity from the server's id and name and asks a
 * TestServerClient to delete it. The response goes through TestServerClient.checkResponse and then
 * maps to null on success or an error message. Progress and log entries go through a
 * TclLoggedAction.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ActionLog;
import com.sseworks.sp.client.framework.ServerResponse;
import com.sseworks.sp.client.framework.ClientConnection;
import com.sseworks.sp.comm.xml.system.TsIdentity;
import com.sseworks.sp.common.TclAccess;
import com.sseworks.sp.common.TclUtil;
import com.sseworks.sp.product.coast.client.TestServerClient;
import com.sseworks.sp.product.coast.comm.xml.system.TsInfo;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

class PerformCommandDeleteTs extends BaseCommand
{
	public static final String USAGE = "--Deletes a Test Server\n\nUsage: perform DeleteTs TS_INFO_HANDLE\n";
	// delete ts tsHandle
	@Override
	protected void cmd(Interp ip, TclObject[] objv) throws TclException {
		String action;
		TclAccess obj;
		String err;

		// Exactly three words: command, subcommand and the test server handle.
		if (objv.length != 3)
		{
		    ActionLog.log("Invalid Arguments");
			throw TclUtil.InvalidArguments(USAGE);
		}

		// Lower-casing makes the subcommand match case-insensitively.
		action = objv[1].toString().toLowerCase();

		if (action.equals("deletets")) {
			obj = TclUtil.GetHandle(objv[2].toString());
			// instanceof rejects both null and handles that are not TsInfo, each with the usage
			// error.
			if (obj instanceof TsInfo) {
				if ((err = execute((TsInfo)obj)) != null)
					throw TclUtil.GenericException(err);
				ip.setResult("");
				return;
			}
			else
			{
			    ActionLog.log("Invalid Arguments");
				throw TclUtil.InvalidArguments(USAGE);
			}
		}
		else 
		{
            ActionLog.log("Invalid command");
			throw new TclException(ip,"Invalid command, " + USAGE);
		}
	}

	/**
	 * Returns null on success or an error message, and calls progress.done() before each return.
	 */
	public final String execute(TsInfo ts) {
		TclLoggedAction loggedAction;
		TestServerClient req;
		String error = null;

		loggedAction = new TclLoggedAction("DeleteTsAction");
		// A new TestServerClient is created on each call; no request state carries over between
		// calls.
		req = new TestServerClient();

		ActionLog.log("PC.deleteTs name=" + ts.getName() + " ip=" + ts.getIp());
		loggedAction.progress.init("Deleting Test Server", "name=" + ts.getName() + " ip=" + ts.getIp());

		loggedAction.progress.update(25, "Sending Request to the TAS");
		// Only the id and name reach the request, through TsIdentity, with null as the second
		// argument to requestDelete.
		ServerResponse r = TestServerClient.checkResponse(req.requestDelete(new TsIdentity(ts.getId(), ts.getName()), null));

		// On a null response the error text is taken from ClientConnection's last error.
		if (r == null) {
			error = "Error sending request to the server: " + ClientConnection.getInstance().getLastError();
			ActionLog.log("perform failed: " + error);
			loggedAction.progress.update(error);
			loggedAction.progress.done();
			return error;
		} else if (r.getStatus() == 200) {
			loggedAction.progress.update(95, "Test Server Deleted");
			loggedAction.progress.done();
			ActionLog.log("perform: OK");
			return null;
		} else {
			error = r.getMessage();
			loggedAction.progress.update(95, "Response: " + r.getMessage());
			loggedAction.progress.done();
			ActionLog.log("perform failed: " + error);
			return error;
		}
	}

	@Override
	public boolean getHelp(Interp ip, int level, TclObject[] objv) {
		ip.setResult(USAGE);
		return true;
	}
}
