/*
 * Loads key/value settings once, when the class is first used, from the classpath resource
 * /assets/config.properties, and reads them with fallbacks to caller-supplied defaults. A load
 * failure is swallowed, so getters may see an empty Properties and the two cached SVN values stay
 * null.
 */
package com.dorladex.base.utils;

import android.text.TextUtils;

import java.util.Properties;

public class NDConfigure {

    private static Properties properties;
    private static String SVN_URL;
    private static String SVN_VERSION;

    static {
        // properties is assigned before load, so if the resource is missing and load throws, the
        // catch leaves it non-null but empty, and both SVN values stay null rather than taking the
        // empty default.
        try {
            properties = new Properties();
            properties.load(NDConfigure.class.getResourceAsStream("/assets/config.properties"));
            SVN_URL = NDConfigure.getProperty("SVN_URL", "");
            SVN_VERSION = getProperty("SVN_VERSION", "");
        } catch (Exception e) {
        }
    }

    public static String getSVN_URL() {
        return SVN_URL;
    }

    public static String getSVN_VERSION() {
        return SVN_VERSION;
    }

    public static Properties getProperties() {
        return properties;
    }

    public static String getProperty(String key, String defaultValue) {
        String result = defaultValue;
        String value = "";
        if (properties == null) {
            return result;
        }
        if (properties.getProperty(key) != null) {
            value = properties.getProperty(key);
        }
        // A key that is absent and a key mapped to an empty string both yield defaultValue.
        if (TextUtils.isEmpty(value)) {
            result = defaultValue;
        } else {
            result = properties.getProperty(key);
        }
        return result;
    }

    /**
     * Reads a value such as "60*60*1000" and returns the product of its factors.
     */
    public static long getPropertyByMultiplicative(String key,
                                                   String defaultValue) {
        long result = 0;
        final String value = getProperty(key, defaultValue);
        // Example: "60*60*1000" splits into three factors, giving 60, then 3600, then 3600000. A
        // factor that is not a whole number makes parseLong throw NumberFormatException, which is
        // not caught.
        String[] values = value.split("\\*");
        if (values == null) {
            result = 0;
        } else {
            result = Long.parseLong(values[0]);
            if (values.length != 1) {
                for (int i = 1; i < values.length; i++) {
                    result *= Long.parseLong(values[i]);
                }
            }
        }
        return result;
    }

}
