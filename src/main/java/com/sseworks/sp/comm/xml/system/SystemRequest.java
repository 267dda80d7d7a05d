package com.sseworks.sp.comm.xml.system;

/** A typed system request whose body is the XML of the inner message. */
public class SystemRequest extends XmlMessage
{
	private int type;
	private String body;

	public SystemRequest()
	{
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public void setBody(String body)
	{
		this.body = body;
	}
}
