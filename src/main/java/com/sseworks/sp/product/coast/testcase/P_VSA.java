/*
 * Holds a VSA parameter value: its vendor attributes in a public, changeable list.
 */
package com.sseworks.sp.product.coast.testcase;

import java.util.ArrayList;
import java.util.List;

import com.sseworks.sp.product.coast.comm.vsa.VendorAttribute;

/** A vendor-specific-attribute test-case parameter value. */
public class P_VSA
{
	public List<VendorAttribute> vsas = new ArrayList<VendorAttribute>();
}
