/*
 * A notification message carrying ret and msg, a type code and loosely typed content.
 */
package cn.hz.ycqy.wonder.bean;

import com.google.gson.Gson;

public class NotifyCommonMessage extends CommonResult {

    public int type;

    public Object content;

    /**
     * Round-trips content through JSON to map it onto AchieveBean; fields that don't match stay
     * null.
     */
    public AchieveBean asAchieveBean() {
        Gson gson = new Gson();
        return gson.fromJson(gson.toJson(content), AchieveBean.class);
    }
}
