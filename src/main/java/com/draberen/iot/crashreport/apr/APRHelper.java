/*
 * Tracks how many seconds the device runs under each software version and hands the totals to an
 * upload job. A repeating alarm starts this service every few minutes with no action. Each such
 * run adds the seconds since LAST_RUN_TIME to UN_REPORT_TIME in shared preferences. Once that sum
 * reaches SAVE_TIME_POINT, it is written to the data file through FileUtil and an APRUploadingJob
 * is queued. Intents carrying the enable, boot or shutdown action reset, flush or bank the running
 * total instead. Runs that carry an intent end by calling onDestroy().
 */
package com.draberen.iot.crashreport.apr;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.birbit.android.jobqueue.JobManager;
import com.draberen.iot.crashreport.ReportApp;
import com.draberen.iot.crashreport.util.Logger;
import com.draberen.iot.crashreport.util.Util;

public class APRHelper extends Service {
    protected static final String tag = "CrashReport_APRHelper";
    private static Logger logger = Logger.getLogger();
    /**
     * Repeat period of the alarm in milliseconds: 1000 * 60 * 5 = 300000, which is five minutes.
     */
    private static final int CHECK_INTERVAL = 1000 * 60 * 5;

    public static final String SW_VERSION = "sw_version";
    /**
     * UN_REPORT_TIME holds seconds counted but not yet written to the file; LAST_RUN_TIME holds
     * the elapsedRealtime() value, in milliseconds, at which that count was last brought up to
     * date.
     */
    public static final String UN_REPORT_TIME = "un_report_time";
    public static final String LAST_RUN_TIME = "last_run_time";
    /**
     * Seconds of accumulated run time that trigger a write to the data file: 1800 on a "user"
     * build type and 600 on any other.
     */
    private static final int SAVE_TIME_POINT = Build.TYPE.equals("user") ? 1800 : 600;

    private String mCurrentVersion;
    private SharedPreferences mPreferences;
    private JobManager jobManager;
    private PendingIntent mAlarmSender;
    private AlarmManager am;

