/*
 * A Tcl command whose argument count picks its form: two words log argv[1] at the default level,
 * three take the level from argv[1] and the text from argv[2], and any other count fails with the
 * log usage.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.common.TclUtil;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

/**
 * ls::log [LOG_LEVEL] MSG: writes MSG through the TclUtil log at LOG_LEVEL (default LOG_IMPORTANT).
 */
public final class LogCommand extends BaseCommand
{
	public LogCommand()
	{
		requiresLogin = false;
	}

	@Override
	protected final void cmd(Interp interp, TclObject[] argv) throws TclException
	{
		if (argv.length == 2)
		{
			TclUtil.Log(TclUtil.LOG_IMPORTANT, argv[1].toString());
		}
		else if (argv.length == 3)
		{
			// The parsed level passes through CheckRange with LOG_DEBUG and LOG_SILENT as bounds,
			// and the result is cast back to int.
			int level = (int) TclUtil.CheckRange("LOG_LEVEL", TclUtil.ParseInt(argv[1]), TclUtil.LOG_DEBUG, TclUtil.LOG_SILENT);
			TclUtil.Log(level, argv[2].toString());
		}
		else
		{
			throw TclUtil.InvalidArguments(HelpCommand.USAGE_LOG);
		}
	}
}
