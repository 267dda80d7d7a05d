/*
 * Implements TclAccess by reflection over the subclass's data fields. DataFields collects them,
 * FindField matches a name without case, Get reads a value and SetField parses a Tcl value into a
 * field by its declared type. Simple fields and lists of simple values are attributes, while
 * TclAccess values and lists or arrays holding them are children. getAllAttributes lists the
 * attributes, then appends the children. Every lookup rescans the class hierarchy, so the only
 * state kept is the two names.
 */
package com.sseworks.sp.common;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import tcl.lang.TclDouble;
import tcl.lang.TclException;
import tcl.lang.TclList;
import tcl.lang.TclObject;
import tcl.lang.TclString;

/**
 * Base of the Tcl-visible objects. By default the data fields of the subclass (those neither
 * static nor transient) are its attributes, named after the field with a capital first letter and
 * matched without regard to case; fields holding a TclAccess object, or a list or array of them,
 * are its children. Subclasses override what they answer otherwise.
 */
public abstract class TclObjectAccess implements TclAccess
{
	protected String name;
	/**
	 * objectName labels this object in every error message thrown here.
	 */
	protected String objectName;

	protected TclObjectAccess(String objectName)
	{
		this.name = objectName;
		this.objectName = objectName;
	}

	protected TclObjectAccess()
	{
		// Without an explicit name, the class's simple name is used.
		this.name = getClass().getSimpleName();
		this.objectName = this.name;
	}

	@Override
	public TclObject getAllAttributes() throws TclException
	{
		TclUtil attrs = new TclUtil();
		for (Field f : DataFields(getClass()))
		{
			Object v = Get(f, this);
			// A list field counts as an attribute only when it holds simple values. Lists of
			// objects are reported under children instead.
			if (IsSimple(f.getType()) || IsSimpleList(f, v)) { attrs.add(DisplayName(f), ToTcl(v)); }
		}
		// Children come last, as one {children {...}} pair.
		attrs.add(TclUtil.CreatePair("children", getChildPairs()));
		return attrs.getList();
	}

	/** The {Name handle} pairs of the children, Name(i) for the elements of a list. */
	protected TclObject getChildPairs() throws TclException
	{
		TclUtil children = new TclUtil();
		for (Field f : DataFields(getClass()))
		{
			Object v = Get(f, this);
			if (v instanceof TclAccess) { children.add(TclUtil.CreatePair(DisplayName(f), v)); }
			// Simple lists are skipped here so their strings are not taken for children. Other
			// lists give one pair per TclAccess element, e.g. Steps(0), Steps(1).
			List<?> l = IsSimpleList(f, v) ? null : AsList(v);
			for (int i = 0; l != null && i < l.size(); i++)
			{
				if (l.get(i) instanceof TclAccess) { children.add(TclUtil.CreatePair(DisplayName(f) + "(" + i + ")", l.get(i))); }
			}
		}
		return children.getList();
	}

	@Override
	public TclObject getAttribute(AttributeKey key) throws TclException
	{
		String attr = key.name.toLowerCase();
		if (attr.equals("children") || attr.startsWith("children-"))
		{
			// "children-step" reports only the step field, and a bare "children" reports all
			// children.
			String child = TclUtil.ParseChild(attr);
			if (child.length() == 0)
			{
				return TclUtil.CreatePair("children", getChildPairs());
			}
			Field f = FindField(getClass(), child);
			if (f == null) { throw TclUtil.UnknownChild(objectName, child); }
			Object v = Get(f, this);
			if (v instanceof TclAccess) { return TclUtil.CreatePair(DisplayName(f), v); }
			List<?> l = AsList(v);
			if (l == null) { throw TclUtil.UnknownChild(objectName, child); }
			// key.index selects one element, and -1 gives every element as Name(i) pairs.
			return TclUtil.GetChildren(DisplayName(f), key.index, l);
		}
		Field f = FindField(getClass(), attr);
		if (f == null) { throw TclUtil.UnknownAttribute(objectName, key.name); }
		Object v = Get(f, this);
		// A child read as an attribute comes back as a handle pair, not as text.
		if (v instanceof TclAccess) { return TclUtil.CreatePair(DisplayName(f), v); }
		return TclUtil.CreatePair(DisplayName(f), ToTcl(v));
	}

	@Override
	public void setAttribute(AttributeKey key, TclObject value) throws TclException
	{
		Field f = FindField(getClass(), key.name);
		// Only simple fields and simple lists are writable. Asking for a child field gives the
		// unknown-or-read-only error.
		if (f == null || !(IsSimple(f.getType()) || IsSimpleList(f, Get(f, this))))
		{
			throw TclUtil.UnknownWritableAttribute(objectName, key.name);
		}
		SetField(this, f, value);
	}

