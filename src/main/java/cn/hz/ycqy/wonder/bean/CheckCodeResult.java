/*
 * Single-field result holding the verify string after a code check.
 */
package cn.hz.ycqy.wonder.bean;

public class CheckCodeResult {
    //验证Token
    public String verify;
}
