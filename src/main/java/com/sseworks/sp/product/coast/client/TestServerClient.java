package com.sseworks.sp.product.coast.client;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import com.sseworks.sp.client.framework.ActionLog;
import com.sseworks.sp.client.framework.ClientConnection;
import com.sseworks.sp.client.framework.ServerResponse;
import com.sseworks.sp.client.widgets.ProgressControllerInterface;
import com.sseworks.sp.comm.xml.system.TsIdentity;
import com.sseworks.sp.comm.xml.system.XmlMessage;
import com.sseworks.sp.product.coast.comm.xml.system.TsInfo;

/**
 * Requests to the TAS that add, modify, delete and recycle test servers. Each request is queued;
 * the reply handed back may be an interim one (100) that checkResponse or waitForResponse follow
 * to the final one. A successful add, modify or delete is applied to SystemResources.
 */
public class TestServerClient
{
	public static final String APP = "PRODUCT";
	public static final long RECYCLE_TIMEOUT = 5 * 60 * 1000L;

	/** Interim replies not yet followed, with their request id and request. */
	private static final Map<ServerResponse, Object[]> PENDING = Collections.synchronizedMap(new IdentityHashMap<ServerResponse, Object[]>());

	public TestServerClient()
	{
	}

	public ServerResponse addServer(String name, String ip, ProgressControllerInterface progress)
	{
		TsRequest r = new TsRequest(TsRequest.ADD, null, name);
		r.ip = ip;
		return send(r, progress);
	}

	public TsRequest buildModifyRequest(TsInfo ts, ProgressControllerInterface progress)
	{
		if (progress != null) { progress.update("Modifying " + ts.getName()); }
		TsRequest r = new TsRequest(TsRequest.MODIFY, ts.getId(), ts.getName());
		r.ip = ts.getIp();
		return r;
	}

	public ServerResponse requestDelete(TsIdentity ts, ProgressControllerInterface progress)
	{
		return send(new TsRequest(TsRequest.DELETE, ts.getId(), ts.getName()), progress);
	}

	/** Recycles (or restarts) a test server given by id, or by name when the id is -1. */
	public ServerResponse recycleTs(TsIdentity ts, boolean restart, boolean confirmTasAddr, ProgressControllerInterface progress)
	{
		TsRequest r = ts.getId() < 0 ? new TsRequest(TsRequest.RECYCLE, null, ts.getName())
				: new TsRequest(TsRequest.RECYCLE, ts.getId(), null);
		r.restart = restart;
		r.confirmTasAddr = confirmTasAddr;
		r.timeoutMs = RECYCLE_TIMEOUT;
		return send(r, progress);
	}

	/** Queues a request and gives its first reply; null when it could not be sent. */
	public static ServerResponse send(TsRequest request)
	{
		return send(request, null);
	}

	static ServerResponse send(TsRequest request, ProgressControllerInterface progress)
	{
		ClientConnection cc = ClientConnection.getInstance();
		if (cc == null) { return null; }
		if (progress != null) { progress.update("Sending request to the TAS"); }
		int id = cc.queueRequest(0, request.type, APP, request.toXml(true), null, request.timeoutMs);
		if (id == -1) { return null; }
		ServerResponse r = cc.waitForResponse(id, true, request.timeoutMs);
		return follow(r, id, request);
	}

	private static ServerResponse follow(ServerResponse r, int id, TsRequest request)
	{
		if (r == null) { return null; }
		if (r.getStatus() == 100)
		{
			PENDING.put(r, new Object[] { id, request });
		}
		else if (r.getStatus() == 200)
		{
			Applied(request, r);
		}
		return r;
	}

	/**
	 * The final reply of a request whose reply may be interim; null stays null (not sent).
	 */
	public static ServerResponse checkResponse(ServerResponse r)
	{
		while (r != null && r.getStatus() == 100)
		{
			Object[] p = PENDING.remove(r);
			if (p == null) { break; }
			TsRequest request = (TsRequest) p[1];
			ActionLog.log("TAS: " + r.getMessage());
			r = follow(ClientConnection.getInstance().waitForResponse((Integer) p[0], true, request.timeoutMs), (Integer) p[0], request);
		}
		return r;
	}

	/** Like checkResponse, but a request that was not sent or not answered gives an error reply. */
	public static ServerResponse waitForResponse(ServerResponse r)
	{
		r = checkResponse(r);
		if (r == null)
		{
			ClientConnection cc = ClientConnection.getInstance();
			return new ServerResponse(451, "Error sending request to the server: " + (cc == null ? "not connected" : cc.getLastError()));
		}
		return r;
	}

	/** Like waitForResponse, and on 200 parses the reply's body into into; a body that does not parse gives an error reply. */
	static ServerResponse waitAndParse(ServerResponse r, XmlMessage into)
	{
		r = waitForResponse(r);
		if (r.getStatus() == 200 && !into.parse(r.getBody()))
		{
			return new ServerResponse(451, "Error parsing response: " + into.getParseError());
		}
		return r;
	}

	/** Brings the test-server directory in line with a request the TAS accepted. */
	private static void Applied(TsRequest request, ServerResponse r)
	{
		SystemResources res = SystemResources.getInstance();
		if (request.type == TsRequest.ADD)
		{
			TsRequest added = new TsRequest();
			if (added.parse(r.getBody()) && added.tsId != null)
			{
				res.putTestServer(added.tsId, request.name, request.ip);
			}
		}
		else if (request.type == TsRequest.MODIFY && request.tsId != null)
		{
			res.putTestServer(request.tsId, request.name, request.ip);
		}
		else if (request.type == TsRequest.DELETE && request.tsId != null)
		{
			res.removeTestServer(request.tsId);
		}
	}
}
