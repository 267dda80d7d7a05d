package com.sseworks.sp.product.coast.testcase;

/** A wireless-node test-case parameter value: the node's name. */
public class P_WirelessNode
{
	public String name = "";
}
