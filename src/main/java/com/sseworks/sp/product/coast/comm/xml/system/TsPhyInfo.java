package com.sseworks.sp.product.coast.comm.xml.system;

import com.sseworks.sp.comm.xml.system.XmlMessage;

/** An ethernet phy of a test server: its name, first address (base), number of addresses and state. */
public class TsPhyInfo extends XmlMessage
{
	private String name = "";
	private String base = "";
	private int numIps;
	private boolean down;

	public TsPhyInfo()
	{
	}

	public String getName()
	{
		return name;
	}

	public String getBase()
	{
		return base;
	}

	public int getNumIps()
	{
		return numIps;
	}

	public boolean isDown()
	{
		return down;
	}

	@Override
	public String toString()
	{
		return name + ":" + base + ":" + numIps;
	}
}
