package com.sseworks.sp.comm.xml.system;

/** A command to a product tool (e.g. the test suite import tool) with its serialized ParameterList. */
public class RequestPdu extends XmlMessage
{
	private int command;
	private String parameters;

	public RequestPdu()
	{
	}

	public void setCommand(int command)
	{
		this.command = command;
	}

	public void setParameters(String parameters)
	{
		this.parameters = parameters;
	}
}
