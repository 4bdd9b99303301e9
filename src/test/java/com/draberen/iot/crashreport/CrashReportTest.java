/*
 * Runs the crash-report path under Robolectric. A boot broadcast or a scan intent to
 * DropboxScanTimer queues HandleDropboxJob and UploadReportJob. Collection turns DropBoxManager
 * entries into IOTDataReport rows merged by tag and process, and an upload run sends those rows to
 * a ReportServer on port 9001 and then prunes the store. Each test starts from Host.start with
 * data reporting on, reads what the app queued from Host.queued, and drives the app until it is
 * idle. tearDown stops the JobManager before it shuts down any server.
 */
package com.draberen.iot.crashreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.draberen.iot.crashreport.apr.APRHelper;
import com.draberen.iot.crashreport.db.IOTDataReport;
import com.draberen.iot.crashreport.db.ReportDAO;
import com.draberen.iot.crashreport.util.Util;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.File;
import java.util.List;

/** Boot, dropbox scan, crash collection and report upload. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

  /**
   * Broadcast action that starts an upload run; sending it again after a successful upload makes
   * the app drop the archived reports.
   */
  private static final String UPLOAD_ACTION = "action.crashreport.server.start";
  private ReportApp app;
  private ReportServer server;

  @Before
  public void setUp() {
    app = Host.start();
    // With reporting off, the app's receivers drop broadcasts, as CustomErrorTest checks, so every
    // test here turns it on first.
    Util.mPreference.setParam(Util.DATA_REPORT, true);
  }

  @After
  public void tearDown() throws Exception {
    // Stopping the JobManager first waits for running jobs, so no upload is still talking to the
    // server when it shuts down.
    Host.stop();
    // Only the tests that answer uploads create a server.
    if (server != null) {
      server.shutdown();
    }
  }

  /**
   * The Package line's value in parentheses becomes the report's software version:
   * appCrash("com.example.a") writes "Package: com.example.a v3 (3.0)", which yields "3.0".
   */
  private void appCrash(String process) {
    Host.addDropboxEntry("data_app_crash", "Process: " + process + "\nPackage: " + process + " v3 (3.0)\n"
        + "java.lang.IllegalStateException\n");
  }

  private List<IOTDataReport> reports() {
    return app.getReportDao().getAllIOTReports();
  }

  /**
   * Returns the first report with that process name, or null; collection merges rows by tag and
   * process, so each process here has at most one row.
   */
  private IOTDataReport report(String process) {
    for (IOTDataReport report : reports()) {
      if (report.getProcess().equals(process)) {
        return report;
      }
    }
    return null;
  }

  /**
   * Runs DropboxScanTimer on this thread through Host.runService; a null action is a plain timed
   * scan.
   */
  private void scan(String action) {
    Intent intent = new Intent(app, DropboxScanTimer.class);
    intent.setAction(action);
    Host.runService(intent);
  }

  @Test
  public void bootQueuesTheScanAndTheUploadAndArmsTheAlarms() {
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    Host.deliver();
    // Jobs are added in the background, so the test waits until both show up in Host.queued.
    Host.await(() -> Host.queued.size() >= 2);

    assertTrue(Host.queued.contains("HandleDropboxJob"));
    assertTrue(Host.queued.contains("UploadReportJob"));
    ScheduledAlarm scan = Host.alarmFor(DropboxScanTimer.class);
    assertEquals(DropboxScanTimer.CHECK_INTERVAL, scan.interval);
    // the same boot reaches APRReceiver, whose helper arms its own alarm
    assertNotNull(Host.alarmFor(APRHelper.class));
  }

  @Test
  public void enablingDataUploadArmsTheScanAndQueuesTheUpload() {
    // Sends the action name as the app spells it.
    scan(Util.EANBLE_DATA_UPLOAD);
    Host.await(() -> Host.queued.size() >= 1);

    // Only the upload is queued; enabling does not queue a collection.
    assertEquals("[UploadReportJob]", Host.queued.toString());
    assertNotNull(Host.alarmFor(DropboxScanTimer.class));
  }

  @Test
  public void scanQueuesCollectionWhenAnEntryWaitsOrTheLastIsOld() throws Exception {
    // A fresh last-entry time and no waiting entry: the scan queues nothing. A fixed sleep
    // replaces await here, because await would return at once on the empty list.
    Util.setLastEntryTimestamp(System.currentTimeMillis());
    scan(Util.DAEMON_TIMETO_ACTION);
    Thread.sleep(1000);
    assertTrue(Host.queued.isEmpty());

    // A last entry seven hours back counts as old, so even an empty dropbox and a null action
    // queue a collection.
    Util.setLastEntryTimestamp(System.currentTimeMillis() - 7 * 3600 * 1000L);
    scan(null);
    Host.await(() -> Host.queued.size() >= 1);
    assertEquals("[HandleDropboxJob]", Host.queued.toString());

    // The last-entry time is fresh again, but a waiting crash entry is still enough to queue a
    // second collection.
    Util.setLastEntryTimestamp(System.currentTimeMillis());
    appCrash("com.example.a");
    scan(Util.DAEMON_TIMETO_ACTION);
    Host.await(() -> Host.queued.size() >= 2);
    assertEquals("[HandleDropboxJob, HandleDropboxJob]", Host.queued.toString());
  }

  @Test
  public void collectionMergesEntriesByTagAndProcessIntoReports() {
    // Five entries: two for a, one for b, one with no Process line, and one under a tag the app
    // does not watch. Only two reports result, so the last two yield none.
    appCrash("com.example.a");
    appCrash("com.example.a");
    appCrash("com.example.b");
    Host.addDropboxEntry("data_app_crash", "no process line\n");
    Host.addDropboxEntry("unwatched_tag", "Process: com.example.c\n");

    // addJobInBackground returns at once; runUntilIdle waits for the collection and for the upload
    // that it starts.
    app.getJobManager().addJobInBackground(new HandleDropboxJob());
    Host.runUntilIdle(30000);

    assertEquals(2, reports().size());
    IOTDataReport a = report("com.example.a");
    assertEquals(2, a.getCount());
    assertEquals(1, report("com.example.b").getCount());
    // no server answers, so the upload that collection starts leaves them ready
    assertEquals(IOTDataReport.State.READY_TO_UPLOAD, a.getState());
    assertEquals("data_app_crash", a.getTag());
    assertEquals("3.0", a.getSwVersion());
    assertTrue(a.getUAstr().contains("sw_version=v7.63-standin"));
    // The log path is STORAGE_FOLDER, the tag, "@", the report's timestamp and ".txt", and the
    // file holds the entry's text.
    assertEquals(Util.STORAGE_FOLDER + "data_app_crash@" + a.getTimeStamp() + ".txt",
        a.getLogPath());
    assertTrue(Util.readFile(a.getLogPath()).startsWith("Process: com.example.a"));
    assertTrue(Host.queued.contains("UploadReportJob"));
  }

  @Test
  public void collectionCapsTheMergedCountAtFive() {
    // Seven entries with the same tag and process merge into one report whose count stops at five.
    for (int i = 0; i < 7; i++) {
      Host.addDropboxEntry("CUSTOM_ERROR", "Process: com.example.custom\n");
    }
    app.getJobManager().addJobInBackground(new HandleDropboxJob());
    Host.runUntilIdle(30000);

    IOTDataReport report = report("com.example.custom");
    assertEquals("CUSTOM_ERROR", report.getTag());
    assertEquals(5, report.getCount());
  }

  @Test
  public void collectedCrashesReachTheServerAndGoOnTheNextUpload() throws Exception {
    // The app reaches this server through the DHCP gateway that Host.start points at 127.0.0.1.
    server = new ReportServer(9001);
    appCrash("com.example.a");
    appCrash("com.example.a");
    appCrash("com.example.b");

    // as the scan queues it; its broadcast starts the upload
    app.getJobManager().addJobInBackground(new HandleDropboxJob());
    Host.runUntilIdle(60000);

    assertEquals(2, reports().size());
    for (IOTDataReport report : reports()) {
      assertEquals(IOTDataReport.State.ARCHIVED_FULL, report.getState());
      // The id comes from the server's /dropbox answer: "id" followed by the number of requests so
      // far.
      assertNotNull(report.getDropboxId());
    }
    // Two reports and four requests: each report takes a /dropbox post and then a /dropbox/upload
    // of its log, as the first two requests show.
    assertEquals(4, server.requests.size());
    RecordedRequest first = server.requests.get(0);
    assertEquals("/dropbox", first.getPath());
    assertEquals(Util.getKey(), first.getHeader("Authorization"));
    assertNotNull(first.getHeader("X-Dropbox-UA"));
    String attachment = server.requests.get(1).getBody().readUtf8();
    assertEquals("/dropbox/upload", server.requests.get(1).getPath());
    assertTrue(attachment.contains("Process: com.example."));
    // The File is kept now, because after the next run report() returns null for this process.
    File logFile = new File(report("com.example.a").getLogPath());
    assertEquals(2, report("com.example.a").getCount());

    // the next upload run drops the archived reports and their files
    app.sendBroadcast(new Intent(UPLOAD_ACTION));
    Host.runUntilIdle(30000);
    assertTrue(reports().isEmpty());
    assertFalse(logFile.exists());
  }

  @Test
  public void uploadKeepsTwoHundredReportsAndDropsOrphanFiles() throws Exception {
    server = new ReportServer(9001);
    // A non-zero status makes the app treat every post as refused.
    server.status = 1;
    ReportDAO dao = app.getReportDao();
    File folder = new File(Util.STORAGE_FOLDER);
    folder.mkdirs();
    // The loop writes 202 reports, each with its own log file; the run keeps 200 and drops the two
    // oldest, processes 0 and 1, with their files.
    for (int i = 0; i < 202; i++) {
      IOTDataReport report = new IOTDataReport();
      report.setProcess("com.example." + i);
      report.setLogPath(Util.STORAGE_FOLDER + "data_app_crash@" + i + ".txt");
      Util.writeFile(report.getLogPath(), "Process: com.example." + i);
      dao.saveIOTReport(report);
    }
    // This file belongs to no report, so the upload run deletes it.
    File orphan = new File(folder, "orphan.txt");
    Util.writeFile(orphan.getPath(), "left behind");

    app.sendBroadcast(new Intent(UPLOAD_ACTION));
    Host.runUntilIdle(60000);

    assertEquals(200, reports().size());
    assertNull(report("com.example.0"));
    assertNull(report("com.example.1"));
    assertFalse(new File(Util.STORAGE_FOLDER + "data_app_crash@0.txt").exists());
    assertFalse(orphan.exists());
    // a non-zero answer leaves every report for the next run
    IOTDataReport kept = report("com.example.2");
    assertNull(kept.getDropboxId());
    assertEquals(IOTDataReport.State.READY_TO_UPLOAD, kept.getState());
    assertTrue(new File(kept.getLogPath()).exists());
  }
}
