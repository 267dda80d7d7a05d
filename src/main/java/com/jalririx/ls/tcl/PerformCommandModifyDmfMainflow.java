/*
 * Implements the Tcl command "perform ModifyDmfMainflow". It swaps one mainflow, identified by
 * library id and name, for another inside the P_DMF value of a DMF parameter handle. A P_DMF keeps
 * a list of mainflow pairs and an aData array of instance groups, each holding a mainflow, its
 * subflows and rows. If the new mainflow is already in the list, the old pair is dropped, old
 * instance groups take the existing mainflow and its subflows, and a new P_DMF is stored through
 * the handle. Otherwise the subflows come from TestCaseSystem.findDmf and the old pair and groups
 * are replaced in place. resizeInstanceGroup reshapes rows for the new subflow count.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ActionLog;
import com.sseworks.sp.common.TclAccess;
import com.sseworks.sp.common.TclUtil;
import com.sseworks.sp.product.coast.client.TestCaseSystem;
import com.sseworks.sp.product.coast.comm.tcprofile.DmfData;
import com.sseworks.sp.product.coast.comm.xml.system.DmfParameter;
import com.sseworks.sp.product.coast.testcase.P_DMF;

import java.util.ArrayList;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

/**
 * ModifyDmfMainflow
 *
 */
class PerformCommandModifyDmfMainflow extends BaseCommand {


    public static final String USAGE =
"--Modifies a Mainflow DMF in a Dmf class test case parameter\n" +
"\n" +
"Usage: perform ModifyDmfMainflow DMF_CLASS_PARAMETER_HANDLE \\\n" +
"           OLD_LIBRARY OLD_NAME NEW_LIBRARY NEW_NAME\n";


    /**
     * perform ModifyDmfMainflow DMF_CLASS_PARAMETER_HANDLE OLD_LIBRARY OLD_NAME NEW_LIBRARY NEW_NAME
     */
    @Override
    protected void cmd(final Interp interp, final TclObject argv[]) throws TclException
    {
        // Exactly seven elements are required: command word, subcommand, handle, old library, old
        // name, new library and new name.
        if (argv.length != 7)
        {
            ActionLog.log("Invalid Arguments");
            throw TclUtil.InvalidArguments(USAGE);
        }

        final String sCommand = argv[1].toString().toLowerCase();

        if (sCommand.equals("modifydmfmainflow"))
        {
            final TclAccess obj = TclUtil.GetHandle(argv[2].toString());

            if (!(obj instanceof DmfParameter.Handle))
            {
                ActionLog.log("Invalid Handle");
                throw TclUtil.InvalidArguments("Invalid DMF_CLASS_PARAMETER_HANDLE, " + USAGE);
            }
            final DmfParameter.Handle dmfHdl = (DmfParameter.Handle) obj;
            final Object o = dmfHdl.getValue();
            // When the handle's value is not a P_DMF, the command ends without changes and without
            // an error.
            if (o instanceof P_DMF)
            {
                final P_DMF dmf = (P_DMF) o;
                final String oldName = argv[4].toString();
                // Library arguments are parsed as integers; on the command line each library comes
                // before its name, matching the USAGE order.
                final int oldLibrary = TclUtil.ParseInt(argv[3]);
                final String newName = argv[6].toString();
                final int newLibrary = TclUtil.ParseInt(argv[5]);
                // Identical old and new values return at once, before any logged action is
                // started.
                if (oldLibrary == newLibrary && newName.equals(oldName))
                {
                    ActionLog.log("perform: OK (no change)");
                    return;
                }
                final String sErr = execute(dmfHdl, dmf, oldLibrary, oldName, newLibrary, newName);
                if (sErr != null)
                {
                    throw TclUtil.GenericException(sErr);
                }
            }
        }
        else
        {
            ActionLog.log("invalid command");
            throw new TclException(interp, "Invalid command, " + USAGE);
        }
    }

