// Stand-in of the TAS (not the server itself): control of a run that RunModule simulates. It answers
//   runscr 8   SessionActionRequest{action}: Continue at a wait step (the action a notification 3 asked for)
//   runscr 14  XmlMessage(flag run id){RunScriptRequest params ts, tc, name, args[, debug]}: an on-demand command,
//              checked against the commands the test case's launcher (GenericLauncher) declares
//   runscr 7   DisconnectedTestsQuery: the runs of this user that go on without a client
//   runscr 6   SessionCommandRequest commands 12 update, 18 test-case command, 6 disconnect, 20 reconnect info,
//              5 reconnect (added to RunModule's dispatch, RunModule.Commands)
// A run is disconnected while run.session is null or closed; "runcontrol.owners" (Map<Integer, String>) keeps the
// user a disconnected run belongs to. Updated parameters go into the run's test case parameters.
package tas;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sseworks.sp.product.coast.testcase.TcCommandInfo;

import tcl.lang.TclException;
import tcl.lang.TclList;
import tcl.lang.TclObject;
import tcl.lang.TclString;

/** Stand-in of the TAS: continue, update, on-demand and test-case commands, disconnect and reconnect of runs. */
public class RunControlModule implements TasServer.Module
{
	/** An update piece: tsN::tcM::Name=Value. */
	static final Pattern UPDATE = Pattern.compile("ts(\\d+)::tc(\\d+)::([^=]+)=(.*)", Pattern.DOTALL);

	@Override
	public void install(TasServer server)
	{
		server.register("runscr", 8, RunControlModule::Continue);
		server.register("runscr", 14, RunControlModule::OnDemand);
		server.register("runscr", 7, RunControlModule::Disconnected);
		RunModule.Commands(server).put(12, RunControlModule::Update);
		RunModule.Commands(server).put(18, RunControlModule::TestCaseCommand);
		RunModule.Commands(server).put(6, RunControlModule::Disconnect);
		RunModule.Commands(server).put(20, RunControlModule::ReconnectInfo);
		RunModule.Commands(server).put(5, RunControlModule::Reconnect);
	}

	@SuppressWarnings("unchecked")
	static Map<Integer, String> Owners(TasServer server)
	{
		return (Map<Integer, String>) server.store.computeIfAbsent("runcontrol.owners", k -> new ConcurrentHashMap<Integer, String>());
	}

	static boolean Running(RunModule.Run run)
	{
		return run.started > 0 && run.ended == 0;
	}

	static boolean Detached(RunModule.Run run)
	{
		TasServer.Session s = run.session;
		return s == null || s.closed;
	}

	static TasServer.Reply NotRunning(RunModule.Run run)
	{
		return TasServer.Reply.error(409, "Run " + run.id + " is not running");
	}

	// ---------------------------------------------------------------- runscr 8, 14, 7

	/** Continue: ends the wait step the action names. */
	static TasServer.Reply Continue(TasServer.Call call)
	{
		Document d = TasServer.parseXml(call.body);
		Element action = d == null ? null : TasServer.Child(d.getDocumentElement(), "action");
		if (action == null)
		{
			return TasServer.Reply.error(400, "Invalid session action request");
		}
		RunModule.Run run = RunModule.Get(call.server, RunModule.Int(action, "runId", -1));
		if (run == null)
		{
			return TasServer.Reply.error(404, "Run " + TasServer.Text(action, "runId") + " not found");
		}
		String name = TasServer.Text(action, "name");
		if (!"Continue".equals(name))
		{
			return TasServer.Reply.error(400, "Unsupported session action " + name);
		}
		String at = TasServer.Text(action, "value");
		if (at.length() > 0 && !at.equals(run.state))
		{
			return TasServer.Reply.error(409, "Run " + run.id + " is not waiting at " + at);
		}
		if (!run.resume())
		{
			return TasServer.Reply.error(409, "Run " + run.id + " is not waiting");
		}
		run.log("Continued by " + call.session.user);
		return TasServer.Reply.ok("");
	}

