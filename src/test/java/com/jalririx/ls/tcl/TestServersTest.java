/*
 * Each test gets a new JTcl interp logged in as admin (through TclScript.LoggedIn), runs ls::
 * commands as a script would, and checks either the result from eval or the message from error.
 * The TAS server is a static field of TclScript and is started once, so every test sees the same
 * servers ts1 to ts3 with ids 1 to 3. For that reason, tests that add a server delete it again,
 * and the configuration test puts ts3 back as it found it. Capture files are written to a JUnit
 * temporary directory.
 */
package com.jalririx.ls.tcl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Test servers on the stand-in TAS: find, add, change, delete, recycle, configure, scan and capture. */
class TestServersTest extends TclScript.LoggedIn
{
	/**
	 * JUnit injects a new empty directory for each test; PortCapture Retrieve writes the pcap
	 * files there, and the tests read them back.
	 */
	@TempDir
	Path dir;

	@Test
	void queryMapsNamesAndIds() throws Exception
	{
		// TsId maps a name to an id and TsName maps an id to a name; both return the bare value.
		assertEquals("2", tcl.eval("ls::query TsId ts2"));
		assertEquals("ts3", tcl.eval("ls::query TsName 3"));
		// Name lookup is case-sensitive: TS2 differs from ts2 only in case and is not found.
		assertEquals("TS not found", tcl.error("ls::query TsId TS2"));
		assertEquals("TS not found", tcl.error("ls::query TsName 99"));
		// An id that is not an integer fails argument parsing, and the message quotes the value,
		// unlike the "TS not found" of an unknown number.
		assertTrue(tcl.error("ls::query TsName two").contains("\"two\""));
		assertEquals(QueryCommand.USAGE_TS_ID, tcl.error("ls::query TsId"));
	}

	@Test
	void retrieveTsInfoReadsTheServersDetails() throws Exception
	{
		// The handle is kept in the Tcl variable ts; ls::get with several options returns one
		// {name value} pair per option, in the order asked.
		tcl.eval("set ts [ls::retrieve TsInfo -name ts1]");
		assertEquals("{Id 1} {ManagementIp 127.0.0.2} {Status Ready} {PortCapture true}",
				tcl.eval("ls::get $ts -Id -ManagementIp -Status -PortCapture"));
		// Indexed paths reach into list attributes, with indexes from 0; each pair is keyed by the
		// last segment of the path (Name, Base), not by the whole path.
		assertEquals("{Name eth2} {Base 127.0.11.1} {Name wlan1} {Name wwan0}",
				tcl.eval("ls::get $ts -NodeIps(1).Name -NodeIps(1).Base -WifiNodes(1).Name -Wwans(0).Name"));
		// With a single option, ls::get returns the bare value, without the pair.
		assertEquals("ts3 false", tcl.eval("set t [ls::retrieve TsInfo -id 3]; list [ls::get $t -Name] [ls::get $t -NodeIps(0).Down]"));

		assertEquals("TS not found", tcl.error("ls::retrieve TsInfo -id 99"));
		assertEquals("TS not found", tcl.error("ls::retrieve TsInfo -name nosuch"));
		// TsInfo can be looked up only by -id or -name.
		assertTrue(tcl.error("ls::retrieve TsInfo -ip 127.0.0.2").startsWith("Invalid arguments, "));
	}

	@Test
	void addModifyAndDeleteATestServer() throws Exception
	{
		// The new id comes back as text and is spliced into later scripts; a freshly added server
		// reports Offline.
		String id = tcl.eval("ls::perform AddTs -Name tsW10 -Ip 127.0.0.70");
		assertEquals(id, tcl.eval("ls::query TsId tsW10"));
		tcl.eval("set ts [ls::retrieve TsInfo -id " + id + "]");
		assertEquals("{Name tsW10} {ManagementIp 127.0.0.70} {Status Offline}", tcl.eval("ls::get $ts -Name -ManagementIp -Status"));

		// ls::config only changes the local handle, and the server sees the change only after
		// ModifyTs; re-retrieving by name proves it was stored.
		tcl.eval("ls::config $ts -ManagementIp 127.0.0.71; ls::perform ModifyTs $ts");
		assertEquals("127.0.0.71", tcl.eval("ls::get [ls::retrieve TsInfo -name tsW10] -ManagementIp"));

		assertEquals("", tcl.eval("ls::perform DeleteTs $ts"));
		assertEquals("TS not found", tcl.error("ls::retrieve TsInfo -id " + id));
		// Deleting the same handle a second time names the id in the error.
		assertEquals("Test Server " + id + " not found", tcl.error("ls::perform DeleteTs $ts"));
	}

