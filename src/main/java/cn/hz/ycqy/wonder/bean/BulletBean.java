/*
 * Declares no fields; HomeWallBean uses it as the type of its bullet field.
 */
package cn.hz.ycqy.wonder.bean;

public class BulletBean {
}
