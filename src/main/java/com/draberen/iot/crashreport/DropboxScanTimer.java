/*
 * Service driven by intents that schedules and runs periodic dropbox checks. A boot or
 * enable-upload intent arms a repeating alarm that restarts this service every CHECK_INTERVAL ms
 * and enqueues an upload job. Alarm intents and the daemon action instead start a background check
 * that enqueues HandleDropboxJob when there is work. After each handled command the service stops
 * itself.
 */
package com.draberen.iot.crashreport;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.DropBoxManager;
import android.os.IBinder;

import com.birbit.android.jobqueue.JobManager;
import com.draberen.iot.crashreport.util.Logger;
import com.draberen.iot.crashreport.util.Util;

import java.util.concurrent.ConcurrentHashMap;

public class DropboxScanTimer extends Service {

  public static final String TAG = "DropboxScan";

  private JobManager jobManager;
  private static Logger logger = Logger.getLogger();
  /**
   * Read once when the class loads, so the alarm period stays fixed for the life of the process.
   */
  public static final long CHECK_INTERVAL = Util.getScanTimes();

  private AlarmManager am;
  private PendingIntent mAlarmSender;

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    ReportApp application = ReportApp.getInstance();
    jobManager = application.getJobManager();
    // Request code 0 with an action-less intent to this service; setCurrentAlarm builds the same
    // PendingIntent, so its cancel matches this one.
    mAlarmSender = PendingIntent
        .getService(application, 0, new Intent(application, DropboxScanTimer.class),
            PendingIntent.FLAG_UPDATE_CURRENT);
    am = (AlarmManager) getSystemService(ALARM_SERVICE);
    logger.v("DropboxScan start service");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent == null) {
      return START_NOT_STICKY;
    }
    //start dropbox scan alarm
    if (intent.getAction() != null && !intent.getAction().equals(Util.DAEMON_TIMETO_ACTION)) {
      if (intent.getAction().equals(Util.BOOT_COMPLETE_ACTION)
          || intent.getAction().equals(Util.EANBLE_DATA_UPLOAD)) {
        setCurrentAlarm();
        logger.d("DropboxScan add job uploadreport");
        ReportApp.getInstance().getJobManager()
            .addJobInBackground(new UploadReportJob(Util.getMaxDelayTimes()));
        // onDestroy here calls stopSelf, ending the service once the alarm is set and the job is
        // queued.
        onDestroy();
      }
    } else {
      // alarm intents carry no action and are scanned as well
      dealCommand(intent);
    }
    return START_NOT_STICKY;
  }

  private void dealCommand(Intent intent) {
    // Runs on a worker thread so the dropbox reads do not block onStartCommand.
    new Thread(new Runnable() {
      @Override
      public void run() {
        long lastEntryTimeStamp = Util.getLastEntryTimestamp();

        boolean execute = false;
        DropBoxManager dropbox = (DropBoxManager) ReportApp.getInstance()
            .getSystemService(Context.DROPBOX_SERVICE);

        if (jobManager == null) {
          jobManager = ReportApp.getInstance().getJobManager();
        }

        ConcurrentHashMap<String, Util.IProcess> tags = Util.getTags();
        logger.v("DropboxScan taglist size: " + tags.size());
        // more than 6 hours since the last handled entry: always run the job
        if (System.currentTimeMillis() - lastEntryTimeStamp > 21600000) {
          logger.v("DropboxScan add dropboxjob due to time long ");
          execute = true;
        } else {
          for (String tag : tags.keySet()) {
            logger.v("DropboxScan get Tag:" + tag);
            // A since-time of 0 returns the tag's oldest entry, so any stored entry triggers a
            // job; the entry is closed at once.
            DropBoxManager.Entry entry = dropbox.getNextEntry(tag, 0);
            if (entry != null) {
              execute = true;
              entry.close();
              break;
            }
          }
        }
        if (execute) {
          logger.v("DropboxScan add job dropboxhandle");
          jobManager.addJobInBackground(new HandleDropboxJob());
        }
        // Stops the service from the worker thread once the check is done, whether or not a job
        // was queued.
        onDestroy();
      }
    }).start();
  }

  @Override
  public void onDestroy() {
    this.stopSelf();
    super.onDestroy();
  }

  private void setCurrentAlarm() {
    logger.d("DropboxScan set alarm");
    if (mAlarmSender == null) {
      mAlarmSender = PendingIntent.getService(ReportApp.getInstance(), 0,
          new Intent(ReportApp.getInstance(), DropboxScanTimer.class),
          PendingIntent.FLAG_UPDATE_CURRENT);
    }
    if (am == null) {
      am = (AlarmManager) getSystemService(ALARM_SERVICE);
    }

    // Cancelling first replaces any earlier schedule rather than adding a second repeating alarm.
    am.cancel(mAlarmSender);
    long firstTime = System.currentTimeMillis() + CHECK_INTERVAL;
    // RTC uses wall-clock time and does not wake the device; with a 3,600,000 ms interval, for
    // example, the first check fires an hour from now and then every hour.
    am.setRepeating(AlarmManager.RTC, firstTime,
        CHECK_INTERVAL, mAlarmSender);
  }
}
