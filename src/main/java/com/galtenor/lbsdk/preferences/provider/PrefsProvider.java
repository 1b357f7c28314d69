/*
 * Opens a private SharedPreferences file whose name is the module string and keeps it for the
 * provider's lifetime. The scope argument does not change which file is opened.
 */
package com.galtenor.lbsdk.preferences.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.galtenor.lbsdk.preferences.core.PrefsScope;

/**
 * One module's store: a SharedPreferences file named after the module.
 */
public class PrefsProvider {

    private final SharedPreferences preferences;

    public PrefsProvider(Context context, String module, PrefsScope.Mode scope) {
        int mode = Context.MODE_PRIVATE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // From API 11, multi-process mode makes the platform reload the file when another
            // process has changed it. The SDK's services run in several processes.
            mode |= Context.MODE_MULTI_PROCESS;
        }
        preferences = context.getSharedPreferences(module, mode);
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }
}
