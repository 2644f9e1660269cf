/*
 * Holds one card's texts, like action, like and scan counts, recent dynamics and scanners, plus
 * the brand and store ids it belongs to.
 */
package cn.hz.ycqy.wonder.bean;

import java.util.List;

public class Card {
    public String logo;
    public String title;
    public String style;
    public String onNew;
    public String description;
    public Like like;
    public int likeCount;
    public int scanCount;
    public List<Dynamic> dynamics;
    public List<Profile> scanners;
    public long brandId;
    public long storeId;
}
