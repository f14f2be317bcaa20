/*
 * Stand-in for an APK channel reader (the app calls it as com.a.a.b.a.a(context); its library,
 * Walle or VasDolly or another, can't be told from the code and can't be had here). The real one
 * reads the channel written into the installed APK; the stand-in reads it from the manifest's
 * application meta-data "channel" instead.
 */
package com.a.a.b;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

@SuppressWarnings("deprecation") // Bundle.get(String)
public final class a {

    /** The manifest's application meta-data key holding the channel. */
    public static final String CHANNEL_KEY = "channel";

    private a() {
    }

    /** The app's channel, or null when the manifest declares none (or it can't be read). */
    public static String a(Context context) {
        if (context == null) {
            return null;
        }
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData == null) {
                return null;
            }
            // aapt stores a numeric android:value as a number, so it is read as an Object.
            Object value = metaData.get(CHANNEL_KEY);
            return value == null ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
