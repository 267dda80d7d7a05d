package com.sseworks.sp.product.coast.comm.xml.run.control;

import java.util.ArrayList;
import java.util.List;

import com.sseworks.sp.comm.xml.system.XmlMessage;
import com.sseworks.sp.product.coast.comm.measurement.MeasurementId;

/** What a client needs to reattach to a run (command 20): the measurements the run reports. */
public class TestReconnectInfo extends XmlMessage
{
	private List<MeasurementId> reportItems = new ArrayList<MeasurementId>();

	public TestReconnectInfo()
	{
	}

	public List<MeasurementId> getReportItems()
	{
		return reportItems;
	}
}
