/*
 * Builds and runs the discover screen as a plain object, not an Android fragment. createView
 * inflates a pull-to-refresh list with four fixed header views on top: a banner pager with an
 * indicator, a hot subject row, an active user row and a title. Its rows come from
 * CollectionWindowAdapter. Once the views exist, createView calls presenter.onCreate, and the
 * presenter answers through the show* callbacks, which fill the headers or replace or append list
 * rows. Listener fields send user actions back to the presenter or open other screens, reading the
 * tags that the show* methods put on each view.
 */
package cn.hz.ycqy.wonder.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.hz.ycqy.wonder.R;
import cn.hz.ycqy.wonder.activity.ImagePreviewActivity;
import cn.hz.ycqy.wonder.activity.SubjectListActivity;
import cn.hz.ycqy.wonder.activity.UserActivity;
import cn.hz.ycqy.wonder.activity.UserInfoListActivity;
import cn.hz.ycqy.wonder.activity.WebViewActivity;
import cn.hz.ycqy.wonder.adapter.BannerPagerAdapter;
import cn.hz.ycqy.wonder.adapter.CollectionWindowAdapter;
import cn.hz.ycqy.wonder.bean.ShopWindowBean;
import cn.hz.ycqy.wonder.bean.SubjectBean;
import cn.hz.ycqy.wonder.bean.UserInfoBean;
import cn.hz.ycqy.wonder.glide.AvatarTransformation;
import cn.hz.ycqy.wonder.glide.CornerTransform;
import cn.hz.ycqy.wonder.http.RxHelper;
import cn.hz.ycqy.wonder.network.RetrofitProvider;
import cn.hz.ycqy.wonder.presenter.DiscoverPresenter;
import cn.hz.ycqy.wonder.presenter.contract.FeedContract;
import cn.hz.ycqy.wonder.util.Logger;
import cn.hz.ycqy.wonder.view.IndicatorLayout;
import cn.hz.ycqy.wonder.view.swiperefresh.OnLoadMoreListener;
import cn.hz.ycqy.wonder.view.swiperefresh.RefreshLoadMoreListView;

import com.bumptech.glide.Glide;

import java.util.List;

import rx.functions.Action1;

public class DiscoverFragment implements FeedContract.View2 {
    /**
     * Application context, used for Glide loads, the transformations and inflating header items;
     * the activity is kept for inflating the root layout and starting other screens.
     */
    private Context context;
    private Activity activity;

    public Activity getActivity() {
        return activity;
    }

    private View rootView;
    private RefreshLoadMoreListView refreshLayout;
    private ListView listView;

    private View bannerView;
    private ViewPager bannerPager;
    private IndicatorLayout indicator;

    private View hotSubjectView;
    private TextView allSubjectText;
    private LinearLayout hotSubjectContainer;

    private View activeUserView;
    private TextView allActiveUserText;
    private LinearLayout activeUserContainer;

    private View titleView;

    /**
     * Both adapters are created in createView, so any show* callback must come after it; the
     * banner adapter's count also sets the indicator size.
     */
    private BannerPagerAdapter bannerAdapter;
    private CollectionWindowAdapter discoverAdapter;

    private FeedContract.Presenter presenter;

    /**
     * Built once in the constructor and reused for every avatar and hot subject image load.
     */
    private AvatarTransformation avatarTransform;
    private CornerTransform cornerTransform;

    /**
     * Holds the throttled click bindings made in bindAllButtons.
     */
    private rx.subscriptions.CompositeSubscription subscriptions;

    /**
     * The listener fields below capture this, so they read presenter only when clicked, after this
     * constructor has set it.
     */
    public DiscoverFragment(Activity activity, RetrofitProvider session) {
        this.activity = activity;
        this.context = activity.getApplicationContext();

        avatarTransform = new AvatarTransformation(context);
        cornerTransform = new CornerTransform(context, CornerTransform.CornerType.ALL);

        presenter = new DiscoverPresenter(this, session);
        subscriptions = new rx.subscriptions.CompositeSubscription();
    }

    public View createView(ViewGroup container) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflated against the container for its layout params but not attached; the caller adds
        // it.
        rootView = LayoutInflater.from(activity).inflate(R.layout.fragment_discover, container, false);

        refreshLayout = (RefreshLoadMoreListView)rootView.findViewById(R.id.refreshListView);
        refreshLayout.setOnRefreshListener(refreshListener);
        refreshLayout.setOnLoadMoreListener(loadMoreListener);

        discoverAdapter = new CollectionWindowAdapter(context, likeClickListener, imageClickListener, userClickListener);
        refreshLayout.setAdapter(discoverAdapter);

        // Header views go on the inner ListView returned here, not on the refresh wrapper.
        listView = refreshLayout.getListView();
        // Lets the list's children draw outside their own bounds instead of being clipped.
        listView.setClipChildren(false);

