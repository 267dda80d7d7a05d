/*
 * Implements the Tcl command "perform DeleteSimnovator". cmd requires exactly a subcommand and a
 * SimnovatorInfo handle, then calls execute. execute confirms against SystemResources that the
 * handle's id exists and carries the same name, sends a DeleteSimnovatorRequest over the shared
 * ClientConnection, and returns an error message or null. cmd raises any message as a Tcl error
 * and otherwise sets an empty result.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ActionLog;
import com.sseworks.sp.client.framework.ServerResponse;
import com.sseworks.sp.client.framework.ClientConnection;
import com.sseworks.sp.common.TclAccess;
import com.sseworks.sp.common.TclUtil;
import com.sseworks.sp.product.coast.client.SystemResources;
import com.sseworks.sp.product.coast.comm.xml.resources.simnovator.DeleteSimnovatorRequest;
import com.sseworks.sp.product.coast.comm.xml.external.devices.SimnovatorInfo;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

/**
 * Provides the "deletesimnovator" command for the perform command
 */

class PerformCommandDeleteSimnovator extends BaseCommand
{
  /**
   * Also returned by getHelp and appended to argument errors.
   */
  public static final String USAGE = "--Deletes a System Under Test\n\n"
                                   + "Usage: perform DeleteSimnovator SIMNOVATOR_HANDLE\n";

  @Override
  protected void cmd(Interp interp, TclObject[] objv) throws TclException
  {

    // #1 verify enough arguments specified
    if (objv.length != 3)
    {
      // Exactly three words are accepted, perform, the subcommand and the handle, so any extra
      // word is a usage error.
      ActionLog.log("Invalid arguments");
      throw TclUtil.InvalidArguments(USAGE);
    }

    String command = null;
    // The subcommand is lowercased before comparing, so any letter case matches.
    if ( !(command = objv[1].toString().toLowerCase()).equals("deletesimnovator") )
    {
      ActionLog.log("Invalid command");
      throw new TclException(interp, "Invalid command, " + USAGE);
    }

    // #2 verify and convert the call args into what we need to make the call
    int idx = 2; // the first unprocessed argument

    // if next arg is handle then ...
    TclAccess handle;
    // Only a handle that resolves to a SimnovatorInfo is deleted; an unknown handle fails
    // instanceof as null and gets the usage error.
    if ((((handle = TclUtil.GetHandle(objv[idx].toString())) instanceof SimnovatorInfo)) )
    {
      SimnovatorInfo simnovator = ((SimnovatorInfo) handle);

      // #3 execute the command
      String errorDetail = execute(simnovator);
      if( errorDetail != null)
      {
        throw TclUtil.GenericException(errorDetail);
      }
      interp.setResult("");
    }
    else
    {
      ActionLog.log("Invalid Arguments");
      throw TclUtil.InvalidArguments(USAGE);
    }
  }

  public final String execute(final SimnovatorInfo sim)
  {
    final TclLoggedAction logAction = new TclLoggedAction("DeleteSimnovatorAction");

    ActionLog.log("PC.deleteSimnovator name=" + sim.getName() + " address=" + sim.getAddress());
    logAction.progress.init("Deleting Simnovator", "name=" + sim.getName() + " address=" + sim.getAddress());

    logAction.progress.update(10, "Validating Simnovator");

    String error = null;
    // The lookup by id is the real check; the lookup by name only picks the message. A name known
    // under a different id, or an id whose stored name differs, is refused with the hint to obtain
    // the object through ls::query.
    SimnovatorInfo simById = SystemResources.getInstance().findSimnovatorById(sim.getId());
    if (simById == null)
    {
      SimnovatorInfo simByName = SystemResources.getInstance().findSimnovatorByName(sim.getName());
      if (simByName == null)
      {
        error = "Simnovator does not exist";
      }
      else
      {
        error = "Invalid id, cannot delete Simnovator by Name with DeleteSimnovator."
              + "Use ls::query to retrieve a proper SimnovatorInfo object";
      }
    }
    else if (!simById.getName().equals(sim.getName()))
    {
      error = "Invalid id, cannot delete Simnovator by name with DeleteSimnovator."
            + "Use ls::query to retrieve a proper SimnovatorInfo object";
    }
    // Any validation failure logs, closes the progress and returns before a request is sent.
    if (error != null)
    {
      ActionLog.log("perform failed: " + error);
      logAction.progress.update(error);
      logAction.progress.done();
      return error;
    }

    logAction.progress.update(25, "Sending Request to the TAS");
    final DeleteSimnovatorRequest delSim = new DeleteSimnovatorRequest();
    // The request carries the handle's SimnovatorInfo itself; no XmlRequest wrapper is used,
    // unlike the other perform commands.
    delSim.setInfo(sim);

    final ServerResponse response = ClientConnection.getInstance()
      .sendRequest(
        0, 81,
        "PRODUCT",
        delSim.toXml(true),
        15000L);

    // A null response means the send failed, and the connection's last error is returned as the
    // message.
    if (response == null)
    {
      final String msg = "Error sending request to the server: " + ClientConnection.getInstance().getLastError();
      ActionLog.log("perform failed: " + msg);
      logAction.progress.update(msg);
      logAction.progress.done();
      return msg;
    }

    // Check that server gave a good response..
    if (response.getStatus() != 200)
    {
      // Any status other than 200 returns the server's message unchanged as the error.
      final String msg = response.getMessage();
      logAction.progress.update(95, "Response: " + response.getMessage());
      logAction.progress.done();
      ActionLog.log("perform failed: " + msg);
      return msg;
    }
    else
    {
      logAction.progress.update(95, "Simnovator Deleted");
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
