/*
 * Checks SDK start-up on a Robolectric context. LebianSdk.start unpacks the bundled jars and
 * starts BaseService, and SdkManager.init wipes the SDK directory only when the apk's modification
 * time has changed. A broken pending must jar is dropped, and a separate layout and service start
 * are used when SdkGate marks a VM. lastVersionSdk reads the apk time that init records in the
 * lebian_base store.
 */
package com.galtenor.lbsdk.base;

import android.content.Intent;

import com.galtenor.lbsdk.LebianSdk;
import com.galtenor.lbsdk.preferences.PreferencesHelper;
import com.galtenor.lbsdk.util.SdkGate;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends SdkTestBase {

    private long lastVersionSdk() {
        // The cast is needed because getPreference returns the stored object; 0L comes back when
        // nothing was recorded, as on the VM path below.
        return (Long) new BaseUtil.PreferenceStore(context, "lebian_base").getPreference("lastVersionSdk", 0L);
    }

    @Test
    public void startUnpacksLoadsAndStartsBase() {
        LebianSdk.start(context);
        // Start posts work to the main looper; idling it runs that work before the asserts.
        shadowOf(context.getMainLooper()).idle();

        String dataDir = context.getApplicationInfo().dataDir;
        for (String jar : new String[]{"lbmust.jar", "lbsdk.jar", "lbvmrt.jar", "lbui.jar"}) {
            assertTrue(jar, new File(dataDir + "/.lebiansdk/" + jar).exists());
        }
        for (String module : new String[]{"defmust", "defmain", "defvm", "defui"}) {
            // 250403 is the version of the bundled modules; the UpdateTest archives sit one above
            // it, at 250404.
            assertEquals(250403, PreferencesHelper.getInt(context, "lebian_module_base", module, -1));
        }
        assertTrue(new File(dataDir + "/lebian/lebian_main_background_normal_0.jpg").exists());
        assertNotNull(LebianSdk.MUST_CL);
        // The oldest started service is BaseService with "from" 1, the same intent that the
        // self-check and update tests send by hand.
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(BaseService.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("from", 0));
    }

    @Test
    public void onlyAChangedApkWipesTheSdkDir() throws Exception {
        SdkManager sdk = SdkManager.getInstance(context);
        sdk.init();
        File apk = new File(context.getPackageResourcePath());
        long installed = apk.lastModified();
        File leftover = new File(context.getApplicationInfo().dataDir + "/.lebiansdk/leftover");
        assertTrue(leftover.createNewFile());
        // A second init with the apk untouched must keep the stray file.
        sdk.init();
        assertTrue(leftover.exists());

        // Set so the test can see that a wipe also clears pending module versions.
        PreferencesHelper.putInt(context, "lebian_module_base", "newmain", 250501);
        try {
            // Moving the apk's time back 60 s makes it look changed; the finally block restores it
            // so later tests see the real time.
            assertTrue(apk.setLastModified(installed - 60000L));
            sdk.init();
        } finally {
            apk.setLastModified(installed);
        }
        assertFalse(leftover.exists());
        assertTrue(sdk.sdkExists());
        assertEquals(-1, PreferencesHelper.getInt(context, "lebian_module_base", "newmain", -1));
        assertTrue(PreferencesHelper.getBoolean(context, "lebian_module_base", "reinstalled", false));
        // firstInstalled keeps the time of the first init, while lastVersionSdk takes the changed
        // time.
        assertEquals(installed, new BaseUtil.PreferenceStore(context, "lebian_base").getPreference("firstInstalled", 0L));
        assertEquals(installed - 60000L, lastVersionSdk());
    }

    @Test
    public void aBrokenPendingMustJarIsDroppedWithItsVersion() throws Exception {
        SdkManager sdk = SdkManager.getInstance(context);
        sdk.init();
        shadowOf(context.getMainLooper()).idle();
        File pending = new File(context.getApplicationInfo().dataDir + "/.lebiansdk/new/must/lbmust.jar");
        pending.getParentFile().mkdirs();
        // Bytes that are not a jar, placed where a pending must module lives, with newmust
        // claiming version 250501.
        Files.write(pending.toPath(), "not a jar".getBytes());
        PreferencesHelper.putInt(context, "lebian_module_base", "newmust", 250501);
        sdk.init();
        assertFalse(pending.exists());
        // Init deletes the file, and the must version stays at the bundled 250403.
        assertEquals(250403, sdk.getMustVer());
    }

    @Test
    public void onTheVmTheSdkLivesInNewverAndStartsFrom4() {
        // This is a static flag, so it stays set for the rest of this test.
        SdkGate.runningOnVm = true;
        SdkManager sdk = SdkManager.getInstance(context);
        sdk.init();
        sdk.startBase();
        assertTrue(new File(context.getApplicationInfo().dataDir + "/.lebiansdk/newver/lbsdk.jar").exists());
        // Nothing is recorded on the VM path, so the 0L default comes back.
        assertEquals(0L, lastVersionSdk());
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(4, started.getIntExtra("from", 0));
        // The service start carries "from" 4 and the running SDK version, the same pair UpdateTest
        // sends to make the VM copy the modules.
        assertEquals(250403, started.getIntExtra("sdkVersion", 0));
    }
}
