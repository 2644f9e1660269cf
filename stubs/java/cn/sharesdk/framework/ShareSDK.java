// Plain stand-in for ShareSDK (a sign-in service, not rebuilt): hands out the stand-in Platform.
package cn.sharesdk.framework;

public class ShareSDK {

    public static Platform getPlatform(String name) {
        return new Platform(name);
    }
}
