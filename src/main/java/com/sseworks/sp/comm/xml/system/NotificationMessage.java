package com.sseworks.sp.comm.xml.system;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A notification or result element: name/value data. As a system state notification (type 15) the keys are
 * "user.NAME" (value the user id, empty when the user was removed) and "setting.KEY" (value, empty when removed).
 */
public class NotificationMessage extends XmlMessage
{
	private Map<String, String> data = new LinkedHashMap<String, String>();

	public NotificationMessage()
	{
		super();
	}

	public Map<String, String> getData()
	{
		return data;
	}
}
