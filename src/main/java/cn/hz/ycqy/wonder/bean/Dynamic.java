/*
 * Pairs an image and action string with the Profile of the user behind it.
 */
package cn.hz.ycqy.wonder.bean;

public class Dynamic {
    public String image;
    public String action;
    public Profile user;
}
