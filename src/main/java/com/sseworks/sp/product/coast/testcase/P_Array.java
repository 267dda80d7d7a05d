package com.sseworks.sp.product.coast.testcase;

import java.util.ArrayList;
import java.util.List;

/** An array-class test-case parameter value. */
public class P_Array
{
	public List<String> array = new ArrayList<String>();
}
