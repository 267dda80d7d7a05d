/*
 * Dispatches the Tcl perform command. The second word picks a function handler from a static name
 * table, and that handler receives the whole argument array. The table is filled once when the
 * class loads and is only read afterwards: cmd uses it to run a function and getHelp uses it for
 * help on one function. Lookups lower-case the function name, so every key must be stored in lower
 * case. Whether a login is needed is decided here from the chosen handler's own requiresLogin
 * flag, before the handler runs.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ActionLog;
import com.sseworks.sp.common.TclUtil;

import java.util.HashMap;
import java.util.Map;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclInteger;
import tcl.lang.TclObject;

public final class PerformCommand extends BaseCommand {
    /**
     * This text is used three ways: it is raised when no function is given, appended to the
     * invalid-function error, and returned by getHelp when no function is named.
     */
    public static final String USAGE = "--Performs a function\n\n" +
            "Usage: perform FUNCTION [ ARGUMENT [...]]\n\n" +
            " FUNCTION: See the User Guide and Landslide Tcl API Data Model Reference for\n" +
            "           listings and descriptions of all functions.\n\n" +
            "Try ls::help perform [FUNCTION] for information about specific function\n";

    /**
     * Clears the inherited flag for the dispatcher itself; cmd checks the flag of each chosen
     * handler instead.
     */
    public PerformCommand() {
        requiresLogin = false;
    }

    /**
     * Keys are lower-case function names. One handler instance can sit under several keys, so a
     * handler cannot tell from the table which name reached it and must read argv[1] itself.
     */
    private static final Map<String, BaseCommand> commandsByName = new HashMap<String, BaseCommand>();

    static {
        // One shared test session command serves all session related functions
        PerformCommandTestSession ts = new PerformCommandTestSession();

        // Every session-related name, including the later report, executetccommand, run and
        // process-assignment entries, maps to the same ts object. It tells the actions apart by
        // argv[1]; for example, perform Stop reaches it with argv[1] equal to Stop.
        commandsByName.put("abort", ts);
        commandsByName.put("start", ts);
        commandsByName.put("stop", ts);
        commandsByName.put("update", ts);
        commandsByName.put("continue", ts);
        commandsByName.put("ondemandcommand", ts);
        commandsByName.put("getdefaultsipflow", new PerformCommandGetDefaultSipFlow());
        commandsByName.put("getsipactionstep", new PerformCommandGetSipActionStep());
        commandsByName.put("getdefaulthttpflow", new PerformCommandGetDefaultHttpFlow());
        commandsByName.put("gethttpactionstep", new PerformCommandGetHttpActionStep());
        commandsByName.put("adddmfmainflow", new PerformCommandAddDmfMainflow());
        commandsByName.put("adddmfinstance", new PerformCommandAddDmfInstance());
        commandsByName.put("generatepersessionreport", ts);
        commandsByName.put("generateportcaptureconfiguration", ts);
        commandsByName.put("generatetacreport", new PerformCommandTacReport());
        commandsByName.put("addcustomlibrary", new PerformCommandAddCustomLibrary());
        commandsByName.put("deletecustomlibrary", new PerformCommandDeleteCustomLibrary());
        commandsByName.put("modifycustomlibrary", new PerformCommandModifyCustomLibrary());
        commandsByName.put("executetccommand", ts);
        commandsByName.put("commandtestcase", ts);
        commandsByName.put("run", ts);
        commandsByName.put("listlibraryitems", new PerformCommandListLibraryItems());
        commandsByName.put("scanwlan", new PerformCommandWlanScan());
        commandsByName.put("modifydmfmainflow", new PerformCommandModifyDmfMainflow());
        commandsByName.put("addts", new PerformCommandAddTs());
        commandsByName.put("modifyts", new PerformCommandModifyTs());
        commandsByName.put("retrievetsconfiguration", new PerformCommandGetTsConfig());
        commandsByName.put("applytsconfiguration", new PerformCommandApplyTsConfig());
        commandsByName.put("deletets", new PerformCommandDeleteTs());
        commandsByName.put("refreshcriteria", new PerformCommandRefreshCriteria());
        commandsByName.put("addvertex", new PerformCommandAddVertex());
        commandsByName.put("modifyvertex", new PerformCommandModifyVertex());
        commandsByName.put("deletevertex", new PerformCommandDeleteVertex());
        commandsByName.put("recyclets", new Recycle());
        commandsByName.put("addsimnovator", new PerformCommandAddSimnovator());
        commandsByName.put("modifysimnovator", new PerformCommandModifySimnovator());
        commandsByName.put("deletesimnovator", new PerformCommandDeleteSimnovator());
        commandsByName.put("addsut", new PerformCommandAddSut());
        commandsByName.put("modifysut", new PerformCommandModifySut());
        commandsByName.put("deletesut", new PerformCommandDeleteSut());
        commandsByName.put("retrievetdf", new PerformCommandRetrieveTdf());
        commandsByName.put("addtdf", new PerformCommandAddTdf());
        commandsByName.put("deletetdf", new PerformCommandDeleteTdf());
        commandsByName.put("retrieveresults", new PerformCommandRetrieveResults());
        commandsByName.put("showlastcommanddetails", new ShowLastCommandDetails());
        commandsByName.put("testcasediff", new TestCaseDiff());
        commandsByName.put("dumpclientlog", new DumpClientLog());
        commandsByName.put("generatesipcallers", new PerformCommandGenerateSipCallers());
        commandsByName.put("showlast10commanddetails", new ShowLast10CommandDetails());
        commandsByName.put("savereport", new PerformCommandSaveReport());
        commandsByName.put("importtestsuite", new PerformCommandImportTestSuite());
        commandsByName.put("validate", new PerformCommandValidate());
        commandsByName.put("portcapture", new PerformCommandPortCapture());
        commandsByName.put("saveastcl", new PerformCommandDumpTcl());
        commandsByName.put("generateprocessassignments", ts);
    }

    @Override
    protected final void cmd(final Interp interp, final TclObject[] argv) throws TclException {
        // argv[0] is perform itself, so fewer than two words means no function name was given.
        if (argv.length < 2) {
            ActionLog.log("Invalid arguments");
            throw TclUtil.InvalidArguments(USAGE);
        }
        // Lower-casing makes the lookup case-insensitive, so AddCustomLibrary and addcustomlibrary
        // find the same handler.
        final String command = argv[1].toString().toLowerCase();
        final BaseCommand tclCommand = commandsByName.get(command);
        if (tclCommand != null) {
            if (tclCommand.requiresLogin) {
                // A missing client instance counts the same as a disconnected one, so a handler
                // that requires a login never runs without a live connection.
                if (Client.GetInstance() == null || !Client.GetInstance().isConnected()) {
                    ActionLog.log("Failed: Must be logged in");
                    // In suppressing mode the failure is only recorded in the interpreter:
                    // errorCode is set to -1, and errorInfo gets a brief form of the command line.
                    // cmd then returns normally instead of raising a Tcl error.
                    if (ApiOptions.GetInstance().isSuppressingTclExceptions()) {
                        interp.setErrorCode(TclInteger.newInstance(-1));
                        interp.addErrorInfo("Not Logged in");
                        interp.addErrorInfo("\n   while executing\n");
                        interp.addErrorInfo(TclUtil.ToBrief(argv));
                        return;
                    }
                    // Otherwise errorCode is set to 1 before the TclException is raised.
                    interp.setErrorCode(TclInteger.newInstance(1));
                    throw new TclException(interp, "Not Logged In", 1);
                }
            }
            // The array is passed on unchanged, so handlers still see perform and the function
            // name at indexes 0 and 1 and read their own arguments from index 2.
            tclCommand.cmd(interp, argv);
        } else {
            ActionLog.log("Invalid function");
            throw new TclException(interp, "Invalid function, " + USAGE);
        }
    }

    /**
     * i is the position of the function name in argv, which lets a caller place it at any offset.
     * When argv has nothing at i, the general usage text becomes the result.
     */
    public static void getHelp(Interp interp, TclObject[] argv, int i) {
        if (argv.length <= i) {
            interp.setResult(USAGE);
        } else {
            String command = argv[i].toString().toLowerCase();
            BaseCommand tclCommand = commandsByName.get(command);
            if (tclCommand != null) {
                // The handler gets the same array and index, so it can read past i; a false return
                // means it gave no help.
                if (!tclCommand.getHelp(interp, i, argv))
                    TclUtil.GenericException("Unknown function: " + command + "\n" + USAGE);
            } else {
                TclUtil.GenericException("Unknown function: " + command + "\n" + USAGE);
            }
        }
    }
}
