// Stand-in of the TAS (not the server itself): the run of a test session (app "runscr") as a plain simulation on
// its test servers. Nothing is measured: the values follow from the session's own configuration and the time.
//
// What it keeps in server.store (reach it through the static methods below, which create the entries on first use):
//   "run.runs"        Map<Integer, RunModule.Run>   every run by run id           RunModule.Runs(server), Get(server, id)
//   "run.commands"    Map<Integer, TasServer.Handler> the handlers of runscr type 6 by SessionCommandRequest command:
//                     this module answers 7 prepare, 0 start, 1 stop, 2 abort; another module adds its own with
//                     RunModule.Commands(server).put(N, handler) and reads the request with RunModule.Command(call)
//   "run.nextId"      AtomicInteger                 the last run id handed out
//   "run.intervalMs"  Integer (optional)            the length of a measurement interval, 1000 when absent
// A Run holds what the session defined (groups with test cases and their parameters, steps, duration, criteria),
// its report items, state, the values of every interval (intervals) and its result files. run.push(...) sends a
// runscr notification to the client that owns the run (run.session: change it on reconnect), run.resume() ends a
// wait step, run.end(abort) stops it. Notifications: 8 overall state, 7 test-case state, 4 test-case progress,
// 5 log, 3 action request (Continue at a wait step), 9 progress (cid -1) and result files (cid -2), 11 criterion,
// 2 interval values (ReportUpdate: interval, tsIndex, tcIndex, tabItems = report item id -> value).
package tas;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Stand-in of the TAS: creates, prepares, starts, stops and aborts runs of test sessions and pushes their progress. */
public class RunModule implements TasServer.Module
{
	/** Step test-case index of a wait step (test server index negative): the run waits for Continue. */
	public static final int WAIT_STEP = -1;
	public static final int LOOP_START = -2;
	public static final int LOOP_END = -3;

	@Override
	public void install(TasServer server)
	{
		Commands(server).put(7, RunModule::Prepare);
		Commands(server).put(0, RunModule::Start);
		Commands(server).put(1, call -> End(call, false));
		Commands(server).put(2, call -> End(call, true));
		server.register("runscr", 5, RunModule::Create);
		server.register("runscr", 6, call ->
		{
			Element req = Command(call);
			if (req == null)
			{
				return TasServer.Reply.error(400, "Invalid session command request");
			}
			int command = Int(req, "command", -1);
			TasServer.Handler h = Commands(call.server).get(command);
			return h == null ? TasServer.Reply.error(501, "Unsupported session command " + command) : h.handle(call);
		});
	}

	// ---------------------------------------------------------------- store access

	@SuppressWarnings("unchecked")
	public static Map<Integer, Run> Runs(TasServer server)
	{
		return (Map<Integer, Run>) server.store.computeIfAbsent("run.runs", k -> new ConcurrentHashMap<Integer, Run>());
	}

	/** The run of that id, or null. */
	public static Run Get(TasServer server, int runId)
	{
		return Runs(server).get(runId);
	}

	@SuppressWarnings("unchecked")
	public static Map<Integer, TasServer.Handler> Commands(TasServer server)
	{
		return (Map<Integer, TasServer.Handler>) server.store.computeIfAbsent("run.commands", k -> new ConcurrentHashMap<Integer, TasServer.Handler>());
	}

	/** The SessionCommandRequest element of a runscr type 6 call, or null when the body is not one. */
	public static Element Command(TasServer.Call call)
	{
		Document d = TasServer.parseXml(call.body);
		return d == null ? null : d.getDocumentElement();
	}

	/** The run a SessionCommandRequest names, or null. */
	public static Run RunOf(TasServer.Call call)
	{
		Element req = Command(call);
		return req == null ? null : Get(call.server, Int(req, "runId", -1));
	}

	static TasServer.Reply NoRun(TasServer.Call call)
	{
		Element req = Command(call);
		return TasServer.Reply.error(404, "Run " + (req == null ? "" : TasServer.Text(req, "runId")) + " not found");
	}

	// ---------------------------------------------------------------- the requests

