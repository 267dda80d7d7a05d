package com.sseworks.sp.product.coast.comm.xml.system;

/** Converts a test case (ScriptInfo) to and from its library item XML. */
public class ScriptInfoParser
{
	private String error;

	public ScriptInfoParser()
	{
	}

	public String toXml(ScriptInfo si)
	{
		return si.toXml(false);
	}

	/** The test case, or null with getError() set. */
	public ScriptInfo fromXml(String xml)
	{
		error = null;
		ScriptInfo si = new ScriptInfo();
		if (!si.parse(xml))
		{
			error = si.getParseError();
			return null;
		}
		return si;
	}

	public String getError()
	{
		return error;
	}
}
