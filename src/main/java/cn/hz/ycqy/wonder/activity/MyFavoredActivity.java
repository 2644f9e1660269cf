/*
 * Shows the list of posts the user has liked, with pull to refresh and paging that loads more by
 * the last item's id. onCreate builds the views and the adapter, then hands control to
 * FavoredPresenterImpl. The presenter reports each page back through showShopWindows, which fills
 * or extends the adapter and sets the empty view, the footer and the load-more state. Like,
 * preview and author clicks in a row come back through three listeners that read the view's tags.
 * A like flip coming back from another screen arrives in onActivityResult.
 */
package cn.hz.ycqy.wonder.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import cn.hz.ycqy.wonder.R;
import cn.hz.ycqy.wonder.adapter.CollectionWindowAdapter;
import cn.hz.ycqy.wonder.bean.ShopWindowBean;
import cn.hz.ycqy.wonder.http.RxHelper;
import cn.hz.ycqy.wonder.presenter.FavoredPresenterImpl;
import cn.hz.ycqy.wonder.presenter.contract.MyFavoredContract;
import cn.hz.ycqy.wonder.view.swiperefresh.OnLoadMoreListener;
import cn.hz.ycqy.wonder.view.swiperefresh.RefreshLoadMoreListView;

import java.util.List;

/**
 * The posts the user likes, built as MyPublishActivity is: pull to refresh, load more by the last
 * id, like, preview and author clicks.
 */
public class MyFavoredActivity extends BaseActivity implements MyFavoredContract.View2 {
    /**
     * Wraps the SwipeRefreshLayout and the ListView; it carries both the refresh spinner and the
     * load-more state that showShopWindows ends.
     */
    private RefreshLoadMoreListView refreshListView;
    private CollectionWindowAdapter adapter;
    private MyFavoredContract.Presenter presenter;
    private ListView listView;
    private View emptyView;
    private View footerView;

    /**
     * The enter animation set here is undone by the reverse pair in onFinish.
     */
    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, MyFavoredActivity.class));
        activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.scale_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the same layout as the published-posts screen; only the toolbar title differs.
        setContentView(R.layout.activity_my_publish);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.my_favored);
        setSupportActionBar(toolbar);
        // Toolbar clicks go back; the subscription is kept in compositeSubscription with the
        // activity's others.
        compositeSubscription.add(RxHelper.throttleClickWithCode(toolbar, 1, v -> onBackPressed()));

        refreshListView = (RefreshLoadMoreListView) findViewById(R.id.refreshListView);
        refreshListView.setOnRefreshListener(refreshListener);
        refreshListView.setOnLoadMoreListener(loadMoreListener);

        listView = refreshListView.getListView();
        listView.setClipChildren(false);
        // The transparent divider header is added before setAdapter, which ListView needs on older
        // platforms.
        listView.addHeaderView(getLayoutInflater().inflate(R.layout.divide_vertical_transparent_layout,
                listView, false));
        emptyView = findViewById(R.id.emptyView);
        // Inflated once. showShopWindows adds it after a refresh that returns items, and the
        // refresh listener removes it.
        footerView = View.inflate(context, R.layout.collection_window_footer_layout, null);

        adapter = new CollectionWindowAdapter(context, likeClickListener, previewClickListener,
                userClickListener);
        refreshListView.setAdapter(adapter);

        // The adapter and views already exist at this point, so any callback the presenter makes
        // into showShopWindows finds them ready.
        presenter = new FavoredPresenterImpl(this, iRetrofit);
        presenter.onCreate();
    }

    @Override
    public void onFinish() {
        super.onFinish();
        // Plays the mirror of the animations used in start.
        overridePendingTransition(R.anim.scale_in, R.anim.slide_out_to_right);
    }

    private SwipeRefreshLayout.OnRefreshListener refreshListener = () -> {
        // Removing the footer first matters because showShopWindows adds it on every non-empty
        // refresh. Without this step, repeated refreshes would stack footers.
        listView.removeFooterView(footerView);
        presenter.refresh();
    };

    /**
     * Pages are keyed by the id of the last item the adapter holds, not by a page number.
     */
    private OnLoadMoreListener loadMoreListener = () -> presenter.loadPage(adapter.getLastId());

    /**
     * The adapter has already flipped the bean, so liked is the new state.
     */
    private View.OnClickListener likeClickListener = v -> {
        // The row's view carries its bean as the plain tag.
        ShopWindowBean bean = (ShopWindowBean) v.getTag();
        presenter.toggleLike(bean.id, bean.liked);
    };

    /**
     * The preview bundle is stored under R.id.bundle, and the author's id under R.id.tag.
     */
    private View.OnClickListener previewClickListener =
            v -> ImagePreviewActivity.launch(this, (Bundle) v.getTag(R.id.bundle));

    private View.OnClickListener userClickListener =
            v -> UserActivity.start(this, (String) v.getTag(R.id.tag));

    /**
     * noMore is true when the page was not a full one of 20.
     */
    @Override
    public void showShopWindows(List<ShopWindowBean> list, boolean refresh, boolean noMore) {
        // Example: a refresh returning 0 items shows the empty view, leaves no footer and sets
        // load-more from noMore. A refresh returning 20 items adds the footer and keeps load-more
        // on. An append of 7 items with noMore true turns load-more off.
        emptyView.setVisibility(View.GONE);
        if (refresh) {
            adapter.setWindows(list);
            if (list == null || list.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            }
        } else {
            adapter.appendWindows(list);
        }

        refreshListView.setHasLoadMore(!noMore);
        if (refresh && (list == null || list.size() == 0)) {
            listView.removeFooterView(footerView);
        } else if (refresh) {
            listView.addFooterView(footerView);
        }

        // Ends whichever spinner started this load: the pull spinner for a refresh, the load-more
        // indicator otherwise.
        if (refreshListView.isRefreshing()) {
            refreshListView.setRefreshing(false);
        } else {
            refreshListView.finishLoadMore();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for request 8888 that carry a Position extra are handled. The adapter flips
        // the like of the item at that position, with 0 when the extra has no int.
        if (resultCode == RESULT_OK && requestCode == 8888 && data.hasExtra("Position")) {
            adapter.toggleLike(data.getIntExtra("Position", 0));
        }
    }
}
