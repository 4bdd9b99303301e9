/*
 * Turns two broadcast actions into background jobs on the app's job manager. One action starts an
 * upload-report run with a delay of 100, and the other starts a CatchLogJob with a delay of 0. Any
 * other action is ignored.
 */
package com.draberen.iot.crashreport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.draberen.iot.crashreport.util.Logger;

public class UploadReportReceiver extends BroadcastReceiver {

    private Logger logger = Logger.getLogger();

    @Override
    public void onReceive(Context context, Intent intent) {
        logger.d("UploadReportReceiver: onReceive command");

        // The action is checked for null first because equals is called on it directly.
        if (intent != null && intent.getAction() != null
                && intent.getAction().equals("action.crashreport.server.start")) {
            logger.d("UploadReportReceiver: start uploadreport");
            ReportApp.getInstance().getJobManager().addJobInBackground(new UploadReportJob(100));
        }

        if (intent != null && intent.getAction() != null
                && intent.getAction().equals("action.logcat.catch.start")) {
            logger.d("LogcatCatcher: start catch logcat");
            ReportApp.getInstance().getJobManager().addJobInBackground(new CatchLogJob(0));
        }
    }
}
