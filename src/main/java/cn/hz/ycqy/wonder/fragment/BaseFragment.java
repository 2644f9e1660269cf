/*
 * Base for the app's RxLifecycle fragments. onCreate builds the shared config, Retrofit provider,
 * subscription container and event bus, and subclasses only supply initView, which must assign
 * rootView. Bus registration follows onResume and onPause, so posted Strings reach toast only
 * while the fragment is resumed. Every Rx subscription added to compositeSubscription is cancelled
 * in onDestroy. A shared dialog gives an unregistered phone number a route to PhoneFragment in
 * register mode.
 */
package cn.hz.ycqy.wonder.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.hz.ycqy.wonder.R;
import cn.hz.ycqy.wonder.activity.BaseActivity;
import cn.hz.ycqy.wonder.phonecode.PhoneFragment;
import cn.hz.ycqy.wonder.network.ConfigStore;
import cn.hz.ycqy.wonder.network.RetrofitProvider;
import cn.hz.ycqy.wonder.network.RetrofitProviderImpl;
import cn.hz.ycqy.wonder.network.SharedPrefsConfig;

import com.trello.rxlifecycle.components.support.RxFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseFragment extends RxFragment {
    protected Context appContext;
    protected EventBus eventBus;
    protected View rootView;
    protected ConfigStore config;
    protected rx.subscriptions.CompositeSubscription compositeSubscription;
    protected RetrofitProvider retrofitProvider;

    public abstract void initView(LayoutInflater inflater, ViewGroup container);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initView runs only while rootView is null, so a recreated view reuses the first inflated
        // one; if initView leaves rootView null, null is returned and no UI is shown.
        if (rootView == null)
            initView(inflater, container);
        return rootView;
    }

    public void onBackPressed() {
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        appContext = activity;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        appContext = activity.getApplicationContext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // config must be set before retrofitProvider, which is built from it.
        compositeSubscription = new rx.subscriptions.CompositeSubscription();
        config = SharedPrefsConfig.getInstance(getContext());
        retrofitProvider = RetrofitProviderImpl.getInstance(config);
        eventBus = EventBus.getDefault();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with unregister in onPause, so the bus never holds a paused fragment.
        eventBus.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        eventBus.unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        compositeSubscription.unsubscribe();
    }

    public void showUnregisteredDialog(String phone) {
        AlertDialog alertDialog = new AlertDialog.Builder(appContext).
                setMessage(String.format(getString(R.string.unregistered), phone)).
                setPositiveButton(R.string.go_reg, (dialog, which) -> {
                    Bundle bundle = new Bundle();
                    bundle.putString("phone", phone);
                    bundle.putString("action", "register");
                    ((BaseActivity) getActivity()).replaceFragment(PhoneFragment.class, bundle, R.string.tag_phone);
                }).
                setNegativeButton(getString(R.string.cancel), (dialog, which) -> dialog.cancel()).
                create();
        alertDialog.show();
        // Dialog buttons exist only after show(), so their colours can only be set here.
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.primary));
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.primary));
    }

    /**
     * No-op receiver for posted Strings; together with toast it means register finds subscriber
     * methods in every subclass.
     */
    @Subscribe
    public void subscribe(String topic) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void toast(String str) {
        // Delivered on the main thread, where a Toast can be shown; subclasses filter messages by
        // overriding isToastSuppressed.
        if (!isToastSuppressed(str)) Toast.makeText(appContext, str, Toast.LENGTH_LONG).show();
    }

    public boolean isToastSuppressed(String str) {
        return false;
    }

}
