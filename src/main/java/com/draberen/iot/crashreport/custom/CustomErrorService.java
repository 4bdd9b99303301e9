/*
 * Receives custom error and info intents on the IntentService worker thread and builds a text
 * report from the intent extras, the sender's package info, the build fingerprint and, if asked,
 * recent logcat. The report is stored in DropBox under the tag CUSTOM_ERROR or CUSTOM_INFO. When
 * the intent carries a delete action, the log file named by log_path is first copied into the
 * crash report folder on a separate thread. The DropBox entry is then written on the handler's
 * thread, and the delete broadcast, which carries the original path, is sent only if the copy
 * succeeded.
 */
package com.draberen.iot.crashreport.custom;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.DropBoxManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.draberen.iot.crashreport.ReportApp;
import com.draberen.iot.crashreport.util.Logger;
import com.draberen.iot.crashreport.util.ShellUtil;
import com.draberen.iot.crashreport.util.Util;

import java.io.File;

public class CustomErrorService extends IntentService {

    public static final String TAG = "CrashReport_CustomError";
    /**
     * Set once in the constructor, then used from both the worker thread and the handler's thread
     * to add DropBox entries.
     */
    public DropBoxManager mDbm = null;
    /**
     * Created during construction, so it posts to the looper of the thread that builds the
     * service; that is where the DropBox write and broadcast run after a copy.
     */
    public Handler mHandler = new Handler();
    public static final String DELETE_ACTION = "delete_action";
    public static final String DELETE_BUNDLE = "delete_bundle";
    /**
     * Static, so it holds the delete action of the latest intent that carried one, shared by every
     * instance.
     */
    public static String mDeleteAction;


