package com.sseworks.sp.product.coast.comm.xml.external.devices;

/** A Simnovator device registered on the TAS: its id, name, address, port and type. */
public class SimnovatorInfo extends ExternalDeviceInfo
{
	/** The device types the TAS supports. */
	static final String[] TYPES = { "UESim", "RUSim" };

	private String type = "";

	public SimnovatorInfo()
	{
	}

	public void copyFrom(SimnovatorInfo o)
	{
		super.copyFrom(o);
		type = o.type;
	}

	public String getType()
	{
		return type;
	}

	/** One of UESim and RUSim. */
	public static boolean validateType(String s)
	{
		for (String t : TYPES)
		{
			if (t.equals(s))
			{
				return true;
			}
		}
		return false;
	}
}
