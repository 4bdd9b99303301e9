/*
 * On boot completion, clears the job queue, enqueues a dropbox scan job and starts
 * DropboxScanTimer with the boot action, all on a separate thread.
 */
package com.draberen.iot.crashreport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.birbit.android.jobqueue.JobManager;
import com.draberen.iot.crashreport.util.Util;

public class BootCompleteReceiver extends BroadcastReceiver {

  /**
   * Taken from the application singleton when the receiver is created.
   */
  private JobManager jobManager = ReportApp.getInstance().getJobManager();

  @Override
  public void onReceive(Context context, Intent intent) {
    Log.d("CrashReport: ", "boot complete received");
    if (intent == null) {
      return;
    }
    if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
      handleBootJob(System.currentTimeMillis());
    }
  }

  private void handleBootJob(long startTime) {
    new Thread() {
      @Override
      public void run() {
        // Clearing first drops jobs persisted from before the reboot, so HandleDropboxJob starts
        // in an empty queue.
        jobManager.clear();
        jobManager.addJobInBackground(new HandleDropboxJob());
        startDropboxScanService();
      }
    }.start();
  }

  private void startDropboxScanService() {
    Context context = ReportApp.getInstance();
    Intent intentService = new Intent(context, DropboxScanTimer.class);
    // The boot action makes DropboxScanTimer set its repeating alarm and enqueue an upload job.
    intentService.setAction(Util.BOOT_COMPLETE_ACTION);
    context.startService(intentService);
  }
}
