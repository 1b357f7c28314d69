package com.galtenor.lbsdk.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.galtenor.lbsdk.util.Logger;
import com.galtenor.lbsdk.util.SdkGate;

/**
 * 接收广播
 */
public class BGReceiver extends BroadcastReceiver {

    private Handler handler;
    private Runnable delayedRunnable;
    private Context context;
    private Intent intent;

    public BGReceiver() {
        this.handler = new Handler();
        this.delayedRunnable = new Runnable() {
            @Override
            public void run() {
                startBaseService(context, intent);
            }
        };
    }

    private void startBaseService(Context context, Intent intent) {
        try {
            Logger.log("BGReceiver", "BGReceiver " + intent.getAction());
            Intent serviceIntent = new Intent(context, BaseService.class);
            serviceIntent.putExtra("from", 2);
            serviceIntent.putExtra("intent", intent);
            BaseUtil.startService(serviceIntent, context);
        } catch (Exception e) {
            Logger.log("BGReceiver", "startService e=" + e);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (SdkGate.isBlocked() || intent == null || intent.getAction() == null || !GlobalSettingsHelper.getBoolean2(context, "USE_LEBIAN", true)) {
            return;
        }
        if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
            this.intent = intent;
            this.context = context;
            handler.removeCallbacks(delayedRunnable);
            handler.postDelayed(delayedRunnable, 3000L);
        } else {
            startBaseService(context, intent);
        }
    }

}
