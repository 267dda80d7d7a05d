package com.sseworks.sp.product;

import java.util.ArrayList;
import java.util.List;

import com.sseworks.sp.comm.xml.system.XmlMessage;
import com.sseworks.sp.product.coast.comm.xml.external.devices.SimnovatorInfo;
import com.sseworks.sp.product.coast.comm.xml.external.devices.VertexInfo;
import com.sseworks.sp.product.coast.comm.xml.system.LibraryInfo;
import com.sseworks.sp.product.coast.comm.xml.system.SutInfo;

/**
 * The product data the server sends in answer to the product-info request (PRODUCT 1,1) and in
 * PRODUCT notifications when it changes: versions, libraries, test servers, lab devices and
 * test-case types. A list that is absent from a notification leaves the client's copy as it is.
 */
public class ProductInfo extends XmlMessage
{
	/** One test server of the directory: id, name and management address. */
	public static class TestServer
	{
		public int id;
		public String name;
		public String ip;
	}

	/** One test-case type: the jar the server serves for it and the launcher class in that jar. */
	public static class TestCaseType
	{
		public String type;
		public String jar;
		public String launcher;
	}

	public String productVersion;
	public String serverVersion;
	public List<LibraryInfo> libraries;
	public List<TestServer> testServers;
	public List<SutInfo> suts;
	public List<SimnovatorInfo> simnovators;
	public List<VertexInfo> vertexes;
	public List<TestCaseType> testCaseTypes;

	public ProductInfo()
	{
	}

	/** Empty lists for a full answer, so that parse replaces every list. */
	public static ProductInfo Full()
	{
		ProductInfo p = new ProductInfo();
		p.libraries = new ArrayList<LibraryInfo>();
		p.testServers = new ArrayList<TestServer>();
		p.suts = new ArrayList<SutInfo>();
		p.simnovators = new ArrayList<SimnovatorInfo>();
		p.vertexes = new ArrayList<VertexInfo>();
		p.testCaseTypes = new ArrayList<TestCaseType>();
		return p;
	}
}
