/*
 * Asks the TAS for the graph points of one measurement in a running session and returns them as
 * name/value pairs. The constructor only stores the run id, measurement id, subtotal tab and the
 * two flags. `execute` builds a session command request from them, sends it and waits, then parses
 * the reply first as generic XML and then as a GraphPointsResponse. Every failure returns null,
 * with progress and the inherited error handling reporting what went wrong.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ActionLog;
import com.sseworks.sp.client.framework.ClientConnection;
import com.sseworks.sp.client.framework.ServerResponse;
import com.sseworks.sp.comm.xml.system.GraphPointsResponse;
import com.sseworks.sp.comm.xml.system.NameValue;
import com.sseworks.sp.comm.xml.system.XmlMessage;
import com.sseworks.sp.product.coast.comm.xml.session.runtime.SessionCommandRequest;

import java.util.ArrayList;
import java.util.List;

public class RetrieveGraphDataAction extends TclLoggedAction
{
	private int rid;
	private int measId;
	private String subtab;
	private boolean summary, perInterval;
	
	public RetrieveGraphDataAction(int rid, int measId, String subtab, boolean summary, boolean perInterval)
	{
		super("RetrieveGraphDataAction rid=" + rid + " meas_id=" + measId + " subtab=" + subtab);
		this.rid = rid;
		this.measId = measId;
		this.subtab = subtab;
		this.summary = summary;
		this.perInterval = perInterval;
	}
	
	public final List<NameValue> execute()
	{
		ActionLog.log("RGDA.retrieving rid=" + rid + " meas_id=" + measId + " subtab=" + subtab);
		progress.init("Retrieving Graph Data", "rid=" + rid + " meas_id=" + measId + " subtab=" + subtab);
		progress.update("Sending request to TAS");
		
		final List<NameValue> points = new ArrayList<NameValue>();
		final SessionCommandRequest req = new SessionCommandRequest();

		req.setRunId(rid);
		req.setCommand(14);
		// The measurement id travels as a string parameter; subtab is always sent, even when it is
		// empty.
		req.getParameters().add(new NameValue("id", String.valueOf(measId)));
		req.getParameters().add(new NameValue("subtab", subtab));
		// summary and per_int are presence-only flags with empty values; RetrieveCommand sets
		// summary when neither -ts nor -tc was given.
		if (summary)
			req.getParameters().add(new NameValue("summary", ""));
		if (perInterval)
			req.getParameters().add(new NameValue("per_int", ""));

		final ServerResponse resp = ClientConnection.getInstance().sendRequest(1, 6, "runscr", req.toXml(true), 15000L);
		progress.update("Response received");
		// A null response means the request never completed, so the connection's last error
		// becomes the message.
		if (resp == null)
		{
			error = "Error sending request to the server: " + ClientConnection.getInstance().getLastError();
			ActionLog.log("RGDA.failed: " + error);
			progress.update(error);
			progress.done();
			return null;
		}
		else if (resp.getStatus() == 200)
		{
			final XmlMessage xml = new XmlMessage();
			final GraphPointsResponse gqpr = new GraphPointsResponse();
			
			if (!xml.parse(resp.getBody()))
			{
				// A parse failure is turned into a 451 response so it goes through the same
				// applyResponse handling as a server error, and then falls through to return null.
				applyResponse(new ServerResponse(451, "Error parsing response: " + xml.getParseError()));
			}
			else if (!gqpr.parse(xml.getDocument()))
			{
				applyResponse(new ServerResponse(451, "Error parsing response: " + gqpr.getParseError()));
			}
			else
			{
				// The points are copied into a fresh list rather than returning the parser's own
				// list.
				points.addAll(gqpr.getPoints());
				return points;
			}
		}
		else
		{
			// Any other status is handed to applyResponse, and the error it leaves is what gets
			// logged.
			progress.done();
			applyResponse(resp);
			ActionLog.log("RGDA.failed: " + error);
		}
		return null;
	}
}