	/**
	 * runscr 5: RunSessionRequest{sessionData, force}: checks the session against the test servers and makes a run; 350
	 * when a test server is not at the default version (system.txt defaultTsVersion) and force is not 1.
	 */
	static TasServer.Reply Create(TasServer.Call call)
	{
		Document req = TasServer.parseXml(call.body);
		Document model = req == null ? null : TasServer.parseXml(TasServer.Text(req.getDocumentElement(), "sessionData"));
		if (model == null)
		{
			return TasServer.Reply.error(400, "Invalid run request: no session data");
		}
		List<String> progress = new ArrayList<String>();
		Run run = new Run(call.server, call.session, model.getDocumentElement());
		if (run.groups.isEmpty())
		{
			return TasServer.Reply.error(400, "The test session has no test servers");
		}
		for (Group g : run.groups)
		{
			g.tsName = TestServerName(call.server, g.tsId);
			if (g.tsName == null)
			{
				return TasServer.Reply.error(404, "Test Server ID(" + g.tsId + ") not known to the TAS");
			}
			progress.add("Checking test server " + g.tsName);
			String version = TestServerModule.Version(call.server, g.tsId);
			Object defaultVersion = call.server.store.get("ts.defaultVersion");
			if (Int(req.getDocumentElement(), "force", 0) != 1 && version.length() > 0 && !version.equals(defaultVersion))
			{
				return TasServer.Reply.error(350, " " + g.tsName + " is at " + version + ", not " + defaultVersion);
			}
		}
		AtomicInteger ids = (AtomicInteger) call.server.store.computeIfAbsent("run.nextId", k -> new AtomicInteger());
		run.id = ids.incrementAndGet();
		Runs(call.server).put(run.id, run);
		progress.add("Created run " + run.id);
		StringBuilder b = new StringBuilder("<RunSessionResponse><runId>").append(run.id).append("</runId><reportItems>");
		for (Item i : run.items)
		{
			b.append(i.xml());
		}
		b.append("</reportItems></RunSessionResponse>");
		return TasServer.Reply.ok(b.toString()).withProgress(progress.toArray(new String[0]));
	}

	/** Command 7: reserves the test servers and loads the test cases. */
	static TasServer.Reply Prepare(TasServer.Call call)
	{
		Run run = RunOf(call);
		if (run == null)
		{
			return NoRun(call);
		}
		if (!"CREATED".equals(run.state))
		{
			return TasServer.Reply.error(409, "Run " + run.id + " is " + run.state);
		}
		List<String> progress = new ArrayList<String>();
		for (Group g : run.groups)
		{
			progress.add("Reserving test server " + g.tsName);
			for (TestCase t : g.testCases)
			{
				progress.add("Loading ts" + t.ts + "::tc" + t.tc + " " + t.name + " (" + t.type + ")");
			}
		}
		run.state = "INIT";
		return TasServer.Reply.ok("").withProgress(progress.toArray(new String[0]));
	}

	/** Command 0: starts the simulation and answers at once. */
	static TasServer.Reply Start(TasServer.Call call)
	{
		Run run = RunOf(call);
		if (run == null)
		{
			return NoRun(call);
		}
		if (!"INIT".equals(run.state))
		{
			return TasServer.Reply.error(409, "Run " + run.id + " is not prepared");
		}
		run.state = "STARTING";
		run.started = System.currentTimeMillis();
		Thread t = new Thread(run::simulate, "tas-run-" + run.id);
		t.setDaemon(true);
		t.start();
		return TasServer.Reply.ok("");
	}

	/** Command 1 (stop) or 2 (abort). */
	static TasServer.Reply End(TasServer.Call call, boolean abort)
	{
		Run run = RunOf(call);
		if (run == null)
		{
			return NoRun(call);
		}
		if (run.state.startsWith("COMPLETE"))
		{
			return TasServer.Reply.error(409, "Run " + run.id + " is not running");
		}
		run.end(abort);
		return TasServer.Reply.ok("");
	}

	// ---------------------------------------------------------------- the run

	/** One test server group of a run. */
	public static final class Group
	{
		public int tsId;
		public String tsName;
		public final List<TestCase> testCases = new ArrayList<TestCase>();
	}

