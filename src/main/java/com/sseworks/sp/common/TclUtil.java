package com.sseworks.sp.common;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import tcl.lang.Interp;
import tcl.lang.TCL;
import tcl.lang.TclBoolean;
import tcl.lang.TclEvent;
import tcl.lang.TclException;
import tcl.lang.TclInteger;
import tcl.lang.TclList;
import tcl.lang.TclObject;
import tcl.lang.TclString;
import tcl.pkg.java.ReflectObject;

/**
 * The bridge between the ls:: commands and Tcl: a builder of {Name Value} lists, handle and path
 * parsing, value parsing and range checks, the error factories, the leveled log and queued callbacks.
 */
public class TclUtil
{
	public static final int LOG_DEBUG = 1;
	public static final int LOG_INFO = 2;
	public static final int LOG_MAJOR = 3;
	public static final int LOG_ERROR = 4;
	public static final int LOG_FATAL = 5;
	public static final int LOG_IMPORTANT = 6;
	public static final int LOG_SILENT = 7;

	private static volatile Interp interp;
	private static volatile Thread interpThread;
	private static volatile int level = LOG_MAJOR;
	private static PrintStream out = System.out;

	private final TclObject list = TclList.newInstance();

	public TclUtil()
	{
	}

	/** Called by the package start: handles, errors and queued callbacks use this interp. */
	public static void SetInterp(Interp i)
	{
		interp = i;
		interpThread = Thread.currentThread();
	}

	// ---- list builder

	public void add(TclObject element) throws TclException
	{
		TclList.append(null, list, element == null ? TclString.newInstance("") : element);
	}

	public void add(String name, TclObject value) throws TclException
	{
		add(CreatePair(name, value));
	}

	public void add(String name, String value) throws TclException
	{
		add(CreatePair(name, value));
	}

	public void add(String name, boolean value) throws TclException
	{
		add(CreatePair(name, value));
	}

	public void add(String name, int value) throws TclException
	{
		add(CreatePair(name, value));
	}

	public void add(String name, Object value) throws TclException
	{
		add(CreatePair(name, value));
	}

	public TclObject getList()
	{
		return list;
	}

	// ---- pairs and values

	public static TclObject CreatePair(String name, TclObject value) throws TclException
	{
		TclObject pair = TclList.newInstance();
		TclList.append(null, pair, TclString.newInstance(name));
		TclList.append(null, pair, value == null ? TclString.newInstance("") : value);
		return pair;
	}

	public static TclObject CreatePair(String name, String value) throws TclException
	{
		return CreatePair(name, TclString.newInstance(value == null ? "" : value));
	}

	public static TclObject CreatePair(String name, boolean value) throws TclException
	{
		return CreatePair(name, String.valueOf(value));
	}

	public static TclObject CreatePair(String name, int value) throws TclException
	{
		return CreatePair(name, String.valueOf(value));
	}

	/** Simple values (numbers, booleans, enums, text) as text; other objects as reflect handles. */
	public static TclObject CreatePair(String name, Object value) throws TclException
	{
		return CreatePair(name, ToTclValue(value));
	}

	private static TclObject ToTclValue(Object value) throws TclException
	{
		if (value == null) { return TclString.newInstance(""); }
		if (value instanceof TclObject) { return (TclObject) value; }
		if (value instanceof String || value instanceof Number || value instanceof Boolean
				|| value instanceof Character || value instanceof Enum)
		{
			return TclString.newInstance(value.toString());
		}
		if (interp == null) { throw GenericException("No Tcl interpreter to hold a handle for " + value.getClass().getSimpleName()); }
		return ReflectObject.newInstance(interp, value.getClass(), value);
	}

	/** index < 0: {Name(i) handle} for every element; otherwise the pair of element index. */
	public static TclObject GetChildren(String childName, int index, List<?> children) throws TclException
	{
		if (index < 0)
		{
			TclUtil all = new TclUtil();
			for (int i = 0; children != null && i < children.size(); i++)
			{
				all.add(childName + "(" + i + ")", children.get(i));
			}
			return all.getList();
		}
		if (children != null && index < children.size())
		{
			return CreatePair(childName, children.get(index));
		}
		throw GenericException("No " + childName + " at index " + index);
	}

	/** A single {Name Value} pair gives its Value; anything else is returned as it is. */
	public static TclObject PrepareForReturn(TclObject obj)
	{
		if (obj == null) { return TclString.newInstance(""); }
		try
		{
			if (TclList.getLength(null, obj) == 2)
			{
				TclObject first = TclList.index(null, obj, 0);
				if (TclList.getLength(null, first) == 1) { return TclList.index(null, obj, 1); }
			}
		}
		catch (TclException e)
		{
			// not a list: returned as it is
		}
		return obj;
	}