	@Test
	void addAndModifyCheckNamesAndAddresses() throws Exception
	{
		assertEquals("Test Server ts1 already exists", tcl.error("ls::perform AddTs -Name ts1 -Ip 127.0.0.80"));
		assertEquals("Management address 127.0.0.3 is used by Test Server ts2", tcl.error("ls::perform AddTs -Name tsW10b -Ip 127.0.0.3"));
		// Options are taken in a fixed order, so -Ip before -Name gives the usage text rather than
		// a lookup.
		assertEquals(PerformCommandAddTs.USAGE, tcl.error("ls::perform AddTs -Ip 127.0.0.80 -Name tsW10b"));
		assertEquals("Invalid Management Port IP Address.", tcl.error("ls::perform AddTs -Name tsW10b -Ip bad..ip"));
		// IPv6 addresses are sent in the unpadded full form.
		String id = tcl.eval("ls::perform AddTs -Name tsW10b -Ip fe80::1");
		tcl.eval("set ts [ls::retrieve TsInfo -id " + id + "]");
		assertEquals("fe80:0:0:0:0:0:0:1", tcl.eval("ls::get $ts -ManagementIp"));

		assertEquals("Cannot change Test Server name with ModifyTs.  To change name first DeleteTs then AddTs",
				tcl.error("ls::config $ts -Name tsW10c; ls::perform ModifyTs $ts"));
		// Config changes stay on the handle even when ModifyTs fails, so -Id 999 is still set on
		// the next line.
		assertTrue(tcl.error("ls::config $ts -Name ts2 -Id 999; ls::perform ModifyTs $ts").startsWith("Invalid id, cannot modify Test Server by name"));
		assertEquals("Test Server does not exist, use AddTs", tcl.error("ls::config $ts -Name tsW10c; ls::perform ModifyTs $ts"));
		// Id and name are restored here, so the only remaining conflict is the address already
		// held by ts3.
		assertEquals("Management address 127.0.0.4 is used by Test Server ts3",
				tcl.error("ls::config $ts -Id " + id + " -Name tsW10b -ManagementIp 127.0.0.4; ls::perform ModifyTs $ts"));
		// A SutInfo handle is not a TsInfo handle, so only the usage text comes back.
		assertEquals(PerformCommandModifyTs.USAGE, tcl.error("ls::perform ModifyTs [ls::create SutInfo]"));
		// Removes the added server so later tests see only the seeded ones.
		tcl.eval("ls::perform DeleteTs $ts");
	}

	@Test
	void recycleOrRestartATestServer() throws Exception
	{
		tcl.eval("set ts [ls::retrieve TsInfo -name ts3]; ls::perform PortCapture $ts eth1 Start");
		assertEquals("", tcl.eval("ls::perform RecycleTs -name ts3"));
		// A recycle ends the captures of the test server; their files stay.
		assertEquals("No capture is running on eth1 of ts3", tcl.error("ls::perform PortCapture $ts eth1 Stop"));
		// Retrieve without -confirm still returns the file names, which start with server and
		// port.
		assertTrue(tcl.eval("ls::perform PortCapture $ts eth1 Retrieve " + dir).contains("ts3_eth1_"));
		assertEquals("", tcl.eval("ls::perform RecycleTs -id 2 restart confirm_tas_addr"));

		assertEquals("Recycle failed: Test Server 77 not found", tcl.error("ls::perform RecycleTs -id 77"));
		assertEquals(Recycle.USAGE_RECYCLE, tcl.error("ls::perform RecycleTs -name ts1 confirm_tas_addr"));
		assertEquals(Recycle.USAGE_RECYCLE, tcl.error("ls::perform RecycleTs -ip 127.0.0.2"));
		// A server that was only just added stays Offline, so restarting it reports "not
		// responding".
		String id = tcl.eval("ls::perform AddTs -Name tsW10r -Ip 127.0.0.72");
		assertEquals("Recycle failed: Test Server tsW10r is not responding", tcl.error("ls::perform RecycleTs -name tsW10r restart"));
		tcl.eval("ls::perform DeleteTs [ls::retrieve TsInfo -id " + id + "]");
	}

