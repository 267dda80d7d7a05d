/*
 * Implements the Tcl command "perform PortCapture", which starts, stops or downloads packet
 * captures on a Test Server. The cmd method turns either a TsInfo handle, or a TestSession handle
 * plus a TS_IDX, into a server id, a port name and (for sessions) a run id and group index. It
 * then calls execute for Start/Stop or retrieve for Retrieve. Both helpers report progress through
 * a TclLoggedAction and return null on success or an error text, which cmd raises as a Tcl
 * exception. Updater converts FileRetriever callbacks into progress percentages for that same
 * action.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ActionLog;
import com.sseworks.sp.client.framework.ServerResponse;
import com.sseworks.sp.comm.xml.system.NameValue;
import com.sseworks.sp.common.TclAccess;
import com.sseworks.sp.common.TclUtil;
import com.sseworks.sp.product.coast.client.FileRetriever;
import com.sseworks.sp.product.coast.client.PortCaptureClient;
import com.sseworks.sp.product.coast.comm.xml.session.config.PortCaptureConfig;
import com.sseworks.sp.product.coast.comm.xml.session.config.TsGroup;
import com.sseworks.sp.product.coast.comm.xml.system.TsInfo;
import com.sseworks.sp.product.coast.comm.xml.system.TsPhyInfo;
import com.sseworks.sp.product.coast.comm.xml.system.TsWiFiInfo;
import com.sseworks.sp.product.coast.comm.xml.system.TsWwanInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;
import tcl.lang.TclString;

class PerformCommandPortCapture extends BaseCommand
{
    public static final String USAGE="--Start, Stop or Retrieve PCAP captures on a Test Server\n\nUsage: perform PortCapture [ TS_INFO_HANDLE | [ TEST_SESSION_HANDLE TS_IDX ] ] PORT_NAME [ Start | Stop | Retrieve [ TARGET_DIRECTORY] <-confirm> ]\n";

    @Override
    protected void cmd(Interp interp, TclObject[] argv) throws TclException
    {
        // Parsing starts at argv[2], after the command words, so five words is the minimum for the
        // TsInfo form (handle, port, action); the session form needs one more word, which is
        // checked further down.
        if (argv.length < 5)
        {
            ActionLog.log("Invalid Arguments");
            throw TclUtil.InvalidArguments(USAGE);
        }
        // A value of -1 means "not given": in the TsInfo form rid and tsIdx keep -1 and are sent
        // to the server that way.
        int tsId = -1;
        int idx = 2;
        int rid = -1;
        short tsIdx = -1;
        String startEth = null;
        {
            // Parse TS_INFO_HANDLE OR TEST_SESSION_HANDLE TS_IDX
            TsInfo tsi = null;
            TestSession testSession = null;
            TclAccess handle = TclUtil.GetHandle(argv[idx++].toString());
            if (handle instanceof TsInfo)
            {
                tsi = (TsInfo) handle;
                // A TsInfo whose id SystemResources does not know is rejected; its name only
                // decides which error is shown, a missing server or an object that must come from
                // ls::retrieve.
                String tsName = com.sseworks.sp.product.coast.client.SystemResources.getInstance().getTestServerName(tsi.getId());
                if (tsName == null)
                {
                    int serverIndex = com.sseworks.sp.product.coast.client.SystemResources.getInstance().getTsIndex(tsi.getName());
                    if (serverIndex < 0)
                    {
                        throw TclUtil.GenericException("Test Server does not exist, use AddTs");
                    }
                    throw TclUtil.GenericException("Invalid id, cannot perform PortCapture function on a Test Server by name.  Use ls::retrieve to retrieve a proper TsInfo object\nset ts [ls::retrieve TsInfo -name ts1]\nls::perform PortCapture $ts ...");
                }
                tsId = tsi.getId();
            } else if (handle instanceof TestSession)
            {
                testSession = (TestSession) handle;
                rid = testSession.runId;
                try
                {
                    // Reading TS_IDX consumes a word, so in the session form PORT_NAME and the
                    // action sit one position further right than in the TsInfo form.
                    tsIdx = Short.parseShort(argv[idx++].toString());
                } catch (NumberFormatException ex) 
                {
                	ActionLog.log("Invalid TS_IDX");
                	throw new TclException(interp, "Invalid TS_IDX, " + USAGE);
                }
                // The index must fall inside the session's TsGroups list, e.g. with two groups
                // only 0 and 1 pass.
                if (tsIdx < 0 || tsIdx >= testSession.model.getTsGroups().size())
                {
                	ActionLog.log("Invalid TS_IDX");
                	throw new TclException(interp, "Invalid TS_IDX, " + USAGE);
                }
                TsGroup group = testSession.model.getTsGroups().get(tsIdx);
                tsId = group.getTsId();
            } else
            {
            	ActionLog.log("Invalid Arguments");
                throw TclUtil.InvalidArguments("Invalid TEST_SESSION_HANDLE OR TS_INFO_HANDLE, " + USAGE);
            }
            // A direct Test Server port is checked against that server's node lists, while a
            // session port is checked against the session's port capture configs.
            if (tsi != null)
            {
                // Parse PORT_NAME
                String portName = argv[idx++].toString().toLowerCase();
                // Names starting with "wlan" are searched only among WiFi nodes; there is no
                // fallback to eth or wwan names.
                if (portName.startsWith("wlan"))
                {
                    List<TsWiFiInfo> wifis = tsi.getWifiNodes();
                    for (TsWiFiInfo w: wifis)
                    {
                        if (w.getName().equalsIgnoreCase(portName))
                        {
                            startEth = w.getName();
                            break;
                        }
                    }
                    if (startEth == null)
                    {
                    	ActionLog.log("Invalid wlan");
                        throw new TclException(interp, "Invalid PORT_NAME, " + USAGE);
                    }
                }
                else
                {
                    List<TsPhyInfo> ethPhys = tsi.getNodeIps();
                    for (TsPhyInfo phy: ethPhys)
                    {
                        // Only physical nodes whose reported name starts with "eth" qualify; other
                        // physical interfaces never match here.
                        if (phy.getName().startsWith("eth") && phy.getName().equalsIgnoreCase(portName))
                        {
                            startEth = phy.getName();
                            break;
                        }
                    }
                    if (startEth == null)
                    {
                        // Not a physical eth port, so accept a matching wwan name instead
                        List<TsWwanInfo> wwanInfo = tsi.getWwans();
                        for (TsWwanInfo w: wwanInfo)
                        {
                            if (w.getName().equalsIgnoreCase(portName))
                            {
                                startEth = w.getName();
                                break;
                            }
                        }
                        if (startEth == null)
                        {
                        	ActionLog.log("Invalid port");
                            throw new TclException(interp, "Invalid PORT_NAME, " + USAGE);
                        }
                    }
                    // This runs for eth and wwan matches but not for wlan ones; a server that
                    // cannot capture per port gets the "all eths" request, which retrieve maps to
                    // the key "eth".
                    if (!tsi.canPortCapture())
                    {
                    	// Otherwise, translate the request to an "all eths" request
                    	startEth = "all eths";
                    }
                }
            } else
            {
                // Parse PORT_NAME
                String portName = argv[idx++].toString().toLowerCase();
                for (PortCaptureConfig pcc: testSession.model.getPortCaptureConfigs())
                {
                    // The config's port is compared with exact case against the lowercased
                    // argument, so a config port containing capitals never matches.
                    if (pcc.port.equals(portName))
                    {
                        startEth = portName;
                        break;
                    }
                }
                if (startEth == null)
                {
                	ActionLog.log("Invalid port");
                    throw new TclException(interp, "Invalid PORT_NAME, " + USAGE);
                }
            }
            // The length check at the top does not cover the extra TS_IDX word, so the action's
            // presence is confirmed here.
            if (argv.length <= idx)
            {
            	ActionLog.log("Invalid Arguments");
                throw TclUtil.InvalidArguments("Missing action, " + USAGE);
            }            
        }
        // Actions are matched case-insensitively after lowercasing.
        String action = argv[idx++].toString().toLowerCase();
        String res = null;
        if (action.equals("start") || action.equals("stop"))
        {
            // A non-null return is the server's error message; no Tcl result is set in that case.
            res = execute(tsId, action.equals("start"), startEth, rid, tsIdx);
            if (res != null)
            {
                throw TclUtil.GenericException(res);
            }
            interp.setResult("");
        }
        else if (action.equals("retrieve"))
        {
            if (argv.length <= idx)
            {
            	ActionLog.log("Invalid Arguments");
                throw TclUtil.InvalidArguments(USAGE);
            }
            // mkdirs creates any missing parents; its return value is ignored because the checks
            // below decide whether the directory is usable.
            File dir = new File(argv[idx++].toString());
            dir.mkdirs();            
            if (!dir.isDirectory() || !dir.exists())
            {
            	ActionLog.log("Unable to create TARGET_DIRECTORY");
                throw TclUtil.InvalidArguments("Unable to create TARGET_DIRECTORY: " + dir.getAbsolutePath());
            }
            if (!dir.canWrite())
            {
            	ActionLog.log("Unwritable TARGET_DIRECTORY");
                throw TclUtil.InvalidArguments("Unable to write to TARGET_DIRECTORY: " + dir.getAbsolutePath());
            }
            // retrieve fills this list with the names of the matched capture files, and it becomes
            // the command's Tcl list result.
            List<String> rxFileResultsList = new ArrayList<String>();
            res = retrieve(tsId, startEth, rid, tsIdx, dir, rxFileResultsList);
            if (res != null)
            {
                throw TclUtil.GenericException(res);
            }
            TclUtil list = new TclUtil();
            for (String s: rxFileResultsList)
            {
                list.add(TclString.newInstance(s));
            }
            // The -confirm flag is read only from the word after TARGET_DIRECTORY; without it, an
            // empty list is a valid result.
            if (argv.length > idx && argv[idx].toString().toLowerCase().equals("-confirm") && rxFileResultsList.size() == 0)
            {
                throw TclUtil.GenericException("No PCAP files retrieved");
            }
            interp.setResult(list.getList());
        }
        else
        {
        	ActionLog.log("Invalid action");
            throw new TclException(interp, "Invalid action '" + action + "', " + USAGE);
        }
    }

    /**
     * Sends one start or stop request, then blocks in TestServerClient.waitForResponse until the
     * final response arrives. Status 200 returns null; any other status returns the response
     * message. Progress moves from 25 to 95 and is then closed.
     */
    public final String execute(int tsId, boolean start, String startEth, int rid, int tsIdx)
    {
        TclLoggedAction tlog = new TclLoggedAction("PortCaptureAction");
        String act = start ? "Start" : "Stop";        
        PortCaptureClient client = new PortCaptureClient();
        String msg = "ts_id=" + tsId + " port=" + startEth + " rid=" + rid + " ts_idx=" + tsIdx + " action=" + act;
        ActionLog.log("PC.portCapture " + msg);
        tlog.progress.init("Test Server Port Capture Function", msg);
        tlog.progress.update(25, "Sending Request to the TAS");        
        ServerResponse sr = null;
        if (start)
        {
            sr = client.startCapture(tsId, startEth, rid, tsIdx, null, null);
        }
        else
        {
            sr = client.stopCapture(tsId, startEth, rid, tsIdx, null);            
        }
        ServerResponse finalResponse = com.sseworks.sp.product.coast.client.TestServerClient.waitForResponse(sr);
        if (finalResponse.getStatus() == 200)
        {
            tlog.progress.update(95, "Port Capture ");
            tlog.progress.done();
            ActionLog.log("perform: OK");
            return null;
        }
        String er = finalResponse.getMessage();
        tlog.progress.update(95, "Response: " + finalResponse.getMessage());
        tlog.progress.done();
        ActionLog.log("perform failed: " + er);
        return er;
    }

    /**
     * Asks the server for the capture file list, which parseFileList turns into name/value pairs:
     * the name is the key and the value is the file name. It keeps the pairs whose key matches the
     * port, adds their names to rxFileResultsList and downloads them into dir. It returns null on
     * success or the failing message.
     */
    public final String retrieve(int tsId, String startEth, int rid, int tsIdx, File dir, List<String> rxFileResultsList)
    {
        TclLoggedAction tlog = new TclLoggedAction("PortCaptureAction");
        PortCaptureClient client = new PortCaptureClient();
        
        String msg = "ts_id=" + tsId + " rid=" + rid + " port=" + startEth + " action=Retrieve";
        ActionLog.log("PC.portCapture " + msg);
        tlog.progress.init("Test Server Port Capture Function", msg);

        tlog.progress.update(20, "Sending Request to the TAS to determine filenames");
        
        List<NameValue> fileList = new ArrayList<NameValue>();
        
        ServerResponse sr = null;
        sr = client.listCaptureFiles(tsId, null);
        tlog.progress.update(25, "Processing response");
		// The response returned by parseFileList replaces the listing response, so the status
		// check below covers both steps.
		sr = client.parseFileList(sr, fileList);
		if (sr.getStatus() != 200)
		{
            String er = sr.getMessage();
            tlog.progress.update(95, "Response: " + sr.getMessage());
            tlog.progress.done();
            ActionLog.log("perform failed: " + er);
            return er;
		}

		tlog.progress.update(30, "Determining Files");
		// Example: "all eths" gives the key "eth". A session capture with rid 7 on eth1 gives
		// "R7eth1". The TsInfo form, where rid is -1, keeps the plain port name "eth1".
		String forKey = ("all eths".equals(startEth)) ? "eth" : startEth;
		if (!forKey.equals("eth") && rid > 0)
		{
			forKey = "R" + rid + startEth;
		}

        tlog.progress.update(25, "Expecting key:" + forKey);

		List<NameValue> req = new ArrayList<NameValue>();
		// The login name selects the remote results directory; each request pairs a file name with
		// that directory.
		String headDir = com.sseworks.sp.client.gui.UserSession.getInstance().getLoginName();
		// The walk runs from the end of the list, so requests and reported names come out in the
		// reverse of the server's order.
		for (int i = fileList.size() - 1; i >= 0; i--)
		{
			NameValue f = fileList.get(i);
        	
            tlog.progress.update(30, "found file:" + f.getName() + "/" + f.getValue());
            // Key matching is exact and case-sensitive, and several files can match the same key.
            if (f.getName().equals(forKey))
			{
                TclUtil.Log(TclUtil.LOG_INFO, "File: " + f.getValue());
				req.add(new NameValue(f.getValue(), "/usr/sms/data/results/" + headDir));
                tlog.progress.update(30, "Expecting file:" + f.getValue());
				rxFileResultsList.add(f.getValue());
			}
		}

        ActionLog.log("PC.retrieving to " + dir.getAbsolutePath());
        tlog.progress.update(35, "Retrieving file(s)" + dir.getAbsolutePath());
		// The retriever gets the request list, the absolute local target, an empty string, the
		// configured SSH port and an Updater bound to this action's progress.
		FileRetriever retriever = new FileRetriever(req, dir.getAbsolutePath(), "", ApiOptions.GetInstance().sshPort, new Updater(tlog));
		// A null result means every requested file was transferred.
		String res = retriever.transfer();
		if (res != null)
		{
            ActionLog.log("PC.failed: " + res);
			tlog.progress.update(res);
	        tlog.progress.done();	
	        return res;
		}

		ActionLog.log("PortCaptureAction: ok");
        tlog.progress.update(100, "Capture File(s) Retrieved");
        tlog.progress.done();
        return null;
    }

    /**
     * Maps FileRetriever callbacks onto the 40 to 100 range of the progress bar, after the 35
     * already reached by retrieve.
     */
    class Updater implements FileRetriever.ProgressListener
    {
        private TclLoggedAction action;

        Updater(TclLoggedAction act)
        {
            action = act;
        }

        @Override
        public void update(String fileName, int indexStarting, int totalFiles)
        {
        // Index 0 or below shows 40 plus the index, e.g. 0 gives 40.
        if (indexStarting <= 0)
        {
            action.progress.update((indexStarting) + 35 + 5, fileName);
        }
        else if (indexStarting > 0 && indexStarting <= totalFiles)
        {
            // Integer share of 60 per file. With 4 files each step is 15, so file 2 shows 70 and
            // file 4 shows 100. With 7 files each step is 8, so the last shows 96. This branch
            // cannot run when totalFiles is 0, so the division never divides by zero.
            int filePer = 60 / totalFiles;
           TclUtil.Log("Retrieving " + fileName);
            action.progress.update(40 + indexStarting * filePer, "Retrieving " + fileName);            	
        }
        else
        {
            // send status to user in GUI
        	TclUtil.Log(fileName);
            // An index past totalFiles carries a status message rather than a file, shown at 95.
            action.progress.update(95, fileName);
        }
        }
    }

	@Override
	public boolean getHelp(Interp interp, int level, TclObject[] objv)
	{
		// Help for this command is its USAGE text.
		interp.setResult(USAGE);
		return true;
	}
}