    /**
     * modifyDmfMainflow
     */
    public final String execute(DmfParameter.Handle dmfHdl, P_DMF dmf, int oldLibrary, String oldName, int newLibrary, String newName)
    {
        final TclLoggedAction TclAction = new TclLoggedAction("ModifyDmfMainflow");
        {
            ActionLog.log("PC.modifyDmfMainflow" + "  oldlibrary=" + oldLibrary + " oldname=" + oldName + " library=" + newLibrary + " name=" + newName);
            TclAction.progress.init("Modifying DMF Mainflow", " oldlibrary=" + oldLibrary + " oldname=" + oldName + " library=" + newLibrary + " name=" + newName);
            TclAction.progress.update(10, "Validating");
        }

        try
        {
            // nIndex stays -1 unless a match is found, and it is read only on the path where
            // subflows is non-null, which always sets it.
            int nIndex = -1;
            P_DMF.Pair[] subflows = null;

            // does our "NewDmf" already exist?
            for (int i = 0; i < dmf.list.length && subflows == null; i++)
            {
                // The loop stops at the first pair matching the new mainflow. Its subflows are
                // taken from aData[i], that mainflow's own instance group.
                if (dmf.list[i].library == newLibrary && dmf.list[i].name.equals(newName))
                {
                    subflows = dmf.aData[i].subflows;
                    nIndex = i;
                }
            }

            if (subflows != null)
            {
                // The new Mainflow already exists in the DMF
                TclAction.progress.update(15, "Finding old InstanceGroups");

                ArrayList<Integer> mainflowIndices = new ArrayList<Integer>();
                ArrayList<Integer> igIndices = new ArrayList<Integer>();

                // Only the first matching list pair is recorded, so at most one entry is removed
                // from the list below.
                for (int i = 0; i < dmf.list.length; i++)
                {
                    if (dmf.list[i].library == oldLibrary && dmf.list[i].name.equals(oldName))
                    {
                        mainflowIndices.add(i);
                        TclAction.progress.update(20, "Found MF: " + i);
                        break; // only one can match
                    }
                }
                // Unlike the list search, every instance group whose mainflow matches is
                // collected, so several groups may be repointed.
                for (int i = 0; i < dmf.aData.length; i++)
                {
                    if (dmf.aData[i].mainflow.library == oldLibrary && dmf.aData[i].mainflow.name.equals(oldName))
                    {
                        TclAction.progress.update(25, "Found IG: " + i);
                        igIndices.add(i);
                    }
                }

                // Fails only when the old mainflow is absent from both the list and the instance
                // groups; a match in either one is enough to proceed.
                if (!(mainflowIndices.size() > 0 || igIndices.size() > 0))
                {
                    final String sError = "The (old) Mainflow was not found in Dmf parameter";
                    ActionLog.log("perform failed: " + sError);
                    TclAction.progress.update(sError);
                    TclAction.progress.done();
                    return sError;
                }

                // delete old mf pairs from list
                P_DMF.Pair[] newList = dmf.list;
                TclAction.progress.update(35, "Deleting duplicate Mainflows(s)");
                for (Integer mfIndex : mainflowIndices)
                {
                    // Example: with a length of 4 and mfIndex 1, mfList has length 3; element 0 is
                    // copied, then elements 2 and 3 move to positions 1 and 2. With mfIndex 3, the
                    // second copy is skipped because 3 < 3 is false.
                    P_DMF.Pair[] mfList = new P_DMF.Pair[newList.length - 1];
                    if (mfIndex > 0)
                    {
                        System.arraycopy(newList, 0, mfList, 0, mfIndex);
                    }
                    if (mfIndex < mfList.length)
                    {
                        System.arraycopy(newList, mfIndex + 1, mfList, mfIndex, mfList.length - mfIndex);
                    }
                    newList = mfList;
                }
                TclAction.progress.update(55, "Modifying old InstanceGroup(s)");

                // modify old instance groups to point to the existing mainflow, and resize subflows
                for (Integer igIndex : igIndices)
                {
                    TclAction.progress.update(65, "Replacing IG: " + igIndex);
                    // Reads dmf.list, not newList, so nIndex still points at the existing new
                    // mainflow even though a pair before it may have been removed.
                    dmf.aData[igIndex].mainflow = dmf.list[nIndex];
                    dmf.aData[igIndex] = resizeInstanceGroup(dmf.aData[igIndex], dmf.list[nIndex], subflows);
                }
                // The shortened list and the updated instance groups are stored through the handle
                // as a new P_DMF.
                dmfHdl.setValue(new P_DMF(newList, dmf.aData));
                TclAction.progress.update(95, "Dmf Mainflow Modified");
                TclAction.progress.done();
                ActionLog.log("perform: OK");
                return null;
            }
            else
            {
                // "New" non-existent mainflow
                final P_DMF.Pair newDmfPair = new P_DMF.Pair(newLibrary, newName);

                TclAction.progress.update(15, "Finding old InstanceGroups");
                ArrayList<Integer> mainflowIndices = new ArrayList<Integer>();
                ArrayList<Integer> igIndices = new ArrayList<Integer>();

                for (int i = 0; i < dmf.list.length; i++)
                {
                    if (dmf.list[i].library == oldLibrary && dmf.list[i].name.equals(oldName))
                    {
                        mainflowIndices.add(i);
                        TclAction.progress.update(20, "Found MF: " + i);
                        break; // only one can match
                    }
                }

                for (int i = 0; i < dmf.aData.length; i++)
                {
                    if (dmf.aData[i].mainflow.library == oldLibrary && dmf.aData[i].mainflow.name.equals(oldName))
                    {
                        igIndices.add(i);
                        TclAction.progress.update(25, "Found IG: " + i);
                    }
                }

                if (!(mainflowIndices.size() > 0 || igIndices.size() > 0))
                {
                    final String sErr = "The (old) Mainflow was not found in Dmf parameter";
                    ActionLog.log("perform failed: " + sErr);
                    TclAction.progress.update(sErr);
                    TclAction.progress.done();
                    return sErr;
                }

                TclAction.progress.update(35, "Sending Request to retrieve new DMF from the TAS");
                // A null result means the new DMF was not found, which ends the call with an error
                // and leaves dmf unchanged, since no edits happen before this point.
                DmfData dataFile = TestCaseSystem.findDmf(newDmfPair);
                if (dataFile != null)
                {
                    TclAction.progress.update(50, "Determining number of subflows in new DMF");
                    P_DMF.Pair[] newDmfSubflows = dataFile.getSubflows().toArray(new P_DMF.Pair[0]);
                    TclAction.progress.update(70, "Subflow count: " + newDmfSubflows.length);
                    TclAction.progress.update(75, "Modifying InstanceGroup(s)");
                    // modify mainflow index and resize subflows if needed
                    for (Integer mfIndex : mainflowIndices)
                    {
                        TclAction.progress.update(77, "Replacing MF: " + mfIndex);
                        // Here the old pair is replaced at the same position, whereas the other
                        // branch removes it from the list.
                        dmf.list[mfIndex] = newDmfPair;
                    }

                    for (Integer igIndex : igIndices)
                    {
                        TclAction.progress.update(80, "Replacing IG: " + igIndex);
                        dmf.aData[igIndex].mainflow = newDmfPair;
                        dmf.aData[igIndex] = resizeInstanceGroup(dmf.aData[igIndex], newDmfPair, newDmfSubflows);

                    }

                    // keep the optional statistics flags in line with what the new mainflow supports
                    boolean canHaveHttpStat = dmf.supportsHttpStats();
                    // Each of the three flags follows one rule: when it is null and now supported
                    // it becomes FALSE, when it is no longer supported it becomes null, and an
                    // existing value is kept while support continues. These checks run after the
                    // list and groups were updated.
                    if ((dmf.httpStats == null) && canHaveHttpStat)
                    {
                        dmf.httpStats = Boolean.FALSE;
                    }
                    else if (!canHaveHttpStat && (dmf.httpStats != null))
                    {
                        dmf.httpStats = null;
                    }

                    boolean canHaveStrictPause = dmf.supportStrictPause();
                    if ((dmf.strictPause == null) && canHaveStrictPause)
                    {
                        dmf.strictPause = Boolean.FALSE;
                    }
                    else if (!canHaveStrictPause && (dmf.strictPause != null))
                    {
                        dmf.strictPause = null;
                    }

                    boolean canHaveUdpEstStat = dmf.supportsUdpEstStats();
                    if ((dmf.udpEstStats == null) && canHaveUdpEstStat)
                    {
                        dmf.udpEstStats = Boolean.FALSE;
                    }
                    else if (!canHaveUdpEstStat && (dmf.udpEstStats != null))
                    {
                        dmf.udpEstStats = null;
                    }

                    TclAction.progress.update(95, "Dmf Mainflow Modified");
                    TclAction.progress.done();
                    ActionLog.log("perform: OK");
                    return null;
                }
                else
                {
                    final String sError = "The new DMF was not found on Landslide Manager";
                    ActionLog.log("perform failed: " + sError);
                    TclAction.progress.update(sError);
                    TclAction.progress.done();
                    return sError;
                }
            }
        }
        catch (RuntimeException e)
        {
            final String sError = e.toString();
            TclAction.progress.update(95, "Exception: " + sError);
            TclAction.progress.done();
            ActionLog.log("perform failed: " + sError);
            return sError;
        }
    }

