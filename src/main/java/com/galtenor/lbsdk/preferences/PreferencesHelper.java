/*
 * Maps each module name constant to one lazily created, process-wide ModulePreferences at a shared
 * version, and exposes static typed put, get, getAll, remove and clear calls on it. Every public
 * method first resolves the store through getPrefs. getPrefs compares the name against the
 * constants in an if-else chain and builds that module's instance on first use under a class-wide
 * lock, so later calls with the same name reuse it. A name matching no constant makes getPrefs log
 * an error and return null, after which every public method throws NullPointerException except
 * remove with a null key.
 */
package com.galtenor.lbsdk.preferences;

import android.content.Context;

import com.galtenor.lbsdk.util.Logger;
import com.galtenor.lbsdk.preferences.core.PrefsEditor;
import com.galtenor.lbsdk.preferences.core.PrefsEntry;

import java.util.HashMap;
import java.util.Map;

public class PreferencesHelper {
    public static final String TAG = "PreferencesHelper";
    /**
     * Version number passed to every ModulePreferences created here, so all modules share one
     * value.
     */
    private static final int VERSION = 1;

    /**
     * Module names double as the provider's store names, so changing a value points at a different
     * store. Each constant needs a matching getPrefs branch and field, or getPrefs returns null
     * for it.
     */
    public static final String MODULE_HU = "lebian_module_hu";
    public static final String MODULE_BWBXINFO = "lebian_module_bwbxinfo";
    public static final String MODULE_USERINFO = "lebian_module_userinfo";
    public static final String MODULE_EXTRACTINFO = "lebian_module_extractinfo";
    public static final String MODULE_QUERYINFO = "lebian_module_queryinfo";
    public static final String MODULE_GAMEINFO = "lebian_module_gameinfo";
    public static final String MODULE_DLOADERROR = "lebian_module_dloaderror";
    public static final String MODULE_PROMPT = "lebian_module_prompt";
    public static final String MODULE_BASE = "lebian_module_base";
    public static final String MODULE_DOMAIN = "lebian_module_domain";
    public static final String MODULE_MD5INFO = "lebian_module_md5info";
    public static final String MODULE_OVERLAYINFO = "lebian_module_overlayinfo";
    public static final String MODULE_DLOADINFO = "lebian_module_dloadinfo";
    public static final String MODULE_CRASH = "lebian_module_crash";
    public static final String MODULE_UPDATEINFO = "lebian_module_updateinfo";
    public static final String MODULE_BWBXDLOADER_MULTI_THREAD = "lebian_module_bwbxdloader_multi_thread";
    /**
     * The numbered multi-thread and single-thread names are separate modules with separate stores,
     * not one store keyed by number.
     */
    public static final String MODULE_DLOADCOM_MULTI_THREAD1 = "lebian_module_dloadcom_multi_thread1";
    public static final String MODULE_DLOADCOM_MULTI_THREAD2 = "lebian_module_dloadcom_multi_thread2";
    public static final String MODULE_DLOADCOM_MULTI_THREAD3 = "lebian_module_dloadcom_multi_thread3";
    public static final String MODULE_DLOADCOM_SINGLE_THREAD1 = "lebian_module_dloadcom_single_thread1";
    public static final String MODULE_DLOADCOM_SINGLE_THREAD2 = "lebian_module_dloadcom_single_thread2";
    public static final String MODULE_ABTEST = "lebian_module_abtest";
    /**
     * These two values lack the module infix used by the others and are matched exactly as
     * written.
     */
    public static final String MODULE_DEVICE_INFO = "lebian_device_info";
    public static final String MODULE_USER_PERMISSION = "lebian_user_permission";
    /**
     * Store read by GlobalSettingsHelper to override GlobalSettings field defaults.
     */
    public static final String MODULE_GLOBAL_SETTINGS = "lebian_module_global_settings";

    /**
     * One cached store per module constant, filled on first request and never reset. volatile lets
     * the unlocked null checks in getPrefs see only a fully constructed instance.
     */
    private volatile static ModulePreferences mPrefsHU, mPrefsBWBXInfo, mPrefsUserInfo, mPrefsExtractInfo,
                                                mPrefsQueryInfo, mPrefsGameInfo, mPrefsDloadError, mPrefsPrompt,
                                                mPrefsBase, mPrefsDomain,mPrefsMd5Info, mPrefsOverlayInfo,
                                                mPrefsDloadInfo, mPrefsCrash, mPrefsUpdateInfo,mPrefsBWBXDLMultiThread,
                                                mPrefsDLCOMMultiThread1, mPrefsDLCOMMultiThread2, mPrefsDLCOMMultiThread3,
                                                mPrefsDLCOMSingleThread1, mPrefsDLCOMSingleThread2, mPrefsABTest,
                                                mPrefsDeviceInfo, mPrefsUserPermission, mPrefsGlobalSettings;
    /**
     * Static access only; no instances.
     */
    private PreferencesHelper() {}

