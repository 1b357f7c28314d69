/*
 * Checks BaseUtil's process and foreground helpers against a faked ActivityManager. One test
 * builds five processes of this app and checks which ones killGameProcesses kills. The others set
 * a single top task and a foreground process through topActivity. Those tests check the
 * top-activity and foreground answers, the startForground extra that startService adds, and how
 * the privacy consent flag file gates reading tasks.
 */
package com.galtenor.lbsdk.base;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.galtenor.lbsdk.preferences.PreferencesHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProcessTest extends SdkTestBase {

    private ShadowActivityManager activityManager() {
        return shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
    }

    @Test
    public void killingTheGameSparesTheSdkProcesses() {
        // The five processes are named after the package with these suffixes and have pids 9000 to
        // 9004. Each one runs one service, named Service0 to Service4.
        String[] names = {"", ":lebian.bugreport", ":lbcore", ":lbmain", ":game"};
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                    context.getPackageName() + names[i], 9000 + i, null);
            process.uid = Process.myUid();
            processes.add(process);
            ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
            service.uid = Process.myUid();
            service.process = process.processName;
            service.service = new ComponentName(context, "Service" + i);
            services.add(service);
        }
        activityManager().setProcesses(processes);
        activityManager().setServices(services);
        // Empties Robolectric's record of killed pids, so the checks below see only kills made by
        // this call.
        ShadowProcess.clearKilledProcesses();

        BaseUtil.killGameProcesses(context);
        // Only the main process (9000) and ":game" (9004) die. Their services are stopped in that
        // order and no others, and the three SDK processes keep running.
        assertTrue(ShadowProcess.wasKilled(9000));
        assertTrue(ShadowProcess.wasKilled(9004));
        assertFalse(ShadowProcess.wasKilled(9001) || ShadowProcess.wasKilled(9002) || ShadowProcess.wasKilled(9003));
        assertEquals("Service0", shadowOf(context).getNextStoppedService().getComponent().getClassName());
        assertEquals("Service4", shadowOf(context).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(context).getNextStoppedService());
    }

    /**
     * Fakes one task whose top activity is packageName.Main, plus a single foreground process of
     * this app with the current pid.
     */
    private void topActivity(String packageName) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(packageName, packageName + ".Main");
        activityManager().setTasks(Collections.singletonList(task));
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                context.getPackageName(), Process.myPid(), null);
        process.uid = Process.myUid();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        activityManager().setProcesses(Collections.singletonList(process));
    }

    @Test
    public void topTaskDecidesOwnAppForegroundAndTheServiceStart() {
        topActivity("com.other.app");
        assertEquals("com.other.app.Main", BaseUtil.getTopActivity(context));
        assertFalse(BaseUtil.isTopActivityOwnApp(context));
        assertFalse(BaseUtil.isForeground(context));
        Intent background = new Intent(context, AssistService.class);
        BaseUtil.startService(background, context);
        assertTrue(background.getBooleanExtra("startForground", false));

        topActivity(context.getPackageName());
        assertTrue(BaseUtil.isTopActivityOwnApp(context));
        assertTrue(BaseUtil.isForeground(context));
        Intent foreground = new Intent(context, AssistService.class);
        BaseUtil.startService(foreground, context);
        assertFalse(foreground.hasExtra("startForground"));
    }

    @Test
    public void withoutPrivacyConsentNoTaskIsRead() {
        topActivity("com.other.app");
        PreferencesHelper.putBoolean(context, PreferencesHelper.MODULE_GLOBAL_SETTINGS, "START_CHECK_PRIVACY_PERMISSION", true);
        assertFalse(BaseUtil.isPrivacyReady(context));
        assertNull(BaseUtil.getTopActivity(context));
        assertTrue(BaseUtil.isTopActivityOwnApp(context));
        assertTrue(BaseUtil.isForeground(context));

        BaseUtil.createPrivacyFlagFile(context);
        assertTrue(BaseUtil.isPrivacyReady(context));
        assertFalse(BaseUtil.isTopActivityOwnApp(context));
    }
}
