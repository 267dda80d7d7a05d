/*
 * Implements a Tcl delete command with two forms chosen by word count. Exactly four words remove a
 * child from a parent handle. Five or more delete a named item from a server library through
 * DeleteLibraryItemAction. Fewer than four words fall through to the usage error.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ActionLog;
import com.sseworks.sp.common.AttributeKey;
import com.sseworks.sp.common.TclAccess;
import com.sseworks.sp.common.TclUtil;
import com.sseworks.sp.product.coast.client.RepositoryClient;
import com.sseworks.sp.product.coast.comm.xml.system.LibraryInfo;
import com.sseworks.sp.product.coast.comm.xml.system.RepositoryItemInfo;

import java.util.ArrayList;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

/**
 * Supports the "delete" command
 */
public final class DeleteCommand  extends BaseCommand 
{
	public static final String USAGE =
		"-- Deletes a child object from a parent or an item from the TAS\n\n" +
		"Usage: delete CHILD -under HANDLE\n" +
		"       delete CHILD -under DDN_PATH\n" +
		"       delete [ TestSession | TestCase | Dmf | MessageEditor ] LIBRARY_TYPE LIBRARY_VALUE NAME\n";

	/**
	 * The command execution method, implemented by derived command classes
	 * @param interp the Tcl interpreter
	 * @param objv array of TclObjects with the command parameters
	 * @throws TclException
	 */
	@Override
	protected final void cmd(Interp interp, TclObject[] objv) throws TclException
	{
		if (objv.length == 4)
		{
			// Usage: delete CHILD -under HANDLE
			if (!"-under".equalsIgnoreCase(objv[2].toString()))
			{
				throw TclUtil.InvalidArguments(USAGE);
			}

			String typeName = objv[1].toString();
	
			// Same join-and-split as the create command: handle "a.b" with child "Tc" gives parent
			// "a.b" and simple name "Tc".
			String parent = objv[3].toString() + "." + typeName;

			String simpleName = typeName;
			// FIXME: What if parent has a "." in it, like a relative DDN, "."?  We need a better way
			int pos = parent.lastIndexOf(".");
			if (pos > 0) {
				simpleName = parent.substring(pos+1);
				parent = parent.substring(0, pos);
			}
			ArrayList<Object> handle = TclUtil.Parse(parent);
			if (handle == null || handle.size() <= 0)
			{
				throw TclUtil.InvalidHandle(objv[1]);
			}
			
			TclUtil.DisplayTrace(handle);
			TclAccess tcc = TclUtil.GetHandle(handle);
			if (tcc == null)
			{
				throw TclUtil.InvalidHandle(objv[1]);
			}

			TclUtil.Log(TclUtil.LOG_INFO, "Deleting: " + simpleName);
			AttributeKey key = new AttributeKey();
			// The simple name is parsed into an AttributeKey, which is what the parent's
			// deleteChild uses to identify the child.
			TclUtil.ParseObject(simpleName, key);
			tcc.deleteChild(key);
			interp.setResult("");
			return;
		}

		if (objv.length >= 5)
		{
			RepositoryItemInfo itemInfo;
			// Matching is case-insensitive, and each accepted word selects one repository item
			// type.
			String libType = objv[1].toString().toLowerCase();
			if ("testsession".equals(libType)) {
				itemInfo = new RepositoryItemInfo(RepositoryClient.TYPE_SESSION);
			}
			else if ("testcase".equals(libType)) {
				itemInfo = new RepositoryItemInfo(RepositoryClient.TYPE_TEST_CASE);
			}
			else if ("dmf".equals(libType)) {
				itemInfo = new RepositoryItemInfo(RepositoryClient.TYPE_DMF);
			}
			else if ("messageeditor".equals(libType)) {
				itemInfo = new RepositoryItemInfo(RepositoryClient.TYPE_MSG_EDITOR);
			}
			else {
				throw TclUtil.InvalidArguments(USAGE);
			}
			
			// The library is found from the words starting at index 2, LIBRARY_TYPE and
			// LIBRARY_VALUE in the usage. A null result stops the command before any request is
			// sent.
			LibraryInfo library = findLibrary(objv, 2);
			if (library == null) {
				throw TclUtil.InvalidArguments("No Library Specified,\n" + USAGE);
			}
			
			// The library id is carried in the item's uid, and the item name is the fifth word.
			itemInfo.setUid(library.getId());
			itemInfo.setName(objv[4].toString());
			
			boolean force = false;
			// The optional sixth word must be exactly "forced", in lower case. For example,
			// "delete Dmf T V name forced" lets the action bypass the Basic Library check.
			if (objv.length > 5 && "forced".equals(objv[5].toString()))
			{
				force = true;
			}
			
			DeleteLibraryItemAction action = new DeleteLibraryItemAction(itemInfo, force);

			// A null result means success. Any message is raised as a Tcl error.
			String resultMsg = action.delete();
			if (resultMsg == null) 
			{
				interp.setResult("");
				ActionLog.log("delete: OK");
			}
			else
			{
				throw new TclException(interp, resultMsg);
			}
			return;
		}
		
		throw TclUtil.InvalidArguments(USAGE);
	}
}
