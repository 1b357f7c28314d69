/*
 * Versioned preference store for one named module, backed by a PrefsProvider for that module and
 * scope; the three-argument constructor defaults the scope to USER.
 */
package com.galtenor.lbsdk.preferences;

import android.content.Context;

import com.galtenor.lbsdk.preferences.core.PreferencesBase;
import com.galtenor.lbsdk.preferences.core.PrefsScope;
import com.galtenor.lbsdk.preferences.provider.PrefsProvider;

/**
 * 模块首选项
 *
 */
public class ModulePreferences extends PreferencesBase<PrefsProvider> {

    public ModulePreferences(Context context, String module, int version) {
        this(context, module, version, PrefsScope.Mode.USER);
    }

    public ModulePreferences(Context context, String module, int version, PrefsScope.Mode scope) {
        super(new PrefsProvider(context, module, scope), version);
    }

}
