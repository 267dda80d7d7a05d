package com.sseworks.sp.product.coast.testcase;

/** Conversions for the string values of test-case parameter rows. */
public class DataUtil
{
	/** The string form of true in parameter rows. */
	public static final String TRUE = "true";

	/** The number in s, or null when s is null or not a whole number. */
	public static Long GetLong(String s)
	{
		if (s == null) { return null; }
		try
		{
			return Long.valueOf(s.trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}
}
