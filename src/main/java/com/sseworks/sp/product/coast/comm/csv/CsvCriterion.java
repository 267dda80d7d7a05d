package com.sseworks.sp.product.coast.comm.csv;

import com.sseworks.sp.comm.xml.system.XmlMessage;

/** A CSV pass/fail criterion of one test case, with the status the run reports for it. */
public class CsvCriterion extends XmlMessage
{
	/** The status names the server reports. */
	public enum CsvCriterionStatus
	{
		NA, PASSED, FAILED
	}

	public String name = "";
	public CsvCriterionStatus status = CsvCriterionStatus.NA;

	public CsvCriterionStatus getStatus()
	{
		return status;
	}

	public void setStatus(CsvCriterionStatus s)
	{
		status = s;
	}
}
