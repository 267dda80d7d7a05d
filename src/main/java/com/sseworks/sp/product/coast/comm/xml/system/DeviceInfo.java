package com.sseworks.sp.product.coast.comm.xml.system;

import com.sseworks.sp.comm.xml.system.XmlMessage;

/** Base of the devices registered on the TAS (SUTs, Simnovators, Vertexes): their id and name. */
public abstract class DeviceInfo extends XmlMessage
{
	private int id = -1;
	private String name = "";

	protected DeviceInfo()
	{
	}

	protected void copyFrom(DeviceInfo o)
	{
		id = o.id;
		name = o.name;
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

	/** 1 to 64 characters with no leading or trailing spaces. */
	public static boolean ValidateName(String s)
	{
		return s != null && s.length() > 0 && s.length() <= 64 && s.trim().equals(s);
	}
}
