package com.sseworks.sp.product.coast.comm.tsconfig;

import com.sseworks.sp.comm.xml.system.XmlMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The element of the apply-configuration request (password as action, test server id, options,
 * the built configuration) and of its reply (status, e.g. "locked").
 */
public class TsConfigElement extends XmlMessage
{
	private String action = "";
	private int id = -1;
	private List<String> options = new ArrayList<String>();
	private String config = "";
	private String status = "";

	public TsConfigElement()
	{
		super();
	}

	public void setAction(String a)
	{
		action = a;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public void addOption(String o)
	{
		options.add(o);
	}

	public void setConfig(String config)
	{
		this.config = config;
	}

	public String getStatus()
	{
		return status;
	}
}
