/*
 * Tests that the spec-config service broadcasts the stored payload matching a target app and
 * action, and nothing otherwise. Each test stores a JSON spec list in SPEC_PROFILE preferences,
 * then query runs the service and returns Robolectric's recorded broadcasts.
 */
package com.draberen.iot.crashreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.draberen.iot.crashreport.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Spec config queries. */
@RunWith(RobolectricTestRunner.class)
public class SpecConfigTest {

  /**
   * Two entries; each payload's data is a plain string, which for the first entry holds escaped
   * JSON.
   */
  private static final String SPEC_LIST = "[{\"target\":\"com.example.player\","
      + "\"payload\":{\"action\":\"com.example.player.CONFIG\",\"data\":\"{\\\"volume\\\":7}\"}},"
      + "{\"target\":\"com.example.other\","
      + "\"payload\":{\"action\":\"com.example.other.CONFIG\",\"data\":\"other\"}}]";
  private ReportApp app;

  @Before
  public void setUp() {
    app = ReportApp.getInstance();
  }

  private List<Intent> query(String targetApp, String targetAction) {
    // Clearing first leaves only this query's broadcasts in the result, which the second test
    // needs because it queries twice.
    shadowOf(app).clearBroadcastIntents();
    Host.runService(new Intent(app, SpecConfigService.class).setAction(Util.GET_SPEC_CONFIG)
        .putExtra(Util.TARGET_APP, targetApp).putExtra(Util.TARGET_ACTION, targetAction));
    return shadowOf(app).getBroadcastIntents();
  }

  @Test
  public void queryBroadcastsTheMatchingPayload() {
    SharePreferencesUtils.getInstance(Util.SPEC_PROFILE).setParam(Util.SPEC_LIST, SPEC_LIST);

    List<Intent> sent = query("com.example.other", "com.example.other.CONFIG");

    assertEquals(1, sent.size());
    // The broadcast takes the payload's action and carries its data unchanged in the "data" extra.
    assertEquals("com.example.other.CONFIG", sent.get(0).getAction());
    assertEquals("other", sent.get(0).getStringExtra("data"));
  }

  @Test
  public void queryWithoutMatchOrStoredListSendsNothing() {
    SharePreferencesUtils.getInstance(Util.SPEC_PROFILE).setParam(Util.SPEC_LIST, SPEC_LIST);
    // the app matches, the action does not
    assertTrue(query("com.example.player", "com.example.other.CONFIG").isEmpty());

    // Once the list is cleared, even the pair matching the first entry yields no broadcast.
    SharePreferencesUtils.getInstance(Util.SPEC_PROFILE).clear();
    assertTrue(query("com.example.player", "com.example.player.CONFIG").isEmpty());
  }
}
