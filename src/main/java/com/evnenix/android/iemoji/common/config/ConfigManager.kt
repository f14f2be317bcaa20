/*
 * Fetches the remote config on the IO scheduler and hands it, on the main thread, to
 * ConfigConsumer. ConfigConsumer may show a NoticeDialog over the resumed activity, then stores
 * the notice version and watermark flag in the "notice" preferences. Fetch errors are only logged.
 */
package com.evnenix.android.iemoji.common.config

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import com.evnenix.android.iemoji.app.ActivityTracker
import com.evnenix.android.iemoji.common.network.ConfigService
import com.evnenix.android.iemoji.data.ConfigProtocol
import com.evnenix.android.iemoji.util.LogUtil
import com.evnenix.android.iemoji.widget.NoticeDialog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

object ConfigManager {

    val TAG = "ConfigManager"
    val PREFS_NAME = "notice"
    val VERSION_KEY = "version"
    val WATERMARK_KEY = "a"

    private class ErrorLogger : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            LogUtil.errorWithThrowable(TAG, "config fetch error", t)
        }
    }

    private class ConfigConsumer(val version: Int, val preferences: SharedPreferences) : Consumer<ConfigProtocol> {
        override fun accept(protocol: ConfigProtocol) {
            handleConfig(protocol)
        }

        fun handleConfig(protocol: ConfigProtocol) {
            // Shown when keepShowing is set or the fetched version is above the stored one: stored
            // -1 (the default) with fetched 3 shows it, while 3 against 3 does not. With no
            // resumed activity nothing is shown, yet the version below is still stored.
            if ((protocol.notice.keepShowing || protocol.notice.version > version) && ActivityTracker.instance.getCurrentActivity() != null) {
                showDialog(protocol.notice.msg, ActivityTracker.instance.getCurrentActivity()!!)
            }
            preferences.edit().putInt(VERSION_KEY, protocol.notice.version).apply()
            preferences.edit().putBoolean(WATERMARK_KEY, protocol.watermark).apply()
        }
    }

    private fun showDialog(msg: String, context: Context) {
        val dialog = NoticeDialog(msg, context)
        dialog.show()
    }

    @SuppressLint("CheckResult")
    fun loadConfig(context: Context) {
        val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val version = preferences.getInt(VERSION_KEY, -1)
        // The returned Disposable is dropped, so the request cannot be cancelled.
        ConfigService.createService().fetchConfig()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ConfigConsumer(version, preferences), ErrorLogger())
    }
}
