/*
 * Implements "perform DeleteVertex VERTEX_HANDLE". cmd checks the word count, matches the
 * subcommand name in any case and resolves the handle to a VertexInfo. It then passes that
 * VertexInfo to execute. execute checks the vertex against SystemResources by id and then by name.
 * It sends a DeleteVertexRequest carrying the whole VertexInfo and returns null or an error
 * message. cmd turns a non-null message into a Tcl exception and sets an empty result on success.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ActionLog;
import com.sseworks.sp.client.framework.ServerResponse;
import com.sseworks.sp.client.framework.ClientConnection;
import com.sseworks.sp.common.TclAccess;
import com.sseworks.sp.common.TclUtil;
import com.sseworks.sp.product.coast.client.SystemResources;
import com.sseworks.sp.product.coast.comm.xml.topology.vertex.DeleteVertexRequest;
import com.sseworks.sp.product.coast.comm.xml.external.devices.VertexInfo;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

class PerformCommandDeleteVertex extends BaseCommand
{
	public static final String USAGE = "--Deletes a System Under Test\n\nUsage: perform DeleteVertex VERTEX_HANDLE\n";
	// delete vertex vertexHandle
	@Override
	protected void cmd(Interp ip, TclObject[] objv) throws TclException {
		String action;
		TclAccess obj;
		String err;

		// Exactly three words: command, subcommand and the vertex handle.
		if (objv.length != 3)
		{
			ActionLog.log("Invalid arguments");
			throw TclUtil.InvalidArguments(USAGE);
		}

		// Lower-casing lets the subcommand match in any case.
		action = objv[1].toString().toLowerCase();

		if (action.equals("deletevertex")) {
			obj = TclUtil.GetHandle(objv[2].toString());
			// instanceof also rejects a null handle, which therefore gets the usage error.
			if (obj instanceof VertexInfo) {
				// A non-null message from execute becomes a Tcl error, and success sets an empty
				// result.
				if ((err = execute((VertexInfo)obj)) != null)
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
	 * Every return path calls progress.done(), so the logged action is closed on success and on
	 * failure.
	 */
	public final String execute(VertexInfo vi) {
		TclLoggedAction loggedAction;
		String error = null;

		loggedAction = new TclLoggedAction("DeleteVertexAction");

		ActionLog.log("PC.deleteVertex name=" + vi.getName() + " address=" + vi.getAddress());
		loggedAction.progress.init("Deleting Vertex", "name=" + vi.getName() + " address=" + vi.getAddress());

		loggedAction.progress.update(10, "Validating Vertex");

		// The id must resolve to a known vertex with an equal name. An unknown id with a known
		// name gives "Invalid id". A known id with a different name gives the same error. If
		// neither is found, the result is "Vertex does not exist".
		VertexInfo vtxById   = SystemResources.getInstance().findVertexById(vi.getId());
		if (vtxById == null) {
			VertexInfo vtxByName = SystemResources.getInstance().findVertexByName(vi.getName());
			if (vtxByName == null)
				error = "Vertex does not exist";
			else
				error = "Invalid id, cannot delete Vertex by Name with DeleteVertex."
						+ "Use ls::query to retrieve a proper VertexInfo object";
		} else {
			// String.equals is case-sensitive, so names that differ only in case fail this check.
			if(!vtxById.getName().equals(vi.getName())) {
				error = "Invalid id, cannot delete Vertex by name with DeleteVertex."
						+ "Use ls::query to retrieve a proper VertexInfo object";
			}
		}

		// Returning here means no request is sent for a vertex that failed validation.
		if (error != null) {
			ActionLog.log("perform failed: " + error);
			loggedAction.progress.update(error);
			loggedAction.progress.done();
			return error;
		}

		loggedAction.progress.update(25, "Sending Request to the TAS");

		DeleteVertexRequest req = new DeleteVertexRequest();
		// The entire VertexInfo goes into the request, not only its id and name.
		req.setInfo(vi);

		ServerResponse r = ClientConnection.getInstance().sendRequest(0, 86, "PRODUCT", req.toXml(true), 15000L);

		// A null response means the send failed, and the connection's last error gives the detail.
		if (r == null) {
			error = "Error sending request to the server: " + ClientConnection.getInstance().getLastError();
			ActionLog.log("perform failed: " + error);
			loggedAction.progress.update(error);
			loggedAction.progress.done();
			return error;
		} else if (r.getStatus() == 200) {
			loggedAction.progress.update(95, "Vertex Deleted");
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