	/** The string as one well-formed Tcl list word. */
	public static String EscapeForTcl(String s)
	{
		TclObject l = TclList.newInstance();
		try
		{
			TclList.append(null, l, TclString.newInstance(s == null ? "" : s));
		}
		catch (TclException e)
		{
			return "{}";
		}
		String word = l.toString();
		return word.length() == 0 ? "{}" : word;
	}

	// ---- paths and handles

	/** "h.Child(2).Attr" into AttributeKeys split on "."; null on bad syntax. */
	@SuppressWarnings("rawtypes")
	public static ArrayList Parse(String path)
	{
		ArrayList<AttributeKey> keys = new ArrayList<AttributeKey>();
		if (path == null) { return null; }
		if (path.trim().length() == 0) { return keys; }
		for (String part : path.split("\\.", -1))
		{
			AttributeKey key = ParseKey(part);
			if (key == null) { return null; }
			keys.add(key);
		}
		return keys;
	}

	private static AttributeKey ParseKey(String part)
	{
		String s = part.trim();
		int open = s.indexOf('(');
		if (open < 0)
		{
			return s.length() == 0 || s.indexOf(')') >= 0 ? null : new AttributeKey(s, -1);
		}
		if (open == 0 || !s.endsWith(")")) { return null; }
		try
		{
			return new AttributeKey(s.substring(0, open).trim(), Integer.parseInt(s.substring(open + 1, s.length() - 1).trim()));
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	public static void ParseObject(String name, AttributeKey key) throws TclException
	{
		AttributeKey k = name == null ? null : ParseKey(name);
		if (k == null) { throw GenericException("Invalid object name: " + name); }
		key.name = k.name;
		key.index = k.index;
	}

	/** "children-step" gives "step", "children" gives "". */
	public static String ParseChild(String attr)
	{
		int dash = attr.indexOf('-');
		return dash < 0 ? "" : attr.substring(dash + 1);
	}

	/** The Java object of a handle, null when the word is no handle. */
	public static Object GetObject(String handle) throws TclException
	{
		if (interp == null) { throw GenericException("No Tcl interpreter"); }
		try
		{
			return ReflectObject.get(interp, TclString.newInstance(handle));
		}
		catch (TclException e)
		{
			// not a handle: the failed lookup left its message as the interp result
			interp.resetResult();
			return null;
		}
	}

	public static TclAccess GetHandle(String handle) throws TclException
	{
		Object o = GetObject(handle);
		return o instanceof TclAccess ? (TclAccess) o : null;
	}

	/** Key 0 is the handle word, each further key walks to a child; null when unresolved. */
	@SuppressWarnings("unchecked")
	public static TclAccess GetHandle(List<?> path) throws TclException
	{
		if (path == null || path.isEmpty()) { return null; }
		Object first = path.get(0);
		TclAccess cur;
		try
		{
			cur = GetHandle(first instanceof AttributeKey ? ((AttributeKey) first).name : String.valueOf(first));
		}
		catch (TclException e)
		{
			// the failed lookup left its message as the interp result
			interp.resetResult();
			return null;
		}
		for (int i = 1; cur != null && i < path.size(); i++)
		{
			cur = cur.getChildHandle((List<AttributeKey>) path.subList(i, path.size()));
		}
		return cur;
	}

	/** Sets each value on the object its key path names (all but the last key walk children). */
	@SuppressWarnings("unchecked")
	public static void SetAttributes(TclAccess target, List<? extends List<?>> keyPaths, List<TclObject> values) throws TclException
	{
		for (int k = 0; k < keyPaths.size(); k++)
		{
			List<AttributeKey> path = (List<AttributeKey>) keyPaths.get(k);
			TclAccess cur = target;
			for (int i = 0; i < path.size() - 1; i++)
			{
				cur = cur.getChildHandle(path.subList(i, path.size()));
				if (cur == null) { throw GenericException("Invalid handle spec, no object " + path.get(i).name); }
			}
			cur.setAttribute(path.get(path.size() - 1), values.get(k));
		}
	}

	public static void DisplayTrace(List<?> path)
	{
		if (level > LOG_DEBUG || path == null) { return; }
		StringBuilder sb = new StringBuilder("Trace:");
		for (Object o : path) { sb.append(" [").append(o).append("]"); }
		Log(LOG_DEBUG, sb.toString());
	}

	/** The command words on one line, for the command log. */
	public static String ToBrief(TclObject[] objv)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; objv != null && i < objv.length; i++)
		{
			if (i > 0) { sb.append(' '); }
			sb.append(EscapeForTcl(String.valueOf(objv[i])));
		}
		String s = sb.toString().replace('\n', ' ').replace('\r', ' ');
		return s.length() > 500 ? s.substring(0, 497) + "..." : s;
	}

