package com.jalririx.ls.tcl;

import tas.TasServer;
import tcl.lang.Interp;
import tcl.lang.TclException;

/**
 * Runs Tcl as a user's script does: a JTcl interp that loads the extension with java::load, and the
 * stand-in TAS started in-process on a free port.
 */
class TclScript
{
	private static TasServer tas;
	final Interp interp = new Interp();

	TclScript() throws TclException
	{
		interp.eval("package require java; java::load com.jalririx.ls.tcl.LsExtension");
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
