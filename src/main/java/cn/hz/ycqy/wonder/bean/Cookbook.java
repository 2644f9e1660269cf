/*
 * Holds an icon and onNew string, used as the cookbook field of HomeWallBean.
 */
package cn.hz.ycqy.wonder.bean;

public class Cookbook {
    public String onNew;
    public String icon;
}
