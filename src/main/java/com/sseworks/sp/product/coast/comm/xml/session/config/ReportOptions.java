package com.sseworks.sp.product.coast.comm.xml.session.config;

import com.sseworks.sp.comm.xml.system.XmlMessage;

/**
 * What a run's report covers and how it is written. format 0 is .xls, 1 is .csv. tsIndex is a TS
 * group, or -1..-3 for the whole session (-2: also one report per test case); tcIndex is a test case
 * of that group, or equal to a negative tsIndex. startMn/numMs (and startMn2/numMs2) select an
 * interval range; -1 means all.
 */
public class ReportOptions extends XmlMessage
{
	/** The allowed values of l47Subtotal. */
	public static final String[] L47_SUBTOTALS = { "None", "PerTestServer", "PerTestCase" };

	public int format = 0;
	public int tsIndex = -1;
	public int tcIndex = -1;
	public int startMn = -1;
	public int numMs = -1;
	public int startMn2 = -1;
	public int numMs2 = -1;
	public String l47Subtotal = L47_SUBTOTALS[0];
	public boolean visionWorksOutput = false;

	public ReportOptions()
	{
	}
}
