/*
 * Turns system broadcasts into actions for APRHelper: boot completion, shutdown and a clock change
 * each start the service with the matching Util action string, which picks its branch in
 * onStartCommand. Nothing is forwarded while Util.isEnabled() is false. Shutdown and time-change
 * broadcasts are also dropped when getDeviceType() returns false, but boot is forwarded either
 * way.
 */
package com.draberen.iot.crashreport.apr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.draberen.iot.crashreport.ReportApp;
import com.draberen.iot.crashreport.util.Util;

public class APRReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if(!Util.isEnabled())
            return;
        String action = intent.getAction();
        boolean isUser = ReportApp.getInstance().getDeviceType();
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            Intent serviceIntent = new Intent(context, APRHelper.class);
            serviceIntent.setAction(Util.BOOT_COMPLETE_ACTION);
            context.startService(serviceIntent);
        } else if (Intent.ACTION_SHUTDOWN.equals(action)) {
            if (!isUser) {
                return;
            }
            Intent serviceIntent = new Intent(context, APRHelper.class);
            serviceIntent.setAction(Util.DEVICE_SHUTDOWN);
            context.startService(serviceIntent);
        } else if (Intent.ACTION_TIME_CHANGED.equals(action)) {
            if (!isUser) {
                return;
            }
            Intent serviceIntent = new Intent(context, APRHelper.class);
            serviceIntent.setAction(Util.TIME_MANUAL_CHANGED);
            context.startService(serviceIntent);
        }
    }
}
