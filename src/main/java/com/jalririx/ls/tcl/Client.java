/*
 * Wraps a single server login for Tcl scripts and exposes its state as the Tcl object "Client".
 * login validates its arguments and opens a ClientConnection. processLoginResponse then installs
 * listeners, parses system information, exchanges product information and builds the warnings
 * text. After a successful login, the connection's log listener fills rtLogs with the most recent
 * 250 server log lines, and handleNotificationMessage applies server notifications. The library
 * finders read LibraryRegistry and ClientState. getAttribute and setAttribute serve the shell's
 * get and config commands. The constructor stores the newest Client in a static field, and
 * ConfigCommand resolves the "client" handle through that field.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ActionLog;
import com.sseworks.sp.client.framework.ClientConnection;
import com.sseworks.sp.client.framework.ClosedConnectionInterface;
import com.sseworks.sp.client.framework.LogMessageInterface;
import com.sseworks.sp.client.framework.NotificationListener;
import com.sseworks.sp.client.framework.ProductClientInterface;
import com.sseworks.sp.client.framework.ServerResponse;
import com.sseworks.sp.client.framework.Session;
import com.sseworks.sp.client.framework.SiteOptions;
import com.sseworks.sp.client.gui.ClientState;
import com.sseworks.sp.comm.xml.system.LogFormatter;
import com.sseworks.sp.comm.xml.system.LogMessage;
import com.sseworks.sp.comm.xml.system.LoginRequest;
import com.sseworks.sp.comm.xml.system.NotificationMessage;
import com.sseworks.sp.comm.xml.system.SysInfoMessage;
import com.sseworks.sp.common.AppLog;
import com.sseworks.sp.common.AttributeKey;
import com.sseworks.sp.common.IpAddressUtil;
import com.sseworks.sp.common.TclObjectAccess;
import com.sseworks.sp.common.TclUtil;
import com.sseworks.sp.product.ProductConstants;
import com.sseworks.sp.product.ProductLoginAction;
import com.sseworks.sp.product.coast.client.JarLoader;
import com.sseworks.sp.product.coast.client.LibraryRegistry;
import com.sseworks.sp.product.coast.comm.xml.system.LibraryInfo;
import com.sseworks.sp.product.coast.testcase.DataUtil;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Node;

import tcl.lang.TclException;
import tcl.lang.TclObject;
import tcl.lang.TclString;

/**
 * Once login has registered it with the session, this class also receives server notifications as
 * a NotificationListener.
 */
public final class Client extends TclObjectAccess implements NotificationListener
{
    /**
     * Null while logged out. Each login replaces it, and logout or a server-side close clears it.
     */
    private ClientConnection connection;
    /**
     * After a login this matches the mode the connection was opened with. Setting IsSecure through
     * setAttribute also changes it, along with the ApiOptions flag the next login reads.
     */
    private boolean secure = false;
    /**
     * Holds "NA" until a login gets past the product exchange. After that it holds
     * newline-separated warning lines, or an empty string when there is nothing to warn about.
     */
    private String warnings = "NA";
    /**
     * The connection's log listener adds to this list while getters read it. The copy-on-write
     * list lets readers iterate while entries are being added.
     */
    private final List<String> rtLogs = new CopyOnWriteArrayList<>();

    /**
     * Holds the most recently constructed Client and stays null until one is built. ConfigCommand
     * maps the handles "client" and "client1" to it.
     */
    private static Client instance;

    public static Client GetInstance()
    {
        return instance;
    }

    /**
     * The new instance becomes the shared one. Command logging goes to files prefixed "api_" in
     * the directory that new File("") resolves to, which is the process working directory.
     */
    public Client()
    {
        super("Client");
        instance = this;
        AppLog.getInstance().info("Setting file logging to " + new File("").getAbsolutePath());
        ActionLog.initFileLogging(new File(""), "api_");
    }