	@Test
	void retrieveAndApplyAConfiguration() throws Exception
	{
		// Reading the configuration needs the server's password; orig is kept so ts3 can be
		// restored at the end of the test.
		tcl.eval("set orig [ls::perform RetrieveTsConfiguration -name ts3 ts3secret]");
		assertEquals("127.0.0.4", tcl.eval("lindex [ls::get $orig -ManagementFields] 1"));
		// The fifth interface field is the IP count, which TsInfo reports as NodeIps(0).NumIps.
		assertEquals("{eth1 127.0.30.1 /24 127.0.30.10 50 true true up {}}", tcl.eval("ls::get $orig -InterfaceList"));

		tcl.eval("set c [ls::perform RetrieveTsConfiguration -id 3 ts3secret]");
		tcl.eval("ls::config $c -InterfaceList {{eth1 127.0.30.1 /24 127.0.30.10 3000 true}}");
		// 3000 exceeds the limit of 2000, and the interface is named by its list index as well as
		// by its name.
		assertEquals("Eth(0), 'eth1' - # of IPs cannot be greater than 2000", tcl.error("ls::perform ApplyTsConfiguration $c ts3secret -checkOnly"));
		tcl.eval("ls::config $c -InterfaceList {{eth1 127.0.30.1 /24 127.0.30.10 40 true}}");
		assertEquals("", tcl.eval("ls::perform ApplyTsConfiguration $c ts3secret -checkOnly"));
		assertEquals("50", tcl.eval("ls::get [ls::retrieve TsInfo -id 3] -NodeIps(0).NumIps"));

		// Not applied while the test server captures, unless -force.
		tcl.eval("set ts [ls::retrieve TsInfo -id 3]; ls::perform PortCapture $ts eth1 Start");
		assertEquals("The Test Server is currently in use", tcl.error("ls::perform ApplyTsConfiguration $c ts3secret"));
		assertEquals("", tcl.eval("ls::perform ApplyTsConfiguration $c ts3secret -force"));
		assertEquals("40", tcl.eval("ls::get [ls::retrieve TsInfo -id 3] -NodeIps(0).NumIps"));
		assertEquals("No capture is running on eth1 of ts3", tcl.error("ls::perform PortCapture $ts eth1 Stop"));

		tcl.eval("ls::config $c -ManagementFields {eth0 127.0.0.14 255.0.0.0 127.0.0.1}; ls::perform ApplyTsConfiguration $c ts3secret");
		// Changing the management address keeps the server's id: it is still 3.
		assertEquals("127.0.0.14 3", tcl.eval("list [ls::get [ls::retrieve TsInfo -name ts3] -ManagementIp] [ls::query TsId ts3]"));
		assertEquals("127.0.0.14", tcl.eval("lindex [ls::get [ls::perform RetrieveTsConfiguration -id 3 ts3secret] -ManagementFields] 1"));

		tcl.eval("ls::config $c -InterfaceList {{eth1 127.0.30.1 /24 127.0.30.10 5 true} {eth5 127.0.31.1 /24 127.0.31.10 5 true}}");
		// Refusals from the server itself carry the "Error Response: " prefix.
		assertEquals("Error Response: Test Server ts3 has no port for interface eth5", tcl.error("ls::perform ApplyTsConfiguration $c ts3secret"));
		assertEquals("Error Response: Invalid password for Test Server ts3", tcl.error("ls::perform ApplyTsConfiguration $orig tspass"));
		// Restores ts3's original address and its count of 50 for the tests that follow.
		assertEquals("", tcl.eval("ls::perform ApplyTsConfiguration $orig ts3secret"));
		assertEquals("127.0.0.4 50", tcl.eval("set t [ls::retrieve TsInfo -id 3]; list [ls::get $t -ManagementIp] [ls::get $t -NodeIps(0).NumIps]"));

		assertEquals("Error Response: Invalid password for Test Server ts3", tcl.error("ls::perform RetrieveTsConfiguration -name ts3 tspass"));
		// A configuration lookup of an unknown id has its own wording, unlike the "TS not found"
		// from TsInfo.
		assertEquals("Test Server Not Found", tcl.error("ls::perform RetrieveTsConfiguration -id 99 ts3secret"));
		assertEquals(PerformCommandGetTsConfig.USAGE, tcl.error("ls::perform RetrieveTsConfiguration -ip 127.0.0.4 ts3secret"));
		// A TsInfo handle is not a configuration handle, so only the usage text comes back.
		assertEquals(PerformCommandApplyTsConfig.USAGE, tcl.error("ls::perform ApplyTsConfiguration $ts ts3secret"));
	}

