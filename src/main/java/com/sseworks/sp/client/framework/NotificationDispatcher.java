package com.sseworks.sp.client.framework;

import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Node;

/** Routes the notifications of an application (e.g. "runscr") to the handler registered for it. */
public final class NotificationDispatcher
{
	private static final NotificationDispatcher instance = new NotificationDispatcher();

	private final ConcurrentHashMap<String, NotificationListener> handlers = new ConcurrentHashMap<String, NotificationListener>();

	private NotificationDispatcher()
	{
	}

	public static NotificationDispatcher getInstance()
	{
		return instance;
	}

	public void registerHandler(String app, NotificationListener handler)
	{
		handlers.put(app, handler);
	}

	/** Returns false when no handler is registered for the application. */
	boolean dispatch(String app, int type, String from, Node node)
	{
		NotificationListener h = handlers.get(app);
		if (h == null)
		{
			return false;
		}
		h.handleNotificationMessage(type, from, node);
		return true;
	}
}
