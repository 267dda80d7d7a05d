package com.sseworks.sp.product.coast.comm.xml.external.devices;

import com.sseworks.sp.comm.xml.system.XmlMessage;

/** Adds (PRODUCT 0,79) or modifies (0,80) a Simnovator device on the TAS. */
public class SimnovatorRequest extends XmlMessage
{
	protected SimnovatorInfo info;

	public SimnovatorRequest()
	{
	}

	public void setInfo(SimnovatorInfo i)
	{
		info = i;
	}
}
