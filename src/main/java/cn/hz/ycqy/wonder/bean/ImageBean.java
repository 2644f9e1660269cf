/*
 * Holds an image URL with a discount flag and the ImageTagInfo tags placed on it.
 */
package cn.hz.ycqy.wonder.bean;

import java.util.List;

public class ImageBean {
    public String url;
    public boolean discount;
    public List<ImageTagInfo> imageTags;
}
