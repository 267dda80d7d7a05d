package com.sseworks.sp.product.coast.testcase;

import java.util.ArrayList;

import com.sseworks.sp.common.TclObjectAccess;

/** A SIP flow test-case parameter: its steps (actions with caller roles) and the callers they use. */
public class P_SipFlow extends TclObjectAccess
{
	public static final String[] INTERFACES = { "Gm", "I2", "Nc", "Mw", "ISC" };
	/** The caller names in the order callers are listed, from the originating A to the network. */
	public static final String[] ASSIGNED_CALLERS = { "A", "B", "C", "D", "E", "F", "G", "H", "NET" };
	/** DEFAULT_CALLERS[n - 1][i] is the number spec of caller i when a flow has n callers. */
	public static final String[][] DEFAULT_CALLERS = new String[ASSIGNED_CALLERS.length][];
	static
	{
		for (int n = 1; n <= ASSIGNED_CALLERS.length; n++)
		{
			DEFAULT_CALLERS[n - 1] = new String[n];
			for (int i = 0; i < n; i++)
			{
				DEFAULT_CALLERS[n - 1][i] = "#(N" + (i + 1) + ")";
			}
		}
	}

	/** The SIP script id: 0 for the test case's own script (what a default flow becomes when fetched). */
	public int id;
	public String name = "";
	public ArrayList<Step> steps = new ArrayList<Step>();
	public ArrayList<Caller> callerObjs = new ArrayList<Caller>();

	private P_SipFlow()
	{
		super("SipFlow");
	}

	public P_SipFlow(int id, String name)
	{
		this();
		this.id = id;
		this.name = name;
	}

	/** A step template of the catalog: roleNames[i] is played by defaultCallers[i] unless reassigned. */
	public static class Action extends TclObjectAccess
	{
		public int id;
		public String name = "";
		/** 4 marks actions whose roles take no callers. */
		public int classId;
		public String[] roleNames = new String[0];
		public String[] defaultCallers = new String[0];

		private Action()
		{
			super("Action");
		}

		public Action(int id, String name, int classId, String[] roleNames, String[] defaultCallers)
		{
			this();
			this.id = id;
			this.name = name;
			this.classId = classId;
			this.roleNames = roleNames;
			this.defaultCallers = defaultCallers;
		}
	}

	/** One step of a flow: an action and the caller assigned to each of its roles. */
	public static class Step extends TclObjectAccess
	{
		public Action action;
		public ArrayList<Role> roleObjs = new ArrayList<Role>();

		private Step()
		{
			super("Step");
		}

		public Step(Action a)
		{
			this();
			action = a;
			for (int i = 0; i < a.roleNames.length; i++)
			{
				roleObjs.add(new Role(a.roleNames[i], i < a.defaultCallers.length ? a.defaultCallers[i] : ASSIGNED_CALLERS[0]));
			}
		}
	}

	/** A role of a step and the caller that plays it. */
	public static class Role extends TclObjectAccess
	{
		public String role = "";
		public String assignedCaller = "";

		private Role()
		{
			super("Role");
		}

		public Role(String role, String assignedCaller)
		{
			this();
			this.role = role;
			this.assignedCaller = assignedCaller;
		}
	}

	/** A caller of the flow: its numbers (spec), how many, its type and the offset into the numbers. */
	public static class Caller extends TclObjectAccess
	{
		public String name = "";
		public String spec = "";
		public int count;
		public String type = "";
		public int offset;

		private Caller()
		{
			super("Caller");
		}

		public Caller(String name, String spec, int count, String type, int offset)
		{
			this();
			this.name = name;
			this.spec = spec;
			this.count = count;
			this.type = type;
			this.offset = offset;
		}
	}
}
