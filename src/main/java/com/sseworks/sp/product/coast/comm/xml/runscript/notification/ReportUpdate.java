package com.sseworks.sp.product.coast.comm.xml.runscript.notification;

import java.util.ArrayList;
import java.util.List;

import com.sseworks.sp.comm.xml.system.NameValue;
import com.sseworks.sp.comm.xml.system.XmlMessage;

/**
 * Run notification 2: the cumulative report values of test case tcIndex of test server group tsIndex of run runId in
 * interval number interval; each tab item is named by its report item id (MeasurementId.getId()).
 */
public class ReportUpdate extends XmlMessage
{
	private int runId;
	private int interval;
	private int tsIndex;
	private int tcIndex;
	private List<NameValue> tabItems = new ArrayList<NameValue>();

	public ReportUpdate()
	{
	}

	public int getRunId()
	{
		return runId;
	}

	public int getInterval()
	{
		return interval;
	}

	public int getTsIndex()
	{
		return tsIndex;
	}

	public int getTcIndex()
	{
		return tcIndex;
	}

	public List<NameValue> getTabItems()
	{
		return tabItems;
	}
}
