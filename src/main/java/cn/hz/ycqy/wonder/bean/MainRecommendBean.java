/*
 * Recommendation entry holding image URLs read from imgs, together with a message.
 */
package cn.hz.ycqy.wonder.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MainRecommendBean {
    @Expose(serialize = false, deserialize = false)
    public int type;

    @SerializedName("imgs")
    public List<String> recommendList;
    public String msg;
}
