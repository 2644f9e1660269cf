/*
 * Shows one user's profile header together with a paged list of that user's shop windows. The user
 * id from the "ID" extra goes to the presenter, which calls showUserInfo for the header and
 * showShopWindows for each page of the list. The follow button has three states, all read from
 * userInfo.follow: null shows an edit button that opens PersonalInformationActivity, while true
 * and false toggle following. Load-more pages by the last id the adapter holds.
 */
package cn.hz.ycqy.wonder.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.hz.ycqy.wonder.R;
import cn.hz.ycqy.wonder.adapter.CollectionWindowAdapter;
import cn.hz.ycqy.wonder.bean.ShopWindowBean;
import cn.hz.ycqy.wonder.bean.UserInfoBean;
import cn.hz.ycqy.wonder.glide.AvatarTransformation;
import cn.hz.ycqy.wonder.http.RxHelper;
import cn.hz.ycqy.wonder.presenter.ShopWindowPresenter;
import cn.hz.ycqy.wonder.presenter.contract.UserContract;
import cn.hz.ycqy.wonder.view.swiperefresh.OnLoadMoreListener;
import cn.hz.ycqy.wonder.view.swiperefresh.RefreshLoadMoreListView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;

import java.util.List;

public class UserActivity extends BaseActivity implements UserContract.View2 {

    private CollapsingToolbarLayout collapsingLayout;
    private Toolbar toolbar;

    private ImageView logoImage;
    private TextView nameText;
    private TextView signatureText;
    private TextView followCountText;
    private TextView followerCountText;
    private ImageView editButton;

    private TextView publishText;
    private RefreshLoadMoreListView refreshListView;
    private ListView listView;

    private AvatarTransformation logoTransform;
    private CollectionWindowAdapter adapter;
    private UserContract.Presenter presenter;

    private UserInfoBean userInfo;


    public static void start(Activity activity, String userId) {
        Intent intent = new Intent(activity, UserActivity.class);
        intent.putExtra("ID", userId);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.scale_out);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);

        // Built once here and reused for every avatar load in showUserInfo.
        logoTransform = new AvatarTransformation(context);

        initViews();

        String userId = getIntent().getStringExtra("ID");
        presenter = new ShopWindowPresenter(this, userId, iRetrofit);
        presenter.onCreate();
    }


    private void initViews() {
        collapsingLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsingLayout);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        logoImage = (ImageView) findViewById(R.id.ivLogo);
        nameText = (TextView) findViewById(R.id.tvName);
        signatureText = (TextView) findViewById(R.id.tvSignature);
        followCountText = (TextView) findViewById(R.id.tvFollowCount);
        followerCountText = (TextView) findViewById(R.id.tvFollowerCount);
        editButton = (ImageView) findViewById(R.id.ivEdit);

        refreshListView = (RefreshLoadMoreListView) findViewById(R.id.refreshListView);
        refreshListView.setOnRefreshListener(onRefresh);
        refreshListView.setOnLoadMoreListener(onLoadMore);
        adapter = new CollectionWindowAdapter(context, onLikeClick, onImageClick, onEmptyClick);
        refreshListView.setAdapter(adapter);

        listView = refreshListView.getListView();
        listView.setClipChildren(false);

        // This header row holds publishText, which showUserInfo fills with the publish count.
        View titleView = getLayoutInflater().inflate(R.layout.all_publish_title_layout, null);
        publishText = (TextView) titleView.findViewById(R.id.tvPublish);
        listView.addHeaderView(titleView);

        // Enables nested scrolling so that scrolling the list also drives the collapsing toolbar.
        ViewCompat.setNestedScrollingEnabled(listView, true);
    }

    @Override
    public void showUserInfo(UserInfoBean userInfoBean) {
        // Kept because the follow handlers read and flip userInfo.follow later.
        userInfo = userInfoBean;

        Glide.with(context)
                .load(userInfoBean.logo)
                .bitmapTransform(new Transformation[]{logoTransform})
                .into(logoImage);

        nameText.setText(userInfoBean.nickName);
        collapsingLayout.setTitle(userInfoBean.nickName);
        signatureText.setText(userInfoBean.signature);
        publishText.setText(String.valueOf(userInfoBean.publishCount));
        followCountText.setText(String.valueOf(userInfoBean.followingCount));
        followerCountText.setText(String.valueOf(userInfoBean.followerCount));
        // This overwrites the bare number set a few lines above, so the text formatted with
        // format_all_publish is what stays on screen.
        publishText.setText(getString(R.string.format_all_publish, userInfoBean.publishCount));

        updateFollowButton();
        // The back and follow clicks are bound here, not in onCreate, so onFollowClick cannot run
        // before userInfo is set.
        bindActions();
    }

    @Override
    public void showShopWindows(List<ShopWindowBean> shopWindowBeen, boolean clear, boolean allLoad) {
        // clear replaces the windows and otherwise appends them, and allLoad turns load-more off.
        // The block after this stops whichever indicator is running.
        if (clear) {
            adapter.setWindows(shopWindowBeen);
        } else {
            adapter.appendWindows(shopWindowBeen);
        }
        refreshListView.setHasLoadMore(!allLoad);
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


    private void updateFollowButton() {
        // With null, the button shows edit; with true, followed on a white background; with false,
        // follow on a blue background.
        if (userInfo.follow == null) {
            editButton.setBackgroundResource(R.drawable.round_solid_blue);
            editButton.setImageResource(R.drawable.icon_edit);
        } else if (userInfo.follow) {
            editButton.setBackgroundResource(R.drawable.round_solid_white);
            editButton.setImageResource(R.drawable.icon_followed);
        } else {
            editButton.setBackgroundResource(R.drawable.round_solid_blue);
            editButton.setImageResource(R.drawable.icon_follow);
        }
    }

    private void bindActions() {
        compositeSubscription.add(
                RxHelper.throttleClickWithCode(toolbar, 1, onBackClick));
        compositeSubscription.add(
                RxHelper.throttleClick(editButton, onFollowClick));
    }


    private rx.functions.Action1<View> onBackClick = view -> {
        finish();
        overridePendingTransition(R.anim.scale_in, R.anim.slide_out_to_right);
    };

    private SwipeRefreshLayout.OnRefreshListener onRefresh = () -> presenter.refresh();


    /**
     * The adapter's last id acts as the paging cursor for the next request.
     */
    private OnLoadMoreListener onLoadMore = () -> presenter.loadPage(adapter.getLastId());


    private View.OnClickListener onImageClick = view -> {
        Bundle bundle = (Bundle) view.getTag(R.id.bundle);
        ImagePreviewActivity.launch(this, bundle);
    };


    private View.OnClickListener onLikeClick = view -> {
        ShopWindowBean shopWindowBean = (ShopWindowBean) view.getTag();
        // Sends the window's id and its liked state, which the adapter has already flipped.
        presenter.toggleLike(shopWindowBean.id, shopWindowBean.liked);
    };


    private rx.functions.Action1<View> onFollowClick = view -> {
        // With null, the button opens PersonalInformationActivity. Otherwise the state is flipped
        // and redrawn locally first, and then the new value is sent. For example, with follow
        // false a tap shows the followed icon and sends followUser(wid, true).
        if (userInfo.follow == null) {
            PersonalInformationActivity.start(this);
        } else {
            userInfo.follow = !userInfo.follow;
            updateFollowButton();
            presenter.followUser(userInfo.wid, userInfo.follow);
        }
    };


    /**
     * A click on the adapter's empty view does nothing.
     */
    private View.OnClickListener onEmptyClick = view -> {};

}