	@Test
	void scanAWlanNode() throws Exception
	{
		tcl.eval("set ts [ls::retrieve TsInfo -name ts1]");
		String scan = tcl.eval("ls::perform ScanWlan $ts wlan0");
		// The scan on wlan0 must list lab-ap-1 and lab-ap-2 but not lab-ap-5g, which appears only
		// on wlan1.
		assertTrue(scan.contains("lab-ap-1") && scan.contains("lab-ap-2") && !scan.contains("lab-ap-5g"), scan);
		// WLAN names are matched regardless of case and reported in lower case; the header
		// includes the timeout given.
		scan = tcl.eval("ls::perform ScanWlan $ts WLAN1 -timeout 5");
		assertTrue(scan.startsWith("Scan of wlan1 (802.11ac) on ts1, 5 s") && scan.contains("lab-ap-5g"), scan);

		String usage = PerformCommandWlanScan.USAGE;
		assertEquals("Invalid WLAN_NAME, " + usage, tcl.error("ls::perform ScanWlan $ts wlan7"));
		// eth1 exists but is not a WLAN node, so it gets the same message as the unknown wlan7.
		assertEquals("Invalid WLAN_NAME, " + usage, tcl.error("ls::perform ScanWlan $ts eth1"));
		assertEquals("Invalid timeout, " + usage, tcl.error("ls::perform ScanWlan $ts wlan0 -timeout 1000"));
		assertEquals("Invalid argument, " + usage, tcl.error("ls::perform ScanWlan $ts wlan0 -time 5"));
		assertEquals("Invalid TS_INFO_HANDLE, " + usage, tcl.error("ls::perform ScanWlan [ls::create SutInfo] wlan0"));
	}

