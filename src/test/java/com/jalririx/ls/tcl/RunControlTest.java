/*
 * Drives the Tcl command layer through the logged-in interpreter `tcl` and checks control of a
 * running test session. Before each test, `procs` defines the Tcl proc `run`, and each test calls
 * it to get a session paused in its wait step. The tests then issue perform, register, disconnect
 * and reconnect commands. `tcl.eval` returns a command's result and `tcl.error` returns the
 * message of a failing command. Each test ends its run with Abort or Stop, so no test leaves a
 * session running.
 */
package com.jalririx.ls.tcl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A running test on the stand-in: continue, update, on-demand and test-case commands, disconnect and reconnect. */
class RunControlTest extends TclScript.LoggedIn
{
	/**
	 * run NAME: runs a session on test server 1 with two library test cases (ts0::tc0 starts, a wait step, then
	 * ts0::tc1) and waits until it waits.
	 */
	private static final String PROCS = "proc run {name} {\n"
			+ " set s [session $name {1 {{Basic Sessions} {Basic Data Transfer}}} -Library -3]\n"
			+ " ls::create Step -under $s\n"
			+ " ls::create Step -under $s -TsIndex -1 -TcIndex -1\n"
			+ " ls::create Step -under $s -TcIndex 1\n"
			+ " ls::perform Run -TestSession $s\n"
			+ " until {[ls::get $s -IsWaiting]}\n"
			+ " return $s\n"
			+ "}\n";

	/**
	 * Runs before every test because each test calls `run` and needs the proc to exist in the
	 * interpreter.
	 */
	@BeforeEach
	void procs() throws Exception
	{
		tcl.eval(PROCS);
	}

	@Test
	void continueEndsTheWaitStep() throws Exception
	{
		tcl.eval("set s [run Continue1]");
		assertEquals("Step1_Waiting", tcl.eval("ls::get $s -TestStateOrStep"));
		// Continue returns an empty result, and the state then leaves Step1_Waiting for RUNNING.
		assertEquals("", tcl.eval("ls::perform Continue -TestSession $s"));
		tcl.eval("until {[ls::get $s -TestStateOrStep] eq {RUNNING}}");
		assertEquals("false", tcl.eval("ls::get $s -IsWaiting"));
		// Waiting for ts0::tc1 to log its start makes sure the run is past the wait step before a
		// second Continue is refused.
		tcl.eval("until {[string match {*ts0::tc1 Basic Data Transfer started*} [ls::get $s -Logs]]}");
		assertEquals("Not in Wait step", tcl.error("ls::perform Continue -TestSession $s"));
		tcl.eval("ls::perform Abort -TestSession $s; until {![ls::get $s -IsRunning]}");
		// Once the run has stopped, the refusal reason changes from the wait step to the completed
		// test.
		assertEquals("Test completed", tcl.error("ls::perform Continue -TestSession $s"));
	}

	@Test
	void updateSetsParametersAndReportsRejectedOnes() throws Exception
	{
		tcl.eval("set s [run Update1]");
		// Updates are slash-separated TS::TC::PARAM=VALUE entries, and an all-valid batch returns
		// an empty result.
		assertEquals("", tcl.eval("ls::perform Update -TestSession $s ts0::tc0::Sessions_Num=20/ts0::tc1::Rate_Per_Sec=5"));
		// In a mixed batch each entry gets its own result, joined by slashes, and the valid entry
		// is still applied, as the logged Sessions_Num=30 shows.
		assertEquals("OK/Unknown parameter Nope in ts0::tc1",
				tcl.error("ls::perform Update -TestSession $s ts0::tc0::Sessions_Num=30/ts0::tc1::Nope=5"));
		// With -unchecked an unknown parameter is passed through and logged, and -RunId addresses
		// the run like -TestSession does.
		assertEquals("", tcl.eval("ls::perform Update -unchecked -RunId [ls::get $s -RunId] ts0::tc1::Nope=6"));
		// Even with -unchecked, an unknown test case is refused.
		assertEquals("No test case ts0::tc2", tcl.error("ls::perform Update -unchecked -TestSession $s ts0::tc2::Rate_Per_Sec=1"));
		assertEquals(PerformCommandTestSession.USAGE_UPDATE, tcl.error("ls::perform Update -TestSession $s"));
		// Waiting for the last update's log line ensures that all four update lines are present,
		// in order, before the logs are read.
		tcl.eval("until {[string match {*ts0::tc1::Nope=6*} [ls::get $s -Logs]]}");
		String logs = tcl.eval("ls::get $s -Logs");
		assertTrue(logs.contains("log: Updated ts0::tc0::Sessions_Num=20\nlog: Updated ts0::tc1::Rate_Per_Sec=5\n"
				+ "log: Updated ts0::tc0::Sessions_Num=30\nlog: Updated ts0::tc1::Nope=6"), logs);
		tcl.eval("ls::perform Abort -TestSession $s");
	}

