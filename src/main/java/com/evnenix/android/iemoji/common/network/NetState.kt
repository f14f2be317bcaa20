/*
 * Names the connection kinds; isConnected folds wifi and every mobile kind into one online flag.
 */
package com.evnenix.android.iemoji.common.network

/**
 * The kind of network NetworkUtil.getNetworkState finds; only NETWORK_NO means offline.
 */
enum class NetState {
    NETWORK_NO,
    NETWORK_WIFI,
    NETWORK_2G,
    NETWORK_3G,
    NETWORK_4G,
    NETWORK_MOBILE;

    val isConnected: Boolean
        get() = this != NETWORK_NO
}
