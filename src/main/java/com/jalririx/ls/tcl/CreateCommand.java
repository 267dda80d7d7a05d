/*
 * Implements a Tcl create command. It either builds a standalone top-level object chosen by a
 * case-insensitive type name, or asks an existing parent handle to create a named child. cmd tries
 * the top-level names first. Any other name needs "-under HANDLE" at positions 2 and 3. In both
 * cases addAttributes applies "-name value" pairs, and the new object is returned to the
 * interpreter wrapped as a reflect object.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.common.TclAccess;
import com.sseworks.sp.common.TclUtil;
import com.sseworks.sp.product.coast.comm.msgeditor.MessageEditorData;
import com.sseworks.sp.product.coast.comm.tcprofile.DmfData;
import com.sseworks.sp.product.coast.comm.xml.session.config.ReportOptions;
import com.sseworks.sp.product.coast.comm.xml.session.config.SessionModel;
import com.sseworks.sp.product.coast.comm.xml.system.LibraryInfo;
import com.sseworks.sp.product.coast.comm.xml.system.SutInfo;

import java.util.ArrayList;
import java.util.List;

import tcl.lang.Interp;
import tcl.pkg.java.ReflectObject;
import tcl.lang.TclException;
import tcl.lang.TclObject;

/**
 * Supports the "create" command
 */
public final class CreateCommand extends BaseCommand 
{
	/**
	 * Serves as both the help text and the message for every argument error thrown in this class.
	 */
	public static final String USAGE =
		"-- Creates an object\n\n" +
		"Usage: create TYPE -under HANDLE <[ ATTRIBUTE VALUE] <...>>\n" +
		"       create TOP_LEVEL_TYPE <[ ATTRIBUTE VALUE] <...>>\n" +
		"       create [ TC_PARAMETER_NAME | -TC_PARAMETER_CLASS-TC_PARAMETER_NAME ] \\\n" +
		"               -under PARAMETERS_HANDLE <[ ATTRIBUTE VALUE] <...>>";

	/**
	 * The command execution method, implemented by derived command classes
	 * @param interp the Tcl interpreter
	 * @param objv array of TclObjects with the command parameters
	 * @throws TclException
	 */
	@Override
	protected final void cmd(Interp interp, TclObject[] objv) throws TclException
	{
		// Usage: create EntityType -under DDN [<[-Attribute Value] <...>>]

		if (objv.length < 2)
		{
			throw TclUtil.InvalidArguments(USAGE);
		}

		// Try to create a top level object
		String entityName = objv[1].toString();
		Object child = null;
		if (entityName.equalsIgnoreCase("TestSession")) {
			child = new TestSession(new SessionModel());
		}
		else if (entityName.equalsIgnoreCase("Dmf")) {
			child = new DmfData();
		}
		else if (entityName.equalsIgnoreCase("MessageEditor")) {
			child = new MessageEditorData();
		}
		else if (entityName.equalsIgnoreCase("ReportOptions")) {
			child = new ReportOptions();
		}
		else if (entityName.equalsIgnoreCase("LibraryInfo")) {
			child = new LibraryInfo();
		}
		else if (entityName.equalsIgnoreCase("SutInfo")) {
			child = new SutInfo();
		}
		// Top-level objects take no -under clause, so their attribute pairs begin at index 2.
		if (child != null) 
		{
			addAttributes(interp, 2, objv, (TclAccess)child);
			interp.setResult(ReflectObject.newInstance(interp, child.getClass(), child));
			return;
		}
		
		// A child needs at least four words, e.g. "create Tc -under h", and the third word must be
		// -under in any case.
		if (objv.length < 4 || !"-under".equalsIgnoreCase(objv[2].toString()))
		{
			throw TclUtil.InvalidArguments(USAGE);
		}

		// Check if test case has test-case parameters.
		// Usage: create [<TestCaseParameterName> | -<TestCaseParameterClass>-<TestCaseParameterName> -under HANDLE <[-Attribute Value] <...>>]
		String parent = objv[3].toString() + "." + entityName;

		String simpleName = entityName;
		// FIXME: What if parent has a "." in it, like a relative DDN, "."?  We need a better way
		int pos = parent.lastIndexOf(".");
		// The handle and name are joined, then split at the last dot. Handle "a.b" with name "Tc"
		// gives parent "a.b" and simple name "Tc". A name such as "x.y" moves "x" onto the parent
		// path and leaves "y" as the simple name.
		if (pos > 0) {
			simpleName = parent.substring(pos+1);
			parent = parent.substring(0, pos);
		}
		// A handle path that does not parse, or parses to nothing, is reported against the handle
		// word objv[3].
		ArrayList<Object> handle = TclUtil.Parse(parent);
		if (handle == null || handle.size() <= 0)
		{
			throw TclUtil.InvalidHandle(objv[3]);
		}
		
		TclUtil.DisplayTrace(handle);
		TclAccess tcc = TclUtil.GetHandle(handle);
		if (tcc == null)
		{
			throw TclUtil.InvalidHandle(objv[3]);
		}

		TclUtil.Log(TclUtil.LOG_INFO, "Creating: " + simpleName);		
		// The parent creates the child with no arguments; attributes after "-under HANDLE" are
		// applied next, starting at index 4.
		child = tcc.create(simpleName, new TclObject[0]);
		
		addAttributes(interp, 4, objv, (TclAccess)child);

		interp.setResult(ReflectObject.newInstance(interp, child.getClass(), child));
	}


	/**
	 * Walks the words two at a time from firstAttr. Each name must start with "-", which is
	 * stripped before parsing. All pairs are collected before anything is set, so one bad pair
	 * means no attribute is applied.
	 */
	private static void addAttributes(Interp interp, int firstAttr, TclObject[] objv, TclAccess tclacc) throws TclException
	{
		List<ArrayList<Object>> attrNames = new ArrayList<ArrayList<Object>>();
		List<TclObject> attrValues = new ArrayList<TclObject>();
		for (int i = firstAttr; i<objv.length; i+=2)
		{
			String attr = objv[i].toString();
			if (!attr.startsWith("-"))
			{
				throw new TclException(interp, "Invalid attribute: " + objv[i] + ", attributes must start with -");
			}
			attr = attr.substring(1);

			ArrayList<Object> attrName = TclUtil.Parse(attr);
			if (attrName == null)
			{
				throw new TclException(interp, "Invalid attribute syntax: " + objv[i]);
			}

			// Add valid attributes
			attrNames.add(attrName);
			// A name in the last position has no value. For example, with length 5 and firstAttr
			// 4, i = 4 throws.
			if (i >= objv.length-1)
			{
				throw new TclException(interp, "No value for attribute " + attr + ", " + USAGE);
			}
			attrValues.add(objv[i+1]);
		}
				
		// Now set them all
		if (attrNames.size() > 0)
		{
			TclUtil.SetAttributes(tclacc, attrNames, attrValues);
		}
	}
}
