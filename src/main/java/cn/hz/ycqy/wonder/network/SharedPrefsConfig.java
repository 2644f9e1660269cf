/*
 * Backs ConfigStore with the app's Preferences and keeps each value in a field as a read cache.
 * Setters write both the field and storage. Getters return the field and reload from storage only
 * while it is empty, unparsed, or, for the message versions, still -1. It is a process-wide
 * singleton, and the cookie list it hands out is the same object the HTTP cookie jar changes and
 * writes back.
 */
package cn.hz.ycqy.wonder.network;

import android.content.Context;
import android.text.TextUtils;

import cn.hz.ycqy.wonder.bean.Version;
import cn.hz.ycqy.wonder.util.AppUtils;
import cn.hz.ycqy.wonder.util.Preferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;

public class SharedPrefsConfig implements ConfigStore {

    private static SharedPrefsConfig self;

    private Preferences prefs;
    private int appVersionCode;
    private String secret;
    private String session;
    private String token;
    private String httpHost;
    private InetSocketAddress scanAddress;
    private InetSocketAddress notifyAddress;
    /**
     * -1 marks a counter not yet read from storage; the stored default is 0.
     */
    private int messageVersion = -1;
    private int systemMessageVersion = -1;
    private List<Cookie> cookies;

    /**
     * Unsynchronized singleton; the first context supplies the Preferences and the version code,
     * which is read once at construction.
     */
    public static ConfigStore getInstance(Context context) {
        if (self == null) {
            self = new SharedPrefsConfig(context);
        }
        return self;
    }

    public static ConfigStore peekInstance() {
        return self;
    }

    private SharedPrefsConfig(Context context) {
        prefs = Preferences.getInstance(context);
        appVersionCode = AppUtils.getVersionCode(context);
    }

    @Override
    public int getAppVersionCode() {
        return appVersionCode;
    }

    @Override
    public void setSecret(String secret) {
        this.secret = secret;
        prefs.putString("secret", secret);
    }

    @Override
    public String getSecret() {
        // An empty field, whether never loaded or set to empty, is read again from storage on each
        // call.
        if (TextUtils.isEmpty(secret)) {
            secret = prefs.getString("secret");
        }
        return secret;
    }

    @Override
    public void setSession(String session) {
        this.session = session;
        prefs.putString("session", session);
    }

    @Override
    public String getSession() {
        if (TextUtils.isEmpty(session)) {
            session = prefs.getString("session");
        }
        return session;
    }

    @Override
    public void setToken(String token) {
        this.token = token;
        prefs.putString("token", token);
    }

    @Override
    public String getToken() {
        if (TextUtils.isEmpty(token)) {
            token = prefs.getString("token");
        }
        return token;
    }

    @Override
    public void setHttpHost(String host) {
        httpHost = host;
        prefs.putString("httpHost", host);
    }

    @Override
    public String getHttpHost() {
        if (TextUtils.isEmpty(httpHost)) {
            httpHost = prefs.getString("httpHost");
        }
        return httpHost;
    }

    @Override
    public void setScanAddress(Version.Address address) {
        // Stored as host,port,weight, so host h, port 8000 and weight 5 give "h,8000,5". Clearing
        // the cached address makes the next get parse the new string.
        String addressStr = address.host + "," + address.port + "," + address.weight;
        prefs.putString("scanAddress", addressStr);
        scanAddress = null;
    }

    @Override
    public InetSocketAddress getScanAddress() {
        if (scanAddress == null) {
            // Only the first two fields are used, so "h,8000,5" becomes an InetSocketAddress for h
            // and 8000, and the weight is ignored.
            String[] vars = prefs.getString("scanAddress").split(",");
            scanAddress = new InetSocketAddress(vars[0], Integer.parseInt(vars[1]));
        }
        return scanAddress;
    }

    @Override
    public void setNotifyAddress(Version.Address address) {
        // Unlike the scan address, no weight is stored.
        String addressStr = address.host + "," + address.port;
        prefs.putString("notifyAddress", addressStr);
        notifyAddress = null;
    }

    @Override
    public InetSocketAddress getNotifyAddress() {
        if (notifyAddress == null) {
            String[] vars = prefs.getString("notifyAddress").split(",");
            notifyAddress = new InetSocketAddress(vars[0], Integer.parseInt(vars[1]));
        }
        return notifyAddress;
    }

    @Override
    public void setMessageVersion(int version) {
        this.messageVersion = version;
        prefs.putInt("v", version);
    }

    @Override
    public int getMessageVersion() {
        // Storage is read only while the cache holds -1, so after a set or a first read later
        // calls never touch storage.
        if (messageVersion == -1) {
            messageVersion = prefs.getInt("v", 0);
        }
        return messageVersion;
    }

    @Override
    public void setSystemMessageVersion(int version) {
        this.systemMessageVersion = version;
        prefs.putInt("sv", version);
    }

    @Override
    public int getSystemMessageVersion() {
        if (systemMessageVersion == -1) {
            systemMessageVersion = prefs.getInt("sv", 0);
        }
        return systemMessageVersion;
    }

    @Override
    public void setCookies(List<Cookie> cookies) {
        this.cookies = cookies;
        // Gson turns the list into JSON with no custom adapter, and getCookies parses it back the
        // same way.
        String str = new Gson().toJson(cookies);
        prefs.putString("cookie", str);
    }

    @Override
    public List<Cookie> getCookies() {
        if (cookies == null) {
            String cookieStr = prefs.getString("cookie");
            // When nothing is stored, a fresh empty list is returned, so callers can iterate over
            // it and add to it without a null check.
            if (TextUtils.isEmpty(cookieStr)) {
                cookies = new ArrayList<>();
            } else {
                cookies = new Gson().fromJson(cookieStr, new TypeToken<List<Cookie>>(){}.getType());
            }
        }
        return cookies;
    }
}
