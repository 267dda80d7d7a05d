/*
 * Forwards diagnostics to TclUtil.Log through one shared instance, tagging each message with its
 * severity and a matching level, so TclUtil's current level decides what prints. The two static
 * helpers turn stack traces into text.
 */
package com.sseworks.sp.common;

import java.io.PrintWriter;
import java.io.StringWriter;

/** Internal diagnostics, written through the TclUtil log at a level per severity. */
public class AppLog
{
	private static final AppLog instance = new AppLog();

	public static AppLog getInstance()
	{
		return instance;
	}

	private AppLog()
	{
	}

	public void debug(String msg)
	{
		TclUtil.Log(TclUtil.LOG_DEBUG, "DEBUG: " + msg);
	}

	public void info(String msg)
	{
		TclUtil.Log(TclUtil.LOG_INFO, "INFO: " + msg);
	}

	public void log(String msg)
	{
		TclUtil.Log(TclUtil.LOG_INFO, msg);
	}

	public void warning(String msg)
	{
		// LOG_MAJOR is TclUtil's starting level, so warnings and errors print by default while
		// debug and info are dropped.
		TclUtil.Log(TclUtil.LOG_MAJOR, "WARNING: " + msg);
	}

	public void error(String msg)
	{
		TclUtil.Log(TclUtil.LOG_ERROR, "ERROR: " + msg);
	}

	public static String getStackTrace(Throwable t)
	{
		// A null throwable gives an empty string instead of an exception.
		if (t == null) { return ""; }
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	public static String stackTraceToString(StackTraceElement[] trace)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; trace != null && i < trace.length; i++)
		{
			sb.append("\tat ").append(trace[i]).append('\n');
		}
		return sb.toString();
	}
}
