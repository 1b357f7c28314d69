package com.galtenor.lbsdk;

import android.app.ActivityManager;
import android.content.Context;

import com.galtenor.lbsdk.base.SdkManager;

import java.util.List;

/**
 * The SDK's entry.
 */
public class LebianSdk {

    /**
     * The must jar's class loader, set by SdkManager.load.
     */
    public static ClassLoader MUST_CL;

    /**
     * The start that the game's Application calls: unpacks the modules, loads the must jar and
     * starts BaseService.
     */
    public static void start(Context context) {
        SdkManager sdkManager = SdkManager.getInstance(context);
        sdkManager.init();
        sdkManager.load(getProcessName(context));
        sdkManager.startBase();
    }

    private static String getProcessName(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == android.os.Process.myPid()) {
                    return process.processName;
                }
            }
        }
        return context.getPackageName();
    }
}
