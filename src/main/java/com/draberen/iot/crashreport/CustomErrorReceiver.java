/*
 * Forwards custom error and info broadcasts to CustomErrorService while reporting is enabled;
 * other actions are ignored.
 */
package com.draberen.iot.crashreport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.birbit.android.jobqueue.JobManager;
import com.draberen.iot.crashreport.custom.CustomErrorService;
import com.draberen.iot.crashreport.util.Util;

public class CustomErrorReceiver extends BroadcastReceiver {

  private JobManager jobManager = ReportApp.getInstance().getJobManager();

  @Override
  public void onReceive(Context context, Intent intent) {
    Log.d("CrashReport", "receive app's custom broadcast");
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    Log.d("CrashReport", intent.getAction());
    if (Util.isEnabled() == false) {
      Log.d("CrashReport", "disable phone");
      return;
    }
    if (Util.PLATFORM_CUSTOM_ERROR.equals(action) || Util.PLATFORM_CUSTOM_INFO.equals(action)) {
      Log.d("CrashReport", "receive app's custom intent");
      // The copy keeps the action and extras, so the service sees the same data the app broadcast;
      // only the target class changes.
      Intent i = new Intent(intent);
      i.setClass(context, CustomErrorService.class);
      context.startService(i);
    }
  }
}
