package com.sseworks.sp.product.coast.comm.xml.external.devices;

import com.sseworks.sp.comm.xml.system.XmlMessage;
import com.sseworks.sp.common.IpAddressUtil;
import com.sseworks.sp.product.coast.comm.xml.system.SutInfo;

/** A Vertex device registered on the TAS: its id, name, address and port. */
public class VertexInfo extends XmlMessage
{
	private int id = -1;
	private String name = "";
	private String address = "";
	private int port = 0;

	public VertexInfo()
	{
	}

	public void copyFrom(VertexInfo o)
	{
		id = o.id;
		name = o.name;
		address = o.address;
		port = o.port;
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

	/** 1 to 64 characters with no leading or trailing spaces. */
	public static boolean validateName(String s)
	{
		return SutInfo.ValidateName(s);
	}

	/** An IP address or a host name. */
	public static boolean validateAddress(String s)
	{
		return IpAddressUtil.Validate(s, false) == null;
	}
}
