/*
 * Each test builds a test session with mk in a new interp logged in as admin, then runs it on the
 * TAS. It follows the run through Tcl callbacks registered with ls::register, which write to
 * global variables. waitfor blocks in vwait, which processes Tcl events so the callbacks can fire.
 * It returns the global's value, or "timeout" once the 20 s after timer fires. The tests check
 * states, result files, criteria, logs and the refusals of bad calls.
 */
package com.jalririx.ls.tcl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Test sessions built from library test cases, run, watched, stopped and aborted on the stand-in; event callbacks. */
class TestSessionRunTest extends TclScript.LoggedIn
{
	/** mk NAME SECS: a session on test servers 1 and 2 with three library test cases that run SECS seconds each. */
	private static final String MK = "proc mk {name secs} {\n"
			+ " set s [session $name {1 {{Basic Sessions} {Basic Data Transfer}} 2 {{Basic Sessions}}} -Library -3]\n"
			+ " foreach tc {TsGroup(0).Scripts(0) TsGroup(0).Scripts(1) TsGroup(1).Scripts(0)} { ls::config $s.$tc -Duration_Secs $secs }\n"
			+ " ls::create Step -under $s\n"
			+ " ls::create Step -under $s -TcIndex 1 -DelaySec 1\n"
			+ " ls::create Step -under $s -TsIndex 1 -TcIndex 0\n"
			+ " return $s\n"
			+ "}\n"
			+ "proc waitfor {var} { set id [after 20000 [list set ::$var timeout]]; vwait ::$var; after cancel $id; set ::$var }\n";

	@BeforeEach
	void procs() throws Exception
	{
		tcl.eval(MK);
	}

	@Test
	void runReportsStatesIntervalsCriteriaAndResultFiles() throws Exception
	{
		// The three test cases each run 2 s: two on ts index 0 and one on ts index 1.
		tcl.eval("set s [mk Run1 2]");
		// The first criterion is limited to ts 0 tc 0 and passes; the session-wide threshold of
		// 1000 fails, so CriteriaStatus becomes FAILED.
		tcl.eval("ls::create Criterion -under $s -Ts 0 -Tc 0 -Tab {Test Summary} -Measurement Attempts -Condition >= -Value 1\n"
				+ "ls::create Criterion -under $s -Tab {Test Summary} -Measurement Attempts -Condition > -Value 1000");
		tcl.eval("set r1states {}; set r1intervals 0; set r1tcStates {}\n"
				+ "proc r1os {state log} { lappend ::r1states $state }\n"
				+ "proc r1iv {i n} { set ::r1intervals $n }\n"
				+ "proc r1tcs {ts tc state} { lappend ::r1tcStates $ts/$tc/$state }\n"
				+ "proc r1done {state} { set ::r1done $state }\n"
				+ "ls::register TestStateChanged -TestSession $s r1os\n"
				+ "ls::register IntervalOccurred -TestSession $s r1iv\n"
				+ "ls::register TestCaseStateChanged -TestSession $s -ts 0 -tc 1 r1tcs\n"
				+ "ls::register TestCompleted -TestSession $s r1done");
		// Run returns straight away with an empty result, and the session reports running right
		// after.
		assertEquals("", tcl.eval("ls::perform Run -TestSession $s"));
		assertEquals("true", tcl.eval("ls::get $s -IsRunning"));
		assertTrue(Integer.parseInt(tcl.eval("ls::get $s -RunId")) > 0);
		// Start on a session that is already running is refused.
		assertEquals("This TestSession is already running", tcl.error("ls::perform Start -TestSession $s"));

		assertEquals("COMPLETE", tcl.eval("waitfor r1done"));
		// Every state change reaches the callback, in order.
		assertEquals("STARTING RUNNING STOPPING COMPLETE", tcl.eval("set r1states"));
		assertEquals("COMPLETE", tcl.eval("ls::get $s -TestStateOrStep"));
		assertEquals("false", tcl.eval("ls::get $s -IsRunning"));
		assertEquals("0/1/RUNNING 0/1/COMPLETE", tcl.eval("set r1tcStates"));
		// r1iv keeps only its last n argument, which must reach at least 2 in the 2 s run.
		assertTrue(Integer.parseInt(tcl.eval("set r1intervals")) >= 2);
		String r = tcl.eval("ls::get $s -RunId");
		// There is one result file per test case, named test case_ts<i>tc<j>_R<run id>.csv, in
		// group order.
		assertEquals("{Basic Sessions_ts0tc0_R" + r + ".csv} {Basic Data Transfer_ts0tc1_R" + r + ".csv} {Basic Sessions_ts1tc0_R" + r + ".csv}",
				tcl.eval("ls::get $s -ResultFilesList"));
		// The flag is true on the first read and false on the second, so reading it clears it.
		assertEquals("true false", tcl.eval("list [ls::get $s -ResultFilesUpdated] [ls::get $s -ResultFilesUpdated]"));
		// the summed attempts (200 from Rate_Per_Sec 100 for 2 s and 2 + 2 at 1 a second) do not pass 1000
		assertEquals("FAILED", tcl.eval("ls::get $s -CriteriaStatus"));
		assertEquals("false", tcl.eval("ls::get $s -HasError"));
		String logs = tcl.eval("ls::get $s -Logs");
		assertTrue(logs.contains("tc_state: ts1::tc0:RUNNING"), logs);
		assertTrue(logs.contains("criteria[0]:PASSED:1") && logs.contains("criteria[1]:FAILED:1"), logs);
		assertTrue(logs.contains("log: Step 1: ts0::tc1 Basic Data Transfer started"), logs);
		assertTrue(tcl.eval("ls::get $s -UnViewedRunLogs").contains("state: COMPLETE"));
	}

