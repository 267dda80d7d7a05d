package com.sseworks.sp.comm.xml.system;

import java.util.ArrayList;
import java.util.List;

/** Starts a per-session report; the entries carry run id, start and count as their ids. */
public class PerSessionReportRequest extends XmlMessage
{
	private List<TsIdentity> entries = new ArrayList<TsIdentity>();

	public PerSessionReportRequest()
	{
	}

	public List<TsIdentity> getEntries()
	{
		return entries;
	}
}
