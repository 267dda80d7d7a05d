package com.sseworks.sp.product.coast.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.Predicate;

import com.sseworks.sp.comm.xml.system.TsIdentity;
import com.sseworks.sp.product.ProductInfo;
import com.sseworks.sp.product.coast.comm.xml.external.devices.SimnovatorInfo;
import com.sseworks.sp.product.coast.comm.xml.external.devices.VertexInfo;
import com.sseworks.sp.product.coast.comm.xml.system.SutInfo;

/**
 * The client's copy of the lab resources: the test-server directory (id, name, management
 * address) and the SUTs, Simnovators and Vertexes, filled from the product data at login and kept
 * up to date by PRODUCT notifications and by the test-server requests of this client.
 */
public final class SystemResources
{
	private static final SystemResources INSTANCE = new SystemResources();

	private final List<ProductInfo.TestServer> testServers = new ArrayList<ProductInfo.TestServer>();
	private final List<SutInfo> suts = new ArrayList<SutInfo>();
	private final List<SimnovatorInfo> simnovators = new ArrayList<SimnovatorInfo>();
	private final List<VertexInfo> vertexes = new ArrayList<VertexInfo>();

	private SystemResources()
	{
	}

	public static SystemResources getInstance()
	{
		return INSTANCE;
	}

	/** Takes over every list the message carries; absent lists stay as they are. */
	public synchronized void update(ProductInfo info)
	{
		if (info.testServers != null) { Replace(testServers, info.testServers); }
		if (info.suts != null) { Replace(suts, info.suts); }
		if (info.simnovators != null) { Replace(simnovators, info.simnovators); }
		if (info.vertexes != null) { Replace(vertexes, info.vertexes); }
	}

	private static <T> void Replace(List<T> to, List<T> from)
	{
		to.clear();
		for (T t : from)
		{
			if (t != null) { to.add(t); }
		}
	}

	/** The first item of the list that matches, null if none. */
	private static <T> T Find(List<T> list, Predicate<T> match)
	{
		for (T t : list)
		{
			if (match.test(t)) { return t; }
		}
		return null;
	}

	// ------------------------------------------------------------ test servers

	/** Adds a test server to the directory, or replaces the one with the same id. */
	public synchronized void putTestServer(int id, String name, String ip)
	{
		removeTestServer(id);
		ProductInfo.TestServer ts = new ProductInfo.TestServer();
		ts.id = id;
		ts.name = name;
		ts.ip = ip;
		testServers.add(ts);
	}

	public synchronized void removeTestServer(int id)
	{
		testServers.removeIf(t -> t.id == id);
	}

	/** The known test servers as (id, name). */
	public synchronized Vector<TsIdentity> getTsList()
	{
		Vector<TsIdentity> l = new Vector<TsIdentity>();
		for (ProductInfo.TestServer t : testServers) { l.add(new TsIdentity(t.id, t.name)); }
		return l;
	}

	/** The test server with this id as (id, name), null if unknown. */
	public synchronized TsIdentity getTestServer(int id)
	{
		ProductInfo.TestServer t = Find(testServers, s -> s.id == id);
		return t == null ? null : new TsIdentity(t.id, t.name);
	}

	/** The name of the test server with this id, null if unknown. */
	public synchronized String getTestServerName(int id)
	{
		TsIdentity t = getTestServer(id);
		return t == null ? null : t.getName();
	}

	/** The id of the test server with this name, -1 if unknown. */
	public synchronized int getTestServerId(String name)
	{
		int i = getTsIndex(name);
		return i < 0 ? -1 : testServers.get(i).id;
	}

	/** The position of the test server with this name in the directory, -1 if unknown. */
	public synchronized int getTsIndex(String name)
	{
		for (int i = 0; i < testServers.size(); i++)
		{
			if (testServers.get(i).name != null && testServers.get(i).name.equals(name)) { return i; }
		}
		return -1;
	}

	// ------------------------------------------------------------ SUTs

	public synchronized int getSutCount()
	{
		return suts.size();
	}

	/** The SUT at this position (0 .. getSutCount()-1). */
	public synchronized SutInfo getSut(int index)
	{
		return suts.get(index);
	}

	public synchronized SutInfo findSutByName(String name)
	{
		return Find(suts, s -> name != null && name.equals(s.getName()));
	}

	public synchronized SutInfo findSutById(int id)
	{
		return Find(suts, s -> s.getId() == id);
	}

	// ------------------------------------------------------------ Simnovators

	public synchronized int getSimnovatorCount()
	{
		return simnovators.size();
	}

	/** The Simnovator at this position (0 .. getSimnovatorCount()-1). */
	public synchronized SimnovatorInfo getSimnovator(int index)
	{
		return simnovators.get(index);
	}

	public synchronized SimnovatorInfo findSimnovatorByName(String name)
	{
		return Find(simnovators, s -> name != null && name.equals(s.getName()));
	}

	public synchronized SimnovatorInfo findSimnovatorById(int id)
	{
		return Find(simnovators, s -> s.getId() == id);
	}

	// ------------------------------------------------------------ Vertexes

	public synchronized int getVertexCount()
	{
		return vertexes.size();
	}

	/** The Vertex at this position (0 .. getVertexCount()-1). */
	public synchronized VertexInfo getVertex(int index)
	{
		return vertexes.get(index);
	}

	public synchronized VertexInfo findVertexByName(String name)
	{
		return Find(vertexes, v -> name != null && name.equals(v.getName()));
	}

	public synchronized VertexInfo findVertexById(int id)
	{
		return Find(vertexes, v -> v.getId() == id);
	}
}
