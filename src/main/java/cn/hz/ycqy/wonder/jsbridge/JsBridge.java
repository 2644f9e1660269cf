/*
 * Gives JavaScript in the hosted WebView read access to the stored session, API host and device
 * details, and lets the page close itself. The WebView calls these methods on its own background
 * thread rather than the UI thread, so anything that touches the Activity has to be posted back to
 * the UI thread.
 */
package cn.hz.ycqy.wonder.jsbridge;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cn.hz.ycqy.wonder.bean.DeviceInfo;
import cn.hz.ycqy.wonder.network.ConfigStore;
import cn.hz.ycqy.wonder.network.SharedPrefsConfig;

public class JsBridge {
    private Activity activity;
    private WebView webView;
    private ConfigStore sessionStore;

    public JsBridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        sessionStore = SharedPrefsConfig.peekInstance();
    }

    @JavascriptInterface
    public String getSession() {
        return sessionStore.getSession();
    }

    @JavascriptInterface
    public String getDeviceInfo() {
        return DeviceInfo.getInstance().getJsJsonObject().toString();
    }

    @JavascriptInterface
    public void exit() {
        // Back navigation must run on the UI thread, so it is posted there instead of being called
        // directly from the bridge thread.
        activity.runOnUiThread(() -> activity.onBackPressed());
    }

    @JavascriptInterface
    public String getApiOrigin() {
        // Only one trailing slash is removed: a host ending in "/" loses it, while one ending in
        // "//" keeps one.
        String url = sessionStore.getHttpHost();
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }
}
