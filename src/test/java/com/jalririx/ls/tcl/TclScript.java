package com.jalririx.ls.tcl;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import tas.TasServer;
import tcl.lang.Interp;
import tcl.lang.TclException;

/**
 * Runs Tcl as a user's script does: a JTcl interp that loads the extension with java::load, and the
 * stand-in TAS started in-process on a free port.
 */
class TclScript
{
	/**
	 * until COND ?SECS?: polls COND in the caller's scope every 0.1 s, running Tcl events, for up to SECS (10) s;
	 * returns 1 once it holds, errors when it never does. session NAME GROUPS ?-ATTR VALUE ...?: a TestSession with
	 * those attributes and, for each TS_ID {TC_NAME ...} pair of GROUPS, a TsGroup holding those Basic library test cases.
	 */
	private static final String PROCS = "proc until {cond {secs 10}} {\n"
			+ " for {set i 0} {1} {incr i} {\n"
			+ "  if {[uplevel 1 [list expr $cond]]} { return 1 }\n"
			+ "  if {$i >= $secs * 10} { error \"timed out: $cond\" }\n"
			+ "  ls::sleep 0.1\n"
			+ " }\n"
			+ "}\n"
			+ "proc session {name groups args} {\n"
			+ " set s [eval [list ls::create TestSession -Name $name] $args]\n"
			+ " set i 0\n"
			+ " foreach {tsId names} $groups {\n"
			+ "  ls::create TsGroup -under $s -TsId $tsId\n"
			+ "  foreach n $names { $s addTestCase $i -3 $n }\n"
			+ "  incr i\n"
			+ " }\n"
			+ " return $s\n"
			+ "}\n";

	private static TasServer tas;
	final Interp interp = new Interp();

	TclScript() throws TclException
	{
		interp.eval("package require java; java::load com.jalririx.ls.tcl.LsExtension");
		interp.eval(PROCS);
	}

	/** Base of the test classes whose every test runs in a new script logged in as admin; logs out after each. */
	abstract static class LoggedIn
	{
		TclScript tcl;

		@BeforeEach
		void login() throws Exception
		{
			tcl = new TclScript();
			tcl.login();
		}

		@AfterEach
		void logout() throws Exception
		{
			tcl.eval("ls::logout");
		}
	}

	static synchronized TasServer tas() throws Exception
	{
		if (tas == null)
		{
			tas = new TasServer(0, 0);
			tas.start();
		}
		return tas;
	}

	String eval(String script) throws TclException
	{
		interp.eval(script);
		return interp.getResult().toString();
	}

	/** The error message of a script that must fail. */
	String error(String script)
	{
		try
		{
			interp.eval(script);
		}
		catch (TclException e)
		{
			return interp.getResult().toString();
		}
		throw new AssertionError("No error from: " + script);
	}

	String login(String user, String password) throws Exception
	{
		return eval("ls::login 127.0.0.1 " + user + " " + password + " " + tas().getPort());
	}

	String login() throws Exception
	{
		return login("admin", "admin");
	}
}
