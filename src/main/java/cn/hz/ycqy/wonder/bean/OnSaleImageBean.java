/*
 * Holds an image URL and name with original and current prices, which may be null.
 */
package cn.hz.ycqy.wonder.bean;

public class OnSaleImageBean {
    public String url;
    public String name;
    public Double originPrice;
    public Double currentPrice;
}
