package com.sseworks.sp.product.coast.comm.http;

import com.sseworks.sp.product.coast.comm.FlowCatalog;
import com.sseworks.sp.product.coast.testcase.P_HttpFlow;

/**
 * The built-in HTTP actions and default super flow of one interface, read from the data file
 * http-flows.txt next to this class. Each call returns new objects, so callers may change them.
 */
public class HttpFlowCatalog extends FlowCatalog
{
	private static final String DATA = "http-flows.txt";

	private HttpFlowCatalog(String iface)
	{
		super(DATA, 5, iface);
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
		String[] r = Find(actions, actionId);
		return r == null ? null : new P_HttpFlow.Action(actionId, r[3].trim(), r[4].trim(), r[5].trim());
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
}
