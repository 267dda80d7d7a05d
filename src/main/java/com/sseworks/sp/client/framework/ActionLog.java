package com.sseworks.sp.client.framework;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/** The user-facing history of commands and action steps, kept in memory and, when file logging is on, mirrored to a file. */
public final class ActionLog
{
	/** The in-memory log keeps at most this many characters, dropping the oldest lines. */
	private static final int MAX_TEXT = 1 << 20;

	private static final StringBuilder text = new StringBuilder();
	private static File directory = new File("");
	private static String prefix = "";
	private static PrintWriter file;

	private ActionLog()
	{
	}

	public static synchronized void log(String message)
	{
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + message + "\n";
		text.append(line);
		if (text.length() > MAX_TEXT)
		{
			int cut = text.indexOf("\n", text.length() - MAX_TEXT);
			text.delete(0, cut < 0 ? text.length() - MAX_TEXT : cut + 1);
		}
		if (file != null)
		{
			file.print(line);
			file.flush();
		}
	}

	public static synchronized String getText()
	{
		return text.toString();
	}

	/** Sets where startFileLogging writes: a file in dir whose name starts with prefix. */
	public static synchronized void initFileLogging(File dir, String namePrefix)
	{
		directory = dir;
		prefix = namePrefix == null ? "" : namePrefix;
	}

	public static synchronized boolean isLoggingToFile()
	{
		return file != null;
	}

	public static synchronized void startFileLogging()
	{
		if (file != null)
		{
			return;
		}
		File f = new File(directory.getAbsoluteFile(), prefix + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".log");
		try
		{
			file = new PrintWriter(new FileWriter(f, true));
		}
		catch (IOException e)
		{
			System.err.println("Unable to log commands to " + f + ": " + e.getMessage());
		}
	}

	public static synchronized void stopFileLogging()
	{
		if (file != null)
		{
			file.close();
			file = null;
		}
	}
}
