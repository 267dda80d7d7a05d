/*
 * Implements the Tcl "reconnect" command. With no further arguments it lists the tests the server
 * reports as disconnected, as a Tcl list of key/value lists. With "-RunId N" it reconnects to that
 * run, marks the returned TestSession connected, and returns it wrapped as a Java reflect object.
 * Any other argument count raises an invalid-arguments error.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.common.TclUtil;

import tcl.lang.Interp;
import tcl.pkg.java.ReflectObject;
import tcl.lang.TclException;
import tcl.lang.TclObject;

public final class ReconnectCommand extends BaseCommand {
  public static final String USAGE = "Usage: reconnect [ -RunId RUN_ID | <NOTHING> ]";
  
    @Override
    protected final void cmd(Interp interp, TclObject[] argv) throws TclException {
      
      if (argv.length <= 0) {
        throw TclUtil.InvalidArguments(USAGE);
      }
      
      // Each listed row gives RunId, Test, StartTime and UsedTestServers. Test is the
      // SessionModel's toString. If the query fails, its error is raised.
      if (argv.length == 1) {
        ReconnectToTestAction test = new ReconnectToTestAction();
        Object[][] disconnected;
        if ((disconnected = test.queryDisconnectedTests()) != null) {
          TclUtil tcl = new TclUtil();
          for(int i = 0; i < disconnected.length; ++i) {
            TclUtil item = new TclUtil();
            item.add("RunId", disconnected[i][0].toString());
            item.add("Test", disconnected[i][1].toString());
            item.add("StartTime", disconnected[i][2].toString());
            item.add("UsedTestServers", disconnected[i][3].toString());
            tcl.add(item.getList());
          }
          interp.setResult(tcl.getList());
        } else {
          throw TclUtil.GenericException(test.getError());
        }
        return;
      } else if (argv.length == 3) {
        String runIdStr = argv[2].toString();
        String option = argv[1].toString().toLowerCase();
        
        if(option.equals("-runid")) {
          int runId;
          // The TclException thrown inside this try when reconnect returns null is also caught by
          // the general Exception handler below. Callers therefore see its text after "Exception
          // occurred: ".
          try {
            runId = Integer.parseInt(runIdStr);
            ReconnectToTestAction test = new ReconnectToTestAction();
            TestSession reconnected;
            if ((reconnected = test.reconnect(runId)) != null) {
              reconnected.connected = true;
              interp.setResult(ReflectObject.newInstance(interp, TestSession.class, reconnected));
            } else {
              throw new TclException(interp, "Unable to reconnect to test");
            }
          } catch (NumberFormatException ex) {
            throw new TclException(interp, "Invalid RUN_ID: " + runIdStr);
          } catch(Exception e) {
            throw new TclException(interp, "Exception occurred: " + e);
          }
        } else {
          throw TclUtil.InvalidArguments(USAGE);
        }
      } else {
        throw TclUtil.InvalidArguments(USAGE);
      }
    }
    
    /**
     * A static helper with its own signature that only puts the usage text in the result.
     */
    public static void getHelp(Interp interp, TclObject[] objv, int objc) {
      interp.setResult(USAGE);
    }
  
}
