/*
 * A tap on the footer, or startLoadMore in SCROLL mode, goes through loadMore, which sets loading,
 * shows the footer's loading state and calls the listener. finishLoadMore clears the flag.
 * updateFooter redraws the footer from loading, hasLoadMore and noLoadMoreHideView, and every
 * setter calls it. The owner must call finishLoadMore after each onLoadMore, or no further load
 * can start.
 */
package cn.hz.ycqy.wonder.view.swiperefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * ListView with a load-more footer. In SCROLL mode the owner calls startLoadMore when the last row
 * is shown; a tap on the footer loads in either mode. Only one load runs until finishLoadMore.
 */
public class ListViewFinal extends ListView {
    private LoadMoreFooter footer;
    private LoadMode loadMode = LoadMode.SCROLL;
    private OnLoadMoreListener onLoadMoreListener;
    private boolean hasLoadMore;
    private boolean loading;
    private boolean noLoadMoreHideView;

    public ListViewFinal(Context context) {
        super(context);
        initFooter(context);
    }

    public ListViewFinal(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFooter(context);
    }

    public ListViewFinal(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initFooter(context);
    }

    /**
     * The footer is added before any adapter is set, as older platforms require.
     */
    private void initFooter(Context context) {
        footer = new LoadMoreFooterView(context);
        footer.getFooterView().setOnClickListener(view -> loadMore());
        // Passing false makes the footer row unselectable, so it gets no list item click; the
        // footer's own click listener set above still handles taps.
        addFooterView(footer.getFooterView(), null, false);
        updateFooter();
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        onLoadMoreListener = listener;
    }

    /**
     * When true, the footer is collapsed while there is nothing more to load.
     */
    public void setNoLoadMoreHideView(boolean hide) {
        noLoadMoreHideView = hide;
        updateFooter();
    }

    public void setHasLoadMore(boolean hasLoadMore) {
        this.hasLoadMore = hasLoadMore;
        updateFooter();
    }

    public void startLoadMore() {
        if (loadMode == LoadMode.SCROLL) {
            loadMore();
        }
    }

    public void finishLoadMore() {
        loading = false;
        updateFooter();
    }

    private void loadMore() {
        // When there is nothing more to load, a load is already running, or no listener is set,
        // the call returns without setting loading, so a later tap or scroll can try again.
        if (!hasLoadMore || loading || onLoadMoreListener == null) {
            return;
        }
        loading = true;
        footer.showLoading();
        onLoadMoreListener.onLoadMore();
    }

    /**
     * The footer's children are hidden rather than the footer itself, since a ListView still gives
     * a gone row its place.
     */
    private void updateFooter() {
        View view = footer.getFooterView();
        // The footer is collapsed only when both hold: nothing more to load and hiding asked for;
        // any other state shows its children again.
        boolean hide = !hasLoadMore && noLoadMoreHideView;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                group.getChildAt(i).setVisibility(hide ? GONE : VISIBLE);
            }
        }
        // Loading takes precedence over the other states, so setHasLoadMore(false) during a load
        // still shows loading until finishLoadMore.
        if (loading) {
            footer.showLoading();
        } else if (hasLoadMore) {
            footer.showClickToLoad();
        } else {
            footer.showNoMore();
        }
    }
}