    public final String getStatus()
    {
        // Returns the literal string "NULL", not a null reference, when there is no connection.
        if (connection != null)
        {
            return connection.getStatus();
        }
        return "NULL";
    }

    public final boolean isConnected()
    {
        // Both conditions are needed. A connection object can still be referenced after it has
        // stopped being alive.
        return (connection != null && connection.isAlive());
    }

    public final String getWarnings() {
        return warnings.toString();
    }

    /**
     * Returns true only when a connection existed; in that case it is closed and cleared and the
     * secure flag is reset. With no connection, it instead unregisters every test session
     * notification and returns false. login relies on the true result to log "Logged out".
     */
    public final boolean logout()
    {
        if (connection != null)
        {
            connection.close();
            connection = null;
            secure = false;
            return true;
        }
        else
        {
            TestSessionNotificationManager.getInstance().unregisterAll();
            return false;
        }
    }

    @Override
    public final void finalize()
    {
        // If the object is collected while still connected, the session is closed here.
        if (isConnected())
        {
            TclUtil.Log("Auto-Logged Out");
            logout();
        }
    }

    /**
     * Logs into the TAS Server
     *
     * @param user The username to login as.
     * @param pass The password.
     * @param host The ip of the host.
     * @param port (optional, use null for default) The port to connect as, null or 0 for default.
     * @return null if successful, otherwise returns a reason for failure.
     */
    public final String login(String user, String pass, String host, String port)
    {
        // Each failing step overwrites this message and breaks out. The method returns null only
        // when processLoginResponse returns null, which means success.
        String rc = "Failed Login";
        ServerResponse rsp;
        LoginRequest loginReq;
        String version;
        int i;

        // Any earlier session is closed first, so a failed login leaves the client logged out even
        // if it was connected before.
        if (logout())
        {
            ActionLog.log("Logged out");
        }

        if (user == null || user.length() == 0)
        {
            return "Invalid username";
        }
        if (pass == null || pass.length() == 0)
        {
            return "Invalid password";
        }
        // A non-null result from IpAddressUtil.Validate is treated as rejecting the host.
        if (host == null || host.length() == 0 || null != IpAddressUtil.Validate(host, false))
        {
            return "Invalid host ip";
        }
        ActionLog.log("Client.Login p=" + port);
        Long p = DataUtil.GetLong(port);
        // A missing, unparsable, zero or negative port becomes 8181 when the connection below will
        // be secure (ApiOptions' setting), otherwise 8080.
        if (p == null || p <= 0)
        {
            p = (long) (ApiOptions.GetInstance().secureClient ? 8181 : 8080);
        }
        try
        {
            // The SiteOptions object is not kept. Only an exception from building it for this host
            // and port matters, and such an exception ends the login with its message.
            new SiteOptions(false, false, host, p, null);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return "Unable to setup SiteOptions: " + ex.getMessage();
        }

        // The one-pass block lets each failure break out to the shared step after the loop, which
        // closes the connection.
        do
        { // Not A Loop
            ActionLog.log("Client.Connecting to TAS @" + host + " p=" + p);
            connection = null;
            secure = false;
            try
            {
                // The flag is read again here, so the connection mode agrees with the default port
                // chosen above from the same setting.
                secure = ApiOptions.GetInstance().secureClient;
                connection = new ClientConnection(host, p.intValue(), secure);
                connection.start();
            }
            catch (Exception e)
            {
                TclUtil.Log("Client, Caught Exception");
                e.printStackTrace();
                // connection is still null if the ClientConnection constructor itself threw.
                if (connection != null)
                {
                    connection.close();
                }
                return "Unable to connect to the server: " + e.getMessage();
            }

            ActionLog.log("Client.Sending Login request");

            loginReq = new LoginRequest();
            loginReq.setIncludeSystemInfo(true);
            loginReq.setIncludeUserList(true);
            version = "Client=Tcl " + ClientState.getClientBuild();
            // The login request asks for system information and the user list, and waits up to 30
            // seconds. A null response means the send failed, and getLastError explains why.
            rsp = connection.sendLoginRequest(0, 1, null, loginReq.toXml(true), 30*1000, user, pass, version);
            if (rsp == null)
            {
                TclUtil.Log(TclUtil.LOG_DEBUG, "Error sending request: " + connection.getLastError());
                rc = "Error sending login request to the server: " + connection.getLastError();
                break;
            }

            // Only statuses 200 and 202 count as accepted. Any other status returns the server's
            // message, or a generic text when there is none.
            if (rsp.getStatus() != 200 && rsp.getStatus() != 202)
            {
                TclUtil.Log("Login Failure as " + user);
                rc = loginFailureMessage(rsp);
                break;
            }
            try
            {
                // Any exception thrown while processing the response becomes the failure text
                // through its toString.
                rc = processLoginResponse(rsp, user);
            }
            catch (Exception e)
            {
                rc = e.toString();
                e.printStackTrace();
            }
            if (rc != null)
            {
                break;
            }
            // Login is complete, wait a little while for test cases to load
            for (i = 0; JarLoader.getInstance().isLoading(); ++i)
            {
                if (i <= 10)
                {
                    TclUtil.DebugLog("waiting for loading");
                }
                else
                {
                    TclUtil.Log("WARNING: Test Cases not loaded yet");
                    break;
                }
                try
                {
                    Thread.sleep(250);
                }
                catch (Exception e)
                {}
            }
        }
        while(false);
        if (rc != null)
        {
            // Every failure after the connection was created ends up here, and the connection
            // opened above is closed.
            connection.close();
        }

        return rc;
    }

