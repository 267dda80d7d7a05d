package com.sseworks.sp.product.coast.testcase;

/** A test data file parameter value: its library id and file name. */
public class P_TestDataFile
{
	public int library;
	public String filename = "";
}
