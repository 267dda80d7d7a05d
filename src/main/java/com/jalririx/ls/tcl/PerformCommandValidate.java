/*
 * Implements the Tcl "perform Validate" command. argv[1] must be "validate". The option/value
 * pairs from argv[2] onward are then scanned, and only the first recognized option (-Dmf,
 * -MessageEditor or -me, -TestSession) is acted on. Its handle is resolved with TclUtil.GetObject
 * and type-checked. For DMF and message-editor handles the result is the validator's error text or
 * "Valid". For test sessions it is "Valid", "Warnings" or "Invalid". Bad handles raise Tcl errors.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ActionLog;
import com.sseworks.sp.common.TclUtil;
import com.sseworks.sp.product.coast.comm.msgeditor.MessageEditorData;
import com.sseworks.sp.product.coast.comm.tcprofile.DmfData;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

class PerformCommandValidate extends BaseCommand {
	public static final String USAGE_VALIDATE = "--Validates a dmf or test session is ready to run and/or save\n\n" 
													+ "Usage: perform Validate [ -TestSession TEST_SESSION_HANDLE | -Dmf DMF_HANDLE | -MessageEditor ME_HANDLE ]\n";
	
	@Override
	protected void cmd(Interp interp, TclObject[] argv) throws TclException {
		if (argv.length < 3) {
			throw TclUtil.InvalidArguments(USAGE_VALIDATE);
		}

		String command;
		if ((command = argv[1].toString().toLowerCase()).equals("validate")) {
			String USAGE = USAGE_VALIDATE;

			// The index advances by one, not two, so an unrecognized word is skipped and the next
			// word can be read as an option. For example, "perform validate foo -dmf h" skips
			// "foo" at i=2 and handles "-dmf h" at i=3. The bound i+1 < argv.length means a
			// trailing option with no value is never examined.
			for (int i = 2; i + 1 < argv.length; i++) {
				String value = argv[i + 1].toString();
				String option = argv[i].toString().toLowerCase();

				if (option.equals("-dmf")) {
					Object obj;
					if ((obj = (TclUtil.GetObject(value))) instanceof DmfData) {
						DmfData dmfData = (DmfData) obj;
						DmfValidator validator = new DmfValidator(dmfData);
						String error;
						// A null from the validator means valid. Otherwise the error text becomes
						// the command result rather than an exception.
						if ((error = validator.validate()) != null) {
							interp.setResult(error.toString());
						} else {
							interp.setResult("Valid");
						}
					} else {
						ActionLog.log("invalid DMF_HANDLE");
						throw new TclException(interp, "Invalid DMF_HANDLE, " 
								+ USAGE);
					}
				} else if (option.equals("-messageeditor") || option.equals("-me")) {
					Object meRef;
					if ((meRef = (TclUtil.GetObject(value))) instanceof MessageEditorData) {
						MessageEditorData obj = (MessageEditorData) meRef;
						String error;
						if ((error = obj.validate()) != null) {
							interp.setResult(error.toString());
						} else {
							interp.setResult("Valid");
						}
					} else {
						ActionLog.log("invalid MESSAGE_EDITOR_HANDLE");
						throw new TclException(interp, 
								"Invalid MESSAGE_EDITOR_HANDLE, " + USAGE);
					}
				} else if (option.equals("-testsession")) {
					Object sessionRef;
					if ((sessionRef = (TclUtil.GetObject(value))) instanceof TestSession) {
						TestSession session = (TestSession) sessionRef;
						boolean hasErrors;
						// The session counts as failing only when findErrors() returns true and
						// the hasErrors field is set. Otherwise it starts as "Valid" and is
						// downgraded to "Warnings" if any per-test-case cell is non-empty or the
						// session-level error list has entries.
						if (!(hasErrors = session.findErrors() && session.hasErrors)) {
							interp.setResult("Valid");

							String[][] errs = session.errorsByTestCase;

							int rowCount = errs.length;
							for (int row = 0; row < rowCount; row++) {
								String[] cells = errs[row];
								int cellCount = cells.length;
								for (int cell = 0; cell < cellCount; cell++) {
									String error;
									if ((error = cells[cell]) != null
											&& error.length() > 0) {
										interp.setResult("Warnings");
									}
								}
							}

							if (session.errors.size() > 0) {
								interp.setResult("Warnings");
							}
						} else {
							interp.setResult("Invalid");
						}
					} else {
						ActionLog.log("invalid TEST_SESION_HANDLE");
						throw new TclException(interp, 
								"Invalid TEST_SESSION_HANDLE, " + USAGE);
					}
				} else {
					// Unrecognized option, move on to the next argument
					continue;
				}

				// Reached only after a recognized option has set the result, so any options after
				// the first recognized one are ignored.
				ActionLog.log("perform: OK");
				return;
			}

			// Reached when the scan found no recognized option with a value.
			ActionLog.log("invalid Arguments");
			throw TclUtil.InvalidArguments(USAGE);
		} else {
			ActionLog.log("invalid command");
			throw new TclException(interp, "Invalid command, " + USAGE_VALIDATE);
		}
	}

	@Override
	public boolean getHelp(Interp interp, int argc, TclObject[] argv) {
		interp.setResult(USAGE_VALIDATE);
		return true;
	}
}
