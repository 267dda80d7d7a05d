package com.sseworks.sp.comm.xml.system;

/** One real-time log entry pushed by the server. */
public class LogMessage extends XmlMessage
{
	private int userId = -1;
	/** Epoch ms. */
	private long time;
	private String level;
	private String text;

	public LogMessage()
	{
		super();
	}

	public int getUserId()
	{
		return userId;
	}

	public long getTime()
	{
		return time;
	}

	public String getLevel()
	{
		return level;
	}

	public String getText()
	{
		return text;
	}
}
