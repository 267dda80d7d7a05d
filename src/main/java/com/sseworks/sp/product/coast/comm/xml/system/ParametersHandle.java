/*
 * Lets Tcl scripts read and change a parameter map as attributes and child handles, and writes the
 * map to XML and reads it back. getAttribute, setAttribute, getChildHandle and create resolve
 * names through findParameter; a name that is a declared field of the class goes to the XmlMessage
 * base instead. The map is typed String to String but may hold P_* objects, so reads go through
 * valueOf and object writes through putValue. toElement and parse must agree on the entry form:
 * null="1" for a null value, class plus reflected fields for an object, and text content for a
 * String.
 */
package com.sseworks.sp.product.coast.comm.xml.system;

import java.lang.reflect.Constructor;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sseworks.sp.comm.xml.system.XmlMessage;
import com.sseworks.sp.common.AttributeKey;
import com.sseworks.sp.common.TclAccess;
import com.sseworks.sp.common.TclUtil;
import com.sseworks.sp.product.coast.testcase.P_DMF;

import tcl.lang.TclException;
import tcl.lang.TclList;
import tcl.lang.TclObject;

/**
 * A parameter map (name → value: a String, or a P_* parameter object) seen from Tcl: String values
 * are attributes, every parameter is a child handle (TestCaseParams.Handle, DmfParameter.Handle for
 * P_DMF values), and create NAME or -CLASS-NAME gives the handle of a parameter, adding it if new.
 * The map is written as &lt;variables&gt; with one &lt;entry key=".." [class=".."]&gt; per parameter.
 */
public class ParametersHandle extends XmlMessage
{
	/**
	 * NewValue appends a CLASS_NAMES key to this prefix to get the class to load.
	 */
	private static final String VALUE_PACKAGE = "com.sseworks.sp.product.coast.testcase.";

	/** The live parameter map; values that are not Strings are P_* objects put through raw views. */
	public transient Map<String, String> variables = new LinkedHashMap<String, String>();

	public ParametersHandle()
	{
	}

	/** The key of the parameter named n (exact, else without regard to case); null if none. */
	protected String findParameter(String n)
	{
		// An exact match wins, so with keys "Rate" and "rate" each stays reachable; otherwise the
		// first case-insensitive match in insertion order is returned.
		if (variables.containsKey(n))
		{
			return n;
		}
		for (String k : variables.keySet())
		{
			if (k.equalsIgnoreCase(n)) { return k; }
		}
		return null;
	}

	protected Object valueOf(String key)
	{
		// Reading through the raw view avoids the String cast the typed map would add, which would
		// fail on P_* values.
		return ((Map<?, ?>) variables).get(key);
	}

	/** The handle on parameter key; a DmfParameter.Handle when its value is a P_DMF. */
	protected TestCaseParams.Handle handleFor(String key)
	{
		// Only a P_DMF value gets the DmfParameter handle; every other value, String or object,
		// gets the plain handle.
		if (valueOf(key) instanceof P_DMF)
		{
			return new DmfParameter.Handle(variables, key);
		}
		return new TestCaseParams.Handle(variables, key);
	}

	@Override
	public TclObject getAllAttributes() throws TclException
	{
		TclUtil all = new TclUtil();
		// The base attributes come first and the parameters are appended after them.
		for (TclObject o : TclList.getElements(null, super.getAllAttributes()))
		{
			all.add(o);
		}
		for (String k : variables.keySet())
		{
			Object v = valueOf(k);
			if (v == null || v instanceof String)
			{
				// A null value is shown as an empty string rather than skipped.
				all.add(k, v == null ? "" : (String) v);
			}
			else
			{
				all.add(TclUtil.CreatePair(k, (Object) handleFor(k)));
			}
		}
		return all.getList();
	}

	@Override
	public TclObject getAttribute(AttributeKey key) throws TclException
	{
		String p;
		// findParameter runs only when the first two tests fail, so a parameter named like a
		// field, or starting with "children", is served by the base instead.
		if (FindField(getClass(), key.name) != null || key.name.toLowerCase().startsWith("children")
				|| (p = findParameter(key.name)) == null)
		{
			return super.getAttribute(key);
		}
		Object v = valueOf(p);
		if (v == null || v instanceof String)
		{
			return TclUtil.CreatePair(p, v == null ? "" : (String) v);
		}
		return TclUtil.CreatePair(p, (Object) handleFor(p));
	}

	@Override
	public void setAttribute(AttributeKey key, TclObject value) throws TclException
	{
		String p;
		// Unlike getAttribute, there is no "children" test here, so only field names and unknown
		// names go to the base.
		if (FindField(getClass(), key.name) != null || (p = findParameter(key.name)) == null)
		{
			super.setAttribute(key, value);
			return;
		}
		Object v = valueOf(p);
		// A string written here would replace the P_* object, so object values must be set through
		// their handle.
		if (v != null && !(v instanceof String))
		{
			throw TclUtil.GenericException("Parameter " + p + " is of class " + TestCaseParams.ClassName(v)
					+ ", configure it through its handle");
		}
		// The value is stored under the found key, so setting "rate" on a key "Rate" updates
		// "Rate" rather than adding a second entry.
		variables.put(p, value.toString());
	}

