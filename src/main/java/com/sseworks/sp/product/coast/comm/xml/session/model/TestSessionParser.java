package com.sseworks.sp.product.coast.comm.xml.session.model;

import com.sseworks.sp.product.coast.comm.xml.session.config.SessionModel;

/** Converts a SessionModel to the XML the server stores and runs (SessionModel.toXml). */
public class TestSessionParser
{
	private SessionModel session;

	public TestSessionParser()
	{
	}

	public void setSession(SessionModel m)
	{
		session = m;
	}

	/** The session's XML without a header, or null when no session is set. */
	public String toXml()
	{
		return session == null ? null : session.toXml(false);
	}
}
