package com.sseworks.sp.product.coast.comm.stats;

import com.sseworks.sp.product.coast.comm.measurement.MeasurementId;

/**
 * One measurement row of a run, for one test case or (ts -1) summed up over all of them. Its values
 * are read from the IntervalStats it came from at the moment they are asked for.
 */
public class StatEntry
{
	public String category;
	public String tab;
	private final IntervalStats stats;
	private final MeasurementId id;
	private final int ts;
	private final int tc;
	private final int position;
	private final boolean perInterval;

	StatEntry(IntervalStats stats, MeasurementId id, int ts, int tc, int position, boolean perInterval)
	{
		this.stats = stats;
		this.id = id;
		this.ts = ts;
		this.tc = tc;
		this.position = position;
		this.perInterval = perInterval;
		this.category = id.category;
		this.tab = id.tab;
	}

	public String getName()
	{
		return perInterval ? id.name + IntervalStats.PER_INTERVAL_SUFFIX : id.name;
	}

	/**
	 * The value of this entry, or null when there is none. subtotalTab is an index of
	 * IntervalStats.getSubtotalTabNames() (the test server group) or -1 for all.
	 */
	public StatValue getRawValue(int subtotalTab)
	{
		return stats.value(id, ts, tc, perInterval, subtotalTab, position);
	}

	public String getFormattedValue(int subtotalTab)
	{
		return IntervalStats.Format(id, getRawValue(subtotalTab));
	}

	/**
	 * The value of one of the kept completed intervals: intervalsBack HISTORY is the last one,
	 * 1 the oldest kept.
	 */
	public StatValue getIntervalValue(int subtotalTab, int intervalsBack)
	{
		if (intervalsBack < 1 || intervalsBack > IntervalStats.HISTORY)
		{
			throw new IndexOutOfBoundsException("Interval " + intervalsBack + " is not kept (1.." + IntervalStats.HISTORY + ")");
		}
		return stats.value(id, ts, tc, perInterval, subtotalTab, intervalsBack);
	}

	@Override
	public String toString()
	{
		return tab + "/" + getName();
	}
}
