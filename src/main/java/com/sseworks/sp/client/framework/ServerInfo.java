package com.sseworks.sp.client.framework;

/** The address (host:port) of the server of the current login. */
public final class ServerInfo
{
	private static final ServerInfo instance = new ServerInfo();

	private volatile String address;

	private ServerInfo()
	{
	}

	public static ServerInfo getInstance()
	{
		return instance;
	}

	public String getAddress()
	{
		return address;
	}

	void setAddress(String address)
	{
		this.address = address;
	}
}
