/*
 * Implements "perform DeleteTdf LIBRARY_TYPE LIBRARY_VALUE TDF_NAME". cmd resolves a LibraryInfo
 * from the words starting at objv[2] through findLibrary and passes it, with the name in objv[4],
 * to execute. execute sends a DeleteTdfRequest holding the library id and file name. It maps the
 * response to null or an error message. No local existence check runs before the request is sent.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ActionLog;
import com.sseworks.sp.client.framework.ServerResponse;
import com.sseworks.sp.client.framework.ClientConnection;
import com.sseworks.sp.comm.xml.system.DeleteTdfRequest;
import com.sseworks.sp.common.TclUtil;
import com.sseworks.sp.product.coast.comm.xml.system.LibraryInfo;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

class PerformCommandDeleteTdf extends BaseCommand
{
	public static final String USAGE = "--Deletes a Test Data File\n\nUsage: perform DeleteTdf LIBRARY_TYPE LIBRARY_VALUE TDF_NAME\n";
	// delete tdf library library_name tdf_name
	@Override
	protected void cmd(Interp ip, TclObject[] objv) throws TclException {
		String action;
		LibraryInfo li;
		String err;

		// A minimum-count check: objv[2] and objv[3] describe the library and objv[4] is the file
		// name; cmd reads no word past index 4.
		if (objv.length < 5)
		{
		    ActionLog.log("Invalid Arguments");
			throw TclUtil.InvalidArguments(USAGE);
		}
			
		action = objv[1].toString().toLowerCase();

		if (action.equals("deletetdf")) {
			// A null library is reported as "No Library Specified" without an ActionLog entry.
			li = findLibrary(objv, 2);
			if (li != null) {
				if ((err = execute(li, objv[4].toString())) != null)
					throw TclUtil.GenericException(err);
				ip.setResult("");
				return;
			}
			else
				throw TclUtil.InvalidArguments("No Library Specified,\n" + USAGE);
		}
		else 
		{
		    ActionLog.log("Invalid command");
			throw new TclException(ip,"Invalid command, " + USAGE);
		}
	}


	/**
	 * Returns null on success or the error text; progress.done() is called on every path.
	 */
	public final String execute(LibraryInfo li, String tdfName) {
		TclLoggedAction loggedAction;
		String error = null;

		loggedAction = new TclLoggedAction("DeleteTdfAction");

		ServerResponse r;

		ActionLog.log("PC.DeleteTdf library=" + li + " name=" + tdfName);

		loggedAction.progress.init("Deleting Test Data File", "library=" + li + " name=" + tdfName);

		// Progress starts at 25 because there is no validation step before sending.
		loggedAction.progress.update(25, "Sending request to the TAS");
		DeleteTdfRequest req = new DeleteTdfRequest();
		req.setLibraryId(li.getId());
		req.setName(tdfName);
		r = ClientConnection.getInstance().sendRequest(0, 35, "PRODUCT", req.toXml(true), 10000L);

		// A null response means the send failed, and the connection's last error gives the reason.
		if (r == null) {
			error = "Error sending request to the server: " + ClientConnection.getInstance().getLastError();
			ActionLog.log("perform failed: " + error);
			loggedAction.progress.update(error);
			loggedAction.progress.done();
			return error;
		} else if (r.getStatus() == 200 && "OK".equals(r.getMessage())) {
			loggedAction.progress.update(95, "TDF Deleted");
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
