/*
 * Contract between the settings screen and the presenter that measures its cache size.
 */
package cn.hz.ycqy.wonder.setting;

import cn.hz.ycqy.wonder.BasePresenter;

public interface CacheContract {
    interface CacheView {
        void showCacheSize(String cacheSize);
    }

    abstract class CachePresenterBase extends BasePresenter {
    }
}
