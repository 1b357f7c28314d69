package com.galtenor.lbsdk.base;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.galtenor.lbsdk.util.Logger;

public class AssistService extends Service {
    private static final String TAG = "AssistService";

    private ServiceBinder binder;

    public AssistService() {
        binder = new ServiceBinder();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.log(TAG, "onBind");
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.log(TAG, "onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.log(TAG, "onStartCommand");
        try {
            int method = intent.getIntExtra("method", 0);
            if (method == 1) {
                startActivity(intent.getParcelableExtra("param"));
            } else if (method == 2) {
                BaseUtil.startService(intent.getParcelableExtra("param"), this);
            } else if (method == 3) {
                sendBroadcast(intent.getParcelableExtra("param"));
            }
            Logger.log(TAG, "method=" + method);
        } catch (Exception e) {
            Logger.log(TAG, "onStartCommand e=" + e);
        }
        return Service.START_NOT_STICKY;
    }

    public class ServiceBinder extends Binder {

        final AssistService service;

        public ServiceBinder() {
            service = AssistService.this;
        }
    }
}
