/*
 * Covers running-time records. APRHelper, started by boot, shutdown, time changes and its own
 * alarm, writes "version,seconds" lines newest first into FileUtil's data file, and
 * APRUploadingJob posts them to /uploadtime on port 9001 and deletes them once accepted. The
 * version is read once per test to build the expected lines. Host.start has already moved the
 * clock forward a minute, which is where the 60 in the boot records comes from.
 */
package com.draberen.iot.crashreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.draberen.iot.crashreport.apr.APRHelper;
import com.draberen.iot.crashreport.apr.FileUtil;
import com.draberen.iot.crashreport.apr.TimeData;
import com.draberen.iot.crashreport.util.Util;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Running-time records and their upload. */
@RunWith(RobolectricTestRunner.class)
public class RunningTimeTest {

  private ReportApp app;
  private ReportServer server;
  private String version;

  @Before
  public void setUp() {
    app = Host.start();
    Util.mPreference.setParam(Util.DATA_REPORT, true);
    version = Util.readProperty("ro.smartisan.version");
  }

  @After
  public void tearDown() throws Exception {
    Util.mPreference.setParam(Util.DATA_REPORT, true);
    Host.stop();
    if (server != null) {
      server.shutdown();
    }
  }

  /**
   * The lines as "[a, b]", newest first.
   */
  private String records() {
    return Arrays.toString(FileUtil.readLines());
  }

  private void broadcast(String action) {
    app.sendBroadcast(new Intent(action));
    Host.deliver();
  }

  /**
   * Starts APRHelper with ENABLE_APR_RUNNING directly, on this thread.
   */
  private void enable() {
    Host.runService(new Intent(app, APRHelper.class).setAction(Util.ENABLE_APR_RUNNING));
  }

  /**
   * Moves the clock forward, then fires APRHelper's alarm, so an alarm must already be armed.
   */
  private void fireAlarmAfter(Duration elapsed) {
    ShadowSystemClock.advanceBy(elapsed);
    AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    shadowOf(am).fireAlarm(Host.alarmFor(APRHelper.class));
    Host.deliver();
  }

  @Test
  public void bootWritesTheRecordsAndArmsTheAlarm() {
    broadcast(Intent.ACTION_BOOT_COMPLETED);

    // the last boot's unsaved seconds, then this boot's minute of uptime, newest first
    assertEquals("[" + version + ",60, " + version + ",0]", records());
    ScheduledAlarm alarm = Host.alarmFor(APRHelper.class);
    assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
    // The alarm wakes the device every five minutes.
    assertEquals(5 * 60 * 1000L, alarm.interval);
  }

  @Test
  public void startWhileReportingIsDisabledLeavesTheAlarmCancelled() {
    // The first start arms the alarm; a start with reporting off cancels it.
    enable();
    Util.mPreference.setParam(Util.DATA_REPORT, false);
    enable();
    assertNull(Host.alarmFor(APRHelper.class));
  }

  @Test
  public void receiverForwardsShutdownAndTimeChangesOnUserDevicesOnly() {
    // Host.start made this a userdebug build, so the receiver forwards neither broadcast.
    app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
    app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
    assertEquals("[]", helperStarts());

    ShadowBuild.setType("user");
    app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
    app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
    // On a user build, each broadcast starts APRHelper with its own action, in the order sent.
    assertEquals("[" + Util.DEVICE_SHUTDOWN + ", " + Util.TIME_MANUAL_CHANGED + "]", helperStarts());

    // With reporting off, even boot forwards nothing.
    Util.mPreference.setParam(Util.DATA_REPORT, false);
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    assertEquals("[]", helperStarts());
  }