    /**
     * Find a Product/Sub Library by address
     * @param id System Library address (0 if not found or Sub-Library)
     * @return LibraryInfo object for specified address
     */
    public final LibraryInfo findLibraryById(int id)
    {
        return LibraryRegistry.getInstance().findById(id);
    }

    /**
     * Find a Product/Sub Library and return its LibraryInfo, null if not found
     *
     * @param name the name of the library, including sub-libraries if necessary ("proxy/sub1")
     * @return LibraryInfo object for the specified library/sublibrary, or null
     */
    public final LibraryInfo findCustomLibrary(String name)
    {
        LibraryInfo objLib = null;
        // name can be just a top level library, or sub-library name (e.g. proxy/sub1)
        String [] parts = name.split("/");
        objLib = LibraryRegistry.getInstance().getLibraryMap().get(parts[0]);
        if (objLib != null && parts.length > 1)
        {
            LibraryInfo [] subLibs = LibraryRegistry.getInstance().getSubLibraries(objLib.getId());
            if (subLibs != null)
            {
                for (LibraryInfo sub: subLibs)
                {
                    if (sub != null && sub.getSubLibraryName().equals(parts[1]))
                    {
                        // The result is a new LibraryInfo built from the matching registry entry.
                        return new LibraryInfo(sub);
                    }
                }
            }
            objLib = null; // sub-library not found
        }
        return objLib;
    }

    /**
     * Find a User Library and return its LibraryInfo, null if not found
     * @param name the name of the library, including sub-libraries if necessary ("proxy/sub1")
     * @return LibraryInfo object for the specified library/sublibrary, or null
     */
    public final LibraryInfo findUserLibrary(String name)
    {
        LibraryInfo objLib = null;
        // name can be just a top level library, or sub-library name (e.g. proxy/sub1)
        String [] parts = name.split("/");
        // The top-level part is resolved through the user table rather than the library map. The
        // resulting user id both names the library and keys the sub-library lookup.
        Integer id = ClientState.getUsers().getId(parts[0]);

        if (id != null)
        {
            objLib = new LibraryInfo(id.intValue(), ClientState.getUsers().getName(id), null);
            if (parts.length > 1)
            {
                LibraryInfo [] subLibs = LibraryRegistry.getInstance().getSubLibraries(id);
                if (subLibs != null)
                {
                    for (LibraryInfo sub: subLibs)
                    {
                        if (sub != null && sub.getSubLibraryName().equals(parts[1]))
                        {
                            return new LibraryInfo(sub);
                        }
                    }
                }
                objLib = null; // sub-library not found
            }
        }
        return objLib;
    }

