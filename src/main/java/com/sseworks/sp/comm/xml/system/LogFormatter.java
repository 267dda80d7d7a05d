/*
 * Builds one display line for a log entry: the time in the time zone ClientState holds, the level
 * (INFO when none), the user and the text.
 */
package com.sseworks.sp.comm.xml.system;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import com.sseworks.sp.client.gui.ClientState;

/** Formats a real-time log entry as one display line, in the server's time zone. */
public final class LogFormatter
{
	private LogFormatter()
	{
	}

	public static String format(LogMessage message, String userName)
	{
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		TimeZone tz = ClientState.getTimeZone();
		if (tz != null)
		{
			f.setTimeZone(tz);
		}
		// A given name wins; otherwise a negative id such as the default -1 gives "system", and id
		// 7 gives "user7".
		String user = userName != null ? userName : message.getUserId() < 0 ? "system" : "user" + message.getUserId();
		return f.format(new Date(message.getTime())) + " " + (message.getLevel() == null ? "INFO" : message.getLevel())
				+ " [" + user + "] " + (message.getText() == null ? "" : message.getText());
	}
}
