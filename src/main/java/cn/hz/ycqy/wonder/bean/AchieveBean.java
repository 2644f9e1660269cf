/*
 * Holds an icon and message pair, the payload that NotifyCommonMessage.asAchieveBean decodes.
 */
package cn.hz.ycqy.wonder.bean;

public class AchieveBean {
    public String icon;
    public String message;
}
