/*
 * Wraps one process-wide SharedPreferences store behind an eagerly created singleton. init must
 * run first with a Context; it picks the file named by the SHARED_PREFERENCE configuration entry,
 * or the default preferences when that entry is absent or empty. Before init, each put or get
 * prints an UninitException stack trace and does nothing or returns the given default instead of
 * failing.
 */
package com.dorladex.base.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public class SharedPreferencesManager {

    /**
     * Read once when the class loads; Properties.getProperty returns null for a missing key, which
     * init treats like an empty name.
     */
    static final private String SHAREDPREFERENCES_PREFERENCE = NDConfigure
            .getProperties().getProperty("SHARED_PREFERENCE");

    private SharedPreferences config;

    private static SharedPreferencesManager instance = new SharedPreferencesManager();

    private SharedPreferencesManager() {

    }

    public static SharedPreferencesManager getInstance() {
        return instance;
    }

    /**
     * Calling init again replaces the store, so later reads and writes go to the file chosen by
     * this call.
     */
    public void init(Context mContext) {
        if (TextUtils.isEmpty(SHAREDPREFERENCES_PREFERENCE)) {
            config =
                    PreferenceManager.getDefaultSharedPreferences(mContext);
        } else {
            config = mContext
                    .getSharedPreferences(SHAREDPREFERENCES_PREFERENCE,
                            Context.MODE_PRIVATE);
        }
    }

    /**
     * Only String, Long, Integer, Float and Boolean values are stored; any other type, null
     * included, is reported on standard output and the empty edit is still committed. commit
     * writes synchronously on the calling thread.
     */
    public void put(String key, Object value) {
        try {
            if (config == null) {
                // Thrown only to reach the catch below, so callers never see it.
                throw new UninitException("单例对象未调用init（）方法");
            }
            SharedPreferences.Editor configEditor = config.edit();
            if (value instanceof String) {
                configEditor.putString(key, (String) value);
            } else if (value instanceof Long) {
                configEditor.putLong(key, (Long) value);
            } else if (value instanceof Integer) {
                configEditor.putInt(key, (Integer) value);
            } else if (value instanceof Float) {
                configEditor.putFloat(key, (Float) value);
            } else if (value instanceof Boolean) {
                configEditor.putBoolean(key, (Boolean) value);
            } else {
                System.out.println("value's type invalid!");
            }
            configEditor.commit();
        } catch (UninitException e) {
            e.printStackTrace();
        }
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaul_string) {
        try {
            if (config == null) {
                throw new UninitException("单例对象未调用init（）方法");
            }
            // A value stored under key with a different type makes SharedPreferences throw
            // ClassCastException, which is not caught here.
            return config.getString(key, defaul_string);
        } catch (UninitException e) {
            e.printStackTrace();
        }
        return defaul_string;
    }

    public long getLong(String key) {
        // The one-argument getters fall back to null, 0, 0, false and 0 respectively when the key
        // is missing.
        return getLong(key, 0l);
    }

    public long getLong(String key, long defaul_value) {
        try {
            if (config == null) {
                throw new UninitException("单例对象未调用init（）方法");
            }
            return config.getLong(key, defaul_value);
        } catch (UninitException e) {
            e.printStackTrace();
        }
        return defaul_value;
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defaul_value) {
        try {
            if (config == null) {
                throw new UninitException("单例对象未调用init（）方法");
            }
            return config.getInt(key, defaul_value);
        } catch (UninitException e) {
            e.printStackTrace();
        }
        return defaul_value;
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaul_value) {
        try {
            if (config == null) {
                throw new UninitException("单例对象未调用init（）方法");
            }
            return config.getBoolean(key, defaul_value);
        } catch (UninitException e) {
            e.printStackTrace();
        }
        return defaul_value;
    }

    public float getFloat(String key) {
        return getFloat(key, 0);
    }

    public float getFloat(String key, float defalValues) {
        try {
            if (config == null) {
                throw new UninitException("单例对象未调用init（）方法");
            }
            return config.getFloat(key, defalValues);
        } catch (UninitException e) {
            e.printStackTrace();
        }
        return defalValues;
    }

    /**
     * Unlike put and the getters, clear does nothing silently before init.
     */
    public void clear() {
        if (config != null) {
            SharedPreferences.Editor editor = config.edit();
            editor.clear();
            editor.commit();
        }
    }

}
