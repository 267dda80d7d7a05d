package com.sseworks.sp.product.coast.comm.ueinfo;

import com.sseworks.sp.comm.xml.system.XmlMessage;

/** A UE-info pass/fail criterion of one test case, with the status the run reports for it. */
public class UeCriterion extends XmlMessage
{
	/** The status names the server reports. */
	public enum UeCriterionStatus
	{
		NA, PASSED, FAILED
	}

	public String name = "";
	public UeCriterionStatus status = UeCriterionStatus.NA;

	public UeCriterionStatus getStatus()
	{
		return status;
	}

	public void setStatus(UeCriterionStatus s)
	{
		status = s;
	}
}