	@Test
	void stopAtWaitStepAndAbortByRunId() throws Exception
	{
		// The extra Step with TsIndex and TcIndex of -1 is a wait step; it is the fourth step,
		// reported as Step3_Waiting, so steps count from 0.
		tcl.eval("set s [mk Stop1 60]; ls::create Step -under $s -TsIndex -1 -TcIndex -1\n"
				+ "proc s2done {state} { set ::s2done $state }\n"
				+ "ls::register TestCompleted -TestSession $s s2done");
		assertEquals("", tcl.eval("ls::perform Start -TestSession $s -AnyTsVersion"));
		// Polls for up to 20 s while Tcl events keep running.
		tcl.eval("until {[ls::get $s -IsWaiting]} 20");
		assertEquals("true Step3_Waiting", tcl.eval("list [ls::get $s -IsWaiting] [ls::get $s -TestStateOrStep]"));
		assertEquals("", tcl.eval("ls::perform Stop -TestSession $s"));
		// Stop ends the run with COMPLETE, and all three result files are still written.
		assertEquals("COMPLETE", tcl.eval("waitfor s2done"));
		assertEquals("false false", tcl.eval("list [ls::get $s -IsRunning] [ls::get $s -IsWaiting]"));
		assertEquals(3, Integer.parseInt(tcl.eval("llength [ls::get $s -ResultFilesList]")));
		String run = tcl.eval("ls::get $s -RunId");
		// Run-id errors carry a numeric status before the colon: 409 for a finished run, 404 for
		// an unknown one.
		assertEquals("409:Run " + run + " is not running", tcl.error("ls::perform Stop -RunId " + run));

		tcl.eval("set a [mk Abort1 60]; proc a2done {state} { set ::a2done $state }; ls::register TestCompleted -TestSession $a a2done");
		assertEquals("", tcl.eval("ls::perform Run -TestSession $a"));
		assertEquals("", tcl.eval("ls::perform Abort -RunId [ls::get $a -RunId]"));
		// Abort ends with COMPLETE_ERROR, leaves no result files and logs the test cases as
		// ABORTED.
		assertEquals("COMPLETE_ERROR", tcl.eval("waitfor a2done"));
		assertEquals("", tcl.eval("ls::get $a -ResultFilesList"));
		assertTrue(tcl.eval("ls::get $a -Logs").contains("tc_state: ts0::tc0:ABORTED"));
		assertEquals("404:Run 9999 not found", tcl.error("ls::perform Abort -RunId 9999"));
		// Without -TestSession or -RunId, the usage shared by Stop and Abort comes back.
		assertTrue(tcl.error("ls::perform Stop").contains("Usage: perform [Stop|Abort]"));
	}

