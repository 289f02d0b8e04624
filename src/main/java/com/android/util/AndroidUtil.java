/*
 * Reads the phone's telephony ids, the secure-settings ANDROID_ID and this package's version name
 * for the report forms. Each getter is independent and needs no call order. Every lookup sits in a
 * catch-all and its answer passes through orEmpty, so a thrown exception and a null answer both
 * end as "".
 */
package com.android.util;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * Device ids for the reports. Each getter answers "" when the value can't be had (no permission,
 * no SIM, an exception), never null, because the report forms refuse null values.
 */
public class AndroidUtil {

    public static String getIMEI(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Newer Android releases throw a SecurityException here for ordinary apps, even with
            // the phone-state permission, and a device without telephony may give a null service.
            // The catch covers both cases.
            return orEmpty(telephonyManager.getDeviceId());
        }catch (Exception exception) {
            return "";
        }
    }

    public static String getIMSI(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return orEmpty(telephonyManager.getSubscriberId());
        }catch (Exception exception) {
            return "";
        }
    }

    public static String getAndroidID(Context context) {
        try {
            return orEmpty(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        }catch (Exception exception) {
            return "";
        }
    }

    public static String getVersionName(Context context) {
        try {
            // Flags 0 asks for no extra package details. versionName is null when the manifest
            // sets none, and orEmpty turns that into "".
            return orEmpty(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        }catch (Exception exception) {
            return "";
        }
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }
}