	@Test
	void onDemandCommandsAreTheLaunchersOnes() throws Exception
	{
		tcl.eval("set s [run Odc1]");
		// The arguments are the test server index 0, the test case index 0, the command name, then
		// its operation string.
		assertEquals("", tcl.eval("ls::perform OnDemandCommand -TestSession $s -LogExecution 0 0 Parameter {op=set Sessions_Num=7}"));
		assertEquals("", tcl.eval("ls::perform ExecuteTcCommand -TestSession $s 0 0 Log {op=write {hello there}}"));
		tcl.eval("until {[string match {*hello there*} [ls::get $s -Logs]]}");
		String logs = tcl.eval("ls::get $s -Logs");
		assertTrue(logs.contains("log: On Demand Command ts0::tc0 Parameter op=set Sessions_Num=7: Sessions_Num set to 7\n"
				+ "log: ts0::tc0: hello there"), logs);

		// This suffix is shared by the errors that list the commands the test case accepts.
		String list = ",\nvalid commands for this test case:\nParameter op=set NAME=VALUE\nLog op=write TEXT\n";
		assertEquals("Command Reset not supported by this test case" + list,
				tcl.error("ls::perform OnDemandCommand -TestSession $s 0 0 Reset {op=all}"));
		assertEquals("Missing On Demand Command" + list, tcl.error("ls::perform OnDemandCommand -TestSession $s 0 1"));
		assertEquals("Command Parameter, with operation set does not support 3 arguments,\nvalid command/operation signatures:\n"
				+ "Parameter op=set NAME=VALUE\n", tcl.error("ls::perform OnDemandCommand -TestSession $s 0 0 Parameter {op=set a=1 b=2}"));
		assertEquals("Command failed: 400:Unknown parameter Nope in ts0::tc0",
				tcl.error("ls::perform OnDemandCommand -TestSession $s 0 0 Parameter {op=set Nope=1}"));
		// ts0::tc1 comes after the wait step, so it is not running yet and the command fails with
		// a 409.
		assertEquals("Command failed: 409:Test case ts0::tc1 is not running",
				tcl.error("ls::perform OnDemandCommand -TestSession $s 0 1 Log {op=write x}"));
		// Index 2 is past the session's two test cases.
		assertEquals("Invalid TC_INDEX, out of range", tcl.error("ls::perform OnDemandCommand -TestSession $s 0 2 Log {op=write x}"));
		assertTrue(tcl.error("ls::perform OnDemandCommand -TestSession $s 0 0 Log op").startsWith("Missing or invalid On Demand Command arguments"));
		tcl.eval("ls::perform Abort -TestSession $s");
	}

