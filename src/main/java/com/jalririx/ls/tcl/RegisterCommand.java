/*
 * Implements a Tcl command that attaches a named Tcl procedure to a test session, so that the
 * procedure is called when a test event happens. The event name and callback come from the
 * argument list, and the session handle is resolved through TclUtil.GetHandle. The procedure's
 * parameter count is then checked against what the event passes, and TestSession.registerCallback
 * stores the procedure under a key for that event. The static getHelp picks from the same usage
 * strings that the command uses as error text.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.common.TclAccess;
import com.sseworks.sp.common.TclUtil;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

public final class RegisterCommand extends BaseCommand
{
	/**
	 * The general help is shown when no known event is named, and the event-specific strings below
	 * double as error text when an event's arguments are wrong.
	 */
	public static final String USAGE =
		"Usage: register EVENT [[ ATTRIBUTE VALUE] [...]] [ CALLBACK ]\n" +
        "Registers a callback for the given event\n\n" +
		"Events: TestCompleted, TestStateChanged, TestCaseStateChanged\n\n" +
		"Try ls::help register [EVENT] for information about specific events";

	public static final String USAGE_TEST_COMPLETED =
	    "Usage: register TestCompleted -TestSession TEST_SESSION_HANDLE \\\n" +
	    "       [ ONE_ARG_CALLBACK ]\n" +
        "Registers a callback that will be called when the test completes\n\n" +
		"ONE_ARG_CALLBACK expected signature: callback { final_state }";

	public static final String USAGE_TEST_STATE =
		"Usage: register TestStateChanged -TestSession TEST_SESSION_HANDLE \\\n" +
		"       [ TWO_ARG_CALLBACK ]\n" +
        "Registers a callback that will be called when the test state changes\n\n" +
		"TWO_ARG_CALLBACK expected signature: callback { state log }";

	public static final String USAGE_INTERVAL_OCCURRED =
			"Usage: register IntervalOccurred -TestSession TEST_SESSION_HANDLE \\\n" +
			"       [ TWO_ARG_CALLBACK ]\n" +
			"Registers a callback that will be called when the interval occurs\n\n" +
			"TWO_ARG_CALLBACK expected signature: callback { interval time }";

	public static final String USAGE_TEST_CASE_STATE =
		"Usage: register TestCaseStateChanged -TestSession TEST_SESSION_HANDLE \\\n" +
		"       -ts TS_INDEX -tc TC_INDEX [ THREE_ARG_CALLBACK ]\n" +
        "Registers a callback that will be called when the test case state changes\n\n" +
		"THREE_ARG_CALLBACK expected signature: callback { ts tc state }";

    @Override
    protected final void cmd(Interp ip, TclObject[] av) throws TclException
    {
        // Only the event and callback are needed to pass this check, but every event branch later
        // also demands the session flag and handle.
        if (av.length < 3)
        {
            throw TclUtil.InvalidArguments(USAGE);
        }
        String event = av[1].toString().toLowerCase();
        // The callback is always taken from the last argument, whatever the event, so it comes
        // after any attribute pairs.
        String callback = av[av.length - 1].toString();
        // Only letters, digits, colons and surrounding spaces are accepted, so a namespaced name
        // such as ::app::onDone passes while one with brackets, braces or dollar signs does not.
        // The name is later spliced into a Tcl script in checkCallbackArity.
        if (!callback.matches("[ ]*[A-Za-z0-9:]*[ ]*"))
        {
            throw TclUtil.InvalidArguments("Invalid CALLBACK, " + USAGE);
        }
        if (event.equals("testcompleted"))
        {
            TestSession testSession = getTestSession(av, USAGE_TEST_COMPLETED);
            checkCallbackArity(ip, callback, 1, "TestCompleted");
            // Each event stores its callback under its own key: testcomplete here, then os,
            // interval, event, or a key built for each test case below.
            testSession.registerCallback("testcomplete", callback);
            ip.setResult("");
        }
        else if (event.equals("teststatechanged"))
        {
        	TestSession testSession = getTestSession(av, USAGE_TEST_STATE);
            checkCallbackArity(ip, callback, 2, "TestStateChanged");
            testSession.registerCallback("os", callback);
            ip.setResult("");
        }
        else if (event.equals("intervaloccurred"))
        {
            TestSession testSession = getTestSession(av, USAGE_INTERVAL_OCCURRED);
            checkCallbackArity(ip, callback, 2, "IntervalOccurred");
            testSession.registerCallback("interval", callback);
            ip.setResult("");
        }
        else if (event.equals("testcasestatechanged"))
        {
            TestSession testSession = getTestSession(av, USAGE_TEST_CASE_STATE);
            checkCallbackArity(ip, callback, 3, "TestCaseStateChanged");
            int ts = -1;
            int tc = -1;
            // Both pairs must sit at argument indexes 4 to 7, in the order -ts then -tc. A flag in
            // the wrong place or a non-numeric value leaves its index at -1.
            if (av.length > 7)
            {
                try
                {
                    String tsName = av[4].toString().toLowerCase();
                    if ("-ts".equals(tsName))
                    {
                        ts = Integer.parseInt(av[5].toString());
                    }
                    String tcName = av[6].toString().toLowerCase();
                    if ("-tc".equals(tcName))
                    {
                        tc = Integer.parseInt(av[7].toString());
                    }
                }
                catch (Exception e)
                {
                    // ignore
                }
            }
            // Negative numbers are rejected along with missing ones, because -1 marks a value that
            // was not set.
            if (ts < 0 || tc < 0)
            {
                throw TclUtil.InvalidArguments(USAGE_TEST_CASE_STATE);
            }
            // For example, -ts 0 -tc 2 registers under ts0::tc2, so each test case of each test
            // server gets its own callback slot.
            testSession.registerCallback("ts" + ts + "::tc" + tc, callback);
            ip.setResult("");
        }
        else if (event.equals("eventoccurred"))
        {
        	TestSession testSession = getTestSession(av, USAGE_TEST_STATE);
            checkCallbackArity(ip, callback, 3, "EventOccurred");
            testSession.registerCallback("event", callback);
            ip.setResult("");
        }
        else
        {
            throw TclUtil.GenericException("Unknown event: " + event);
        }
    }

    private static TestSession getTestSession(TclObject[] av, String usage) throws TclException
    {
        // The flag match ignores case, and the handle must be the fourth argument.
        if (av.length < 4 || !"-testsession".equalsIgnoreCase(av[2].toString()))
        {
            throw TclUtil.InvalidArguments(usage);
        }
        TclAccess access = TclUtil.GetHandle(av[3].toString());
        // A handle that resolves to any other kind of TclAccess is rejected in the same way as an
        // unknown handle.
        if (access == null || !(access instanceof TestSession))
        {
            throw TclUtil.InvalidArguments("Invalid TEST_SESSION_HANDLE, " + usage);
        }
        return (TestSession)access;
    }

    private static void checkCallbackArity(Interp ip, String callback, int arity, String event) throws TclException
    {
        try
        {
            TclUtil.DebugLog("Checking arguments with:    info args " + callback);
            // Counts the procedure's formal parameters with info args, storing the count in a
            // temporary variable that is unset right after it is read.
            ip.eval("set tmpargs_8284 [llength [info args " + callback + "]]");
            TclObject o = ip.getVar("tmpargs_8284", 0);
            TclUtil.DebugLog("# of args: " + o.toString());
            ip.eval("unset tmpargs_8284 ");
            int numargs = Integer.parseInt(o.toString());
            // For example, proc onState {state log} gives 2 and passes for TestStateChanged.
            // Parameters with defaults, or a trailing args, still count one each.
            if (numargs == arity)
            {
                return;  // success
            }
        }
        catch (Exception e)
        {
            // An unknown procedure, a Tcl error or an unparsable count ends up here and falls
            // through to the same error as a wrong count.
            TclUtil.DebugLog("RegisterCommand.checkArguments Exception " + e);
        }
        throw TclUtil.GenericException("Invalid callback for " + event + ", must have " + arity + " arg(s)");
    }

    /**
     * Argument i is taken as the event name. Only the four listed events get their own usage text,
     * and anything else, including having no argument at i, gives the general usage.
     */
    public static void getHelp(Interp ip, TclObject[] av, int i)
    {
        if (i < av.length)
        {
            String event = av[i].toString().toLowerCase();
            if (event.equals("testcompleted"))
            {
                ip.setResult(USAGE_TEST_COMPLETED);
                return;
            }
            else if (event.equals("teststatechanged"))
            {
                ip.setResult(USAGE_TEST_STATE);
                return;
            }
            else if (event.equals("intervaloccurred"))
            {
                ip.setResult(USAGE_INTERVAL_OCCURRED);
                return;
            }
            else if (event.equals("testcasestatechanged"))
            {
                ip.setResult(USAGE_TEST_CASE_STATE);
                return;
            }
        }
        ip.setResult(USAGE);
    }
}