	@Override
	public TclAccess getChildHandle(java.util.List<AttributeKey> path) throws TclException
	{
		// Only the first element of path picks the parameter, so path must not be empty.
		String p = findParameter(path.get(0).name);
		if (p != null && FindField(getClass(), path.get(0).name) == null)
		{
			return handleFor(p);
		}
		return super.getChildHandle(path);
	}

	/** type is NAME or -CLASS-NAME; a new parameter needs the class (Basic for a String). */
	@Override
	public TclAccess create(String type, TclObject... args) throws TclException
	{
		String cls = null;
		String name = type;
		if (type.startsWith("-"))
		{
			// The class runs to the second dash: "-Dmf-Foo" gives class "Dmf" and name "Foo", and
			// "-A-b-c" gives name "b-c"; "-Dmf" and "-Dmf-" are refused.
			int i = type.indexOf('-', 1);
			if (i < 0 || i == type.length() - 1)
			{
				throw TclUtil.GenericException("Invalid parameter " + type + ", must be NAME or -CLASS-NAME");
			}
			cls = type.substring(1, i);
			name = type.substring(i + 1);
		}
		String p = findParameter(name);
		if (p != null)
		{
			String has = TestCaseParams.ClassName(valueOf(p));
			// An existing parameter whose class is "Null" takes any requested class, and its value
			// is filled in just below.
			if (cls != null && !cls.equalsIgnoreCase(has) && !(has.equals("Null")))
			{
				throw TclUtil.GenericException("Parameter " + p + " is of class " + has + ", not " + cls);
			}
			if (cls != null && has.equals("Null"))
			{
				putValue(p, NewValue(cls));
			}
			return handleFor(p);
		}
		// A bare NAME only finds an existing parameter; adding one needs the class.
		if (cls == null)
		{
			throw TclUtil.UnknownChild(objectName, name);
		}
		putValue(name, NewValue(cls));
		return handleFor(name);
	}

	@SuppressWarnings("unchecked")
	private void putValue(String key, Object v)
	{
		((Map<String, Object>) (Map<?, ?>) variables).put(key, v);
	}

	/** A new, empty value of the parameter class cls ("" for Basic). */
	static Object NewValue(String cls) throws TclException
	{
		if (cls.equalsIgnoreCase("Basic"))
		{
			return "";
		}
		// cls matches either side of a CLASS_NAMES entry; the "String" entry is skipped because
		// Basic is handled above.
		for (Map.Entry<String, String> e : TestCaseParams.CLASS_NAMES.entrySet())
		{
			if (!e.getKey().equals("String") && (e.getValue().equalsIgnoreCase(cls) || e.getKey().equalsIgnoreCase(cls)))
			{
				try
				{
					// The constructor is made accessible so value classes with a non-public no-arg
					// constructor can still be created.
					Constructor<?> c = Class.forName(VALUE_PACKAGE + e.getKey()).getDeclaredConstructor();
					c.setAccessible(true);
					return c.newInstance();
				}
				catch (Exception ex)
				{
					throw TclUtil.GenericException("Cannot create a parameter of class " + cls + ": " + ex);
				}
			}
		}
		throw TclUtil.GenericException("Unknown parameter class " + cls);
	}

	@Override
	public Element toElement(Document doc) throws Exception
	{
		Element root = super.toElement(doc);
		Element vars = doc.createElement("variables");
		for (String k : variables.keySet())
		{
			Object v = valueOf(k);
			Element e = doc.createElement("entry");
			e.setAttribute("key", k);
			if (v == null)
			{
				e.setAttribute("null", "1");
			}
			else if (v instanceof String)
			{
				e.setTextContent((String) v);
			}
			else
			{
				e.setAttribute("class", v.getClass().getName());
				// Each entry is written with a fresh identity map.
				WriteFields(v, e, new IdentityHashMap<Object, Object>());
			}
			vars.appendChild(e);
		}
		root.appendChild(vars);
		return root;
	}

	@Override
	public boolean parse(Node node)
	{
		if (!super.parse(node))
		{
			return false;
		}
		// The map is cleared only after the base parse succeeds, so a base failure leaves the old
		// parameters in place.
		variables.clear();
		// key is declared outside the try so the error can name the entry that failed.
		String key = null;
		try
		{
			for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling())
			{
				// Only the variables element is read here; the base parse handles the other
				// children.
				if (!(n instanceof Element) || !n.getNodeName().equals("variables")) { continue; }
				for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
				{
					if (!(c instanceof Element)) { continue; }
					Element e = (Element) c;
					key = e.getAttribute("key");
					if ("1".equals(e.getAttribute("null")))
					{
						putValue(key, null);
					}
					else if (e.hasAttribute("class"))
					{
						Constructor<?> ctor = Class.forName(e.getAttribute("class")).getDeclaredConstructor();
						ctor.setAccessible(true);
						Object v = ctor.newInstance();
						ReadFields(v, e);
						putValue(key, v);
					}
					else
					{
						putValue(key, e.getTextContent());
					}
				}
			}
			return true;
		}
		catch (Exception ex)
		{
			// Entries read before the failing one stay in the map.
			setParseError("Invalid parameter " + key + " in " + getTag() + ": " + ex);
			return false;
		}
	}
}
