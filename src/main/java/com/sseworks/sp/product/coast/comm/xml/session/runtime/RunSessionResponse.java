package com.sseworks.sp.product.coast.comm.xml.session.runtime;

import java.util.ArrayList;
import java.util.List;

import com.sseworks.sp.comm.xml.system.XmlMessage;
import com.sseworks.sp.product.coast.comm.measurement.MeasurementId;

/** The reply to a RunSessionRequest: the new run's id and the measurements it reports. */
public class RunSessionResponse extends XmlMessage
{
	private int runId = -1;
	private List<MeasurementId> reportItems = new ArrayList<MeasurementId>();

	public RunSessionResponse()
	{
	}

	public int getRunId()
	{
		return runId;
	}

	public List<MeasurementId> getReportItems()
	{
		return reportItems;
	}
}
