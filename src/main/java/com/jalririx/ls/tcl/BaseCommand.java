/*
 * Template for Tcl commands: cmdProc logs the call, clears the result, enforces login, delegates
 * to the subclass's cmd and then normalises the outcome. On success it sets the error code to
 * NONE, and when ApiOptions holds a default success string it fills an empty result with that
 * string. On failure it logs and either rethrows with completion code 1, or, when ApiOptions
 * suppresses Tcl errors, records error code -1 plus error info and returns normally so the script
 * continues. findLibrary is a shared helper that turns a library option and the value after it
 * into a LibraryInfo through Client.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ActionLog;
import com.sseworks.sp.common.AppLog;
import com.sseworks.sp.common.TclUtil;
import com.sseworks.sp.product.coast.comm.xml.system.LibraryInfo;

import tcl.lang.Command;
import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclInteger;
import tcl.lang.TclObject;
import tcl.lang.TclString;

abstract class BaseCommand implements Command
{
	/**
	 * Subclasses set this to false for commands that must work before a connection exists.
	 */
	protected boolean requiresLogin = true;
	/**
	 * Subclasses clear this when an empty result is meaningful and must not be replaced by the
	 * default success string.
	 */
	protected boolean returnsDefaultSuccess = true;
	
	public void cmdProc(Interp interp, TclObject[] objv) throws TclException 
	{
		ActionLog.log("Executing: " + TclUtil.ToBrief(objv));
        // Clearing first means an empty result after cmd shows the subclass set nothing, which is
        // the condition for substituting the default success string.
        interp.setResult(TclString.newInstance(""));

		if (requiresLogin && (Client.GetInstance() == null || !Client.GetInstance().isConnected()))
		{
			ActionLog.log("Failed: Must be logged in");
			// In suppressed mode the failure is only recorded in the error code and error info,
			// and cmdProc returns without throwing.
			if (ApiOptions.GetInstance().isSuppressingTclExceptions())
			{
				interp.setErrorCode(TclInteger.newInstance(-1));
				interp.addErrorInfo("Not Logged in");
				interp.addErrorInfo("\n   while executing\n");
				interp.addErrorInfo(TclUtil.ToBrief(objv));
				return;
			}
			interp.setErrorCode(TclInteger.newInstance(1));
			throw new TclException(interp, "Not Logged In", 1);
		}

		try
		{
			cmd(interp, objv);
	    	interp.setErrorCode(TclString.newInstance("NONE"));
			String defaultSuccessString = ApiOptions.GetInstance().getDefaultSuccessString();

			if (defaultSuccessString.length() > 0 && returnsDefaultSuccess)
			{
	            if (interp.getResult() == null || interp.getResult().toString().length() == 0)
				{
					interp.setResult(defaultSuccessString);
				}
			}
			ActionLog.log("Returned OK");
		}
	    catch(TclException ex)
	    {
			ActionLog.log("Failed: " + ex.toString());
			// At debug level or below, the full stack trace is logged; otherwise only the
			// exception text is logged.
			if (TclUtil.GetLevel() <= TclUtil.LOG_DEBUG)
			{
				TclUtil.Log(TclUtil.LOG_DEBUG, AppLog.getStackTrace(ex));
			}
			else
			{
				TclUtil.Log(TclUtil.LOG_ERROR, ex.toString());
			}
			if (ApiOptions.GetInstance().isSuppressingTclExceptions())
			{
				interp.setErrorCode(TclInteger.newInstance(-1));
				interp.addErrorInfo(ex.getMessage());
				interp.addErrorInfo("\n   while executing\n");
				interp.addErrorInfo(TclUtil.ToBrief(objv));
				return;
			}
			// Completion code 1 is Tcl's error code, so the interpreter unwinds the script as an
			// error.
			ex.setCompletionCode(1);
			interp.setErrorCode(TclInteger.newInstance(1));
			throw ex;
	    }
		catch(Throwable ex)
		{
			ActionLog.log("Failed: " + ex.toString());
			TclUtil.Log(TclUtil.LOG_ERROR, ex.toString());
			TclUtil.Log(TclUtil.LOG_DEBUG, AppLog.getStackTrace(ex));
			if (ApiOptions.GetInstance().isSuppressingTclExceptions())
			{
				interp.setErrorCode(TclInteger.newInstance(-1));
				interp.addErrorInfo(ex.getMessage());
				interp.addErrorInfo("\n   while executing\n");
				interp.addErrorInfo(TclUtil.ToBrief(objv));
				return;
			}
			interp.setErrorCode(TclInteger.newInstance(1));
			throw new TclException(interp, ex.toString(), 1);
		}
	}

	/**
	 * Subclasses do the work here, setting the interpreter result and throwing TclException on bad
	 * input.
	 */
	abstract void cmd(Interp interp, TclObject[] argv) throws TclException;
	
	/**
	 * By default no help is offered; commands with help text override this.
	 */
	public boolean getHelp(Interp interp, int level, TclObject[] objv) 
	{
		return false;
	}

	// Helpers

	// Resolves the library named by the option at optionIndex and its value; null if the option is not a library option
	static final LibraryInfo findLibrary(TclObject[] objv, int optionIndex) throws TclException
	{
		// The value at optionIndex + 1 is read before the option is checked, so callers must
		// ensure a value follows even for non-library options.
		String value = objv[optionIndex + 1].toString();
		String option = objv[optionIndex].toString();

		if (option.equalsIgnoreCase("-libraryid"))
		{
			try
			{
				// For "-libraryid 12" this looks up id 12. A value such as "abc" fails parsing and
				// gets the must-be-integer message.
				LibraryInfo library = Client.GetInstance().findLibraryById(Integer.parseInt(value));
				if (library == null)
					throw TclUtil.InvalidArguments("Library ID Not Found");
				return library;
			}
			catch (TclException ex)
			{
				// Rethrown unchanged so that the not-found message is not replaced by the generic
				// message of the last catch.
				throw ex;
			}
			catch (NumberFormatException ex)
			{
				throw TclUtil.InvalidArguments("Invalid Library ID, must be integer\n");
			}
			catch (Exception ex)
			{
				throw TclUtil.InvalidArguments("Invalid LibraryId\n");
			}
		}
		else if (option.equalsIgnoreCase("-systemLibraryName"))
		{
			LibraryInfo library = Client.GetInstance().findSystemLibrary(value);
			if (library != null)
			{
				return library;
			}
			throw TclUtil.InvalidArguments("System Library Not Found\n");
		}
		else if (option.equalsIgnoreCase("-customlibraryname"))
		{
			LibraryInfo library = Client.GetInstance().findCustomLibrary(value);
			if (library != null)
			{
				return library;
			}
			throw TclUtil.InvalidArguments("Custom Library Not Found\n");
		}
		else if (option.equalsIgnoreCase("-userLibraryName"))
		{
			LibraryInfo library = Client.GetInstance().findUserLibrary(value);
			if (library != null)
			{
				return library;
			}
			throw TclUtil.InvalidArguments("User Library Not Found\n");
		}
		// Null tells the caller the option is not a library selector, so it can try its own
		// options.
		return null;
	}
}
