/*
 * Measures a cache directory off the main thread and hands the formatted size to the view;
 * deletion runs synchronously on the caller's thread. Subscriptions go into the base presenter's
 * list so they can be cancelled.
 */
package cn.hz.ycqy.wonder.setting;

import cn.hz.ycqy.wonder.util.FileUtils;
import cn.hz.ycqy.wonder.util.Logger;

import java.io.File;

import rx.Observable;

public class CachePresenter extends CacheContract.CachePresenterBase {

    CacheContract.CacheView view;

    public CachePresenter(CacheContract.CacheView view) {
        this.view = view;
    }

    public void loadCacheSize(String cachePath) {
        // Size is computed on the io scheduler and delivered on the main thread, so showCacheSize
        // can update the views.
        subscriptions.add(Observable.<Long>create(subscriber -> {
            Logger.debugMessage("path:" + cachePath);
            // A null path is reported as size 0 rather than failing.
            if (cachePath == null) {
                subscriber.onNext(0L);
            } else {
                long size = FileUtils.getFileSize(new File(cachePath));
                subscriber.onNext(size);
                subscriber.onCompleted();
            }
        }).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(cache -> view.showCacheSize(FileUtils.formatSize(cache)), e -> {
            e.printStackTrace();
        }));
    }


    public void clearCache(String cachePath) {
        FileUtils.deleteByPath(cachePath);
    }
}
