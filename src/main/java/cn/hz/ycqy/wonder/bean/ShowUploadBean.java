/*
 * Upload body pairing tags with style ids, both marked for an @Expose-aware Gson.
 */
package cn.hz.ycqy.wonder.bean;

import com.google.gson.annotations.Expose;

import java.util.List;

public class ShowUploadBean {
    @Expose
    public List<ImageTagInfo> tags;
    @Expose
    public List<Integer> styleIds;
}