    /**
     * Find a System Library by name
     * @param name the name of the sys-lib, case insensitive, one of: Basic, Global, Extended, or the name of another system library
     * @return LibraryInfo object for the specified library
     */
    public final LibraryInfo findSystemLibrary(String name)
    {
        // The three fixed names map straight to registry constants before the list is scanned. A
        // null name matches nothing here or in the loop, so the method returns null.
        if ("basic".equalsIgnoreCase(name)) return LibraryRegistry.BASIC;
        if ("global".equalsIgnoreCase(name)) return LibraryRegistry.GLOBAL;
        if ("extended".equalsIgnoreCase(name)) return LibraryRegistry.EXTENDED;

        // search the remaining sys-libs
        for (LibraryInfo obj: LibraryInfo.SYS_LIBRARIES)
        {
            if (obj.getName().equalsIgnoreCase(name)) return obj;
        }
        return null;
    }

    /**
     * List all libraries
     *
     * @return list of libraries
     */
    public final List<LibraryInfo> listLibraries()
    {
        return LibraryRegistry.getInstance().listLibraries(true, true);
    }

    /**
     * Prints the real time logs.
     */
    public final void printRTLogs()
    {
        int i;
        // Lines are printed oldest first, in the order the log listener added them.
        for (i = 0; i < rtLogs.size(); ++i)
        {
            System.out.println(rtLogs.get(i));
        }
    }

    /**
     * Get the real time logs.
     *
     * @return the real time logs, one per line
     */
    public final String getRTLogs()
    {
        // Each entry is followed by a newline. With no entries the result is an empty string.
        StringBuilder s = new StringBuilder();
        int i;
        for (i = 0; i < rtLogs.size(); ++i)
        {
            s.append(rtLogs.get(i)).append("\n");
        }
        return s.toString();
    }

    /**
     * Prints the client logs.
     */
    public final void printClientLogs()
    {
        System.out.println(ActionLog.getText());
    }

    public final void printMemory()
    {
        // totalMemory is the heap currently allocated, maxMemory is the most the JVM may allocate,
        // and freeMemory is the unused part of the allocated heap, all in bytes.
        System.out.println("Memory: "  + Runtime.getRuntime().totalMemory() +
                           " of " + Runtime.getRuntime().maxMemory() + " allocated, " +
                           Runtime.getRuntime().freeMemory() + " free");
    }

    @Override
    public final TclObject getAllAttributes() throws TclException
    {
        // Builds one flat list of name/value pairs that uses the same names getAttribute returns.
        // Version is empty when no product has been set.
        TclUtil l = new TclUtil();
        l.add("AdminMessage", ClientState.getAdminMessage());
        l.add("Status", getStatus());
        l.add("Warnings", getWarnings());
        l.add("IsConnected", isConnected());
        l.add("IsSecure", secure);
        l.add("LoggingCommandsToFile", ActionLog.isLoggingToFile());
        l.add("TasClientVersion", ProductConstants.Instance().getFullVersion());
        ProductClientInterface product = ClientState.getProduct();
        if (product != null) l.add("Version", product.getProductVersion());
        else l.add("Version", "");
        return l.getList();
    }

