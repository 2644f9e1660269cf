/*
 * A wall post with its author, text, tags, images, sale images, and like and scan counts.
 */
package cn.hz.ycqy.wonder.bean;

import java.util.List;

public class ShopWindowBean {
    public String type;

    public String id;
    public long createTime;
    public String topic;
    public UserInfoBean user;
    public String text;

    public List<String> publishTags;
    public List<ImageBean> images;
    public List<OnSaleImageBean> onSaleImages;

    public List<String> styleTags;


    public int likedCount;

    public int scanCount;

    public boolean liked;


    /**
     * The constant comes first, so a null type gives false instead of throwing.
     */
    public boolean isShopWindow() {
        return "shopWindow".equals(type);
    }

}
