package com.draberen.iot.crashreport;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.config.Configuration;
import com.draberen.iot.crashreport.db.ReportDAO;
import com.draberen.iot.crashreport.util.Logger;

/**
 * The application: holds the one JobManager and the one open ReportDAO. The instance is set in
 * attachBaseContext, since the manifest's receivers read it before onCreate.
 */
public class ReportApp extends Application {

  private static ReportApp instance;
  private JobManager jobManager;
  private ReportDAO reportDao;

  public static ReportApp getInstance() {
    return instance;
  }

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    instance = this;
  }

  public synchronized JobManager getJobManager() {
    if (jobManager == null) {
      jobManager = new JobManager(
          new Configuration.Builder(this).customLogger(Logger.getLogger()).build());
    }
    return jobManager;
  }

  public synchronized ReportDAO getReportDao() {
    if (reportDao == null) {
      reportDao = new ReportDAO(this);
    }
    return reportDao;
  }

  /**
   * True on a user build, as Util and Logger decide it from Build.TYPE.
   */
  public boolean getDeviceType() {
    return Build.TYPE.equals("user");
  }
}
