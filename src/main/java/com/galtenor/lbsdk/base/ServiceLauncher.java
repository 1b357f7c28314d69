/*
 * Starts services through BaseUtil after tagging the intent with a boolean extra, using one lazily
 * created process-wide instance. When that instance was built off the main thread on a HUAWEI
 * device, every start is posted to the main looper; otherwise it runs on the caller's thread. The
 * choice is fixed at construction.
 */
package com.galtenor.lbsdk.base;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.galtenor.lbsdk.util.ClassLoaderFactory;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class ServiceLauncher {

    private static volatile ServiceLauncher instance;
    private Handler handler;
    private Context context;
    private boolean useMainThread;

    public ServiceLauncher(Context context) {
        this.context = context;
        handler = new Handler(Looper.getMainLooper());
        useMainThread = "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER)
                && !ClassLoaderFactory.isMainThread();
    }

    /**
     * Double-checked locking on a volatile field; only the first caller's Context is kept, and
     * later ones are ignored.
     */
    public static ServiceLauncher getInstance(Context context) {
        if (instance == null) {
            synchronized (ServiceLauncher.class) {
                if (instance == null) {
                    instance = new ServiceLauncher(context);
                }
            }
        }
        return instance;
    }

    public void startService(final Intent intent) {
        intent.putExtra("extra.lbsdk.hostintent", true);
        if (useMainThread) {
            handler.post(new Runnable() {
                @Override public void run() {
                    BaseUtil.startService(intent, context);
                }
            });
        } else {
            BaseUtil.startService(intent, context);
        }
    }


}
