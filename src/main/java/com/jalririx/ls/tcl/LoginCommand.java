package com.jalririx.ls.tcl;

import com.sseworks.sp.common.TclUtil;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

/**
 * ls::login TAS_IP USERNAME PASSWORD [PORT]: logs the Client in; a failure reason
 * becomes the command's error, the login warnings its result.
 */
public final class LoginCommand extends BaseCommand
{
	public LoginCommand()
	{
		// Logging in needs no earlier login.
		requiresLogin = false;
	}

	@Override
	protected final void cmd(Interp interp, TclObject[] argv) throws TclException
	{
		if (argv.length != 4 && argv.length != 5)
		{
			throw TclUtil.InvalidArguments(HelpCommand.USAGE_LOGIN);
		}
		Client client = Client.GetInstance() != null ? Client.GetInstance() : new Client();
		String port = argv.length == 5 ? argv[4].toString() : null;
		String error = client.login(argv[2].toString(), argv[3].toString(), argv[1].toString(), port);
		if (error != null)
		{
			throw TclUtil.GenericException(error);
		}
		interp.setResult(client.getWarnings());
	}
}
