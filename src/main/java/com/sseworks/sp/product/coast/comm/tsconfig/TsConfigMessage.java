package com.sseworks.sp.product.coast.comm.tsconfig;

import com.sseworks.sp.comm.xml.system.XmlMessage;

/**
 * Body of the retrieve-configuration request (test server id and password) and of its reply (the
 * configuration data and the address of the TAS that answers).
 */
public class TsConfigMessage extends XmlMessage
{
	private int tsId = -1;
	private String password = "";
	private String configData = "";
	private String tasAddress = "";

	public TsConfigMessage()
	{
		super();
	}

	public void setTsId(int id)
	{
		tsId = id;
	}

	public void setPassword(String pw)
	{
		password = pw;
	}

	public String getConfigData()
	{
		return configData;
	}

	public String getTasAddress()
	{
		return tasAddress;
	}
}
