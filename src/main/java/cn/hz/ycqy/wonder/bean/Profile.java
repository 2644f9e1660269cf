/*
 * Identifies a user by wid, with a display name and avatar.
 */
package cn.hz.ycqy.wonder.bean;

public class Profile {
    public String wid;
    public String name;
    public String avatar;
}
