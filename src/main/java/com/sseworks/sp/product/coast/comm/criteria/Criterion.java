package com.sseworks.sp.product.coast.comm.criteria;

import com.sseworks.sp.comm.xml.system.XmlMessage;

/**
 * One pass/fail criterion of a test session: a measurement of a test case (or of the summary when
 * ts and tc are -1) compared with a value, optionally joined with up to four other criteria.
 */
public class Criterion extends XmlMessage
{
	/** The status names the server reports, from the least to the most severe. */
	public enum CriterionStatus
	{
		NA, PASSED, FAILED;

		/** The more severe of the two, so a combined status never improves. */
		public CriterionStatus combine(CriterionStatus other)
		{
			if (other == null)
			{
				return this;
			}
			return other.ordinal() > ordinal() ? other : this;
		}
	}

	public static final String[] CONDITIONS = { "<", "<=", "=", "!=", ">=", ">" };
	public static final String[] LOGICS = { "AND", "OR" };

	public int index = -1;
	public int ts = -1;
	public int tc = -1;
	public int step = -1;
	public String tab = "";
	public String measurement = "";
	public String condition = ">=";
	public String value = "0";
	public String logic = "AND";
	public int firstLinkIndex = -1;
	public int secondLinkIndex = -1;
	public int thirdLinkIndex = -1;
	public int fourthLinkIndex = -1;
	public String topologyKey = "";
	public CriterionStatus status = CriterionStatus.NA;
	public int count;

	public transient Criterion firstLink;
	public transient Criterion secondLink;
	public transient Criterion thirdLink;
	public transient Criterion fourthLink;
	private transient String definition;

	public Criterion()
	{
		super();
	}

	/** Rebuilds the definition from the current fields. */
	public void update()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("C").append(index).append(": ");
		sb.append(ts < 0 ? "Summary" : "ts" + ts + "::tc" + tc);
		sb.append(" ").append(tab).append("/").append(measurement);
		sb.append(" ").append(condition).append(" ").append(value);
		if (step >= 0)
		{
			sb.append(" at step ").append(step);
		}
		for (int link : new int[] { firstLinkIndex, secondLinkIndex, thirdLinkIndex, fourthLinkIndex })
		{
			if (link >= 0)
			{
				sb.append(" ").append(logic).append(" C").append(link);
			}
		}
		definition = sb.toString();
	}

	public String getDefinition()
	{
		if (definition == null)
		{
			update();
		}
		return definition;
	}

	public String getTopologyKey()
	{
		return topologyKey;
	}

	public CriterionStatus getStatus()
	{
		return status;
	}

	public void setStatus(CriterionStatus s)
	{
		status = s;
	}

	@Override
	public String toString()
	{
		update();
		return definition;
	}
}
