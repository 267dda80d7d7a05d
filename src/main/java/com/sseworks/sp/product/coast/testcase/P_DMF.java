package com.sseworks.sp.product.coast.testcase;

import com.sseworks.sp.common.TclObjectAccess;
import com.sseworks.sp.product.coast.client.TestCaseSystem;
import com.sseworks.sp.product.coast.comm.tcprofile.DmfData;

/**
 * The value of a Dmf-class test-case parameter: the mainflow DMFs (list) and the instance groups
 * (aData; aData[i] belongs to list[i], extra groups follow). The statistics flags are null where
 * the mainflows do not support them.
 */
public class P_DMF
{
	private static final String[] HTTP_STATS_PROTOCOLS = { "http", "http2", "fb_http", "fb_https", "webauth", "abr", "fb_abr" };
	private static final String[] UDP_EST_STATS_PROTOCOLS = { "udp", "fb_udp" };
	private static final String[] SIMPLE_PROTOCOLS = { "tcp", "sctp", "ping", "raw", "udp", "tracert" };

	public Pair[] list = new Pair[0];
	public AData[] aData = new AData[0];
	public Boolean httpStats;
	public Boolean strictPause;
	public Boolean udpEstStats;

	private P_DMF()
	{
	}

	public P_DMF(Pair[] list, AData[] aData)
	{
		this.list = list;
		this.aData = aData;
	}

	/** A copy of from's settings with new mainflows and instance groups. */
	public P_DMF(P_DMF from, Pair[] list, AData[] aData)
	{
		this(list, aData);
		httpStats = from.httpStats;
		strictPause = from.strictPause;
		udpEstStats = from.udpEstStats;
	}

	public boolean supportsHttpStats()
	{
		return anyMainflow(HTTP_STATS_PROTOCOLS, false);
	}

	/** Strict pause applies to mainflows that run a command sequence (any protocol but the simple ones). */
	public boolean supportStrictPause()
	{
		return anyMainflow(SIMPLE_PROTOCOLS, true);
	}

	public boolean supportsUdpEstStats()
	{
		return anyMainflow(UDP_EST_STATS_PROTOCOLS, false);
	}

	/** Whether a mainflow's data protocol is in protocols (or, with outside, is not). */
	private boolean anyMainflow(String[] protocols, boolean outside)
	{
		for (Pair p : list)
		{
			DmfData d = TestCaseSystem.findDmf(p);
			if (d == null) { continue; }
			boolean in = false;
			for (String proto : protocols)
			{
				in |= proto.equals(d.getDataProtocol());
			}
			if (in != outside) { return true; }
		}
		return false;
	}

	/** A DMF by library and name; for a subflow, targetHost is the host type of its target. */
	public static class Pair extends TclObjectAccess
	{
		public int library;
		public String name = "";
		public int targetHost;

		private Pair()
		{
			super("Subflow");
		}

		public Pair(int library, String name)
		{
			this();
			this.library = library;
			this.name = name;
		}
	}

	/** One row of an instance group: where and how one mainflow or subflow instance runs. */
	public static class Row
	{
		public int node;
		/** An index into the role names of the parameter writer. */
		public int role;
		public String transport = "Any";
		public boolean overridePort;
		public int clientPort;
		public int context;
		public long ratingGroup;
		public long serviceId;

		private Row()
		{
		}

		public Row(int node, int role, String transport, boolean overridePort, int clientPort, int context, long ratingGroup, long serviceId)
		{
			this.node = node;
			this.role = role;
			this.transport = transport;
			this.overridePort = overridePort;
			this.clientPort = clientPort;
			this.context = context;
			this.ratingGroup = ratingGroup;
			this.serviceId = serviceId;
		}

		public Row(Row other)
		{
			this(other.node, other.role, other.transport, other.overridePort, other.clientPort, other.context, other.ratingGroup, other.serviceId);
		}
	}

	/** An instance group: a mainflow, its subflows and rows (1 + subflows per session set). */
	public static class AData
	{
		public Pair mainflow;
		public Pair[] subflows = new Pair[0];
		public Row[] rows = new Row[0];

		private AData()
		{
		}

		public AData(Pair mainflow, Pair[] subflows, Row[] rows)
		{
			this.mainflow = mainflow;
			this.subflows = subflows;
			this.rows = rows;
		}
	}
}
