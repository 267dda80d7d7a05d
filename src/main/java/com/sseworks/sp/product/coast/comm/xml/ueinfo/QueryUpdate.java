package com.sseworks.sp.product.coast.comm.xml.ueinfo;

import com.sseworks.sp.comm.xml.system.XmlMessage;

/** A UE-info query notification of a run; the session takes no action on it. */
public class QueryUpdate extends XmlMessage
{
	public QueryUpdate()
	{
	}
}
