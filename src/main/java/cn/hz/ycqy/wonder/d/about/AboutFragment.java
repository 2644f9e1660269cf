/*
 * Shows the installed version name and, as soon as the view is built, asks AboutPresenter for the
 * newest version. That version comes back through showVersion and is kept for the update row. The
 * agreement row opens WebViewFragment through the hosting BaseActivity. The other contact row
 * copies a name to the clipboard, asks for confirmation, then launches an external app through
 * openWeChat. The presenter's subscriptions are dropped in onDestroy.
 */
package cn.hz.ycqy.wonder.d.about;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.hz.ycqy.wonder.R;
import cn.hz.ycqy.wonder.activity.BaseActivity;
import cn.hz.ycqy.wonder.bean.Version;
import cn.hz.ycqy.wonder.fragment.BaseFragment;
import cn.hz.ycqy.wonder.fragment.WebViewFragment;
import cn.hz.ycqy.wonder.manager.AppDownloadManager;
import cn.hz.ycqy.wonder.util.AppUtils;

public class AboutFragment extends BaseFragment implements View.OnClickListener, AboutContract.View{

    View protocolView;
    View wechatView;
    View updateView;
    TextView versionTv;
    TextView newVersionTv;

    AboutContract.Presenter presenter;
    /**
     * Stays null until showVersion runs, so taps on the update row before the lookup answers do
     * nothing.
     */
    Version version;

    public static AboutFragment newInstance(Bundle params) {

        AboutFragment fragment = new AboutFragment();
        fragment.setArguments(params);

        return fragment;
    }

    @Override
    public void initView(LayoutInflater inflater, ViewGroup container) {

        rootView = inflater.inflate(R.layout.fragment_about, container, false);
        versionTv = rootView.findViewById(R.id.versionTv);
        versionTv.setText(AppUtils.getVersionName(appContext));
        newVersionTv = rootView.findViewById(R.id.newVersionTv);

        protocolView = rootView.findViewById(R.id.protocolView);
        wechatView = rootView.findViewById(R.id.wechatView);
        updateView = rootView.findViewById(R.id.updateView);

        protocolView.setOnClickListener(this);
        wechatView.setOnClickListener(this);
        updateView.setOnClickListener(this);

        // The presenter exists only after initView, and the lookup starts at once with the
        // installed version name as the request value.
        presenter = new AboutPresenter(this, retrofitProvider);
        presenter.checkVersion(AppUtils.getVersionName(appContext));

    }

    @Override
    public void onClick(View v) {
        if (v == protocolView) {
            Bundle bundle = new Bundle();
            // The page address travels under the key url, and the hosting activity must be a
            // BaseActivity for the cast below to succeed.
            bundle.putString("url", "http://m.app.example/wonder/service-agreement/index.html");
            ((BaseActivity) getActivity()).replaceFragment(
                    WebViewFragment.class, bundle, R.string.protocol);
        } else if (v == wechatView) {

            String wechatName = getString(R.string.wechat_name);
            // The name is copied before the dialog opens, so it stays on the clipboard even if the
            // user cancels.
            ClipboardManager clipboard = (ClipboardManager)appContext.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("text", wechatName);
            clipboard.setPrimaryClip(clip);

            new AlertDialog.Builder(appContext)
                    .setTitle(R.string.tip)
                    .setMessage(R.string.jump_to_wechat)
                    .setPositiveButton(R.string.yes, (dialog, which) -> {
                        dialog.dismiss();
                        openWeChat();
                    })
                    .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel())
                    .create().show();
        } else if (v == updateView) {
            if (version != null) {
                AppDownloadManager.showUpdateDialog(getActivity(), version, null);
            }
        }
    }

    private void openWeChat() {

        // Without the app installed, the localized prompt is posted to the default EventBus and no
        // activity is started.
        if (!AppUtils.isWeChatInstalled(appContext)) {
            org.greenrobot.eventbus.EventBus.getDefault().post(getString(R.string.plz_install_wechat));
            return;
        }

        Intent intent = new Intent();
        // Targets the app's launcher activity by explicit component; FLAG_ACTIVITY_NEW_TASK starts
        // it in its own task, as a launch from the home screen would.
        ComponentName cmp = new ComponentName("com.tencent.mm",
                "com.tencent.mm.ui.LauncherUI");
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(cmp);
        startActivity(intent);
    }


    @Override
    public void showVersion(Version version) {
        // Keeping the result here is what lets onClick show the update dialog later.
        this.version = version;
        newVersionTv.setText(version.newVersion);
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
