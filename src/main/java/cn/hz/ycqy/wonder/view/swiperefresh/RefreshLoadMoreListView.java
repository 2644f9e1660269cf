/*
 * Combines pull-to-refresh with load-more paging: onFinishInflate places a SwipeRefreshLayoutFinal
 * holding a ListViewFinal inside this frame, and the public methods forward to one or the other. A
 * scroll listener starts load-more when the list comes to rest at its last entry. Every method
 * besides the constructors depends on the two fields set in onFinishInflate, which runs when the
 * view is inflated from layout XML; before that they throw a NullPointerException.
 */
package cn.hz.ycqy.wonder.view.swiperefresh;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import cn.hz.ycqy.wonder.R;

public class RefreshLoadMoreListView extends FrameLayout {
    SwipeRefreshLayoutFinal refreshLayout;
    ListViewFinal listView;

    public RefreshLoadMoreListView(Context context) {
        super(context);
    }

    public RefreshLoadMoreListView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public RefreshLoadMoreListView(Context context, AttributeSet attr, int i) {
        super(context, attr, i);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        LayoutInflater.from(getContext()).inflate(R.layout.layout_loadmore_listview, this, true);

        refreshLayout = (SwipeRefreshLayoutFinal) findViewById(R.id.refresh_layout);
        listView = (ListViewFinal) findViewById(R.id.listView);
        // A list holds one scroll listener, so a later setOnScrollListener on getListView() would
        // replace this one and drop the load-more trigger.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    // Both checks must hold: with 20 entries, headers included, the last visible
                    // position must be 19 and the list must be unable to scroll further down, so a
                    // partly visible last row does not trigger.
                    if (absListView.getLastVisiblePosition() == absListView.getCount() - 1 && !ViewCompat.canScrollVertically(absListView, 1)) {
                        // 执行加载更多操作
                        listView.startLoadMore();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });
        listView.setNoLoadMoreHideView(true);
    }

    public void setHeader(View header){
        listView.addHeaderView(header);
    }

    public void setHasLoadMore(boolean hasLoadMore){
        listView.setHasLoadMore(hasLoadMore);
    }

    public void setRefreshing(boolean refreshing) {
        if ( refreshing ){
            refreshLayout.setRefreshing(refreshing);
        }
        else {
            refreshLayout.stopRefreshing();
        }
    }

    public void finishLoadMore(){
        listView.finishLoadMore();
    }

    public void setOnLoadMoreListener(final OnLoadMoreListener loadMoreListener){
        listView.setOnLoadMoreListener(loadMoreListener);
    }

    public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener refreshListener){
        refreshLayout.setOnRefreshListener(refreshListener);
    }

    public void setAdapter(ListAdapter adapter){
        listView.setAdapter(adapter);
    }

    public ListView getListView(){
        return listView;
    }

    public boolean isRefreshing(){
        return refreshLayout.isRefreshing();
    }
}
