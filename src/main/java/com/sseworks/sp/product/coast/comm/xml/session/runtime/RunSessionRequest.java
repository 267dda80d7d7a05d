package com.sseworks.sp.product.coast.comm.xml.session.runtime;

import com.sseworks.sp.comm.xml.system.XmlMessage;

/**
 * Creates a run of a session (runscr 1,5): the session's XML, and force 1 to run on test servers
 * that are not at the default version.
 */
public class RunSessionRequest extends XmlMessage
{
	private String sessionData = "";
	private int force = 0;

	public RunSessionRequest()
	{
	}

	public void setSessionData(String data)
	{
		sessionData = data;
	}

	public void setForce(int force)
	{
		this.force = force;
	}
}
