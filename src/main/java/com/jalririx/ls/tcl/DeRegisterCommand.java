/*
 * Implements a Tcl deregister command that removes a callback from a test session, picking the
 * callback key from a case-insensitive event name. Every event needs "-TestSession HANDLE" at
 * positions 2 and 3, which getTestSession resolves. The test-case event also needs "-ts N -tc M"
 * at positions 4 to 7. getHelp returns the event-specific usage text, or the general text when the
 * event is missing or unknown.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.common.TclAccess;
import com.sseworks.sp.common.TclUtil;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

/**
 * Supports the "deregister" command for cancelling event handling on the client
 */
public final class DeRegisterCommand  extends BaseCommand 
{

	public static final String USAGE =
		"Usage: deregister EVENT [[ ATTRIBUTE VALUE] [...]]\n" +
		"Deregisters the callback for the given event\n\n" +
		"Events: IntervalOccurred, TestCompleted, TestStateChanged, TestCaseStateChanged\n\n" +
		"Try ls::help deregister [EVENT] for information about specific events";

	public static final String USAGE_TEST_COMPLETED =
		"Usage: deregister TestCompleted -TestSession TEST_SESSION_HANDLE\n" +
		"Deregisters the callback that is called when the test completes";

	public static final String USAGE_TEST_STATE =
		"Usage: deregister TestStateChanged -TestSession TEST_SESSION_HANDLE\n" +
		"Deregisters the callback that is called when the test state changes";

	public static final String USAGE_INTERVAL_OCCURRED =
		"Usage: deregister IntervalOccurred -TestSession TEST_SESSION_HANDLE\n" +
		"Deregisters the callback that is called when the report interval occurred";

	public static final String USAGE_TEST_CASE_STATE =
		"Usage: deregister TestCaseStateChanged -TestSession TEST_SESSION_HANDLE \\\n" +
		"       -ts TS_INDEX -tc TC_INDEX\n" +
		"Deregisters the callback that is called when the test case state changes";
	

	/**
	 * The command execution method, implemented by derived command classes
	 * @param interp the Tcl interpreter
	 * @param objv array of TclObjects with the command parameters
	 * @throws TclException
	 */
	@Override
	protected final void cmd(Interp interp, TclObject[] objv) throws TclException
	{
		// Passed as a list
		// objv[0] = deregister

		if (objv.length < 3)
		{
			throw TclUtil.InvalidArguments(USAGE);
		}

		// Lowercasing makes event names case-insensitive. The unknown-event error therefore shows
		// the lowercased name.
		String event = objv[1].toString().toLowerCase();
		if (event.equals("testcompleted"))
		{
			TestSession testSession = getTestSession(objv, USAGE_TEST_COMPLETED);
			// Each event maps to a fixed callback key string, which is passed to
			// deregisterCallback.
			testSession.deregisterCallback("testcomplete");
			interp.setResult("");
			return;
		}

		if (event.equals("teststatechanged"))
		{
			TestSession testSession = getTestSession(objv, USAGE_TEST_STATE);
			testSession.deregisterCallback("os");
			interp.setResult("");
			return;
		}

		if (event.equals("intervaloccurred"))
		{
			TestSession testSession = getTestSession(objv, USAGE_INTERVAL_OCCURRED);
			testSession.deregisterCallback("interval");
			interp.setResult("");
			return;
		}
		
		if (event.equals("testcasestatechanged"))
		{
			TestSession testSession = getTestSession(objv, USAGE_TEST_CASE_STATE);
			int tsIndex = -1, tcIndex = -1;
			// All eight words are required, in a fixed order with -ts before -tc. For example,
			// "deregister TestCaseStateChanged -TestSession h -ts 0 -tc 2" removes key "ts0::tc2".
			if (objv.length > 7)
			{
				// A non-numeric index is swallowed and leaves -1. A wrong flag also leaves -1.
				// Either way the check below reports invalid arguments, as it does for negative
				// values.
				try
				{
					if ("-ts".equals(objv[4].toString().toLowerCase()))
					{
						tsIndex = Integer.parseInt(objv[5].toString());
					}
					if ("-tc".equals(objv[6].toString().toLowerCase()))
					{
						tcIndex = Integer.parseInt(objv[7].toString());
					}
				}
				catch (Exception ex)
				{
				}
			}
			if (tsIndex < 0 || tcIndex < 0)
			{
				throw TclUtil.InvalidArguments(USAGE_TEST_CASE_STATE);
			}
			testSession.deregisterCallback("ts" + tsIndex + "::tc" + tcIndex);
			interp.setResult("");
			return;
		}
		throw TclUtil.GenericException("Unknown event: " + event);
	}

	private static TestSession getTestSession(TclObject[] objv, String usageMsg) throws TclException
	{
		TestSession testSession = null;
		// The flag is matched case-insensitively. The handle must resolve to a TestSession,
		// otherwise the error carries the event-specific usage text.
		if (objv.length >= 4 && "-testsession".equalsIgnoreCase(objv[2].toString()))
		{
			TclAccess access = TclUtil.GetHandle(objv[3].toString());
			if (access == null || !(access instanceof TestSession)) {
				throw TclUtil.InvalidArguments("Invalid TEST_SESSION_HANDLE, " + usageMsg);
			}
			testSession = (TestSession)access;
		}
		else
		{
			throw TclUtil.InvalidArguments(usageMsg);
		}
		return testSession;
	}
	
	public static void getHelp(Interp interp, TclObject[] args, int pos)
	{
		// pos is the index of the event name within args.
		if (pos < args.length)
		{
			String event = args[pos].toString().toLowerCase();
			if (event.equals("testcompleted")) {
				interp.setResult(USAGE_TEST_COMPLETED);
				return;
			}
			if (event.equals("teststatechanged")) {
				interp.setResult(USAGE_TEST_STATE);
				return;
			}
			if (event.equals("intervaloccurred")) {
				interp.setResult(USAGE_INTERVAL_OCCURRED);
				return;
			}
			if (event.equals("testcasestatechanged")) {
				interp.setResult(USAGE_TEST_CASE_STATE);
				return;
			}
		}
		interp.setResult(USAGE);
	}
}
