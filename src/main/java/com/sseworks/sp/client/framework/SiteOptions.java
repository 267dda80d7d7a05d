package com.sseworks.sp.client.framework;

/** The site of a login (server host and port); building it checks them and makes it the site ServerInfo reports. */
public class SiteOptions
{
	private final boolean secure;
	private final boolean saved;
	private final String host;
	private final int port;
	private final String name;

	public SiteOptions(boolean secure, boolean saved, String host, long port, String name)
	{
		if (host == null || host.trim().length() == 0)
		{
			throw new IllegalArgumentException("No server host");
		}
		if (port <= 0 || port > 65535)
		{
			throw new IllegalArgumentException("Invalid server port " + port);
		}
		this.secure = secure;
		this.saved = saved;
		this.host = host.trim();
		this.port = (int) port;
		this.name = name == null ? this.host : name;
		ServerInfo.getInstance().setAddress(getAddress());
	}

	/** host:port, with an IPv6 host in brackets. */
	String getAddress()
	{
		return (host.indexOf(':') >= 0 && !host.startsWith("[") ? "[" + host + "]" : host) + ":" + port;
	}

	@Override
	public String toString()
	{
		return name + " " + getAddress() + (secure ? " secure" : "") + (saved ? " saved" : "");
	}
}
