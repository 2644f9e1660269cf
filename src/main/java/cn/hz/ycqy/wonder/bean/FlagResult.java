/*
 * Wraps a single boolean success flag.
 */
package cn.hz.ycqy.wonder.bean;

public class FlagResult {
    public boolean success;
}