	// ---- value parsing and checks

	public static boolean ParseBoolean(TclObject value) throws TclException
	{
		try
		{
			return TclBoolean.get(null, value);
		}
		catch (TclException e)
		{
			throw GenericException("Expected a boolean value but got \"" + value + "\"");
		}
	}

	public static int ParseInt(TclObject value) throws TclException
	{
		try
		{
			return TclInteger.getInt(null, value);
		}
		catch (TclException e)
		{
			throw NotAnInteger(value);
		}
	}

	public static long CheckRange(String name, long value, long min, long max) throws TclException
	{
		if (value < min || value > max) { throw GenericException(Strings.GTEandLTE(name, String.valueOf(min), String.valueOf(max))); }
		return value;
	}

	/** The allowed entry that matches value without regard to case. */
	public static String CheckRange(String name, String value, String[] allowed) throws TclException
	{
		return allowed[CheckRangeAsInt(name, value, allowed)];
	}

	/** The index of the allowed entry that matches value without regard to case. */
	public static int CheckRangeAsInt(String name, String value, String[] allowed) throws TclException
	{
		for (int i = 0; value != null && i < allowed.length; i++)
		{
			if (value.equalsIgnoreCase(allowed[i])) { return i; }
		}
		throw GenericException(name + " must be one of " + String.join(", ", allowed) + " (got \"" + value + "\")");
	}

	// ---- errors

	/** The exception also becomes the interp result when made on the Tcl thread. */
	private static TclException Error(String msg)
	{
		Interp i = interp;
		return new TclException(i != null && Thread.currentThread() == interpThread ? i : null, msg);
	}

	public static TclException InvalidArguments(String usage)
	{
		return Error(usage);
	}

	public static TclException GenericException(String msg)
	{
		return Error(msg);
	}

	public static TclException InvalidHandle(TclObject handle)
	{
		return Error("Invalid handle: " + handle);
	}

	public static TclException UnknownAttribute(String obj, String attr)
	{
		return Error("Unknown attribute for " + obj + ": " + attr);
	}

	public static TclException UnknownWritableAttribute(String obj, String attr)
	{
		return Error("Unknown or read-only attribute for " + obj + ": " + attr);
	}

	public static TclException UnknownChild(String obj, String child)
	{
		return Error("Unknown child of " + obj + ": " + child);
	}

	public static TclException UndeletableChild(String obj, String child)
	{
		return Error("Cannot delete " + child + " from " + obj);
	}

	public static TclException NoChildrenMsg(String obj)
	{
		return Error("Cannot create children of " + obj);
	}

	public static TclException NotAnInteger(TclObject value)
	{
		return Error("Expected an integer but got \"" + value + "\"");
	}

	// ---- log

	public static synchronized void setPrintStream(PrintStream stream)
	{
		out = stream;
	}

	public static int GetLevel()
	{
		return level;
	}

	public static void SetLevel(int newLevel)
	{
		level = newLevel;
	}

	public static void Log(String msg)
	{
		Log(LOG_IMPORTANT, msg);
	}

	public static void DebugLog(String msg)
	{
		Log(LOG_DEBUG, msg);
	}

	public static synchronized void Log(int msgLevel, String msg)
	{
		if (msgLevel < level || out == null) { return; }
		out.println(msg);
		out.flush();
	}

	// ---- callbacks

	/**
	 * Runs "callback arg..." on the Tcl thread. Each arg is one word; an arg already written as a
	 * braced Tcl word (e.g. a pre-built list "{{a 1} {b 2}}") is passed as that word.
	 */
	public static void QueueTclEvent(String callback, Object[] args)
	{
		final Interp target = interp;
		if (target == null || callback == null) { return; }
		StringBuilder cmd = new StringBuilder(callback.trim());
		for (Object a : args)
		{
			String s = String.valueOf(a);
			cmd.append(' ').append(IsBracedWord(s) ? s : EscapeForTcl(s));
		}
		final String script = cmd.toString();
		target.getNotifier().queueEvent(new TclEvent()
		{
			@Override
			public int processEvent(int flags)
			{
				try
				{
					target.eval(script, TCL.EVAL_GLOBAL);
				}
				catch (TclException e)
				{
					target.addErrorInfo("\n    (callback \"" + script + "\")");
					target.backgroundError();
				}
				return 1;
			}
		}, TCL.QUEUE_TAIL);
	}

	private static boolean IsBracedWord(String s)
	{
		if (!s.startsWith("{") || !s.endsWith("}")) { return false; }
		try
		{
			return TclList.getLength(null, TclString.newInstance(s)) == 1;
		}
		catch (TclException e)
		{
			return false;
		}
	}
}
