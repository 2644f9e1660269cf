package cn.hz.ycqy.wonder.setting;

import cn.hz.ycqy.wonder.util.FileUtils;
import cn.hz.ycqy.wonder.util.Logger;

import java.io.File;

import rx.e_2;

public class CachePresenter extends CacheContract.CachePresenterBase {

    CacheContract.CacheView view;

    public CachePresenter(CacheContract.CacheView view) {
        this.view = view;
    }

    public void loadCacheSize(String cachePath) {
        e_2.<Long>a(subscriber -> {
            Logger.debugMessage("path:" + cachePath);
            if (cachePath == null) {
                subscriber.b(0L);
            } else {
                long size = FileUtils.getFileSize(new File(cachePath));
                subscriber.b(size);
                subscriber.a();
            }
        }).b(rx.f.a_2.c()).a(rx.android.b.a_2.a()).a(cache -> view.showCacheSize(FileUtils.formatSize(cache)), e -> {
            e.printStackTrace();
        });
    }


    public void clearCache(String cachePath) {
        FileUtils.deleteByPath(cachePath);
    }
}
