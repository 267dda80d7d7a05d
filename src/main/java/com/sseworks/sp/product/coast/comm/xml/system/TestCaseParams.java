/*
 * Gives Tcl commands a view of one entry of a test-case parameter map. A Handle reads and writes
 * that entry in the caller's map. A null or String value shows as a "Value" attribute. Any other
 * value shows its public, non-static, non-final simple fields as attributes, matched by name
 * regardless of case. Every value also has a read-only "Class" attribute, named through
 * CLASS_NAMES.
 */
package com.sseworks.sp.product.coast.comm.xml.system;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sseworks.sp.common.AttributeKey;
import com.sseworks.sp.common.TclObjectAccess;
import com.sseworks.sp.common.TclUtil;

import tcl.lang.TclException;
import tcl.lang.TclObject;

/** Test-case parameters: the parameter classes and the handle on one parameter. */
public class TestCaseParams
{
	/** Class names of parameter values as the Tcl commands show them (simple Java name → shown name). */
	static final Map<String, String> CLASS_NAMES = new LinkedHashMap<String, String>();
	static
	{
		// The lookup key is getSimpleName(), so a String value shows as "Basic", and a class
		// missing here shows its simple name unchanged.
		CLASS_NAMES.put("String", "Basic");
		CLASS_NAMES.put("P_TestNode", "TestNode");
		CLASS_NAMES.put("P_LongHex", "LongHex");
		CLASS_NAMES.put("P_DMF", "Dmf");
		CLASS_NAMES.put("P_SUT", "Sut");
		CLASS_NAMES.put("P_WirelessNode", "WirelessNode");
		CLASS_NAMES.put("P_VSA", "Vsa");
		CLASS_NAMES.put("P_Array", "Array");
		CLASS_NAMES.put("P_TestDataFile", "Tdf");
		CLASS_NAMES.put("P_SipFlow", "SipFlow");
		CLASS_NAMES.put("P_HttpFlow", "HttpFlow");
	}

	/** The shown class name of a parameter value ("Null" for none). */
	static String ClassName(Object value)
	{
		if (value == null)
		{
			return "Null";
		}
		String n = CLASS_NAMES.get(value.getClass().getSimpleName());
		return n != null ? n : value.getClass().getSimpleName();
	}

	/** The public, non-static fields of a simple type of a parameter value: its attributes. */
	static List<Field> ValueFields(Object value)
	{
		List<Field> l = new ArrayList<Field>();
		for (Field f : value.getClass().getFields())
		{
			// Final fields are left out, so every attribute listed can also be written by
			// setAttribute.
			if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())
					&& TclObjectAccess.IsSimple(f.getType()))
			{
				l.add(f);
			}
		}
		return l;
	}

	static Field ValueField(Object value, String attr)
	{
		for (Field f : ValueFields(value))
		{
			// The first match wins regardless of case, so "NODEINTERFACE" finds the field
			// nodeInterface.
			if (f.getName().equalsIgnoreCase(attr)) { return f; }
		}
		return null;
	}

	static String Display(String n)
	{
		// Upper-cases only the first letter: "nodeInterface" is shown as "NodeInterface".
		return Character.toUpperCase(n.charAt(0)) + n.substring(1);
	}

	/** A handle on one parameter of a parameter map: its value, and the simple fields of an object value. */
	public static class Handle extends TclObjectAccess
	{
		/**
		 * The map is kept by reference, so setValue writes into the caller's own map and every
		 * other holder of it sees the change.
		 */
		private transient Map<String, ?> parameters;
		private transient String parameter;

		protected Handle(Map<String, ?> parameters, String parameter)
		{
			super(parameter);
			this.parameters = parameters;
			this.parameter = parameter;
		}

		public Object getValue()
		{
			return parameters.get(parameter);
		}

		/**
		 * The cast is needed because a map with a wildcard value type does not accept put.
		 */
		@SuppressWarnings("unchecked")
		public void setValue(Object value)
		{
			((Map<String, Object>) parameters).put(parameter, value);
		}

		@Override
		public TclObject getAllAttributes() throws TclException
		{
			TclUtil attrs = new TclUtil();
			Object v = getValue();
			// A missing entry is treated like a string: it shows an empty Value and the Class
			// "Null".
			if (v == null || v instanceof String)
			{
				attrs.add("Value", v == null ? "" : (String) v);
			}
			else
			{
				for (Field f : ValueFields(v))
				{
					attrs.add(Display(f.getName()), String.valueOf(Read(f, v)));
				}
			}
			attrs.add("Class", ClassName(v));
			return attrs.getList();
		}

		@Override
		public TclObject getAttribute(AttributeKey key) throws TclException
		{
			Object v = getValue();
			// "class" is checked before the value's kind, so it answers even for a null value.
			if (key.name.equalsIgnoreCase("class"))
			{
				return TclUtil.CreatePair("Class", ClassName(v));
			}
			if (v == null || v instanceof String)
			{
				if (key.name.equalsIgnoreCase("value"))
				{
					return TclUtil.CreatePair("Value", v == null ? "" : (String) v);
				}
				throw TclUtil.UnknownAttribute(objectName, key.name);
			}
			Field f = ValueField(v, key.name);
			if (f == null)
			{
				throw TclUtil.UnknownAttribute(objectName, key.name);
			}
			return TclUtil.CreatePair(Display(f.getName()), String.valueOf(Read(f, v)));
		}

		@Override
		public void setAttribute(AttributeKey key, TclObject value) throws TclException
		{
			Object v = getValue();
			if (v == null || v instanceof String)
			{
				if (!key.name.equalsIgnoreCase("value"))
				{
					throw TclUtil.UnknownWritableAttribute(objectName, key.name);
				}
				// Replaces the whole map entry. A former null entry becomes a String, so its Class
				// then reads "Basic".
				setValue(value.toString());
				return;
			}
			Field f = ValueField(v, key.name);
			if (f == null)
			{
				throw TclUtil.UnknownWritableAttribute(objectName, key.name);
			}
			// An object value is changed in place through reflection, and its map entry stays the
			// same object.
			TclObjectAccess.SetField(v, f, value);
		}

		private static Object Read(Field f, Object o)
		{
			try
			{
				return f.get(o);
			}
			catch (IllegalAccessException e)
			{
				// The caller turns the null with String.valueOf, so the attribute reads "null".
				return null;
			}
		}

		@Override
		public String toString()
		{
			// For example "apn=null" when the entry is missing.
			return parameter + "=" + getValue();
		}
	}
}
