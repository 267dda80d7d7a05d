/*
 * Sets up the ls package in a Tcl interpreter: init wires TclUtil and the shared Client, creates
 * the ::ls namespace, registers one command per usage line and publishes the log levels as ::ls
 * variables. Each usage line's word before its colon goes to newCommand, which builds a fresh
 * command object. A word with no case there aborts init with an error, so the usage text and the
 * switch must stay in step.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.common.TclUtil;

import tcl.lang.Command;
import tcl.lang.Extension;
import tcl.lang.Interp;
import tcl.lang.TCL;
import tcl.lang.TclException;
import tcl.lang.TclInteger;

/**
 * The package start, loaded with "java::load com.jalririx.ls.tcl.LsExtension": hands the interp to
 * TclUtil, creates the Client and registers ls::WORD for each command of HelpCommand.USAGE_COMMANDS.
 */
public class LsExtension extends Extension
{
	@Override
	public void init(Interp interp) throws TclException
	{
		TclUtil.SetInterp(interp);
		// ApiOptions routes the TclUtil log; it is built first so every message goes through it.
		ApiOptions.GetInstance();
		if (Client.GetInstance() == null)
		{
			new Client();
		}
		// Creates ::ls so the commands and level variables below have a namespace to live in.
		interp.eval("namespace eval ::ls {}");
		for (String line : HelpCommand.USAGE_COMMANDS.split("\n"))
		{
			// Every usage line needs a colon, and the command word is the trimmed text before it;
			// for example "sleep: ..." registers ::ls::sleep.
			String word = line.substring(0, line.indexOf(':')).trim();
			interp.createCommand("::ls::" + word, newCommand(word));
		}
		setLevel(interp, "LOG_DEBUG", TclUtil.LOG_DEBUG);
		setLevel(interp, "LOG_INFO", TclUtil.LOG_INFO);
		setLevel(interp, "LOG_MAJOR", TclUtil.LOG_MAJOR);
		setLevel(interp, "LOG_ERROR", TclUtil.LOG_ERROR);
		setLevel(interp, "LOG_FATAL", TclUtil.LOG_FATAL);
		setLevel(interp, "LOG_IMPORTANT", TclUtil.LOG_IMPORTANT);
		setLevel(interp, "LOG_SILENT", TclUtil.LOG_SILENT);
	}

	private static void setLevel(Interp interp, String name, int level) throws TclException
	{
		// Scripts read these levels as, for example, $::ls::LOG_DEBUG, and LogCommand accepts them
		// as LOG_LEVEL.
		interp.setVar("::ls::" + name, TclInteger.newInstance(level), TCL.GLOBAL_ONLY);
	}

	private static Command newCommand(String word) throws TclException
	{
		switch (word)
		{
			case "config": return new ConfigCommand();
			case "create": return new CreateCommand();
			case "delete": return new DeleteCommand();
			case "deregister": return new DeRegisterCommand();
			case "disconnect": return new DisconnectCommand();
			case "get": return new GetCommand();
			case "help": return new HelpCommand();
			case "log": return new LogCommand();
			case "login": return new LoginCommand();
			case "logout": return new LogoutCommand();
			case "perform": return new PerformCommand();
			case "query": return new QueryCommand();
			case "reconnect": return new ReconnectCommand();
			case "retrieve": return new RetrieveCommand();
			case "register": return new RegisterCommand();
			case "save": return new SaveCommand();
			case "sleep": return new SleepCommand();
			// An unmatched word ends init here, leaving only the commands registered before it.
			default: throw TclUtil.GenericException("No command for ls::" + word);
		}
	}
}
