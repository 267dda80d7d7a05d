package com.sseworks.sp.product.coast.comm.xml.session.config;

import com.sseworks.sp.comm.xml.system.XmlMessage;

/**
 * An action the server asks of the client during a run (e.g. "Continue" for a WAIT step); it is
 * answered by sending it back in a SessionActionRequest.
 */
public class SessionAction extends XmlMessage
{
	private String name = "";
	private int runId;
	private String value = "";

	public SessionAction()
	{
	}

	public String getName()
	{
		return name;
	}

	public int getRunId()
	{
		return runId;
	}

	public String getValue()
	{
		return value;
	}
}
