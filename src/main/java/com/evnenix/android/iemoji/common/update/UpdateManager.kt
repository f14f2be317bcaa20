package com.evnenix.android.iemoji.common.update

import android.annotation.SuppressLint
import android.content.Context
import com.evnenix.android.iemoji.app.ActivityTracker
import com.evnenix.android.iemoji.data.VersionInfo
import com.evnenix.android.iemoji.util.LogUtil
import com.evnenix.android.iemoji.widget.VersionUpdateDialog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Keeps the last fetched version info. checkUpdate does nothing until setChannel has supplied a
 * non-null channel.
 */
object UpdateManager {
    private val TAG = "UpdateManager"
    private var versionInfo: VersionInfo? = null
    private var channel: String? = null
    fun setChannel(channel: String?) {
        this.channel = channel
    }
    @SuppressLint("CheckResult")
    fun checkUpdate() {
        // The channel is sent as the "channel" query parameter of get_latest_version.
        channel?.let {
            // The request runs on the io scheduler, and the result is handled on the main thread
            // because it may open a dialog.
            UpdateService.createService()
                    .getLatestVersion(it)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        versionInfo = it
                        if (hasNewVersion() && ActivityTracker.instance.getCurrentActivity() != null) {
                            showUpdateDialog(ActivityTracker.instance.getCurrentActivity()!!)
                        }
                    }, {
                        // Failures are only logged, and versionInfo keeps its previous value.
                        LogUtil.errorWithThrowable(TAG, "ignored", it)
                    })
        }
    }

    /**
     * Needs a fetched versionInfo, so calling this before a successful check throws.
     */
    fun showUpdateDialog(context: Context) {
        val dialog = VersionUpdateDialog(versionInfo!!, context)
        dialog.show()
    }

    // true when the fetched version code is above 16
    fun hasNewVersion(): Boolean = versionInfo != null && versionInfo?.versionCode!! > 16
}
