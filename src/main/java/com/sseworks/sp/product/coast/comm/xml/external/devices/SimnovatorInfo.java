package com.sseworks.sp.product.coast.comm.xml.external.devices;

import com.sseworks.sp.comm.xml.system.XmlMessage;

/** A Simnovator device registered on the TAS: its id, name, address, port and type. */
public class SimnovatorInfo extends XmlMessage
{
	/** The device types the TAS supports. */
	static final String[] TYPES = { "UESim", "RUSim" };

	private int id = -1;
	private String name = "";
	private String address = "";
	private int port = 0;
	private String type = "";

	public SimnovatorInfo()
	{
	}

	public void copyFrom(SimnovatorInfo o)
	{
		id = o.id;
		name = o.name;
		address = o.address;
		port = o.port;
		type = o.type;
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

	public String getAddress()
	{
		return address;
	}

	public int getPort()
	{
		return port;
	}

	public String getType()
	{
		return type;
	}

	/** 1 to 64 characters with no leading or trailing spaces. */
	public static boolean validateName(String s)
	{
		return VertexInfo.validateName(s);
	}

	/** An IP address or a host name. */
	public static boolean validateAddress(String s)
	{
		return VertexInfo.validateAddress(s);
	}

	/** One of UESim and RUSim. */
	public static boolean validateType(String s)
	{
		for (String t : TYPES)
		{
			if (t.equals(s))
			{
				return true;
			}
		}
		return false;
	}
}