	/** One test case of a run and its run-time state. */
	public static final class TestCase
	{
		public int ts;
		public int tc;
		public String name = "";
		public String type = "";
		/** Its parameters, read while it runs (an update changes what it does from then on). */
		public final Map<String, String> parameters = Collections.synchronizedMap(new LinkedHashMap<String, String>());
		public volatile String state = "IDLE";
		/** Epoch ms when its step started it, 0 before; stopped when it ended. */
		public volatile long started;
		public volatile long stopped;

		private double attempts;
		private long counted;

		/** Attempts per second: parameter Rate_Per_Sec, 1 when absent. */
		public double rate()
		{
			return Number(parameters.get("Rate_Per_Sec"), 1);
		}

		/** At most this many sessions are up at once: parameter Sessions_Num, 0 = no limit. */
		public int sessions()
		{
			return (int) Number(parameters.get("Sessions_Num"), 0);
		}

		/** It ends this many seconds after its start: parameter Duration_Secs, 0 = when the test ends. */
		public int durationSecs()
		{
			return (int) Number(parameters.get("Duration_Secs"), 0);
		}

		/** Its cumulative values at time now, by report item id. */
		public synchronized Map<Integer, String> values(List<Item> items, long now)
		{
			long end = stopped > 0 ? Math.min(stopped, now) : now;
			if (started > 0 && durationSecs() > 0)
			{
				end = Math.min(end, started + durationSecs() * 1000L);
			}
			double secs = started == 0 ? 0 : Math.max(0, end - started) / 1000.0;
			long from = counted == 0 ? started : counted;
			if (started > 0 && end > from)
			{
				this.attempts += rate() * (end - from) / 1000.0;
				counted = end;
			}
			long attempts = (long) Math.floor(this.attempts + 1e-9);
			int sessions = sessions();
			Map<Integer, String> v = new LinkedHashMap<Integer, String>();
			for (Item i : items)
			{
				if (i.ts != ts || i.tc != tc)
				{
					continue;
				}
				long x;
				switch (i.name)
				{
					case "Elapsed Time": x = (long) secs; break;
					case "Attempts": case "Successes": x = attempts; break;
					case "Sessions Established": x = sessions > 0 ? Math.min(sessions, attempts) : attempts; break;
					default: x = 0;
				}
				v.put(i.id, String.valueOf(x));
			}
			return v;
		}
	}

	/** One step of the sequence. */
	public static final class Step
	{
		public int index;
		public int ts;
		public int tc;
		public int delaySec;
		public String name = "";
	}

	/** One report measurement of a run (the MeasurementId the client gets). */
	public static final class Item
	{
		public int id;
		public String tab;
		public String name;
		public int ts;
		public int tc;
		public boolean perInterval;
		public String aggregate;
		public String units;

		String xml()
		{
			return "<item><id>" + id + "</id><tab>" + TasServer.Esc(tab) + "</tab><category>" + TasServer.Esc(tab) + "</category><name>" + TasServer.Esc(name) + "</name><ts>" + ts
					+ "</ts><tc>" + tc + "</tc><perInterval>" + perInterval + "</perInterval><aggregate>" + aggregate
					+ "</aggregate><decimals>0</decimals><units>" + TasServer.Esc(units) + "</units></item>";
		}
	}

	/** The values one test case reported for one interval. */
	public static final class IntervalValues
	{
		public int interval;
		public long time;
		public int ts;
		public int tc;
		public Map<Integer, String> values;
	}

	/** A pass/fail criterion of the session: its test case (-1 the summary), measurement, condition and value. */
	public static final class Criterion
	{
		public int ts;
		public int tc;
		public String tab;
		public String measurement;
		public String condition;
		public String value;
	}