    // execute the "get" shell command
    @Override
    public final TclObject getAttribute(AttributeKey key) throws TclException
    {
        // Lowercasing makes matching case-insensitive, while each reply carries the canonical
        // capitalised name. For example, "ISCONNECTED" returns the pair IsConnected and its
        // boolean.
        String attr = key.name.toLowerCase();
        if (attr.equals("children") || attr.startsWith("children-"))
        {
            // Return empty list, no children
            return TclString.newInstance("");
        }
        else if (attr.equals("status"))
        {
            return TclUtil.CreatePair("Status", getStatus());
        }
        else if (attr.equals("warnings"))
        {
            return TclUtil.CreatePair("Warnings", getWarnings());
        }
        else if (attr.equals("isconnected"))
        {
            return TclUtil.CreatePair("IsConnected", isConnected());
        }
        else if (attr.equals("issecure"))
        {
            return TclUtil.CreatePair("IsSecure", secure);
        }
        else if (attr.equals("loggingcommandstofile"))
        {
            return TclUtil.CreatePair("LoggingCommandsToFile", ActionLog.isLoggingToFile());
        }
        else if (attr.equals("realtimelogs"))
        {
            // RealTimeLogs is a nested list in which each stored line is paired with the name
            // RTLog, oldest first.
            TclUtil l = new TclUtil();
            for (String aRtLog : rtLogs)
            {
                l.add("RTLog", aRtLog);
            }
            return TclUtil.CreatePair("RealTimeLogs", l.getList());
        }
        else if (attr.equals("commandlog"))
        {
            return TclUtil.CreatePair("CommandLog", ActionLog.getText());
        }
        else if (attr.equals("version"))
        {
            ProductClientInterface product = ClientState.getProduct();
            if (product != null) return TclUtil.CreatePair("Version", product.getProductVersion());
            else return TclUtil.CreatePair("Version", "");
        }
        else if (attr.equals("tasclientversion"))
        {
            return TclUtil.CreatePair("TasClientVersion", ProductConstants.Instance().getFullVersion());
        }
        else if (attr.equals("adminmessage"))
        {
            return TclUtil.CreatePair("AdminMessage", ClientState.getAdminMessage());
        }
        else
        {
            throw TclUtil.UnknownAttribute("Client", attr);
        }
    }

    /**
     * Only LoggingCommandsToFile and IsSecure are writable. Any other name throws, naming this
     * object.
     */
    public final void setAttribute(AttributeKey key, TclObject v) throws TclException
    {
        String attr = key.name.toLowerCase();
        if (attr.equals("loggingcommandstofile"))
        {
            boolean val = TclUtil.ParseBoolean(v);
            // File logging is started or stopped only when the requested state differs, so
            // repeating the same value has no effect.
            if (ActionLog.isLoggingToFile() != val)
            {
                if (val)
                {
                    ActionLog.startFileLogging();
                }
                else
                {
                    ActionLog.stopFileLogging();
                }
            }
        }
        else if (attr.equals("issecure"))
        {
            // The change affects only the next login, where it sets the connection mode and the
            // default port of 8181 or 8080. The current connection is not reopened.
            secure = TclUtil.ParseBoolean(v);
            if (secure)
            {
                ActionLog.log("Enabled Secure Client");
                ApiOptions.GetInstance().secureClient = secure;
            }
            else
            {
                ActionLog.log("Disabled Secure Client");
                ApiOptions.GetInstance().secureClient = secure;
            }
        }
        else
        {
            throw TclUtil.UnknownWritableAttribute(objectName, attr);
        }
    }

