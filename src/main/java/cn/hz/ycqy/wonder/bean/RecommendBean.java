/*
 * One recommend entry made of icon, position, type and onNew strings.
 */
package cn.hz.ycqy.wonder.bean;

public class RecommendBean {
    public String icon;
    public String position;
    public String type;
    public String onNew;
}