    @Override
    public void onCreate() {
        super.onCreate();
        ReportApp context = ReportApp.getInstance();
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        jobManager = ReportApp.getInstance().getJobManager();
        // The intent has no action, which is how onStartCommand tells alarm-driven runs apart from
        // intents that carry an action.
        mAlarmSender = PendingIntent.getService(ReportApp.getInstance(),
                0, new Intent(ReportApp.getInstance(),APRHelper.class), PendingIntent.FLAG_UPDATE_CURRENT);
        am = (AlarmManager) getSystemService(ALARM_SERVICE);
        mCurrentVersion = getSwVersion();
        logger.d(tag+" start service");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored and the service is not stopped.
        if (intent == null) {
            return START_NOT_STICKY;
        }

        if (mCurrentVersion == null) {
           mCurrentVersion = getSwVersion();
        }

        // When reporting is disabled, the counters are reset, the alarm is cancelled and the data
        // file is deleted, so nothing old is left to upload.
        if (!Util.isEnabled()) {
            mPreferences.edit().putString(SW_VERSION, mCurrentVersion)
                    .putInt(UN_REPORT_TIME, 0)
                    .putLong(LAST_RUN_TIME, 0)
                    .apply();
            am.cancel(mAlarmSender);
            FileUtil.removeData();
            onDestroy();
            return START_NOT_STICKY;
        }

        // The stored version is the one the pending UN_REPORT_TIME belongs to; if nothing is
        // stored, it defaults to the running version.
        String version = mPreferences.getString(SW_VERSION, mCurrentVersion);
        int unReportTime = mPreferences.getInt(UN_REPORT_TIME, 0);
        long lastUnReportTime = mPreferences.getLong(LAST_RUN_TIME, 0);
        boolean isUser = ReportApp.getInstance().getDeviceType();

        // elapsedRealtime() counts milliseconds since boot, including sleep, so it restarts from
        // zero after a reboot while LAST_RUN_TIME may still hold a value from the previous boot.
        long nowUptime = SystemClock.elapsedRealtime();

        // The repeating alarm starts this service with an intent that has a null action.
        // Use this logic to periodically check whether we should start the upload job.
        if (intent.getAction() == null) {
            logger.d(tag+" repeat check");
            // When getDeviceType() returns false, the alarm path clears the counters, cancels the
            // alarm and deletes the file, just like the disabled case.
            if (!isUser) {
                mPreferences.edit().putString(SW_VERSION, mCurrentVersion)
                        .putInt(UN_REPORT_TIME, 0)
                        .putLong(LAST_RUN_TIME, 0)
                        .apply();
                am.cancel(mAlarmSender);
                FileUtil.removeData();
                onDestroy();
                return START_NOT_STICKY;
            }

            // Adds the whole seconds since the last run. Example: UN_REPORT_TIME 1500,
            // LAST_RUN_TIME 1,000,000 ms and now 1,300,000 ms give 1500 + 300 = 1800, which
            // reaches SAVE_TIME_POINT on a user build.
            int unReportLiveTime = unReportTime + (int) ((nowUptime - lastUnReportTime) / 1000);

            //write unReportLiveTime to file when unReportLiveTime >= SAVE_TIME_POINT
            //and then start upload job in background.
            if (unReportLiveTime >= SAVE_TIME_POINT) {
                TimeData.SaveData saveData = new TimeData.SaveData();
                saveData.version = version;
                saveData.time = unReportLiveTime;
                FileUtil.addData(saveData);

                // The counter restarts from zero and the reference point moves to now, so the
                // seconds just written are not counted again on the next run.
                mPreferences.edit().putInt(UN_REPORT_TIME, 0)
                        .putLong(LAST_RUN_TIME, nowUptime).apply();

                jobManager.addJobInBackground(new APRUploadingJob());
            } else {
                // Below the threshold the total is only stored, and LAST_RUN_TIME advances so the
                // next run adds just the newer interval.
                mPreferences.edit().putInt(UN_REPORT_TIME, unReportLiveTime)
                        .putLong(LAST_RUN_TIME, nowUptime)
                        .apply();
            }
        } else {
            if (intent.getAction().equals(Util.ENABLE_APR_RUNNING)) {
                // Enabling starts a fresh count from now; commit() writes the reset synchronously,
                // unlike the apply() calls elsewhere.
                mPreferences.edit().putString(SW_VERSION, mCurrentVersion)
                        .putInt(UN_REPORT_TIME, 0)
                        .putLong(LAST_RUN_TIME, nowUptime)
                        .commit();

                // Sends any records already in the file right away, then arms the repeating alarm
                // that drives later checks.
                jobManager.addJobInBackground(new APRUploadingJob());
                setCurrentAlarm();
            } else if (intent.getAction().equals(Util.BOOT_COMPLETE_ACTION)) {
                logger.d(tag + " boot complete");
                int intervalTime;
                // Within the first ten minutes after boot, the uptime itself is the interval:
                // 120000 ms of uptime gives 120 s. Later, the time since LAST_RUN_TIME is used,
                // and a negative difference falls back to the uptime.
                if (nowUptime < 10 * 60 * 1000L) {
                    intervalTime = (int) (nowUptime / 1000L);
                } else {
                    long currentTime = nowUptime - lastUnReportTime;
                    if (currentTime >= 0) {
                        intervalTime = (int) (currentTime) / 1000;
                    } else {
                        intervalTime = (int) (nowUptime / 1000L);
                    }
                }

                // Negative values are clamped to zero before they are written.
                if (unReportTime < 0) {
                    unReportTime = 0;
                }

                if (intervalTime < 0) {
                    intervalTime = 0;
                }

                // Two records are written: the seconds banked before the reboot under the stored
                // version, and the seconds of this boot under the running version.
                TimeData.SaveData saveData = new TimeData.SaveData();
                saveData.version = version;
                saveData.time = unReportTime;
                FileUtil.addData(saveData);

                // Reusing the same SaveData works because addData turns its fields into text
                // before it returns.
                saveData.version = mCurrentVersion;
                saveData.time = intervalTime;
                FileUtil.addData(saveData);

                // The count restarts from now under the running version, and the alarm is set
                // again because alarms do not survive a reboot.
                mPreferences.edit().putString(SW_VERSION, mCurrentVersion)
                        .putInt(UN_REPORT_TIME, 0)
                        .putLong(LAST_RUN_TIME, nowUptime)
                        .apply();

                setCurrentAlarm();
            } else if (intent.getAction().equals(Util.DEVICE_SHUTDOWN)) {
                logger.d(tag + " shut down");
                // At shutdown the elapsed seconds are only added to UN_REPORT_TIME in preferences;
                // the boot branch later writes that total to the file. Example: 600 stored plus
                // 240 s elapsed stores 840.
                int intervalTime = (int) ((nowUptime - lastUnReportTime) / 1000);
                unReportTime = unReportTime + intervalTime;
                mPreferences.edit().putString(SW_VERSION, mCurrentVersion)
                        .putInt(UN_REPORT_TIME, unReportTime)
                        .putLong(LAST_RUN_TIME, nowUptime)
                        .apply();

            }
        }
        // The service stops after each intent; the alarm starts it again for the next check.
        onDestroy();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Reads a system property through Util.readProperty; onStartCommand reads it again if it is
     * still null.
     */
    private String getSwVersion() {
        return Util.readProperty("ro.smartisan.version");
    }

    @Override
    public void onDestroy() {
        stopSelf();
        super.onDestroy();
    }

    private void setCurrentAlarm() {
        logger.d(tag + " set alarm");
        // These null checks let the method work even if the fields were not set in onCreate.
        if (mAlarmSender == null) {
            mAlarmSender = PendingIntent.getService(ReportApp.getInstance(),
                    0, new Intent(ReportApp.getInstance(),APRHelper.class), PendingIntent.FLAG_UPDATE_CURRENT);
        }

        if (am == null) {
            am = (AlarmManager) getSystemService(ALARM_SERVICE);
        }
        // Cancelling first clears any earlier schedule for this PendingIntent before the new one
        // is set.
        am.cancel(mAlarmSender);

        //First alarm one minute from now, then repeat every CHECK_INTERVAL.
        long firstAlarm = System.currentTimeMillis() + 60 * 1000;
        // RTC_WAKEUP uses wall-clock time and wakes the device, so checks also happen while it
        // sleeps.
        am.setRepeating(AlarmManager.RTC_WAKEUP,
                firstAlarm, CHECK_INTERVAL, mAlarmSender);
    }
}
