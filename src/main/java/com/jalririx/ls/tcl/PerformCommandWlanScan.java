/*
 * Implements the Tcl "perform ScanWlan" command. The TS_INFO_HANDLE in argv[2] is resolved to a
 * TsInfo whose id SystemResources must know. argv[3] is matched case-insensitively against that
 * server's WiFi node names, and an optional "-timeout N" is read. execute then sends the scan
 * request. It reports progress through a TclLoggedAction and returns null when the response status
 * is 200, or the response message otherwise, which cmd raises as a generic Tcl error. On success
 * the output collected by the request client becomes the interpreter result.
 */
package com.jalririx.ls.tcl;

import com.sseworks.sp.client.framework.ActionLog;
import com.sseworks.sp.client.framework.ServerResponse;
import com.sseworks.sp.common.TclAccess;
import com.sseworks.sp.common.TclUtil;
import com.sseworks.sp.product.coast.client.SystemResources;
import com.sseworks.sp.product.coast.client.TsRequestClient;
import com.sseworks.sp.product.coast.comm.xml.system.TsInfo;
import com.sseworks.sp.product.coast.comm.xml.system.TsWiFiInfo;

import java.util.Iterator;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

class PerformCommandWlanScan extends BaseCommand {
	public static final String USAGE = "--Scan Wlan on a Test Server\n\n"
													+ "Usage: perform ScanWlan TS_INFO_HANDLE WLAN_NAME <-timeout TIMEOUT_S>\n";
	
	@Override
	protected void cmd(Interp interp, TclObject[] argv) throws TclException {
		// Four arguments means no timeout and six means "-timeout N" follows. Any other count,
		// including five, is rejected.
		if (argv.length != 4 && argv.length != 6) {
			ActionLog.log("Invalid Arguments");
			throw TclUtil.InvalidArguments(USAGE);
		}
		String idOrName = argv[2].toString();
		TclAccess testServerObj;
		if ((testServerObj = TclUtil.GetHandle(idOrName)) instanceof TsInfo) {
			String wifiNodeName = null;
			TsWiFiInfo wifiNode;
			
			TsInfo testServer = (TsInfo) testServerObj;
			// Only a TsInfo whose id SystemResources knows can be scanned. Otherwise the error
			// says whether the server is unknown by name or was only built by name without a
			// usable id.
			if ((idOrName = SystemResources.getInstance().getTestServerName(
					testServer.getId())) == null) {
				int resIdx;
				if ((resIdx = SystemResources.getInstance().getTsIndex(testServer
						.getName())) < 0) {
					throw TclUtil
							.GenericException("Test Server does not exist, use AddTs");
				} else {
					throw TclUtil
							.GenericException("Invalid id, cannot perform ScanWlan function on a Test Server by name.  Use ls::retrieve to retrieve a proper TsInfo object"
									+ "\nset ts [ls::retrieve TsInfo -name ts1]"
									+ "\nls::perform ScanWlan $ts ...");
				}
			} else {
				// idOrName is reused from here on to hold the WLAN name.
				idOrName = argv[3].toString();
				// Only names starting with "wlan" in any case are searched. Any other name leaves
				// wifiNodeName null and fails at the check below. A match stores the node's own
				// spelling, so "WLAN1" given for a node named "wlan1" sends "wlan1".
				if (idOrName.toLowerCase().startsWith("wlan")) {
					Iterator iter = testServer.getWifiNodes().iterator();

					while (iter.hasNext()) {
						wifiNode = (TsWiFiInfo) iter.next();
						if (wifiNode.getName().equalsIgnoreCase(idOrName)) {
							wifiNodeName = wifiNode.getName();
							break;
						}
					}

					if (wifiNodeName == null) {
						ActionLog.log("Invalid wlan");
						throw new TclException(interp, "Invalid WLAN_NAME, " + USAGE);
					}
				}

				if (wifiNodeName == null) {
					ActionLog.log("Invalid port");
					throw new TclException(interp, "Invalid WLAN_NAME, " + USAGE);
				} else {
					// The timeout defaults to 20. An explicit value must parse as an integer from
					// 1 to 999.
					int timeout = 20;
					if (argv.length == 6) {
						if (!"-timeout".equals(argv[4].toString().toLowerCase())) {
							ActionLog.log("Invalid argument: " + argv[4]);
							throw new TclException(interp, 
									"Invalid argument, " + USAGE);
						}

						try {
							// An out-of-range value such as 0 or 1000 throws a TclException from
							// inside the try. The catch below handles only NumberFormatException,
							// so that exception passes through unchanged, with the same message as
							// a non-numeric value.
							if ((timeout = Integer.parseInt(argv[5]
									.toString())) <= 0 || timeout > 999) {
								ActionLog.log("Invalid timeout: " + argv[5]);
								throw new TclException(interp, 
										"Invalid timeout, " + USAGE);
							}
						} catch (NumberFormatException e) {
							ActionLog.log("Invalid timeout: " + argv[5]);
							throw new TclException(interp, 
									"Invalid timeout, " + USAGE);
						}
					}

					StringBuilder resultOutput = new StringBuilder();
					String error;
					if ((error = execute(testServer, wifiNodeName, timeout, resultOutput)) != null) {
						throw TclUtil.GenericException(error);
					} else {
						interp.setResult(resultOutput.toString());
					}
				}
			}
		} else {
			ActionLog.log("Invalid Arguments");
			throw TclUtil.InvalidArguments(
					"Invalid TS_INFO_HANDLE, " + USAGE);
		}
	}

	/**
	 * Returns null on success, filling resultOutput through the request client's send, or returns
	 * the server's error message. It is public and does no argument checking of its own.
	 */
	public final String execute(TsInfo testServer, String wlanName, int timeout, StringBuilder resultOutput) {
		TclLoggedAction scanAction = new TclLoggedAction("ScanWlanAction");
		TsRequestClient scanWlanUtil = new TsRequestClient();
		ActionLog.log("PC.scanWlan name=" + testServer.getName() + " ip=" + testServer.getIp() + " wlan=" + wlanName);

		scanAction.progress.init("Test Server Scan WLAN Function", "name=" + testServer.getName() + " ip=" + testServer.getIp() + " wlan=" + wlanName);
		
		scanAction.progress.update(25, "Sending Request to the TAS");
		ServerResponse response;
		if ((response = scanWlanUtil.send(scanWlanUtil.createScanWlanRequest(testServer.getId(), wlanName, timeout, null), resultOutput)).getStatus() == 200) {
			scanAction.progress.update(95, "Scan WLAN ");
			scanAction.progress.done();
			ActionLog.log("perform: OK");
			return null;
		} else {
			String error = response.getMessage();
			scanAction.progress.update(95, "Response: " + response.getMessage());
			scanAction.progress.done();
			ActionLog.log("perform failed: " + error);
			return error;
		}
	}
	
	@Override
	public boolean getHelp(Interp interp, int argc, TclObject[] argv) {
		interp.setResult(USAGE);
		return true;
	}
}
