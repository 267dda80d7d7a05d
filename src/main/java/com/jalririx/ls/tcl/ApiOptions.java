/*
 * Holds the process-wide scripting options in one eagerly created instance and exposes them to Tcl
 * as named attributes. Building that instance installs a tee stream as TclUtil's print stream, so
 * the stdout and file logging switches act on what TclUtil prints. Attribute reads and writes
 * match names case-insensitively: single reads return name/value pairs, and getAllAttributes
 * builds the full list. BaseCommand reads the suppress-errors flag and the default success string
 * to decide how failures and empty results are reported.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.common.AttributeKey;
import com.sseworks.sp.common.TclObjectAccess;
import com.sseworks.sp.common.TclUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import tcl.lang.TclException;
import tcl.lang.TclList;
import tcl.lang.TclObject;

public final class ApiOptions extends TclObjectAccess 
{
	/**
	 * Created when the class loads, so the tee stream is installed before any caller can reach
	 * GetInstance.
	 */
	private static ApiOptions instance = new ApiOptions();
	private final StdOutTeeAbleOutputStream teeStream = new StdOutTeeAbleOutputStream();
	private boolean suppressTclExceptions = false;
	private String defaultSuccessString = "";
	
	/**
	 * Stored here with defaults false and port 22; they change only through setAttribute.
	 */
	boolean secureClient = false;
	int sshPort = 22;
	
	public static ApiOptions GetInstance()
	{
		return instance;
	}

	private ApiOptions()
	{
		super("ApiOptions");
		// This is the only place the tee is wired in. Without it, setStdOutLogging and
		// setFileLogging would change a stream nobody writes to.
		TclUtil.setPrintStream(new PrintStream(teeStream));
	}

	public final String dumpMemory()
	{
		// Used is heap allocated minus its free part, and remaining is the maximum heap minus
		// used. With total 256, free 56 and max 1024 (MB), used is 200 and 824 is reported as
		// remaining.
		long usedMem = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
		long availableMem = Runtime.getRuntime().maxMemory() - usedMem;
		return  "Memory: " + availableMem + " remaining, " +
				+ Runtime.getRuntime().totalMemory() + " of " + Runtime.getRuntime().maxMemory() + " allocated, " + 
				Runtime.getRuntime().freeMemory() + " free, ";
	}
	
	public final void setSuppressTclExceptions(boolean suppressErrors)
	{
		suppressTclExceptions = suppressErrors;
	}
	
	public final String getDefaultSuccessString()
	{
		return defaultSuccessString;
	}
	
	public final boolean isSuppressingTclExceptions()
	{
		return suppressTclExceptions;
	}
	
	public final void setStdOutLogging(boolean on)
	{
		this.teeStream.setStdOutStreamOn(on);
	}
	
	public final boolean setFileLogging(String fileName)
	{
		// A null or empty name detaches any tee file and returns false. setAttribute checks the
		// name length so that this case is not reported as an error.
		if(fileName == null || fileName.length() <= 0)
		{
			this.teeStream.setTeeOutput(null, "");
			TclUtil.Log("File logging disabled");
			return false;
		}
		File outputFile = new File(fileName);
		try 
		{
			// Opening truncates an existing file. If it throws, for example because the directory
			// is missing, the catch returns false and the tee keeps its previous output.
			FileOutputStream fileOutputStream = new FileOutputStream(outputFile); 
			this.teeStream.setTeeOutput(fileOutputStream, outputFile.getAbsolutePath());
			TclUtil.Log("File logging to: " + outputFile.getAbsolutePath());
			return true;
		}
		catch (Exception ex)
		{
			TclUtil.Log("Unable to set file logging: " + ex);
		}
        return false;
	}
	
	@Override
	public final TclObject getAllAttributes() throws TclException 
	{
		TclUtil ret = new TclUtil();
		
		ret.add("FileLogging", teeStream.teeName);
		ret.add("JREMemoryUsage", dumpMemory());
		ret.add("LogLevel", TclUtil.GetLevel());
		ret.add("NoReturnSuccessResponseString", defaultSuccessString);
		ret.add("SecureClient", secureClient);
		ret.add("SshPort", sshPort);
		ret.add("StdOutLogging", teeStream.stdOutOn);
		ret.add("SuppressTclErrors", suppressTclExceptions);

		return ret.getList();
	}

	@Override
	public final TclObject getAttribute(AttributeKey attribute) throws TclException 
	{
		// Lowercasing lets "StdOutLogging" and "stdoutlogging" select the same branch, in
		// setAttribute as well.
		String name = attribute.name.toLowerCase();

		// The options object has no children, so an empty list is returned instead of an
		// unknown-attribute error.
		if (name.equals("children"))
		{
			return TclList.newInstance();
		}
		else if (name.equals("stdoutlogging"))
		{
			return TclUtil.CreatePair("StdOutLogging", teeStream.stdOutOn);
		}
		else if (name.equals("filelogging"))
		{
			return TclUtil.CreatePair("FileLogging", teeStream.teeName);
		}
		else if (name.equals("loglevel"))
		{
			return TclUtil.CreatePair("LogLevel", TclUtil.GetLevel());
		}
		else if (name.equals("suppresstclerrors"))
		{
			return TclUtil.CreatePair("SuppressTclErrors", suppressTclExceptions);
		}
		else if (name.equals("noreturnsuccessresponsestring"))
		{
			return TclUtil.CreatePair("NoReturnSuccessResponseString", defaultSuccessString);
		}
		else if (name.equals("jrememoryusage"))
		{
			return TclUtil.CreatePair("JREMemoryUsage", dumpMemory());
		}
		else if (name.equals("secureclient"))
		{
			return TclUtil.CreatePair("SecureClient", secureClient);
		}
		else if (name.equals("sshport"))
		{
			return TclUtil.CreatePair("SshPort", sshPort);
		}

		// Reached by any name not matched above.
		throw TclUtil.UnknownAttribute(objectName, name);
	}

	public final void setAttribute(AttributeKey attribute, TclObject newValue) throws TclException 
	{
		String name = attribute.name.toLowerCase();

		if (name.equals("stdoutlogging"))
		{
			teeStream.setStdOutStreamOn(TclUtil.ParseBoolean(newValue));
			return;
		}
		else if (name.equals("loglevel"))
		{
			TclUtil.SetLevel(TclUtil.ParseInt(newValue));
			return;
		}
		else if (name.equals("suppresstclerrors"))
		{
			suppressTclExceptions = TclUtil.ParseBoolean(newValue);
			return;
		}
		else if (name.equals("noreturnsuccessresponsestring"))
		{
			// Stored exactly as given. An empty string switches the default success reply off in
			// BaseCommand.
			defaultSuccessString = newValue.toString();
			return;
		}
		else if (name.equals("filelogging"))
		{
			// An empty name turns file logging off, which is not a failure.
			if (!setFileLogging(newValue.toString()) && newValue.toString().length() > 0)
			{
				throw TclUtil.GenericException("Unable to set file logging");
			}
			return;
		}
		else if (name.equals("secureclient"))
		{
			secureClient = TclUtil.ParseBoolean(newValue);
			return;
		}
		else if (name.equals("sshport"))
		{
			// The value is bounded to 0 through 65535, the TCP port range, so the cast to int
			// loses nothing.
			sshPort = (int)TclUtil.CheckRange("SshPort", TclUtil.ParseInt(newValue), 0L, 65535L);
			return;
		}

		// Read-only names such as JREMemoryUsage and children also end here, because only the
		// names above can be written.
		throw TclUtil.UnknownWritableAttribute(objectName, name);
	}

}
