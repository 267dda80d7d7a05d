/*
 * Tests read the results of one run made once for the whole class: runSession builds a session
 * with two test servers, adds steps and a criterion, runs it, waits until IsRunning is false and
 * keeps the run id. The interpreter, the Tcl variable ts and the run id are static and shared by
 * every test, so tests read that session and do not change it; the test that needs a failing run
 * builds a second session. q and points wrap measurement queries and GraphPoints, so that
 * measurements, graph points and downloaded files can be checked against one another. logout runs
 * once, after all tests.
 */
package com.jalririx.ls.tcl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Measurements, graph points, reports and result files of a session the stand-in TAS ran (ts1 and ts2, a test case each). */
class ResultsTest
{
	/**
	 * A single interpreter for the class; the Tcl variable ts it holds is used by q and points.
	 */
	private static TclScript tcl;
	private static String rid;
	@TempDir
	Path dir;

	@BeforeAll
	static void runSession() throws Exception
	{
		tcl = new TclScript();
		tcl.login();
		// session and until are Tcl procs used by this test; each Step picks a group and its test
		// case by TsIndex and TcIndex.
		tcl.eval("set ts [session ResultsTest {1 {{Basic Sessions}} 2 {{Basic Data Transfer}}} -Duration 3]\n"
				+ "ls::create Step -under $ts -TsIndex 0 -TcIndex 0; ls::create Step -under $ts -TsIndex 1 -TcIndex 0\n"
				+ "ls::create Criterion -under $ts -Tab {Test Summary} -Measurement Attempts -Condition >= -Value 1\n"
				+ "ls::perform Run -TestSession $ts\n"
				+ "until {![ls::get $ts -IsRunning]} 30");
		// The run id is part of the names of the report and result files.
		rid = tcl.eval("ls::get $ts -RunId");
	}

	@AfterAll
	static void logout() throws Exception
	{
		tcl.eval("ls::logout");
	}

	private static String q(String options) throws Exception
	{
		return tcl.eval("ls::query measurements $ts " + options);
	}

	private static List<String> points(String options) throws Exception
	{
		// Each GraphPoints element is a pair, and index 1 of each pair is its value.
		tcl.eval("set p [ls::retrieve GraphPoints $ts -tab {Test Summary} " + options + "]");
		List<String> values = new ArrayList<String>();
		for (int i = 0; i < Integer.parseInt(tcl.eval("llength $p")); i++)
		{
			values.add(tcl.eval("lindex $p " + i + " 1"));
		}
		return values;
	}

	@Test
	void measurementsFollowTheIntervalsTheRunPushed() throws Exception
	{
		// Every row starts with the tab, so the tab is taken once from the last row and put in
		// front of the names.
		assertEquals("{Test Summary} {Elapsed Time} Attempts Successes Failures {Sessions Established}",
				tcl.eval("set l {}; foreach r [ls::query measurements $ts] {lappend l [lindex $r 1]}; linsert $l 0 [lindex $r 0]"));
		// The Individual query gives ts0 and the raw per-group query gives ts1; the overall raw
		// value must equal their sum, for example 5 and 12 give 17.
		long ts0 = Long.parseLong(q("-type Individual -ts 0 -tc 0 -name Attempts"));
		long ts1 = Long.parseLong(q("-ts 1 -tc 0 -raw -name Attempts"));
		assertTrue(ts1 > ts0 && ts0 > 0);
		assertEquals(String.valueOf(ts0 + ts1), q("-raw -name Attempts"));
		// Subtotal tab ts2 covers the second group, index 1, so it equals ts1.
		assertEquals(String.valueOf(ts1), q("-subtotal_tab ts2 -name Attempts"));
		// The formatted elapsed time is the raw value plus " s".
		assertEquals(q("-raw -name {Elapsed Time}") + " s", q("-formatted -name {Elapsed Time}"));
		assertEquals("", q("-tab Other"));
		// The first per-interval row matches the per-interval point of the last interval: Interval
		// gives the count, less 1 for the list index, so with 4 intervals it is get(3).
		assertEquals("{Test Summary} {Attempts  (P-I)} " + points("-name Attempts -perInterval").get(Integer.parseInt(q("-name Interval")) - 1),
				tcl.eval("lindex [ls::query measurements $ts -perInterval] 0"));
		List<String> p = points("-name Attempts");
		// -lastInterval gives the point before the final one.
		assertEquals(p.get(p.size() - 2), q("-lastInterval -name Attempts"));

		assertEquals("Subtotal tab 'ts9' not found", tcl.error("ls::query measurements $ts -subtotal_tab ts9"));
		assertEquals("ts and tc must be specified with Individual", tcl.error("ls::query measurements $ts -type Individual -ts 0"));
		assertEquals("checkLastIntervalIfNoValue only valid with -Name option", tcl.error("ls::query measurements $ts -checkLastIntervalIfNoValue"));
		assertEquals("Measurement not found", tcl.error("ls::query measurements $ts -tab Other -name Attempts"));
		assertEquals("No measurements to query", tcl.error("ls::query measurements [ls::create TestSession]"));
	}

