package cn.hz.ycqy.wonder.activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import cn.hz.ycqy.wonder.R;
import cn.hz.ycqy.wonder.adapter.CollectionWindowAdapter;
import cn.hz.ycqy.wonder.bean.ShopWindowBean;
import cn.hz.ycqy.wonder.http.RxHelper;
import cn.hz.ycqy.wonder.presenter.CollectionWindowPresenterImpl;
import cn.hz.ycqy.wonder.presenter.contract.CollectionWindowContract;
import cn.hz.ycqy.wonder.view.swiperefresh.OnLoadMoreListener;
import cn.hz.ycqy.wonder.view.swiperefresh.RefreshLoadMoreListView;

import java.util.List;

import rx.functions.Action1;

/**
 * Shows shop windows in a list with pull-to-refresh and load-more paging.
 */
public class CollectionWindowActivity extends BaseActivity implements CollectionWindowContract.View2 {

    private Toolbar toolbar;
    private RefreshLoadMoreListView refreshListView;
    private CollectionWindowAdapter adapter;

    private ListView listView;
    private View emptyView;
    private View footerView;

    private CollectionWindowContract.Presenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collection_window);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        refreshListView = (RefreshLoadMoreListView) findViewById(R.id.refreshListView);

        setSupportActionBar(toolbar);

        // Must run after toolbar is looked up, because it binds the toolbar click to
        // backClickListener, which closes this screen.
        bindBackClick();

        refreshListView.setOnRefreshListener(refreshListener);
        refreshListView.setOnLoadMoreListener(loadMoreListener);

        listView = refreshListView.getListView();
        emptyView = findViewById(R.id.emptyView);
        footerView = View.inflate(context, R.layout.collection_window_footer_layout, null);

        adapter = new CollectionWindowAdapter(context, likeClickListener, imageClickListener, userClickListener);
        refreshListView.setAdapter(adapter);

        // Created after the adapter is set, because showShopWindows calls into the adapter, list
        // view and footer.
        presenter = new CollectionWindowPresenterImpl(this, iRetrofit);
        presenter.onCreate();
    }

    private void bindBackClick() {
        compositeSubscription.add(RxHelper.throttleClickWithCode(toolbar, 1, backClickListener));
    }

    private Action1<View> backClickListener = (View view) -> {
        finish();
        overridePendingTransition(R.anim.scale_in, R.anim.slide_out_to_right);
    };

    private SwipeRefreshLayout.OnRefreshListener refreshListener = () -> {
        // The footer is removed before reloading. showShopWindows adds it back unless the
        // refreshed list is null or empty.
        listView.removeFooterView(footerView);
        presenter.refresh();
    };

    private OnLoadMoreListener loadMoreListener = () -> {
        presenter.loadMore();
    };

    private View.OnClickListener likeClickListener = (View view) -> {
        ShopWindowBean data = (ShopWindowBean) view.getTag();
        // Relies on the adapter tagging item views with their ShopWindowBean. The current liked
        // flag is passed to the presenter along with the id.
        presenter.toggleLike(data.id, data.liked);
    };

    private View.OnClickListener imageClickListener = (View view) -> {
        Bundle data = (Bundle) view.getTag(R.id.bundle);
        ImagePreviewActivity.launch(this, data);
    };

    private View.OnClickListener userClickListener = (View v) -> {
        String userId = (String) v.getTag(R.id.tag);
        UserActivity.start(this, userId);
    };

    @Override
    public void showShopWindows(List<ShopWindowBean> windowBeanList, boolean refresh, boolean noMoreData) {
        // The empty view is hidden first and shown again only when a refresh returns null or no
        // items. An appended page never shows it.
        emptyView.setVisibility(View.GONE);
        if (refresh) {
            adapter.setWindows(windowBeanList);

            if (windowBeanList == null || windowBeanList.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            }
        } else {
            adapter.appendWindows(windowBeanList);
        }

        // When noMoreData is true, load-more is turned off.
        refreshListView.setHasLoadMore(!noMoreData);
        if (refresh && (windowBeanList == null || windowBeanList.size() == 0)) {
            listView.removeFooterView(footerView);
        } else if (refresh) {
            listView.addFooterView(footerView);
        }

        // Ends whichever indicator is active: the refresh spinner if it is refreshing, otherwise
        // the load-more state.
        if (refreshListView.isRefreshing()) {
            refreshListView.setRefreshing(false);
        } else {
            refreshListView.finishLoadMore();
        }
    }
}
