package com.sseworks.sp.product.coast.client.apps.runscr;

import com.sseworks.sp.client.framework.ClientConnection;
import com.sseworks.sp.client.framework.ServerResponse;
import com.sseworks.sp.client.widgets.ProgressControllerInterface;
import com.sseworks.sp.comm.xml.system.XmlMessage;
import com.sseworks.sp.product.coast.comm.xml.session.config.ReportOptions;

/**
 * Asks the server (runscr 1,12) to write the report files of a run, results/RPT-&lt;rid&gt;.xls or
 * .csv (and RPT-&lt;rid&gt;_ts&lt;i&gt;tc&lt;j&gt; per test case when all are asked), for the caller to download.
 */
public final class ReportGenerator
{
	public static final int TYPE = 12;
	public static final long TIMEOUT = 5 * 60 * 1000L;

	/** The report request: the run and its report options. */
	public static class ReportRequest extends XmlMessage
	{
		public int runId;
		public ReportOptions options;
	}

	private ReportGenerator()
	{
	}

	/** The server's reply, null when the request could not be sent. */
	public static ServerResponse generate(ReportOptions options, int runId, ProgressControllerInterface progress)
	{
		ClientConnection cc = ClientConnection.getInstance();
		if (cc == null) { return null; }
		ReportRequest r = new ReportRequest();
		r.runId = runId;
		r.options = options;
		if (progress != null) { progress.update("Generating the report of run " + runId); }
		return cc.sendRequest(1, TYPE, "runscr", r.toXml(true), TIMEOUT);
	}
}
