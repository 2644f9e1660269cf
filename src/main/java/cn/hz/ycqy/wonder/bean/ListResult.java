/*
 * Generic list wrapper whose content is read from users, messages, subjects, banners or tags, and
 * written as users.
 */
package cn.hz.ycqy.wonder.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ListResult<T> {
    @SerializedName(value = "users", alternate = {"messages", "subjects", "banners", "tags"})
    public List<T> content;
}
