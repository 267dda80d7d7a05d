package com.sseworks.sp.product.coast.comm.xml.runscript.notification;

import java.util.ArrayList;
import java.util.List;

import com.sseworks.sp.comm.xml.system.NameValue;
import com.sseworks.sp.comm.xml.system.XmlMessage;

/**
 * A run status notification (nid 4-14) for run runId. cid and pid are the TS and test case
 * indexes (or criterion index and count, or a special code); status, message and data carry the
 * state, text and value; events are the name/value events of nid 14. The UE-info and CSV criteria
 * updates of test case tsIndex/tcIndex carry values: the overall status, then one per criterion.
 */
public class CriteriaUpdate extends XmlMessage
{
	private int runId;
	private int cid;
	private int pid;
	private String status = "";
	private String message = "";
	private String data = "";
	private ArrayList<NameValue> events = new ArrayList<NameValue>();
	private int tsIndex;
	private int tcIndex;
	private List<NameValue> values = new ArrayList<NameValue>();

	public CriteriaUpdate()
	{
	}

	public int getRunId()
	{
		return runId;
	}

	public int getCid()
	{
		return cid;
	}

	public int getPid()
	{
		return pid;
	}

	public String getStatus()
	{
		return status;
	}

	public String getMessage()
	{
		return message;
	}

	public String getData()
	{
		return data;
	}

	public ArrayList<NameValue> getEvents()
	{
		return events;
	}

	public int getTsIndex()
	{
		return tsIndex;
	}

	public int getTcIndex()
	{
		return tcIndex;
	}

	public List<NameValue> getValues()
	{
		return values;
	}
}
