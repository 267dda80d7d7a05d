package com.sseworks.sp.product.coast.comm.xml.system;

import com.sseworks.sp.comm.xml.system.XmlMessage;

/** A WWAN node of a test server. */
public class TsWwanInfo extends XmlMessage
{
	private String name = "";

	public TsWwanInfo()
	{
	}

	public String getName()
	{
		return name;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
