package com.sseworks.sp.product.coast.testcase;

/** A report entry of a test case: name (e.g. "Bytes Sent[tx_bytes]") and value. */
public class NVPair
{
	public String name;
	public String value;

	public NVPair(String name, String value)
	{
		this.name = name;
		this.value = value;
	}
}
