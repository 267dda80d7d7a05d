package com.sseworks.sp.common;

/** Bounds of long-valued fields. */
public class LongTextField
{
	public static final long MAX_UINT32 = 4294967295L;

	private LongTextField()
	{
	}
}
