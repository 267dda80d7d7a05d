package com.sseworks.sp.product.coast.comm.xml.system;

import java.util.Map;

/** Dmf-class test-case parameters (value P_DMF). */
public class DmfParameter
{
	/** The handle on a parameter whose value is a P_DMF. */
	public static class Handle extends TestCaseParams.Handle
	{
		protected Handle(Map<String, ?> parameters, String parameter)
		{
			super(parameters, parameter);
		}
	}
}
