package cn.hz.ycqy.wonder.view.swiperefresh;

/**
 * 加载更多
 * @Description : 加载更多
 */

public interface OnLoadMoreListener {
    /**
     * Passed to the list through RefreshLoadMoreListView.setOnLoadMoreListener.
     */
    void onLoadMore();
}
