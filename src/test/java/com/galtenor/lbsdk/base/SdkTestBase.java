/*
 * Base for the SDK's Robolectric tests. Before each test it nulls the static reference fields of
 * the SDK classes that hold process-wide state and resets SdkGate's flags, so no singleton or
 * context carries over between tests. handle gives tests a way to pass an intent to BaseService's
 * work method directly.
 */
package com.galtenor.lbsdk.base;

import android.app.Application;
import android.content.Intent;

import com.galtenor.lbsdk.util.SdkGate;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * The SDK keeps its context in process-wide singletons; each test starts from a new process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    protected Application context;

    @Before
    public void resetProcess() throws Exception {
        // Only static, non-final, non-primitive fields are cleared. Static primitives and finals
        // in these classes keep their values from earlier tests.
        for (String name : new String[]{"base.BaseUtil", "base.SdkManager", "base.ServiceLauncher",
                "base.DownloadManager", "preferences.PreferencesHelper", "LebianSdk"}) {
            for (Field field : Class.forName("com.galtenor.lbsdk." + name).getDeclaredFields()) {
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && !field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // These fields are primitive, so the loop above skips them and they are reset here.
        SdkGate.runningOnVm = false;
        SdkGate.blocked = false;
        context = RuntimeEnvironment.getApplication();
    }

    /** Android's part: the intent handed to BaseService's worker. */
    protected void handle(Intent intent) {
        // Calls onHandleIntent on the test's thread, so any service the worker starts is already
        // recorded when handle returns.
        Robolectric.buildService(BaseService.class, intent).create().get().onHandleIntent(intent);
    }
}
