/*
 * Copies a parameter map, using an empty map for null. While monitoring is on, it records each key
 * passed to get, getOrDefault, containsKey, put or remove. removeExtras then deletes the keys
 * never recorded and reports each one.
 */
package com.sseworks.sp.common;

import java.util.TreeSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** A copy of a parameter map that, while monitoring, records which keys are read. */
public class MonitoredHashMap extends HashMap<String, String>
{
	private static final long serialVersionUID = 1L;

	/**
	 * Off until setMonitoring(true), so earlier reads and writes do not count as uses.
	 */
	private boolean monitoring = false;
	private final Set<Object> used = new HashSet<Object>();

	public MonitoredHashMap(Map<String, String> params)
	{
		super(params == null ? new HashMap<String, String>() : params);
	}

	public void setMonitoring(boolean on)
	{
		monitoring = on;
	}

	private void use(Object key)
	{
		if (monitoring) { used.add(key); }
	}

	@Override
	public String get(Object key)
	{
		use(key);
		return super.get(key);
	}

	@Override
	public String getOrDefault(Object key, String defaultValue)
	{
		use(key);
		return super.getOrDefault(key, defaultValue);
	}

	@Override
	public boolean containsKey(Object key)
	{
		use(key);
		return super.containsKey(key);
	}

	@Override
	public String put(String key, String value)
	{
		use(key);
		return super.put(key, value);
	}

	@Override
	public String remove(Object key)
	{
		use(key);
		return super.remove(key);
	}

	/** Drops the keys never read and appends one warning line per key to sb. */
	public void removeExtras(StringBuffer sb)
	{
		// Walking a sorted copy of the keys gives the warnings in key order and lets entries be
		// removed mid-loop. For example, keys a and b with only a read remove b.
		for (String key : new TreeSet<String>(keySet()))
		{
			if (!used.contains(key))
			{
				// super.remove bypasses the override, so dropping a key does not record it as
				// used.
				super.remove(key);
				sb.append("\nWarning: parameter " + key + " is not used by this test case, removed");
			}
		}
	}
}
