/*
 * Implements the Tcl "perform RetrieveTsConfiguration" command, which fetches a test server's
 * configuration and returns it to Tcl as a reflected TsConfig object. cmd checks the arguments and
 * resolves a test server id, either from a name or by confirming that a numeric id exists. It then
 * calls execute, which sends a request carrying the password and id, checks the reply status, and
 * parses the two nested reply layers and the config data. If the configuration's TAS address
 * differs from the TAS address in the reply, execute rewrites it to that address. execute returns
 * null on success or an error string, which cmd turns into a Tcl exception.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ActionLog;
import com.sseworks.sp.client.framework.ClientConnection;
import com.sseworks.sp.client.framework.ServerResponse;
import com.sseworks.sp.client.gui.ClientSettings;
import com.sseworks.sp.comm.xml.system.SystemRequest;
import com.sseworks.sp.comm.xml.system.SystemResponse;
import com.sseworks.sp.common.TclUtil;
import com.sseworks.sp.product.coast.client.CoastClientHelper;
import com.sseworks.sp.product.coast.client.SystemResources;
import com.sseworks.sp.product.coast.comm.tsconfig.TsConfigMessage;
import com.sseworks.sp.product.coast.comm.tsconfig.TsConfigParser;
import com.sseworks.sp.product.coast.comm.tsconfig.TsConfig;

import java.net.InetAddress;

import tcl.lang.Interp;
import tcl.pkg.java.ReflectObject;
import tcl.lang.TclException;
import tcl.lang.TclObject;

class PerformCommandGetTsConfig extends BaseCommand
{
    public static final String USAGE = "--Retrieves a test server configuration object\n\nUsage: perform RetrieveTsConfiguration [-id TS_ID | -name TS_NAME ] PASSWORD\n";

    @Override
    protected void cmd(Interp interp, TclObject[] argv) throws TclException
    {
        // Exactly five words are required, counting argv[0]: for example "perform
        // RetrieveTsConfiguration -id 3 secret" has length 5, and the password is always argv[4].
        if (argv.length != 5)
        {
            ActionLog.log("Invalid Arguments");
            throw TclUtil.InvalidArguments(USAGE);
        }
        // The subcommand is lowercased, so it matches in any letter case.
        String cmd = argv[1].toString().toLowerCase();

        if (cmd.equals("retrievetsconfiguration"))
        {
            // -1 means "no server"; the check after the branches treats it as not found for both
            // lookup styles.
            int tsId = -1;
            String pw = argv[4].toString();

            if ("-name".equalsIgnoreCase(argv[2].toString()))
            {
                String tsName = argv[3].toString();
                tsId = SystemResources.getInstance().getTestServerId(tsName);
            }
            else if  ("-id".equalsIgnoreCase(argv[2].toString()))
            {
                // An id that parses but has no matching server is reset to -1, so an unknown id
                // gives the same "Test Server Not Found" error as an unknown name.
                tsId = TclUtil.ParseInt(argv[3]);
                if (null == SystemResources.getInstance().getTestServer(tsId))
                {
                    tsId = -1;
                }
            }
            else
            {
                ActionLog.log("Invalid Arguments");
                throw TclUtil.InvalidArguments(USAGE);
            }
            if (tsId != -1) // test server found
            {
                String error;

                // On success execute has already set the interpreter result, so nothing more is
                // done here.
                if ((error = execute(interp, tsId, pw)) != null)
                {
                    throw TclUtil.GenericException(error);
                }
            }
            else
            {
                ActionLog.log("Test Server not found");
                throw TclUtil.GenericException("Test Server Not Found");
            }
        }
        else
        {
            ActionLog.log("Invalid command");
            throw new TclException(interp, "Invalid command, " + USAGE);
        }
    }

    /**
     * Every exit path calls progress.done() before returning; success returns null and each
     * failure returns a message that cmd raises as a Tcl exception.
     */
    public final String execute(Interp interp, int id, String pw)
    {
        // start progress dialog
        TclLoggedAction connAction;
        connAction = new TclLoggedAction("AddTsAction");
        new CoastClientHelper();

        ActionLog.log("PC.retrieveTsConfiguration id=" + id);

        connAction.progress.init("Retrieving Test Server Configuration",
                                 "id=" + id);

        connAction.progress.update(25, "Sending Request to the TAS");
        // send retrieve request

        SystemResponse resp;
        // The request body is the message's XML, which carries the password and the server id.
        SystemRequest req = new SystemRequest();
        TsConfigMessage body = new TsConfigMessage();

        req.setType(7);
        body.setPassword(pw);
        body.setTsId(id);
        req.setBody(body.toXml(false));
        ServerResponse serverResponse;

        // A null response means the request could not be sent, and the error text adds the
        // connection's last error.
        if ((serverResponse =
              ClientConnection.getInstance().sendRequest(0,
                               25,
                               "PRODUCT",
                               req.toXml(true),
                               45000L)) == null)
        {
            String error = "Error sending request: " +
                            ClientConnection.getInstance().getLastError();

            connAction.progress.update(95, error);
            connAction.progress.done();
            ActionLog.log("perform failed: " + error);
            return error;
        }
        else if (serverResponse.getStatus() != 200 &&
                 serverResponse.getStatus() != 100)
        {
            String error = "Error Response: " + serverResponse.getMessage();

            connAction.progress.update(95, "Response: " + serverResponse.getMessage());
            connAction.progress.done();
            ActionLog.log("perform failed: " + error);
            return error;
        }
        else if ((resp = new SystemResponse()).parse(serverResponse.getBody()) == false)
        {
            String error = "Error parsing response " + serverResponse.getBody();

            connAction.progress.update(95, error);
            connAction.progress.done();
            ActionLog.log("perform failed: " + error);
            return error;
        }
        else
        {
            // The system response body holds a second message; it supplies both the raw config
            // data and the TAS address used for repointing.
            TsConfigMessage configReply = new TsConfigMessage();

            if (configReply.parse(resp.getBody()) == false)
            {
                String error = "Error parsing config element " +
                               serverResponse.getBody();

                connAction.progress.update(95, error);
                connAction.progress.done();
                ActionLog.log("perform failed: " + error);
                return error;
            }

            connAction.progress.update(85, "Received Configuration");

            try
            {
                StringBuilder errorsb = new StringBuilder();

                connAction.progress.update(90, "Parsing Configuration");
                TsConfig ts = TsConfigParser.parse(configReply.getConfigData(), errorsb);
                // below will try to convert hostname in both tsConfig and
                // agent config file to IP address. this prevents false positive
                // on when ts_ip_address is not in dotted format
                // If the TS config points to us, then there is no need to repoint
                // if same then do nothing
                boolean repoint = true;
                // This reply address becomes the configuration's new TAS address if repointing is
                // needed.
                String agentTasIp = configReply.getTasAddress();

                try
                {
                    InetAddress tsTasIp = InetAddress.getByName(ts.getTasAddress());
                    InetAddress agentTasIpV4 = InetAddress.getByName(agentTasIp);

                    if (agentTasIpV4.equals(tsTasIp))
                    {
                        repoint = false;
                    } else {
                        // If IPv4 does not match, the client's configured IPv6 address is tried,
                        // but only when it is non-empty.
                        String agentTasIpV6 = ClientSettings.getIpv6Address();
                        if (agentTasIpV6 != null && agentTasIpV6.length() > 0 &&
                            InetAddress.getByName(agentTasIpV6).equals(tsTasIp)) {
                            // config file has valid ipv6 and TS config returns it
                            repoint = false;
                        }
                    }
                }
                catch (Exception ex)
                {
                    // hostname (not changed to IP address) will be different
                }
                // If resolution threw, repoint is still true, so an unresolvable address always
                // leads to repointing; this message shows the address before any rewrite.
                connAction.progress.update(92, "TS is pointing to TAS@" + ts.getTasAddress());

                if (repoint == true)
                {
                    connAction.progress.update(94, "Point the TS to this TAS@" + agentTasIp);
                    // Only the returned object is changed here; nothing is sent back to the
                    // server.
                    ts.setTasAddress(agentTasIp);
                }
                // The id resolved by cmd is stored on the result, so the returned object carries
                // it whatever the parsed data held.
                ts.id = id;
                // return the result
                interp.setResult(ReflectObject.newInstance(interp,
                                         ts.getClass(), ts));
                connAction.progress.done();
                ActionLog.log("perform: OK");
                return null;
            }
            catch (Exception ex)
            {
                // Any exception from parsing or repointing becomes a returned error string rather
                // than escaping to Tcl.
                ex.printStackTrace();
                String error = "Exception parsing the configuration: " + ex;

                connAction.progress.update(95, error);
                connAction.progress.done();
                ActionLog.log("perform failed: " + error);
                return error;
            }
        }
    }

    @Override
    public boolean getHelp(Interp interp, int argc, final TclObject[] argv)
    {
        // Help always answers with the usage text and reports it as handled.
        interp.setResult(USAGE);
        return true;
    }
}
