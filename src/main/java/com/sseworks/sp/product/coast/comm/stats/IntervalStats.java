package com.sseworks.sp.product.coast.comm.stats;

import com.sseworks.sp.product.coast.client.TestCaseSystem;
import com.sseworks.sp.product.coast.comm.measurement.MeasurementId;
import com.sseworks.sp.product.coast.comm.measurement.SessionListener;
import com.sseworks.sp.product.coast.comm.xml.session.config.SessionModel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The client-side store of one run's statistics. The run reports, interval by interval, the values
 * of its report items for each test case (update); a new interval number closes the current
 * interval, whose values join the kept history of the last HISTORY intervals. Entries answer for
 * one test case, or summed up over all test cases (ts -1), where a subtotal tab (a test server
 * group, named by getSubtotalTabNames) narrows the sum to one group. Per-interval entries, named
 * with PER_INTERVAL_SUFFIX, give the change of a value within an interval.
 */
public class IntervalStats
{
	public static final int HISTORY = 5;
	public static final String PER_INTERVAL_SUFFIX = "  (P-I)";

	private static final List<WeakReference<IntervalStats>> LIVE = new ArrayList<WeakReference<IntervalStats>>();

	private final SessionModel model;
	private final String[] tsNames;
	private final List<MeasurementId> items = new ArrayList<MeasurementId>();
	private final Map<Integer, MeasurementId> itemsById = new LinkedHashMap<Integer, MeasurementId>();
	private final Map<String, Series> series = new LinkedHashMap<String, Series>();
	private final List<SessionListener> listeners = new CopyOnWriteArrayList<SessionListener>();
	private int interval;
	private int intervalCount;

	/** The values of one report item for one test case: the current interval and the kept closed ones. */
	private static class Series
	{
		final MeasurementId id;
		final int ts;
		final int tc;
		String current;
		/** Closed intervals, newest last; one more than HISTORY so each kept one has a predecessor. */
		final LinkedList<String> closed = new LinkedList<String>();

		Series(MeasurementId id, int ts, int tc)
		{
			this.id = id;
			this.ts = ts;
			this.tc = tc;
		}

		/** offset 0 is the current interval, 1 the last closed one, 2 the one before, ... */
		String cumulative(int offset)
		{
			if (offset == 0)
			{
				return current;
			}
			int i = closed.size() - offset;
			return i >= 0 ? closed.get(i) : null;
		}

		StatValue value(int offset, boolean perInterval)
		{
			String v = cumulative(offset);
			if (v == null)
			{
				return null;
			}
			StatValue sv = new StatValue(v);
			if (!perInterval)
			{
				return sv;
			}
			if (!sv.isNumeric())
			{
				return null;
			}
			// Before the first closed interval the counter started from zero.
			boolean hasPrevious = closed.size() - (offset + 1) >= 0;
			String p = hasPrevious ? cumulative(offset + 1) : "0";
			StatValue prev = p == null ? null : new StatValue(p);
			if (prev == null || !prev.isNumeric())
			{
				return null;
			}
			return new StatValue(sv.doubleValue() - prev.doubleValue());
		}
	}

	/**
	 * tsNames are the test server names by group index (null where unknown); reportItems the
	 * measurements the run reports. The test-case system is the one the values are measured on;
	 * this store needs nothing from it.
	 */
	public IntervalStats(SessionModel model, String[] tsNames, List<MeasurementId> reportItems, TestCaseSystem tcs)
	{
		this.model = model;
		this.tsNames = tsNames == null ? new String[0] : tsNames.clone();
		if (reportItems != null)
		{
			for (MeasurementId id : reportItems)
			{
				if (id != null)
				{
					items.add(id);
					itemsById.put(id.getId(), id);
				}
			}
		}
		synchronized (LIVE)
		{
			LIVE.add(new WeakReference<IntervalStats>(this));
		}
	}

	/** The statistics of the run with this id, the newest if several, or null. */
	public static IntervalStats ForRun(int runId)
	{
		synchronized (LIVE)
		{
			IntervalStats found = null;
			for (Iterator<WeakReference<IntervalStats>> it = LIVE.iterator(); it.hasNext();)
			{
				IntervalStats s = it.next().get();
				if (s == null)
				{
					it.remove();
				}
				else if (s.model != null && s.model.getRunId() == runId)
				{
					found = s;
				}
			}
			return found;
		}
	}

	public void addListener(SessionListener l)
	{
		if (l != null && !listeners.contains(l))
		{
			listeners.add(l);
		}
	}

	/**
	 * Takes the values the run reports for test case tc of test server group ts in the given
	 * interval, keyed by report item id; ids not among the report items are ignored. A higher
	 * interval number than the current one first closes the current interval.
	 */
	public void update(int intervalNumber, int ts, int tc, Map<Integer, String> values)
	{
		boolean added = false;
		synchronized (this)
		{
			if (intervalNumber > interval)
			{
				for (Series s : series.values())
				{
					s.closed.add(s.current);
					while (s.closed.size() > HISTORY + 1)
					{
						s.closed.removeFirst();
					}
					s.current = null;
				}
				interval = intervalNumber;
				intervalCount++;
				added = true;
			}
			for (Map.Entry<Integer, String> e : values.entrySet())
			{
				MeasurementId id = itemsById.get(e.getKey());
				if (id == null || e.getValue() == null)
				{
					continue;
				}
				String key = Key(id, ts, tc);
				Series s = series.get(key);
				if (s == null)
				{
					s = new Series(id, ts, tc);
					series.put(key, s);
				}
				s.current = e.getValue();
			}
		}
		for (SessionListener l : listeners)
		{
			if (added)
			{
				l.intervalAdded(intervalNumber);
			}
			l.measurementAction(SessionListener.VALUES_UPDATED);
		}
	}

