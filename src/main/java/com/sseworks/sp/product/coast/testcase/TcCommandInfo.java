package com.sseworks.sp.product.coast.testcase;

import java.util.ArrayList;

import tcl.lang.TclException;
import tcl.lang.TclList;
import tcl.lang.TclObject;
import tcl.lang.TclString;

/**
 * An on-demand test-case command: its name and arguments, args[0] being the operation
 * ("op=OPERATION" or OPERATION). Declared by a launcher, or built from a user's request.
 */
public class TcCommandInfo
{
	public String name;
	public String[] args;
	/** Whether the command applies to all subscribers. */
	public boolean allSubs;

	public TcCommandInfo(String name, String[] args)
	{
		this.name = name;
		this.args = args == null ? new String[0] : args;
	}

	/** The operation of args[0] without an "op=" prefix, or null without arguments. */
	private String getOperation()
	{
		if (args.length == 0) { return null; }
		return args[0].startsWith("op") ? args[0].substring(3) : args[0];
	}

	/** The printable signature: the name followed by the arguments. */
	public String getUsage()
	{
		return args.length == 0 ? name : name + " " + argsToTclString();
	}

	public String argsToTclString()
	{
		return ArgsToTclString(args);
	}

	/** Whether this command's arguments cover at least the n arguments a declaration requires. */
	public boolean isMinimumNumberOfNameValuePairs(int n)
	{
		return args.length >= n;
	}

	/** The declared commands with this name and operation. */
	public static ArrayList<TcCommandInfo> FindCommands(TcCommandInfo[] cmds, String name, String operation)
	{
		ArrayList<TcCommandInfo> found = new ArrayList<TcCommandInfo>();
		for (TcCommandInfo c : cmds)
		{
			if (c != null && c.name.equals(name) && operation != null && operation.equals(c.getOperation()))
			{
				found.add(c);
			}
		}
		return found;
	}

	/** The arguments as one Tcl list. */
	public static String ArgsToTclString(String[] args)
	{
		if (args == null) { return ""; }
		try
		{
			TclObject list = TclList.newInstance();
			for (String a : args)
			{
				TclList.append(null, list, TclString.newInstance(a == null ? "" : a));
			}
			return list.toString();
		}
		catch (TclException e)
		{
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
