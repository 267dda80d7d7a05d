package com.sseworks.sp.product.coast.comm.xml.ueinfo;

import com.sseworks.sp.comm.xml.system.XmlMessage;

/** A UE-info update for test case tcIndex of TS group tsIndex. */
public class UeInfoUpdate extends XmlMessage
{
	private int tsIndex;
	private int tcIndex;

	public UeInfoUpdate()
	{
	}

	public int getTsIndex()
	{
		return tsIndex;
	}

	public int getTcIndex()
	{
		return tcIndex;
	}
}
