package com.sseworks.sp.comm.xml.system;

import java.util.ArrayList;
import java.util.List;

/** A list of NameValue pairs, carried as the parameter string of RequestPdu and ResponsePdu. */
public class ParameterList extends XmlMessage
{
	private List<NameValue> items = new ArrayList<NameValue>();

	public ParameterList()
	{
	}

	public void add(NameValue nv)
	{
		items.add(nv);
	}

	/** The live list: callers add to it. */
	public List<NameValue> getItems()
	{
		return items;
	}
}
