package com.sseworks.sp.product.coast.testcase;

/** A test-node parameter value: the node's type, interface and addressing. */
public class P_TestNode
{
	public String type = "";
	/** The Phy. */
	public String nodeInterface = "";
	public String ip = "";
	public int linkMultiplier = 1;
	public int numLinksOrNodes = 1;
	public String mac = "";
	public String nextHop = "";
	public int vlanId;
	public int userPriority;
	public int numVlan;
	public boolean uniqueVlanAddr;
	public String forcedEthInterface = "";
}