    public CustomErrorService() {
        super(TAG);
        // The service's own context is not yet attached while its constructor runs, so the system
        // service is fetched through the application instance.
        mDbm = (DropBoxManager) ReportApp.getInstance().getSystemService(Context.DROPBOX_SERVICE);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null && (intent.getAction().equals(Util.PLATFORM_CUSTOM_ERROR)
                || intent.getAction().equals(Util.PLATFORM_CUSTOM_INFO))) {
            // The action becomes the DropBox tag; for example PLATFORM_CUSTOM_ERROR maps to
            // CUSTOM_ERROR.
            String custom = intent.getAction();
            if (custom.equals(Util.PLATFORM_CUSTOM_ERROR)) {
                custom = "CUSTOM_ERROR";
            } else if (custom.equals(Util.PLATFORM_CUSTOM_INFO)) {
                custom = "CUSTOM_INFO";
            }
            Logger.getLogger().v(TAG + " custom: " + custom);
            // A delete action means the report points at a copy of the log, and the sender is then
            // asked to delete its original.
            if (intent.getStringExtra(DELETE_ACTION) != null) {
                // Null when log_path is missing, empty or names no existing file; handleLogToNew
                // then drops the whole report.
                String dest = generateNewPath(intent.getStringExtra("log_path"));
                mDeleteAction = intent.getStringExtra(DELETE_ACTION);
                Bundle bundle = intent.getBundleExtra(DELETE_BUNDLE);
                // The head records the copied path, not the original, because the original is
                // meant to be deleted once the copy succeeds.
                String head = getPartHead(intent) + "log_path: " + dest + "\n"
                        + intent.getStringExtra("log_info") + "\n"
                        + getLogcat(intent.getBooleanExtra("catch_logcat", false));
                Intent deleteIntent = new Intent(mDeleteAction);
                // The original path goes back to the sender so it knows which file to remove.
                deleteIntent.putExtra("log_path", intent.getStringExtra("log_path"));
                deleteIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                // also deliver to receivers of apps in the background
                deleteIntent.addFlags(0x01000000);
                if (bundle != null) {
                    Logger.getLogger().v(TAG + "has bundle!");
                    deleteIntent.putExtra(DELETE_BUNDLE, bundle);
                }
                // Both the copy and the DropBox write happen asynchronously; nothing is stored by
                // the time this returns.
                handleLogToNew(intent.getStringExtra("log_path"), dest, deleteIntent, custom, head);
            } else {
                // Without a delete action the log stays in place, and getHead records its original
                // path.
                String head = getHead(intent) + "\n"
                        + intent.getStringExtra("log_info") + "\n"
                        + getLogcat(intent.getBooleanExtra("catch_logcat", false));
                mDbm.addText(custom, head);
            }
        }
    }

    /**
     * Copies source to dest on a new thread, then writes the DropBox entry through mHandler. The
     * entry is written whether or not the copy worked, but the delete broadcast goes out only when
     * it did.
     */
    private void handleLogToNew(String source, String dest, final Intent deleteIntent, final String custom, final String head) {
        // With no source or no destination, neither a DropBox entry nor a broadcast is produced.
        if (source == null || dest == null || source.isEmpty() || dest.isEmpty()) {
            Logger.getLogger().d(TAG + " " + source + " error, no permisson or not exists");
            return;
        }
        final File srcFile = new File(source);
        final String destFile = dest;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean result = Util.copyFile(srcFile, destFile);
                Logger.getLogger().d(TAG + " copy to " + destFile + " " + result);
                //addText before send delete intent, and delete only a log that was copied
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mDbm.addText(custom, head);
                        if (result) {
                            sendBroadcast(deleteIntent);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Runs logcat through ShellUtil over all buffers in threadtime format, limited by -t to the
     * most recent 5000 lines. When not requested it returns an empty string, so the report ends
     * after log_info.
     */
    public String getLogcat(boolean catchLogcat) {
        if (catchLogcat) {
            return ShellUtil.rexec("logcat -b all -v threadtime -t 5000");
        } else {
            return "";
        }
    }

    /**
     * Maps a log file to a path with the same name under CRASHREPORT_FOLDER and creates that
     * folder if needed. The name is appended to the folder string as is, so /data/x/app.log gives
     * CRASHREPORT_FOLDER followed by app.log. Returns null for a null or empty path, or for a file
     * that does not exist.
     */
    public String generateNewPath(String path) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        File file = new File(path);
        String result = null;
        if (file.exists()) {
            String name = file.getName();
            File toCrash = new File(Util.CRASHREPORT_FOLDER);
            if (!toCrash.exists()) {
                toCrash.mkdirs();
            }
            result = Util.CRASHREPORT_FOLDER + name;
        }
        return result;
    }

    /**
     * Builds the header used when the log is moved; it leaves out log_path because onHandleIntent
     * appends the copied path itself. The process extra is looked up as a package name, and if no
     * such package is installed, Flags and Package are written empty.
     */
    public String getPartHead(Intent intent) {
        //handle intent extra for head
        StringBuffer sb = new StringBuffer();
        String appProcess = intent.getStringExtra("process");
        sb.append("Process: " + appProcess + "\n");
        PackageInfo pi = null;
        try {
            pi = getPackageManager().getPackageInfo(appProcess, 0);
            sb.append("Flags: " + pi.applicationInfo.flags + "\n");
            // The process and version name are joined with no separator: process com.a, version
            // 1.2 and code 3 give "Package: com.a1.2  3".
            sb.append("Package: " + appProcess + pi.versionName + "  " + pi.versionCode + "\n");
        } catch (PackageManager.NameNotFoundException e) {
            sb.append("Flags: " + "\n");
            sb.append("Package: " + "\n");
        }
        sb.append("Build: " + Build.FINGERPRINT + "\n");
        sb.append("error_info: " + intent.getStringExtra("error_info") + "\n");
        sb.append("addtion_info: " + intent.getStringExtra("addtion_info") + "\n");
        return sb.toString();
    }

    /**
     * Same header as getPartHead, plus a log_path line holding the original path from the intent.
     */
    public String getHead(Intent intent) {
        //handle intent extra for head
        StringBuffer sb = new StringBuffer();
        String appProcess = intent.getStringExtra("process");
        sb.append("Process: " + appProcess + "\n");
        PackageInfo pi = null;
        try {
            pi = getPackageManager().getPackageInfo(appProcess, 0);
            sb.append("Flags: " + pi.applicationInfo.flags + "\n");
            sb.append("Package: " + appProcess + pi.versionName + "  " + pi.versionCode + "\n");
        } catch (PackageManager.NameNotFoundException e) {
            sb.append("Flags: " + "\n");
            sb.append("Package: " + "\n");
        }
        sb.append("Build: " + Build.FINGERPRINT + "\n");
        sb.append("error_info: " + intent.getStringExtra("error_info") + "\n");
        sb.append("addtion_info: " + intent.getStringExtra("addtion_info") + "\n");
        sb.append("log_path: " + intent.getStringExtra("log_path") + "\n");
        return sb.toString();
    }

    /**
     * The lifecycle overrides below only add debug logging and defer to IntentService, which runs
     * onHandleIntent for each start intent in turn on its worker thread.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind: ");
        return super.onBind(intent);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate: ");
    }


    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy: ");
        super.onDestroy();
    }


    @SuppressWarnings("deprecation")
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Log.d(TAG, "onStart: ");
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand: ");
        return super.onStartCommand(intent, flags, startId);
    }


}
