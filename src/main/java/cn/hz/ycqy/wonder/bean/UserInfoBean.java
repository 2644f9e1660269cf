/*
 * Gson model of a user's public profile and counters; follow is a Boolean, so it stays null when
 * the key is absent.
 */
package cn.hz.ycqy.wonder.bean;

public class UserInfoBean {
    public int followingCount;
    public String logo;
    public String nickName;
    public String wid;
    public int followerCount;
    public int publishCount;
    public Boolean follow;
    public String signature;
}
