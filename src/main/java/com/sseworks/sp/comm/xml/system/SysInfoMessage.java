package com.sseworks.sp.comm.xml.system;

import java.util.LinkedHashMap;
import java.util.Map;

/** The server's system information in the login reply: licence and password expiry, users, settings, features. */
public class SysInfoMessage extends XmlMessage
{
	/** Hours left on the server licence; negative when it does not expire. */
	private int licenseHoursLeft = -1;
	/** Non-zero when the user's password expires, at passwordExpiryTime (epoch ms). */
	private int passwordExpiryFlag;
	private long passwordExpiryTime;
	private String loginName;
	private String adminMessage;
	private Users users = new Users();
	private Map<String, String> settings = new LinkedHashMap<String, String>();
	private Map<String, String> features = new LinkedHashMap<String, String>();

	public SysInfoMessage()
	{
		super();
	}

	public int getLicenseHoursLeft()
	{
		return licenseHoursLeft;
	}

	public int getPasswordExpiryFlag()
	{
		return passwordExpiryFlag;
	}

	public long getPasswordExpiryTime()
	{
		return passwordExpiryTime;
	}

	public String getLoginName()
	{
		return loginName;
	}

	public String getAdminMessage()
	{
		return adminMessage;
	}

	public Users getUsers()
	{
		return users;
	}

	public Map<String, String> getSettings()
	{
		return settings;
	}

	public Map<String, String> getFeatures()
	{
		return features;
	}

	/** The server's users: login name to user id. */
	public static class Users
	{
		private Map<String, Integer> ids = new LinkedHashMap<String, Integer>();

		public Users()
		{
		}

		/** null when no user has that name. */
		public synchronized Integer getId(String name)
		{
			return ids.get(name);
		}

		/** null when no user has that id. */
		public synchronized String getName(int id)
		{
			for (Map.Entry<String, Integer> e : ids.entrySet())
			{
				if (e.getValue() != null && e.getValue() == id)
				{
					return e.getKey();
				}
			}
			return null;
		}

		public synchronized void put(String name, int id)
		{
			ids.put(name, id);
		}

		public synchronized void remove(String name)
		{
			ids.remove(name);
		}
	}
}
