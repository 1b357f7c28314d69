/*
 * Checks how SdkManager chooses the main and vm module versions from the "lebian_module_base"
 * store. It also covers when the SDK counts as present and how updateAllModules copies modules
 * into newver. Every test first runs init, which unpacks the modules and records the jar's own
 * version as defmain.
 */
package com.galtenor.lbsdk.base;

import com.galtenor.lbsdk.preferences.PreferencesHelper;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ModuleVersionTest extends SdkTestBase {

    /**
     * Idles the main looper so that anything init posted there has run before the assertions.
     */
    private SdkManager initialized() {
        SdkManager sdk = SdkManager.getInstance(context);
        sdk.init();
        shadowOf(context.getMainLooper()).idle();
        return sdk;
    }

    @Test
    public void versionIsNewThenDefThenTheJarsOwn() {
        SdkManager sdk = initialized();
        assertEquals(250403, PreferencesHelper.getInt(context, "lebian_module_base", "defmain", -1));
        PreferencesHelper.putInt(context, "lebian_module_base", "newmain", 250501);
        assertEquals(250501, sdk.getMainVer());
        assertEquals(250403, sdk.getOriginalMainVer());
        PreferencesHelper.remove(context, "lebian_module_base", "newmain");
        PreferencesHelper.putInt(context, "lebian_module_base", "defmain", 250402);
        assertEquals(250402, sdk.getMainVer());
        PreferencesHelper.remove(context, "lebian_module_base", "defmain");
        assertEquals(250403, sdk.getMainVer());
        // a new vm version counts only once a vm update is flagged
        PreferencesHelper.putInt(context, "lebian_module_base", "newvm", 250600);
        assertEquals(250403, sdk.getVMVer());
        PreferencesHelper.putBoolean(context, "lebian_module_base", "vmupdate", true);
        assertEquals(250600, sdk.getVMVer());
    }

    @Test
    public void vmJarCountsOnlyWithRegEng() {
        SdkManager sdk = initialized();
        assertTrue(sdk.sdkExists());
        new File(context.getApplicationInfo().dataDir + "/.lebiansdk/lbvmrt.jar").delete();
        assertFalse(sdk.sdkExists());
        PreferencesHelper.putBoolean(context, PreferencesHelper.MODULE_GLOBAL_SETTINGS, "USE_REGENG", false);
        assertTrue(sdk.sdkExists());
        assertEquals(-1, sdk.getVMVer());
    }

    @Test
    public void updateAllModulesCopiesNewerModules() throws Exception {
        SdkManager main = initialized();
        SdkManager vm = SdkManager.newInstance(context, true);
        SdkManager.updateAllModules(main, vm);
        String newver = context.getApplicationInfo().dataDir + "/.lebiansdk/newver/new/";
        assertTrue(new File(newver + "main/lbsdk.jar").exists());
        assertTrue(new File(newver + "must/lbmust.jar").exists());
        assertTrue(new File(newver + "ui/lbui.jar").exists());
        assertEquals(250403, PreferencesHelper.getInt(context, "lebian_module_base", "v2newmain", -1));
        assertEquals(250403, vm.getMainVer());
        // the same version again is not copied
        FileOutputStream kept = new FileOutputStream(newver + "main/lbsdk.jar");
        kept.write(1);
        kept.close();
        SdkManager.updateAllModules(main, vm);
        assertEquals(1, new File(newver + "main/lbsdk.jar").length());
    }
}
