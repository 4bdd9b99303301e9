/*
 * Checks that the app Robolectric builds from the manifest is the one that getInstance returns,
 * that getJobManager and getReportDao build their object once and then return it, and that
 * getDeviceType is true only for a user build.
 */
package com.draberen.iot.crashreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.draberen.iot.crashreport.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/** The host creates the app from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class ReportAppTest {

  @Test
  public void hostCreatesTheAppFromTheManifest() {
    ReportApp app = ReportApp.getInstance();
    assertSame(RuntimeEnvironment.getApplication(), app);
    assertSame(app.getJobManager(), app.getJobManager());
    assertSame(app.getReportDao(), app.getReportDao());
    // Without Host.start the build type is not "user", so getDeviceType is false until setType
    // changes it.
    assertFalse(app.getDeviceType());
    ShadowBuild.setType("user");
    assertTrue(app.getDeviceType());
    assertEquals("Bearer 00000000-0000-0000-0000-YOUR_DROPBOX_APPKEY", Util.getKey());
  }
}
