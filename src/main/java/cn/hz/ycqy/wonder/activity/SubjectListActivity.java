/*
 * Shows a paged list of subjects with pull-to-refresh and load-more. The presenter drives the list
 * through showSubjects, where the clear flag replaces the rows for a first page and otherwise
 * appends them. A footer view is attached after each non-empty first page and detached before
 * every refresh so it is never added twice. Tapping a row opens WebViewActivity with that row's
 * String tag.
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

import cn.hz.ycqy.wonder.R;
import cn.hz.ycqy.wonder.adapter.SubjectListAdapter;
import cn.hz.ycqy.wonder.bean.SubjectBean;
import cn.hz.ycqy.wonder.http.RxHelper;
import cn.hz.ycqy.wonder.presenter.SubjectListPresenter;
import cn.hz.ycqy.wonder.presenter.contract.SubjectListContract;
import cn.hz.ycqy.wonder.view.swiperefresh.OnLoadMoreListener;
import cn.hz.ycqy.wonder.view.swiperefresh.RefreshLoadMoreListView;

import java.util.List;

public class SubjectListActivity extends BaseActivity implements SubjectListContract.View2 {

    private Toolbar toolbar;
    private RefreshLoadMoreListView refreshListView;
    private ListView contentListView;

    private SubjectListAdapter adapter;
    private View headerView;
    private View footerView;

    private SubjectListContract.Presenter presenter;


    public static void start(Activity activity) {
        Intent intent = new Intent(activity, SubjectListActivity.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.scale_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subject_list);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        refreshListView = (RefreshLoadMoreListView) findViewById(R.id.refreshListView);
        contentListView = refreshListView.getListView();

        LayoutInflater inflater = getLayoutInflater();
        // Inflating against the list with attach set to false gives the views list layout params
        // without adding them. The header is added right away, while the footer is added or
        // removed later in showSubjects.
        headerView = inflater.inflate(R.layout.divide_vertical_transparent_layout, contentListView, false);
        footerView = inflater.inflate(R.layout.collection_window_footer_layout, contentListView, false);
        contentListView.addHeaderView(headerView);
        // Lets row content draw outside each row's bounds.
        contentListView.setClipChildren(false);

        refreshListView.setOnRefreshListener(onRefresh);
        refreshListView.setOnLoadMoreListener(onLoadMore);
        adapter = new SubjectListAdapter(context, onItemClick);
        refreshListView.setAdapter(adapter);

        bindBackClick();

        presenter = new SubjectListPresenter(this, iRetrofit);
        presenter.onCreate();
    }


    private void bindBackClick() {
        compositeSubscription.add(
                RxHelper.throttleClickWithCode(toolbar, 1, onBackClick));
    }

    @Override
    public void showSubjects(List<SubjectBean> subjectBeen, boolean clear, boolean allLoad) {
        // clear means the page replaces the list, and allLoad turns load-more off. For example,
        // showSubjects(list of 10, true, false) replaces the rows, keeps load-more on and attaches
        // the footer.
        if (clear) {
            adapter.setItems(subjectBeen);
        } else {
            adapter.addItems(subjectBeen);
        }
        refreshListView.setHasLoadMore(!allLoad);
        // An empty first page leaves no footer, and a non-empty one gets the footer, which
        // onRefresh removes before the next reload.
        if (clear && (subjectBeen == null || subjectBeen.size() == 0)) {
            contentListView.removeFooterView(footerView);
        } else if (clear) {
            contentListView.addFooterView(footerView);
        }
        // This ends whichever indicator started the request: the pull-to-refresh spinner or the
        // load-more state.
        if (refreshListView.isRefreshing()) {
            refreshListView.setRefreshing(false);
        } else {
            refreshListView.finishLoadMore();
        }
    }


    @Override
    public void onBackPressed() {
        // super.onBackPressed already finishes the activity. onBackClick then adds the closing
        // animation.
        super.onBackPressed();
        onBackClick.call(null);
    }


    private rx.functions.Action1<View> onBackClick = view -> {
        finish();
        overridePendingTransition(R.anim.scale_in, R.anim.slide_out_to_right);
    };


    private SwipeRefreshLayout.OnRefreshListener onRefresh = () -> {
        // The footer is detached before reloading so that showSubjects can attach it exactly once
        // for the new first page.
        contentListView.removeFooterView(footerView);
        presenter.refresh();
    };


    /**
     * No cursor is passed here, so the presenter keeps track of which page comes next.
     */
    private OnLoadMoreListener onLoadMore = () -> presenter.loadMore();


    private View.OnClickListener onItemClick = view -> WebViewActivity.start(this, (String) view.getTag());

}