	/** One run of a test session. */
	public static final class Run
	{
		public final TasServer server;
		public volatile TasServer.Session session;
		public int id;
		public final String name;
		public final long created = System.currentTimeMillis();
		public volatile long started;
		public volatile long ended;
		/** CREATED, INIT, STARTING, RUNNING, Step<N>_Waiting, STOPPING, ABORTING, COMPLETE, COMPLETE_ERROR. */
		public volatile String state = "CREATED";
		public final int duration;
		public final List<Group> groups = new ArrayList<Group>();
		public final List<Step> steps = new ArrayList<Step>();
		public final List<Item> items = new ArrayList<Item>();
		public final List<Criterion> criteria = new ArrayList<Criterion>();
		public final List<IntervalValues> intervals = Collections.synchronizedList(new ArrayList<IntervalValues>());
		/** Result file name -> content, filled when the run completes (not after an abort). */
		public final Map<String, String> resultFiles = Collections.synchronizedMap(new LinkedHashMap<String, String>());
		/** The session XML the client sent. */
		public final Element model;
		private final Object lock = new Object();
		private boolean waiting;
		private boolean stopRequested;
		private boolean abort;
		/** The number of the last interval reported. */
		private volatile int reported;

		Run(TasServer server, TasServer.Session session, Element model)
		{
			this.server = server;
			this.session = session;
			this.model = model;
			Element info = TasServer.Child(model, "repositoryInfo");
			this.name = info == null ? "" : TasServer.Text(info, "name");
			this.duration = Int(model, "duration", 0);
			int g = 0;
			for (Element ge : TasServer.Items(TasServer.Child(model, "tsGroups")))
			{
				Group group = new Group();
				group.tsId = Int(ge, "tsId", -1);
				int c = 0;
				for (Element se : TasServer.Items(TasServer.Child(ge, "scripts")))
				{
					TestCase t = new TestCase();
					t.ts = g;
					t.tc = c++;
					t.type = TasServer.Text(se, "type");
					Element ri = TasServer.Child(se, "repositoryItem");
					t.name = ri == null ? "" : TasServer.Text(ri, "name");
					Element vars = TasServer.Child(se, "variables");
					for (Element e : TasServer.Items(vars))
					{
						t.parameters.put(e.getAttribute("key"), e.getTextContent().trim());
					}
					group.testCases.add(t);
				}
				groups.add(group);
				g++;
			}
			int s = 0;
			for (Element se : TasServer.Items(TasServer.Child(model, "steps")))
			{
				Step step = new Step();
				step.index = s++;
				step.ts = Int(se, "tsIndex", 0);
				step.tc = Int(se, "tcIndex", 0);
				step.delaySec = Int(se, "delaySec", 0);
				step.name = TasServer.Text(se, "name");
				steps.add(step);
			}
			for (Element ce : TasServer.Items(TasServer.Child(model, "criteria")))
			{
				Criterion c = new Criterion();
				c.ts = Int(ce, "ts", -1);
				c.tc = Int(ce, "tc", -1);
				c.tab = TasServer.Text(ce, "tab");
				c.measurement = TasServer.Text(ce, "measurement");
				c.condition = TasServer.Text(ce, "condition");
				c.value = TasServer.Text(ce, "value");
				criteria.add(c);
			}
			String[][] kinds = { { "Elapsed Time", "max", "s", "false" }, { "Attempts", "sum", "", "true" },
					{ "Successes", "sum", "", "true" }, { "Failures", "sum", "", "true" }, { "Sessions Established", "sum", "", "false" } };
			for (Group gr : groups)
			{
				for (TestCase t : gr.testCases)
				{
					for (String[] k : kinds)
					{
						Item i = new Item();
						i.id = items.size() + 1;
						i.tab = "Test Summary";
						i.name = k[0];
						i.aggregate = k[1];
						i.units = k[2];
						i.perInterval = Boolean.parseBoolean(k[3]);
						i.ts = t.ts;
						i.tc = t.tc;
						items.add(i);
					}
				}
			}
		}

		public TestCase testCase(int ts, int tc)
		{
			return ts >= 0 && ts < groups.size() && tc >= 0 && tc < groups.get(ts).testCases.size() ? groups.get(ts).testCases.get(tc) : null;
		}

		public List<TestCase> testCases()
		{
			List<TestCase> l = new ArrayList<TestCase>();
			for (Group g : groups)
			{
				l.addAll(g.testCases);
			}
			return l;
		}

		public boolean isWaiting()
		{
			synchronized (lock)
			{
				return waiting;
			}
		}

