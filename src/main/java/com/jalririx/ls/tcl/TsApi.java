/*
 * Provides client-side helpers for test servers. Identities are looked up through SystemResources,
 * TsInfo is fetched over the shared TsRequestClient, and the result is formatted as text for
 * display or listing.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ActionLog;
import com.sseworks.sp.client.framework.ServerResponse;
import com.sseworks.sp.comm.xml.system.TsIdentity;
import com.sseworks.sp.product.coast.client.SystemResources;
import com.sseworks.sp.product.coast.client.TsRequestClient;
import com.sseworks.sp.product.coast.comm.xml.system.TsInfo;
import com.sseworks.sp.product.coast.comm.xml.system.TsPhyInfo;
import com.sseworks.sp.product.coast.comm.xml.system.TsWiFiInfo;

import java.util.List;

public final class TsApi
{
	/**
	 * One request client is reused by every getTsInfo call on this object.
	 */
	private final TsRequestClient client = new TsRequestClient(); 
	public final TsIdentity[] listTs()
	{
		return SystemResources.getInstance().getTsList().toArray(new TsIdentity[0]);
	}
	public final TsIdentity getTs(int tsId)
	{
		// A null name means the id is unknown, and the method then returns null.
		String name = SystemResources.getInstance().getTestServerName(tsId);
		if (name != null)
			return new TsIdentity(tsId, name);
		return null;
	}
	public final TsIdentity getTs(String tsName)
	{
		// Returns null when the context knows no test server of that name.
		int tsId = SystemResources.getInstance().getTestServerId(tsName);
		// -1 is the lookup's not-found value.
		if (tsId != -1)
			return new TsIdentity(tsId, tsName);
		return null;
	}
	public final TsInfo getTsInfo(int tsId, String tsName)
	{
		return getTsInfo(new TsIdentity(tsId, tsName));
	}
	public final TsInfo getTsInfo(TsIdentity ts)
	{
		ActionLog.log("TsApi.getTsInfo: TS: " + ts);
		// The one-element array is an out-parameter that requestTsInfo fills on success.
		TsInfo[] tsInfo = new TsInfo[1];
		ServerResponse resp = client.requestTsInfo(ts, false, null, tsInfo);
		// Only status 200 counts as success. Any other status logs the response message and
		// returns null.
		if (resp.getStatus() == 200)
		{
			ActionLog.log("Successful: " + tsInfo[0]);
			return tsInfo[0];
		}
		else
		{
			ActionLog.log("Failed: " + resp.getMessage());			
			return null;
		}	
	}
	public final String[] listTsPhys(TsInfo tsInfo)
	{
		List<TsPhyInfo> phys = tsInfo.getNodeIps();
		String[] nodes = new String[phys.size()];
		for (int i = 0; i < phys.size(); ++i)
		{
			TsPhyInfo phyInfo = phys.get(i);
			nodes[i] = phyInfo.getName() + ":" + phyInfo.getBase() + ":" + phyInfo.getNumIps();
		}
		return nodes;
	}
	public final String getTsDetails(TsInfo tsInfo)
	{
		StringBuilder ret = new StringBuilder();
		ret.append("Name: " + tsInfo.getName());
		ret.append("\nId: " + tsInfo.getId());
		ret.append("\nManagement Port: " + tsInfo.getIp());
		ret.append("\nStatus: " + tsInfo.getStatus());
		ret.append("\nVersion: " + tsInfo.getVersion());
		ret.append("\nEth Driver: " + tsInfo.getEthDriver());
		ret.append("\nPhys:");
		List<TsPhyInfo> nodes = tsInfo.getNodeIps();
		for (int i = 0; i < nodes.size(); ++i)
		{
			TsPhyInfo n = nodes.get(i);
			ret.append("\n" + n.getName());
			// Down phys are marked between the name and the address part.
			if (n.isDown())
				ret.append(" (down) ");
			ret.append(":" + n.getBase() + ":" + n.getNumIps());
		}
		ret.append("\nWLans:");
		List<TsWiFiInfo> wifis = tsInfo.getWifiNodes();
		for (int i = 0; i < wifis.size(); ++i)
		{
			TsWiFiInfo w = wifis.get(i);
			ret.append("\n" + w.getName() + ":" + w.get80211Version() + ":" + w.toString());
		}
		return ret.toString();
	}
}
