/*
 * Implements the Tcl help command, which always writes its answer into the interpreter result.
 * With no argument it returns USAGE. With exactly a handle starting with "java0x" and a parameter
 * name, it maps the parameter to a help page URL on the connected server, using a cross-reference
 * file fetched over HTTP on first use and cached in a static map. Any other call looks up the
 * first argument in a static table of per-command help providers: some return fixed text, others
 * delegate to that command's own getHelp.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ServerInfo;
import com.sseworks.sp.common.TclAccess;
import com.sseworks.sp.common.TclUtil;
import com.sseworks.sp.product.coast.comm.xml.system.ScriptInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

public final class HelpCommand extends BaseCommand 
{
	/**
	 * Callback for one help topic; argv is the whole Tcl argument array and next is the index of
	 * the first word after the topic name, which delegating providers use to read sub-topics.
	 */
	private static interface CommandHelp
	{
		public void getHelp(Interp interp, TclObject[] argv, int next);		
	}
		
	/**
	 * Help provider that ignores the arguments and always returns the same stored text.
	 */
	private static class BasicHelp implements CommandHelp
	{
		private String message;
		BasicHelp(String msg) { message = msg; }

		@Override public void getHelp(Interp interp, TclObject[] argv, int next)
		{
			interp.setResult(message);
		}
	}

	/**
	 * Maps a parameter name prefix (the text before its first underscore) to a help path. It stays
	 * null until a load succeeds, so a failed download is retried on the next parameter lookup;
	 * after a success it is kept for the life of the class.
	 */
	private static HashMap<String, String> tcParamTopics = null;
	
	/**
	 * Returned for a bare "help", after an unknown topic, and as the "help" topic's own text.
	 */
	public static final String USAGE = "Usage:  ls::help commands\n" +
										"        ls::help <COMMAND>\n" +
                                        "        ls::help TEST_CASE_HANDLE TC_PARAMETER_NAME\n";
	public static final String USAGE_LOG = (
			"--Writes the message to the log file and/or stdout, based on ApiOptions\n\n" +
			"Usage: log [ LOG_LEVEL ] MSG\n" +
			"LOG_LEVEL:  optional integer, defaults to 6 ($ls::LOG_IMPORTANT)\n" +
			"            use $ls::LOG_DEBUG thru $ls::LOG_SILENT, see user guide\n");

	public static final String USAGE_LOGIN = (
			"--Login to the Landslide Manager (TAS).\n\n" +
			"Usage: login  LANDSLIDE_MANAGER_IP  USERNAME  PASSWORD\n"); 

	public static final String USAGE_LOGOUT = (
			"--Logout from the Landslide Manager (TAS).\n\n" +
			"Usage: logout\n"); 

	public static final String USAGE_SLEEP = (
			"--Suspends Tcl execution, background Java execution continues.\n\n" +
			"Usage: sleep SECONDS\n"); 
	
    public static final String USAGE_PARAM = (
            "Usage:  ls::help TEST_CASE_HANDLE TC_PARAMETER_NAME\n");
    
	/**
	 * Returned for the "commands" topic; it is a fixed list and is not built from the keys of
	 * commandHelp.
	 */
	public static final String USAGE_COMMANDS =
			"config: -Sets or modifies the value of an attribute\n" +
			"create: -Creates an object\n" + 
			"delete: -Deletes/removes a child object from a parent\n" + 
			"deregister: -Deregisters the callback for an event\n" +
			"disconnect: -Disconnects from a running test session\n" + 
			"get: -Retrieves the value of an attribute or attributes\n" +
			"help: -This message\n" +
			"log: -Writes a message to the set log file or stdout\n" +
			"login: -Establishes a connection with a Landslide TAS \n" +
			"logout: -Disconnects from the Landslide TAS \n" +
			"perform: -Invokes an operation\n" +
			"query: -Queries information from an object\n" + 
			"reconnect: -Reconnects to a running test session\n" +
			"retrieve: -Retrieves an object from the TAS\n" +
			"register: -Registers a callback for an event\n" +
			"save: -Saves an object to the TAS\n" +
			"sleep: -Suspends application execution";
	
	public HelpCommand()
	{
		// Help must work before login; only the TC parameter branch checks the connection itself.
		requiresLogin = false;
	}
	
	/**
	 * Keyed by the exact, case-sensitive word typed after help; it is filled once in the static
	 * block below and only read afterwards.
	 */
	final private static HashMap<String, CommandHelp> commandHelp = new HashMap<String, CommandHelp>();
	static
	{
		commandHelp.put("commands", new CommandHelp()
		{
			public void getHelp(Interp interp, TclObject[] argv, int next)
			{ interp.setResult(USAGE_COMMANDS); }});
		
		// Delegating entries pass next=2, so for "ls::help get X" the get command sees X at
		// argv[2].
		commandHelp.put("get", new CommandHelp()
		{ public void getHelp(Interp interp, TclObject[] argv, int next)
		{ GetCommand.getHelp(interp, argv, next); }});
		
		commandHelp.put("perform", new CommandHelp()
		{ public void getHelp(Interp interp, TclObject[] argv, int next)
		{ PerformCommand.getHelp(interp, argv, next); }});
	
		commandHelp.put("config", new CommandHelp()
		{ public void getHelp(Interp interp, TclObject[] argv, int next)
		{ interp.setResult("Usage: config HANDLE [[ ATTRIBUTE VALUE] <...>]"); }});
		
		commandHelp.put("retrieve", new CommandHelp()
		{ public void getHelp(Interp interp, TclObject[] argv, int next)
		{ RetrieveCommand.getHelp(interp, argv, next); }});
		
		commandHelp.put("save", new CommandHelp()
		{ public void getHelp(Interp interp, TclObject[] argv, int next)
		{ interp.setResult("--Saves an object to the TAS\n\nUsage: save [ TEST_SESSION_HANDLE | TEST_CASE_HANDLE | DMF_HANDLE | MESSAGE_EDITOR_HANDLE ] < -overwrite >"); }});
	
		commandHelp.put("help", new BasicHelp(USAGE));
		
		commandHelp.put("create", new CommandHelp()
		{ public void getHelp(Interp interp, TclObject[] argv, int next)
		{ interp.setResult("-- Creates an object\n\nUsage: create TYPE -under HANDLE <[ ATTRIBUTE VALUE] <...>>\n       create TOP_LEVEL_TYPE <[ ATTRIBUTE VALUE] <...>>\n       create [ TC_PARAMETER_NAME | -TC_PARAMETER_CLASS-TC_PARAMETER_NAME ] \\\n               -under PARAMETERS_HANDLE <[ ATTRIBUTE VALUE] <...>>"); }});
		
		commandHelp.put("query", new CommandHelp()
		{ public void getHelp(Interp interp, TclObject[] argv, int next)
		{ QueryCommand.getHelp(interp, argv, next); }});
		
		commandHelp.put("disconnect", new CommandHelp()
		{ public void getHelp(Interp interp, TclObject[] argv, int next)
		{ DisconnectCommand.getHelp(interp, argv, next); }});
	
		commandHelp.put("delete", new CommandHelp()
		{ public void getHelp(Interp interp, TclObject[] argv, int next)
		{ interp.setResult("-- Deletes a child object from a parent or an item from the TAS\n\nUsage: delete CHILD -under HANDLE\n       delete CHILD -under DDN_PATH\n       delete [ TestSession | TestCase | Dmf | MessageEditor ] LIBRARY_TYPE LIBRARY_VALUE NAME\n"); }});
		
		commandHelp.put("reconnect", new CommandHelp()
		{ public void getHelp(Interp interp, TclObject[] argv, int next)
		{ ReconnectCommand.getHelp(interp, argv, next); }});
		
		commandHelp.put("register", new CommandHelp()
		{ public void getHelp(Interp interp, TclObject[] argv, int next)
		{ RegisterCommand.getHelp(interp, argv, next); }});
		
		commandHelp.put("deregister", new CommandHelp()
		{ public void getHelp(Interp interp, TclObject[] argv, int next)
		{ DeRegisterCommand.getHelp(interp, argv, next); }});
		
		commandHelp.put("log", new CommandHelp()
		{ public void getHelp(Interp interp, TclObject[] argv, int next)
		{ interp.setResult(USAGE_LOG); }});
		
		commandHelp.put("login", new CommandHelp()
		{ public void getHelp(Interp interp, TclObject[] argv, int next)
		{ interp.setResult(USAGE_LOGIN); }});
		
		commandHelp.put("logout", new CommandHelp()
		{ public void getHelp(Interp interp, TclObject[] argv, int next)
		{ interp.setResult(USAGE_LOGOUT); }});
		
		commandHelp.put("sleep", new CommandHelp()
		{ public void getHelp(Interp interp, TclObject[] argv, int next)
		{ interp.setResult(USAGE_SLEEP); }});
	}	
	
	@Override
	final protected void cmd(Interp interp, TclObject[] argv) throws TclException
    {
		// argv[0] is the command word itself, so a length of 1 means no topic was given.
		if (argv.length < 2)
		{
		    interp.setResult(USAGE);
		    return;
		}

		// Only the three-word form with a "java0x" handle takes the parameter path; a three-word
		// call like "ls::help get X" falls through to the topic table.
		if (argv.length == 3 && argv[1].toString().startsWith("java0x"))
		{
	        TclAccess toa;
	        try {
	            // A handle that cannot be resolved is reported as a bad argument with the
	            // parameter usage, rather than letting the lookup exception escape.
	            toa = TclUtil.GetHandle(argv[1].toString());
	        } catch (TclException ex) {
	            throw TclUtil.InvalidArguments("Invalid TEST_CASE_HANDLE\n" + USAGE_PARAM);
	        }
	        
	        // Only ScriptInfo handles can carry TC parameters; any other handle type gets the same
	        // invalid-handle error.
	        if (toa instanceof ScriptInfo)
	        {
                if (!Client.GetInstance().isConnected())
                    throw TclUtil.GenericException("Must be logged in to query TC parameter help");

                // Loads the cross-reference file on first use; if loadXrefLines returns null the
                // map stays null and the else branch below reports the file as not installed.
                if (tcParamTopics == null)
	            {
	                ArrayList<String> lines = loadXrefLines();
	                if (lines != null)
	                {
	                    tcParamTopics = new HashMap<String, String>();
	                    for (int i = 0; i < lines.size(); ++i)
	                    {
	                        String line = lines.get(i);
	                        // Only lines with exactly two comma fields are kept. For example
	                        // "Foo_Bar,../x/y.htm" stores key "Foo" with value "/x/y.htm". A later
	                        // line with the same prefix overwrites the earlier one.
	                        String[] values = line.split(",");
	                        if (values.length == 2)
	                        {
	                            int s = values[0].indexOf("_");
	                            // s > 0 means a name that starts with an underscore keeps its full
	                            // text as the key.
	                            if (s > 0)
	                                values[0] = values[0].substring(0, s);
	                            // Dropping the leading ".." leaves a path that can be appended
	                            // directly after "/help".
	                            if (values[1].startsWith(".."))
	                                values[1] = values[1].substring(2);
	                            tcParamTopics.put(values[0], values[1]);
	                        }
	                    }
	                }
	            }

                if (tcParamTopics != null)
                {
                    String paramname = argv[2].toString();
                    // The query name is cut at its first underscore the same way as the stored
                    // keys, so "Foo_1" and "Foo_2" both look up "Foo".
                    int s = paramname.indexOf("_");
                    if (s > 0)
                        paramname = paramname.substring(0, s);
                    String topic = tcParamTopics.get(paramname);
                    // An empty topic path is treated the same as a missing one.
                    if (topic != null && topic.length() > 0)
                    {
                        String serverAddress = ServerInfo.getInstance().getAddress();
                        interp.setResult("http://" + serverAddress + "/help" + topic);
                    }
                    else
                    {
                        throw TclUtil.GenericException("No help topic found for TC parameter " + argv[2].toString());
                    }
                }
                else
                {
                    throw TclUtil.GenericException("TC Parameter Help topic file not installed");
                }
	        }
	        else
	        {
                throw TclUtil.InvalidArguments("Invalid TEST_CASE_HANDLE\n" + USAGE_PARAM);
	        }
		}
		else
		{
		    // An unknown topic sets a message as the result rather than throwing, so the Tcl call
		    // still succeeds.
		    String key = argv[1].toString();
		    CommandHelp h;
		    if ( (h = commandHelp.get(key)) != null) { h.getHelp(interp, argv, 2); }
		    else
		    {
		        interp.setResult("Unknown command, help not found\n" + USAGE);
		    }
		}
    }

    /**
     * Fetches /help/tcl_xref.txt from the current server with a plain HTTP GET and a 10 second
     * read timeout. It returns every line in order, or null after logging a malformed URL,
     * protocol or I/O error. The finally block disconnects on both the success and the failure
     * paths.
     */
    private static ArrayList<String> loadXrefLines()
    {
        String serverAddress = ServerInfo.getInstance().getAddress();
        HttpURLConnection conn = null;
        ArrayList<String> lines = new ArrayList<String>();
        try 
        {
            TclUtil.Log(TclUtil.LOG_DEBUG, "requesting: http://" + serverAddress + "/help/tcl_xref.txt");
            URL url = new URL("http://" + serverAddress + "/help/tcl_xref.txt");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setDoOutput(true);
            conn.setReadTimeout(10000);
            conn.connect();

            // InputStreamReader without a charset decodes with the platform default encoding.
            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            while ((line = rd.readLine()) != null)
            {
                lines.add(line);
            }
            return lines;
        }
        catch (MalformedURLException ex)
        {
            TclUtil.Log(ex.toString());
            return null;
        }            
        catch (ProtocolException ex)
        {
            TclUtil.Log(ex.toString());
            return null;
        }            
        catch (IOException ex)
        {
            TclUtil.Log(ex.toString());
            return null;
        }            
        finally
        {
            if (conn != null)
                conn.disconnect();
        }
    }
}
