/*
 * Settings screen that lists cache size, feedback, about, guide and logout entries. On creation it
 * finds the Glide image cache directory and asks the presenter for its size, which arrives later
 * through showCacheSize. Clearing asks for confirmation first, then deletes the cache and measures
 * it again so the label shows the new size. Other entries either swap the content fragment through
 * the host BaseActivity or start another activity.
 */
package cn.hz.ycqy.wonder.setting;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.hz.ycqy.wonder.R;
import cn.hz.ycqy.wonder.activity.BaseActivity;
import cn.hz.ycqy.wonder.activity.GuideActivity;
import cn.hz.ycqy.wonder.fragment.BaseFragment;
import cn.hz.ycqy.wonder.fragment.WebViewFragment;
import cn.hz.ycqy.wonder.d.about.AboutFragment;
import cn.hz.ycqy.wonder.util.FileUtils;
import cn.hz.ycqy.wonder.util.Logger;

public class SettingFragment extends BaseFragment implements View.OnClickListener, CacheContract.CacheView {

    public static SettingFragment newInstance(Bundle args) {
        SettingFragment fragment = new SettingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    View clearDataView;
    View aboutView;
    TextView cacheText;
    View logoutView;
    View feedbackView;
    View guideView;
    CachePresenter presenter;
    String cachePath;

    @Override
    public void initView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_setting, container, false);
        clearDataView = rootView.findViewById(R.id.clear_data);
        feedbackView = rootView.findViewById(R.id.setting_feedback);
        aboutView = rootView.findViewById(R.id.setting_about);
        logoutView = rootView.findViewById(R.id.setting_logout);
        guideView = rootView.findViewById(R.id.guide);
        cacheText = rootView.findViewById(R.id.cache);


        guideView.setOnClickListener(this);
        clearDataView.setOnClickListener(this);
        feedbackView.setOnClickListener(this);
        aboutView.setOnClickListener(this);
        logoutView.setOnClickListener(this);

        presenter = new CachePresenter(this);
        // The same path is kept in a field so the clear action deletes exactly the directory that
        // was measured.
        cachePath = FileUtils.getGlideCacheDir(appContext);
        presenter.loadCacheSize(cachePath);
    }

    private void showClearCacheDialog() {
        new AlertDialog.Builder(appContext)
                .setTitle(R.string.tip)
                .setMessage(R.string.clearCache_tip)
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    dialog.dismiss();
                    // The delete runs synchronously before the reload, so the size that is
                    // measured again is the size after deletion.
                    presenter.clearCache(cachePath);
                    presenter.loadCacheSize(cachePath);
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel()).create().show();
    }

    @Override
    public void onClick(View v) {
        // Clicks are dispatched by comparing the clicked view's identity with the stored entry
        // views, so all five entries share this one listener.
        if (v == clearDataView) {
            // 确定是否清除缓存
            showClearCacheDialog();
        } else if (v == feedbackView) {
            // 跳转到wap页的反馈
            Bundle args = new Bundle();
            // The feedback page is a web page shown in WebViewFragment, which reads its address
            // from the "url" argument.
            args.putString("url", "http://m.app-host.example/wonder/feedback/index.html");
            ((BaseActivity) getActivity()).replaceFragment(WebViewFragment.class, args, R.string.feedback);
        } else if (v == aboutView) {
            ((BaseActivity) getActivity()).replaceFragment(AboutFragment.class, null, R.string.tag_about);
        } else if (v == logoutView) {
            logout();
        } else if (v == guideView) {
            Logger.debugMessage("guide click");
            // Opens the guide in view-only mode, taking the application context.
            GuideActivity.startViewOnly(appContext);
        }
    }

    private void logout() {
        ((BaseActivity) getActivity()).goReLogin(null);
    }

    @Override
    public void showCacheSize(String cacheSize) {
        // Called on the main thread by the presenter, possibly once on creation and again after
        // each cache clear.
        cacheText.setText(cacheSize);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A fragment restored to the back stack may be destroyed before it made its view and presenter.
        if (presenter != null) {
            presenter.unsubscribe();
        }
    }
}
