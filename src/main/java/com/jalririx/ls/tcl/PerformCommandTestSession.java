/*
 * Implements the Tcl "perform" command by matching the lowercased subcommand in argv[1] and
 * driving a test session through one action per subcommand. Each branch checks the word count and
 * finds its target, either with findTestSession (the handle after -TestSession) or with parseRunId
 * (a -RunId number or a handle's run id). It then builds an action, executes it, and turns a false
 * result into a TclException that carries the action's error text. On success the result is
 * usually an empty string, while update returns the action's response. getHelp maps the same names
 * to the usage texts.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ActionLog;
import com.sseworks.sp.common.Strings;
import com.sseworks.sp.common.TclUtil;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclList;
import tcl.lang.TclObject;

class PerformCommandTestSession extends BaseCommand 
{
    /**
     * Every usage string below is used twice: it is appended to argument errors thrown from cmd,
     * and getHelp returns it as the help text.
     */
    public static final  String USAGE_RUN = "--Starts a test session\n\nUsage: perform Run -TestSession TEST_SESSION_HANDLE\n";
    public static final  String USAGE_CONTINUE = "--Continues a waiting/paused test session\n\nUsage: perform Continue -TestSession TEST_SESSION_HANDLE\n";
    public static final  String USAGE_GENERATE_GROUP_ASSIGNMENTS = "--Generates the TC groups and default process assignments for a "
    																+" test session\n\nUsage: perform GenerateProcessAssignments -TestSession TEST_SESSION_HANDLE\n";
    public static final  String USAGE_CMD = "--Stops or aborts a test session\n\nUsage: perform [Stop|Abort] [ -TestSession TEST_SESSION_HANDLE | -RunId RUN_ID ]\n";

    /**
     * The text here gives 10 updates as the limit, but cmd allows 30 when -unchecked is passed.
     */
    public static final  String USAGE_UPDATE = "--Updates test case or DMF parameters of a running a test session\n\nUsage: perform Update [-TestSession TEST_SESSION_HANDLE | -RunId RUN_ID] \\ \n"     
                                          	  + "       [UPDATE1]/<UPDATE2>/<UPDATE3>\n\n"
                                          	  + "  UPDATE format:  tsX::tcY::Varname=Value, up to 10 parameters separated with /\n"
                                              + "  Example ts0::tc1 test case's StartRate parameter and the Traffic Rate "
                                              + "  of the first subflow in the first DMF on the ts0::tc0 test case and to "
                                              + "  pause the second DMF on the ts0::tc0 test case:\n"
   					                          + "  \"ts0::tc1::StartRate=55.5/ts0::tc0::Dmf_0::sub0::TrafficRate=2.0/ts0::tc0::Dmf_1::Paused=true\"";
    public static final  String USAGE_TC_CMD = "--Executes a TC command for given test case instance\n\n--Deprecated, use OnDemandCommand\n\nUsage: perform ExecuteTcCommand "
    										  +"-TestSession TEST_SESSION_HANDLE \\\n           TS_INDEX TC_INDEX COMMAND_NAME { COMMAND_ARGS* }\n";    

    public static final  String USAGE_ON_DEMAND_CMD = "--Executes an On Demand command for given test case instance\n\nUsage: perform OnDemandCommand "
									  +"-TestSession TEST_SESSION_HANDLE \\\n           <-LogExecution> TS_INDEX TC_INDEX COMMAND_NAME { COMMAND_ARGS* }\n";    

											  
    public static final  String USAGE_INITIATE_PER_SESSION_REPORT = "--Initiates the generation of the per session report on the TS for a "
                                                         +" test session, TS-generated results must be enabled in ReportOptions before running test\n\nUsage: perform GeneratePerSessionReport [ -TestSession TEST_SESSION_HANDLE | -RunId RUN_ID ] "
                                                         +" \\\n           <STARTING_INDEX COUNT>\n";

    public static final  String USAGE_COMMAND_TC = "--Directly commands a test case in the given test session\n\nUsage: perform CommandTestCase [ -TestSession TEST_SESSION_HANDLE | -RunId RUN_ID ] \\\n           TS_INDEX TC_INDEX [init | start | stop | cleanup | \\\n           pauseSequencer | resumeSequencer | continueSequencer]\n";
    public static final  String USAGE_REFRESH_PORT_CAPTURE = "-- Generates/Refreshes the Port Capture Configuration information\n\nUsage: perform GeneratePortCaptureConfiguration -TestSession TEST_SESSION_HANDLE\n";
    
	@Override
	protected void cmd(Interp interp, TclObject[] argv) throws TclException 
	{
        // Lowercasing the subcommand makes it case-insensitive, so "Run", "RUN" and "run" all take
        // the same branch.
        String subcmd = argv[1].toString().toLowerCase();
        
        if (subcmd.equals("run") || subcmd.equals("start"))
        {
            // The shortest valid form has four words: perform Run -TestSession HANDLE.
            if (argv.length < 4) 
            {
                throw TclUtil.InvalidArguments(USAGE_RUN);
            }
            TestSession ts = findTestSession(interp, argv, 2, USAGE_RUN);

            // The only fifth word accepted is -AnyTsVersion, which passes true to
            // RunTestSessionAction. Any other extra word is rejected with the usage text.
            if (argv.length > 4)
            {
                if ("-anytsversion".equalsIgnoreCase(argv[4].toString()))
                {
                    executeAction(interp, new RunTestSessionAction(ts, true));
                }
                else
                    throw TclUtil.InvalidArguments(USAGE_RUN);
            }
            else
                executeAction(interp, new RunTestSessionAction(ts, false));
        }
        else if (subcmd.equals("stop"))
        {
            if (argv.length < 3)
            {
                throw TclUtil.InvalidArguments(USAGE_CMD);
            }
            // parseRunId scans from index 2 and takes either -RunId N or a -TestSession handle,
            // whose runId is used.
            int runId = parseRunId(interp, argv, 2, USAGE_CMD);
            executeAction(interp, new StopTestSessionAction(runId));
        }
        else if (subcmd.equals("abort"))
        {
            if (argv.length < 3)
            {
                throw TclUtil.InvalidArguments(USAGE_CMD);
            }
            int runId = parseRunId(interp, argv, 2, USAGE_CMD);
            executeAction(interp, new AbortTestSessionAction(runId));
        }
        else if (subcmd.equals("continue"))
        {
            if (argv.length < 3)
            {
                throw TclUtil.InvalidArguments(USAGE_CONTINUE);
            }
            TestSession ts = findTestSession(interp, argv, 2, USAGE_CONTINUE);
            executeAction(interp, new ContinueTestSessionAction(ts));
        }
        else if (subcmd.equals("update"))
        {
            // The minimum is five words, for example: perform Update -RunId 7
            // "ts0::tc1::StartRate=55.5".
            if (argv.length < 5)    // [-unchecked] TSHandle/RunId, <updates>
            {
                throw TclUtil.InvalidArguments(USAGE_UPDATE);
            }
            int pos = 2;
            // A leading -unchecked shifts every later argument by one position, so the run id pair
            // starts at 3 instead of 2.
            if ("-unchecked".equalsIgnoreCase(argv[2].toString())) pos = 3;
            if (argv.length < pos + 3)
            {
                throw TclUtil.InvalidArguments(USAGE_UPDATE);
            }
            int runid = parseRunId(interp, argv, pos, USAGE_UPDATE);
            // The update string sits just after the flag/value pair. For "perform Update
            // -unchecked -RunId 7 X", pos is 3 and X is argv[5].
            String updateStr = argv[pos + 2].toString();
            final String delim = "/";
            // String.split drops trailing empty pieces, so "a/b/" counts as 2 updates, not 3.
            String[] splits = updateStr.split(delim);
            // unchecked updates allow more parameters
            if (splits.length > (pos == 3 ? 30 : 10))
            {
                throw TclUtil.InvalidArguments(USAGE_UPDATE);
            }
            // The unchecked flag comes from pos, and the whole unsplit string is passed on, so the
            // split above serves only to count the updates.
            UpdateTestSessionAction a = new UpdateTestSessionAction(runid, pos > 2, updateStr);
            boolean execOK = false;
            // Success needs both a true result and a non-null response. A run that succeeds with a
            // null response still ends in a TclException built from getError.
            if ((execOK = a.execute()) && a.getResponse() != null)
            {
                interp.setResult(a.getResponse());
                return;
            }
            else
                throw new TclException(interp, a.getError());
        }
        else if (subcmd.equals("generateprocessassignments"))
        {
            if (argv.length < 3)
            {
                throw TclUtil.InvalidArguments(USAGE_GENERATE_GROUP_ASSIGNMENTS);
            }
            TestSession ts = findTestSession(interp, argv, 2, USAGE_GENERATE_GROUP_ASSIGNMENTS);
            // The return value of assignTsProcesses is not checked, so this branch always sets an
            // empty result once the handle is found.
            ts.assignTsProcesses();
            interp.setResult("");
        }
        else if (subcmd.equals("generateportcaptureconfiguration"))
        {
            if (argv.length < 3)
            {
                throw TclUtil.InvalidArguments(USAGE_REFRESH_PORT_CAPTURE);
            }
            TestSession ts = findTestSession(interp, argv, 2, USAGE_REFRESH_PORT_CAPTURE);
            if (!ts.refreshPortCaptures())
            {
                throw new TclException(interp, "Failed");
            }
            else
                interp.setResult("");
        }
        else if (subcmd.equals("executetccommand"))
        {
            // From six to eight words are allowed: perform ExecuteTcCommand -TestSession H TS TC
            // [COMMAND [ARGS]]. COMMAND and ARGS stay null when left out.
            if (argv.length < 6 || argv.length > 8)
            {
                throw TclUtil.InvalidArguments(USAGE_TC_CMD);
            }
            TestSession ts = findTestSession(interp, argv, 2, USAGE_TC_CMD);
            // The indices are read at fixed positions 4 and 5, so they must come right after the
            // handle pair, even though findTestSession would find the handle anywhere from index
            // 2.
            int tsIndex = TclUtil.ParseInt(argv[4]);
            int tcIndex = TclUtil.ParseInt(argv[5]);
            String command = null;
            if (argv.length > 6) command = argv[6].toString();
            String[] cmdargs = null;
            if (argv.length > 7)
            {
                // The last word is split as a Tcl list, and each element becomes one string
                // argument. For example, {a "b c"} gives ["a", "b c"].
                TclObject[] cmdargsTclObjs = TclList.getElements(interp, argv[7]);
                cmdargs = new String[cmdargsTclObjs.length];
                for (int i=0; i<cmdargs.length; i++)
                    cmdargs[i] = cmdargsTclObjs[i].toString();
            }
            TclUtil.Log(TclUtil.LOG_IMPORTANT, "ExecuteTcCommand is deprecated, use OnDemandCommand");
            ExecuteTcCommandAction a = new ExecuteTcCommandAction(ts, tsIndex, tcIndex, command, cmdargs, false);
            boolean execOK = false;
            if ((execOK = a.execute()))
            {
                interp.setResult("");
                return;
            }
            else
                throw new TclException(interp, a.getError());
        }
        else if (subcmd.equals("ondemandcommand"))
        {
            if (argv.length < 6 || argv.length > 9)
            {
                throw TclUtil.InvalidArguments(USAGE_ON_DEMAND_CMD);
            }
            TestSession ts = findTestSession(interp, argv, 2, USAGE_ON_DEMAND_CMD);
            int pos = 4;
            boolean logExecution = false;
            // A switch is looked for only when all nine words are present. With eight words or
            // fewer, argv[4] is always parsed as TS_INDEX, even if it starts with "-".
            if (argv.length > 8 && argv[4].toString().startsWith("-"))  // a switch
            {
                // Any word at argv[4] that starts with "-" is consumed here, but only
                // -LogExecution sets the flag. For example, "perform OnDemandCommand -TestSession
                // H -LogExecution 0 1 cmd {x}" ends with pos at 5 and logExecution true.
                pos++;
                if (argv[4].toString().toLowerCase().equals("-logexecution"))
                {
                    logExecution = true;
                }
            }
            int tsIndex = TclUtil.ParseInt(argv[pos++]);
            int tcIndex = TclUtil.ParseInt(argv[pos++]);
            String command = null;
            // Because of the post-increment on pos, COMMAND and the argument list are each read
            // only if words remain past the indices.
            if (argv.length > pos) command = argv[pos++].toString();
            String[] cmdargs = null;
            if (argv.length > pos)
            {
                TclObject[] cmdargsTclObjs = TclList.getElements(interp, argv[pos]);
                cmdargs = new String[cmdargsTclObjs.length];
                for (int i=0; i<cmdargs.length; i++)
                    cmdargs[i] = cmdargsTclObjs[i].toString();
            }
            ExecuteTcCommandAction a = new ExecuteTcCommandAction(ts, tsIndex, tcIndex, command, cmdargs, logExecution);
            boolean execOK = false;
            if ((execOK = a.execute()))
            {
                interp.setResult("");
                return;
            }
            else
                throw new TclException(interp, a.getError());
        }
        else if (subcmd.equals("commandtestcase"))
        {
            // Exactly seven words are needed: perform CommandTestCase -RunId N TS TC CMD (or a
            // -TestSession handle in place of -RunId N).
            if (argv.length != 7)
            {
                throw TclUtil.InvalidArguments(USAGE_COMMAND_TC);
            }
            int runId = parseRunId(interp, argv, 2, USAGE_COMMAND_TC);
            int tsIndex = TclUtil.ParseInt(argv[4]);
            int tcIndex = TclUtil.ParseInt(argv[5]);
            String cmd = argv[6].toString();
            // CMD is checked against CommandTestCaseAction.WRAPPED_COMMANDS as typed, without the
            // lowercasing applied to the subcommand.
            if (!Strings.Contains(CommandTestCaseAction.WRAPPED_COMMANDS, cmd))
            {
                throw new TclException(interp, "Invalid test case command\n" + USAGE_COMMAND_TC);
            }
            CommandTestCaseAction a = new CommandTestCaseAction(runId, tsIndex, tcIndex, cmd);
            boolean execOK = false;
            if ((execOK = a.execute()))
            {
                interp.setResult("");
                return;
            }
            else
                throw new TclException(interp, a.getError());
            
        }
        else if (subcmd.equals("generatepersessionreport"))
        {
            // Either four words (the target only) or six (the target plus STARTING_INDEX and
            // COUNT) are accepted.
            if (argv.length != 4 && argv.length != 6)
            {
            	throw TclUtil.InvalidArguments(USAGE_INITIATE_PER_SESSION_REPORT);
            }
            int runid = parseRunId(interp, argv, 2, USAGE_INITIATE_PER_SESSION_REPORT);
            // With only four words, index and count both keep their default of 0.
            int index = 0;
            int count = 0;
            if (argv.length == 6)
            {
            	index   = TclUtil.ParseInt(argv[4]);
            	count   = TclUtil.ParseInt(argv[5]);
            }
            // The range checks come after parsing, so a negative index or count is reported with
            // its own message before any action runs.
            if (index < 0) throw TclUtil.InvalidArguments("STARTING_INDEX must be >= 0\n" + USAGE_INITIATE_PER_SESSION_REPORT);
            if (count < 0) throw TclUtil.InvalidArguments("COUNT must be >= 0\n" + USAGE_INITIATE_PER_SESSION_REPORT);
            GeneratePerSessionReportAction a = new GeneratePerSessionReportAction(runid, index, count);
            boolean execOK = false;
            if (!(execOK = a.execute()))
            {
                throw new TclException(interp, a.getError());
            }
            else
            	interp.setResult("");
        }
        else
        {
            // Any unrecognised subcommand is logged and rejected with its lowercased name.
            ActionLog.log("invalid command");
            throw new TclException(interp, "Invalid command: " + subcmd);
        }
        // This is reached only by branches that do not return early. The update, executetccommand,
        // ondemandcommand and commandtestcase branches return before it and skip this log line.
        ActionLog.log("perform: OK");

	}

	/**
	 * Scans every adjacent pair (i, i+1) from startIndex, stepping by one, so the flag can appear
	 * at any offset. The first -test_session or -testsession whose value resolves to a TestSession
	 * wins. A value that does not resolve does not stop the scan, and the method throws only when
	 * no pair matches.
	 */
	private static TestSession findTestSession(Interp interp, TclObject[] argvs, int startIndex, String how_to_use) throws TclException
	{
		String param = "";
		String value = "";
		TestSession ts = null;
		for (int i = startIndex; (i + 1) < argvs.length; i++)
		{
			value = argvs[i + 1].toString();
			if ((param = argvs[i].toString()).equalsIgnoreCase("-test_session") || param.equalsIgnoreCase("-testsession"))
			{
				Object obj = TclUtil.GetObject(value);
				if (obj instanceof TestSession)
				{
					ts = (TestSession) obj;
					break;
				}
			}
		}
		if (ts == null)
		{
			ActionLog.log("invalid TEST_SESION_HANDLE"); 
            throw new TclException(interp, "Invalid TEST_SESSION_HANDLE, " + how_to_use);
		}
		return ts;
    }
    
    /**
     * Returns the first run id found after startPos. A -RunId flag gives its integer value, and a
     * handle flag gives the TestSession's runId field.
     */
    private static int parseRunId(Interp interp, TclObject[] argv, int startPos, String useText) throws TclException
    {
        int runid;
        String param = "", value = "";
        try {
            for (int i = startPos; i < argv.length; i++)
            {
                // argv[i+1] is read before any bound check. On the last element this throws, the
                // outer catch logs it at debug level, and the generic invalid error below follows.
                value = argv[i+1].toString();
                param = argv[i].toString().toLowerCase();
                if (param.equals("-runid"))
                {
                    // A -RunId value that is not an integer is ignored and the scan goes on, so a
                    // later -TestSession pair can still supply the id.
                    try { runid = Integer.parseInt(value); return runid; } catch(Exception e) { }
                }
                else if (param.equals("-test_session") || param.equals("-testsession"))
                {
                    Object o = TclUtil.GetObject(value);
                    if (o instanceof TestSession)
                    {
                        TestSession ts = (TestSession)o;
                        return ts.runId;
                    }
                }
            }
        } catch (Exception e) { TclUtil.Log(TclUtil.LOG_DEBUG, "parseRID: " + e.toString()); }

        throw new TclException(interp, "Invalid RUN_ID or TEST_SESSION_HANDLE, " + useText);
    }
    /**
     * Shared by run, stop, abort and continue. It sets an empty result on success and throws the
     * action's error text on failure.
     */
    private static void executeAction(Interp interp, CommandTestSessionAction action) throws TclException
    {
        boolean execOK = false;
        if ((execOK = action.execute()))
        {
            interp.setResult("");
        }
        else
            throw new TclException(interp, action.getError());
    }

    @Override
    public boolean getHelp(Interp interp, int index, TclObject[] argv)
    {
        // The index names the word that holds the subcommand. Returning false means there is no
        // such word or the name is not recognised.
        if (index >= argv.length) return false;
        String func = argv[index].toString().toLowerCase();
        // "start" is an alias of "run", and "stop" and "abort" share one usage text, matching how
        // cmd dispatches them.
        if (func.equals("run") || func.equals("start"))      interp.setResult(USAGE_RUN);
        else if (func.equals("stop") || func.equals("abort"))    interp.setResult(USAGE_CMD);
        else if (func.equals("continue"))       interp.setResult(USAGE_CONTINUE);
        else if (func.equals("update"))         interp.setResult(USAGE_UPDATE);
        else if (func.equals("generateprocessassignments"))    interp.setResult(USAGE_GENERATE_GROUP_ASSIGNMENTS);
        else if (func.equals("executetccommand")) interp.setResult(USAGE_TC_CMD);
        else if (func.equals("ondemandcommand")) interp.setResult(USAGE_ON_DEMAND_CMD);
        else if (func.equals("commandtestcase")) interp.setResult(USAGE_COMMAND_TC);
        else if (func.equals("generatepersessionreport")) interp.setResult(USAGE_INITIATE_PER_SESSION_REPORT);
        else if (func.equals("generateportcaptureconfiguration")) interp.setResult(USAGE_REFRESH_PORT_CAPTURE);
        else
            return false;
        return true;
    }
}
