// Plain stand-in for ShareSDK's Platform (WeChat sign-in, not rebuilt). showUser answers with the
// account named by the system properties stub.wechat.openid, stub.wechat.nickname,
// stub.wechat.headimgurl and stub.wechat.sex, and cancels when stub.wechat.openid is not set.
package cn.sharesdk.framework;

import android.util.Log;

import java.util.HashMap;

public class Platform {

    public static final int ACTION_USER_INFOR = 8;

    private final String name;
    private PlatformActionListener listener;

    Platform(String name) {
        this.name = name;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public void removeAccount(boolean removeCookie) {
        // The stand-in stores no account, so there is nothing to remove.
    }

    /**
     * This stub answers from system properties synchronously on the calling thread, unlike
     * ShareSDK, which fetches the user over the network and calls back later.
     */
    public void showUser(String account) {
        String openid = System.getProperty("stub.wechat.openid");
        Log.i("ShareSDK", name + " showUser, openid " + openid);
        if (listener == null) {
            return;
        }
        if (openid == null || openid.isEmpty()) {
            listener.onCancel(this, ACTION_USER_INFOR);
            return;
        }
        HashMap<String, Object> user = new HashMap<>();
        user.put("openid", openid);
        user.put("nickname", System.getProperty("stub.wechat.nickname", openid));
        user.put("headimgurl", System.getProperty("stub.wechat.headimgurl", ""));
        user.put("sex", System.getProperty("stub.wechat.sex", "0"));
        listener.onComplete(this, ACTION_USER_INFOR, user);
    }
}
