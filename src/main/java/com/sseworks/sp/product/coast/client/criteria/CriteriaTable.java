package com.sseworks.sp.product.coast.client.criteria;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import com.sseworks.sp.product.coast.comm.criteria.Criterion;
import com.sseworks.sp.product.coast.comm.xml.system.ScriptInfo;

/**
 * Table of the pass/fail criteria of a test session: one row (its definition) per criterion, checked
 * against the session's test cases (scripts per test-server group), its test steps (one row each)
 * and, when known, its measurements (rows of tab, name).
 */
public class CriteriaTable
{
	private final List<Criterion> criteria;
	private final ArrayList<ArrayList<ScriptInfo>> scriptGroups;
	private final ArrayList<Vector> measurements;
	private final ArrayList<Vector> stepRows;
	private final List<String> rows = new ArrayList<String>();

	public CriteriaTable(List<Criterion> criteria, ArrayList<ArrayList<ScriptInfo>> scriptGroups, ArrayList<Vector> measurements,
			ArrayList<Vector> stepRows)
	{
		this.criteria = criteria;
		this.scriptGroups = scriptGroups;
		this.measurements = measurements;
		this.stepRows = stepRows;
	}

	public void reset()
	{
		rows.clear();
	}

	/** Adds the row of the next criterion. */
	public void add(String definition)
	{
		rows.add(definition);
	}

	/** Checks every criterion; fills errors and returns the first one, null when all are valid. */
	public String validate(List<String> errors)
	{
		int n = criteria.size();
		if (rows.size() != n)
		{
			errors.add("Criteria table holds " + rows.size() + " rows for " + n + " criteria");
		}
		for (int i = 0; i < n; i++)
		{
			String e = check(i, criteria.get(i), n);
			if (e != null) { errors.add("Criterion " + i + ": " + e); }
		}
		return errors.isEmpty() ? null : errors.get(0);
	}

	private String check(int i, Criterion c, int n)
	{
		if (c.ts >= 0 || c.tc >= 0)
		{
			if (c.ts < 0 || c.ts >= scriptGroups.size()) { return "no test server group " + c.ts; }
			if (c.tc < 0 || c.tc >= scriptGroups.get(c.ts).size()) { return "no test case " + c.tc + " in test server group " + c.ts; }
		}
		if (c.step >= stepRows.size()) { return "no test step " + c.step; }
		if (c.measurement == null || c.measurement.trim().length() == 0) { return "no measurement"; }
		if (!measurements.isEmpty() && !known(c)) { return "unknown measurement " + c.tab + "/" + c.measurement; }
		if (!Arrays.asList(Criterion.CONDITIONS).contains(c.condition)) { return "invalid condition " + c.condition; }
		try
		{
			Double.parseDouble(c.value.trim());
		}
		catch (RuntimeException ex)
		{
			return "value must be a number: " + c.value;
		}
		boolean linked = false;
		for (int link : new int[] { c.firstLinkIndex, c.secondLinkIndex, c.thirdLinkIndex, c.fourthLinkIndex })
		{
			if (link < 0) { continue; }
			if (link >= n || link == i) { return "invalid link to criterion " + link; }
			linked = true;
		}
		if (linked && !Arrays.asList(Criterion.LOGICS).contains(c.logic)) { return "invalid logic " + c.logic; }
		return null;
	}

	private boolean known(Criterion c)
	{
		for (Vector m : measurements)
		{
			if (m.size() >= 2 && String.valueOf(m.get(0)).equals(c.tab) && String.valueOf(m.get(1)).equals(c.measurement)) { return true; }
		}
		return false;
	}
}
