/*
 * Gson model of a version and configuration response, including hosts and two socket addresses.
 * cipher is read from the JSON key chiper and Address.weight from weigth, so those key spellings
 * must be kept.
 */
package cn.hz.ycqy.wonder.bean;

import com.google.gson.annotations.SerializedName;

public class Version {
    public String publicKeyUrl;
    public String secret;
    public String newVersion;
    public String intfcHost;
    public String state;
    public String msg;
    public String url;

    @SerializedName("chiper")
    public String cipher;
    public int pageVersion;
    public Address notifyAddr;
    public Address scanAddr;

    public static class Address {
        public String host;
        @SerializedName("weigth")
        public int weight;
        public int port;
    }
}
