package com.sseworks.sp.product.coast.comm.xml.system;

import com.sseworks.sp.comm.xml.system.XmlMessage;

/** Adds (PRODUCT 0,5) or modifies (0,7) a SUT on the TAS. */
public class SutRequest extends XmlMessage
{
	protected SutInfo info;

	public SutRequest()
	{
	}

	public void setInfo(SutInfo i)
	{
		info = i;
	}
}