	@Test
	void helpersAndRunRefusals() throws Exception
	{
		tcl.eval("set s [mk Helpers 1]");
		assertEquals("", tcl.eval("ls::perform GenerateProcessAssignments -TestSession $s"));
		// one process without a multi-process licence: every test case gets index 0; an edited index is kept
		String both = "list [ls::get $s.TsProcessAssignments(0).TcGroup(0) -ProcessIndex] [ls::get $s.TsProcessAssignments(0).TcGroup(1) -ProcessIndex]";
		assertEquals("0 0", tcl.eval(both));
		// These edits must survive the next GenerateProcessAssignments, which gives "0 1 1".
		tcl.eval("ls::config $s.TsProcessAssignments(0).TcGroup(1) -ProcessIndex 1; ls::config $s.TsProcessAssignments(1).TcGroup(0) -ProcessIndex 1");
		assertEquals("", tcl.eval("ls::perform GenerateProcessAssignments -TestSession $s"));
		assertEquals("0 1 1", tcl.eval(both + " [ls::get $s.TsProcessAssignments(1).TcGroup(0) -ProcessIndex]"));
		assertEquals("", tcl.eval("ls::perform GeneratePortCaptureConfiguration -TestSession $s"));
		// RefreshCriteria takes the session handle directly, without -TestSession.
		assertEquals("", tcl.eval("ls::perform RefreshCriteria $s"));
		assertTrue(tcl.error("ls::perform RefreshCriteria nosuch").startsWith("Invalid TEST_SESSION_HANDLE, "));
		assertTrue(tcl.error("ls::perform GenerateProcessAssignments").contains("Usage: perform GenerateProcessAssignments"));
		assertTrue(tcl.error("ls::perform Run -TestSession $s -Force").contains("Usage: perform Run"));
		assertTrue(tcl.error("ls::perform Run -TestSession nosuch").startsWith("Invalid TEST_SESSION_HANDLE, "));

		// ts3 is not at the TAS's default test-server version: refused unless -AnyTsVersion
		tcl.eval("set v [session Helpers3 {3 {{Basic Sessions}}}]; ls::config $v.TsGroup(0).Scripts(0) -Duration_Secs 1; ls::create Step -under $v");
		assertEquals("One or more of the test servers are not the default version... ts3 is at 16.0.2, not 16.1.0", tcl.error("ls::perform Run -TestSession $v"));
		// -AnyTsVersion lifts the version check, and the run starts.
		assertEquals("true", tcl.eval("ls::perform Run -TestSession $v -AnyTsVersion; ls::get $v -IsRunning"));

		// A group with no test cases fails validation, so Run is refused and HasError is set.
		tcl.eval("ls::create TsGroup -under $s -TsId 3");
		assertEquals("Test failed validation, has errors or warnings", tcl.error("ls::perform Run -TestSession $s"));
		assertEquals("true false", tcl.eval("list [ls::get $s -HasError] [ls::get $s -IsRunning]"));
		assertTrue(tcl.eval("ls::get $s -ErrorsAndWarnings").contains("TsGroup(2):No test cases in the group"));
	}

	@Test
	void callbacksAreCheckedAndDeregistered() throws Exception
	{
		tcl.eval("set s [mk Calls 1]; set c3states {}\n"
				+ "proc c3os {state log} { lappend ::c3states $state }\n"
				+ "proc two {a b} {}; proc tcs {ts tc state} {}\n"
				+ "proc c3done {state} { set ::c3done $state }");
		// A callback name containing ";" is refused before its arguments are checked.
		assertTrue(tcl.error("ls::register TestCompleted -TestSession $s {bad;callback}").startsWith("Invalid CALLBACK, "));
		assertEquals("Invalid callback for TestCompleted, must have 1 arg(s)", tcl.error("ls::register TestCompleted -TestSession $s two"));
		// The unknown event is echoed in lower case.
		assertEquals("Unknown event: nosuch", tcl.error("ls::register NoSuch -TestSession $s c3done"));
		// TestCaseStateChanged needs -ts and -tc to pick its test case.
		assertTrue(tcl.error("ls::register TestCaseStateChanged -TestSession $s tcs").contains("-ts"));
		assertTrue(tcl.error("ls::deregister TestStateChanged -TestSession nosuch").startsWith("Invalid TEST_SESSION_HANDLE, "));
		tcl.eval("ls::register TestStateChanged -TestSession $s c3os; ls::register TestCompleted -TestSession $s c3done\n"
				+ "ls::deregister TestStateChanged -TestSession $s");
		assertEquals("", tcl.eval("ls::perform Run -TestSession $s"));
		assertEquals("COMPLETE", tcl.eval("waitfor c3done"));
		// After deregistering, the TestStateChanged proc never runs, while TestCompleted still
		// fires.
		assertEquals("", tcl.eval("set c3states"));
	}
}
