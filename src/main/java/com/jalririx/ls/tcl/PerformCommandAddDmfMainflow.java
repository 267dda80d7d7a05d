/*
 * Implements perform AddDmfMainflow, which adds a new DMF to a DMF-class test case parameter. cmd
 * checks the argument count and that argv[2] is a TestCaseParams handle holding a P_DMF. execute
 * rejects a full list or a duplicate, then looks the DMF up through TestCaseSystem to get its host
 * type and subflows. It builds list and aData arrays one longer, inserting the new group right
 * after the existing mainflow groups so aData stays aligned by index with list. The new P_DMF,
 * built from the old one, is stored back through the handle. execute returns null on success or an
 * error text that cmd raises.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ActionLog;
import com.sseworks.sp.common.TclAccess;
import com.sseworks.sp.common.TclUtil;
import com.sseworks.sp.product.coast.client.TestCaseSystem;
import com.sseworks.sp.product.coast.comm.tcprofile.DmfData;
import com.sseworks.sp.product.coast.comm.xml.system.TestCaseParams;
import com.sseworks.sp.product.coast.testcase.P_DMF;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

class PerformCommandAddDmfMainflow extends BaseCommand
{
    public static final String USAGE =
        "--Adds a DMF to a Dmf class test case parameter\n\n" +
        "Usage: perform AddDmfMainflow DMF_CLASS_PARAMETER_HANDLE DMF_LIBRARY DMF_NAME\n";

    @Override
    protected void cmd(Interp interp, TclObject[] argv) throws TclException
    {
        // Exactly five words are required: argv[3] is the library number and argv[4] the name.
        if (argv.length != 5)
        {
            ActionLog.log("Invalid Arguments");
            throw TclUtil.InvalidArguments(USAGE);
        }
        String command = argv[1].toString().toLowerCase();
        if (command.equals("adddmfmainflow"))
        {
            TclAccess access = TclUtil.GetHandle(argv[2].toString());
            // A handle of any other type is an argument error, reported with the usage text.
            if (access instanceof TestCaseParams.Handle)
            {
                TestCaseParams.Handle handle = (TestCaseParams.Handle) access;
                Object obj = handle.getValue();
                if (obj instanceof P_DMF)
                {
                    final String name = argv[4].toString();
                    final int library = TclUtil.ParseInt(argv[3]);
                    String error;
                    if ((error = execute(handle, (P_DMF) obj, library, name)) != null)
                    {
                        throw TclUtil.GenericException(error);
                    }
                }
            }
            else
            {
                ActionLog.log("Invalid Handle");
                throw TclUtil.InvalidArguments("Invalid DMF_CLASS_PARAMETER_HANDLE, " + USAGE);
            }
        }
        else
        {
            ActionLog.log("invalid command");
            throw new TclException(interp, "Invalid command, " + USAGE);
        }
    }

    public final String execute(TestCaseParams.Handle handle, P_DMF dmfClass, int dmfLibrary, String dmfName)
    {
        TclLoggedAction action = new TclLoggedAction("AddDmfMainflow");
        ActionLog.log("PC.addDmfMainflow library=" + dmfLibrary + " name=" + dmfName);
        action.progress.init("Adding DMF Mainflow", "library=" + dmfLibrary + " name=" + dmfName);
        action.progress.update(10, "Validating");

        // FAIL if Class is now at its maximum
        if (dmfClass.list.length >= 128)
        {
            // A parameter with 127 DMFs can take one more; one with 128 is refused here.
            action.progress.update(95, "Error: The parameter already has 128 DMFs, cannot have more than 128");
            action.progress.done();
            ActionLog.log("perform failed: The parameter already has 128 DMFs, cannot have more than 128");
            return "The parameter already has 128 DMFs, cannot have more than 128";
        }
        // FAIL if the same DMF already exists on the Test Case
        for (int i = 0; i < dmfClass.list.length; ++i)
        {
            // A DMF is identified by library number and name together, so the same name in another
            // library is allowed.
            if (dmfClass.list[i].library == dmfLibrary && dmfClass.list[i].name.equals(dmfName))
            {
                ActionLog.log("perform failed: The parameter already contains this DMF");
                action.progress.update("The parameter already contains this DMF");
                action.progress.done();
                return "The parameter already contains this DMF";
            }
        }
        action.progress.update(25, "Sending Request to the TAS");

        P_DMF.Pair mainflow_dmf = new P_DMF.Pair(dmfLibrary, dmfName);
        // The lookup supplies the host type for the first row and the subflow pairs whose
        // targetHost fills the other rows; without it the group cannot be built.
        DmfData data = TestCaseSystem.findDmf(mainflow_dmf);
        if (data == null)
        {
            ActionLog.log("perform failed: The DMF was not found");
            action.progress.update("The DMF was not found");
            action.progress.done();
            return "The DMF was not found";
        }
        P_DMF.Pair[] subflows = data.getSubflows().toArray(new P_DMF.Pair[0]);
        if (subflows == null)
        {
            ActionLog.log("perform failed: The DMF's subflows were not found");
            action.progress.update("The DMF's subflows were not found");
            action.progress.done();
            return "The DMF's subflows were not found";
        }

        try
        {
            // Add in the new DMF
            P_DMF.Pair[] newlist = new P_DMF.Pair[dmfClass.list.length + 1];
            P_DMF.AData[] newadata = new P_DMF.AData[dmfClass.aData.length + 1];
            // There is one row for the mainflow plus one per subflow.
            P_DMF.Row[] rows = new P_DMF.Row[subflows.length + 1];

            // First row uses the mainflow's host type, the rest their subflow's target host
            for (int i = 0; i < rows.length; ++i)
            {
                // With two subflows, rows[0] gets data.hostType, rows[1] gets
                // subflows[0].targetHost and rows[2] gets subflows[1].targetHost.
                int hostType = data.hostType;
                if (i > 0)
                {
                    hostType = subflows[i - 1].targetHost;
                }
                rows[i] = new P_DMF.Row(hostType, 0, "Any", false, 0, 0, 0L, 0L);
            }

            System.arraycopy(dmfClass.list, 0, newlist, 0, dmfClass.list.length);
            // Only the first list.length groups are copied here, the mainflow groups that line up
            // with list by index.
            System.arraycopy(dmfClass.aData, 0, newadata, 0, dmfClass.list.length);
            newlist[dmfClass.list.length] = mainflow_dmf;
            // The new group takes index list.length, the same index the new pair has in newlist,
            // which keeps the two arrays aligned.
            newadata[dmfClass.list.length] = new P_DMF.AData(mainflow_dmf, subflows, rows);
            // Groups beyond the mainflow ones, such as those appended by AddDmfInstance, move up
            // by one. Example: with 2 mainflows and 3 groups, groups 0 and 1 stay, the new group
            // goes to 2, and old group 2 moves to 3.
            System.arraycopy(dmfClass.aData, dmfClass.list.length, newadata, dmfClass.list.length + 1,  dmfClass.aData.length - dmfClass.list.length);
            // Create from the existing parameter with the new lists
            P_DMF newDmf = new P_DMF(dmfClass, newlist, newadata);
            // Fill in flags that are supported but not yet set
            if (newDmf.httpStats == null && newDmf.supportsHttpStats()) {
                newDmf.httpStats = Boolean.TRUE;
            }
            if (dmfClass.strictPause == null && newDmf.supportStrictPause()) {
                newDmf.strictPause = Boolean.FALSE;
            }
            if (dmfClass.udpEstStats == null && newDmf.supportsUdpEstStats()) {
                newDmf.udpEstStats = Boolean.FALSE;
            }
            // All edits went into fresh arrays, so storing the new object is the only change; the
            // old P_DMF's arrays are left as they were.
            handle.setValue(newDmf);
            action.progress.update(95, "Dmf Mainflow Added");
            action.progress.done();
            ActionLog.log("perform: OK");
            return null;
        }
        catch (RuntimeException e)
        {
            final String error = e.toString();
            action.progress.update(95, "Exception: " + error);
            action.progress.done();
            ActionLog.log("perform failed: " + error);
            return error;
        }
    }

    /**
     * Always sets the usage text and returns true, whatever i and argv hold.
     */
    @Override
    public boolean getHelp(Interp interp, int i, TclObject[] argv)
    {
        interp.setResult(USAGE);
        return true;
    }

}
