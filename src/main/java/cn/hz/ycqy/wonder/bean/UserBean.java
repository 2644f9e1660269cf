/*
 * Gson model of account and profile fields; nickname is filled from either the nickname or the
 * nickName key, and birthday stays 0 when it is absent.
 */
package cn.hz.ycqy.wonder.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 账号相关：
 * 账号，头像，token，到期时间
 * 用户信息：性别，星座，身高，体重，别名，生日，标签
 */
public class UserBean {
    public String wid;
    public String logo;
    @SerializedName(value = "nickname", alternate = "nickName")
    public String nickname;
    public String token;
    public long expire;
    public String session;
    public String signature;
    public List<String> icons;
    public String starSign;
    public int height;
    public int weight;
    public String gender;
    public long birthday = 0;
    public String header;
    public Integer sex;
    public String constellation;
    public String createTime;
}
