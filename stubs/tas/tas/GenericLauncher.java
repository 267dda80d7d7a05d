// Stand-in of the TAS: the one plain test-case plug-in it serves, as a jar built at its start, for every test-case type.
package tas;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sseworks.sp.product.coast.client.TestCaseSystem;
import com.sseworks.sp.product.coast.comm.xml.system.ScriptInfo;
import com.sseworks.sp.product.coast.testcase.LauncherInterface;
import com.sseworks.sp.product.coast.testcase.NVPair;
import com.sseworks.sp.product.coast.testcase.TcCommandInfo;
import com.sseworks.sp.product.coast.testcase.TestCaseInterface;
import com.sseworks.sp.product.coast.testcase.ValidationPortInfo;
import com.sseworks.sp.product.coast.testcase.sequencer.SequencerContext;

/** Stand-in of the TAS: a generic launcher; reports group the plain parameters by the word before their first '_'. */
public class GenericLauncher implements LauncherInterface
{
	public GenericLauncher()
	{
	}

	/** The test case validates that every plain parameter has a value. */
	@Override
	public TestCaseInterface create(TestCaseSystem system)
	{
		return (params, messages) ->
		{
			// every parameter is read with get, which marks it used for the validation
			for (String k : new ArrayList<String>(params.keySet()))
			{
				Object v = params.get(k);
				if (v instanceof String && ((String) v).trim().length() == 0)
				{
					messages.append("Parameter ").append(k).append(" has no value\n");
				}
			}
			return false;
		};
	}

	/** Set a parameter of the running test case; write a line to the run's log (carried out by RunControlModule). */
	@Override
	public TcCommandInfo[] getTcCommands()
	{
		return new TcCommandInfo[] { new TcCommandInfo("Parameter", new String[] { "op=set", "NAME=VALUE" }),
				new TcCommandInfo("Log", new String[] { "op=write", "TEXT" }) };
	}

	@Override
	public void getSequencerContext(Map<String, String> params, SequencerContext ctx)
	{
	}

	@Override
	public Map<String, ArrayList<NVPair>> getReports(Map<String, String> params)
	{
		Map<String, ArrayList<NVPair>> reports = new LinkedHashMap<String, ArrayList<NVPair>>();
		for (Map.Entry<String, String> e : params.entrySet())
		{
			Object v = e.getValue();
			if (!(v instanceof String))
			{
				continue;
			}
			int u = e.getKey().indexOf('_');
			String report = u > 0 ? e.getKey().substring(0, u) : e.getKey();
			reports.computeIfAbsent(report, k -> new ArrayList<NVPair>()).add(new NVPair(e.getKey(), (String) v));
		}
		return reports;
	}

	@Override
	public String getValidatePortInfo(Map<String, String> params, List<ValidationPortInfo> portsOut)
	{
		return null;
	}

	@Override
	public String getUeInfoItemsInfo(Map<String, String> params, ScriptInfo.UeInfoItemsConfig cfg)
	{
		return null;
	}
}
