/*
 * Tcl command that returns the client action log text and, when an output path is given, also
 * writes that log followed by the client's real-time logs to a file. cmd accepts two or three argv
 * entries. The third entry, when present, is the output path. Any I/O failure while writing is
 * logged with its stack trace and raised as a Tcl error. getHelp returns the usage text.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ActionLog;
import com.sseworks.sp.common.AppLog;
import com.sseworks.sp.common.TclUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

/**
 * 
 * DumpClientLog -- Dump client-side action log as well as the client real-time logs (optionally writing to file)
 */
class DumpClientLog extends BaseCommand
{
    public static final String USAGE_DUMP_LOG = 
            "--Returns the Client Action Logs and optionally writes them to file" + "\n\n" +
                    "Usage: perform DumpClientLog < OUTPUTFILE_PATHNAME >" + "\n" +
                    "Example: ls::perform DumpClientLog C:/tmp/clientlog.txt" + "\n";
    
    DumpClientLog()
    {
        this.requiresLogin = false;
    }
    @Override
    protected void cmd(Interp ip, TclObject[] argv) throws TclException
    {
        // Two entries (for example "perform DumpClientLog") only return the log. A third entry is
        // the file path, and any other count is a usage error.
        if (argv.length < 2 || (argv.length > 3))
        {
            throw TclUtil.InvalidArguments(USAGE_DUMP_LOG);
        }
        if (argv.length == 2)
        {
            AppLog.getInstance().log("Dumping Client Log");
            ip.setResult(ActionLog.getText());
        }
        else
        {
            AppLog.getInstance().log("Dumping Client Log To File");
            FileWriter writer = null;
            File f = new File(argv[2].toString());
            // The result of delete is ignored. FileWriter(File) truncates an existing file anyway,
            // so the write always starts from an empty file.
            f.delete();
            try
            {
                writer = new FileWriter(f);
                writer.write(ActionLog.getText());
// Additional Debug Info
                writer.write("\nReal-Time Logs:\n");
                writer.write(Client.GetInstance().getRTLogs());
                writer.flush();
                // This log line is added before the text is read back, so the Tcl result ends with
                // "Client Log Dumped To File" while the file written above does not contain it.
                ActionLog.log("Client Log Dumped To File");
                ip.setResult(ActionLog.getText());
            }
            catch (IOException e)
            {
                // The full stack trace goes to the application log, and the caller gets only the
                // exception text inside a Tcl error.
                AppLog.getInstance().log(AppLog.getStackTrace(e));
                throw TclUtil.GenericException("Unable to save client log to file: " + e);
            }
            finally
            {
                // Close errors are ignored. Success or failure was already decided by the writes
                // and the flush above.
                if (writer != null)
                {
                    try
                    {
                        writer.close();
                    }
                    catch (IOException e)
                    {
                    }
                }                
            }
        }
    }


    /**
     * Sets the usage text as the interpreter result and returns true.
     */
    @Override
    public boolean getHelp(Interp ip, int deltaLevels, TclObject[] argv)
    {
        ip.setResult(USAGE_DUMP_LOG);
        return true;
    }

}
