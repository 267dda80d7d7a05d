/*
 * Implements the Tcl save command. It resolves a handle to an object, picks a save action by the
 * object's type and turns that action's error string into a TclException; an optional third
 * argument turns on overwrite.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ActionLog;
import com.sseworks.sp.common.AppLog;
import com.sseworks.sp.common.TclAccess;
import com.sseworks.sp.common.TclUtil;
import com.sseworks.sp.product.coast.comm.msgeditor.MessageEditorData;
import com.sseworks.sp.product.coast.comm.tcprofile.DmfData;
import com.sseworks.sp.product.coast.comm.xml.system.ScriptInfo;

import java.util.List;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

public final class SaveCommand extends BaseCommand
{
	public static final String USAGE = "" +
			"--Saves an object to the TAS" + "\n\n" +
			"Usage: save [ TEST_SESSION_HANDLE | TEST_CASE_HANDLE | DMF_HANDLE | MESSAGE_EDITOR_HANDLE ] < -overwrite >";
	
	/**
	 * args[1] is the handle and args[2] the optional flag; fewer than two arguments fails with the
	 * usage text.
	 */
	@Override
	protected final void cmd(Interp interp, TclObject[] args) throws TclException
	{
		if (args.length < 2)
		{
			throw TclUtil.InvalidArguments(USAGE);
		}

		boolean overwrite = false;
		if (args.length > 2)
		{
			String ow = args[2].toString().toLowerCase();
			// Any third argument ending in "verwrite" in any case turns overwrite on, e.g.
			// "-overwrite" or "-Overwrite"; anything else leaves it off.
			overwrite = ow.endsWith("verwrite");
		}
		
		List handleParts = TclUtil.Parse(args[1].toString());

		if (handleParts == null || handleParts.size() <= 0)
		{
			throw TclUtil.InvalidHandle(args[1]);
		}

		TclUtil.DisplayTrace(handleParts);

		TclAccess ta = TclUtil.GetHandle(handleParts);

		if (ta == null)
		{
			throw TclUtil.InvalidHandle(args[1]);
		}
		
		String err = null;
		try
		{
			// Each branch treats a null result from save() as success and sets an empty
			// interpreter result.
			if (ta instanceof TestSession)
			{
				SaveTestSessionAction save = new SaveTestSessionAction((TestSession)ta, overwrite);
				if ((err = save.save()) != null)
				{
					throw new TclException(interp, err);
				}
				interp.setResult("");
				ActionLog.log("save: OK");
			}
			else if (ta instanceof ScriptInfo)
			{
				SaveTestCaseAction save = new SaveTestCaseAction((ScriptInfo)ta, overwrite);
				if ((err = save.save()) != null)
				{
					throw new TclException(interp, err);
				}
				interp.setResult("");
				ActionLog.log("save: OK");
			}
			else if (ta instanceof DmfData)
			{
				SaveDmfAction save = new SaveDmfAction((DmfData) ta, overwrite);
				if ((err = save.save()) != null)
				{
					throw new TclException(interp, err);
				}
				interp.setResult("");
				ActionLog.log("save: OK");
			}
			else if (ta instanceof MessageEditorData)
			{
				SaveMsgEditorAction save = new SaveMsgEditorAction((MessageEditorData)ta, overwrite);
				if ((err = save.save()) != null)
				{
					throw new TclException(interp, err);
				}
				interp.setResult("");
				ActionLog.log("save: OK");
			}
			else
			{
				err = "Unsupported Handle";
				throw new TclException(interp, err);
			}
		}
		catch (TclException te)
		{
			// TclExceptions from the branches pass through unchanged so their message reaches the
			// caller; other exceptions are logged with their stack trace and replaced by a generic
			// message.
			throw te;
		}
		catch (Exception e)
		{
			TclUtil.Log("Exception : " + AppLog.getStackTrace(e));
			err = "Exception occurred";
			throw new TclException(interp, err);
		}
	}
}
