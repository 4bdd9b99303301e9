package com.draberen.iot.crashreport;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.DropBoxManager;
import android.os.Environment;
import android.os.Looper;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.callback.JobManagerCallbackAdapter;
import com.draberen.iot.crashreport.util.Util;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemClock;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The host's part, as the device does it: points the DHCP gateway at this machine, delivers the
 * broadcasts that the app sends, runs each service that it starts, and waits for its JobManager.
 */
public final class Host {

  /** 127.0.0.1 as DhcpInfo holds it. */
  public static final int LOCALHOST = 0x0100007F;

  /** The class names of the jobs that the app queued, in order. */
  public static final List<String> queued = new CopyOnWriteArrayList<>();
  private static long entryTime;
  private static final Set<String> unfinished = ConcurrentHashMap.newKeySet();

  private Host() {
  }

  /**
   * Makes the host a userdebug device whose external storage and DHCP gateway are this machine's,
   * and starts following the app's JobManager.
   */
  public static ReportApp start() {
    ReportApp app = ReportApp.getInstance();
    ShadowBuild.setType("userdebug");
    // the device has been up for a minute when the test or the start begins
    ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
    Util.STORAGE_FOLDER = app.getFilesDir().getAbsolutePath() + "/dropbox/";
    Util.CRASHREPORT_FOLDER = Environment.getExternalStorageDirectory() + "/crashreport/";
    Util.LOGCAT_FOLDER = Util.CRASHREPORT_FOLDER + "logcat/";
    DhcpInfo dhcp = new DhcpInfo();
    dhcp.gateway = LOCALHOST;
    shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
    queued.clear();
    unfinished.clear();
    app.getJobManager().addCallback(new JobManagerCallbackAdapter() {
      @Override
      public void onJobAdded(Job job) {
        queued.add(job.getClass().getSimpleName());
        unfinished.add(job.getId());
      }

      @Override
      public void onJobCancelled(Job job, boolean byCancelRequest, Throwable throwable) {
        unfinished.remove(job.getId());
      }

      @Override
      public void onDone(Job job) {
        unfinished.remove(job.getId());
      }
    });
    return app;
  }

  /**
   * Delivers pending broadcasts and runs started services until nothing is left for half a
   * second: no service to start, no job queued or running.
   */
  public static void runUntilIdle(long timeoutMs) {
    Application app = ReportApp.getInstance();
    long deadline = System.currentTimeMillis() + timeoutMs;
    long quietSince = System.currentTimeMillis();
    while (System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idle();
      if (runNextService(app)) {
        quietSince = System.currentTimeMillis();
      } else if (!unfinished.isEmpty() || count() > 0) {
        quietSince = System.currentTimeMillis();
      } else if (System.currentTimeMillis() - quietSince > 500) {
        return;
      }
      sleep(50);
    }
    throw new AssertionError("the app did not go idle; unfinished jobs: " + unfinished);
  }

  /** Delivers pending broadcasts and runs started services until none is left. */
  public static void deliver() {
    Application app = ReportApp.getInstance();
    do {
      shadowOf(Looper.getMainLooper()).idle();
    } while (runNextService(app));
  }

  private static boolean runNextService(Application app) {
    Intent service = shadowOf(app).getNextStartedService();
    if (service != null) {
      runService(service);
    }
    return service != null;
  }

  /** Adds a text entry to the device's DropBoxManager at the wall clock's time, as the device does. */
  public static void addDropboxEntry(String tag, String text) {
    DropBoxManager dropbox =
        (DropBoxManager) ReportApp.getInstance().getSystemService(Context.DROPBOX_SERVICE);
    entryTime = Math.max(entryTime + 1, System.currentTimeMillis());
    shadowOf(dropbox).addData(tag, entryTime, text.getBytes(StandardCharsets.UTF_8));
  }

  /** Delivers broadcasts and runs services until the condition holds, five seconds at most. */
  public static boolean await(BooleanSupplier condition) {
    long deadline = System.currentTimeMillis() + 5000;
    while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
      deliver();
      sleep(20);
    }
    return condition.getAsBoolean();
  }

  /** The app's alarm that starts the given service, or null when none is armed. */
  public static ScheduledAlarm alarmFor(Class<?> service) {
    AlarmManager am = (AlarmManager) ReportApp.getInstance().getSystemService(Context.ALARM_SERVICE);
    for (ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
      if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()
          .equals(service.getName())) {
        return alarm;
      }
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  public static void runService(Intent intent) {
    try {
      Class<?> type = Class.forName(intent.getComponent().getClassName());
      if (IntentService.class.isAssignableFrom(type)) {
        Robolectric.buildIntentService((Class<IntentService>) type, intent).create().handleIntent();
      } else {
        Robolectric.buildService((Class<Service>) type, intent).create().startCommand(0, 1);
      }
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Stops the app's JobManager, so that no job of this run outlives it. */
  public static void stop() {
    final JobManager jobManager = ReportApp.getInstance().getJobManager();
    onWorker(new Runnable() {
      @Override
      public void run() {
        jobManager.stopAndWaitUntilConsumersAreFinished();
      }
    });
  }

  private static int count() {
    final JobManager jobManager = ReportApp.getInstance().getJobManager();
    final int[] count = new int[1];
    onWorker(new Runnable() {
      @Override
      public void run() {
        count[0] = jobManager.count();
      }
    });
    return count[0];
  }

  /** JobManager's blocking calls refuse the main thread. */
  private static void onWorker(Runnable runnable) {
    Thread thread = new Thread(runnable);
    thread.start();
    try {
      thread.join();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  private static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
