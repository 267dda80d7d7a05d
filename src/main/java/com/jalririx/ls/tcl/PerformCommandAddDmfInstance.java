/*
 * Implements perform AddDmfInstance, which adds one more instance group for a DMF already listed
 * in a DMF-class test case parameter. cmd requires exactly five words and that argv[2] resolves to
 * a TestCaseParams handle holding a P_DMF. It then parses the library number and name and calls
 * execute. execute finds the matching list entry and builds an aData array one longer, with the
 * new group at the end. It stores a new P_DMF through the handle and returns null on success or an
 * error text that cmd raises.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ActionLog;
import com.sseworks.sp.common.TclAccess;
import com.sseworks.sp.common.TclUtil;
import com.sseworks.sp.product.coast.comm.xml.system.TestCaseParams;
import com.sseworks.sp.product.coast.testcase.P_DMF;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

class PerformCommandAddDmfInstance extends BaseCommand
{
    public static final String USAGE =
        "--Adds an extra DMF instance (InstanceGroup) to a Dmf class test case parameter\n\n" +
        "Usage: perform AddDmfInstance DMF_CLASS_PARAMETER_HANDLE DMF_LIBRARY DMF_NAME\n";

    @Override
    protected void cmd(Interp interp, TclObject[] argv) throws TclException
    {
        // Exactly five words: perform, the function name, the handle, the library and the name.
        if (argv.length != 5)
        {
            ActionLog.log("Invalid Arguments");
            throw TclUtil.InvalidArguments(USAGE);
        }
        String command = argv[1].toString().toLowerCase();
        if (command.equals("adddmfinstance"))
        {
            TclAccess access = TclUtil.GetHandle(argv[2].toString());
            if (!(access instanceof TestCaseParams.Handle))
            {
                ActionLog.log("Invalid Handle");
                throw TclUtil.InvalidArguments("Invalid DMF_CLASS_PARAMETER_HANDLE, " + USAGE);
            }
            TestCaseParams.Handle handle = (TestCaseParams.Handle) access;
            Object obj = handle.getValue();
            if (obj instanceof P_DMF)
            {
                // On the command line the library comes before the name, so the name is the last
                // word, argv[4].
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
            ActionLog.log("invalid command");
            throw new TclException(interp, "Invalid command, " + USAGE);
        }
    }

    public final String execute(TestCaseParams.Handle handle, P_DMF dmfClass, int dmfLibrary, String dmfName)
    {
        TclLoggedAction action = new TclLoggedAction("AddDmfInstance");
        ActionLog.log("PC.addDmfInstance library=" + dmfLibrary + " name=" + dmfName);
        action.progress.init("Adding DMF Mainflow", "library=" + dmfLibrary + " name=" + dmfName);
        action.progress.update(10, "Validating");

        // Find the instance
        int tc_param_index = -1;
        P_DMF.Pair mainflow_dmf = null;
        // The index found in list is also used as the index into aData. This relies on the first
        // list.length aData entries lining up with list entry by entry.
        for (int i = 0; i < dmfClass.list.length; ++i)
        {
            if (dmfClass.list[i].library == dmfLibrary && dmfClass.list[i].name.equals(dmfName))
            {
                mainflow_dmf = dmfClass.list[i];
                tc_param_index = i;
                break;
            }
        }
        if (mainflow_dmf == null)
        {
            ActionLog.log("perform failed: The parameter does not contain this mainflow DMF");
            action.progress.update("The parameter does not contain this mainflow DMF");
            action.progress.done();
            return "The parameter does not contain this mainflow DMF";
        }
        action.progress.update(25, "Adding InstanceGroup");

        try
        {
            // The array is one slot longer so existing groups keep their positions and the new
            // group goes last.
            P_DMF.AData[] newadata = new P_DMF.AData[dmfClass.aData.length + 1];
            // Copy in the subflows of this DMF, make Row objects to match the Pair objects
            P_DMF.Pair[] subflows = new P_DMF.Pair[dmfClass.aData[tc_param_index].subflows.length];
            // The subflow array is copied into a fresh array, so the new group and the group it
            // was taken from do not share one array.
            System.arraycopy(dmfClass.aData[tc_param_index].subflows, 0, subflows, 0, subflows.length);
            // There is one row for the mainflow plus one per subflow; with 3 subflows this gives 4
            // rows.
            P_DMF.Row[] rows = new P_DMF.Row[subflows.length + 1];
            // Provide default rows
            for (int i = 0; i < rows.length; ++i)
            {
                // Every row gets the same defaults, including host type 0. AddDmfMainflow instead
                // sets a host type for each row.
                rows[i] = new P_DMF.Row(0, 0, "Any", false, 0, 0, 0L, 0L);
            }

            // Add in the new instance
            System.arraycopy(dmfClass.aData, 0, newadata, 0, dmfClass.aData.length);
            newadata[dmfClass.aData.length] = new P_DMF.AData(mainflow_dmf, subflows, rows);

            // Create a new object holding the changes
            P_DMF newDmf = new P_DMF(dmfClass.list, newadata);
            // The change only takes effect through the handle. The arrays of dmfClass are not
            // written to.
            handle.setValue(newDmf);
            action.progress.update(95, "Dmf InstanceGroup Added");
            action.progress.done();
            ActionLog.log("perform: OK");
            return null;
        }
        catch (RuntimeException e)
        {
            // A runtime failure while building the arrays becomes the returned error text, which
            // cmd then raises as a Tcl error.
            final String error = e.toString();
            action.progress.update(95, "Exception: " + error);
            action.progress.done();
            ActionLog.log("perform failed: " + error);
            return error;
        }
    }

    @Override
    public boolean getHelp(Interp interp, int i, TclObject[] argv)
    {
        interp.setResult(USAGE);
        return true;
    }

}
