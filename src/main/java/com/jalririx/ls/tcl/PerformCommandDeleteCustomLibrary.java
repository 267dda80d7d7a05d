/*
 * Implements the Tcl command "perform DeleteCustomLibrary". cmd resolves a LibraryInfo handle,
 * confirms that the client knows a library with that id and that the id is in the custom range,
 * then calls execute. execute sends a CustomLibraryRequest holding a delete marker followed by the
 * library, and returns an error message or null; cmd raises any message as a Tcl error and
 * otherwise sets an empty result.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ActionLog;
import com.sseworks.sp.client.framework.ServerResponse;
import com.sseworks.sp.client.framework.ClientConnection;
import com.sseworks.sp.comm.xml.system.XmlRequest;
import com.sseworks.sp.common.TclAccess;
import com.sseworks.sp.common.TclUtil;
import com.sseworks.sp.product.coast.client.ClientConstants;
import com.sseworks.sp.product.coast.comm.xml.system.LibraryInfo;
import com.sseworks.sp.product.coast.comm.xml.system.CustomLibraryRequest;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

/**
 * Provides the "deletecustomlibrary" tcl command for the "perform" command
 *
 */

class PerformCommandDeleteCustomLibrary extends BaseCommand
{
  /**
   * Also returned by getHelp and appended to argument errors.
   */
  public static final String USAGE = "--Deletes a Custom Library\n\n"
      + "Usage: perform DeleteCustomLibrary CUSTOM_LIBRARY_INFO_HANDLE\n";

  @Override
  protected void cmd(Interp interp, TclObject[] objv) throws TclException
  {

    // #1 verify enough arguments specified
    if (objv.length < 3)
    {
      ActionLog.log("Invalid Arguments");
      throw TclUtil.InvalidArguments(USAGE);
    }

    String command = null;
    // The subcommand is compared after lowercasing, so any letter case matches; words after the
    // handle are ignored because only a minimum count is checked.
    if ( !(command = objv[1].toString().toLowerCase()).equals("deletecustomlibrary") )
    {
      ActionLog.log("Invalid command");
      throw new TclException(interp, "Invalid command, " + USAGE);
    }

    // #2 verify and convert the call args into what we need to make the call
    int idx = 2; // the first unprocessed argument

    // next arg must be a LibraryInfo handle
    TclAccess handle;
    // Unknown handles fail instanceof as null, so they get the same usage error as handles of
    // another type.
    if (! (((handle = TclUtil.GetHandle(objv[idx].toString())) instanceof LibraryInfo)) )
    {
      ActionLog.log("Invalid Arguments");
      throw TclUtil.InvalidArguments(USAGE);
    }
    LibraryInfo libraryInfo = (LibraryInfo)handle;
    // Existence is checked first, so an unknown id gets the "does not exist" message even when it
    // is outside the custom range.
    LibraryInfo knownLibrary = Client.GetInstance().findLibraryById(libraryInfo.getId());
    if (knownLibrary == null)
    {
      throw TclUtil.GenericException("Custom Library @ id=" +  libraryInfo.getId() + " does not exist");
    }
    else if (libraryInfo.getId() > -5)
    {
      // Only ids of -5 or below pass: -5 is accepted, while -4 or 0 are rejected as not custom.
      throw TclUtil.GenericException("Not a Custom Library Handle");
    }

    // #3 execute the command
    String errorDetail = execute(libraryInfo);
    // Any message from execute becomes a generic Tcl exception; the empty result is set only after
    // success.
    if( errorDetail != null)
    {
      throw TclUtil.GenericException(errorDetail);
    }

    interp.setResult("");
  }

  /**
   * Sends the delete request for the given custom library.
   *
   * @param libraryInfo
   * @return an error message, or null on success
   */
  public final String execute(final LibraryInfo libraryInfo)
  {
    final TclLoggedAction logAction = new TclLoggedAction("DeleteCustomLibAction");

    ActionLog.log("PC.DeleteCustomLib id=" + libraryInfo.getId() + " name=" + libraryInfo + " rules=" + libraryInfo.getRules());
    logAction.progress.init("Deleteing Custom Library", "id=" + libraryInfo.getId() + " name="
           + libraryInfo + " rules=" + libraryInfo.getRules());
    logAction.progress.update(25, "Sending Request to the TAS");
    XmlRequest request = new XmlRequest();

    final CustomLibraryRequest clr = new CustomLibraryRequest();
    // The delete marker is added before the library itself; the request lists the marker first and
    // the target second.
    clr.getLibraries().add(ClientConstants.DELETE_LIBRARY_ENTRY);
    clr.getLibraries().add(libraryInfo);
    request.addElement(clr.toElement());

    final ServerResponse response = ClientConnection.getInstance()
    .sendRequest(
        0, 33,
        "PRODUCT",
        request.toXml(true),
        15000L);
    
    // A null response means the send failed; the connection's last error is reported and the
    // progress is closed.
    if (response == null)
    {
      final String msg = "Error sending request to the server: " + ClientConnection.getInstance().getLastError();
      ActionLog.log("perform failed: " + msg);
      logAction.progress.update(msg);
      logAction.progress.done();
      return msg;
    }

    // Only status 200 counts as success; any other status returns the server's message as the
    // error.
    if (response.getStatus() != 200)
    {
      final String msg = response.getMessage();
      logAction.progress.update(95, "Response: " + response.getMessage());
      logAction.progress.done();
      ActionLog.log("perform failed: " + msg);
      return msg;
    }
    else
    {
      logAction.progress.update(95, "Custom Library Deleted");
      logAction.progress.done();
      ActionLog.log("perform: OK");
    }

    return null;
  }

  /* (non-Javadoc)
   * @see com.jalririx.ls.tcl.BaseCommand#getHelp(tcl.lang.Interp, int, tcl.lang.TclObject[])
   */
  @Override
  public boolean getHelp(Interp interp, int index, TclObject[] objv) {
    // Help for this command is always the usage text.
    interp.setResult(USAGE);
    return true;
  }
}
