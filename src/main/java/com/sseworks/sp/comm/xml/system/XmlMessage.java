/*
 * toXml and toElement build a new DOM document on each call and put this message's tag element in
 * it, with the flag as an attribute. WriteFields and WriteValue recurse through the field values,
 * and each payload is then imported as a further child. parse(String) parses the text and hands
 * the root to parse(Node), which checks the tag, reads the flag and fills the fields through
 * ReadFields and ReadValue. Nested subclasses that override toElement(Document) or parse(Node) are
 * detected by Overrides and handled by those methods instead of the field mapping.
 */
package com.sseworks.sp.comm.xml.system;

import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import com.sseworks.sp.common.TclObjectAccess;

/**
 * Base of the XML messages and data beans. toXml writes one element named after the class, with
 * one child element per data field (fields that are neither static nor transient): simple values
 * as text, lists and arrays as &lt;item&gt; elements, maps as &lt;entry key=".."&gt; elements and
 * other objects as nested elements of their own fields. parse reads the same form back into the
 * fields and returns false, with getParseError(), on bad input.
 *
 * A plain XmlMessage is the generic envelope: a flag (the run id) and XML payload fragments.
 */
public class XmlMessage extends TclObjectAccess
{
	/**
	 * Null means unset: no flag attribute is written and getFlag reports -1.
	 */
	private transient Integer flag;
	/**
	 * Each entry is the text of a whole XML document, parsed again at every toElement; one that
	 * does not parse makes toXml and toElement throw IllegalStateException.
	 */
	private transient List<String> payloads = new ArrayList<String>();
	/**
	 * Set by parse(String); otherwise parse(Node) takes the owner document of the first element it
	 * reads.
	 */
	private transient Document document;
	private transient String parseError;

	public XmlMessage()
	{
		super();
	}

	public void addPayload(String xml)
	{
		payloads.add(xml);
	}

	public void addFlag(int flag)
	{
		this.flag = flag;
	}

	public int getFlag()
	{
		return flag == null ? -1 : flag;
	}

	/** The element name of this message: the simple name of its class. */
	public String getTag()
	{
		// parse rejects any other element name, so renaming a subclass changes what it writes and
		// accepts; a LogMessage, for example, is <LogMessage>.
		return getClass().getSimpleName();
	}

	public String toXml(boolean withHeader)
	{
		try
		{
			Document doc = NewDocument();
			doc.appendChild(toElement(doc));
			return Serialize(doc, withHeader);
		}
		catch (Exception e)
		{
			throw new IllegalStateException("Unable to write " + getTag() + ": " + e, e);
		}
	}

	public Element toElement()
	{
		try
		{
			Document doc = NewDocument();
			Element e = toElement(doc);
			doc.appendChild(e);
			return e;
		}
		catch (Exception e)
		{
			throw new IllegalStateException("Unable to write " + getTag() + ": " + e, e);
		}
	}

	public Element toElement(Document doc) throws Exception
	{
		Element root = doc.createElement(getTag());
		// flag is transient, so the field mapping skips it and it travels only as this attribute.
		if (flag != null) { root.setAttribute("flag", flag.toString()); }
		WriteFields(this, root, new IdentityHashMap<Object, Object>());
		for (String p : payloads)
		{
			Document pd = ParseDocument(p);
			// Nodes of another document cannot be appended directly, so the payload root is
			// imported deep into doc.
			root.appendChild(doc.importNode(pd.getDocumentElement(), true));
		}
		return root;
	}

	public boolean parse(String xml)
	{
		parseError = null;
		if (xml == null || xml.trim().length() == 0)
		{
			parseError = "Empty " + getTag() + " message";
			return false;
		}
		try
		{
			document = ParseDocument(xml);
		}
		catch (Exception e)
		{
			parseError = "Invalid XML in " + getTag() + " message: " + e.getMessage();
			return false;
		}
		return parse(document.getDocumentElement());
	}

	public boolean parse(Node node)
	{
		parseError = null;
		if (!(node instanceof Element))
		{
			parseError = "No " + getTag() + " element";
			return false;
		}
		Element e = (Element) node;
		// A plain XmlMessage, the generic envelope, accepts any element name.
		if (getClass() != XmlMessage.class && !e.getTagName().equals(getTag()))
		{
			parseError = "Expected " + getTag() + " but found " + e.getTagName();
			return false;
		}
		if (document == null) { document = e.getOwnerDocument(); }
		try
		{
			// A non-numeric flag throws NumberFormatException, which the catch below turns into a
			// false result.
			if (e.hasAttribute("flag")) { flag = Integer.valueOf(e.getAttribute("flag")); }
			ReadFields(this, e);
			return true;
		}
		catch (Exception ex)
		{
			parseError = "Invalid " + getTag() + " message: " + ex;
			return false;
		}
	}

