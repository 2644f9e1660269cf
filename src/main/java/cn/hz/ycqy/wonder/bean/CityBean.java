/*
 * Names a city by id and name, with a flag marking the current one.
 */
package cn.hz.ycqy.wonder.bean;

public class CityBean {
    public int id;
    public String name;
    public boolean current;
}
