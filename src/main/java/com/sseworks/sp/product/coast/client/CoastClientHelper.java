package com.sseworks.sp.product.coast.client;

/**
 * Made at the start of a test-server configuration get or apply; it has nothing to set up on
 * this client.
 */
public class CoastClientHelper
{
	public CoastClientHelper()
	{
	}
}
