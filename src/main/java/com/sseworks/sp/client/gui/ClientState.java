package com.sseworks.sp.client.gui;

import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import com.sseworks.sp.client.framework.ProductClientInterface;
import com.sseworks.sp.comm.xml.system.SysInfoMessage;
import com.sseworks.sp.product.ProductConstants;

/** State of the logged-in client: what login produced (system info, time zone, product, admin message) and its own versions. */
public class ClientState
{
	private static volatile SysInfoMessage systemInfo = new SysInfoMessage();
	private static final Map<String, String> settings = new ConcurrentHashMap<String, String>();
	private static volatile TimeZone timeZone = TimeZone.getDefault();
	private static volatile ProductClientInterface product;
	private static volatile String adminMessage = "";

	/** Starts the state of a new login: drops what the previous one left. */
	public ClientState()
	{
		synchronized (ClientState.class)
		{
			systemInfo = new SysInfoMessage();
			settings.clear();
			timeZone = TimeZone.getDefault();
			product = null;
			adminMessage = "";
		}
	}

	public static String getClientBuild()
	{
		return ProductConstants.Instance().getBuildVersion();
	}

	public static String getClientProductVersion()
	{
		return ProductConstants.Instance().getFullVersion();
	}

	/** The server (TAS) release this client is built for: major.minor of the client version. */
	public static String getClientTasVersion()
	{
		String v = getClientProductVersion();
		if (v == null)
		{
			return "";
		}
		int dot = v.indexOf('.');
		int second = dot < 0 ? -1 : v.indexOf('.', dot + 1);
		return second < 0 ? v : v.substring(0, second);
	}

	public static ProductClientInterface getProduct()
	{
		return product;
	}

	public static void setProduct(ProductClientInterface p)
	{
		product = p;
	}

	/** Keeps the server's system info; also hands its feature table to Features and the login name to UserSession. */
	public static synchronized void setSystemInfo(SysInfoMessage info)
	{
		systemInfo = info;
		settings.clear();
		for (Map.Entry<String, String> e : info.getSettings().entrySet())
		{
			if (e.getKey() != null && e.getValue() != null)
			{
				settings.put(e.getKey(), e.getValue());
			}
		}
		if (info.getAdminMessage() != null)
		{
			adminMessage = info.getAdminMessage();
		}
		Features.setValues(info.getFeatures());
		UserSession.getInstance().setLoginName(info.getLoginName());
	}

	public static TimeZone getTimeZone()
	{
		return timeZone;
	}

	public static void setTimeZone(TimeZone tz)
	{
		timeZone = tz;
	}

	public static String getAdminMessage()
	{
		return adminMessage;
	}

	public static void setAdminMessage(String message)
	{
		adminMessage = message == null ? "" : message;
	}

	/** A setting the server sent; null when it sent none under that key. */
	public static String getSetting(String key)
	{
		return key == null ? null : settings.get(key);
	}

	public static SysInfoMessage.Users getUsers()
	{
		return systemInfo.getUsers();
	}

	/** Merges a system state notification: "user.NAME" → id (empty: removed), "setting.KEY" → value (empty: removed). */
	public static synchronized void applyNotification(Map<String, String> data)
	{
		for (Map.Entry<String, String> e : data.entrySet())
		{
			String key = e.getKey();
			String value = e.getValue() == null ? "" : e.getValue().trim();
			if (key.startsWith("user."))
			{
				String user = key.substring(5);
				if (value.length() == 0)
				{
					systemInfo.getUsers().remove(user);
				}
				else
				{
					systemInfo.getUsers().put(user, Integer.parseInt(value));
				}
			}
			else if (key.startsWith("setting."))
			{
				String setting = key.substring(8);
				if (value.length() == 0)
				{
					settings.remove(setting);
				}
				else
				{
					settings.put(setting, value);
				}
			}
		}
	}
}
