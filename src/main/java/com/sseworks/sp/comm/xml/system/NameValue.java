package com.sseworks.sp.comm.xml.system;

/** One name/value pair of a request or reply parameter list. */
public class NameValue extends XmlMessage
{
	private String name;
	private String value;

	private NameValue()
	{
	}

	public NameValue(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}

	@Override
	public String toString()
	{
		return name + "=" + value;
	}
}