    /**
     * Runs right after the server accepts the login. It wires listeners, parses system
     * information, applies the time zone, exchanges product information and builds warnings. It
     * returns null on success or a failure text, and leaves warnings set only on paths that reach
     * the version check.
     */
    private String processLoginResponse(ServerResponse rsp, String user)
    {
        String rc;
        ProductClientInterface product;
        SysInfoMessage sysInfo = new SysInfoMessage();
        ServerResponse r;
        int numLicenseHoursLeft;

        StringBuilder warningMsg;

        rc = null;

        ActionLog.log("Login Successful as " + user);

        // setup session and notification handler
        Session session = Session.getInstance();
        connection.setSession(session);
        // When the server closes the connection, logout runs, which clears the connection and the
        // secure flag.
        connection.setClosedConnectionListener(new ClosedConnectionInterface()
        {
            public void connectionClosed(String message)
            {
                TclUtil.Log("CONNECTION CLOSED");
                logout();
            }
        });
        connection.setLogMessageListener(new LogMessageInterface()
        {
            public void processLogMessage(LogMessage message)
            {
                try
                {
                    // keep the real time log, limited to 250 entries
                    String userid = ClientState.getUsers().getName(message.getUserId());
                    rtLogs.add(LogFormatter.format(message, userid));
                    // Once a 251st line arrives, the oldest entry is dropped, so the list keeps
                    // the newest 250.
                    if (rtLogs.size() > 250) rtLogs.remove(0);
                }
                catch (Exception ex)
                {
                    // ignore log messages that cannot be formatted
                }
            }
        });

        // The login response body must hold a parsable system information message before anything
        // else is applied.
        if (!sysInfo.parse(rsp.getBody()))
        {
            TclUtil.Log(TclUtil.LOG_DEBUG, "Parse error: " + sysInfo.getParseError());
            return "Error parsing the System Information Message from the server: " + sysInfo.getParseError();
        }
        @SuppressWarnings("unused")
        ClientState state = new ClientState();
        if (rsp.getMessage() != null && rsp.getMessage().length() != 0)
        {
            // The response message is taken as a time zone ID. Java's TimeZone.getTimeZone returns
            // GMT for an ID it does not recognise.
            ClientState.setTimeZone(TimeZone.getTimeZone(rsp.getMessage()));
        }
        else
        {
            ClientState.setTimeZone(TimeZone.getDefault());
        }
        ClientState.setSystemInfo(sysInfo);

        // send product request, get product info
        try
        {
            product = new ProductLoginAction(false);
            ClientState.setProduct(product);
            if (product == null)
            {
                TclUtil.Log(TclUtil.LOG_DEBUG, "No product found");
                return "No product licensed";
            }
            // Requests product information with a 30-second timeout. Unlike the login request,
            // only status 200 is accepted here.
            r = connection.sendRequest(1, 1, "PRODUCT", product.getProductInfoReqMessage(new String[0]), 30*1000);
            if (r == null)
            {
                TclUtil.Log(TclUtil.LOG_DEBUG, "Error sending request: " + connection.getLastError());
                return "Error sending product request to the server: " + connection.getLastError();
            }
            if (r.getStatus() != 200)
            {
                TclUtil.Log("Login Failure as " + user);
                return loginFailureMessage(r);
            }
            if (!product.handleProductInfoRspMessage(r))
            {
                TclUtil.Log("Error processing product response");
                return "Error processing product information response ";
            }
        }
        catch (Exception e)
        {
            TclUtil.Log("Client, Caught Exception");
            e.printStackTrace();
            return "Exception during Login Request";
        }

        warningMsg = new StringBuilder();
        String client_version = ClientState.getClientTasVersion();

        String tclCV = ProductConstants.Instance().getBuildVersion();

        // Passes when the server version starts with the client TAS version; for example, client
        // "16.0" accepts server "16.0.1". A mismatch is a hard failure only when the build version
        // is null, or shorter than 3 characters and not "??". For example, "12" fails, while "??"
        // or "1.2.3" only warns.
        if (! ClientState.getProduct().getServerVersion().startsWith(client_version))
        {
            // version check failed
            warningMsg.append("Client/Server version mismatch:\n ");
            warningMsg.append("Landslide: " + ClientState.getProduct().getProductVersion()
                              + " != " + ClientState.getClientProductVersion());
            warningMsg.append("\nTAS: " + ClientState.getProduct().getServerVersion()
                              + " != " + ClientState.getClientTasVersion());
            warningMsg.append("\nYou should upgrade your TCL client and try again.\n");

            if (tclCV == null || (!"??".equals(tclCV) && tclCV.length() < 3))
            {
                warnings = warningMsg.toString();
                return warningMsg.toString() + " BV: " + tclCV;
            }
        }
        char [] x = {'m', 'a', 'x', '_', 'm', 'e', 'm', '_'};
        // The setting name is assembled from the character array. Any value other than "0",
        // including null, adds the license agreement warning.
        if (!"0".equals(ClientState.getSetting(new String(x))))
        {
            warningMsg.append("User should accept License Agreement from GUI Client\n");
        }

        // Notifications reach handleNotificationMessage only after the product exchange and the
        // version check have succeeded.
        session.setNotificationListener(this);

        numLicenseHoursLeft = sysInfo.getLicenseHoursLeft();
        if (sysInfo.getPasswordExpiryFlag() != 0)
        {
            long now = new Date().getTime();
            // ttl is in milliseconds, and integer division by 86,400,000 gives whole days. The
            // warning shows for an expired password or at most 6 whole days left. For example, 2.5
            // days gives 2, shown as "expires in 3 days".
            long ttl = sysInfo.getPasswordExpiryTime() - now;
            if (ttl <= 0
                || (ttl/(1000 * 60 * 60 * 24)) <= 6)
            {
                warningMsg.append("Your password expires in " + (int) (1 + (ttl/(1000 * 60 * 60 * 24))) + " days.\n");
            }
        }
        // Warns for 0 to 168 hours, inclusive. For example, 50 hours prints "2 day(s) 2 hour(s)".
        // Negative counts produce no warning.
        if (0 <= numLicenseHoursLeft && numLicenseHoursLeft <= 24*7)
        {
            warningMsg.append("Your license will expire in "+numLicenseHoursLeft/24+" day(s) "+numLicenseHoursLeft%24+" hour(s)\n");
        }
        // Each successful login replaces the earlier warnings rather than adding to them.
        warnings = warningMsg.toString();
        ActionLog.log("Login Done");
        return rc;
    }