	/** Sets a simple field (or a List of String) of bean from a Tcl value, with the TclUtil errors. */
	public static void SetField(Object bean, Field f, TclObject value) throws TclException
	{
		try
		{
			Class<?> t = f.getType();
			Object v;
			// The branch follows the declared field type, and any type not matched below stores
			// the value's text.
			if (t == int.class || t == Integer.class) { v = TclUtil.ParseInt(value); }
			else if (t == boolean.class || t == Boolean.class) { v = TclUtil.ParseBoolean(value); }
			else if (t == long.class || t == Long.class) { v = Long.parseLong(value.toString().trim()); }
			else if (t == double.class || t == Double.class) { v = TclDouble.get(null, value); }
			else if (t == float.class || t == Float.class) { v = (float) TclDouble.get(null, value); }
			else if (t == short.class || t == Short.class) { v = (short) TclUtil.ParseInt(value); }
			else if (t == byte.class || t == Byte.class) { v = (byte) TclUtil.ParseInt(value); }
			else if (t.isEnum()) { v = ParseEnum(t, value.toString()); }
			else if (List.class.isAssignableFrom(t))
			{
				@SuppressWarnings("unchecked")
				List<Object> l = (List<Object>) Get(f, bean);
				// The field must already hold a list. It is cleared and refilled in place, so the
				// field keeps the same list object, with each Tcl list element stored as one
				// string.
				l.clear();
				for (TclObject o : TclList.getElements(null, value)) { l.add(o.toString()); }
				return;
			}
			else { v = value.toString(); }
			f.set(bean, v);
		}
		catch (NumberFormatException e)
		{
			// NumberFormatException extends IllegalArgumentException, so it has to be caught
			// first.
			throw TclUtil.NotAnInteger(value);
		}
		catch (IllegalArgumentException | IllegalAccessException e)
		{
			// Enum misses from ParseEnum and values that f.set rejects end here.
			throw TclUtil.GenericException("Invalid value for " + DisplayName(f) + ": " + value);
		}
	}

	@Override
	public TclAccess getChildHandle(List<AttributeKey> path) throws TclException
	{
		// Only the first key is resolved here, and TclUtil.GetHandle walks the rest of the path.
		AttributeKey key = path.get(0);
		Field f = FindField(getClass(), key.name);
		Object v = f == null ? null : Get(f, this);
		if (v instanceof TclAccess) { return (TclAccess) v; }
		List<?> l = AsList(v);
		if (l == null) { throw TclUtil.UnknownChild(objectName, key.name); }
		// A missing or zero index means element 0, so Steps and Steps(0) resolve alike.
		int i = key.index > 0 ? key.index : 0;
		if (i >= l.size() || !(l.get(i) instanceof TclAccess))
		{
			throw TclUtil.GenericException("No " + DisplayName(f) + " at index " + i);
		}
		return (TclAccess) l.get(i);
	}

	@Override
	public TclAccess create(String type, TclObject... args) throws TclException
	{
		throw TclUtil.NoChildrenMsg(objectName);
	}

	@Override
	public void deleteChild(AttributeKey key) throws TclException
	{
		throw TclUtil.UndeletableChild(objectName, key.name);
	}

	/** The data fields of a class and its superclasses below this one, superclass fields first. */
	public static List<Field> DataFields(Class<?> c)
	{
		List<Field> fields = new ArrayList<Field>();
		// Recursion stops at this class, so name and objectName are never attributes.
		if (c == null || c == Object.class || c == TclObjectAccess.class) { return fields; }
		// Superclass fields come first, so attribute lists follow the hierarchy from the top down.
		fields.addAll(DataFields(c.getSuperclass()));
		for (Field f : c.getDeclaredFields())
		{
			int m = f.getModifiers();
			if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()) { continue; }
			// Opening access lets Get and SetField reach private fields.
			f.setAccessible(true);
			fields.add(f);
		}
		return fields;
	}

	public static Field FindField(Class<?> c, String name)
	{
		for (Field f : DataFields(c))
		{
			// The first match wins, so a superclass field hides a subclass field whose name
			// differs only in case.
			if (f.getName().equalsIgnoreCase(name)) { return f; }
		}
		return null;
	}

	public static boolean IsSimple(Class<?> t)
	{
		return t.isPrimitive() || t == String.class || Number.class.isAssignableFrom(t) || t == Boolean.class
				|| t == Character.class || t.isEnum();
	}

	protected static boolean IsSimpleList(Field f, Object v)
	{
		// A null field value gives false, so a null list field is neither an attribute nor a
		// child.
		List<?> l = AsList(v);
		if (l == null) { return false; }
		if (f.getType().isArray()) { return IsSimple(f.getType().getComponentType()); }
		// Arrays are judged by their component type, but Lists only by a declared String element
		// type, so a List<Integer> is not a simple list.
		return f.getGenericType().getTypeName().endsWith("<java.lang.String>");
	}

	protected static List<?> AsList(Object v)
	{
		if (v instanceof List) { return (List<?>) v; }
		// Other collections are copied, so changes to the result do not reach the field.
		if (v instanceof Collection) { return new ArrayList<Object>((Collection<?>) v); }
		if (v != null && v.getClass().isArray())
		{
			List<Object> l = new ArrayList<Object>();
			for (int i = 0; i < Array.getLength(v); i++) { l.add(Array.get(v, i)); }
			return l;
		}
		return null;
	}

	protected static Object Get(Field f, Object o)
	{
		try
		{
			return f.get(o);
		}
		catch (IllegalAccessException e)
		{
			// An unreadable field reads as null, which is neither a list nor a child.
			return null;
		}
	}

	protected static String DisplayName(Field f)
	{
		String n = f.getName();
		// Only the first letter changes, e.g. maxCount shows as MaxCount.
		return Character.toUpperCase(n.charAt(0)) + n.substring(1);
	}

	protected static TclObject ToTcl(Object v) throws TclException
	{
		List<?> l = AsList(v);
		// null becomes "", and a list or array becomes a Tcl list holding each element's text.
		if (l == null) { return TclString.newInstance(v == null ? "" : v.toString()); }
		TclObject list = TclList.newInstance();
		for (Object o : l) { TclList.append(null, list, TclString.newInstance(String.valueOf(o))); }
		return list;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Object ParseEnum(Class<?> t, String s)
	{
		for (Object c : t.getEnumConstants())
		{
			// Constant names match without case, e.g. "fast" selects FAST. No match throws
			// IllegalArgumentException, which SetField reports as an invalid value.
			if (((Enum) c).name().equalsIgnoreCase(s)) { return c; }
		}
		throw new IllegalArgumentException(s);
	}
}
