package com.sseworks.sp.product.coast.testcase;

import java.util.ArrayList;

import com.sseworks.sp.common.TclObjectAccess;

/** An HTTP super-flow test-case parameter: a list of steps made from the catalog's actions. */
public class P_HttpFlow extends TclObjectAccess
{
	public static final String[] INTERFACES = { "Ut", "Ua", "CSC-4", "WebRTC" };

	public int id;
	public String name = "";
	public ArrayList<Step> steps = new ArrayList<Step>();

	private P_HttpFlow()
	{
		super("HttpFlow");
	}

	public P_HttpFlow(int id, String name)
	{
		this();
		this.id = id;
		this.name = name;
	}

	/** A request template of the catalog. */
	public static class Action extends TclObjectAccess
	{
		public int id;
		public String name = "";
		public String method = "";
		public String uri = "";

		private Action()
		{
			super("Action");
		}

		public Action(int id, String name, String method, String uri)
		{
			this();
			this.id = id;
			this.name = name;
			this.method = method;
			this.uri = uri;
		}
	}

	/** One step of a flow: the action's request, whose method and uri the user may change. */
	public static class Step extends TclObjectAccess
	{
		public Action action;
		public String method = "";
		public String uri = "";

		private Step()
		{
			super("Step");
		}

		public Step(Action a)
		{
			this();
			action = a;
			method = a.method;
			uri = a.uri;
		}
	}
}
