package com.sseworks.sp.product.coast.comm.xml.run.control;

import com.sseworks.sp.comm.xml.system.XmlMessage;

/** Asks for the runs this user is disconnected from (runscr 1,7); answered by DisconnectedTestsResponse. */
public class DisconnectedTestsQuery extends XmlMessage
{
	public DisconnectedTestsQuery()
	{
	}
}
