package com.sseworks.sp.product.coast.comm.xml.runscript.notification;

import com.sseworks.sp.comm.xml.system.XmlMessage;
import com.sseworks.sp.product.coast.comm.xml.session.config.SessionAction;

/** Run notification 3: the server asks for an action (e.g. Continue) in run action.getRunId(). */
public class ActionRequest extends XmlMessage
{
	private SessionAction action;

	public ActionRequest()
	{
	}

	public SessionAction getAction()
	{
		return action;
	}
}
