/*
 * Drives the guard provider through ContentResolver.update under Robolectric and checks the codes
 * returned for virus scan, virus database update, SMS judging and SMS reporting. Each test gets a
 * fresh temporary folder, and its server subfolder is published as server.dir, where
 * TMSApplication.serverFile finds the server's virus.db and reports.txt. Local databases go in the
 * application's files dir, which TMSApplication.localFile reads. The apk helper writes one-entry
 * zips whose bytes include their own name, so every APK has its own SHA-256 for database lines to
 * key on.
 */
package com.tencent.tmsprovider;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class GuardProviderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File server;
	private ContentResolver resolver;

	@Before
	public void setUp() throws Exception {
		server = tmp.newFolder("server");
		// Set in every setUp because TemporaryFolder gives a new path per test and one test clears
		// the property partway through.
		System.setProperty("server.dir", server.getPath());
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
	}

	@After
	public void tearDown() {
		System.clearProperty("server.dir");
	}

	/**
	 * The entry name decides what the provider finds inside, such as a lib/ path or classes.dex;
	 * the entry's content is the file name.
	 */
	private File apk(String name, String entry) throws Exception {
		File apk = tmp.newFile(name);
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			zip.putNextEntry(new ZipEntry(entry));
			zip.write(name.getBytes());
		}
		return apk;
	}

	/**
	 * The first line is the version that UpdateManager.version parses, and QScannerManager.lookup
	 * skips it; lines are joined with no trailing newline.
	 */
	private static void database(File dir, String... lines) throws Exception {
		Files.write(new File(dir, "virus.db").toPath(), String.join("\n", lines).getBytes());
	}

	private static String sha(File apk) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk.toPath()));
		// Signum 1 keeps a digest whose first byte is 0x80 or more positive, and %064x restores
		// leading zeros, matching QScannerManager's hex exactly.
		return String.format("%064x", new BigInteger(1, digest));
	}

	private int scan(File apk, Boolean cloud) {
		ContentValues values = new ContentValues();
		// A null Boolean is still stored under the key, so the provider sees cloud_scan present
		// but null.
		values.put("cloud_scan", cloud);
		return resolver.update(GuardProvider.VIRUS_SCAN_URI, values, null, new String[] { apk.getPath() });
	}

	private int call(Uri uri, String... args) {
		return resolver.update(uri, null, null, args);
	}

	@Test
	public void startExtractsNativeLibrariesOfTheApk() throws Exception {
		File lib = new File("/data/data/com.tencent.tmsprovider/app_libs/libguard.so");
		// Deleted first so a file left by an earlier run cannot satisfy the content check below.
		lib.delete();
		RuntimeEnvironment.getApplication().getApplicationInfo().publicSourceDir = apk("app.apk", "lib/arm64-v8a/libguard.so").getPath();
		// The unknown path is expected to return -1, yet the library must already be extracted, so
		// extraction is expected on any call.
		assertEquals(-1, call(Uri.parse("content://guard/unknown")));
		assertEquals("app.apk", new String(Files.readAllBytes(lib.toPath())));
	}

	@Test
	public void virusScanGivesTheInstalledDatabaseType() throws Exception {
		File clean = apk("clean.apk", "classes.dex");
		File virus = apk("virus.apk", "classes.dex");
		File maybe = apk("maybe.apk", "classes.dex");
		File unofficial = apk("unofficial.apk", "classes.dex");
		// Version 1; clean.apk is absent, so scanApks gives it type 1.
		database(RuntimeEnvironment.getApplication().getFilesDir(), "1", sha(virus) + " 3", sha(maybe) + " 2", sha(unofficial) + " 8");
		assertEquals(1, scan(clean, null));
		// Database type 3 is expected back as 2, type 2 as 3 and type 8 as 5.
		assertEquals(2, scan(virus, null));
		assertEquals(3, scan(maybe, false));
		assertEquals(5, scan(unofficial, null));
		// A missing or empty file fails the ZipFile check, so scanApks sets type 0, which is
		// expected back as 4.
		assertEquals(4, scan(new File(tmp.getRoot(), "missing.apk"), null));
		assertEquals(4, scan(tmp.newFile("notazip.apk"), null));
		// No selection args at all gives -1.
		assertEquals(-1, call(GuardProvider.VIRUS_SCAN_URI));
	}

	@Test
	public void cloudScanAsksTheServerDatabase() throws Exception {
		File virus = apk("virus.apk", "classes.dex");
		// Only the server has this entry: without cloud the local lookup finds no db and gives 1,
		// while with cloud it falls back to the server's type 3, expected as 2.
		database(server, "1", sha(virus) + " 3");
		assertEquals(1, scan(virus, false));
		assertEquals(2, scan(virus, true));
	}

	@Test
	public void virusUpdateInstallsTheNewerDatabase() throws Exception {
		File virus = apk("virus.apk", "classes.dex");
		database(server, "2", sha(virus) + " 3");
		// Server version 2 is greater than the 0 used when nothing is installed, so check lists
		// virus.db and update copies it in.
		assertEquals(1, call(GuardProvider.VIRUS_UPDATE_URI));
		assertEquals(2, scan(virus, false));
		// Same version 2 with no entries: check sees 2 is not greater than 2 and copies nothing,
		// so the call still returns 1 and the old local copy still gives 2.
		database(server, "2");
		assertEquals(1, call(GuardProvider.VIRUS_UPDATE_URI));
		assertEquals(2, scan(virus, false));
	}

	@Test
	public void virusUpdateFailsWithoutServerDatabase() {
		// setUp sets server.dir, but the folder holds no virus.db, so version throws, check
		// reports onCheckEvent(-1), and 0 is expected.
		assertEquals(0, call(GuardProvider.VIRUS_UPDATE_URI));
	}

	@Test
	public void smsJudgeTellsSpamFromNormal() {
		// The body is lowercased, so "WINNER" matches "winner", and "prize" matches too; the
		// dinner message hits no keyword; a single arg gives -1.
		assertEquals(2, call(GuardProvider.SMS_JUDGE_URI, "10086", "You are a WINNER, claim your prize"));
		assertEquals(1, call(GuardProvider.SMS_JUDGE_URI, "10086", "See you at dinner"));
		assertEquals(-1, call(GuardProvider.SMS_JUDGE_URI, "10086"));
	}

	@Test
	public void smsReportAppendsToTheServerReports() throws Exception {
		assertEquals(1, call(GuardProvider.SMS_REPORT_URI, "10086", "claim your prize"));
		// reportSms appends "phonenum body" plus a newline to reports.txt in the server folder.
		assertEquals("10086 claim your prize\n", new String(Files.readAllBytes(new File(server, "reports.txt").toPath())));
		assertEquals(-1, call(GuardProvider.SMS_REPORT_URI, "10086", "a", "b"));
		System.clearProperty("server.dir");
		// With server.dir cleared, serverFile returns null, FileWriter throws, reportSms returns
		// false, and 0 is expected.
		assertEquals(0, call(GuardProvider.SMS_REPORT_URI, "10086", "claim your prize"));
	}
}