  /** The actions with which the receiver started APRHelper. */
  private String helperStarts() {
    // Delivers the queued broadcasts first. getNextStartedService removes each intent it returns,
    // so each call sees only the services started since the last call.
    shadowOf(Looper.getMainLooper()).idle();
    List<String> actions = new ArrayList<>();
    for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
        intent = shadowOf(app).getNextStartedService()) {
      if (intent.getComponent().getClassName().equals(APRHelper.class.getName())) {
        actions.add(intent.getAction());
      }
    }
    return actions.toString();
  }

  @Test
  public void shutdownKeepsTheUnsavedSecondsForTheNextBoot() {
    ShadowBuild.setType("user");
    broadcast(Intent.ACTION_BOOT_COMPLETED);
    ShadowSystemClock.advanceBy(Duration.ofSeconds(45));
    broadcast(Intent.ACTION_SHUTDOWN);
    ShadowSystemClock.advanceBy(Duration.ofSeconds(15));
    broadcast(Intent.ACTION_BOOT_COMPLETED);

    // The shutdown at 105 seconds saves 45. The second boot adds one line, 120, which is 60 + 45 +
    // 15 on a clock that keeps running.
    assertEquals("[" + version + ",120, " + version + ",45, " + version + ",60, " + version
        + ",0]", records());
  }

  @Test
  public void alarmSavesARecordOnceTheUnsavedTimeReachesTheThreshold() {
    ShadowBuild.setType("user");
    enable();
    // Enabling queues one upload job before any alarm fires.
    assertTrue(Host.await(() -> Host.queued.size() == 1));
    fireAlarmAfter(Duration.ofMinutes(5));
    // Five minutes of unsaved time is below the threshold, so nothing is written.
    assertEquals("[]", records());

    fireAlarmAfter(Duration.ofMinutes(26));
    // 1860 is the 5 + 26 minutes since enable, in seconds; saving the record queues a second
    // upload job.
    assertEquals("[" + version + ",1860]", records());
    assertTrue(Host.await(() -> Host.queued.size() == 2));
    assertEquals("[APRUploadingJob, APRUploadingJob]", Host.queued.toString());
  }

  @Test
  public void recordsFileKeepsTheNewestHundredLines() {
    TimeData.SaveData data = new TimeData.SaveData();
    data.version = version;
    // Writes 105 lines with times 0 to 104; the file keeps the newest 100, 104 down to 5, and
    // drops 0 to 4.
    for (data.time = 0; data.time < 105; data.time++) {
      FileUtil.addData(data);
    }

    String[] lines = FileUtil.readLines();
    assertEquals(100, lines.length);
    assertEquals(version + ",104", lines[0]);
    assertEquals(version + ",5", lines[99]);
  }

  @Test
  public void uploadSendsTheRecordsAndDeletesThem() throws Exception {
    server = new ReportServer(9001);
    // Boot writes two records, 0 and 60, which the upload run then sends.
    broadcast(Intent.ACTION_BOOT_COMPLETED);

    enable();
    Host.runUntilIdle(30000);

    assertEquals(1, server.requests.size());
    RecordedRequest request = server.requests.get(0);
    assertEquals("/uploadtime", request.getPath());
    assertEquals(Util.getKey(), request.getHeader("Authorization"));
    assertTrue(request.getHeader("X-Dropbox-UA").contains("sw_version=" + version));
    // The body carries the records newest first, each ended by a newline; after status 0 the data
    // file is gone.
    assertTrue(request.getBody().readUtf8().contains(version + ",60\n" + version + ",0\n"));
    assertFalse(new File(app.getFilesDir(), FileUtil.DATA_FILE).exists());
  }

  @Test
  public void uploadSendsNothingWithoutRecordsAndKeepsRefusedOnes() throws Exception {
    server = new ReportServer(9001);
    enable();
    Host.runUntilIdle(30000);
    // With no records, the run sends no request at all.
    assertTrue(server.requests.isEmpty());

    server.status = 1;
    broadcast(Intent.ACTION_BOOT_COMPLETED);
    enable();
    Host.runUntilIdle(30000);
    assertEquals(1, server.requests.size());
    // The server refuses with status 1, so both boot records stay in the file.
    assertEquals("[" + version + ",60, " + version + ",0]", records());
  }
}
