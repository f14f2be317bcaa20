/*
 * Shows a feedback web page in a WebView with JavaScript, DOM storage, zoom and wide viewport
 * enabled. A long loading toast stays up until the page reports it has finished loading.
 */
package com.evnenix.android.iemoji.module.feedback

import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import com.evnenix.android.iemoji.R
import com.evnenix.android.iemoji.module.base.BaseActivity
import kotlinx.android.synthetic.main.activity_feedback.*

class FeedbackActivity : BaseActivity() {
    override fun getLayoutId(): Int = R.layout.activity_feedback

    override fun initViews() {
        // The toast is handed to the client so it can be hidden when the page is done instead of
        // waiting out LENGTH_LONG.
        val toast = Toast.makeText(this, R.string.loading, Toast.LENGTH_LONG)
        toast.show()
        webview.webViewClient = FeedbackPageFinishedClient(toast)
        webview.webChromeClient = WebChromeClient()
        val setting = webview.settings

        /*启用或禁止WebView访问文件数据*/
        setting.allowFileAccess = false
        /*自动打开窗口*/
        setting.javaScriptCanOpenWindowsAutomatically = true
        /*是否运行执行js代码*/
        setting.javaScriptEnabled = true
        /*是否支持缩放*/
        setting.setSupportZoom(true)
        /*是否显示缩放按钮*/
        setting.builtInZoomControls = true
        /*设置WebView的页面布局*/
        setting.useWideViewPort = true
        /*载入页面是否缩小以适应屏幕*/
        setting.loadWithOverviewMode = true
        /*是否开启程序缓存机制*/
        setting.setAppCacheEnabled(true)
        /* 使用localStorage则必须打开 */
        setting.domStorageEnabled = true
    }

    override fun loadData() {
        val url = "http://app.example/feedback"
        webview.loadUrl(url)
    }

    // Cancels the loading toast on every finished page load. A later call only cancels a toast
    // that is already gone.
    private class FeedbackPageFinishedClient(private val toast: Toast) : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            toast.cancel()
        }
    }

}
