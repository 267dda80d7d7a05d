package com.sseworks.sp.product.coast.comm.xml.session.config;

import java.util.IdentityHashMap;
import java.util.List;

import com.sseworks.sp.product.coast.comm.xml.system.ScriptInfo;

/** Checks the set of test cases of one TS group. */
public final class TsGroupValidator
{
	private TsGroupValidator()
	{
	}

	/** Returns null when the group's test cases are usable, otherwise the reason. */
	public static String validate(List<ScriptInfo> scripts)
	{
		if (scripts == null || scripts.isEmpty())
		{
			return "No test cases in the group";
		}
		IdentityHashMap<ScriptInfo, Integer> seen = new IdentityHashMap<ScriptInfo, Integer>();
		for (int tc = 0; tc < scripts.size(); tc++)
		{
			ScriptInfo si = scripts.get(tc);
			if (si == null)
			{
				return "Test case " + tc + " is missing";
			}
			Integer first = seen.put(si, tc);
			if (first != null)
			{
				return "Test case " + tc + " is the same test case object as test case " + first;
			}
		}
		return null;
	}
}
