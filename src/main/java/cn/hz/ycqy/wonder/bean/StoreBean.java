/*
 * Plain holder for a store's nullable Integer id and its name.
 */
package cn.hz.ycqy.wonder.bean;

public class StoreBean {
    public Integer id;
    public String name;
}
