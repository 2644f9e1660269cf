/*
 * Groups the recommend entries, user, bullet and cookbook into one response.
 */
package cn.hz.ycqy.wonder.bean;

import java.util.List;

public class HomeWallBean {
    public List<RecommendBean> recommend;
    public UserBean user;
    public BulletBean bullet;
    public Cookbook cookbook;
}
