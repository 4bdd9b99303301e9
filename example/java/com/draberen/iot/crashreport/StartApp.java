package com.draberen.iot.crashreport;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as the device does, under Robolectric: stubs/start runs it, the tests don't. It
 * does the host's part only: the stand-in device holds one app crash in its DropBoxManager and its
 * gateway is 127.0.0.1, it delivers BOOT_COMPLETED and every broadcast that the app sends, runs
 * each service that the app starts, and ends when the app's JobManager has no job left.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

  @Test
  public void boot() {
    ReportApp app = Host.start();
    Host.addDropboxEntry("data_app_crash", "Process: com.example.standin\n"
        + "Package: com.example.standin v1 (1.0)\njava.lang.IllegalStateException: stand-in\n");
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    Host.runUntilIdle(10 * 60 * 1000);
    Host.stop();
  }
}
