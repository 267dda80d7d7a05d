/*
 * Implements the Tcl command perform ModifyVertex, which sends an edited VertexInfo back to the
 * server. cmd validates the argument count, the action word and the handle type, and turns any
 * non-null result from execute into a Tcl error. execute requires that the object's id matches a
 * known Vertex with the same name. It then runs the add command's Validate and sends a
 * VertexRequest, mapping the outcome to null or an error message.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ActionLog;
import com.sseworks.sp.client.framework.ClientConnection;
import com.sseworks.sp.client.framework.ServerResponse;
import com.sseworks.sp.common.TclAccess;
import com.sseworks.sp.common.TclUtil;
import com.sseworks.sp.product.coast.comm.xml.external.devices.VertexInfo;
import com.sseworks.sp.product.coast.comm.xml.external.devices.VertexRequest;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

class PerformCommandModifyVertex extends BaseCommand
{
    public static final String USAGE = "--Modifies a System Under Test\n\nUsage: perform ModifyVertex VERTEX_INFO_HANDLE\n";
    
    /**
     * Exactly three words are accepted: the command, the action modifyvertex in any case, and a
     * handle name.
     */
    @Override
    protected void cmd(Interp interp, TclObject[] argv) throws TclException
    {
        if (argv.length != 3) {
            ActionLog.log("Invalid Arguments");
            throw TclUtil.InvalidArguments(USAGE);
        }
        
        String action = argv[1].toString().toLowerCase();
        if (action.equals("modifyvertex")) {
            final TclAccess handle = TclUtil.GetHandle(argv[2].toString());
            // Only a VertexInfo handle is accepted; any other type gets the usage error.
            if (handle instanceof VertexInfo) {
                final VertexInfo head = (VertexInfo)handle;
                final String e = this.execute(head);
                if (e != null) {
                    throw TclUtil.GenericException(e);
                }
            }
            else {
                ActionLog.log("Invalid Arguments");
                throw TclUtil.InvalidArguments(USAGE);
            }
            // An empty Tcl result signals success.
            interp.setResult("");
        }
        else {
            ActionLog.log("Invalid command");
            throw new TclException(interp, "Invalid command, " + USAGE);
        }
    }
    
    /**
     * Returns null on success or the error message, after closing the progress action in every
     * case.
     */
    public final String execute(final VertexInfo head)
    {
        final TclLoggedAction action = new TclLoggedAction("ModifyVertexAction");
        ActionLog.log("PC.modifyVertex name=" + head.getName() + " address=" + head.getAddress());
        action.progress.init("Modifying Vertex", "name=" + head.getName() + " address=" + head.getAddress());
        action.progress.update(10, "Validating Vertex");
        // The lookup is by id, so an object whose id does not match a stored Vertex cannot be
        // modified even if its name matches.
        final VertexInfo existing = com.sseworks.sp.product.coast.client.SystemResources.getInstance().findVertexById(head.getId());
        String errorMsg = null;
        
        // The second lookup, by name, only separates "does not exist" from "wrong id". For
        // example, an existing name with an unmatched id gets the ls::query hint.
        if (existing == null) {
        	VertexInfo	oldHead = com.sseworks.sp.product.coast.client.SystemResources.getInstance().findVertexByName(head.getName());
        	if (oldHead == null)
        		errorMsg = "Vertex does not exist, use AddVertex";
        	else
        		errorMsg = "Invalid id, cannot change Vertex by name with ModifyVertex.Use ls::query to retrieve a proper VertexInfo object\nset simnovator [ls::query VertexInfo -name Vertex]\nls::config $simnovator -Ip $ip\nls::perform ModifyVertex $simnovator";
        }
        else if (!existing.getName().equals(head.getName())) {
            // A name that differs from the stored one is rejected, so the name cannot change here.
            errorMsg = "Cannot change Vertex name with ModifyVertex.  To change name first DeleteVertex then AddVertex";
        }
        else {
            // Uses the same field checks as the add command.
            errorMsg = PerformCommandAddVertex.Validate(head);
        }
        
        // Any validation error ends the action without contacting the server.
        if (errorMsg != null) {
            ActionLog.log("perform failed: " + errorMsg);
            action.progress.update(errorMsg);
            action.progress.done();
            return errorMsg;
        }
        action.progress.update(25, "Sending Request to the TAS");
        final VertexRequest request = new VertexRequest();
        request.setInfo(head);
        // The XML request is sent with fixed arguments; a null response means no reply, reported
        // with the connection's last error.
        ServerResponse response = ClientConnection.getInstance().sendRequest(0, 85, "PRODUCT", request.toXml(true), 15000L);
        
        String e = null;
        if (response == null) {
            e = "Error sending request to the server: " + ClientConnection.getInstance().getLastError();
            ActionLog.log("perform failed: " + e);
            action.progress.update(e);
            action.progress.done();
        }
        else {
            // Anything but status 200 is a failure, and the server's message is returned.
            if (response.getStatus() == 200) {
                action.progress.update(95, "Vertex Modified");
                action.progress.done();
                ActionLog.log("perform: OK");
                return null;
            }
            e = response.getMessage();
            action.progress.update(95, "Response: " + response.getMessage());
            action.progress.done();
            ActionLog.log("perform failed: " + e);
        }
        return e;
    }
    
    @Override
    public boolean getHelp(final Interp interp, final int argsc, final TclObject[] argsv) {
    	interp.setResult("--Modifies a System Under Test\n\nUsage: perform ModifyVertex VERTEX_INFO_HANDLE\n");
        return true;
    }
}
