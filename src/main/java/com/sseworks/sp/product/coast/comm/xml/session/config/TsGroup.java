package com.sseworks.sp.product.coast.comm.xml.session.config;

import java.util.ArrayList;
import java.util.List;

import com.sseworks.sp.comm.xml.system.XmlMessage;
import com.sseworks.sp.product.coast.comm.xml.system.ScriptInfo;

/**
 * The test cases of a session that run on one test server (tsId). scripts is the definition;
 * testCases is the run-time list, refreshed from scripts by updateTestCases().
 */
public class TsGroup extends XmlMessage
{
	private int tsId = -1;
	public List<ScriptInfo> scripts = new ArrayList<ScriptInfo>();
	public transient List<ScriptInfo> testCases = new ArrayList<ScriptInfo>();

	public TsGroup()
	{
	}

	public int getTsId()
	{
		return tsId;
	}

	public List<ScriptInfo> getScripts()
	{
		return scripts;
	}

	/** The run-time list, refreshed from scripts first. */
	public List<ScriptInfo> getTestCases()
	{
		updateTestCases();
		return testCases;
	}

	public void updateTestCases()
	{
		testCases.clear();
		testCases.addAll(scripts);
	}
}
