/*
 * Runs the base service's self-check, sent as a BaseService intent with "from" 1, and checks which
 * prompt activity it starts, if any. Setup installs the SDK and sets the two values the check
 * needs to pass. Each failure case then breaks one condition, asserts the prompt and restores the
 * condition before the next case, so only one check fails at a time.
 */
package com.galtenor.lbsdk.base;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.galtenor.lbsdk.preferences.PreferencesHelper;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SelfCheckTest extends SdkTestBase {

    @Before
    public void installSdkWithoutQuerying() {
        SdkManager.getInstance(context).init();
        shadowOf(context.getMainLooper()).idle();
        // Long.MAX_VALUE is the widest spacing chksdk_interval can put between update queries.
        PreferencesHelper.putLong(context, "lebian_module_base", "chksdk_interval", Long.MAX_VALUE);
        // USE_REGENG true is the passing state; the failure test sets it false to get prompt type
        // 5.
        PreferencesHelper.putBoolean(context, PreferencesHelper.MODULE_GLOBAL_SETTINGS, "USE_REGENG", true);
    }

    private Intent check() {
        Intent intent = new Intent(context, BaseService.class);
        intent.putExtra("from", 1);
        handle(intent);
        // Robolectric hands back and removes the oldest started activity, or null when the check
        // started none.
        return shadowOf(context).getNextStartedActivity();
    }

    private void assertPrompt(int mergeErrType, String errContent) {
        Intent prompt = check();
        assertEquals("com.galtenor.open.action.startPromptActivity", prompt.getAction());
        assertEquals(mergeErrType, prompt.getIntExtra("mergeErrType", 0));
        assertEquals(errContent, prompt.getStringExtra("errContent"));
        // Read with default false, so a failing check must leave check_imploded unset or false.
        assertFalse(PreferencesHelper.getBoolean(context, "lebian_module_base", "check_imploded", false));
    }

    @Test
    public void passingChecksRunOnce() {
        assertNull(check());
        assertTrue(PreferencesHelper.getBoolean(context, "lebian_module_base", "check_imploded", true));
        // A defui of 240000 alone makes the last failure case below prompt with type 6, so getting
        // no prompt here shows that a check which already passed is not run again.
        PreferencesHelper.putInt(context, "lebian_module_base", "defui", 240000);
        assertNull(check());
    }

    @Test
    public void eachFailurePromptsWithItsType() {
        PreferencesHelper.putBoolean(context, PreferencesHelper.MODULE_GLOBAL_SETTINGS, "USE_REGENG", false);
        assertPrompt(5, null);
        PreferencesHelper.putBoolean(context, PreferencesHelper.MODULE_GLOBAL_SETTINGS, "USE_REGENG", true);

        // The mutable PackageInfo is the one Robolectric reports, so replacing
        // requestedPermissions changes what the check reads.
        PackageInfo app = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        String[] granted = app.requestedPermissions;
        app.requestedPermissions = new String[]{"android.permission.INTERNET"};
        // Each permission the app lacks is listed after its own CRLF; INTERNET is kept and so is
        // not listed.
        assertPrompt(1, "\r\nandroid.permission.GET_DETAILED_TASKS\r\nandroid.permission.REORDER_TASKS"
                + "\r\nandroid.permission.ACCESS_NETWORK_STATE\r\nandroid.permission.ACCESS_WIFI_STATE");
        app.requestedPermissions = granted;

        PreferencesHelper.putInt(context, PreferencesHelper.MODULE_GLOBAL_SETTINGS, "SELECTED_AREA", 1);
        assertPrompt(4, "LBConfig.AREA_CN");
        PreferencesHelper.putInt(context, PreferencesHelper.MODULE_GLOBAL_SETTINGS, "SELECTED_AREA", 0);

        // An empty LEBIAN_SECID gives a different prompt shape: dialogtype 13 with the key's name
        // in errMsg, instead of mergeErrType.
        PreferencesHelper.putString(context, PreferencesHelper.MODULE_EXTRACTINFO, "LEBIAN_SECID", "");
        Intent secId = check();
        assertEquals(13, secId.getIntExtra("dialogtype", 0));
        assertEquals("LEBIAN_SECID", secId.getStringExtra("errMsg"));
        PreferencesHelper.remove(context, PreferencesHelper.MODULE_EXTRACTINFO, "LEBIAN_SECID");

        // This is the last case, so it is not undone; 240000 is below the 250403 that StartTest
        // finds for defui after start.
        PreferencesHelper.putInt(context, "lebian_module_base", "defui", 240000);
        assertPrompt(6, "lbui.jar ");
    }
}
