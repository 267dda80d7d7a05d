package com.sseworks.sp.product.coast.comm.sip;

import com.sseworks.sp.product.coast.testcase.P_SipFlow;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The built-in SIP actions and default flows of one interface, read from the data file
 * sip-flows.txt next to this class. Each call returns new objects, so callers may change them.
 */
public class SipFlowCatalog
{
	private static final String DATA = "sip-flows.txt";
	private static List<String[]> rows;

	private final List<String[]> actions = new ArrayList<String[]>();
	private final List<String[]> flows = new ArrayList<String[]>();

	private SipFlowCatalog(String iface)
	{
		for (String[] r : Rows())
		{
			if (Applies(r[1], iface))
			{
				(r[0].equals("action") ? actions : flows).add(r);
			}
		}
	}

	/** The catalog of P_SipFlow.INTERFACES[ifIndex]. */
	public static SipFlowCatalog forInterface(int ifIndex)
	{
		if (ifIndex < 0 || ifIndex >= P_SipFlow.INTERFACES.length)
		{
			throw new IllegalArgumentException("No SIP interface at index " + ifIndex);
		}
		return new SipFlowCatalog(P_SipFlow.INTERFACES[ifIndex]);
	}

	/** The action with this id, or null. */
	public P_SipFlow.Action getAction(int actionId)
	{
		for (String[] r : actions)
		{
			if (Integer.parseInt(r[2].trim()) == actionId)
			{
				List<String> roles = new ArrayList<String>();
				List<String> callers = new ArrayList<String>();
				for (String rc : Items(r[5]))
				{
					String[] p = rc.split("=", 2);
					roles.add(p[0].trim());
					callers.add(p.length > 1 ? p[1].trim() : P_SipFlow.ASSIGNED_CALLERS[0]);
				}
				return new P_SipFlow.Action(actionId, r[3].trim(), Integer.parseInt(r[4].trim()),
						roles.toArray(new String[0]), callers.toArray(new String[0]));
			}
		}
		return null;
	}

	/** A new script (id 0) made from the default flow with this id, or null. */
	public P_SipFlow getDefaultFlow(int flowId)
	{
		for (String[] r : flows)
		{
			if (Integer.parseInt(r[2].trim()) == flowId)
			{
				P_SipFlow flow = new P_SipFlow(0, r[3].trim());
				for (String a : Items(r[4]))
				{
					P_SipFlow.Action action = getAction(Integer.parseInt(a));
					if (action == null)
					{
						throw new IllegalStateException(DATA + ": flow " + flowId + " uses unknown action " + a);
					}
					flow.steps.add(new P_SipFlow.Step(action));
				}
				List<String> callers = Items(r[5]);
				for (int i = 0; i < callers.size(); i++)
				{
					flow.callerObjs.add(new P_SipFlow.Caller(callers.get(i), P_SipFlow.DEFAULT_CALLERS[callers.size() - 1][i], 1000, "S", 0));
				}
				return flow;
			}
		}
		return null;
	}

	private static List<String> Items(String csv)
	{
		List<String> l = new ArrayList<String>();
		for (String s : csv.split(","))
		{
			if (s.trim().length() > 0)
			{
				l.add(s.trim());
			}
		}
		return l;
	}

	private static boolean Applies(String interfaces, String iface)
	{
		return interfaces.trim().equals("*") || Items(interfaces).contains(iface);
	}

	/** The rows of the data file: action rows of 6 fields, flow rows of 6. */
	private static synchronized List<String[]> Rows()
	{
		if (rows == null)
		{
			List<String[]> l = new ArrayList<String[]>();
			try (InputStream in = SipFlowCatalog.class.getResourceAsStream(DATA))
			{
				if (in == null)
				{
					throw new IllegalStateException("Missing " + DATA);
				}
				BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
				int n = 0;
				for (String line; (line = r.readLine()) != null;)
				{
					n++;
					if (line.trim().length() == 0 || line.trim().startsWith("#"))
					{
						continue;
					}
					String[] f = line.split("\\|", -1);
					if (f.length != 6 || !(f[0].equals("action") || f[0].equals("flow")))
					{
						throw new IllegalStateException(DATA + ":" + n + ": malformed line");
					}
					l.add(f);
				}
			}
			catch (IOException e)
			{
				throw new IllegalStateException("Unable to read " + DATA + ": " + e);
			}
			rows = l;
		}
		return rows;
	}
}
