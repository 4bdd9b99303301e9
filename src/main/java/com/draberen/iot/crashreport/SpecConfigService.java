/*
 * Answers requests for a stored per-app configuration by sending it out as a broadcast. Each
 * GET_SPEC_CONFIG intent carries a target app and a target action. The service looks these up in a
 * JSON array kept as a string in the SPEC_PROFILE preferences. For the first matching record, it
 * broadcasts an intent whose action and SPEC_DATA extra are copied from that record's payload.
 * Intents are handled one at a time on the IntentService worker thread. Nothing is sent when no
 * record matches or the record cannot be read.
 */
package com.draberen.iot.crashreport;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;

import com.draberen.iot.crashreport.util.Logger;
import com.draberen.iot.crashreport.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpecConfigService extends IntentService {
    public static final String TAG = "SpecConfig";
    /**
     * The first time this name is used, the wrapper is built from ReportApp.getInstance(), and
     * that happens here while the service object is constructed.
     */
    private SharePreferencesUtils mSpecPreference = SharePreferencesUtils
            .getInstance(Util.SPEC_PROFILE);
    private Logger logger = Logger.getLogger();

    public SpecConfigService() {
        super(TAG);
    }

    @SuppressLint("WrongConstant")
    @Override
    protected void onHandleIntent(Intent intent) {
        logger.v(TAG + " onHandleIntent");
        if(intent != null){
            if(Util.GET_SPEC_CONFIG.equals(intent.getAction())) {
                String targetApp = intent.getStringExtra(Util.TARGET_APP);
                String targetAction = intent.getStringExtra(Util.TARGET_ACTION);
                JSONObject specObj = getSpecPreference(targetApp,targetAction);
                if(specObj != null) {
                    try {
                        JSONObject record = specObj.getJSONObject(Util.SPEC_PAYLOAD);
                        Intent info = new Intent();
                        info.setAction(record.getString(Util.SPEC_ACTION));
                        info.putExtra(Util.SPEC_DATA,record.getString(Util.SPEC_DATA));
                        // Lets the broadcast reach receivers in apps that are in the stopped
                        // state.
                        info.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                        // hidden flag that also delivers to background receivers
                        info.addFlags(0x01000000);
                        logger.d(TAG + " send broadcast action: " + info.getAction() + " data: " + info.getStringExtra(Util.SPEC_DATA));
                        sendBroadcast(info);
                    } catch (JSONException e) {
                        logger.d(TAG + " get spec config error");
                        e.printStackTrace();
                    }
                }

            }
        }
    }
    private JSONObject getSpecPreference(String targetApp, String targetAction) {
        String record;
        JSONArray recordArray;
        // A missing list reads as "", which becomes an empty array. The loop is then skipped, and
        // null is returned after the log line.
        record = (String)mSpecPreference.getParam(Util.SPEC_LIST,"");
        try {
            if(!record.equals("")) {
                recordArray = new JSONArray(record);
            } else{
                recordArray = new JSONArray();
            }
            // The first match wins. With a stored list [{target "a", payload {action "x"}}],
            // targetApp "a" and targetAction "x" return that element. A null targetApp or
            // targetAction never matches.
            for(int i=0; i<recordArray.length();i++) {
                JSONObject arrayObj = recordArray.getJSONObject(i);
                JSONObject payload = arrayObj.getJSONObject(Util.SPEC_PAYLOAD);
                if(arrayObj.getString(Util.SPEC_TARGET).equals(targetApp)
                        && payload != null && payload.getString(Util.SPEC_ACTION).equals(targetAction)) {
                    return arrayObj;
                }
            }
            logger.d(TAG + "can't find matched config for " + targetApp + " with action " + targetAction);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    @Override
    public IBinder onBind(Intent intent) {
        logger.d(TAG + "onBind: ");
        return super.onBind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logger.d(TAG + "onCreate: ");
    }

    @Override
    public void onDestroy() {
        logger.v(TAG + " onDestroy: ");
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        logger.d(TAG + " onStart: ");
    }

    /**
     * The super call queues the intent for onHandleIntent on the worker thread. The other
     * lifecycle overrides only add logging.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logger.v(TAG + " onStartCommand: ");
        return super.onStartCommand(intent, flags, startId);
    }
}
