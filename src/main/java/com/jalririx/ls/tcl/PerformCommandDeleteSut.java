/*
 * Implements the Tcl "perform DeleteSut SUT_HANDLE" subcommand. cmd checks the word count, matches
 * the subcommand name in any case and resolves the handle to a SutInfo. It then hands that SutInfo
 * to execute. execute first checks the SutInfo's id and name against SystemResources, sends a
 * DeleteSutRequest through the shared ClientConnection and reports each stage through a
 * TclLoggedAction. It returns null on success or an error message, which cmd turns into a Tcl
 * exception.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ActionLog;
import com.sseworks.sp.client.framework.ServerResponse;
import com.sseworks.sp.client.framework.ClientConnection;
import com.sseworks.sp.common.TclAccess;
import com.sseworks.sp.common.TclUtil;
import com.sseworks.sp.product.coast.client.SystemResources;
import com.sseworks.sp.product.coast.comm.xml.system.SutInfo;
import com.sseworks.sp.product.coast.comm.xml.system.DeleteSutRequest;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

class PerformCommandDeleteSut extends BaseCommand
{
	/**
	 * Used both as the help text and as the message of every argument error.
	 */
	public static final String USAGE = "--Deletes a System Under Test\n\nUsage: perform DeleteSut SUT_HANDLE\n";
	// delete sut sutHandle
	@Override
	protected void cmd(Interp ip, TclObject[] objv) throws TclException {
		String action;
		TclAccess obj;
		String err;

		// Exactly three words: objv[0] the command word, objv[1] the subcommand, objv[2] the SUT
		// handle.
		if (objv.length != 3)
		{
			ActionLog.log("Invalid arguments");
			throw TclUtil.InvalidArguments(USAGE);
		}
			
		// Lower-casing lets "DeleteSut", "deletesut" and "DELETESUT" all match.
		action = objv[1].toString().toLowerCase();

		if (action.equals("deletesut")) {
			obj = TclUtil.GetHandle(objv[2].toString());
			// instanceof is also false for null, so an unknown handle gets the same usage error as
			// a handle of another type.
			if (obj instanceof SutInfo) {
				// execute signals failure by returning a message instead of throwing; a non-null
				// message becomes a Tcl error, and success leaves an empty result.
				if ((err = execute((SutInfo)obj)) != null)
					throw TclUtil.GenericException(err);
				ip.setResult("");
				return;
			}
			else {
			    ActionLog.log("Invalid Arguments");
				throw TclUtil.InvalidArguments(USAGE);
			}
		}
		else {
		    ActionLog.log("Invalid command");
			throw new TclException(ip,"Invalid command, " + USAGE);
		}
	}

	/**
	 * Every return path calls progress.done() first, so the logged action is closed whether the
	 * delete succeeds or fails.
	 */
	public final String execute(SutInfo si) {
		TclLoggedAction loggedAction;
		String error = null;

		loggedAction = new TclLoggedAction("DeleteSutAction");

		ActionLog.log("PC.deleteSut name=" + si.getName() + " ip=" + si.getIp());
		loggedAction.progress.init("Deleting SUT", "name=" + si.getName() + " ip=" + si.getIp());

		loggedAction.progress.update(10, "Validating Sut");
		
		// The id must resolve to a known SUT whose name matches the handle's. If the id is unknown
		// but the name is known, the result is "Invalid id". If the id is known but the name
		// differs, the result is also "Invalid id". If neither is known, the result is "Sut does
		// not exist".
		SutInfo sutById   = SystemResources.getInstance().findSutById(si.getId());
		if (sutById == null) {
			SutInfo sutByName = SystemResources.getInstance().findSutByName(si.getName());
			if (sutByName == null)
				error = "Sut does not exist";
			else
				error = "Invalid id, cannot delete Sut by Name with DeleteSut."
						+ "Use ls::query to retrieve a proper SutInfo object";
		} else {
			if(!sutById.getName().equals(si.getName())) {
				error = "Invalid id, cannot delete Sut by name with DeleteSut."
						+ "Use ls::query to retrieve a proper SutInfo object";
			}
		}

		// A failed check returns before any request is built, so the server is contacted only for
		// a matching id/name pair.
		if (error != null) {
			ActionLog.log("perform failed: " + error);
			loggedAction.progress.update(error);
			loggedAction.progress.done();
			return error;
		}

		loggedAction.progress.update(25, "Sending Request to the TAS");

		// Only the id and name are copied into the request.
		DeleteSutRequest req = new DeleteSutRequest();
		req.getSut().setId(si.getId());
		req.getSut().setName(si.getName());

		ServerResponse r = ClientConnection.getInstance().sendRequest(0, 8, "PRODUCT", req.toXml(true), 15000L);

		// A null response means the send itself failed, so the connection's last error supplies
		// the detail.
		if (r == null) {
			error = "Error sending request to the server: " + ClientConnection.getInstance().getLastError();
			ActionLog.log("perform failed: " + error);
			loggedAction.progress.update(error);
			loggedAction.progress.done();
			return error;
		} else if (r.getStatus() == 200) {
			loggedAction.progress.update(95, "SUT Deleted");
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
	
	/**
	 * Ignores level and arguments and always returns the usage text.
	 */
	@Override
	public boolean getHelp(Interp ip, int level, TclObject[] objv) {
		ip.setResult(USAGE);
		return true;
	}
}
