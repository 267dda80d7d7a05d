package com.sseworks.sp.client.framework;

import java.util.LinkedHashMap;
import java.util.Map;

import com.sseworks.sp.comm.xml.system.NameValue;
import com.sseworks.sp.product.coast.comm.stats.IntervalStats;
import com.sseworks.sp.product.coast.comm.xml.runscript.notification.ReportUpdate;

/** One reply of the server: status code, status text and payload. */
public class ServerResponse
{
	private final int status;
	private final String message;
	private final String body;

	public ServerResponse(int status, String message)
	{
		this(status, message, null);
	}

	public ServerResponse(int status, String message, String body)
	{
		this.status = status;
		this.message = message;
		this.body = body;
	}

	public int getStatus()
	{
		return status;
	}

	public String getMessage()
	{
		return message;
	}

	public String getBody()
	{
		return body;
	}

	/** Hands the values of a report update to the interval statistics of its run. */
	public static void handleReportUpdate(Object update)
	{
		if (!(update instanceof ReportUpdate))
		{
			return;
		}
		ReportUpdate u = (ReportUpdate) update;
		IntervalStats stats = IntervalStats.ForRun(u.getRunId());
		if (stats == null)
		{
			return;
		}
		Map<Integer, String> values = new LinkedHashMap<Integer, String>();
		for (NameValue nv : u.getTabItems())
		{
			try
			{
				values.put(Integer.valueOf(nv.getName().trim()), nv.getValue());
			}
			catch (NumberFormatException | NullPointerException e)
			{
				// not a report item id: not a measurement value
			}
		}
		stats.update(u.getInterval(), u.getTsIndex(), u.getTcIndex(), values);
	}

	@Override
	public String toString()
	{
		return status + " " + message + (body == null ? "" : " (" + body.length() + " bytes)");
	}
}
