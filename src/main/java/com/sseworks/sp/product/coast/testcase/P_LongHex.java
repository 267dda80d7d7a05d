package com.sseworks.sp.product.coast.testcase;

/** A long hex test-case parameter value. */
public class P_LongHex
{
	public String value = "";
}
