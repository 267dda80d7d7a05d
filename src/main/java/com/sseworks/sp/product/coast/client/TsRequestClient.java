package com.sseworks.sp.product.coast.client;

import com.sseworks.sp.client.framework.ServerResponse;
import com.sseworks.sp.client.widgets.ProgressControllerInterface;
import com.sseworks.sp.comm.xml.system.TsIdentity;
import com.sseworks.sp.product.coast.comm.xml.system.TsInfo;

/**
 * Requests about one test server that read from it: its details (TsInfo) and a WLAN scan on one
 * of its WLAN ports. The replies are never null: a request that was not sent gives an error reply.
 */
public class TsRequestClient
{
	public TsRequestClient()
	{
	}

	/**
	 * Fetches the details of a test server into out[0] (on status 200).
	 * @param refresh true to have the TAS ask the test server again rather than answer from what it
	 *            knows
	 */
	public ServerResponse requestTsInfo(TsIdentity ts, boolean refresh, ProgressControllerInterface progress, TsInfo[] out)
	{
		TsRequest r = new TsRequest(TsRequest.INFO, ts.getId() < 0 ? null : ts.getId(), ts.getName());
		r.refresh = refresh;
		TsInfo info = new TsInfo();
		ServerResponse rsp = TestServerClient.waitAndParse(TestServerClient.send(r, progress), info);
		if (rsp.getStatus() == 200) { out[0] = info; }
		return rsp;
	}

	/** A WLAN scan of port wlanName of a test server, to run for timeoutSecs (1..999). */
	public TsRequest createScanWlanRequest(int tsId, String wlanName, int timeoutSecs, ProgressControllerInterface progress)
	{
		if (progress != null) { progress.update("Scanning " + wlanName); }
		TsRequest r = new TsRequest(TsRequest.SCAN_WLAN, tsId, null);
		r.wlan = wlanName;
		r.timeoutSecs = timeoutSecs;
		r.timeoutMs = (timeoutSecs + 30) * 1000L;
		return r;
	}

	/** Sends a request and, on status 200, appends the text of the reply to output. */
	public ServerResponse send(TsRequest request, StringBuilder output)
	{
		ServerResponse rsp = TestServerClient.waitForResponse(TestServerClient.send(request));
		if (rsp.getStatus() == 200 && rsp.getBody() != null) { output.append(rsp.getBody()); }
		return rsp;
	}
}