	@Test
	void graphPointsAreTheValuesOfEachInterval() throws Exception
	{
		List<String> all = points("-name Attempts");
		// There is one cumulative point per interval, the final point equals the raw total, and
		// the per-interval points add up to it: 3, 4 and 5 would give cumulative points 3, 7 and
		// 12.
		assertEquals(q("-name Interval"), String.valueOf(all.size()));
		assertEquals(q("-raw -name Attempts"), all.get(all.size() - 1));
		long sum = 0;
		for (String v : points("-name Attempts -perInterval"))
		{
			sum += Long.parseLong(v);
		}
		assertEquals(all.get(all.size() - 1), String.valueOf(sum));
		List<String> one = points("-name Attempts -ts 0 -tc 0");
		assertEquals(q("-ts 0 -tc 0 -name Attempts"), one.get(one.size() - 1));
		List<String> sub = points("-name Attempts -subtotal_tab ts2");
		assertEquals(q("-subtotal_tab ts2 -name Attempts"), sub.get(sub.size() - 1));

		assertEquals("Tab and name must be specified", tcl.error("ls::retrieve GraphPoints $ts -name Attempts"));
		assertEquals("ts and tc must be specified together", tcl.error("ls::retrieve GraphPoints $ts -tab x -name Attempts -ts 0"));
		assertEquals("Subtab not found", tcl.error("ls::retrieve GraphPoints $ts -tab x -name Attempts -subtotal_tab ts9"));
		assertEquals("Measurement not found", tcl.error("ls::retrieve GraphPoints $ts -tab Other -name Attempts"));
	}

	@Test
	void perSessionReportIsWrittenToTheResults() throws Exception
	{
		// A starting index of 0 and 2 gives sessions 0 and 1 on each test server: a header and
		// four rows.
		assertEquals("", tcl.eval("ls::perform GeneratePerSessionReport -RunId " + rid + " 0 2"));
		// The report file is named from the run id and both numbers.
		tcl.eval("ls::perform RetrieveResults -File PSR-" + rid + "_0_2.csv {" + dir + "}");
		List<String> rows = Files.readAllLines(dir.resolve("PSR-" + rid + "_0_2.csv"));
		assertEquals("Session,Test Server,Test Case,Name", rows.get(0));
		assertTrue(rows.containsAll(List.of("0,ts1,0,Basic Sessions", "1,ts1,0,Basic Sessions", "1,ts2,0,Basic Data Transfer")));
		assertEquals(5, rows.size());

		assertEquals("", tcl.eval("ls::perform GeneratePerSessionReport -TestSession $ts"));
		// A run the server does not know reports a 404 status with its text.
		assertEquals("404:Run 99999 not found", tcl.error("ls::perform GeneratePerSessionReport -RunId 99999"));
		assertTrue(tcl.error("ls::perform GeneratePerSessionReport -RunId " + rid + " -1 2").startsWith("STARTING_INDEX must be >= 0\n"));
	}

	@Test
	void saveReportWritesTheRunsReportFiles() throws Exception
	{
		// format 1 with tsIndex -2 writes the summary CSV and one file per test case, named with
		// _tsNtcM.
		tcl.eval("set ro [ls::create ReportOptions -format 1 -tsIndex -2]");
		assertEquals("", tcl.eval("ls::perform SaveReport $ts $ro {" + dir.resolve("r.csv") + "}"));
		List<String> rows = Files.readAllLines(dir.resolve("r.csv"));
		assertEquals("Interval,Test Summary/Elapsed Time,Test Summary/Attempts,Test Summary/Successes,Test Summary/Failures,Test Summary/Sessions Established", rows.get(0));
		// There is one row per interval after the header, and column 2 holds Attempts.
		assertEquals(q("-name Interval"), String.valueOf(rows.size() - 1));
		assertEquals(q("-raw -name Attempts"), rows.get(rows.size() - 1).split(",")[2]);
		List<String> tc = Files.readAllLines(dir.resolve("r_ts1tc0.csv"));
		assertEquals(q("-ts 1 -tc 0 -name Attempts"), tc.get(tc.size() - 1).split(",")[2]);
		assertTrue(Files.isRegularFile(dir.resolve("r_ts0tc0.csv")));

		// Writing to an existing file without -overwrite is refused.
		assertEquals("File r.csv exists and overwrite flag is false", tcl.error("ls::perform SaveReport $ts $ro {" + dir.resolve("r.csv") + "}"));
		tcl.eval("ls::config $ro -format 0 -tsIndex -1");
		assertEquals("", tcl.eval("ls::perform SaveReport $ts $ro {" + dir.resolve("r.xls") + "} -overwrite"));
		assertTrue(Files.readString(dir.resolve("r.xls")).startsWith("Interval\tTest Summary/Elapsed Time\t"));
		// format 2 is refused as an invalid format.
		assertEquals("Invalid Format attribute", tcl.error("ls::config $ro -format 2; ls::perform SaveReport $ts $ro {" + dir.resolve("r") + "}"));
	}

