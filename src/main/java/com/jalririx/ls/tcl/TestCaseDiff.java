/*
 * Tcl command that compares the P2 parameter maps of two test case handles and returns three
 * sections: keys only in the first, keys only in the second, and keys whose values differ. Each
 * argument is parsed with TclUtil.Parse and resolved to a handle, and an argument that does not
 * yield a ScriptInfo is reported as a usage error.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.common.TclAccess;
import com.sseworks.sp.common.TclUtil;
import com.sseworks.sp.product.coast.comm.xml.system.ScriptInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

/**
 * Diff two test cases
 */
class TestCaseDiff extends BaseCommand
{
    public static final String USAGE = "--Diffs two test cases" + "\n"
		+ "\n"
		+ "Usage: perform TestCaseDiff TC1 TC2" + "\n";

	@Override
	protected void cmd(Interp interp, TclObject[] objv) throws TclException
	{
		// 0        1             2   3
		//perform TestCaseDiff TC1 TC2
		if (objv.length < 4)
		{
			throw TclUtil.InvalidArguments(USAGE);
		}
		
		ScriptInfo[] sis = new ScriptInfo[2];
		for (int i = 0; i < 2; ++i)
		{
			List<String> trace;
			// The test case arguments start at objv index 2. A null or empty trace, or a handle of
			// another type, leaves the slot null, and the check below catches it.
			if ((trace = TclUtil.Parse(objv[2 + i].toString())) != null && trace.size() > 0)
			{
				TclUtil.DisplayTrace(trace);
				TclAccess handle = TclUtil.GetHandle(trace);
				if (handle instanceof ScriptInfo)
				{
					sis[i] = (ScriptInfo) handle;
				}
			}
		}
		if (sis[0] == null || sis[1] == null)
		{
			throw TclUtil.InvalidArguments(USAGE);
		}
		
		ArrayList<String> onlyIn1 = new ArrayList<String>();
		ArrayList<String> onlyIn2 = new ArrayList<String>();
		// TreeMap keeps the DIFF section sorted by key, while the two "only in" lists follow each
		// map's own iteration order.
		Map<String, String> diff = new TreeMap<String, String>();
		
		Map<String, String> map1 = sis[0].getP2Parameters();
		Map<String, String> map2 = sis[1].getP2Parameters();
		for (Map.Entry<String, String> entry : map1.entrySet())
		{
			Object check;
			// A key whose value in map2 is null counts as absent, so it is listed as only in TC1
			// rather than as a difference.
			if ((check = map2.get(entry.getKey())) == null)
			{
				onlyIn1.add(entry.getKey() + " : " + entry.getValue().toString());
			}
			else if (!check.equals(entry.getValue()))
			{
				// The stored value is "TC1 value : TC2 value", so a key with 10 in TC1 and 20 in
				// TC2 gives "10 : 20" at this point.
				diff.put(entry.getKey(), entry.getValue().toString() + " : " + check.toString());
			}
		}
		for (Map.Entry<String, String> entry : map2.entrySet())
		{
			Object check;
			if ((check = map1.get(entry.getKey())) == null)
			{
				onlyIn2.add(entry.getKey() + " : " + entry.getValue().toString());
			}
			else if (!check.equals(entry.getValue()))
			{
				// The second pass reaches the same differing keys with the roles swapped, so put
				// replaces the first pass's entry. The key with 10 in TC1 and 20 in TC2 therefore
				// ends as "20 : 10", with the TC2 value first.
				diff.put(entry.getKey(), entry.getValue().toString() + " : " + check.toString());
			}
		}
		StringBuilder buffer = new StringBuilder();
		buffer.append("ONLY IN TC1:\n");
		for (String str : onlyIn1)
		{
			buffer.append(str);
			buffer.append("\n");
		}
		buffer.append("ONLY IN TC2:\n");
		for (String str : onlyIn2)
		{
			buffer.append(str);
			buffer.append("\n");
		}
		buffer.append("DIFF:\n");
		// Each line reads "key: value : value", using the order left by the second pass.
		for (Map.Entry<String, String> entry : diff.entrySet())
		{
			buffer.append(entry.getKey());
			buffer.append(": ");
			buffer.append(entry.getValue());
			buffer.append("\n");
		}
		interp.setResult(buffer.toString());
	}

	@Override
	public boolean getHelp(Interp interp, int objc, TclObject[] objv)
	{
		interp.setResult(USAGE);
		return true;
	}
}