	@Test
	void captureOnAPortAndRetrieveItsFiles() throws Exception
	{
		tcl.eval("set ts [ls::retrieve TsInfo -name ts1]");
		assertEquals("", tcl.eval("ls::perform PortCapture $ts eth2 Start"));
		// Duplicate detection ignores case: ETH2 is the capture already running on eth2.
		assertEquals("A capture is already running on eth2 of ts1", tcl.error("ls::perform PortCapture $ts ETH2 Start"));
		// A running capture blocks DeleteTs.
		assertEquals("Test Server ts1 is capturing on eth2", tcl.error("ls::perform DeleteTs $ts"));
		assertEquals("", tcl.eval("ls::perform PortCapture $ts eth2 Stop"));
		String files = tcl.eval("ls::perform PortCapture $ts eth2 Retrieve " + dir + " -confirm");
		// The names come back as a Tcl list, so lindex picks out the first one.
		String first = tcl.eval("lindex {" + files + "} 0");
		assertTrue(first.matches("ts1_eth2_\\d+\\.pcap"), files);
		byte[] pcap = Files.readAllBytes(dir.resolve(first));
		// The retrieved file must begin with these fixed four bytes.
		assertArrayEquals(new byte[] { (byte) 0xd4, (byte) 0xc3, (byte) 0xb2, (byte) 0xa1 }, Arrays.copyOf(pcap, 4));
		// Nothing was captured on wwan0, so there are no files and the call fails.
		assertEquals("No PCAP files retrieved", tcl.error("ls::perform PortCapture $ts wwan0 Retrieve " + dir + " -confirm"));
		assertEquals("No capture is running on wlan0 of ts1", tcl.error("ls::perform PortCapture $ts wlan0 Stop"));

		// ts2 captures on all its eths at once: one file per eth under the key "eth".
		tcl.eval("set ts2 [ls::retrieve TsInfo -name ts2]; ls::perform PortCapture $ts2 eth1 Start");
		assertEquals("A capture is already running on all eths of ts2", tcl.error("ls::perform PortCapture $ts2 eth2 Start"));
		// Stopping through eth2 ends the capture that was started through eth1.
		tcl.eval("ls::perform PortCapture $ts2 eth2 Stop");
		files = tcl.eval("ls::perform PortCapture $ts2 eth1 Retrieve " + dir.resolve("all"));
		assertTrue(files.contains("_eth1_") && files.contains("_eth2_"), files);
		// Retrieve creates the missing subdirectory all and writes the files into it.
		assertTrue(Files.isRegularFile(dir.resolve("all").resolve(tcl.eval("lindex {" + files + "} 0"))));

		String usage = PerformCommandPortCapture.USAGE;
		assertEquals("Invalid PORT_NAME, " + usage, tcl.error("ls::perform PortCapture $ts eth9 Start"));
		// The action is echoed in lower case within quotes.
		assertEquals("Invalid action 'pause', " + usage, tcl.error("ls::perform PortCapture $ts eth1 Pause"));
		// Retrieve without a directory gives only the usage text.
		assertEquals(usage, tcl.error("ls::perform PortCapture $ts eth1 Retrieve"));
		assertEquals("Invalid TEST_SESSION_HANDLE OR TS_INFO_HANDLE, " + usage, tcl.error("ls::perform PortCapture [ls::create SutInfo] eth1 Start"));
	}

	@Test
	void captureOnATestSessionsPortKeepsRunFilesApart() throws Exception
	{
		tcl.eval("set s [session tsW10 {1 {{Basic Sessions}}} -Library -3]; ls::create -TestNode-Node1 -under $s.TsGroup(0).Scripts(0) -NodeInterface eth1\n"
				+ "ls::perform GeneratePortCaptureConfiguration -TestSession $s");
		// With a session handle, the server is chosen by its group index (0), and port names
		// ignore case.
		tcl.eval("ls::perform PortCapture $s 0 eth1 Start; ls::perform PortCapture $s 0 ETH1 Stop");
		String files = tcl.eval("ls::perform PortCapture $s 0 eth1 Retrieve " + dir);
		// Outside a run, the names follow the pattern server_port_digits.pcap, and there may be
		// one or more of them.
		assertTrue(files.matches("(ts1_eth1_\\d+\\.pcap ?)+"), files);

		// Within a run, captures are kept under the run id and only that run's files are fetched.
		tcl.eval("ls::create Step -under $s; ls::perform Run -TestSession $s");
		String rid = tcl.eval("ls::get $s -RunId");
		tcl.eval("ls::perform PortCapture $s 0 eth1 Start; ls::perform PortCapture $s 0 eth1 Stop");
		files = tcl.eval("ls::perform PortCapture $s 0 eth1 Retrieve " + dir);
		// The run is aborted before the assertion, so a failed match does not leave it running.
		tcl.eval("ls::perform Abort -TestSession $s");
		// Inside a run, R and the run id come right before the port name, with no underscore
		// between them.
		assertTrue(files.matches("ts1_R" + rid + "eth1_\\d+\\.pcap"), files);

		String usage = PerformCommandPortCapture.USAGE;
		// The session has one group, so index 1 is out of range.
		assertEquals("Invalid TS_IDX, " + usage, tcl.error("ls::perform PortCapture $s 1 eth1 Start"));
		assertEquals("Invalid PORT_NAME, " + usage, tcl.error("ls::perform PortCapture $s 0 eth2 Start"));
		assertEquals("Missing action, " + usage, tcl.error("ls::perform PortCapture $s 0 eth1"));
	}
}
