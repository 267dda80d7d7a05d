package com.sseworks.sp.product.coast.comm.xml.session.runtime;

import java.util.ArrayList;
import java.util.List;

import com.sseworks.sp.comm.xml.system.NameValue;
import com.sseworks.sp.comm.xml.system.XmlMessage;

/**
 * A run-control command for one run (runscr 1,6): the run id, the command code (0 start, 1 stop,
 * 2 abort, 5 reconnect, 6 disconnect, 7 prepare, 12 update, 14 graph points, 18 test-case command,
 * 20 reconnect info), optional data and name/value parameters.
 */
public class SessionCommandRequest extends XmlMessage
{
	private int runId;
	private int command;
	private String data = "";
	private List<NameValue> parameters = new ArrayList<NameValue>();

	public SessionCommandRequest()
	{
	}

	public void setRunId(int runId)
	{
		this.runId = runId;
	}

	public void setCommand(int command)
	{
		this.command = command;
	}

	public void setData(String data)
	{
		this.data = data;
	}

	public List<NameValue> getParameters()
	{
		return parameters;
	}
}