	/** An on-demand command for one test case; debug true logs its execution in the run's log. */
	static TasServer.Reply OnDemand(TasServer.Call call)
	{
		Document d = TasServer.parseXml(call.body);
		Element req = d == null ? null : TasServer.Child(d.getDocumentElement(), "RunScriptRequest");
		if (req == null || !d.getDocumentElement().hasAttribute("flag"))
		{
			return TasServer.Reply.error(400, "Invalid run script request");
		}
		RunModule.Run run = RunModule.Get(call.server, Integer.parseInt(d.getDocumentElement().getAttribute("flag")));
		if (run == null)
		{
			return TasServer.Reply.error(404, "Run " + d.getDocumentElement().getAttribute("flag") + " not found");
		}
		if (!Running(run))
		{
			return NotRunning(run);
		}
		Map<String, String> p = RunModule.Params(TasServer.Child(req, "params"));
		RunModule.TestCase t = TestCaseOf(run, p);
		if (t == null)
		{
			return TasServer.Reply.error(404, "Test case ts" + p.get("ts") + "::tc" + p.get("tc") + " not found");
		}
		if (t.started == 0 || t.stopped > 0)
		{
			return TasServer.Reply.error(409, "Test case ts" + t.ts + "::tc" + t.tc + " is not running");
		}
		String name = p.getOrDefault("name", "");
		String[] args = Args(p.getOrDefault("args", ""));
		String op = args.length == 0 ? null : args[0].startsWith("op=") ? args[0].substring(3) : args[0];
		List<TcCommandInfo> found = TcCommandInfo.FindCommands(new GenericLauncher().getTcCommands(), name, op);
		TcCommandInfo match = null;
		for (TcCommandInfo c : found)
		{
			if (c.args.length == args.length)
			{
				match = c;
			}
		}
		if (match == null)
		{
			return TasServer.Reply.error(400, "Command " + name + " " + String.join(" ", args) + " not supported by " + t.type);
		}
		String done;
		if (name.equals("Parameter"))
		{
			int eq = args[1].indexOf('=');
			String param = eq < 0 ? args[1] : args[1].substring(0, eq);
			if (eq <= 0 || !t.parameters.containsKey(param))
			{
				return TasServer.Reply.error(400, "Unknown parameter " + param + " in ts" + t.ts + "::tc" + t.tc);
			}
			t.parameters.put(param, args[1].substring(eq + 1));
			done = param + " set to " + args[1].substring(eq + 1);
		}
		else
		{
			run.log("ts" + t.ts + "::tc" + t.tc + ": " + args[1]);
			done = "written";
		}
		if ("true".equals(p.get("debug")))
		{
			run.log("On Demand Command ts" + t.ts + "::tc" + t.tc + " " + name + " " + String.join(" ", args) + ": " + done);
		}
		return TasServer.Reply.ok("");
	}

	/** The runs of this user that have no client, each as its session model with its run id. */
	static TasServer.Reply Disconnected(TasServer.Call call) throws Exception
	{
		Document out = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = out.createElement("DisconnectedTestsResponse");
		out.appendChild(root);
		Element sessions = out.createElement("sessions");
		root.appendChild(sessions);
		List<RunModule.Run> runs = new ArrayList<RunModule.Run>(RunModule.Runs(call.server).values());
		runs.sort((a, b) -> Integer.compare(a.id, b.id));
		for (RunModule.Run run : runs)
		{
			if (run.ended > 0 || "CREATED".equals(run.state) || !Detached(run) || !call.session.user.equals(Owner(run)))
			{
				continue;
			}
			Element item = out.createElement("item");
			for (Node n = run.model.getFirstChild(); n != null; n = n.getNextSibling())
			{
				if (!(n instanceof Element && n.getNodeName().equals("runId")))
				{
					item.appendChild(out.importNode(n, true));
				}
			}
			// the repository entry's save level carries the run's start time
			Element level = TasServer.Child(TasServer.Child(item, "repositoryInfo"), "saveLevel");
			if (level != null)
			{
				level.setTextContent(String.valueOf(run.started > 0 ? run.started : run.created));
			}
			Element id = out.createElement("runId");
			id.setTextContent(String.valueOf(run.id));
			item.appendChild(id);
			sessions.appendChild(item);
		}
		return TasServer.Reply.ok(TasServer.Xml(out));
	}

