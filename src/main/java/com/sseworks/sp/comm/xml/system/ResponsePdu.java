package com.sseworks.sp.comm.xml.system;

/** The reply to a RequestPdu: its serialized ParameterList. */
public class ResponsePdu extends XmlMessage
{
	private String parameters;

	public ResponsePdu()
	{
	}

	public String getParameters()
	{
		return parameters;
	}
}
