/*
 * Names one test server by id or name and the phys and process indexes to reserve there. validate
 * checks these in that order and returns the first error only.
 */
package com.sseworks.sp.product.coast.comm.xml.system;

import java.util.ArrayList;
import java.util.List;

import com.sseworks.sp.comm.xml.system.XmlMessage;

/** A port and process reservation override for one test server (by id, or by name when id is -1). */
public class TsPhyReservationInfo extends XmlMessage
{
	private int tsId = -1;
	private String tsName = "";
	private List<String> phys = new ArrayList<String>();
	private List<String> processes = new ArrayList<String>();

	public TsPhyReservationInfo()
	{
	}

	public int getTsId()
	{
		return tsId;
	}

	public String getTsName()
	{
		// A null name counts as empty, so validate never has to handle null.
		return tsName == null ? "" : tsName;
	}

	/** null if valid, otherwise the error. */
	public String validate()
	{
		if (tsId < 0 && getTsName().length() == 0)
		{
			return "TsId or TsName must be set";
		}
		for (String p : phys)
		{
			// matches needs the whole string to fit: "eth0" passes, while "eth" and "Eth1" fail.
			if (!p.matches("(eth|wlan|wwan)\\d+"))
			{
				return "Invalid phy " + p + ", must be ethN, wlanN or wwanN";
			}
		}
		// With the current limit of 0, only process "0" passes; "1" gives "must be >= 0 and <= 0".
		int max = TsLicenseInfo.GetMaxTsProcessesSupported();
		for (String p : processes)
		{
			int n;
			try
			{
				// Trimming lets " 0" pass.
				n = Integer.parseInt(p.trim());
			}
			catch (NumberFormatException e)
			{
				return "Invalid process " + p + ", must be an integer";
			}
			if (n < 0 || n > max)
			{
				return "Invalid process " + p + ", must be >= 0 and <= " + max;
			}
		}
		return null;
	}
}
