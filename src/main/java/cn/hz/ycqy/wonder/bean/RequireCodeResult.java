/*
 * Code-request reply holding a key; timeRemain stays 60 when the JSON omits it.
 */
package cn.hz.ycqy.wonder.bean;

public class RequireCodeResult {
    public String key;
    public int timeRemain = 60;
}