    /**
     * Resolves a module name by walking the chain with equals, so the first matching constant wins
     * and a null module throws NullPointerException before any comparison. Cost grows with
     * position: MODULE_CRASH is reached after 14 failed comparisons, and an unknown name fails all
     * 25.
     */
    private static ModulePreferences getPrefs(Context context, String module){
        // MODULE_DLOADCOM_MULTI_THREAD3 is tested first, ahead of its declaration order, so that
        // name costs a single comparison.
        if (module.equals(MODULE_DLOADCOM_MULTI_THREAD3)) {
            // Fast path without locking once the store exists; the check repeated inside the lock
            // stops two racing first callers from building two stores.
            if (mPrefsDLCOMMultiThread3 == null) {
                synchronized (PreferencesHelper.class) {
                    if (mPrefsDLCOMMultiThread3 == null) {
                        // The Context of whichever call creates the store is the one handed to its
                        // PrefsProvider; contexts passed by later calls are not used for this
                        // module.
                        mPrefsDLCOMMultiThread3 = new ModulePreferences(context, module, VERSION);
                    }
                }
            }
            return mPrefsDLCOMMultiThread3;
        } else if (module.equals(MODULE_HU)) {
            if (mPrefsHU == null) {
                synchronized (PreferencesHelper.class) {
                    if (mPrefsHU == null) {
                        mPrefsHU = new ModulePreferences(context, module, VERSION);
                    }
                }
            }
            return mPrefsHU;
        } else if (module.equals(MODULE_BWBXINFO)) {
            if (mPrefsBWBXInfo == null) {
                synchronized (PreferencesHelper.class) {
                    if (mPrefsBWBXInfo == null) {
                        mPrefsBWBXInfo = new ModulePreferences(context, module, VERSION);
                    }
                }
            }
            return mPrefsBWBXInfo;
        } else if (module.equals(MODULE_USERINFO)) {
            if (mPrefsUserInfo == null) {
                synchronized (PreferencesHelper.class) {
                    if (mPrefsUserInfo == null) {
                        mPrefsUserInfo = new ModulePreferences(context, module, VERSION);
                    }
                }
            }
            return mPrefsUserInfo;
        } else if (module.equals(MODULE_EXTRACTINFO)) {
            if (mPrefsExtractInfo == null) {
                synchronized (PreferencesHelper.class) {
                    if (mPrefsExtractInfo == null) {
                        mPrefsExtractInfo = new ModulePreferences(context, module, VERSION);
                    }
                }
            }
            return mPrefsExtractInfo;
        } else if (module.equals(MODULE_QUERYINFO)) {
            if (mPrefsQueryInfo == null) {
                synchronized (PreferencesHelper.class) {
                    if (mPrefsQueryInfo == null) {
                        mPrefsQueryInfo = new ModulePreferences(context, module, VERSION);
                    }
                }
            }
            return mPrefsQueryInfo;
        } else if (module.equals(MODULE_GAMEINFO)) {
            if (mPrefsGameInfo == null) {
                synchronized (PreferencesHelper.class) {
                    if (mPrefsGameInfo == null) {
                        mPrefsGameInfo = new ModulePreferences(context, module, VERSION);
                    }
                }
            }
            return mPrefsGameInfo;
        } else if (module.equals(MODULE_DLOADERROR)) {
            if (mPrefsDloadError == null) {
                synchronized (PreferencesHelper.class) {
                    if (mPrefsDloadError == null) {
                        mPrefsDloadError = new ModulePreferences(context, module, VERSION);
                    }
                }
            }
            return mPrefsDloadError;
        } else if (module.equals(MODULE_PROMPT)) {
            if (mPrefsPrompt == null) {
                synchronized (PreferencesHelper.class) {
                    if (mPrefsPrompt == null) {
                        mPrefsPrompt = new ModulePreferences(context, module, VERSION);
                    }
                }
            }
            return mPrefsPrompt;
        } else if (module.equals(MODULE_BASE)){
            if (mPrefsBase == null) {
                synchronized (PreferencesHelper.class) {
                    if (mPrefsBase == null) {
                        mPrefsBase = new ModulePreferences(context, module, VERSION);
                    }
                }
            }
            return mPrefsBase;
        } else if (module.equals(MODULE_DOMAIN)){
            if (mPrefsDomain == null) {
                synchronized (PreferencesHelper.class) {
                    if (mPrefsDomain == null) {
                        mPrefsDomain = new ModulePreferences(context, module, VERSION);
                    }
                }
            }
            return mPrefsDomain;
        } else if (module.equals(MODULE_MD5INFO)){
            if (mPrefsMd5Info == null) {
                synchronized (PreferencesHelper.class) {
                    if (mPrefsMd5Info == null) {
                        mPrefsMd5Info = new ModulePreferences(context, module, VERSION);
                    }
                }
            }
            return mPrefsMd5Info;
        } else if (module.equals(MODULE_OVERLAYINFO)){
            if (mPrefsOverlayInfo == null) {
                synchronized (PreferencesHelper.class) {
                    if (mPrefsOverlayInfo == null) {
                        mPrefsOverlayInfo = new ModulePreferences(context, module, VERSION);
                    }
                }
            }
            return mPrefsOverlayInfo;
        } else if (module.equals(MODULE_DLOADINFO)){
            if (mPrefsDloadInfo == null) {
                synchronized (PreferencesHelper.class) {
                    if (mPrefsDloadInfo == null) {
                        mPrefsDloadInfo = new ModulePreferences(context, module, VERSION);
                    }
                }
            }
            return mPrefsDloadInfo;
        } else if (module.equals(MODULE_CRASH)){
            if (mPrefsCrash == null) {
                synchronized (PreferencesHelper.class) {
                    if (mPrefsCrash == null) {
                        mPrefsCrash = new ModulePreferences(context, module, VERSION);
                    }
                }
            }
            return mPrefsCrash;
        } else if (module.equals(MODULE_UPDATEINFO)){
            if (mPrefsUpdateInfo == null) {
                synchronized (PreferencesHelper.class) {
                    if (mPrefsUpdateInfo == null) {
                        mPrefsUpdateInfo = new ModulePreferences(context, module, VERSION);
                    }
                }
            }
            return mPrefsUpdateInfo;
        } else if(module.equals(MODULE_BWBXDLOADER_MULTI_THREAD)) {
            if (mPrefsBWBXDLMultiThread == null) {
                synchronized (PreferencesHelper.class) {
                    if (mPrefsBWBXDLMultiThread == null) {
                        mPrefsBWBXDLMultiThread = new ModulePreferences(context, module, VERSION);
                    }
                }
            }
            return mPrefsBWBXDLMultiThread;
        } else if(module.equals(MODULE_DLOADCOM_MULTI_THREAD1)) {
            if (mPrefsDLCOMMultiThread1 == null) {
                synchronized (PreferencesHelper.class) {
                    if (mPrefsDLCOMMultiThread1 == null) {
                        mPrefsDLCOMMultiThread1 = new ModulePreferences(context, module, VERSION);
                    }
                }
            }
            return mPrefsDLCOMMultiThread1;
        } else if(module.equals(MODULE_DLOADCOM_MULTI_THREAD2)) {
            if (mPrefsDLCOMMultiThread2 == null) {
                synchronized (PreferencesHelper.class) {
                    if (mPrefsDLCOMMultiThread2 == null) {
                        mPrefsDLCOMMultiThread2 = new ModulePreferences(context, module, VERSION);
                    }
                }
            }
            return mPrefsDLCOMMultiThread2;
        } else if(module.equals(MODULE_DLOADCOM_SINGLE_THREAD1)) {
            if (mPrefsDLCOMSingleThread1 == null) {
                synchronized (PreferencesHelper.class) {
                    if (mPrefsDLCOMSingleThread1 == null) {
                        mPrefsDLCOMSingleThread1 = new ModulePreferences(context, module, VERSION);
                    }
                }
            }
            return mPrefsDLCOMSingleThread1;
        } else if(module.equals(MODULE_DLOADCOM_SINGLE_THREAD2)) {
            if (mPrefsDLCOMSingleThread2 == null) {
                synchronized (PreferencesHelper.class) {
                    if (mPrefsDLCOMSingleThread2 == null) {
                        mPrefsDLCOMSingleThread2 = new ModulePreferences(context, module, VERSION);
                    }
                }
            }
            return mPrefsDLCOMSingleThread2;
        } else if(module.equals(MODULE_ABTEST)) {
            if (mPrefsABTest == null) {
                synchronized (PreferencesHelper.class) {
                    if (mPrefsABTest == null) {
                        mPrefsABTest = new ModulePreferences(context, module, VERSION);
                    }
                }
            }
            return mPrefsABTest;
        } else if(module.equals(MODULE_DEVICE_INFO)) {
            if (mPrefsDeviceInfo == null) {
                synchronized (PreferencesHelper.class) {
                    if (mPrefsDeviceInfo == null) {
                        mPrefsDeviceInfo = new ModulePreferences(context, module, VERSION);
                    }
                }
            }
            return mPrefsDeviceInfo;
        }else if(module.equals(MODULE_USER_PERMISSION)) {
            if (mPrefsUserPermission == null) {
                synchronized (PreferencesHelper.class) {
                    if (mPrefsUserPermission == null) {
                        mPrefsUserPermission = new ModulePreferences(context, module, VERSION);
                    }
                }
            }
            return mPrefsUserPermission;
        }else if(module.equals(MODULE_GLOBAL_SETTINGS)) {
            // Created on first use either by direct callers or by GlobalSettingsHelper's getters,
            // which read through getBoolean and getInt.
            if (mPrefsGlobalSettings == null) {
                synchronized (PreferencesHelper.class) {
                    if (mPrefsGlobalSettings == null) {
                        mPrefsGlobalSettings = new ModulePreferences(context, module, VERSION);
                    }
                }
            }
            return mPrefsGlobalSettings;
        }
         else {
            // An unmatched name only logs and returns null, and the caller then fails on its first
            // use of the returned store.
            Logger.error(TAG, "Module not found, please add your custom module");
            return null;
        }
    }