    private static String loginFailureMessage(ServerResponse rsp)
    {
        // Prefers the server's own message, and falls back to a generic text when the response or
        // its message is null.
        if (rsp != null && rsp.getMessage() != null)
        {
            return rsp.getMessage();
        }
        return "Unable to Process Login Request";
    }

    public final void handleNotificationMessage(int type, String userid, Node node)
    {
        // Type 15 carries an XML notification that is parsed and applied to ClientState. For every
        // other type, only text nodes are handled, and their text is logged.
        if (type == 15)
        {
            NotificationMessage msg = new NotificationMessage();
            if (node.getNodeType() != Node.ELEMENT_NODE || !msg.parse(node))
            {
                System.out.println("Unable to parse notification: " + node);
                return;
            }
            else
            {
                ClientState.applyNotification(msg.getData());
            }
        }
        else if (node.getNodeType() == Node.TEXT_NODE)
        {
            // This default is logged when a text node has a null value.
            String msg = "System Shutdown In Progress, Please Logout.";
            if (node.getNodeValue() != null)
            {
                msg = node.getNodeValue().trim();
                if (type == 22)
                {
                    // Trimmed text that is empty or ends with '|' clears the admin message. For
                    // example, "Maintenance|" clears it, while "Maintenance at noon" is stored and
                    // logged as "Admin Message: Maintenance at noon".
                    if (msg.length() == 0 || msg.lastIndexOf('|') == msg.length()-1)
                    {
                        msg = "";
                    }
                    ClientState.setAdminMessage(msg);
                    if (msg.length() <= 0)
                    {
                        msg = "Admin Message cleared";
                    }
                    else
                    {
                        msg = "Admin Message: " + msg;
                    }
                }
            }
            ActionLog.log(msg);
        }
    }
}
