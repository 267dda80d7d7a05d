package com.sseworks.sp.product.coast.client;

import com.sseworks.sp.client.framework.ActionLog;
import com.sseworks.sp.product.coast.comm.tcprofile.DmfData;
import com.sseworks.sp.product.coast.comm.tcprofile.DmfParser;
import com.sseworks.sp.product.coast.comm.xml.system.TsInfo;
import com.sseworks.sp.product.coast.comm.xml.system.TsPhyReservationInfo;
import com.sseworks.sp.product.coast.testcase.P_DMF;

/**
 * What a test case sees of the system it runs on: its test server, the reservation made on it
 * (may be null), and the DMFs of the repository.
 */
public class TestCaseSystem
{
	private final TsInfo tsInfo;
	private final TsPhyReservationInfo reservation;

	public TestCaseSystem(TsInfo tsInfo, TsPhyReservationInfo reservation)
	{
		this.tsInfo = tsInfo;
		this.reservation = reservation;
	}

	public TsInfo getTsInfo()
	{
		return tsInfo;
	}

	public TsPhyReservationInfo getReservation()
	{
		return reservation;
	}

	/** The DMF named by (library, name), fetched from the server; null if not found. */
	public static DmfData findDmf(P_DMF.Pair libAndName)
	{
		RepositoryClient rc = new RepositoryClient();
		String xml = rc.open(RepositoryClient.TYPE_DMF, libAndName.library, libAndName.name);
		if (xml == null)
		{
			ActionLog.log("TCS.findDmf " + libAndName.library + "/" + libAndName.name + ": " + rc.getError());
			return null;
		}
		DmfParser parser = new DmfParser();
		DmfData d = parser.parse(xml);
		if (d == null) { ActionLog.log("TCS.findDmf " + libAndName.name + ": " + parser.getError()); }
		return d;
	}
}
