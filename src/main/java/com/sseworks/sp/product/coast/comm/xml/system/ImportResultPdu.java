package com.sseworks.sp.product.coast.comm.xml.system;

import com.sseworks.sp.comm.xml.system.XmlMessage;

/** The reply to the process-import command: a summary of what was imported. */
public class ImportResultPdu extends XmlMessage
{
	private String summary = "";

	public ImportResultPdu()
	{
	}

	public String getSummary()
	{
		return summary;
	}
}