        // banner view
        bannerView = inflater.inflate(R.layout.main_banner_layout, null);
        bannerPager = (ViewPager)bannerView.findViewById(R.id.viewPager);
        // Keeps up to two pages on each side attached, so updatePageScale can find the
        // neighbouring page while a swipe is in progress.
        bannerPager.setOffscreenPageLimit(2);
        indicator = (IndicatorLayout)bannerView.findViewById(R.id.indicatorLayout);
        bannerAdapter = new BannerPagerAdapter(context, bannerClickListener);
        bannerPager.setAdapter(bannerAdapter);
        bannerPager.addOnPageChangeListener(pageChangeListener);

        // hot subject view
        hotSubjectView = inflater.inflate(R.layout.main_hot_subject_layout, null);
        allSubjectText = (TextView)hotSubjectView.findViewById(R.id.tvAllSubject);
        hotSubjectContainer = (LinearLayout)hotSubjectView.findViewById(R.id.hotSubjectContainer);

        // active user view
        activeUserView = inflater.inflate(R.layout.main_active_user_layout, null);
        allActiveUserText = (TextView)activeUserView.findViewById(R.id.tvAllActiveUser);
        activeUserContainer = (LinearLayout)activeUserView.findViewById(R.id.activeUserContainer);

        titleView = inflater.inflate(R.layout.main_activity_title_layout, null);

        // Headers show in the order added: banner, hot subjects, active users, title. Passing
        // false makes them non-selectable, so taps on them are not list item clicks.
        listView.addHeaderView(bannerView, null, false);
        listView.addHeaderView(hotSubjectView, null, false);
        listView.addHeaderView(activeUserView, null, false);
        listView.addHeaderView(titleView, null, false);

        bindAllButtons();
        // Called only after every view and listener above exists, because the presenter may answer
        // with show* callbacks that touch them.
        presenter.onCreate();

