/*
 * Checks PreferencesHelper, which keeps a separate store for each module name, gives all of a
 * module's values as strings and fails on an unknown module. Also checks GlobalSettingsHelper,
 * whose get*2 methods prefer a value stored under the global settings module over the static field
 * of the same name in GlobalSettings. Finally checks that PreferenceStore returns stored values
 * with their type.
 */
package com.galtenor.lbsdk.preferences;

import com.galtenor.lbsdk.base.BaseUtil;
import com.galtenor.lbsdk.base.GlobalSettingsHelper;
import com.galtenor.lbsdk.base.SdkTestBase;

import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class PreferencesTest extends SdkTestBase {

    @Test
    public void modulesKeepTheirOwnValuesAndGiveThemAsStrings() {
        PreferencesHelper.putInt(context, PreferencesHelper.MODULE_BASE, "defmain", 250403);
        PreferencesHelper.putBoolean(context, PreferencesHelper.MODULE_BASE, "reinstalled", true);
        PreferencesHelper.putLong(context, PreferencesHelper.MODULE_BASE, "last_time", 42L);
        // The same key in another module with another type, to show the stores do not share keys.
        PreferencesHelper.putString(context, PreferencesHelper.MODULE_DOMAIN, "defmain", "other");

        assertEquals(250403, PreferencesHelper.getInt(context, PreferencesHelper.MODULE_BASE, "defmain", -1));
        assertEquals("other", PreferencesHelper.getString(context, PreferencesHelper.MODULE_DOMAIN, "defmain", null));
        Map<String, String> all = PreferencesHelper.getAll(context, PreferencesHelper.MODULE_BASE);
        // getAll turns int, boolean and long values into their string forms.
        assertEquals("250403", all.get("defmain"));
        assertEquals("true", all.get("reinstalled"));
        assertEquals("42", all.get("last_time"));

        PreferencesHelper.remove(context, PreferencesHelper.MODULE_BASE, "defmain");
        assertEquals(-1, PreferencesHelper.getInt(context, PreferencesHelper.MODULE_BASE, "defmain", -1));
        assertTrue(PreferencesHelper.getBoolean(context, PreferencesHelper.MODULE_BASE, "reinstalled", false));
        // clear empties one module only; the domain value survives.
        PreferencesHelper.clear(context, PreferencesHelper.MODULE_BASE);
        assertTrue(PreferencesHelper.getAll(context, PreferencesHelper.MODULE_BASE).isEmpty());
        assertEquals("other", PreferencesHelper.getString(context, PreferencesHelper.MODULE_DOMAIN, "defmain", null));
    }

    @Test
    public void unknownModuleFails() {
        try {
            // An unknown module name throws NullPointerException rather than creating a store.
            PreferencesHelper.putInt(context, "lebian_module_unknown", "key", 1);
            fail();
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void storedSettingWinsOverTheGameField() {
        // GlobalSettings has no USE_LEBIAN_MISSING field and nothing is stored under that key, so
        // the default comes back.
        assertFalse(GlobalSettingsHelper.getBoolean2(context, "USE_LEBIAN_MISSING", false));
        // setInt2 changes only the static field: after it sets 2, the stored value 1 still wins.
        GlobalSettingsHelper.setInt2(context, "SELECTED_AREA", 3);
        try {
            assertEquals(3, GlobalSettingsHelper.getInt2(context, "SELECTED_AREA", 0));
            PreferencesHelper.putInt(context, PreferencesHelper.MODULE_GLOBAL_SETTINGS, "SELECTED_AREA", 1);
            assertEquals(1, GlobalSettingsHelper.getInt2(context, "SELECTED_AREA", 0));
            GlobalSettingsHelper.setInt2(context, "SELECTED_AREA", 2);
            assertEquals(1, GlobalSettingsHelper.getInt2(context, "SELECTED_AREA", 0));
        } finally {
            // The static field outlives the test, so it goes back to its declared 0.
            GlobalSettingsHelper.setInt2(context, "SELECTED_AREA", 0);
        }
    }

    @Test
    public void preferenceStoreKeepsTypes() {
        BaseUtil.PreferenceStore store = new BaseUtil.PreferenceStore(context, "lebian_base");
        // putPreference gives true once the value is stored, and the Long comes back as a Long.
        assertTrue(store.putPreference("firstInstalled", 7L));
        assertEquals(7L, store.getPreference("firstInstalled", 0L));
        // An absent key gives back the default passed in, even null.
        assertEquals(null, store.getPreference("sDomain", null));
    }
}