    /**
     * Writes go straight to the module's store with no null check, so an unknown module throws
     * NullPointerException here. Java overload resolution picks the put matching the value's
     * static type, boolean here.
     */
    public static void putBoolean(Context context, String module, String key, boolean value) {
        ModulePreferences editor = getPrefs(context, module);
        editor.put(key, value);
    }
    public static void putInt(Context context, String module, String key, int value) {
        ModulePreferences editor = getPrefs(context, module);
        editor.put(key, value);
    }
    public static void putLong(Context context, String module, String key, long value) {
        ModulePreferences editor = getPrefs(context, module);
        editor.put(key, value);
    }
    /**
     * A null value is passed through to put unchanged.
     */
    public static void putString(Context context, String module, String key, String value) {
        ModulePreferences editor = getPrefs(context, module);
        editor.put(key, value);
    }

    /**
     * Reads delegate to get with the caller's default, and the overload is chosen by the default's
     * type; for example, a boolean default calls get(String, boolean).
     */
    public static boolean getBoolean(Context context, String module, String key, boolean defValue) {
        ModulePreferences prefs = getPrefs(context, module);
        return prefs.get(key, defValue);
    }
    public static int getInt(Context context, String module, String key, int defValue) {
        ModulePreferences prefs = getPrefs(context, module);
        return prefs.get(key, defValue);
    }
    public static long getLong(Context context, String module, String key, long defValue) {
        ModulePreferences prefs = getPrefs(context, module);
        return prefs.get(key, defValue);
    }
    /**
     * The String overload also accepts a null default.
     */
    public static String getString(Context context, String module, String key, String defValue) {
        ModulePreferences prefs = getPrefs(context, module);
        return prefs.get(key, defValue);
    }

    /**
     * Copies every entry into a new HashMap keyed by entry key with its string value, so callers
     * can change the map without touching the store. An empty module gives an empty map, and a
     * repeated key keeps the last value seen.
     */
    public static Map<String, String> getAll(Context context, String module) {
        Map<String, String> entryMap = new HashMap<String, String>();
        ModulePreferences prefs = getPrefs(context, module);
        for (PrefsEntry entry : prefs.entries()) {
            entryMap.put(entry.getKey(), entry.getValue());
        }
        return entryMap;
    }

   /**
    * Typed as PrefsEditor, which ModulePreferences satisfies. A null key is skipped, so this is
    * the one public call that never dereferences the store and stays quiet for an unknown module
    * when the key is null.
    */
   public static void remove(Context context, String module, String key) {
        PrefsEditor editor = getPrefs(context, module);
        if (key != null) {
            editor.remove(key);
        }
   }
   /**
    * Clears the module's entries but keeps the cached store, so later calls reuse the same
    * instance.
    */
   public static void clear(Context context, String module) {
        ModulePreferences editor = getPrefs(context, module);
        editor.clear();
   }
}
