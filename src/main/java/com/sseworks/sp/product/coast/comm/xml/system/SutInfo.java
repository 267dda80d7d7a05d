package com.sseworks.sp.product.coast.comm.xml.system;

import com.sseworks.sp.common.IpAddressUtil;

/** A System Under Test registered on the TAS: its id, name, addresses and login. */
public class SutInfo extends DeviceInfo
{
	private String ip = "";
	private String mgmtIp = "";
	private String username = "";
	private String password = "";

	public SutInfo()
	{
	}

	public void copyFrom(SutInfo o)
	{
		super.copyFrom(o);
		ip = o.ip;
		mgmtIp = o.mgmtIp;
		username = o.username;
		password = o.password;
	}

	public String getIp()
	{
		return ip;
	}

	public String getMgmtIp()
	{
		return mgmtIp;
	}

	public String getUsername()
	{
		return username;
	}

	public String getPassword()
	{
		return password;
	}

	/** An IPv4 or IPv6 address literal. */
	public static boolean ValidateIpAddress(String s)
	{
		return IpAddressUtil.IsValidAddress(s, true, false) == null || IpAddressUtil.IsValidAddress(s, false, false) == null;
	}

	/** At most 30 characters. */
	public static boolean ValidateUserName(String s)
	{
		return s == null || s.length() <= 30;
	}

	/** At most 16 characters. */
	public static boolean ValidatePassword(String s)
	{
		return s == null || s.length() <= 16;
	}
}
