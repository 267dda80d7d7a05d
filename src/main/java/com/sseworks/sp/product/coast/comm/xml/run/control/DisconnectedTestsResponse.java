package com.sseworks.sp.product.coast.comm.xml.run.control;

import java.util.ArrayList;
import java.util.List;

import com.sseworks.sp.comm.xml.system.XmlMessage;
import com.sseworks.sp.product.coast.comm.xml.session.config.SessionModel;

/** The disconnected runs: one session model, with its run id, per run. */
public class DisconnectedTestsResponse extends XmlMessage
{
	private List<SessionModel> sessions = new ArrayList<SessionModel>();

	public DisconnectedTestsResponse()
	{
	}

	public List<SessionModel> getSessions()
	{
		return sessions;
	}
}
