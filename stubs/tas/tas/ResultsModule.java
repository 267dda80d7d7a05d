// Stand-in of the TAS (not the server itself): what a run leaves behind, built from the interval values RunModule
// keeps for it (Run.intervals, Run.items, Run.resultFiles). The result files of a run, one per test case named
// TESTCASE_ts<i>tc<j>_R<rid>.csv so that each run keeps its own, are served by /files both
// under "results/NAME" and under the results folder of the user who ran it, "/usr/sms/data/results/USER/NAME"
// (Publish). runscr 6 command 14 answers graph points, runscr 11 writes a per-session report file, runscr 12 writes
// the report files RPT-<rid>.xls|.csv (and RPT-<rid>_ts<i>tc<j> per test case for tsIndex -2). The .xls form is
// plain tab-separated text: the stand-in writes no spreadsheets.
package tas;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Stand-in of the TAS: graph points, per-session reports, report files and the result files of runs. */
public class ResultsModule implements TasServer.Module
{
	@Override
	public void install(TasServer server)
	{
		RunModule.Commands(server).put(14, ResultsModule::GraphPoints);
		server.register("runscr", 11, ResultsModule::PerSessionReport);
		server.register("runscr", 12, ResultsModule::Report);
	}

	/** Adds a result file to the run and serves it by /files. */
	public static void Publish(RunModule.Run run, String name, String content)
	{
		byte[] b = content.getBytes(StandardCharsets.UTF_8);
		run.resultFiles.put(name, content);
		run.server.putFile("results/" + name, b);
		String user = RunControlModule.Owner(run);
		if (user != null)
		{
			run.server.putFile("/usr/sms/data/results/" + user + "/" + name, b);
		}
	}

	// ---------------------------------------------------------------- the requests

	/** Command 14: SessionCommandRequest{runId, parameters id, subtab[, summary][, per_int]} -> GraphPointsResponse. */
	static TasServer.Reply GraphPoints(TasServer.Call call)
	{
		RunModule.Run run = RunModule.RunOf(call);
		if (run == null)
		{
			return RunModule.NoRun(call);
		}
		Map<String, String> p = RunModule.Params(TasServer.Child(RunModule.Command(call), "parameters"));
		RunModule.Item item = null;
		for (RunModule.Item i : run.items)
		{
			if (String.valueOf(i.id).equals(p.get("id")))
			{
				item = i;
			}
		}
		if (item == null)
		{
			return TasServer.Reply.error(404, "Measurement " + p.get("id") + " not found in run " + run.id);
		}
		int group = -1;
		String subtab = p.getOrDefault("subtab", "");
		if (subtab.length() > 0)
		{
			for (int g = 0; g < run.groups.size() && group < 0; g++)
			{
				group = subtab.equals(run.groups.get(g).tsName) ? g : -1;
			}
			if (group < 0)
			{
				return TasServer.Reply.error(404, "Subtab " + subtab + " not found in run " + run.id);
			}
		}
		List<Double> series = Series(run, item, p.containsKey("summary"), group, Integer.MAX_VALUE);
		StringBuilder b = new StringBuilder("<GraphPointsResponse><points>");
		for (int n = 0; n < series.size(); n++)
		{
			double v = series.get(n) - (p.containsKey("per_int") ? (n == 0 ? 0 : series.get(n - 1)) : 0);
			b.append("<item><name>").append(n + 1).append("</name><value>").append(Num(v)).append("</value></item>");
		}
		return TasServer.Reply.ok(b.append("</points></GraphPointsResponse>").toString());
	}

	/** runscr 11: PerSessionReportRequest{entries: run id, first session, count (0 = all)}: writes PSR-<rid>_<start>_<count>.csv. */
	static TasServer.Reply PerSessionReport(TasServer.Call call)
	{
		Document d = TasServer.parseXml(call.body);
		List<Element> e = d == null ? new ArrayList<Element>() : TasServer.Items(TasServer.Child(d.getDocumentElement(), "entries"));
		if (e.size() != 3)
		{
			return TasServer.Reply.error(400, "Invalid per-session report request");
		}
		int rid = RunModule.Int(e.get(0), "id", -1);
		int start = RunModule.Int(e.get(1), "id", -1);
		int count = RunModule.Int(e.get(2), "id", -1);
		RunModule.Run run = RunModule.Get(call.server, rid);
		if (run == null)
		{
			return TasServer.Reply.error(404, "Run " + rid + " not found");
		}
		if (run.started == 0)
		{
			return TasServer.Reply.error(409, "Run " + rid + " has not started");
		}
		StringBuilder b = new StringBuilder("Session,Test Server,Test Case,Name\n");
		for (RunModule.TestCase t : run.testCases())
		{
			RunModule.Item est = null;
			for (RunModule.Item i : run.items)
			{
				est = i.ts == t.ts && i.tc == t.tc && i.name.equals("Sessions Established") ? i : est;
			}
			int n = est == null ? 0 : Last(Series(run, est, false, -1, Integer.MAX_VALUE)).intValue();
			int end = count == 0 ? n : Math.min(n, start + count);
			for (int s = start; s < end; s++)
			{
				b.append(s).append(',').append(run.groups.get(t.ts).tsName).append(',').append(t.tc).append(',').append(t.name).append('\n');
			}
		}
		String name = "PSR-" + rid + "_" + start + "_" + count + ".csv";
		Publish(run, name, b.toString());
		run.push(9, 0, 0, "", "Per-session report " + name + " written", "");
		run.push(9, -2, 0, "", FileList(run), "");
		return TasServer.Reply.ok("");
	}

