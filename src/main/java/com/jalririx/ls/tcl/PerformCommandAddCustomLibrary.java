/*
 * Implements perform AddCustomLibrary. cmd checks the argument count and the optional writeable
 * flag, and rejects a name the client already knows. It then calls execute, which validates the
 * name, sends an add request to the server and returns null on success or an error text. cmd
 * raises any non-null text as a Tcl error and sets an empty result on success. Progress and
 * action-log entries are written at each step, so a failure is recorded before its message is
 * returned.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ActionLog;
import com.sseworks.sp.client.framework.ClientConnection;
import com.sseworks.sp.client.framework.ServerResponse;
import com.sseworks.sp.comm.xml.system.SystemRequest;
import com.sseworks.sp.common.TclUtil;
import com.sseworks.sp.product.coast.client.ClientConstants;
import com.sseworks.sp.product.coast.comm.xml.system.LibraryInfo;
import com.sseworks.sp.product.coast.comm.xml.system.CustomLibraryRequest;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

class PerformCommandAddCustomLibrary extends BaseCommand
{
    public static final String USAGE =
        "--Adds a Custom Library to the TAS\n\n" +
                "Usage: perform AddCustomLibrary NAME < -writeableByAllUsers | -wa >\n"
                ;

    @Override
    protected void cmd(final Interp interp, final TclObject[] argv) throws TclException
    {
        // At least perform, the function name and NAME are required.
        if (argv.length < 3)
        {
            ActionLog.log("Invalid Arguments");
            throw TclUtil.InvalidArguments(USAGE);
        }
        String command = argv[1].toString().toLowerCase();
        // Only addcustomlibrary is accepted in argv[1]; any other name ends as an invalid-command
        // error.
        if (command.equals("addcustomlibrary"))
        {
            final String name = argv[2].toString();
            boolean writeableByAllUsers = false;
            // Options -- must be one at this time
            if(argv.length > 3)
            {
                // Only argv[3] is read as an option, compared in lower case, so -WA and -wa both
                // set the flag.
                String options = argv[3].toString().toLowerCase();
                if(!"-writeablebyallusers".equals(options) && !"-wa".equals(options))
                {
                    throw TclUtil.InvalidArguments(USAGE);
                }
                writeableByAllUsers = true;
            }
 
            // A duplicate name is refused here, before any progress entry or request is made.
            if(Client.GetInstance().findCustomLibrary(name) != null)
            {
                throw TclUtil.GenericException("Custom Library " + name + " exists");
            }
            String error;
            if ((error = execute(name, writeableByAllUsers)) != null)
            {
                throw TclUtil.GenericException(error);
            }
        }
        else
        {
            ActionLog.log("invalid command");
            throw new TclException(interp, "Invalid command, " + USAGE);
        }
        interp.setResult("");
    }

    public final String execute(String name, boolean writeableByAllUsers)
    {
        TclLoggedAction action = new TclLoggedAction("AddCustomLibAction");
        ActionLog.log("PC.addCustomLib name=" + name + " writeablebyall=" + writeableByAllUsers);
        action.progress.init("Adding Custom Library", "name=" + name + " writeablebyall=" + writeableByAllUsers);
        action.progress.update(10, "Validating");
        // Validate
        String error;

        // A non-null result from ValidateName is the error text itself; it is returned as is so
        // cmd can raise it.
        if((error = LibraryInfo.ValidateName(name)) != null)
        {
            ActionLog.log("perform failed: " + error);
            action.progress.update(error);
            action.progress.done();
            return error;
        }

        action.progress.update(25, "Sending Request to the TAS");

        // The writeable-groups field stays empty unless the flag was given, in which case it is
        // all.
        String writeableGroups = "";
        if(writeableByAllUsers)
        {
            writeableGroups = "all";
        }
        SystemRequest msg = new SystemRequest();
        CustomLibraryRequest add = new CustomLibraryRequest();
        // The payload carries the Add marker first and then the new library entry.
        add.getLibraries().add(ClientConstants.ADD_LIBRARY_ENTRY);
        add.getLibraries().add(new LibraryInfo(0, name, writeableGroups));

        msg.setBody(add.toXml(false));
        ServerResponse res;
        // A null response means the request itself failed, and the connection's last error is
        // added to the message.
        if ((res = ClientConnection.getInstance().sendRequest(0, 33, "PRODUCT", msg.toXml(true), 15000L)) == null)
        {
            error = "Error sending request to the server: " + ClientConnection.getInstance().getLastError();
            ActionLog.log("perform failed: " + error);
            action.progress.update(error);
            action.progress.done();
            return error;
        }

        // Only status 200 counts as success; for any other status the server's message is returned
        // as the error.
        if(res.getStatus() == 200)
        {
            action.progress.update(95, "Custom Library Added");
            action.progress.done();
            ActionLog.log("perform: OK");
            return null;
        }
        else
        {
            error = res.getMessage();
            action.progress.update(95, "Response: " + res.getMessage());
            action.progress.done();
            ActionLog.log("perform failed: " + error);
            return error;
        }
    }

    /**
     * Ignores i and argv and always sets the usage text, so it reports that help was given.
     */
    @Override
    public boolean getHelp(Interp interp, int i, TclObject[] argv)
    {
        interp.setResult(USAGE);
        return true;
    }
}
