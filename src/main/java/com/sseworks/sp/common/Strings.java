/*
 * Small static helpers for membership tests, range-message text and trimming.
 */
package com.sseworks.sp.common;

/** String helpers: validation messages, membership and trimming. */
public class Strings
{
	private Strings()
	{
	}

	public static boolean Contains(String[] values, String s)
	{
		for (int i = 0; values != null && i < values.length; i++)
		{
			// A null entry matches only a null s, and a null array contains nothing.
			if (values[i] == null ? s == null : values[i].equals(s)) { return true; }
		}
		return false;
	}

	public static String GTEandLTE(String name, String min, String max)
	{
		return name + " must be >= " + min + " and <= " + max;
	}

	public static String GTE(String name, String min)
	{
		return name + " must be >= " + min;
	}

	/** s without its last n characters. */
	public static String TrimEnd(String s, int n)
	{
		// An n at or past the length gives "", e.g. TrimEnd("abc", 1) is "ab".
		return s.length() <= n ? "" : s.substring(0, s.length() - n);
	}
}
