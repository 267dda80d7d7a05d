package com.sseworks.sp.product.coast.testcase;

/** A SUT-class test-case parameter value: the SUT's name. */
public class P_SUT
{
	public String name = "";
}
