/*
 * Lists users from one of three server paths, chosen by the static starter that was called. The
 * path travels in the "url" extra: onCreate uses it to pick the title and empty-state hint, and
 * passes it to the presenter, which fills the list through showUserInfos. Paging works as in the
 * other list screens, with a replacing first page, appended pages and a footer that is re-attached
 * after each non-empty refresh. Follow taps are forwarded to the presenter, and avatar taps open
 * UserActivity.
 */
package cn.hz.ycqy.wonder.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.hz.ycqy.wonder.R;
import cn.hz.ycqy.wonder.adapter.UserListAdapter;
import cn.hz.ycqy.wonder.bean.UserInfoBean;
import cn.hz.ycqy.wonder.http.RxHelper;
import cn.hz.ycqy.wonder.presenter.UserInfoPresenter;
import cn.hz.ycqy.wonder.presenter.contract.UserInfosContract;
import cn.hz.ycqy.wonder.view.swiperefresh.OnLoadMoreListener;
import cn.hz.ycqy.wonder.view.swiperefresh.RefreshLoadMoreListView;

import java.util.List;

public class UserInfoListActivity extends BaseActivity implements UserInfosContract.View2 {

    private Toolbar toolbar;
    private View emptyView;
    private TextView emptyHintText;
    private RefreshLoadMoreListView refreshListView;
    private ListView listView;

    private UserListAdapter adapter;
    private View headerView;
    private View footerView;

    private UserInfosContract.Presenter presenter;

    public static void start(Activity activity) {
        startWithUrl(activity, "/w/social/v1/active/users");
    }


    public static void startMyFollowers(Activity activity) {
        startWithUrl(activity, "/w/social/v1/myFollowers");
    }


    public static void startMyFollows(Activity activity) {
        startWithUrl(activity, "/w/social/v1/myFollows");
    }


    /**
     * onCreate compares this path with the same string literals, so the starters and those checks
     * have to use matching text.
     */
    private static void startWithUrl(Activity activity, String url) {
        Intent intent = new Intent(activity, UserInfoListActivity.class);
        intent.putExtra("url", url);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.scale_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info_list);

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        String url = getIntent().getStringExtra("url");
        emptyHintText = (TextView) findViewById(R.id.tvEmptyHint);
        // The active-users path sets a title but no empty hint, so the layout's own hint text
        // stays. A path matching none of the three sets neither.
        if ("/w/social/v1/active/users".equals(url)) {
            toolbar.setTitle(R.string.active_user);
        } else if ("/w/social/v1/myFollowers".equals(url)) {
            toolbar.setTitle(R.string.my_fans);
            emptyHintText.setText(R.string.hint_empty_my_fans);
        } else if ("/w/social/v1/myFollows".equals(url)) {
            toolbar.setTitle(R.string.my_follows);
            emptyHintText.setText(R.string.hint_empty_my_follows);
        }
        setSupportActionBar(toolbar);

        emptyView = findViewById(R.id.emptyView);
        refreshListView = (RefreshLoadMoreListView) findViewById(R.id.refreshListView);
        listView = refreshListView.getListView();

        LayoutInflater inflater = getLayoutInflater();
        headerView = inflater.inflate(R.layout.divide_vertical_transparent_layout, listView, false);
        footerView = inflater.inflate(R.layout.collection_window_footer_layout, listView, false);
        listView.addHeaderView(headerView);

        refreshListView.setOnRefreshListener(onRefresh);
        refreshListView.setOnLoadMoreListener(onLoadMore);
        adapter = new UserListAdapter(context, onFollowClick, onAvatarClick);
        refreshListView.setAdapter(adapter);

        bindBackClick();

        presenter = new UserInfoPresenter(url, this, iRetrofit);
        presenter.onCreate();
    }

    private void bindBackClick() {
        compositeSubscription.add(
                RxHelper.throttleClickWithCode(toolbar, 1, onBackClick));
    }

    @Override
    public void showUserInfos(List<UserInfoBean> userInfoBeen, boolean clear, boolean allLoad) {
        // The empty view is hidden for every page and shown again only when a replacing page has
        // no rows. For example, a refresh that returns 0 users shows it, while a load-more that
        // returns 0 leaves it hidden.
        emptyView.setVisibility(View.GONE);
        if (clear) {
            adapter.setItems(userInfoBeen);
            if (userInfoBeen == null || userInfoBeen.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            }
        } else {
            adapter.addItems(userInfoBeen);
        }
        refreshListView.setHasLoadMore(!allLoad);

        // With an empty first page the footer is removed. A first page with rows adds it once.
        if (clear && (userInfoBeen == null || userInfoBeen.size() == 0)) {
            listView.removeFooterView(footerView);
        } else if (clear) {
            listView.addFooterView(footerView);
        }
        if (refreshListView.isRefreshing()) {
            refreshListView.setRefreshing(false);
        } else {
            refreshListView.finishLoadMore();
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        onBackClick.call(null);
    }


    private rx.functions.Action1<View> onBackClick = view -> {
        finish();
        overridePendingTransition(R.anim.scale_in, R.anim.slide_out_to_right);
    };


    private SwipeRefreshLayout.OnRefreshListener onRefresh = () -> {
        // The footer is detached first so that showUserInfos can attach it exactly once for the
        // new first page.
        listView.removeFooterView(footerView);
        presenter.refresh();
    };


    private OnLoadMoreListener onLoadMore = () -> presenter.loadMore();


    /**
     * Sends the user's wid with the follow state, which UserListAdapter has already flipped.
     */
    private View.OnClickListener onFollowClick = view -> {
        UserInfoBean userInfoBean = (UserInfoBean) view.getTag();
        presenter.followUser(userInfoBean.wid, userInfoBean.follow);
    };


    private View.OnClickListener onAvatarClick = view -> {
        // The avatar view carries the user id as a String under R.id.tag, and it is passed on as
        // UserActivity's "ID" extra.
        UserActivity.start(this, (String) view.getTag(R.id.tag));
    };

}
