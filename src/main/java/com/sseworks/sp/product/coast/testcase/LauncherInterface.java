package com.sseworks.sp.product.coast.testcase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.sseworks.sp.product.coast.client.TestCaseSystem;
import com.sseworks.sp.product.coast.comm.xml.system.ScriptInfo;
import com.sseworks.sp.product.coast.testcase.sequencer.SequencerContext;

/** The entry point of a test-case type's plug-in, served by the TAS. */
public interface LauncherInterface
{
	TestCaseInterface create(TestCaseSystem system);

	/** The on-demand commands the test case accepts, or null. */
	TcCommandInfo[] getTcCommands();

	/** Fills ctx (its odc validator) where the test case supports one. */
	void getSequencerContext(Map<String, String> params, SequencerContext ctx);

	/** Report name to its entries; entry names look like "Label[id]". */
	Map<String, ArrayList<NVPair>> getReports(Map<String, String> params);

	/** Adds the ports that validate IEs to portsOut; returns an error or null. */
	String getValidatePortInfo(Map<String, String> params, List<ValidationPortInfo> portsOut);

	/** Fills cfg from the parameters; returns an error or null. */
	String getUeInfoItemsInfo(Map<String, String> params, ScriptInfo.UeInfoItemsConfig cfg);
}
