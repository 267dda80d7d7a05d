package com.sseworks.sp.product.coast.comm.xml.runscript.notification;

import java.util.ArrayList;
import java.util.List;

import com.sseworks.sp.comm.xml.system.NameValue;
import com.sseworks.sp.comm.xml.system.XmlMessage;

/** Run notification 2: new report values of run runId, one name (tab/measurement) and value each. */
public class ReportUpdate extends XmlMessage
{
	private int runId;
	private List<NameValue> tabItems = new ArrayList<NameValue>();

	public ReportUpdate()
	{
	}

	public int getRunId()
	{
		return runId;
	}

	public List<NameValue> getTabItems()
	{
		return tabItems;
	}
}
