package com.draberen.iot.crashreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.draberen.iot.crashreport.util.ShellUtil;
import com.draberen.iot.crashreport.util.Util;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/** Logcat capture. */
@RunWith(RobolectricTestRunner.class)
public class LogcatCaptureTest {

  private ReportApp app;
  private ReportServer server;

  @Before
  public void setUp() throws Exception {
    app = Host.start();
    server = new ReportServer(9667);
  }

  @After
  public void tearDown() throws Exception {
    Host.stop();
    server.shutdown();
  }

  private void capture() {
    app.sendBroadcast(new Intent("action.logcat.catch.start"));
    Host.runUntilIdle(30000);
  }

  private List<String> folder() {
    List<String> names = new ArrayList<>(Arrays.asList(new File(Util.LOGCAT_FOLDER).list()));
    names.sort(null);
    return names;
  }

  /** The zip in a multipart body: its entries' names, each followed by its text. */
  private static List<String> zipped(RecordedRequest request) throws Exception {
    byte[] body = request.getBody().readByteArray();
    int start = new String(body, "ISO-8859-1").indexOf("PK\u0003\u0004");
    List<String> entries = new ArrayList<>();
    try (ZipInputStream zip = new ZipInputStream(
        new ByteArrayInputStream(body, start, body.length - start))) {
      for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
        entries.add(entry.getName());
        entries.add(new String(zip.readAllBytes(), "UTF-8"));
      }
    }
    return entries;
  }

  @Test
  public void captureZipsTheLogcatAndUploadsIt() throws Exception {
    capture();

    assertEquals(1, server.requests.size());
    RecordedRequest request = server.requests.get(0);
    assertEquals("/logcat_upload", request.getPath());
    assertEquals(Util.getKey(), request.getHeader("Authorization"));
    List<String> zip = zipped(request);
    assertEquals(2, zip.size());
    assertTrue(zip.get(0).matches("\\d+\\.txt"));
    assertTrue(zip.get(1).contains("LogcatCatcher: start catch logcat"));
    // status 0: the zip and the capture are gone
    assertEquals("[]", folder().toString());
  }

  @Test
  public void refusedCaptureStaysAndTheNextKeepsOnlyTheNewest() throws Exception {
    server.status = 1;
    new File(Util.LOGCAT_FOLDER).mkdirs();
    Util.writeFile(Util.LOGCAT_FOLDER + "1000000000001.txt", "older");
    Util.writeFile(Util.LOGCAT_FOLDER + "1000000000002.txt", "newer");

    capture();

    List<String> left = folder();
    assertEquals(3, left.size());
    assertEquals("1000000000002.txt", left.get(0));
    assertTrue(left.get(1).matches("\\d{13}\\.txt"));
    assertEquals("tnt_go_log.zip", left.get(2));
    List<String> zip = zipped(server.requests.get(0));
    assertTrue(zip.contains("1000000000002.txt"));
    assertFalse(zip.contains("1000000000001.txt"));
  }

  /** Output far larger than a pipe holds comes back whole, with no hang. */
  @Test(timeout = 30000)
  public void shellReturnsOutputLargerThanItsPipe() {
    assertTrue(ShellUtil.rexec("seq 100000", false).endsWith("\n99999\n100000\n"));
  }

  @Test
  public void folderZipKeepsSameNamedFilesOfTwoSubfolders() throws Exception {
    File folder = new File(app.getCacheDir(), "logs");
    new File(folder, "a").mkdirs();
    new File(folder, "b").mkdirs();
    Util.writeFile(folder + "/a/main.txt", "first");
    Util.writeFile(folder + "/b/main.txt", "second");

    String zip = Util.compressFolderToZIP(System.currentTimeMillis() + 1000, folder.getPath(),
        app.getCacheDir() + "/logs.zip");

    List<String> names = new ArrayList<>();
    try (ZipFile file = new ZipFile(zip)) {
      file.stream().forEach(entry -> names.add(entry.getName()));
    }
    names.sort(null);
    assertEquals("[a/main.txt, b/main.txt]", names.toString());
  }
}