	static String Owner(RunModule.Run run)
	{
		TasServer.Session s = run.session;
		return s != null ? s.user : Owners(run.server).get(run.id);
	}

	// ---------------------------------------------------------------- runscr 6 commands

	/** 12: data "tsX::tcY::Name=Value/..."; checked: one OK or reason per piece, unchecked: OK or the first reason. */
	static TasServer.Reply Update(TasServer.Call call)
	{
		RunModule.Run run = RunModule.RunOf(call);
		if (run == null)
		{
			return RunModule.NoRun(call);
		}
		if (!Running(run))
		{
			return NotRunning(run);
		}
		Element req = RunModule.Command(call);
		boolean unchecked = false;
		for (Element nv : TasServer.Items(TasServer.Child(req, "parameters")))
		{
			if ("unchecked".equals(TasServer.Text(nv, "name")))
			{
				unchecked = Boolean.parseBoolean(TasServer.Text(nv, "value"));
			}
		}
		String data = TasServer.Text(req, "data");
		List<String> results = new ArrayList<String>();
		for (String piece : data.split("/"))
		{
			Matcher m = UPDATE.matcher(piece.trim());
			String r;
			RunModule.TestCase t = null;
			if (!m.matches())
			{
				r = "Invalid update " + piece;
			}
			else if ((t = run.testCase(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)))) == null)
			{
				r = "No test case ts" + m.group(1) + "::tc" + m.group(2);
			}
			else if (!unchecked && !t.parameters.containsKey(m.group(3)))
			{
				r = "Unknown parameter " + m.group(3) + " in ts" + t.ts + "::tc" + t.tc;
			}
			else
			{
				t.parameters.put(m.group(3), m.group(4));
				run.log("Updated ts" + t.ts + "::tc" + t.tc + "::" + m.group(3) + "=" + m.group(4));
				r = "OK";
			}
			if (unchecked && !r.equals("OK"))
			{
				return new TasServer.Reply(200, r, "");
			}
			results.add(r);
		}
		return new TasServer.Reply(200, unchecked ? "OK" : String.join("/", results), "");
	}

	/** 18: params ts, tc, cmd: the test case's own init/start/stop/cleanup and its sequencer's pause/resume/continue. */
	static TasServer.Reply TestCaseCommand(TasServer.Call call)
	{
		RunModule.Run run = RunModule.RunOf(call);
		if (run == null)
		{
			return RunModule.NoRun(call);
		}
		if (!Running(run))
		{
			return NotRunning(run);
		}
		Map<String, String> p = RunModule.Params(TasServer.Child(RunModule.Command(call), "parameters"));
		RunModule.TestCase t = TestCaseOf(run, p);
		if (t == null)
		{
			return TasServer.Reply.error(404, "Test case ts" + p.get("ts") + "::tc" + p.get("tc") + " not found");
		}
		String cmd = p.getOrDefault("cmd", "");
		String from = t.state;
		String to;
		switch (cmd)
		{
			case "initWrapper": to = from.equals("IDLE") || from.equals("CLEANED_UP") ? "INITIALIZED" : null; break;
			case "startWrapper": to = from.equals("RUNNING") || from.equals("PAUSED") ? null : "RUNNING"; break;
			case "stopWrapper": to = from.equals("RUNNING") || from.equals("PAUSED") ? "STOPPED" : null; break;
			case "cleanupWrapper": to = from.equals("RUNNING") || from.equals("PAUSED") ? null : "CLEANED_UP"; break;
			case "pauseSequencer": to = from.equals("RUNNING") ? "PAUSED" : null; break;
			case "resumeSequencer": case "continueSequencer": to = from.equals("PAUSED") ? "RUNNING" : null; break;
			default: return TasServer.Reply.error(400, "Unknown test case command " + cmd);
		}
		if (to == null)
		{
			return TasServer.Reply.error(409, "Cannot " + cmd + " ts" + t.ts + "::tc" + t.tc + ", it is " + from);
		}
		if (cmd.equals("startWrapper"))
		{
			t.started = System.currentTimeMillis();
			t.stopped = 0;
		}
		else if (cmd.equals("stopWrapper"))
		{
			t.stopped = System.currentTimeMillis();
		}
		run.setTestCaseState(t, to);
		run.log("ts" + t.ts + "::tc" + t.tc + " " + cmd + ": " + to);
		return TasServer.Reply.ok("<ScriptResponse><NotificationMessage><data><entry key=\"ts\">" + t.ts + "</entry><entry key=\"tc\">"
				+ t.tc + "</entry><entry key=\"cmd\">" + TasServer.Esc(cmd) + "</entry><entry key=\"state\">" + to
				+ "</entry></data></NotificationMessage></ScriptResponse>");
	}

	/** 6: the client leaves the run, which goes on. */
	static TasServer.Reply Disconnect(TasServer.Call call)
	{
		RunModule.Run run = RunModule.RunOf(call);
		if (run == null)
		{
			return RunModule.NoRun(call);
		}
		if (run.session != call.session)
		{
			return TasServer.Reply.error(409, "Run " + run.id + " is not connected to this client");
		}
		Owners(call.server).put(run.id, call.session.user);
		run.session = null;
		return TasServer.Reply.ok("");
	}

	/** 20: what a client needs to reattach: the run's report items. */
	static TasServer.Reply ReconnectInfo(TasServer.Call call)
	{
		RunModule.Run run = RunModule.RunOf(call);
		TasServer.Reply refused = Reattachable(call, run);
		if (refused != null)
		{
			return refused;
		}
		StringBuilder b = new StringBuilder("<TestReconnectInfo><reportItems>");
		for (RunModule.Item i : run.items)
		{
			b.append(i.xml());
		}
		return TasServer.Reply.ok(b.append("</reportItems></TestReconnectInfo>").toString());
	}

	/** 5: the client takes the run over and gets its state again (and the Continue it waits for). */
	static TasServer.Reply Reconnect(TasServer.Call call)
	{
		RunModule.Run run = RunModule.RunOf(call);
		TasServer.Reply refused = Reattachable(call, run);
		if (refused != null)
		{
			return refused;
		}
		run.session = call.session;
		Owners(call.server).remove(run.id);
		for (RunModule.TestCase t : run.testCases())
		{
			run.push(7, t.ts, t.tc, t.state, "", "");
		}
		String state = run.state;
		run.push(8, 0, 0, state, "Reconnected", "");
		if (run.isWaiting())
		{
			run.pushXml(3, "<ActionRequest><action><name>Continue</name><runId>" + run.id + "</runId><value>" + TasServer.Esc(state)
					+ "</value></action></ActionRequest>");
		}
		run.log("Reconnected by " + call.session.user);
		return TasServer.Reply.ok("");
	}

	static TasServer.Reply Reattachable(TasServer.Call call, RunModule.Run run)
	{
		if (run == null)
		{
			return RunModule.NoRun(call);
		}
		if (run.ended > 0)
		{
			return NotRunning(run);
		}
		if (!Detached(run) || !call.session.user.equals(Owner(run)))
		{
			return TasServer.Reply.error(409, "Run " + run.id + " is not a disconnected run of " + call.session.user);
		}
		return null;
	}

	// ---------------------------------------------------------------- helpers

	/** The test case of the params ts and tc, or null. */
	static RunModule.TestCase TestCaseOf(RunModule.Run run, Map<String, String> p)
	{
		try
		{
			return run.testCase(Integer.parseInt(p.get("ts")), Integer.parseInt(p.get("tc")));
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	/** The elements of the Tcl list the client sends; one element when it is no proper list. */
	static String[] Args(String list)
	{
		try
		{
			TclObject[] l = TclList.getElements(null, TclString.newInstance(list));
			String[] r = new String[l.length];
			for (int i = 0; i < l.length; i++)
			{
				r[i] = l[i].toString();
			}
			return r;
		}
		catch (TclException e)
		{
			return new String[] { list };
		}
	}
}
