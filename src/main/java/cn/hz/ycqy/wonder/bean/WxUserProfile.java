/*
 * Plain holder for four String profile fields, sex included.
 */
package cn.hz.ycqy.wonder.bean;

public class WxUserProfile {
    public String openid;
    public String nickname;
    public String sex;
    public String headimgurl;
}
