package com.sseworks.sp.product.coast.comm.http;

import com.sseworks.sp.product.coast.testcase.P_HttpFlow;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The built-in HTTP actions and default super flow of one interface, read from the data file
 * http-flows.txt next to this class. Each call returns new objects, so callers may change them.
 */
public class HttpFlowCatalog
{
	private static final String DATA = "http-flows.txt";
	private static List<String[]> rows;

	private final List<String[]> actions = new ArrayList<String[]>();
	private final List<String[]> flows = new ArrayList<String[]>();

	private HttpFlowCatalog(String iface)
	{
		for (String[] r : Rows())
		{
			if (Applies(r[1], iface))
			{
				(r[0].equals("action") ? actions : flows).add(r);
			}
		}
	}

	/** The catalog of P_HttpFlow.INTERFACES[ifIndex]. */
	public static HttpFlowCatalog forInterface(int ifIndex)
	{
		if (ifIndex < 0 || ifIndex >= P_HttpFlow.INTERFACES.length)
		{
			throw new IllegalArgumentException("No HTTP interface at index " + ifIndex);
		}
		return new HttpFlowCatalog(P_HttpFlow.INTERFACES[ifIndex]);
	}

	/** The action with this id, or null. */
	public P_HttpFlow.Action getAction(int actionId)
	{
		for (String[] r : actions)
		{
			if (Integer.parseInt(r[2].trim()) == actionId)
			{
				return new P_HttpFlow.Action(actionId, r[3].trim(), r[4].trim(), r[5].trim());
			}
		}
		return null;
	}

	/** A new copy of the interface's default flow (its first), or null when it has none. */
	public P_HttpFlow getDefaultFlow()
	{
		if (flows.isEmpty())
		{
			return null;
		}
		String[] r = flows.get(0);
		P_HttpFlow flow = new P_HttpFlow(Integer.parseInt(r[2].trim()), r[3].trim());
		for (String a : r[4].split(","))
		{
			P_HttpFlow.Action action = getAction(Integer.parseInt(a.trim()));
			if (action == null)
			{
				throw new IllegalStateException(DATA + ": flow " + flow.id + " uses unknown action " + a);
			}
			flow.steps.add(new P_HttpFlow.Step(action));
		}
		return flow;
	}

	private static boolean Applies(String interfaces, String iface)
	{
		if (interfaces.trim().equals("*"))
		{
			return true;
		}
		for (String s : interfaces.split(","))
		{
			if (s.trim().equals(iface))
			{
				return true;
			}
		}
		return false;
	}

	/** The rows of the data file: action rows of 6 fields, flow rows of 5. */
	private static synchronized List<String[]> Rows()
	{
		if (rows == null)
		{
			List<String[]> l = new ArrayList<String[]>();
			try (InputStream in = HttpFlowCatalog.class.getResourceAsStream(DATA))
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
					boolean ok = (f[0].equals("action") && f.length == 6) || (f[0].equals("flow") && f.length == 5);
					if (!ok)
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