    /**
     * Rows form k groups of one mainflow row followed by one row per subflow. Example: 2 old
     * subflows and 6 rows give k = 6/3 = 2; with 3 new subflows the new length is 2*4 = 8. Each
     * group copies its mainflow row, copies the 2 existing subflow rows and adds 1 default row.
     * When there are fewer new subflows, the trailing old subflow rows are dropped.
     */
    private static P_DMF.AData resizeInstanceGroup(P_DMF.AData data, P_DMF.Pair mainflow, P_DMF.Pair[] subflows)
    {
        // Resize rows = number of subflows+1 per row group.
        if (data.subflows.length == subflows.length)
        {
            // With equal counts the rows array is reused unchanged; subflow identities are not
            // compared, only their number.
            return new P_DMF.AData(mainflow, subflows, data.rows);
        }

        // Integer division, so a rows length that is not a multiple of the group size drops the
        // trailing partial group.
        final int k = data.rows.length / (1 + data.subflows.length);
        final int newLength = k * (1 + subflows.length);

        final P_DMF.AData newData = new P_DMF.AData(mainflow, subflows, new P_DMF.Row[newLength]);
        for (int i = 0; i < k; i++) // row-group/session-set
        {
            int oldLoc = i * (1 + data.subflows.length);
            int newLoc = i * (1 + newData.subflows.length);
            // The mainflow row is copied by reference, while subflow rows are copied through the
            // Row constructor.
            newData.rows[newLoc++] = data.rows[oldLoc++];
            for (int x = 0; x < newData.subflows.length; x++)
            {
                if (data.subflows.length > x) // subflow exists in the old row group
                {
                    newData.rows[newLoc++] = new P_DMF.Row(data.rows[oldLoc++]);
                }
                else
                {
                    // A subflow that is new to the group gets a default row with "Any" and zeros.
                    newData.rows[newLoc++] = new P_DMF.Row(0, 0, "Any", false, 0, 0, 0L, 0L);
                }
            }
        }

        return newData;
    }

    @Override
    public boolean getHelp(Interp interp, int level, TclObject[] objv)
    {
        interp.setResult(USAGE);
        return true;
    }
}
