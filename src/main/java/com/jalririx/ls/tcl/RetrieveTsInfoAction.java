/*
 * Fetches the TsInfo of one test server, identified by id and name, through TsRequestClient. An id
 * of -1 is refused before any request is made. A status-200 reply yields the filled-in TsInfo; any
 * other status goes through applyResponse and null is returned.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ActionLog;
import com.sseworks.sp.client.framework.ServerResponse;
import com.sseworks.sp.comm.xml.system.TsIdentity;
import com.sseworks.sp.product.coast.client.TsRequestClient;
import com.sseworks.sp.product.coast.comm.xml.system.TsInfo;

public class RetrieveTsInfoAction extends TclLoggedAction
{
	public static final int TIMEOUT_OPEN_TEST_CASE = 4 * 60 * 1000;

	public static final int TIMEOUT_GET_TS = 5000;

	private TsIdentity identity;

	public RetrieveTsInfoAction(int id, String name)
	{
		super("OpenTsInfoAction id=" + id + " name=" + name);
		this.identity = new TsIdentity(id, name);
	}

	public final TsInfo retrieve()
	{
		ActionLog.log("OTIA.retrieving id=" + identity.getId() + " name=" + identity.getName());
		progress.init("Retrieving TsInfo", "id=" + identity.getId() + " name=" + identity.getName());

		// Only exactly -1 is refused here; RetrieveCommand already avoids calling with any
		// negative id.
		if (identity.getId() == -1)
		{
			error = "Invalid TS ID";
			ActionLog.log("OTIA.failed: " + error);
			progress.update("Invalid ID");
			progress.done();
			return null;
		}
		final TsRequestClient fetcher = new TsRequestClient();
		// The one-element array is an out parameter that requestTsInfo fills in; element 0 is read
		// only when the status is 200.
		final TsInfo[] tsInfo = new TsInfo[1];
		final ServerResponse resp = fetcher.requestTsInfo(identity, false, null, tsInfo);
		if (resp.getStatus() == 200)
		{
			ActionLog.log("OTIA.OK");
			progress.update("Retrieved");
			progress.done();
			return tsInfo[0];
		}
		else
		{
			applyResponse(resp);
			ActionLog.log("OTIA.failed: " + error);
			progress.done();
			return null;
		}
	}
}
