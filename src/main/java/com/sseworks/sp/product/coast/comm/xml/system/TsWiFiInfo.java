package com.sseworks.sp.product.coast.comm.xml.system;

import com.sseworks.sp.comm.xml.system.XmlMessage;

/** A WLAN node of a test server (wlanN) and its 802.11 version. */
public class TsWiFiInfo extends XmlMessage
{
	private String name = "";
	private String version80211 = "";
	private String mac = "";

	public TsWiFiInfo()
	{
	}

	public String getName()
	{
		return name;
	}

	public String get80211Version()
	{
		return version80211;
	}

	@Override
	public String toString()
	{
		return mac;
	}
}
