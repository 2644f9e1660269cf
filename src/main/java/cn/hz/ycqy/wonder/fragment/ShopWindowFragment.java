/*
 * Drives a pull-to-refresh, load-more list of shop windows without being an Android Fragment. The
 * host constructs it with an Activity and a data source, calls createView to inflate and wire the
 * list, and forwards results through handleActivityResult. createView ends with
 * presenter.onCreate, which starts loading. The presenter answers through showShopWindows, which
 * replaces or appends items and closes whichever loading indicator is active. Row clicks read tags
 * stored on the clicked views.
 */
package cn.hz.ycqy.wonder.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.hz.ycqy.wonder.R;
import cn.hz.ycqy.wonder.adapter.CollectionWindowAdapter;
import cn.hz.ycqy.wonder.activity.ImagePreviewActivity;
import cn.hz.ycqy.wonder.activity.UserActivity;
import cn.hz.ycqy.wonder.bean.ShopWindowBean;
import cn.hz.ycqy.wonder.network.RetrofitProvider;
import cn.hz.ycqy.wonder.presenter.ActivityPresenter;
import cn.hz.ycqy.wonder.presenter.contract.ActivityContract;
import cn.hz.ycqy.wonder.view.swiperefresh.OnLoadMoreListener;
import cn.hz.ycqy.wonder.view.swiperefresh.RefreshLoadMoreListView;

import java.util.List;

public class ShopWindowFragment implements ActivityContract.View2 {

    private Context context;
    private Activity activity;
    private ActivityContract.Presenter presenter;
    private View rootView;
    private RefreshLoadMoreListView refreshListView;
    private ListView listView;
    private CollectionWindowAdapter adapter;
    /**
     * These field lambdas read presenter and adapter when invoked, not when created, so they work
     * even though presenter is assigned in the constructor and adapter only in createView.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = () -> presenter.refresh();
    private OnLoadMoreListener loadMoreListener = () -> {
        // Paging is keyed by the id of the last loaded item, taken from the adapter.
        presenter.loadPage(adapter.getLastId());
    };

    private View.OnClickListener likeClickListener = view -> {
        // The row's ShopWindowBean tag supplies the id and the current liked state, so the
        // presenter knows which way to flip it.
        ShopWindowBean bean = (ShopWindowBean) view.getTag();
        presenter.toggleLike(bean.id, bean.liked);
    };

    private View.OnClickListener imageClickListener = view -> {
        ImagePreviewActivity.launch(getActivity(), (Bundle) view.getTag(R.id.bundle));
    };

    private View.OnClickListener userClickListener = view -> {
        String id = (String) view.getTag(R.id.tag);
        UserActivity.start(getActivity(), id);
    };

    public ShopWindowFragment(Activity activity, RetrofitProvider dataSource) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.presenter = new ActivityPresenter(this, dataSource);
    }

    public Activity getActivity() {
        return activity;
    }

    public View createView(ViewGroup container) {
        rootView = LayoutInflater.from(activity).inflate(R.layout.fragment_activity, container, false);
        refreshListView = (RefreshLoadMoreListView) rootView.findViewById(R.id.refreshListView);
        refreshListView.setOnRefreshListener(refreshListener);
        refreshListView.setOnLoadMoreListener(loadMoreListener);

        listView = refreshListView.getListView();
        // The header is added before the adapter is set, as ListView requires on older platforms.
        listView.addHeaderView(LayoutInflater.from(context).inflate(R.layout.divide_vertical_transparent_layout, listView, false));

        listView.setClipChildren(false);
        adapter = new CollectionWindowAdapter(context, likeClickListener, imageClickListener, userClickListener);
        refreshListView.setAdapter(adapter);
        presenter.onCreate();
        return rootView;
    }

    @Override
    public void showShopWindows(List<ShopWindowBean> windows, boolean reset, boolean lastPage) {
        if (reset) {
            adapter.setWindows(windows);
        } else {
            adapter.appendWindows(windows);
        }

        refreshListView.setHasLoadMore(!lastPage);
        // Only one indicator is stopped: if the swipe-refresh spinner is showing it is turned off,
        // otherwise the load-more footer is finished.
        if (refreshListView.isRefreshing()) {
            refreshListView.setRefreshing(false);
        } else {
            refreshListView.finishLoadMore();
        }
    }

    public void reload() {
        // Re-runs the presenter's initial load, just as createView does.
        presenter.onCreate();
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for request 8888 that carries a Position extra toggles a like;
        // the default of 0 is never used because hasExtra is checked first.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 8888:
                    if (data.hasExtra("Position")) {
                        int position = data.getIntExtra("Position", 0);
                        adapter.toggleLike(position);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
