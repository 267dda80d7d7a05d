/*
 * Runs one on-demand command on one test case of a running test session. execute checks the TS and
 * TC indexes against the session model, gets the test case's launcher (loading it if needed) and
 * asks it for its supported commands. When a command name and operation are both present, it
 * collects commands matching both, optionally validates and rewrites the arguments through the
 * launcher's sequencer context, and sends the first acceptable match through sendTcCommand. If
 * nothing is sent, it reports an error listing either the valid signatures for the name or all
 * supported commands. sendTcCommand packs the indexes, name, arguments and optional debug flag
 * into a run-script request and reads the server reply.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ActionLog;
import com.sseworks.sp.client.framework.ClientConnection;
import com.sseworks.sp.client.framework.ServerResponse;
import com.sseworks.sp.comm.xml.system.NameValue;
import com.sseworks.sp.comm.xml.system.RunScriptRequest;
import com.sseworks.sp.comm.xml.system.XmlMessage;
import com.sseworks.sp.common.TclUtil;
import com.sseworks.sp.product.coast.client.JarLoader;
import com.sseworks.sp.product.coast.comm.xml.system.ScriptInfo;
import com.sseworks.sp.product.coast.testcase.LauncherInterface;
import com.sseworks.sp.product.coast.testcase.TcCommandInfo;
import com.sseworks.sp.product.coast.testcase.sequencer.OnDemandCommandSItem;
import com.sseworks.sp.product.coast.testcase.sequencer.SequencerContext;

import java.util.ArrayList;
import java.util.List;

public class ExecuteTcCommandAction extends CommandTestSessionAction
{
    /**
     * Timeout passed to the "runscr" request in sendTcCommand.
     */
    public static final int TIMEOUT_UPDATE = 15_000;
    private final TestSession testSession;
    private final int tsIndex;
    private final int tcIndex;
    private final String commandName;
    private final String[] commandArgs;
    private final String operation;
    private final boolean debug;

    /**
     * commandName and commandArgs may be null. execute then skips matching and reports which part
     * is missing.
     */
    public ExecuteTcCommandAction(TestSession testSession, int tsIndex, int tcIndex, String commandName, String[] commandArgs, boolean debug)
    {
        super("OnDemandCommandAction");
        this.testSession = testSession;
        this.tsIndex = tsIndex;
        this.tcIndex = tcIndex;
        this.commandName = commandName;
        this.commandArgs = commandArgs;
        // The operation comes from the first argument. If it starts with "op=", those three
        // characters are dropped, so "op=start" gives "start". Null or empty args leave operation
        // null, which skips matching and goes straight to error reporting.
        if (this.commandArgs != null && this.commandArgs.length > 0 )
        {
            if ( this.commandArgs[0].startsWith("op=") )
            {
                this.operation = this.commandArgs[0].substring(3);    
            }
            else
            {
                this.operation = this.commandArgs[0];
            }
        }
        else
        {
            this.operation = null;
        }
        this.debug= debug;
    }

    @Override
    public boolean execute()
    {
        ActionLog.log("ODCA.execute");
        TestSession _testSession = this.testSession;
        progress.init("Executing On Demand Command", "RID=" + _testSession.runId + " command: " + this.commandName);
        try
        {
            progress.update(10, "Validating arguments");
            // Both indexes are range-checked before any get call, so a bad index becomes a failure
            // message instead of an IndexOutOfBoundsException.
            if (tsIndex < 0 || tsIndex >= testSession.model.getTsGroups().size())
            {
                fail("Invalid TS_INDEX, out of range");
                return false;
            }
            List<ScriptInfo> tcs = testSession.model.getTsGroups().get(tsIndex).getTestCases();
            if (tcIndex < 0 || tcIndex >= tcs.size())
            {
                fail("Invalid TC_INDEX, out of range");
                return false;
            }
            progress.update(15, "Validating arguments");
            ScriptInfo tcinfo = tcs.get(tcIndex);
            if (tcinfo == null)
            {
                fail("Invalid test case, not found");
                return false;
            }
            LauncherInterface li = tcinfo.getLauncher();
            if (li == null)
            {
                // Fall back to loading the launcher for this test case
                li = JarLoader.getInstance().loadLauncher(null, tcinfo);
            }
            if (li == null)
            {
                fail("Invalid test case, launcher not found");
                return false;
            }
            if ( (this.commandName != null && this.commandArgs != null) )
            {
                progress.update(20, "Determining On Demand TC Command");
            }
            else
            {
                progress.update(20, "Querying TC Command(s)");
            }
            // Any Throwable from the launcher is swallowed. cmds stays null, so the "does not
            // support On Demand Commands" failure follows.
            TcCommandInfo[] cmds = null;
            try
            {
                cmds = li.getTcCommands();
            }
            catch (Throwable t)
            {
            }
            if (cmds == null || cmds.length == 0)
            {
                fail("Test case does not support On Demand Commands");
                return false;
            }
            // These are two alternative message tails. supportedCommands collects commands with
            // other names, and validCmds collects signatures sharing the requested name. Only the
            // tail that fits the failure case is added to the error.
            StringBuilder supportedCommands = new StringBuilder();
            StringBuilder validCmds = new StringBuilder();
            supportedCommands.append(",\nvalid commands for this test case:\n");
            validCmds.append(",\nvalid command/operation signatures:\n");
            // matchFound is set once a command matches both name and operation. matchNameFound is
            // set when the name alone matches. The error branches below choose their message from
            // these two flags.
            boolean matchFound = false;
            boolean matchNameFound = false;
            // A null value means validation passed. A non-null string is the validation error,
            // which is only reported after a signature match is found.
            String passedContextValidation = null;
            progress.update(20, "Checking for matches");
            // Matching needs both a name and an operation. A null operation comes from null or
            // empty args and falls through to error reporting.
            if ( this.commandName != null && this.operation != null ) 

            {
                TcCommandInfo odc = new TcCommandInfo(this.commandName, this.commandArgs);
                OnDemandCommandSItem odcItem = new OnDemandCommandSItem(odc);

                SequencerContext seqContext = new SequencerContext();
                // This has to be done first so the ODC Context is set for validation
                li.getSequencerContext(tcinfo.getP2Parameters(), seqContext);
                if (seqContext.odc != null)
                {
                    progress.update(26, "Validating with Context");
                    try
                    {
                        // The argument string is captured before validate because validate can
                        // rewrite odcItem's arguments. If the Tcl string differs afterwards, the
                        // upgrade warning is sent to progress, the action log, stdout and the Tcl
                        // log.
                        odcItem.odc.allSubs = false;
                        String oldArgs = odcItem.odc.argsToTclString();
                 
                        passedContextValidation = seqContext.odc.validate(odcItem);
                        if (! oldArgs.equals(odcItem.odc.argsToTclString()))
                        {
                            String warnUpgraded = "WARNING: Command Arguments Upgraded to " + odcItem.odc.argsToTclString() + " please update your script, see Release Notes";
                            progress.update(29, warnUpgraded);
                            ActionLog.log(warnUpgraded);
                            System.out.println(warnUpgraded);
                            TclUtil.Log(TclUtil.LOG_IMPORTANT, warnUpgraded);
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        fail("Could not validate ODC: " + e.getMessage());
                        return false;
                    }
                    progress.update(30, "ODC validation returned: " + passedContextValidation);
                }
                
                inner:
                {
                    // Returns the commands whose name and operation both match. Each match found
                    // adds its signature to validCmds, even if it is later skipped.
                    ArrayList<TcCommandInfo> matchedCmds = TcCommandInfo.FindCommands(cmds, this.commandName, this.operation);
                    if (matchedCmds.size() > 0)
                    {
                        progress.update(40, "Found an ODC name match " + this.commandName);
                    }
                    for (int i = 0; i < matchedCmds.size(); i++)
                    {
                        matchNameFound = true;
                        matchFound = true;
                        TcCommandInfo cmd = matchedCmds.get(i);
                        validCmds.append(cmd.getUsage() + "\n");
                        // A signature with a different argument count is skipped when there is no
                        // context. With a context it is kept only if odcItem meets the minimum
                        // name-value pair count for that signature. For example, a 2-argument
                        // signature with a 4-argument request passes only if
                        // isMinimumNumberOfNameValuePairs(2) is true.
                        if (cmd.args.length != odcItem.odc.args.length)
                        {
                            if (seqContext.odc == null)
                            {
                                continue;
                            }
                            else if (!odcItem.odc.isMinimumNumberOfNameValuePairs(cmd.args.length))
                            {
                                continue;
                            }
                        }
                        progress.update(45, "Found a operation/argument match");
                        // The raw arguments are sent unless a context exists. In that case the
                        // validated, possibly upgraded, argument string from odcItem replaces
                        // them.
                        String argsString = TcCommandInfo.ArgsToTclString(this.commandArgs);
                        if (seqContext.odc != null)
                        {
                            progress.update(50, "Treating as validated per ODC Context");
                            // A context validation error found earlier only causes failure here,
                            // once some signature has matched by name, operation and argument
                            // count.
                            if (passedContextValidation != null)
                            {
                                ActionLog.log("ODCA.failed: " + passedContextValidation);
                                progress.update("Failed");
                                fail("Invalid Command Arguments: " + passedContextValidation);
                                return false;
                            }
                            argsString = odcItem.odc.argsToTclString();
                        }
                        progress.update(65, "Sending request");
                        String err = sendTcCommand(_testSession.runId, argsString);
                        if (err == null)
                        {
                            ActionLog.log("ODCA.OK");
                            progress.update("Success");
                        }
                        else
                        {
                            ActionLog.log("ODCA.failed: " + err);
                            progress.update("Failed");
                            fail("Command failed: " + err);
                            return false;
                        }
                        // The first acceptable match is sent and ends execute, so later matches
                        // are never tried.
                        return true;
                    }
                }
            }
            // Reached when matching was skipped or every matched signature was rejected on
            // argument count.
            progress.update(40, "No Matches?");
            inner:
            {
                // When matchFound is true, validCmds was already filled by the loop above.
                // Otherwise every command is sorted by name into validCmds or supportedCommands.
                if (!matchFound)
                {
                    for (int i = 0; i < cmds.length; i++)
                    {
                        // With a null commandName this comparison is false for every command, so
                        // they all go into supportedCommands for the "Missing On Demand Command"
                        // message.
                        if (cmds[i].name.equals(this.commandName)) 

                        {
                            matchNameFound = true;
                            validCmds.append(cmds[i].getUsage() + "\n");
                        }
                        else
                        {
                            supportedCommands.append(cmds[i].getUsage() + "\n");
                        }
                    }
                }
                if (this.commandName == null)
                {
                    fail("Missing On Demand Command" + supportedCommands.toString());
                    break inner;
                }
                if (this.commandArgs == null)
                {
                    if (matchNameFound)
                    {
                        fail("Missing On Demand Command arguments" + validCmds.toString());
                    }
                    else
                    {
                        fail("Command " + this.commandName + " not supported by this test case" + supportedCommands.toString());
                    }
                }
                else if (matchNameFound)
                {
                    // matchFound means the name and operation matched but every signature rejected
                    // the argument count. Otherwise the name matched and the operation did not.
                    if (matchFound)
                    {
                        fail("Command " + this.commandName + ", with operation " + this.operation + 
                                " does not support " + this.commandArgs.length + " arguments" + validCmds.toString());
                    }
	                else
	                {
	                	System.out.println("name=" + this.commandName + " args=" + TcCommandInfo.ArgsToTclString(this.commandArgs));
	                    fail("Missing or invalid On Demand Command arguments" + validCmds.toString());
	                }
                }
                else
                {
                    fail("Command " + this.commandName + " not supported by this test case" + supportedCommands.toString());
                }
            }
            // Every path that reaches this point has already reported its error through fail.
            return false;
        }
        finally
        {
            progress.done();
        }
    }

    /**
     * Returns null on success or the error text on failure. The caller uses null to mean the
     * command was accepted.
     */
    public String sendTcCommand(int runId, String argsString)
    {
        XmlMessage xmlRequest = new XmlMessage();

        RunScriptRequest req = new RunScriptRequest();
        // The request carries ts, tc, name and args as named parameters, plus debug=true only when
        // requested. The run id goes in as a message flag, not as a parameter.
        req.getParams().add(new NameValue("ts", String.valueOf(tsIndex)));
        req.getParams().add(new NameValue("tc", String.valueOf(tcIndex)));
        req.getParams().add(new NameValue("name", this.commandName));
        req.getParams().add(new NameValue("args", argsString));
        if (debug)
        {
        	req.getParams().add(new NameValue("debug", "true"));
        }
        xmlRequest.addPayload(req.toXml(false));
        xmlRequest.addFlag(runId);

        ServerResponse response = ClientConnection.getInstance().sendRequest(1, 14, "runscr", xmlRequest.toXml(true), TIMEOUT_UPDATE);

        progress.update(75, "Response received");
        if (response == null)
        {
            error = "Error sending Control Session request to the server: " + ClientConnection.getInstance().getLastError();
            progress.update(error);
            return error;
        }
        // Success needs both status 200 and the message "OK"; any other reply goes through
        // applyResponse.
        if (response.getStatus() == 200 && "OK".equals(response.getMessage()))
        {
            return null;
        }
        // The returned value is whatever the inherited error field holds after applyResponse.
        applyResponse(response);
        return error;
    }
}
