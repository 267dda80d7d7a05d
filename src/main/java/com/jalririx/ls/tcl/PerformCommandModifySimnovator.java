/*
 * Implements the Tcl command perform ModifySimnovator, which sends an edited SimnovatorInfo back
 * to the server. cmd checks the argument count, the action word and the handle type, then passes
 * the object to execute. Any non-null text that execute returns becomes a Tcl error. execute
 * matches the object against the locally known entries by id and then by name, reuses the add
 * command's field checks, and only then sends a SimnovatorRequest. Every return path in execute
 * finishes the progress action first.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ActionLog;
import com.sseworks.sp.client.framework.ClientConnection;
import com.sseworks.sp.client.framework.ServerResponse;
import com.sseworks.sp.common.TclAccess;
import com.sseworks.sp.common.TclUtil;
import com.sseworks.sp.product.coast.comm.xml.external.devices.SimnovatorInfo;
import com.sseworks.sp.product.coast.comm.xml.external.devices.SimnovatorRequest;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

class PerformCommandModifySimnovator extends BaseCommand
{
    /**
     * getHelp sets the same text as its result.
     */
    public static final String USAGE = "--Modifies a System Under Test\n\nUsage: perform ModifySimnovator SIMNOVATOR_INFO_HANDLE\n";
    
    /**
     * Expects exactly three words, as in perform ModifySimnovator HANDLE: argv[1] is the action
     * and argv[2] names a stored handle.
     */
    @Override
    protected void cmd(Interp interp, TclObject[] argv) throws TclException
    {
        if (argv.length != 3) {
            ActionLog.log("Invalid Arguments");
            throw TclUtil.InvalidArguments(USAGE);
        }
        
        // Lower-casing lets the action match in any case, so ModifySimnovator and modifysimnovator
        // both pass.
        String action = argv[1].toString().toLowerCase();
        if (action.equals("modifysimnovator")) {
            final TclAccess handle = TclUtil.GetHandle(argv[2].toString());
            // A handle of any other info type is rejected with the usage text.
            if (handle instanceof SimnovatorInfo) {
                final SimnovatorInfo head = (SimnovatorInfo)handle;
                final String e = this.execute(head);
                if (e != null) {
                    throw TclUtil.GenericException(e);
                }
            }
            else {
                ActionLog.log("Invalid Arguments");
                throw TclUtil.InvalidArguments(USAGE);
            }
            // An empty result marks success, because every failure leaves through an exception
            // above.
            interp.setResult("");
        }
        else {
            ActionLog.log("Invalid command");
            throw new TclException(interp, "Invalid command, " + USAGE);
        }
    }
    
    /**
     * Returns null on success, otherwise the message that cmd raises as a Tcl error.
     */
    public final String execute(final SimnovatorInfo head)
    {
        final TclLoggedAction action = new TclLoggedAction("ModifySimnovatorAction");
        ActionLog.log("PC.modifySimnovator name=" + head.getName() + " address=" + head.getAddress());
        action.progress.init("Modifying Simnovator", "name=" + head.getName() + " address=" + head.getAddress());
        action.progress.update(10, "Validating Simnovator");
        // The id decides which entry is modified, so a name alone is not enough.
        final SimnovatorInfo existing = com.sseworks.sp.product.coast.client.SystemResources.getInstance().findSimnovatorById(head.getId());
        String errorMsg = null;
        
        // With no match by id, the lookup by name only picks the message. For example, if name S1
        // exists but the handle's id matches nothing, the user gets the ls::query recipe instead
        // of the AddSimnovator hint.
        if (existing == null) {
        	SimnovatorInfo	oldHead = com.sseworks.sp.product.coast.client.SystemResources.getInstance().findSimnovatorByName(head.getName());
        	if (oldHead == null)
        		errorMsg = "Simnovator does not exist, use AddSimnovator";
        	else
        		errorMsg = "Invalid id, cannot change Simnovator by name with ModifySimnovator.Use ls::query to retrieve a proper SimnovatorInfo object\nset simnovator [ls::query SimnovatorInfo -name Simnovator]\nls::config $simnovator -Ip $ip\nls::perform ModifySimnovator $simnovator";
        }
        else if (!existing.getName().equals(head.getName())) {
            // A matching id with a different name is refused, and the message points to deleting
            // and re-adding instead.
            errorMsg = "Cannot change Simnovator name with ModifySimnovator.  To change name first DeleteSimnovator then AddSimnovator";
        }
        else {
            // The field checks are shared with the add command, so both commands accept the same
            // values.
            errorMsg = PerformCommandAddSimnovator.Validate(head);
        }
        
        // Any validation error returns here, before anything is sent to the server.
        if (errorMsg != null) {
            ActionLog.log("perform failed: " + errorMsg);
            action.progress.update(errorMsg);
            action.progress.done();
            return errorMsg;
        }
        action.progress.update(25, "Sending Request to the TAS");
        final SimnovatorRequest request = new SimnovatorRequest();
        request.setInfo(head);
        // The request's XML form is sent with fixed arguments. A null response means the send
        // itself failed, and the connection's last error explains why.
        ServerResponse response = ClientConnection.getInstance().sendRequest(0, 80, "PRODUCT", request.toXml(true), 15000L);
        
        String e = null;
        if (response == null) {
            e = "Error sending request to the server: " + ClientConnection.getInstance().getLastError();
            ActionLog.log("perform failed: " + e);
            action.progress.update(e);
            action.progress.done();
        }
        else {
            // Only status 200 counts as success. Any other status returns the server's message as
            // the error.
            if (response.getStatus() == 200) {
                action.progress.update(95, "Simnovator Modified");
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
    	interp.setResult("--Modifies a System Under Test\n\nUsage: perform ModifySimnovator SIMNOVATOR_INFO_HANDLE\n");
        return true;
    }
}
