/*
 * Classifies the device's current connection as none, Wi-Fi, 2G, 3G, 4G or generic mobile using
 * ConnectivityManager. setContext must run before getNetworkState; only a weak reference is kept,
 * so this object does not keep the context alive. Checks go in order: no usable active network,
 * then Wi-Fi, then mobile, so Wi-Fi wins whenever it is connected or connecting.
 */
package com.evnenix.android.iemoji.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.telephony.TelephonyManager
import com.evnenix.android.iemoji.common.network.NetState
import java.lang.ref.WeakReference

object NetworkUtil {
    private lateinit var context: WeakReference<Context>

    fun setContext(context: Context) {
        this.context = WeakReference(context)
    }

    fun getNetworkState(): NetState {
        val context = this.context.get()
        // If setContext was never called the lateinit read throws, and if the context was
        // collected the null result fails the cast.
        val connectivityManager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // check if network available
        val activeNetInfo = connectivityManager.activeNetworkInfo
        if (activeNetInfo == null || !activeNetInfo.isAvailable) {
            return NetState.NETWORK_NO
        }

        // check if wifi connected
        val wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
        if (wifiInfo != null) {
            val state = wifiInfo.state
            if (state != null) {
                // CONNECTING counts as connected here, so a Wi-Fi link still being set up already
                // returns NETWORK_WIFI.
                if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING) {
                    return NetState.NETWORK_WIFI
                }
            }
        }

        // check if connect to mobile network
        val mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
        if (mobileInfo != null) {
            val state = mobileInfo.state
            val subTypeName = mobileInfo.subtypeName
            if (state != null) {
                if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING) {
                    // The generation is read from the active network's subtype, while the fallback
                    // name check below uses the mobile entry's subtype name.
                    when (activeNetInfo.subtype) {
                        TelephonyManager.NETWORK_TYPE_EDGE,
                        TelephonyManager.NETWORK_TYPE_GPRS,
                        TelephonyManager.NETWORK_TYPE_CDMA,
                        TelephonyManager.NETWORK_TYPE_1xRTT,
                        TelephonyManager.NETWORK_TYPE_IDEN -> return NetState.NETWORK_2G

                        TelephonyManager.NETWORK_TYPE_HSDPA,
                        TelephonyManager.NETWORK_TYPE_EVDO_A,
                        TelephonyManager.NETWORK_TYPE_EVDO_0,
                        TelephonyManager.NETWORK_TYPE_UMTS,
                        TelephonyManager.NETWORK_TYPE_HSUPA,
                        TelephonyManager.NETWORK_TYPE_HSPA,
                        TelephonyManager.NETWORK_TYPE_EVDO_B,
                        TelephonyManager.NETWORK_TYPE_EHRPD,
                        TelephonyManager.NETWORK_TYPE_HSPAP -> return NetState.NETWORK_3G

                        TelephonyManager.NETWORK_TYPE_LTE -> return NetState.NETWORK_4G

                        else -> return if (subTypeName.equals("TD-SCDMA", ignoreCase = true) ||
                                subTypeName.equals("WCDMA", ignoreCase = true) ||
                                subTypeName.equals("CDMA2000", ignoreCase = true)) {
                            // Subtypes not listed above are matched by name, e.g. a subtype named
                            // "WCDMA" maps to 3G; any other name gives the generic NETWORK_MOBILE.
                            NetState.NETWORK_3G
                        } else {
                            // Unknown network type
                            NetState.NETWORK_MOBILE
                        }
                    }
                }
            }
        }
        // Reached when an active network exists but neither Wi-Fi nor mobile is connected or
        // connecting.
        return NetState.NETWORK_NO
    }

}
