package com.sseworks.sp.product.coast.comm.xml.system;

import java.util.ArrayList;
import java.util.List;

import com.sseworks.sp.comm.xml.system.XmlMessage;

/** A test server: id, name, management address, state, versions and its eth, WLAN and WWAN nodes. */
public class TsInfo extends XmlMessage
{
	private int id = -1;
	private String name = "";
	private String managementIp = "";
	private String status = "";
	private String version = "";
	private String ethDriver = "";
	private boolean portCapture;
	private List<TsPhyInfo> nodeIps = new ArrayList<TsPhyInfo>();
	private List<TsWiFiInfo> wifiNodes = new ArrayList<TsWiFiInfo>();
	private List<TsWwanInfo> wwans = new ArrayList<TsWwanInfo>();

	public TsInfo()
	{
	}

	public int getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	/** The management port address. */
	public String getIp()
	{
		return managementIp;
	}

	public void setIp(String ip)
	{
		this.managementIp = ip;
	}

	public String getStatus()
	{
		return status;
	}

	public String getVersion()
	{
		return version;
	}

	public String getEthDriver()
	{
		return ethDriver;
	}

	public List<TsPhyInfo> getNodeIps()
	{
		return nodeIps;
	}

	public List<TsWiFiInfo> getWifiNodes()
	{
		return wifiNodes;
	}

	public List<TsWwanInfo> getWwans()
	{
		return wwans;
	}

	/** Whether the server can capture on single ports (otherwise only on all eths). */
	public boolean canPortCapture()
	{
		return portCapture;
	}

	@Override
	public String toString()
	{
		return name + "(" + id + ") " + managementIp;
	}
}