		/** Ends a wait step; false when the run is not waiting. */
		public boolean resume()
		{
			synchronized (lock)
			{
				if (!waiting)
				{
					return false;
				}
				waiting = false;
				lock.notifyAll();
				return true;
			}
		}

		/** Stops (abort false) or aborts the run; a run not yet started ends at once. */
		public void end(boolean abort)
		{
			boolean running;
			synchronized (lock)
			{
				if (stopRequested)
				{
					return;
				}
				stopRequested = true;
				this.abort = abort;
				running = started > 0;
				lock.notifyAll();
			}
			if (!running)
			{
				finish();
			}
		}

		/** Sends one runscr notification (a CriteriaUpdate) to the client owning the run. */
		public void push(int nid, int cid, int pid, String status, String message, String data)
		{
			pushXml(nid, "<CriteriaUpdate><runId>" + id + "</runId><cid>" + cid + "</cid><pid>" + pid + "</pid><status>"
					+ TasServer.Esc(status) + "</status><message>" + TasServer.Esc(message) + "</message><data>"
					+ TasServer.Esc(data) + "</data></CriteriaUpdate>");
		}

		public void pushXml(int nid, String payload)
		{
			TasServer.Session s = session;
			if (s != null)
			{
				s.pushNotification("runscr", nid, "runscr", payload);
			}
		}

		public void log(String text)
		{
			push(5, 0, 0, "", text, "");
		}

		public void setState(String s, String message)
		{
			state = s;
			push(8, 0, 0, s, message, "");
		}

		void setTestCaseState(TestCase t, String s)
		{
			t.state = s;
			push(7, t.ts, t.tc, s, "", "");
		}

		/** The simulation: steps in order (loops unrolled), intervals while it runs, then the end. */
		void simulate()
		{
			setState("RUNNING", "Test started");
			log("Run " + id + " of " + name + " started on " + groups.size() + " test server(s)");
			List<Step> plan = new ArrayList<Step>();
			for (int i = 0; i < steps.size(); i++)
			{
				Step s = steps.get(i);
				if (s.ts < 0 && s.tc == LOOP_START)
				{
					int end = i + 1;
					while (end < steps.size() && !(steps.get(end).ts < 0 && steps.get(end).tc == LOOP_END))
					{
						end++;
					}
					for (int n = 0; n < Math.max(1, s.delaySec); n++)
					{
						plan.addAll(steps.subList(i + 1, end));
					}
					i = end;
				}
				else
				{
					plan.add(s);
				}
			}
			for (Step s : plan)
			{
				if (s.ts >= 0 && !pause(s.delaySec * 1000L))
				{
					break;
				}
				if (s.ts < 0 && s.tc == WAIT_STEP)
				{
					if (!waitStep(s))
					{
						break;
					}
					continue;
				}
				TestCase t = testCase(s.ts, s.tc);
				if (t != null && t.started == 0)
				{
					t.started = System.currentTimeMillis();
					setTestCaseState(t, "RUNNING");
					log("Step " + s.index + ": ts" + t.ts + "::tc" + t.tc + " " + t.name + " started");
				}
			}
			// the test runs for its duration from the start; 0 = until its test cases ended (or it is stopped)
			while (duration > 0 ? System.currentTimeMillis() < started + duration * 1000L : !allEnded())
			{
				long left = duration > 0 ? started + duration * 1000L - System.currentTimeMillis() : intervalMs();
				if (!pause(Math.max(1, left)))
				{
					break;
				}
			}
			finish();
		}

		/** Waits ms while reporting intervals; false when the run was stopped meanwhile. */
		private boolean pause(long ms)
		{
			long until = System.currentTimeMillis() + ms;
			while (true)
			{
				long now = System.currentTimeMillis();
				long next = nextInterval();
				synchronized (lock)
				{
					if (stopRequested)
					{
						return false;
					}
					long wake = Math.min(until, next);
					if (wake > now)
					{
						try
						{
							lock.wait(wake - now);
						}
						catch (InterruptedException e)
						{
							return false;
						}
					}
					if (stopRequested)
					{
						return false;
					}
				}
				if (System.currentTimeMillis() >= nextInterval())
				{
					interval();
					endTestCases();
				}
				if (System.currentTimeMillis() >= until)
				{
					return true;
				}
			}
		}

