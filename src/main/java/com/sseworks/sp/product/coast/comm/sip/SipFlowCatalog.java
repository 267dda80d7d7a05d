package com.sseworks.sp.product.coast.comm.sip;

import com.sseworks.sp.product.coast.comm.FlowCatalog;
import com.sseworks.sp.product.coast.testcase.P_SipFlow;

import java.util.ArrayList;
import java.util.List;

/**
 * The built-in SIP actions and default flows of one interface, read from the data file
 * sip-flows.txt next to this class. Each call returns new objects, so callers may change them.
 */
public class SipFlowCatalog extends FlowCatalog
{
	private static final String DATA = "sip-flows.txt";

	private SipFlowCatalog(String iface)
	{
		super(DATA, 6, iface);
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
		String[] r = Find(actions, actionId);
		if (r == null)
		{
			return null;
		}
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

	/** A new script (id 0) made from the default flow with this id, or null. */
	public P_SipFlow getDefaultFlow(int flowId)
	{
		String[] r = Find(flows, flowId);
		if (r == null)
		{
			return null;
		}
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
