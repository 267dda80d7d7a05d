/*
 * Implements the Tcl command "perform ModifyCustomLibrary". cmd resolves argv[2] to a LibraryInfo
 * handle, checks through Client that a library with that id exists, and requires the id to be -5
 * or lower. execute then validates the name and sends a modify request to the server whose
 * parameters hold a modify marker followed by the edited library. On success the Tcl result is
 * empty; an error string from execute becomes a Tcl exception.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ActionLog;
import com.sseworks.sp.client.framework.ClientConnection;
import com.sseworks.sp.client.framework.ServerResponse;
import com.sseworks.sp.comm.xml.system.ModifyLibraryRequest;
import com.sseworks.sp.common.TclAccess;
import com.sseworks.sp.common.TclUtil;
import com.sseworks.sp.product.coast.client.ClientConstants;
import com.sseworks.sp.product.coast.comm.xml.system.LibraryInfo;
import com.sseworks.sp.product.coast.comm.xml.system.CustomLibraryRequest;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

/**
 * ModifyCustomLibrary
 *
 */
class PerformCommandModifyCustomLibrary extends BaseCommand {


    public static final String USAGE =
"--Modifies a Custom Library\n" +
"\n" +
"Usage: perform ModifyCustomLibrary CUSTOM_LIBRARY_INFO_HANDLE\n";

    @Override
    protected void cmd(final Interp interp, final TclObject argv[]) throws TclException
    {
        // argv[0] is the command word, argv[1] the subcommand and argv[2] the handle; any further
        // arguments are ignored.
        if (argv.length < 3)
        {
            ActionLog.log("Invalid Arguments");
            throw TclUtil.InvalidArguments(USAGE);
        }

        final String sCommand = argv[1].toString().toLowerCase();

        if (sCommand.equals("modifycustomlibrary"))
        {
            final TclAccess handle = TclUtil.GetHandle(argv[2].toString());
            // Anything that is not a LibraryInfo is rejected as a usage error, including a null
            // lookup result, since instanceof is false for null.
            if (!(handle instanceof LibraryInfo))
            {
                ActionLog.log("Invalid Arguments");
                throw TclUtil.InvalidArguments(USAGE);
            }
            final LibraryInfo libInfo = (LibraryInfo) handle;

            // The existence check runs before the id range check, so an unknown id reports "does
            // not exist" even when it is also out of range.
            if (Client.GetInstance().findLibraryById(libInfo.getId()) == null)
                throw TclUtil.GenericException("Custom Library @ id=" + libInfo.getId() + " does not exist");
            // Ids greater than -5, such as -4 or 3, are refused; -5 and anything lower pass.
            if (libInfo.getId() > -5)
                throw TclUtil.GenericException("Not a Custom Library Handle");

            // call execute
            final String sErr = execute(libInfo);
            if (sErr != null)
            {
                throw TclUtil.GenericException(sErr);
            }
            interp.setResult("");
        }
        else
        {
            ActionLog.log("invalid command");
            // Unlike the other error paths, this one builds the TclException directly with the
            // interpreter.
            throw new TclException(interp, "Invalid command, " + USAGE);
        }
    }

    /**
     * modifyCustomLib
     */
    public final String execute(final LibraryInfo template)
    {
        String sError;

        // progress.done() is called on every return path of execute, closing the logged action
        // whether or not the modification succeeds.
        final TclLoggedAction loggedAction = new TclLoggedAction("ModifyCustomLibAction");
        {
            ActionLog.log("PC.modifyCustomLib" + " id=" + template.getId() + " name=" + template + " rules=" + template.getRules());
            loggedAction.progress.init("Modifying Custom Library", "id=" + template.getId() + " name=" + template + " rules=" + template.getRules());
            loggedAction.progress.update(10, "Validating");
        }
        // The name is validated before anything is sent; a non-null result is the error message
        // and stops the call.
        sError = LibraryInfo.ValidateName(template.getName());
        if (sError != null)
        {
            ActionLog.log("perform failed: " + sError);
            loggedAction.progress.update(sError);
            loggedAction.progress.done();
            return sError;
        }

        loggedAction.progress.update(25, "Sending Request to the TAS");
        final ModifyLibraryRequest request = new ModifyLibraryRequest();
        final CustomLibraryRequest params = new CustomLibraryRequest();
        // The libraries list holds the Modify marker followed by the edited library.
        params.getLibraries().add(ClientConstants.MODIFY_LIBRARY_ENTRY);
        params.getLibraries().add(template);
        // The parameter block is serialized with toXml(false) and embedded in the request, which
        // is itself serialized with toXml(true) when sent.
        request.setParams(params.toXml(false));
        // Sent with request code 33; a null reply means nothing came back, and the connection's
        // last error text is appended to the message.
        final ServerResponse serverResponse = ClientConnection.getInstance().sendRequest(0, 33, "PRODUCT", request.toXml(true), 15000L);

        // did we get response from the server?
        if (serverResponse == null)
        {
            sError = "Error sending request to the server: " + ClientConnection.getInstance().getLastError();
            ActionLog.log("perform failed: " + sError);
            loggedAction.progress.update(sError);
            loggedAction.progress.done();
            return sError;
        }

        // Only the status code is checked here; unlike the listing command, the message does not
        // also have to be "OK".
        if (serverResponse.getStatus() == 200)
        {
            loggedAction.progress.update(95, "Custom Library Modified");
            loggedAction.progress.done();
            ActionLog.log("perform: OK");
            return null;
        }
        else
        {
            // On a non-200 status the server's message becomes the error string that cmd throws.
            sError = serverResponse.getMessage();
            loggedAction.progress.update(95, "Response: " + serverResponse.getMessage());
            loggedAction.progress.done();
            ActionLog.log("perform failed: " + sError);
            return sError;
        }
    }

    @Override
    public boolean getHelp(Interp interp, int level, TclObject[] objv)
    {
        interp.setResult(USAGE);
        return true;
    }
}
