/*
 * Contract for a footer that shows one of four load-more states and exposes its view.
 */
package cn.hz.ycqy.wonder.view.swiperefresh;

import android.view.View;

/**
 * 加载更多
 * @Description : 加载更多
 */

public interface LoadMoreFooter {
    void showClickToLoad();
    void showNoMore();
    void showLoading();
    void showNetError();
    View getFooterView();
}
