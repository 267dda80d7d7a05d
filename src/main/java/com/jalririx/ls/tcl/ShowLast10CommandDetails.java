/*
 * Tcl command that returns the name, progress log and result of each action still held in
 * TclLoggedAction's ten-slot history, oldest first. It reads only static state in this process and
 * sends nothing to the server.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.common.TclUtil;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

/**
 * Show progress history for the last actions performed
 */
class ShowLast10CommandDetails extends BaseCommand
{
	public static final String USAGE = "--Shows the details of the last 10 commands that required communication with the TAS" + "\n"
		+ "\n"
		+ "Usage: perform ShowLast10CommandDetails" + "\n";

	public ShowLast10CommandDetails()
	{
		requiresLogin = false;
	}

	@Override
	protected void cmd(Interp interp, TclObject[] objv) throws TclException
	{
		// 0        1
		//perform ShowLast10CommandDetails
		if (objv.length < 2)
		{
			throw TclUtil.InvalidArguments(USAGE);
		}

		interp.setResult(TclLoggedAction.GetHistory());
	}

	@Override
	public boolean getHelp(Interp interp, int objc, TclObject[] objv)
	{
		interp.setResult(USAGE);
		return true;
	}
}
