/*
 * Gives typed put, get, remove and clear operations on the SharedPreferences that the provider
 * supplies. Each call fetches the store again from the provider and either reads it or commits one
 * edit. entries() flattens every stored value to a string.
 */
package com.galtenor.lbsdk.preferences.core;

import android.content.SharedPreferences;

import com.galtenor.lbsdk.preferences.provider.PrefsProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Typed reads and writes over the store that the provider opens.
 */
public class PreferencesBase<P extends PrefsProvider> implements PrefsEditor {

    protected final P provider;
    protected final int version;

    public PreferencesBase(P provider, int version) {
        this.provider = provider;
        this.version = version;
    }

    /**
     * The store is not cached here, so the provider decides which SharedPreferences every call
     * uses.
     */
    private SharedPreferences prefs() {
        return provider.getPreferences();
    }

    public void put(String key, boolean value) {
        // commit writes synchronously before returning; its success flag is discarded by every
        // writer in this class.
        prefs().edit().putBoolean(key, value).commit();
    }

    public void put(String key, int value) {
        prefs().edit().putInt(key, value).commit();
    }

    public void put(String key, long value) {
        prefs().edit().putLong(key, value).commit();
    }

    public void put(String key, String value) {
        prefs().edit().putString(key, value).commit();
    }

    /**
     * Each getter returns defValue when the key is missing. A stored value of a different type
     * makes SharedPreferences throw ClassCastException.
     */
    public boolean get(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public int get(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public long get(String key, long defValue) {
        return prefs().getLong(key, defValue);
    }

    public String get(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    /**
     * String.valueOf keeps the key but loses the value's type, so the int 5 and the string "5"
     * both appear as "5". The order follows getAll's map, which has no defined order.
     */
    public List<PrefsEntry> entries() {
        List<PrefsEntry> entries = new ArrayList<PrefsEntry>();
        for (Map.Entry<String, ?> entry : prefs().getAll().entrySet()) {
            entries.add(new PrefsEntry(entry.getKey(), String.valueOf(entry.getValue())));
        }
        return entries;
    }

    @Override
    public void remove(String key) {
        prefs().edit().remove(key).commit();
    }

    public void clear() {
        prefs().edit().clear().commit();
    }
}
