/*
 * Tcl command that returns the progress history of the most recently constructed TclLoggedAction,
 * whether that action has finished or not. It returns an empty result when no action has been
 * created.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.common.TclUtil;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

/**
 * Show progress for the last action performed
 */
class ShowLastCommandDetails extends BaseCommand
{
	public static final String USAGE_SHOW_LAST = "--Shows the details of the last command that required communication with the TAS" + "\n"
		+ "\n"
		+ "Usage: perform ShowLastCommandDetails" + "\n";

	ShowLastCommandDetails()
	{
		requiresLogin = false;
	}

	@Override
	protected void cmd(Interp interp, TclObject[] objv) throws TclException
	{
		// 0        1
		//perform ShowLastCommandDetails
		if (objv.length < 2)
		{
			throw TclUtil.InvalidArguments(USAGE_SHOW_LAST);
		}
		// Only the progress lines are returned here, without the action name or the success or
		// error line that the ten-command history adds.
		TclLoggedAction action = TclLoggedAction.GetLastCommand();
		if (action != null)
		{
			interp.setResult(action.getProgressHistory());
		}
		else
		{
			// When nothing has run yet, the result is an empty string rather than an error.
			interp.setResult("");
		}
	}

	@Override
	public boolean getHelp(Interp interp, int objc, TclObject[] objv)
	{
		interp.setResult(USAGE_SHOW_LAST);
		return true;
	}
}
