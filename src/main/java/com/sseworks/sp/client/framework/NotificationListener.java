package com.sseworks.sp.client.framework;

import org.w3c.dom.Node;

/** Receiver of server-pushed notifications: system ones through Session, application ones through NotificationDispatcher. */
public interface NotificationListener
{
	void handleNotificationMessage(int type, String from, Node node);
}
