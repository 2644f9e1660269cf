/*
 * The file Glide downloaded reaches a subclass, which also knows the Unity item it was requested
 * for.
 */
package cn.hz.ycqy.wonder.glide;

import cn.hz.ycqy.wonder.bean.UnityDataBean;

import com.bumptech.glide.request.target.SimpleTarget;

import java.io.File;

/**
 * Receives the file that Glide downloaded for one of Unity's image requests.
 */
public abstract class UnityImageTarget extends SimpleTarget<File> {

    protected final UnityDataBean.Item item;

    public UnityImageTarget(UnityDataBean.Item item) {
        this.item = item;
    }
}
