/*
 * Waits while keeping the Tcl event queue running. Each pass runs one pending event without
 * blocking, and only when none was ready does it nap briefly, until a deadline on the nanoTime
 * clock passes.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.common.TclUtil;

import tcl.lang.Interp;
import tcl.lang.Notifier;
import tcl.lang.TCL;
import tcl.lang.TclDouble;
import tcl.lang.TclException;
import tcl.lang.TclObject;

/**
 * ls::sleep SECONDS: waits, running the queued Tcl events (registered callbacks) meanwhile.
 */
public final class SleepCommand extends BaseCommand
{
	public SleepCommand()
	{
		requiresLogin = false;
	}

	@Override
	protected final void cmd(Interp interp, TclObject[] argv) throws TclException
	{
		if (argv.length != 2)
		{
			throw TclUtil.InvalidArguments(HelpCommand.USAGE_SLEEP);
		}
		double seconds;
		try
		{
			// Accepts any Tcl double, such as 0.5; a parse failure is rethrown with the usage
			// text.
			seconds = TclDouble.get(null, argv[1]);
		}
		catch (TclException e)
		{
			throw TclUtil.InvalidArguments("Invalid SECONDS: " + argv[1] + "\n" + HelpCommand.USAGE_SLEEP);
		}
		if (seconds < 0)
		{
			throw TclUtil.InvalidArguments("Invalid SECONDS: " + argv[1] + "\n" + HelpCommand.USAGE_SLEEP);
		}
		Notifier notifier = interp.getNotifier();
		// For example, 1.5 seconds puts the deadline 1.5e9 ns ahead, and 0 skips the loop
		// entirely.
		long end = System.nanoTime() + (long) (seconds * 1e9);
		try
		{
			for (long left = end - System.nanoTime(); left > 0; left = end - System.nanoTime())
			{
				if (notifier.doOneEvent(TCL.ALL_EVENTS | TCL.DONT_WAIT) == 0)
				{
					// Naps are capped at 20 ms so events are not held back, and kept at least 1 ms
					// so a sub-millisecond remainder does not spin; 5.3 ms left gives a 5 ms nap.
					Thread.sleep(Math.max(1, Math.min(20, left / 1000000)));
				}
			}
		}
		catch (InterruptedException e)
		{
			// Restores the interrupt flag for callers before reporting the failure.
			Thread.currentThread().interrupt();
			throw TclUtil.GenericException("Sleep interrupted");
		}
		// Callbacks that ran meanwhile may have left a result.
		interp.setResult("");
	}
}
