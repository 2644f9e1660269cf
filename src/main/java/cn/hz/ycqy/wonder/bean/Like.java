/*
 * Holds the action and api strings attached to a card's like.
 */
package cn.hz.ycqy.wonder.bean;

public class Like {
    public String action;
    public String api;
}