		private boolean waitStep(Step s)
		{
			synchronized (lock)
			{
				waiting = true;
			}
			String waitState = "Step" + s.index + "_Waiting";
			setState(waitState, "Waiting at step " + s.index);
			pushXml(3, "<ActionRequest><action><name>Continue</name><runId>" + id + "</runId><value>" + TasServer.Esc(waitState)
					+ "</value></action></ActionRequest>");
			while (true)
			{
				long next = nextInterval();
				synchronized (lock)
				{
					try
					{
						long d = next - System.currentTimeMillis();
						if (waiting && !stopRequested && d > 0)
						{
							lock.wait(d);
						}
					}
					catch (InterruptedException e)
					{
						return false;
					}
					if (stopRequested)
					{
						return false;
					}
					if (!waiting)
					{
						break;
					}
				}
				if (System.currentTimeMillis() >= nextInterval())
				{
					interval();
					endTestCases();
				}
			}
			setState("RUNNING", "Continued at step " + s.index);
			return true;
		}

		/** True when every started test case ended by its own duration. */
		private boolean allEnded()
		{
			for (TestCase t : testCases())
			{
				if (t.started > 0 && t.stopped == 0)
				{
					return false;
				}
			}
			return true;
		}

		/** Ends the test cases whose own duration is over. */
		private void endTestCases()
		{
			for (TestCase t : testCases())
			{
				int secs = t.durationSecs();
				long end = t.started + secs * 1000L;
				if (t.started > 0 && t.stopped == 0 && secs > 0 && System.currentTimeMillis() >= end)
				{
					t.stopped = end;
					setTestCaseState(t, "COMPLETE");
					log("ts" + t.ts + "::tc" + t.tc + " " + t.name + " completed after " + secs + " s");
				}
			}
		}

		private long intervalMs()
		{
			Object v = server.store.get("run.intervalMs");
			return v instanceof Integer && (Integer) v > 0 ? (Integer) v : 1000;
		}

		private long nextInterval()
		{
			return started + (reported + 1) * intervalMs();
		}

		/** Reports the values of the next interval for every test case that runs, and the overall progress. */
		private synchronized void interval()
		{
			int n = ++reported;
			long now = System.currentTimeMillis();
			for (TestCase t : testCases())
			{
				if (t.started == 0)
				{
					continue;
				}
				IntervalValues iv = new IntervalValues();
				iv.interval = n;
				iv.time = now;
				iv.ts = t.ts;
				iv.tc = t.tc;
				iv.values = t.values(items, now);
				intervals.add(iv);
				StringBuilder b = new StringBuilder("<ReportUpdate><runId>").append(id).append("</runId><interval>").append(n)
						.append("</interval><tsIndex>").append(t.ts).append("</tsIndex><tcIndex>").append(t.tc).append("</tcIndex><tabItems>");
				for (Map.Entry<Integer, String> e : iv.values.entrySet())
				{
					b.append("<item><name>").append(e.getKey()).append("</name><value>").append(TasServer.Esc(e.getValue())).append("</value></item>");
				}
				pushXml(2, b.append("</tabItems></ReportUpdate>").toString());
				int pct = duration > 0 ? (int) Math.min(100, (now - t.started) * 100 / (duration * 1000L)) : 0;
				push(4, t.ts, t.tc, "", "Interval " + n, String.valueOf(pct));
			}
			if (duration > 0)
			{
				push(9, -1, 0, "", "Interval " + n, String.valueOf(Math.min(100, (now - started) * 100 / (duration * 1000L))));
			}
		}