	public Document getDocument()
	{
		return document;
	}

	public String getParseError()
	{
		return parseError;
	}

	protected void setParseError(String error)
	{
		parseError = error;
	}

	// ---------------------------------------------------------------- the field mapping

	public static Document NewDocument() throws Exception
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
	}

	public static Document ParseDocument(String xml) throws Exception
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	public static String Serialize(Node node, boolean withHeader) throws Exception
	{
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, withHeader ? "no" : "yes");
		StringWriter w = new StringWriter();
		t.transform(new DOMSource(node), new StreamResult(w));
		return w.toString();
	}

	/** Writes the data fields of a bean as child elements of el. */
	public static void WriteFields(Object bean, Element el, IdentityHashMap<Object, Object> seen) throws Exception
	{
		// seen holds only the beans on the current path, so a value that is an ancestor is
		// skipped; the removal below lets the same object be written again under a sibling field.
		seen.put(bean, bean);
		for (Field f : DataFields(bean.getClass()))
		{
			Object v = f.get(bean);
			// A null field writes no element, so reading leaves that field at its initial value.
			if (v == null || seen.containsKey(v)) { continue; }
			Element fe = el.getOwnerDocument().createElement(f.getName());
			WriteValue(v, fe, seen);
			el.appendChild(fe);
		}
		seen.remove(bean);
	}

	static void WriteValue(Object v, Element el, IdentityHashMap<Object, Object> seen) throws Exception
	{
		Document doc = el.getOwnerDocument();
		if (IsSimple(v.getClass()))
		{
			el.setTextContent(v instanceof Enum ? ((Enum<?>) v).name() : v.toString());
		}
		else if (v instanceof Map)
		{
			for (Map.Entry<?, ?> me : ((Map<?, ?>) v).entrySet())
			{
				Element ee = doc.createElement("entry");
				// Keys of any type are written as text, and ReadValue puts them back as String
				// keys.
				ee.setAttribute("key", String.valueOf(me.getKey()));
				if (me.getValue() != null) { WriteValue(me.getValue(), ee, seen); }
				el.appendChild(ee);
			}
		}
		else if (v instanceof Collection || v.getClass().isArray())
		{
			Collection<?> items = v instanceof Collection ? (Collection<?>) v : ArrayItems(v);
			for (Object o : items)
			{
				Element ie = doc.createElement("item");
				// null="1" keeps the position of null items and of items that are ancestors;
				// ReadValue returns null for such an item.
				if (o == null || seen.containsKey(o)) { ie.setAttribute("null", "1"); }
				else { WriteValue(o, ie, seen); }
				el.appendChild(ie);
			}
		}
		else if (v instanceof XmlMessage && Overrides(v.getClass(), "toElement", Document.class))
		{
			// a nested message that writes more than its fields (e.g. the variables of a ParametersHandle)
			Element own = ((XmlMessage) v).toElement(doc);
			// appendChild moves each child out of own, so the loop ends once own is empty; own's
			// attributes, such as flag, are not carried over.
			while (own.getFirstChild() != null) { el.appendChild(own.getFirstChild()); }
		}
		else
		{
			WriteFields(v, el, seen);
		}
	}

	/** Whether class c overrides the XmlMessage method of that name and parameter type. */
	static boolean Overrides(Class<?> c, String method, Class<?> param)
	{
		try
		{
			// getMethod sees public methods, inherited ones included; a declaring class other than
			// XmlMessage means a subclass replaced the method, as ScriptResponse does for
			// parse(Node).
			return c.getMethod(method, param).getDeclaringClass() != XmlMessage.class;
		}
		catch (NoSuchMethodException e)
		{
			return false;
		}
	}

	static List<Object> ArrayItems(Object a)
	{
		List<Object> l = new ArrayList<Object>();
		for (int i = 0; i < Array.getLength(a); i++) { l.add(Array.get(a, i)); }
		return l;
	}

	/** Reads the child elements of el into the data fields of bean; fields with no element stay. */
	public static void ReadFields(Object bean, Element el) throws Exception
	{
		for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (!(n instanceof Element)) { continue; }
			Field f = FindField(bean.getClass(), n.getNodeName());
			// Elements with no field of exactly that name are ignored rather than failing the
			// parse.
			if (f == null || !f.getName().equals(n.getNodeName())) { continue; }
			// The current value is passed along so that existing maps, collections and beans are
			// refilled in place rather than replaced.
			Object current = f.get(bean);
			f.set(bean, ReadValue(f.getType(), f.getGenericType(), (Element) n, current));
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	static Object ReadValue(Class<?> t, Type g, Element el, Object current) throws Exception
	{
		if ("1".equals(el.getAttribute("null"))) { return null; }
		String text = el.getTextContent();
		if (t == String.class || t == Object.class) { return text; }
		// Numbers are trimmed first, so " 42 " gives 42; text that is not a number throws, and
		// parse(Node) turns that into false.
		if (t == int.class || t == Integer.class) { return Integer.valueOf(text.trim()); }
		if (t == long.class || t == Long.class) { return Long.valueOf(text.trim()); }
		if (t == boolean.class || t == Boolean.class) { return Boolean.valueOf(text.trim()); }
		if (t == double.class || t == Double.class) { return Double.valueOf(text.trim()); }
		if (t == float.class || t == Float.class) { return Float.valueOf(text.trim()); }
		if (t == short.class || t == Short.class) { return Short.valueOf(text.trim()); }
		if (t == byte.class || t == Byte.class) { return Byte.valueOf(text.trim()); }
		if (t == char.class || t == Character.class) { return text.length() > 0 ? text.charAt(0) : '\0'; }
		if (t == BigInteger.class) { return new BigInteger(text.trim()); }
		if (t.isEnum()) { return ParseEnum(t, text.trim()); }
		List<Element> kids = new ArrayList<Element>();
		for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element) { kids.add((Element) n); }
		}
		if (t.isArray())
		{
			// Arrays are always built new, with one slot per child element whatever its name; the
			// current array is not reused.
			Object a = Array.newInstance(t.getComponentType(), kids.size());
			for (int i = 0; i < kids.size(); i++)
			{
				Array.set(a, i, ReadValue(t.getComponentType(), t.getComponentType(), kids.get(i), null));
			}
			return a;
		}
		if (Map.class.isAssignableFrom(t))
		{
			// An existing map is cleared first, so entries missing from the XML do not survive.
			Map m = current instanceof Map ? (Map) current : new LinkedHashMap();
			m.clear();
			// The value type comes from the field's generic type; a raw Map reads every value as
			// String.
			Type vt = TypeArg(g, 1);
			for (Element k : kids)
			{
				m.put(k.getAttribute("key"), ReadValue(RawType(vt), vt, k, null));
			}
			return m;
		}
		if (Collection.class.isAssignableFrom(t))
		{
			// With no current collection, the new one is a Vector for Vector types, a
			// LinkedHashSet for sets and an ArrayList otherwise.
			Collection c = current instanceof Collection ? (Collection) current
					: Vector.class.isAssignableFrom(t) ? new Vector()
					: Set.class.isAssignableFrom(t) ? new LinkedHashSet() : new ArrayList();
			c.clear();
			Type et = TypeArg(g, 0);
			for (Element k : kids) { c.add(ReadValue(RawType(et), et, k, null)); }
			return c;
		}
		// current is reused only when its class is exactly t; otherwise a new instance comes from
		// the no-argument constructor.
		Object bean = current != null && current.getClass() == t ? current : NewBean(t);
		if (bean instanceof XmlMessage && Overrides(t, "parse", Node.class))
		{
			// a nested message that reads more than its fields: its own parse, on a copy named like it
			XmlMessage m = (XmlMessage) bean;
			// The element carries the field name but the nested parse checks for the class tag, so
			// a deep copy renamed to that tag is parsed and the source tree stays unchanged.
			Node named = el.getOwnerDocument().renameNode(el.cloneNode(true), null, m.getTag());
			// A failure is rethrown so that the outermost parse returns false with this nested
			// error in its message.
			if (!m.parse(named)) { throw new IllegalArgumentException(m.getParseError()); }
			return bean;
		}
		ReadFields(bean, el);
		return bean;
	}

	static Object NewBean(Class<?> t) throws Exception
	{
		Constructor<?> c = t.getDeclaredConstructor();
		// This lets private no-argument constructors, such as those of NameValue and TsIdentity,
		// be used.
		c.setAccessible(true);
		return c.newInstance();
	}

	static Type TypeArg(Type g, int i)
	{
		if (g instanceof ParameterizedType)
		{
			Type[] args = ((ParameterizedType) g).getActualTypeArguments();
			if (i < args.length) { return args[i]; }
		}
		return String.class;
	}

	static Class<?> RawType(Type t)
	{
		if (t instanceof Class) { return (Class<?>) t; }
		// For an element type such as List<String>, this yields the raw class List, and its
		// generic type is passed on for the next level.
		if (t instanceof ParameterizedType) { return (Class<?>) ((ParameterizedType) t).getRawType(); }
		return String.class;
	}
}
