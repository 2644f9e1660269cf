/*
 * Base holding the ret code and msg, extended by ScanResult, NotifyResult and NotifyCommonMessage.
 */
package cn.hz.ycqy.wonder.bean;

public class CommonResult {
    public int ret;
    public String msg;
}
