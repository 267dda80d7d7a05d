package com.sseworks.sp.product.coast.comm.xml.model.session;

import com.sseworks.sp.comm.xml.system.XmlMessage;
import com.sseworks.sp.product.coast.comm.xml.session.config.SessionAction;

/** Answers an action the server asked for during a run (e.g. Continue) by sending it back. */
public class SessionActionRequest extends XmlMessage
{
	private SessionAction action;

	public SessionActionRequest()
	{
	}

	public void setAction(SessionAction a)
	{
		action = a;
	}
}
