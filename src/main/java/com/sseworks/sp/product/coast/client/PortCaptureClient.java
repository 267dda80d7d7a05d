package com.sseworks.sp.product.coast.client;

import java.util.List;

import com.sseworks.sp.client.framework.ServerResponse;
import com.sseworks.sp.client.widgets.ProgressControllerInterface;
import com.sseworks.sp.comm.xml.system.NameValue;
import com.sseworks.sp.comm.xml.system.XmlMessage;

/**
 * Packet capture on a test-server port, alone or within run rid (test server tsIdx of the run),
 * and the list of capture files the test server holds.
 */
public class PortCaptureClient
{
	/** The reply to a capture-file listing: one (key, file name) per file, key e.g. "eth" or "R7eth1". */
	public static class CaptureFiles extends XmlMessage
	{
		public List<NameValue> files = new java.util.ArrayList<NameValue>();
	}

	public PortCaptureClient()
	{
	}

	/** @param captureFilter a capture filter expression, null to capture everything */
	public ServerResponse startCapture(int tsId, String port, int rid, int tsIdx, String captureFilter, ProgressControllerInterface progress)
	{
		TsRequest r = request(TsRequest.CAPTURE_START, tsId, port, rid, tsIdx);
		r.captureFilter = captureFilter;
		return TestServerClient.send(r, progress);
	}

	public ServerResponse stopCapture(int tsId, String port, int rid, int tsIdx, ProgressControllerInterface progress)
	{
		return TestServerClient.send(request(TsRequest.CAPTURE_STOP, tsId, port, rid, tsIdx), progress);
	}

	public ServerResponse listCaptureFiles(int tsId, ProgressControllerInterface progress)
	{
		return TestServerClient.send(new TsRequest(TsRequest.CAPTURE_FILES, tsId, null), progress);
	}

	/**
	 * Follows a listing request to its final reply and, on 200, adds its files to out; the reply
	 * returned (never null) says whether it worked.
	 */
	public ServerResponse parseFileList(ServerResponse rsp, List<NameValue> out)
	{
		CaptureFiles files = new CaptureFiles();
		rsp = TestServerClient.waitAndParse(rsp, files);
		if (rsp.getStatus() == 200) { out.addAll(files.files); }
		return rsp;
	}

	private static TsRequest request(int type, int tsId, String port, int rid, int tsIdx)
	{
		TsRequest r = new TsRequest(type, tsId, null);
		r.port = port;
		if (rid > 0)
		{
			r.runId = rid;
			r.tsIndex = tsIdx;
		}
		return r;
	}
}
