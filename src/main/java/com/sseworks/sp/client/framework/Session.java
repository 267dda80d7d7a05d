package com.sseworks.sp.client.framework;

import org.w3c.dom.Node;

/** The logged-in session: hands the server's system notifications to its listener once one is set. */
public final class Session
{
	private static final Session instance = new Session();

	private volatile NotificationListener listener;

	private Session()
	{
	}

	public static Session getInstance()
	{
		return instance;
	}

	public void setNotificationListener(NotificationListener listener)
	{
		this.listener = listener;
	}

	/** Passes a system notification on; dropped while no listener is set. */
	void handleNotification(int type, String from, Node node)
	{
		NotificationListener l = listener;
		if (l != null)
		{
			l.handleNotificationMessage(type, from, node);
		}
	}
}
