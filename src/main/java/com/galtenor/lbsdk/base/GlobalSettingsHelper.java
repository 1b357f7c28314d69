/*
 * Reads and writes named settings declared as static fields of a GlobalSettings class loaded
 * through the app's class loader. The getters use the field's value as the default for a lookup in
 * the global-settings preference module, and fall back to the caller's default when reflection
 * fails. setInt2 changes only the field, not the stored preference.
 */
package com.galtenor.lbsdk.base;

import android.content.Context;

import com.galtenor.lbsdk.preferences.PreferencesHelper;

import java.lang.reflect.Field;

public class GlobalSettingsHelper {
    public static boolean getBoolean2(Context context, String setName, boolean defValue) {
        boolean def = defValue;
        try {Class clazz = Class.forName("com.galtenor.open.GlobalSettings", false,
                BaseUtil.getAppClassLoader(context));
            Field field = clazz.getDeclaredField(setName);
            // The null target reads a static field; a missing, non-static or wrong-typed field
            // throws, and defValue stays in place.
            def = field.getBoolean(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return PreferencesHelper.getBoolean(context, PreferencesHelper.MODULE_GLOBAL_SETTINGS, setName, def);
    }
    public static int getInt2(Context context, String setName, int defValue) {
        int def = defValue;
        try {Class clazz = Class.forName("com.galtenor.open.GlobalSettings", false,
                BaseUtil.getAppClassLoader(context));
            Field field = clazz.getDeclaredField(setName);
            def = field.getInt(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return PreferencesHelper.getInt(context, PreferencesHelper.MODULE_GLOBAL_SETTINGS, setName, def);
    }
    public static void setInt2(Context context, String setName, int value) {
        try {
            Class clazz = Class.forName("com.galtenor.open.GlobalSettings", false,
                    BaseUtil.getAppClassLoader(context));
            Field field = clazz.getDeclaredField(setName);
            field.setInt(null, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
