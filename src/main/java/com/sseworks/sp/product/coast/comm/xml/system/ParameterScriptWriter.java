package com.sseworks.sp.product.coast.comm.xml.system;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import com.sseworks.sp.comm.xml.system.UdixUtil;

import tcl.lang.TclException;

/** Writes the ls::create lines that rebuild a parameter map under a parameters handle. */
public class ParameterScriptWriter
{
	/** Names of the roles of a DMF row (P_DMF.Row.role). */
	public static final String[] roleNames = { "Default", "Client", "Server" };

	private final Map<?, ?> params;

	public ParameterScriptWriter(Map<?, ?> params)
	{
		this.params = params;
	}

	/**
	 * Appends one "ls::create -CLASS-NAME -under HANDLE -Attr value ..." line per parameter.
	 * visited holds the values already written (value → parameter name): a value met again is not
	 * written twice but noted as shared.
	 */
	public void write(String handlePrefix, StringBuilder out, HashMap<Object, Object> visited) throws TclException
	{
		for (Map.Entry<?, ?> e : params.entrySet())
		{
			String name = String.valueOf(e.getKey());
			Object v = e.getValue();
			String cls = TestCaseParams.ClassName(v);
			if (v == null)
			{
				out.append("# ").append(name).append(" has no value\n");
				continue;
			}
			if (!(v instanceof String))
			{
				if (visited.containsKey(v))
				{
					out.append("# ").append(name).append(" shares its value with ").append(visited.get(v)).append("\n");
					continue;
				}
				visited.put(v, name);
			}
			out.append("ls::create -").append(cls).append("-").append(name).append(" -under ").append(handlePrefix);
			if (v instanceof String)
			{
				out.append(" -Value \"").append(UdixUtil.toUdixName((String) v)).append("\"");
			}
			else
			{
				for (Field f : TestCaseParams.ValueFields(v))
				{
					Object fv;
					try
					{
						fv = f.get(v);
					}
					catch (IllegalAccessException ex)
					{
						throw new TclException(null, "Cannot read " + name + "." + f.getName() + ": " + ex);
					}
					if (fv != null)
					{
						out.append(" -").append(TestCaseParams.Display(f.getName())).append(" \"")
							.append(UdixUtil.toUdixName(fv.toString())).append("\"");
					}
				}
			}
			out.append("\n");
		}
	}
}
