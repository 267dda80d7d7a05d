package com.jalririx.ls.tcl;

import com.sseworks.sp.common.TclUtil;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

/**
 * ls::logout: closes the Client's connection to the TAS.
 */
public final class LogoutCommand extends BaseCommand
{
	public LogoutCommand()
	{
		// Logging out when not logged in is not an error.
		requiresLogin = false;
	}

	@Override
	protected final void cmd(Interp interp, TclObject[] argv) throws TclException
	{
		if (argv.length != 1)
		{
			throw TclUtil.InvalidArguments(HelpCommand.USAGE_LOGOUT);
		}
		if (Client.GetInstance() != null)
		{
			Client.GetInstance().logout();
		}
	}
}