	/** runscr 12: ReportRequest{runId, options}: writes RPT-<rid>.xls|.csv (and one per test case for tsIndex -2). */
	static TasServer.Reply Report(TasServer.Call call)
	{
		Document d = TasServer.parseXml(call.body);
		Element req = d == null ? null : d.getDocumentElement();
		Element o = TasServer.Child(req, "options");
		if (o == null)
		{
			return TasServer.Reply.error(400, "Invalid report request");
		}
		RunModule.Run run = RunModule.Get(call.server, RunModule.Int(req, "runId", -1));
		if (run == null)
		{
			return TasServer.Reply.error(404, "Run " + TasServer.Text(req, "runId") + " not found");
		}
		int format = RunModule.Int(o, "format", 0);
		if (format != 0 && format != 1)
		{
			return TasServer.Reply.error(400, "Invalid report format " + format);
		}
		String ext = format == 0 ? ".xls" : ".csv";
		String sep = format == 0 ? "\t" : ",";
		int ts = RunModule.Int(o, "tsIndex", -1);
		int tc = RunModule.Int(o, "tcIndex", -1);
		int first = Math.max(0, RunModule.Int(o, "startMn", -1));
		int num = RunModule.Int(o, "numMs", -1);
		int last = num < 0 ? Integer.MAX_VALUE : first + num;
		if (ts >= 0 && run.testCase(ts, tc) == null)
		{
			return TasServer.Reply.error(404, "Test case ts" + ts + "tc" + tc + " not found in run " + run.id);
		}
		Publish(run, "RPT-" + run.id + ext, Table(run, ts, tc, first, last, sep));
		List<String> progress = new ArrayList<String>();
		if (ts == -2)
		{
			for (RunModule.TestCase t : run.testCases())
			{
				Publish(run, "RPT-" + run.id + "_ts" + t.ts + "tc" + t.tc + ext, Table(run, t.ts, t.tc, first, last, sep));
				progress.add("Report of ts" + t.ts + "::tc" + t.tc);
			}
		}
		return TasServer.Reply.ok("").withProgress(progress.toArray(new String[0]));
	}

	// ---------------------------------------------------------------- helpers

	/**
	 * A report table: a row per interval (numbers first..last-1 counted from 0), a column per measurement of test
	 * case (ts, tc), or of the whole run summed up by tab and name when ts is negative.
	 */
	static String Table(RunModule.Run run, int ts, int tc, int first, int last, String sep)
	{
		List<RunModule.Item> cols = new ArrayList<RunModule.Item>();
		List<String> seen = new ArrayList<String>();
		for (RunModule.Item i : run.items)
		{
			if (ts >= 0 ? i.ts == ts && i.tc == tc : !seen.contains(i.tab + "/" + i.name))
			{
				cols.add(i);
				seen.add(i.tab + "/" + i.name);
			}
		}
		StringBuilder b = new StringBuilder("Interval");
		List<List<Double>> values = new ArrayList<List<Double>>();
		for (RunModule.Item i : cols)
		{
			b.append(sep).append(i.tab).append('/').append(i.name);
			values.add(Series(run, i, ts < 0, -1, last));
		}
		b.append('\n');
		int rows = values.isEmpty() ? 0 : values.get(0).size();
		for (int n = first; n < rows; n++)
		{
			b.append(n + 1);
			for (List<Double> v : values)
			{
				b.append(sep).append(Num(v.get(n)));
			}
			b.append('\n');
		}
		return b.toString();
	}

	/**
	 * The cumulative values of a measurement at each interval (index = interval number - 1, at most max of them): of
	 * its own test case, or (summary) of every test case with the same tab and name, of group group only when >= 0.
	 */
	static List<Double> Series(RunModule.Run run, RunModule.Item item, boolean summary, int group, int max)
	{
		Map<Integer, List<Double>> byInterval = new LinkedHashMap<Integer, List<Double>>();
		synchronized (run.intervals)
		{
			for (RunModule.IntervalValues iv : run.intervals)
			{
				if (summary ? group >= 0 && iv.ts != group : iv.ts != item.ts || iv.tc != item.tc)
				{
					continue;
				}
				for (RunModule.Item i : run.items)
				{
					String v = iv.values.get(i.id);
					if (v != null && i.ts == iv.ts && i.tc == iv.tc && i.tab.equals(item.tab) && i.name.equals(item.name))
					{
						byInterval.computeIfAbsent(iv.interval, k -> new ArrayList<Double>()).add(RunModule.Number(v, 0));
					}
				}
			}
		}
		List<Double> l = new ArrayList<Double>();
		int last = 0;
		for (int n : byInterval.keySet())
		{
			last = Math.max(last, n);
		}
		for (int n = 1; n <= last && l.size() < max; n++)
		{
			List<Double> v = byInterval.get(n);
			double r = 0;
			if (v != null)
			{
				for (double x : v)
				{
					r = "max".equals(item.aggregate) ? Math.max(r, x) : r + x;
				}
			}
			l.add(r);
		}
		return l;
	}

	static Double Last(List<Double> l)
	{
		return l.isEmpty() ? 0.0 : l.get(l.size() - 1);
	}

	/** The result-files text of a run as the client reads it: "Result Files:" then one name a line. */
	static String FileList(RunModule.Run run)
	{
		StringBuilder b = new StringBuilder("Result Files:");
		synchronized (run.resultFiles)
		{
			for (String f : run.resultFiles.keySet())
			{
				b.append('\n').append(f);
			}
		}
		return b.toString();
	}

	static String Num(double d)
	{
		return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
	}
}
