/*
 * Contract for the app's network settings and session state: signing secret, session, token, HTTP
 * host, two socket addresses, two message version counters and the cookie list. Setters take the
 * server's Version.Address, while getters return ready InetSocketAddress values.
 */
package cn.hz.ycqy.wonder.network;

import cn.hz.ycqy.wonder.bean.Version;

import java.net.InetSocketAddress;
import java.util.List;

import okhttp3.Cookie;

public interface ConfigStore {

    int getAppVersionCode();

    void setSecret(String secret);

    String getSecret();

    void setSession(String session);

    String getSession();

    void setToken(String token);

    String getToken();

    void setHttpHost(String host);

    String getHttpHost();

    void setScanAddress(Version.Address address);

    InetSocketAddress getScanAddress();

    void setNotifyAddress(Version.Address address);

    InetSocketAddress getNotifyAddress();

    void setMessageVersion(int version);

    int getMessageVersion();

    void setSystemMessageVersion(int version);

    int getSystemMessageVersion();

    void setCookies(List<Cookie> cookies);

    List<Cookie> getCookies();

}
