package com.sseworks.sp.product.coast.comm.measurement;

import com.sseworks.sp.comm.xml.system.XmlMessage;

/**
 * Identifies one report measurement of a run: the server's id, its tab and name, and which test
 * cases report it (ts and tc -1 mean every one). The remaining fields say how its values are
 * summed up over test cases and shown.
 */
public class MeasurementId extends XmlMessage
{
	public static final String[] AGGREGATES = { "sum", "avg", "min", "max" };

	public int id;
	public String tab = "";
	public String name = "";
	public String category = "";
	public int ts = -1;
	public int tc = -1;
	/** Whether a per-interval "  (P-I)" form of this measurement exists. */
	public boolean perInterval = true;
	public String aggregate = "sum";
	/** Decimal places of the formatted value; -1 keeps the value as it came. */
	public int decimals = -1;
	public String units = "";

	public MeasurementId()
	{
		super();
	}

	public int getId()
	{
		return id;
	}

	/** True when test case tc of test server group ts reports this measurement. */
	public boolean appliesTo(int ts, int tc)
	{
		return (this.ts < 0 || this.ts == ts) && (this.tc < 0 || this.tc == tc);
	}

	@Override
	public String toString()
	{
		return tab + "/" + name;
	}
}
