/*
 * Shows a user profile header: avatar, nickname, signature, and publish, following and follower
 * counts. createView inflates the views and asks the presenter to load. The presenter answers
 * through showUserInfo, which fills the views and then binds throttled clicks that open the
 * matching detail screens. refresh repeats the load, and each answer drops the old click bindings
 * before binding again.
 */
package cn.hz.ycqy.wonder.fragment;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.hz.ycqy.wonder.R;
import cn.hz.ycqy.wonder.activity.MyFavoredActivity;
import cn.hz.ycqy.wonder.activity.MyPublishActivity;
import cn.hz.ycqy.wonder.activity.PersonalInformationActivity;
import cn.hz.ycqy.wonder.activity.UserActivity;
import cn.hz.ycqy.wonder.activity.UserInfoListActivity;
import cn.hz.ycqy.wonder.bean.UserInfoBean;
import cn.hz.ycqy.wonder.glide.AvatarTransformation;
import cn.hz.ycqy.wonder.http.RxHelper;
import cn.hz.ycqy.wonder.network.RetrofitProvider;
import cn.hz.ycqy.wonder.presenter.MyPresenter;
import cn.hz.ycqy.wonder.presenter.contract.UserInfoContract;

import com.bumptech.glide.Glide;

import rx.functions.Action1;

public class MyFragment implements UserInfoContract.View2 {
    private Activity activity;
    public Activity getActivity() {
        return activity;
    }

    private Context context;
    private View rootView;

    private ImageView avatarView;
    private TextView nicknameText;
    private TextView signatureText;
    private TextView publishCountText;
    private TextView followingCountText;
    private TextView followerCountText;
    private ImageView editButton;
    private View myFavoredLayout;

    private UserInfoContract.Presenter presenter;

    private AvatarTransformation avatarTransform;

    private rx.subscriptions.CompositeSubscription subscriptions;

    public MyFragment(Activity activity, RetrofitProvider session) {
        this.activity = activity;

        // Application context is used for Glide; the activity is kept for inflating and starting
        // screens.
        this.context = activity.getApplicationContext();
        this.presenter = new MyPresenter(this, session);
        this.avatarTransform = new AvatarTransformation(context);

        subscriptions = new rx.subscriptions.CompositeSubscription();
    }

    public View createView(ViewGroup container) {
        rootView = LayoutInflater.from(activity).inflate(R.layout.fragment_my, container, false);
        avatarView = (ImageView) rootView.findViewById(R.id.ivLogo);
        nicknameText = (TextView) rootView.findViewById(R.id.tvName);
        signatureText = (TextView) rootView.findViewById(R.id.tvSignature);
        publishCountText = (TextView) rootView.findViewById(R.id.tvPublishCount);
        followingCountText = (TextView) rootView.findViewById(R.id.tvFollowCount);
        followerCountText = (TextView) rootView.findViewById(R.id.tvFollowerCount);
        editButton = (ImageView) rootView.findViewById(R.id.ivEdit);
        myFavoredLayout = rootView.findViewById(R.id.myFavoredLayout);

        // Clicks stay unbound until the first showUserInfo, so taps before data arrives do
        // nothing.
        presenter.onCreate();

        return rootView;
    }

    private void bindClicks() {
        // Each user info binds again, so the bindings of the last one are dropped first.
        subscriptions.clear();
        subscriptions.add(RxHelper.throttleClick(avatarView, clickListener));
        subscriptions.add(RxHelper.throttleClick(editButton, clickListener));
        subscriptions.add(RxHelper.throttleClick(myFavoredLayout, clickListener));
        // The three count rows are found by id here rather than kept in fields.
        subscriptions.add(RxHelper.throttleClick(rootView.findViewById(R.id.publishLayout), clickListener));
        subscriptions.add(RxHelper.throttleClick(rootView.findViewById(R.id.followLayout), clickListener));
        subscriptions.add(RxHelper.throttleClick(rootView.findViewById(R.id.followerLayout), clickListener));
    }

    @Override
    public void showUserInfo(UserInfoBean userInfo) {
        Glide.with(context).load(userInfo.logo)
            .bitmapTransform(avatarTransform).into(avatarView);
        // The avatar click reads this wid back to open that user's page.
        avatarView.setTag(R.id.tag, userInfo.wid);
        nicknameText.setText(userInfo.nickName);
        signatureText.setText(userInfo.signature);
        // Counts become strings because TextView.setText with an int is taken as a string resource
        // id.
        publishCountText.setText(String.valueOf(userInfo.publishCount));
        followingCountText.setText(String.valueOf(userInfo.followingCount));
        followerCountText.setText(String.valueOf(userInfo.followerCount));

        bindClicks();
    }

    /**
     * Runs the same presenter load as createView; MainFragment calls it whenever the profile tab
     * is shown.
     */
    public void refresh() {
        presenter.onCreate();
    }

    private Action1<View> clickListener = view -> {
        // Bound views are told apart by id; any other id does nothing.
        switch (view.getId()) {
            case R.id.ivEdit:
                PersonalInformationActivity.start(getActivity());
                break;
            case R.id.myFavoredLayout:
                MyFavoredActivity.start(getActivity());
                break;
            case R.id.ivLogo:
                UserActivity.start(getActivity(), (String) view.getTag(R.id.tag));
                break;
            case R.id.publishLayout:
                MyPublishActivity.start(getActivity());
                break;
            case R.id.followLayout:
                UserInfoListActivity.startMyFollows(getActivity());
                break;
            case R.id.followerLayout:
                UserInfoListActivity.startMyFollowers(getActivity());
                break;
        }
    };
}
