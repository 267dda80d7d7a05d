package com.sseworks.sp.client.gui;

/** Local client settings, read from system properties. */
public class ClientSettings
{
	/** System property naming this manager's IPv6 address. */
	public static final String IPV6_ADDRESS_PROPERTY = "ls.ipv6Address";

	private ClientSettings()
	{
	}

	/** The configured IPv6 address of this manager, null when unset. */
	public static String getIpv6Address()
	{
		String v = System.getProperty(IPV6_ADDRESS_PROPERTY);
		return v == null || v.trim().length() == 0 ? null : v.trim();
	}
}
