package com.sseworks.sp.product.coast.comm.xml.system;

import com.sseworks.sp.comm.xml.system.XmlMessage;
import com.sseworks.sp.common.IpAddressUtil;

/** A System Under Test registered on the TAS: its id, name, addresses and login. */
public class SutInfo extends XmlMessage
{
	private int id = -1;
	private String name = "";
	private String ip = "";
	private String mgmtIp = "";
	private String username = "";
	private String password = "";

	public SutInfo()
	{
	}

	public void copyFrom(SutInfo o)
	{
		id = o.id;
		name = o.name;
		ip = o.ip;
		mgmtIp = o.mgmtIp;
		username = o.username;
		password = o.password;
	}

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String n)
	{
		name = n;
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

	/** 1 to 64 characters with no leading or trailing spaces. */
	public static boolean ValidateName(String s)
	{
		return s != null && s.length() > 0 && s.length() <= 64 && s.trim().equals(s);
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