		/** Ends the run: the test cases stop, the criteria are judged and the result files listed (not on abort). */
		void finish()
		{
			boolean aborted;
			synchronized (lock)
			{
				if (ended > 0)
				{
					return;
				}
				ended = System.currentTimeMillis();
				stopRequested = true;
				waiting = false;
				aborted = abort;
				lock.notifyAll();
			}
			if (started > 0)
			{
				setState(aborted ? "ABORTING" : "STOPPING", aborted ? "Aborting" : "Stopping");
				if (!aborted)
				{
					interval();
				}
			}
			for (TestCase t : testCases())
			{
				if (t.started > 0 && t.stopped == 0)
				{
					t.stopped = ended;
					setTestCaseState(t, aborted ? "ABORTED" : "COMPLETE");
				}
			}
			if (aborted)
			{
				log("Run " + id + " aborted");
				setState("COMPLETE_ERROR", "Aborted");
				return;
			}
			for (int i = 0; i < criteria.size(); i++)
			{
				String status = judge(criteria.get(i));
				push(11, i, 1, status, "Criterion " + i + " " + status, "");
			}
			for (TestCase t : testCases())
			{
				if (t.started == 0)
				{
					continue;
				}
				String file = (t.name.length() == 0 ? "tc" : t.name) + "_ts" + t.ts + "tc" + t.tc + "_R" + id + ".csv";
				ResultsModule.Publish(this, file, csv(t));
			}
			String list = ResultsModule.FileList(this);
			push(9, -2, 0, "", list, "");
			log("Run " + id + " complete");
			setState("COMPLETE", list);
		}

		/** The file of one test case: a row of its values per interval. */
		private String csv(TestCase t)
		{
			StringBuilder b = new StringBuilder("Interval");
			for (Item i : items)
			{
				if (i.ts == t.ts && i.tc == t.tc) { b.append(',').append(i.name); }
			}
			b.append('\n');
			synchronized (intervals)
			{
				for (IntervalValues iv : intervals)
				{
					if (iv.ts != t.ts || iv.tc != t.tc) { continue; }
					b.append(iv.interval);
					for (String v : iv.values.values()) { b.append(',').append(v); }
					b.append('\n');
				}
			}
			return b.toString();
		}

		/** PASSED or FAILED from the last values (summed over the test cases for a summary criterion); NA when unknown. */
		private String judge(Criterion c)
		{
			double sum = 0;
			boolean found = false;
			for (Item i : items)
			{
				if (!i.tab.equals(c.tab) || !i.name.equals(c.measurement) || (c.ts >= 0 && (i.ts != c.ts || i.tc != c.tc)))
				{
					continue;
				}
				TestCase t = testCase(i.ts, i.tc);
				String v = t == null ? null : t.values(items, ended).get(i.id);
				if (v != null)
				{
					sum += Double.parseDouble(v);
					found = true;
				}
			}
			double limit = Number(c.value, Double.NaN);
			if (!found || Double.isNaN(limit))
			{
				return "NA";
			}
			boolean ok;
			switch (c.condition == null ? "" : c.condition.trim())
			{
				case "<": ok = sum < limit; break;
				case "<=": ok = sum <= limit; break;
				case "=": ok = sum == limit; break;
				case "!=": ok = sum != limit; break;
				case ">": ok = sum > limit; break;
				default: ok = sum >= limit;
			}
			return ok ? "PASSED" : "FAILED";
		}
	}

	// ---------------------------------------------------------------- helpers

	/** The name of a test server of the product information, or null. */
	@SuppressWarnings("unchecked")
	static String TestServerName(TasServer server, int tsId)
	{
		List<Map<String, String>> l = (List<Map<String, String>>) server.store.get("product.testServers");
		if (l != null)
		{
			synchronized (l)
			{
				for (Map<String, String> m : l)
				{
					if (String.valueOf(tsId).equals(m.get("id")))
					{
						return m.get("name");
					}
				}
			}
		}
		return null;
	}

	/** The name/value pairs of the items of a parameter list, in order. */
	static Map<String, String> Params(Element list)
	{
		Map<String, String> p = new LinkedHashMap<String, String>();
		for (Element nv : TasServer.Items(list))
		{
			p.put(TasServer.Text(nv, "name"), TasServer.Text(nv, "value"));
		}
		return p;
	}

	public static int Int(Element e, String name, int def)
	{
		try
		{
			return Integer.parseInt(TasServer.Text(e, name));
		}
		catch (NumberFormatException x)
		{
			return def;
		}
	}

	static double Number(String s, double def)
	{
		try
		{
			return s == null ? def : Double.parseDouble(s.trim().toLowerCase(Locale.ROOT));
		}
		catch (NumberFormatException x)
		{
			return def;
		}
	}
}
