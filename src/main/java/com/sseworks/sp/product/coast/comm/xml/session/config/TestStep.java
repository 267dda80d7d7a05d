package com.sseworks.sp.product.coast.comm.xml.session.config;

import com.sseworks.sp.comm.xml.system.XmlMessage;

/**
 * One step of a test session's sequence: test case tsIndex/tcIndex starts when its predecessor
 * predecessorTsIndex/predecessorTcIndex has started, after delaySec seconds. Negative indexes are
 * the special steps (tc -2 opens a loop repeated delaySec times, tc -3 closes it); a predecessor
 * of -1/-1 is the start of the run.
 */
public class TestStep extends XmlMessage
{
	private int tsIndex;
	private int tcIndex;
	private int predecessorTsIndex = -1;
	private int predecessorTcIndex = -1;
	private String name = "";
	private String description = "";
	private int delaySec;

	private TestStep()
	{
	}

	public TestStep(int tsIndex, int tcIndex, int predecessorTsIndex, int predecessorTcIndex, String name, String description, int delaySec)
	{
		this.tsIndex = tsIndex;
		this.tcIndex = tcIndex;
		this.predecessorTsIndex = predecessorTsIndex;
		this.predecessorTcIndex = predecessorTcIndex;
		this.name = name;
		this.description = description;
		this.delaySec = delaySec;
	}

	public int getTsIndex()
	{
		return tsIndex;
	}

	public int getTcIndex()
	{
		return tcIndex;
	}

	public int getPredecessorTsIndex()
	{
		return predecessorTsIndex;
	}

	public int getPredecessorTcIndex()
	{
		return predecessorTcIndex;
	}

	public int getDelaySec()
	{
		return delaySec;
	}

	/** The number the step carries: its delay in seconds, or the repeat count of a loop start. */
	public int getValue()
	{
		return delaySec;
	}

	@Override
	public String toString()
	{
		String what;
		if (tcIndex == -2)
		{
			what = "Loop Start x" + delaySec;
		}
		else if (tcIndex == -3)
		{
			what = "Loop End";
		}
		else
		{
			what = "ts" + tsIndex + "::tc" + tcIndex;
		}
		String after = (predecessorTsIndex == -1 && predecessorTcIndex == -1) ? "start"
				: "ts" + predecessorTsIndex + "::tc" + predecessorTcIndex;
		String label = (name == null || name.length() == 0) ? "" : name + ": ";
		return label + what + " after " + after + (tcIndex == -2 || delaySec == 0 ? "" : " +" + delaySec + "s");
	}
}
