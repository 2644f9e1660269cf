/*
 * Shows the first-launch screen with three entry buttons: WeChat login, phone registration and
 * direct login. Each tap records an analytics event through TCAgent. The WeChat path hands off to
 * WechatLoginPresenter, which calls back into this activity through LaunchContract.View to show a
 * toast, track an event or open MainActivity. A back press tears down every activity in
 * ActivityStack instead of returning to an earlier screen.
 */
package cn.hz.ycqy.wonder.activity.launch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.hz.ycqy.wonder.ActivityStack;
import cn.hz.ycqy.wonder.R;
import cn.hz.ycqy.wonder.activity.BaseActivity;
import cn.hz.ycqy.wonder.activity.MainActivity;
import cn.hz.ycqy.wonder.activity.SecondaryActivity;
import cn.hz.ycqy.wonder.util.AppUtils;

import com.mob.MobSDK;
import com.tendcloud.tenddata.TCAgent;

public class LaunchActivity extends BaseActivity implements View.OnClickListener, LaunchContract.View {
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, LaunchActivity.class);
        activity.startActivity(intent);
    }

    /**
     * onClick compares clicks to these by identity, so each must be the exact view bound in
     * onCreate.
     */
    View wechatLoginButton, registerButton, rootView, loginButton;

    WechatLoginPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_launch);
        wechatLoginButton = findViewById(R.id.wechatLogin);
        registerButton = findViewById(R.id.btn_register);
        rootView = findViewById(R.id.root);
        loginButton = findViewById(R.id.btn_login);

        wechatLoginButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        // Initialized here, before any click can reach presenter.startWechatLogin, which goes
        // through ShareSDK.
        MobSDK.init(context);
        // context, iRetrofit and config are inherited from BaseActivity; the presenter keeps this
        // activity as its view for all callbacks.
        presenter = new WechatLoginPresenter(this,iRetrofit,config);
    }

    @Override
    public void onFinish() {
        super.onFinish();
        // Exit uses no enter animation and slides this screen out to the right.
        overridePendingTransition(0, R.anim.slide_out_to_right);
    }

    @Override
    public void onClick(View v) {
        if (v == wechatLoginButton) {
            TCAgent.onEvent(context, "reg_wechat");
            // Without the WeChat app installed the login cannot start, so only a toast is shown
            // and the presenter is never called.
            if (!AppUtils.isWeChatInstalled(context)) {
                toast(getString(R.string.wechat_not_exists));
            } else {
                presenter.startWechatLogin();
            }
        } else if (v == registerButton) {
            TCAgent.onEvent(context, "reg_direct");
            SecondaryActivity.startPhone(context);
        } else if (v == loginButton) {
            TCAgent.onEvent(context, "login_direct");
            SecondaryActivity.startLogin(context);
        }
    }

    @Override
    public void goToMain() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing removes the launch screen, so back from MainActivity does not return here.
        this.finish();
    }

    @Override
    public void toast(String message) {
        super.toast(message);
    }

    @Override
    public void trackEvent(String eventName) {
        TCAgent.onEvent(context, eventName);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling, every activity tracked by ActivityStack is finished as
        // well.
        ActivityStack.finishAll();
    }
}
