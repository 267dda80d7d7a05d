package com.sseworks.sp.product.coast.comm.tcprofile;

/** Converts a DMF to and from the item XML the TAS stores. */
public class DmfParser
{
	private String error;

	public String toXml(DmfData d)
	{
		return d.toXml(false);
	}

	/** The DMF in xml, or null with getError() set. */
	public DmfData parse(String xml)
	{
		DmfData d = new DmfData();
		if (!d.parse(xml))
		{
			error = d.getParseError();
			return null;
		}
		error = null;
		return d;
	}

	public String getError()
	{
		return error;
	}
}