	/** The number of the current interval, 0 before the first report. */
	public synchronized int getInterval()
	{
		return interval;
	}

	/** How many intervals have been reported. */
	public synchronized int getIntervalCount()
	{
		return intervalCount;
	}

	/** The subtotal tabs: one per test server group, named after its test server. */
	public String[] getSubtotalTabNames()
	{
		String[] names = new String[tsNames.length];
		for (int i = 0; i < names.length; i++)
		{
			names[i] = tsNames[i] == null ? "" : tsNames[i];
		}
		return names;
	}

	/**
	 * The summary entries, one per measurement name and tab. position 0 reads the current
	 * interval, 1..HISTORY the kept closed intervals (HISTORY the last one). intervalValues gives
	 * the per-interval entries instead.
	 */
	public synchronized Vector<StatEntry> getAllEntries(int position, boolean intervalValues)
	{
		Vector<StatEntry> v = new Vector<StatEntry>();
		for (MeasurementId id : summaryItems(intervalValues))
		{
			v.add(new StatEntry(this, id, -1, -1, position, intervalValues));
		}
		return v;
	}

	/** The entries of test case tc of test server group ts; see getAllEntries. */
	public synchronized Vector<StatEntry> getEntries(int ts, int tc, int position, boolean intervalValues)
	{
		Vector<StatEntry> v = new Vector<StatEntry>();
		for (MeasurementId id : caseItems(ts, tc, intervalValues))
		{
			v.add(new StatEntry(this, id, ts, tc, position, intervalValues));
		}
		return v;
	}

	/** The graphable summary measurements; position as in getAllEntries (graphs cover every interval). */
	public synchronized Vector<Measurement> getMeasurements(int position, boolean intervalValues)
	{
		Vector<Measurement> v = new Vector<Measurement>();
		for (MeasurementId id : summaryItems(intervalValues))
		{
			v.add(new Measurement(id, intervalValues));
		}
		return v;
	}

	/** The graphable measurements of one test case. */
	public synchronized Vector<Measurement> getMeasurements(int ts, int tc, int position, boolean intervalValues)
	{
		Vector<Measurement> v = new Vector<Measurement>();
		for (MeasurementId id : caseItems(ts, tc, intervalValues))
		{
			v.add(new Measurement(id, intervalValues));
		}
		return v;
	}

	/** The report items of test case tc of test server group ts. */
	private List<MeasurementId> caseItems(int ts, int tc, boolean intervalValues)
	{
		List<MeasurementId> l = new ArrayList<MeasurementId>();
		for (MeasurementId id : items)
		{
			if (id.appliesTo(ts, tc) && (!intervalValues || id.perInterval))
			{
				l.add(id);
			}
		}
		return l;
	}

	/** The first report item of each tab and name. */
	private List<MeasurementId> summaryItems(boolean intervalValues)
	{
		List<MeasurementId> l = new ArrayList<MeasurementId>();
		Set<String> seen = new HashSet<String>();
		for (MeasurementId id : items)
		{
			if ((!intervalValues || id.perInterval) && seen.add(id.tab + "\n" + id.name))
			{
				l.add(id);
			}
		}
		return l;
	}

	/** The value of an entry; see StatEntry. */
	synchronized StatValue value(MeasurementId id, int ts, int tc, boolean perInterval, int subtotalTab, int position)
	{
		int offset = position <= 0 ? 0 : HISTORY - Math.min(position, HISTORY) + 1;
		if (ts >= 0)
		{
			if (subtotalTab >= 0 && subtotalTab != ts)
			{
				return null;
			}
			Series s = series.get(Key(id, ts, tc));
			return s == null ? null : s.value(offset, perInterval);
		}
		List<StatValue> values = new ArrayList<StatValue>();
		for (Series s : series.values())
		{
			if (s.id.tab.equals(id.tab) && s.id.name.equals(id.name) && (subtotalTab < 0 || s.ts == subtotalTab))
			{
				StatValue v = s.value(offset, perInterval);
				if (v != null)
				{
					values.add(v);
				}
			}
		}
		return Aggregate(id.aggregate, values);
	}

	private static String Key(MeasurementId id, int ts, int tc)
	{
		return id.getId() + ":" + ts + ":" + tc;
	}

	/** Sums up the values of several test cases: sum, avg, min or max of numbers, else the first. */
	static StatValue Aggregate(String how, List<StatValue> values)
	{
		if (values.isEmpty())
		{
			return null;
		}
		if (values.size() == 1)
		{
			return values.get(0);
		}
		double sum = 0;
		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;
		for (StatValue v : values)
		{
			if (!v.isNumeric())
			{
				return values.get(0);
			}
			sum += v.doubleValue();
			min = Math.min(min, v.doubleValue());
			max = Math.max(max, v.doubleValue());
		}
		if ("avg".equalsIgnoreCase(how))
		{
			return new StatValue(sum / values.size());
		}
		if ("min".equalsIgnoreCase(how))
		{
			return new StatValue(min);
		}
		if ("max".equalsIgnoreCase(how))
		{
			return new StatValue(max);
		}
		return new StatValue(sum);
	}

	/** The value as shown: rounded to the item's decimals and followed by its units. */
	static String Format(MeasurementId id, StatValue v)
	{
		if (v == null)
		{
			return null;
		}
		String s = v.isNumeric() && id.decimals >= 0
				? String.format(Locale.ROOT, "%." + id.decimals + "f", v.doubleValue())
				: v.toString();
		return id.units == null || id.units.length() == 0 ? s : s + " " + id.units;
	}
}
