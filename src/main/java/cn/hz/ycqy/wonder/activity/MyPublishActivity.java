/*
 * Shows a list of shop windows with pull-to-refresh and load-more, fed by MyPublishPresenterImpl.
 * onCreate builds the views and adapter, then starts the presenter, which sends each page back
 * through showShopWindows. A pull-to-refresh detaches the footer and asks for the first page;
 * reaching the end asks for the next page, keyed by the adapter's last id. Row clicks go to the
 * presenter for likes, or open ImagePreviewActivity or UserActivity. A result for request code
 * 8888 that carries a "Position" extra flips the like state of that adapter row.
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
import cn.hz.ycqy.wonder.presenter.MyPublishPresenterImpl;
import cn.hz.ycqy.wonder.presenter.contract.MyPublishContract;
import cn.hz.ycqy.wonder.view.swiperefresh.OnLoadMoreListener;
import cn.hz.ycqy.wonder.view.swiperefresh.RefreshLoadMoreListView;

import java.util.List;

import rx.functions.Action1;

public class MyPublishActivity extends BaseActivity implements MyPublishContract.View2 {
    private Toolbar toolbar;
    private RefreshLoadMoreListView refreshListView;
    private CollectionWindowAdapter adapter;
    private MyPublishContract.Presenter presenter;
    private ListView listView;
    private View emptyView;
    /**
     * 列表底部的footer
     */
    private View footerView;

    /**
     * Opens this screen with a slide-in from the right while the caller scales out;
     * backClickListener plays the mirror pair of animations when leaving.
     */
    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, MyPublishActivity.class));
        activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.scale_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_publish);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        refreshListView = (RefreshLoadMoreListView) findViewById(R.id.refreshListView);

        setSupportActionBar(toolbar);

        bindBackClick();

        refreshListView.setOnRefreshListener(refreshListener);
        refreshListView.setOnLoadMoreListener(loadMoreListener);

        listView = refreshListView.getListView();
        listView.setClipChildren(false);
        // The header is inflated against listView with attachToRoot false, so it takes its layout
        // params from the list and adds space above the first row.
        View header = getLayoutInflater().inflate(R.layout.divide_vertical_transparent_layout,
                listView, false);
        listView.addHeaderView(header);

        emptyView = findViewById(R.id.emptyView);

        // The footer is not attached here; showShopWindows adds or removes it depending on what each
        // page returns.
        footerView = View.inflate(context, R.layout.collection_window_footer_layout, null);

        adapter = new CollectionWindowAdapter(context, likeClickListener, previewClickListener,
                userClickListener);
        refreshListView.setAdapter(adapter);

        // The presenter starts last, so the adapter, list and empty view exist before showShopWindows
        // can be called.
        presenter = new MyPublishPresenterImpl(this, iRetrofit);
        presenter.onCreate();
    }

    private void bindBackClick() {
        compositeSubscription.add(RxHelper.throttleClickWithCode(toolbar, 1, backClickListener));
    }

    private Action1<View> backClickListener = v -> {
        finish();
        overridePendingTransition(R.anim.scale_in, R.anim.slide_out_to_right);
    };

    /**
     * The footer must be detached before refreshing because showShopWindows attaches it again when
     * a non-empty first page arrives. Without this removal, each refresh would stack another copy.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = () -> {
        listView.removeFooterView(footerView);
        presenter.refresh();
    };

    /**
     * The id of the adapter's last row is the paging key, so each request continues after the rows
     * already shown.
     */
    private OnLoadMoreListener loadMoreListener = () -> presenter.loadPage(adapter.getLastId());

    private View.OnClickListener likeClickListener = v -> {
        // Each item view carries its ShopWindowBean as its tag; the adapter has already flipped
        // the bean's liked flag.
        ShopWindowBean bean = (ShopWindowBean) v.getTag();
        presenter.toggleLike(bean.id, bean.liked);
    };

    private View.OnClickListener previewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ImagePreviewActivity.launch(MyPublishActivity.this, (Bundle) v.getTag(R.id.bundle));
        }
    };

    private View.OnClickListener userClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            UserActivity.start(MyPublishActivity.this, (String) v.getTag(R.id.tag));
        }
    };

    @Override
    public void showShopWindows(List<ShopWindowBean> list, boolean isFirst, boolean noMore) {
        // The empty view is hidden first and shown again only for a null or empty first page, so a
        // later page can never show it.
        emptyView.setVisibility(View.GONE);
        if (isFirst) {
            adapter.setWindows(list);
            if (list == null || list.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            }
        } else {
            adapter.appendWindows(list);
        }

        // Load-more stays enabled only while the presenter reports that more pages exist.
        refreshListView.setHasLoadMore(!noMore);
        // An empty first page removes the footer; a first page with rows adds it once.
        if (isFirst && (list == null || list.size() == 0)) {
            listView.removeFooterView(footerView);
        } else if (isFirst) {
            listView.addFooterView(footerView);
        }

        /**
         * 无论是刷新还是加载更多都需要对其进行设置
         */
        if (refreshListView.isRefreshing()) {
            refreshListView.setRefreshing(false);
        } else {
            refreshListView.finishLoadMore();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // Only results for request code 8888 that carry "Position" are used. The hasExtra check
        // keeps the getIntExtra default of 0 from flipping row 0.
        if (requestCode == 8888) {
            if (data.hasExtra("Position")) {
                int position = data.getIntExtra("Position", 0);
                adapter.toggleLike(position);
            }
        }
    }
}