        return rootView;
    }

    /**
     * Both "all" texts share allClickListener, which tells them apart by view id.
     */
    private void bindAllButtons() {
        subscriptions.add(
                RxHelper.throttleClick(allSubjectText, allClickListener));
        subscriptions.add(
                RxHelper.throttleClick(allActiveUserText, allClickListener));
    }

    // shrinks the current banner page and grows the next one while scrolling
    private void updatePageScale(int pos, float positionOffset) {
        // Pages are looked up by a view id equal to their pager position. positionOffset runs from
        // 0 to 1 during a swipe and is scaled to at most about 0.2. The current page shrinks from
        // 1.0 toward 0.8 while the next grows from 0.8 toward 1.0; at offset 0.5 both sit at 0.9.
        final float maxOffset = 0.19999999f;
        positionOffset = positionOffset * maxOffset;
        View view = bannerPager.findViewById(pos);
        view.setScaleX(1.0f - positionOffset);
        view.setScaleY(1.0f - positionOffset);

        View nextView = bannerPager.findViewById(pos + 1);
        // The last page has no next page, so only the current one is scaled.
        if (nextView != null) {
            nextView.setScaleX(0.8f + positionOffset);
            nextView.setScaleY(0.8f + positionOffset);
        }
    }

    @Override
    public void showBanners(List<SubjectBean> result) {
        bannerAdapter.setBanners(result);
        // After banners are replaced, the indicator is rebuilt for the new count and the current
        // page re-highlighted, since onPageSelected fires only on later page changes.
        indicator.setItemCount(bannerAdapter.getCount());
        indicator.highlightItem(bannerPager.getCurrentItem());
    }

    @Override
    public void showHotSubjects(List<SubjectBean> subjects) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        // Old items are removed first so each call replaces the row; a null or empty list leaves
        // it empty, without even the leading divider.
        hotSubjectContainer.removeAllViews();
        if (subjects == null || subjects.size() == 0) {
            return;
        }

        // Given a parent and no attach flag, this inflate adds the transparent divider straight
        // into the container as its first child.
        inflater.inflate(R.layout.divide_horizontal_transparent_layout, hotSubjectContainer);
        for (SubjectBean subject : subjects) {
            View item = inflater.inflate(R.layout.main_hot_subject_item_layout, hotSubjectContainer, false);
            // The subject's onNew string goes under R.id.tag so the shared bannerClickListener
            // opens it in WebViewActivity.
            item.setTag(R.id.tag, subject.onNew);
            item.setOnClickListener(bannerClickListener);
            hotSubjectContainer.addView(item);

            ImageView backgroundImage = (ImageView)item.findViewById(R.id.ivBackground);
            Glide.with(context).load(subject.background).bitmapTransform(cornerTransform).into(backgroundImage);

            TextView nameText = (TextView)item.findViewById(R.id.tvName);
            nameText.setText(subject.name);
        }
    }

    @Override
    public void showUserInfos(List<UserInfoBean> userList) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        // Same replace-then-fill steps as showHotSubjects, with the same empty-list result.
        activeUserContainer.removeAllViews();
        if (userList == null || userList.size() == 0) {
            return;
        }

        inflater.inflate(R.layout.divide_horizontal_transparent_layout, activeUserContainer);
        for (UserInfoBean user : userList) {
            View item = inflater.inflate(R.layout.main_active_user_item_llayout, activeUserContainer, false);
            activeUserContainer.addView(item);

            ImageView logoImage = (ImageView)item.findViewById(R.id.ivLogo);
            Glide.with(context).load(user.logo).bitmapTransform(avatarTransform).into(logoImage);
            logoImage.setOnClickListener(userClickListener);
            // userClickListener reads this wid back to open that user's page.
            logoImage.setTag(R.id.tag, user.wid);

            TextView nameText = (TextView)item.findViewById(R.id.tvName);
            nameText.setText(user.nickName);

            TextView signatureText = (TextView)item.findViewById(R.id.tvSignature);
            signatureText.setText(user.signature);

            ImageView followingImage = (ImageView)item.findViewById(R.id.ivFollow);
            followingImage.setOnClickListener(followClickListener);
            // The button carries the bean itself, so followClickListener changes this same object.
            followingImage.setTag(user);
            updateFollowButton(followingImage, user);
        }
    }

    @Override
    public void showShopWindows(List<ShopWindowBean> shopWindowList, boolean isRefresh, boolean isLoadAll) {
        // A refresh replaces all rows; otherwise the new page is appended after the shown ones.
        if (isRefresh) {
            discoverAdapter.setWindows(shopWindowList);
        } else {
            discoverAdapter.appendWindows(shopWindowList);
        }

        // Load-more is switched off once everything is loaded. Whichever loading indicator is
        // running is ended: the refresh spinner if it shows, otherwise the load-more footer.
        refreshLayout.setHasLoadMore(!isLoadAll);
        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        } else {
            refreshLayout.finishLoadMore();
        }
    }

    /**
     * Followed users get a white circle with the followed icon, others a blue circle with the
     * follow icon; this runs on first draw and after every follow toggle.
     */
    public void updateFollowButton(ImageView followingImage, UserInfoBean user) {
        if (user.follow) {
            followingImage.setBackgroundResource(R.drawable.circle_solid_white);
            followingImage.setImageResource(R.drawable.icon_followed);
        } else {
            followingImage.setBackgroundResource(R.drawable.circle_solid_blue);
            followingImage.setImageResource(R.drawable.icon_follow);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result with request code 8888 is handled; anything else is ignored.
        if (resultCode != Activity.RESULT_OK || requestCode != 8888) {
            return;
        }

        // Without a Position extra nothing changes; with one, the adapter toggles the like at that
        // position.
        if (data.hasExtra("Position")) {
            int position = data.getIntExtra("Position", 0);
            discoverAdapter.toggleLike(position);
        }
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(final int pos, final float positionOffset, final int positionOffsetPixels) {
            // Logs every scroll step with position, fraction and pixel offset.
            Logger.info("DiscoverManager", "page change listener----------->" + pos + "," + positionOffset + "," + positionOffsetPixels);
            updatePageScale(pos, positionOffset);
        }

        @Override
        public void onPageSelected(final int pos) {
            indicator.highlightItem(pos);
        }

        @Override
        public void onPageScrollStateChanged(final int state) {
            // 页面切换结束的时候，强制重置
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                // Offset 0 restores the settled page to full size.
                updatePageScale(bannerPager.getCurrentItem(), 0f);
            }
        }
    };

    /**
     * Opens, in WebViewActivity, the string under R.id.tag on the clicked view; hot subject items
     * store it there too.
     */
    private View.OnClickListener bannerClickListener = (view) -> WebViewActivity.start(getActivity(), (String)view.getTag(R.id.tag));
    /**
     * Flips the follow state and redraws the button before asking the presenter, passing the new
     * value: a user with follow false becomes true, and the presenter gets (wid, true).
     */
    private View.OnClickListener followClickListener = (view) -> {
        UserInfoBean user = (UserInfoBean)view.getTag();
        user.follow = !user.follow;
        updateFollowButton((ImageView)view, user);

        presenter.followUser(user.wid, user.follow);
    };
    private View.OnClickListener userClickListener = (view) -> {
        String wid = (String)view.getTag(R.id.tag);
        UserActivity.start(getActivity(), wid);
    };
    private SwipeRefreshLayout.OnRefreshListener refreshListener = () -> presenter.refresh();
    /**
     * Asks for the next page using the id of the last loaded row, so paging continues after what
     * is shown.
     */
    private OnLoadMoreListener loadMoreListener = () -> presenter.loadPage(discoverAdapter.getLastId());
    /**
     * Sends the window id and its current liked flag to the presenter.
     */
    private View.OnClickListener likeClickListener = (view) -> {
        ShopWindowBean shopWindowBean = (ShopWindowBean)view.getTag();
        presenter.toggleLike(shopWindowBean.id, shopWindowBean.liked);
    };
    private View.OnClickListener imageClickListener = (view) -> {
        // Preview arguments are read from the R.id.bundle tag and passed on unchanged.
        Bundle params = (Bundle)view.getTag(R.id.bundle);
        ImagePreviewActivity.launch(getActivity(), params);
    };
    private Action1<View> allClickListener = (view) -> {
        // Any other view id does nothing.
        switch (view.getId()) {
            case R.id.tvAllSubject:
                SubjectListActivity.start(getActivity());
                break;
            case R.id.tvAllActiveUser:
                UserInfoListActivity.start(getActivity());
                break;
        }
    };
}