	@Test
	void tacReportZipsSessionStatisticsAndResultFiles() throws Exception
	{
		Path zip = dir.resolve("tac.zip");
		// -allfiles adds the run's result files under results/ in the zip.
		assertEquals("", tcl.eval("ls::perform GenerateTacReport $ts {" + zip + "} -allfiles"));
		try (ZipFile z = new ZipFile(zip.toFile()))
		{
			List<String> names = new ArrayList<String>();
			z.stream().map(ZipEntry::getName).forEach(names::add);
			assertTrue(names.containsAll(List.of("session.xml", "statistics.csv", "results/Basic Sessions_ts0tc0_R" + rid + ".csv", "results/Basic Data Transfer_ts1tc0_R" + rid + ".csv")));
			String stats = new String(z.getInputStream(z.getEntry("statistics.csv")).readAllBytes());
			// Statistics rows are tab, subtab, name and value.
			assertTrue(stats.contains("Test Summary,Test Summary,Attempts," + q("-name Attempts") + "\n"));
			assertTrue(new String(z.getInputStream(z.getEntry("session.xml")).readAllBytes()).contains("<name>ResultsTest</name>"));
		}
		// The zip is not replaced once it exists.
		assertEquals("Invalid FILE_PATHNAME, file exists", tcl.error("ls::perform GenerateTacReport $ts {" + zip + "}"));
	}

	@Test
	void retrieveResultsDownloadsTheRunsOwnFilesWithItsVerdict() throws Exception
	{
		// a later run of the same session, slower and failing its criterion, leaves the first run's files as they were
		tcl.eval("set b [session ResultsTest {1 {{Basic Sessions}} 2 {{Basic Data Transfer}}} -Duration 2]; ls::config $b.TsGroup(1).Scripts(0) -Rate_Per_Sec 20\n"
				+ "ls::create Step -under $b -TsIndex 1 -TcIndex 0; ls::create Criterion -under $b -Tab {Test Summary} -Measurement Attempts -Condition >= -Value 100000\n"
				+ "ls::perform Run -TestSession $b; until {![ls::get $b -IsRunning]} 30");
		// -PrefixWithPassFail names each file after the verdict of its run; the first run met its
		// criterion, so its files are PASSED.
		assertEquals("", tcl.eval("ls::perform RetrieveResults $ts -PrefixWithPassFail {" + dir + "}"));
		List<String> rows = Files.readAllLines(dir.resolve("PASSED_Basic Data Transfer_ts1tc0_R" + rid + ".csv"));
		assertEquals("Interval,Elapsed Time,Attempts,Successes,Failures,Sessions Established", rows.get(0));
		assertEquals(q("-ts 1 -tc 0 -name Attempts"), rows.get(rows.size() - 1).split(",")[2]);
		assertTrue(Files.isRegularFile(dir.resolve("PASSED_Basic Sessions_ts0tc0_R" + rid + ".csv")));
		assertEquals("", tcl.eval("ls::perform RetrieveResults $b -PrefixWithPassFail {" + dir + "}"));
		// Run b's criterion of 100000 attempts is not met, so its file is FAILED.
		assertTrue(Files.isRegularFile(dir.resolve("FAILED_Basic Data Transfer_ts1tc0_R" + tcl.eval("ls::get $b -RunId") + ".csv")));

		// A missing file gives one line per file with the 404 status.
		assertTrue(tcl.error("ls::perform RetrieveResults -File nosuch.csv {" + dir + "}").startsWith("Unable to retrieve:\nnosuch.csv: 404:"));
		Path one = Files.createDirectory(dir.resolve("one"));
		String name = "Basic Sessions_ts0tc0_R" + rid + ".csv";
		// With -File, the download keeps the name it was given, with no verdict prefix.
		assertEquals("", tcl.eval("ls::perform RetrieveResults -File {" + name + "} -PrefixWithPassFail {" + one + "}"));
		assertTrue(Files.isRegularFile(one.resolve(name)));
		// A session that has never been run has no results to retrieve.
		assertEquals("Invalid TestSession, has not been run", tcl.error("ls::perform RetrieveResults [ls::create TestSession] {" + dir + "}"));
	}
}
