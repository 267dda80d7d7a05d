package com.sseworks.sp.comm.xml.system;

import java.util.ArrayList;
import java.util.List;

/** A run-script command fragment: its NameValue parameters, sent as the payload of an XmlMessage. */
public class RunScriptRequest extends XmlMessage
{
	private List<NameValue> params = new ArrayList<NameValue>();

	public RunScriptRequest()
	{
	}

	public List<NameValue> getParams()
	{
		return params;
	}
}
