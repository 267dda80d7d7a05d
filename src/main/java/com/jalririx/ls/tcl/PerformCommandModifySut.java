/*
 * Implements the Tcl command perform ModifySut, which sends an edited SutInfo back to the server.
 * cmd checks the argument count, the action word and the handle type, then calls execute and
 * raises any returned message as a Tcl error. execute looks up the existing SUT by id and falls
 * back to a lookup by name only to choose an error message. It then applies the same validation as
 * the add command and sends a SutRequest, reporting progress throughout.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ActionLog;
import com.sseworks.sp.client.framework.ClientConnection;
import com.sseworks.sp.client.framework.ServerResponse;
import com.sseworks.sp.common.TclAccess;
import com.sseworks.sp.common.TclUtil;
import com.sseworks.sp.product.coast.comm.xml.system.SutInfo;
import com.sseworks.sp.product.coast.comm.xml.system.SutRequest;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

class PerformCommandModifySut extends BaseCommand
{
    public static final String USAGE = "--Modifies a System Under Test\n\nUsage: perform ModifySut SUT_INFO_HANDLE\n";
    
    /**
     * Needs exactly three words: the command, the action modifysut in any case, and a handle name.
     */
    @Override
    protected void cmd(Interp interp, TclObject[] argv) throws TclException
    {
        if (argv.length != 3) {
            ActionLog.log("Invalid Arguments");
            throw TclUtil.InvalidArguments(USAGE);
        }
        
        String action = argv[1].toString().toLowerCase();
        if (action.equals("modifysut")) {
            final TclAccess handle = TclUtil.GetHandle(argv[2].toString());
            // The handle must resolve to a SutInfo; anything else, including an unknown handle,
            // gets the usage text.
            if (handle instanceof SutInfo) {
                final SutInfo head = (SutInfo)handle;
                final String e = this.execute(head);
                if (e != null) {
                    // Server and validation failures come back from execute as text and are turned
                    // into a Tcl error here.
                    throw TclUtil.GenericException(e);
                }
            }
            else {
                ActionLog.log("Invalid Arguments");
                throw TclUtil.InvalidArguments(USAGE);
            }
            interp.setResult("");
        }
        else {
            ActionLog.log("Invalid command");
            throw new TclException(interp, "Invalid command, " + USAGE);
        }
    }
    
    /**
     * Returns null on success or an error string, and it closes the progress action on every path.
     */
    public final String execute(final SutInfo head)
    {
        final TclLoggedAction action = new TclLoggedAction("ModifySutAction");
        ActionLog.log("PC.modifySut name=" + head.getName() + " ip=" + head.getIp());
        action.progress.init("Modifying SUT", "name=" + head.getName() + " ip=" + head.getIp());
        action.progress.update(10, "Validating Sut");
        // Matching by id rather than name lets the request carry the server's identity for the
        // SUT.
        final SutInfo existing = com.sseworks.sp.product.coast.client.SystemResources.getInstance().findSutById(head.getId());
        String errorMsg = null;
        
        // If the id is unknown but the name exists, the handle was likely built by hand rather
        // than queried, so the message shows how to fetch a proper object.
        if (existing == null) {
        	SutInfo	oldHead = com.sseworks.sp.product.coast.client.SystemResources.getInstance().findSutByName(head.getName());
        	if (oldHead == null)
        		errorMsg = "SUT does not exist, use AddSut";
        	else
        		errorMsg = "Invalid id, cannot change Sut by name with ModifySut.Use ls::query to retrieve a proper SutInfo object\nset sut [ls::query SutInfo -name SUT]\nls::config $sut -Ip $ip\nls::perform ModifySut $sut";
        }
        else if (!existing.getName().equals(head.getName())) {
            // The name must equal the stored name; ModifySut cannot rename.
            errorMsg = "Cannot change SUT name with ModifySut.  To change name first DeleteSut then AddSut";
        }
        else {
            // Reusing the add command's Validate keeps modify and add rules identical.
            errorMsg = PerformCommandAddSut.Validate(head);
        }
        
        if (errorMsg != null) {
            ActionLog.log("perform failed: " + errorMsg);
            action.progress.update(errorMsg);
            action.progress.done();
            return errorMsg;
        }
        action.progress.update(25, "Sending Request to the TAS");
        final SutRequest request = new SutRequest();
        request.setInfo(head);
        // The request goes to the server as XML with fixed arguments, and a null response is
        // reported using the connection's last error.
        ServerResponse response = ClientConnection.getInstance().sendRequest(0, 7, "PRODUCT", request.toXml(true), 15000L);
        
        String e = null;
        if (response == null) {
            e = "Error sending request to the server: " + ClientConnection.getInstance().getLastError();
            ActionLog.log("perform failed: " + e);
            action.progress.update(e);
            action.progress.done();
        }
        else {
            // Status 200 returns null; every other status hands back response.getMessage() as the
            // error.
            if (response.getStatus() == 200) {
                action.progress.update(95, "SUT Modified");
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
    	interp.setResult("--Modifies a System Under Test\n\nUsage: perform ModifySut SUT_INFO_HANDLE\n");
        return true;
    }
}
