package com.sseworks.sp.client.gui;

import java.util.HashMap;
import java.util.Map;

/** The feature licences the server reported at login; a feature it did not report is absent. */
public class Features
{
	private static final Map<String, String> values = new HashMap<String, String>();

	private Features()
	{
	}

	/** The value of the feature, null when the server did not report it. */
	public static synchronized String getValue(String feature)
	{
		return feature == null ? null : values.get(feature);
	}

	/** Replaces the table with what the server reported. */
	public static synchronized void setValues(Map<String, String> reported)
	{
		values.clear();
		if (reported != null) { values.putAll(reported); }
	}
}
