/*
 * Signals that no network connection existed when FileDownloader.download was called.
 */
package com.evnenix.android.iemoji.common.network

class NetworkNotAvailableException : Exception()
