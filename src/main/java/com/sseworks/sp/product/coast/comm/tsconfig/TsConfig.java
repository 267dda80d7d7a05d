package com.sseworks.sp.product.coast.comm.tsconfig;

/** The configuration of one test server as read from it, with the TAS address it points to. */
public class TsConfig extends TestServerConfig
{
	public String tasAddress = "";

	public TsConfig()
	{
		super();
	}

	public String getTasAddress()
	{
		return tasAddress;
	}

	public void setTasAddress(String a)
	{
		tasAddress = a;
	}
}
