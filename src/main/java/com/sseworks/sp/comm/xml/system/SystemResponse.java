package com.sseworks.sp.comm.xml.system;

/** The reply to a SystemRequest: the XML of the inner reply message. */
public class SystemResponse extends XmlMessage
{
	private String body;

	public SystemResponse()
	{
	}

	public String getBody()
	{
		return body;
	}
}