	@Test
	void commandTestCaseChangesItsState() throws Exception
	{
		// The registered callback appends each state reported for ts0::tc0 to the global list
		// `states`.
		tcl.eval("set s [run TcCommand1]; set states {}\n"
				+ "proc tcs {ts tc state} { lappend ::states $state }\n"
				+ "ls::register TestCaseStateChanged -TestSession $s -ts 0 -tc 0 tcs");
		assertEquals("", tcl.eval("ls::perform CommandTestCase -TestSession $s 0 0 pauseSequencer"));
		// A second pause fails because the test case is already PAUSED.
		assertEquals("409:Cannot pauseSequencer ts0::tc0, it is PAUSED",
				tcl.error("ls::perform CommandTestCase -RunId [ls::get $s -RunId] 0 0 pauseSequencer"));
		assertEquals("", tcl.eval("ls::perform CommandTestCase -RunId [ls::get $s -RunId] 0 0 continueSequencer"));
		assertEquals("", tcl.eval("ls::perform CommandTestCase -TestSession $s 0 0 stop"));
		// The error names stopWrapper, so stop is sent as that operation.
		assertEquals("409:Cannot stopWrapper ts0::tc0, it is STOPPED",
				tcl.error("ls::perform CommandTestCase -TestSession $s 0 0 stop"));
		assertEquals("404:Test case ts0::tc5 not found", tcl.error("ls::perform CommandTestCase -TestSession $s 0 5 init"));
		assertEquals("Invalid test case command\n" + PerformCommandTestSession.USAGE_COMMAND_TC,
				tcl.error("ls::perform CommandTestCase -TestSession $s 0 0 restart"));
		// The callbacks arrive asynchronously, so the test waits for all three states before
		// comparing them.
		tcl.eval("until {[llength $states] == 3}");
		assertEquals("PAUSED RUNNING STOPPED", tcl.eval("set states"));
		tcl.eval("ls::perform Abort -TestSession $s");
	}

	@Test
	void disconnectedRunGoesOnAndReconnectTakesItBack() throws Exception
	{
		// The run id is saved because the reconnect list is searched by run id.
		tcl.eval("set s [run Reconnect1]; set rid [ls::get $s -RunId]");
		assertEquals("", tcl.eval("ls::disconnect -TestSession $s"));
		// After disconnect the local handle reports not running and COMPLETE.
		assertEquals("false COMPLETE", tcl.eval("list [ls::get $s -IsRunning] [ls::get $s -TestStateOrStep]"));
		// `row` returns the reconnect entry whose first pair holds `rid`, or an empty string if
		// there is none.
		tcl.eval("proc row {rid} { foreach r [ls::reconnect] { if {[lindex $r 0 1] == $rid} { return $r } } }");
		String row = tcl.eval("row $rid");
		// The start time must end in a four-digit year beginning with 20.
		assertTrue(row.matches("\\{RunId \\d+\\} \\{Test Reconnect1\\} \\{StartTime \\{.* 20\\d\\d\\}\\} \\{UsedTestServers ts1\\}"), row);
		assertEquals("Invalid RUN_ID: one", tcl.error("ls::reconnect -RunId one"));
		assertEquals(DisconnectCommand.USAGE, tcl.error("ls::disconnect -TestSession"));

		// Logging out and back in shows that the run outlives the login.
		tcl.eval("ls::logout");
		tcl.login();
		tcl.eval("set r [ls::reconnect -RunId $rid]");
		// Once the run has been taken back, it is no longer offered for reconnect.
		assertEquals("", tcl.eval("row $rid"));
		tcl.eval("until {[ls::get $r -IsWaiting]}");
		assertEquals("Step1_Waiting", tcl.eval("ls::get $r -TestStateOrStep"));
		// `attempts` returns the Attempts measurement of ts0::tc0.
		tcl.eval("proc attempts {s} { foreach m [ls::query measurements $s -ts 0 -tc 0] { if {[lindex $m 1] eq {Attempts}} { return [lindex $m 2] } } }");
		tcl.eval("set a [attempts $r]");
		// A rising Attempts count shows that ts0::tc0 is still running on the reconnected run.
		tcl.eval("until {[attempts $r] > $a}");
		assertEquals("", tcl.eval("ls::perform Continue -TestSession $r"));
		tcl.eval("until {[ls::get $r -TestStateOrStep] eq {RUNNING}}");
		tcl.eval("ls::perform Stop -TestSession $r");
		tcl.eval("until {![ls::get $r -IsRunning]}");
		assertEquals("COMPLETE", tcl.eval("ls::get $r -TestStateOrStep"));
	}
}
