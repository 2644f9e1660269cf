/*
 * Wraps a single key string.
 */
package cn.hz.ycqy.wonder.bean;

public class MobileToken {
    public String key;
}
