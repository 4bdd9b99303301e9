/*
 * Checks how PLATFORM_CUSTOM_ERROR and PLATFORM_CUSTOM_INFO broadcasts from other apps become
 * DropBoxManager entries, read back through the device's own DropBoxManager. An error entry starts
 * with the Process line, then holds the error_info and addtion_info lines and the log_info text,
 * and a later collection reports it under CUSTOM_ERROR. An info broadcast with a log path copies
 * that log into CRASHREPORT_FOLDER and broadcasts the sender's delete_action with the original
 * path and bundle. With reporting off, the broadcast leaves no entry.
 */
package com.draberen.iot.crashreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.DropBoxManager;

import com.draberen.iot.crashreport.db.IOTDataReport;
import com.draberen.iot.crashreport.util.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/** Custom error and info reports from other apps. */
@RunWith(RobolectricTestRunner.class)
public class CustomErrorTest {

  private ReportApp app;
  private DropBoxManager dropbox;

  @Before
  public void setUp() {
    app = Host.start();
    Util.mPreference.setParam(Util.DATA_REPORT, true);
    dropbox = (DropBoxManager) app.getSystemService(Context.DROPBOX_SERVICE);
  }

  @After
  public void tearDown() {
    // One test turns reporting off, so it is turned back on before the JobManager stops.
    Util.mPreference.setParam(Util.DATA_REPORT, true);
    Host.stop();
  }

  /**
   * The extra keys match the labels that the entry text shows, spelled as they stand.
   */
  private Intent report(String action) {
    return new Intent(action).putExtra("process", "com.example.app")
        .putExtra("error_info", "disk full").putExtra("addtion_info", "while saving")
        .putExtra("log_info", "last words");
  }

  /**
   * getNextEntry with time 0 returns the oldest entry under the tag, or null when there is none;
   * Integer.MAX_VALUE reads its whole text.
   */
  private String entry(String tag) {
    DropBoxManager.Entry entry = dropbox.getNextEntry(tag, 0);
    return entry == null ? null : entry.getText(Integer.MAX_VALUE);
  }

  @Test
  public void customErrorBecomesAnEntryThatCollectionReports() {
    app.sendBroadcast(report(Util.PLATFORM_CUSTOM_ERROR));
    Host.deliver();

    String text = entry("CUSTOM_ERROR");
    assertTrue(text.startsWith("Process: com.example.app\n"));
    assertTrue(text.contains("error_info: disk full\naddtion_info: while saving\n"));
    assertTrue(text.contains("last words"));

    // the host's clock dates the entry: a device that booted this version before reads it all
    Util.setSWVersion(Util.readProperty("ro.smartisan.version"));
    app.getJobManager().addJobInBackground(new HandleDropboxJob());
    Host.runUntilIdle(30000);
    List<IOTDataReport> reports = app.getReportDao().getAllIOTReports();
    // The error entry becomes exactly one report, under the broadcast's process.
    assertEquals(1, reports.size());
    assertEquals("CUSTOM_ERROR", reports.get(0).getTag());
    assertEquals("com.example.app", reports.get(0).getProcess());
  }

  @Test
  public void infoWithDeleteActionCopiesTheLogAndAsksToDeleteIt() throws Exception {
    File log = new File(app.getCacheDir(), "app.log");
    Util.writeFile(log.getPath(), "the app's own log");
    Bundle bundle = new Bundle();
    bundle.putString("id", "42");
    app.sendBroadcast(report(Util.PLATFORM_CUSTOM_INFO).putExtra("log_path", log.getPath())
        .putExtra("delete_action", "com.example.app.DELETE_LOG").putExtra("delete_bundle", bundle)
        .putExtra("catch_logcat", true));
    Host.deliver();

    // The info path runs off this thread, so the test polls until the app has sent the delete
    // request.
    assertTrue(Host.await(() -> deleteIntent() != null));
    Intent delete = deleteIntent();
    assertEquals(log.getPath(), delete.getStringExtra("log_path"));
    assertEquals("42", delete.getBundleExtra("delete_bundle").getString("id"));
    // The copy keeps the log's file name, app.log, under CRASHREPORT_FOLDER.
    String copy = Util.CRASHREPORT_FOLDER + "app.log";
    assertEquals("the app's own log", Util.readFile(copy));
    assertTrue(Host.await(() -> entry("CUSTOM_INFO") != null));
    String text = entry("CUSTOM_INFO");
    // The entry names the copy, not the sender's path, and the log_info text comes right after it.
    assertTrue(text.contains("log_path: " + copy + "\nlast words\n"));
    // catch_logcat adds the app's log as logcat prints it
    assertTrue(text.contains("receive app's custom intent"));
  }

  @Test
  public void disabledReportingDropsTheBroadcast() {
    Util.mPreference.setParam(Util.DATA_REPORT, false);
    app.sendBroadcast(report(Util.PLATFORM_CUSTOM_ERROR));
    Host.deliver();

    // Reporting is off, so no entry exists under the tag and entry() returns null.
    assertNull(entry("CUSTOM_ERROR"));
  }

  /**
   * Scans every broadcast the app has sent and returns the first with the sender's delete action,
   * or null.
   */
  private Intent deleteIntent() {
    for (Intent intent : shadowOf(app).getBroadcastIntents()) {
      if ("com.example.app.DELETE_LOG".equals(intent.getAction())) {
        return intent;
      }
    }
    return null;
  }
}
