/*
 * Hosts one of three fragment screens (login, phone registration or settings), chosen by the
 * integer "action" extra that the static start helpers set. The current fragment's tag becomes the
 * toolbar title. On the feedback screen, an extra tip link opens the FAQ page in a web view.
 * Activity results are passed on to the current fragment.
 */
package cn.hz.ycqy.wonder.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.hz.ycqy.wonder.R;
import cn.hz.ycqy.wonder.fragment.WebViewFragment;
import cn.hz.ycqy.wonder.login.LoginFragment;
import cn.hz.ycqy.wonder.phonecode.PhoneFragment;
import cn.hz.ycqy.wonder.setting.SettingFragment;
import cn.hz.ycqy.wonder.util.Logger;
import cn.hz.ycqy.wonder.util.SoftInputResizer;

public class SecondaryActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Action 2 opens PhoneFragment in registration mode.
     */
    public static void startPhone(Context context) {
        Intent intent = new Intent(context, SecondaryActivity.class);
        intent.putExtra("action", 2);
        context.startActivity(intent);
    }

    public static void startLogin(Context context) {
        Intent intent = new Intent(context, SecondaryActivity.class);
        intent.putExtra("action", 1);
        context.startActivity(intent);
    }

    /**
     * Sends no action extra, so onCreate reads the default 0 and shows settings. The enter
     * animation is applied only when the context is an Activity, because overridePendingTransition
     * exists only there.
     */
    public static void startSettings(Context context) {
        context.startActivity(new Intent(context, SecondaryActivity.class));
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(R.anim.slide_in_from_right, R.anim.scale_out);
        }
    }

    int action;

    View container;
    View root;
    ImageView closeView;
    TextView titleView;
    View top;
    TextView tipText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_secondary);

        container = findViewById(R.id.container);
        root = findViewById(R.id.root);
        closeView = findViewById(R.id.close);
        closeView.setOnClickListener(this);
        titleView = findViewById(R.id.title);
        tipText = findViewById(R.id.tipText);
        top = findViewById(R.id.top);

        SoftInputResizer.attach(this);

        // Any value other than 1 or 2, including the default 0, falls through to settings.
        action = getIntent().getIntExtra("action", 0);
        if (action == 1) {
            replaceFragment(LoginFragment.class, null, getString(R.string.account_login), 0, 0, 0, 0);
        } else if (action == 2) {
            Bundle bundle = new Bundle();
            // Tells PhoneFragment that it is registering an account.
            bundle.putString("action", "register");
            replaceFragment(PhoneFragment.class, bundle, getString(R.string.tag_phone), 0, 0, 0, 0);
        } else {
            replaceFragment(SettingFragment.class, null, getString(R.string.tag_setting), 0, 0, 0, 0);
        }
    }

    /**
     * Id of the view that hosts the fragments swapped in by replaceFragment.
     */
    @Override public int getFragmentContainer() {
        return R.id.container;
    }

    /**
     * The close button behaves like the system back key.
     */
    @Override public void onClick(View v) {
        if (v == closeView) {
            onBackPressed();
        }
    }

    /**
     * Plays the slide-out exit animation whenever the activity finishes.
     */
    @Override public void onFinish() {
        super.onFinish();
        overridePendingTransition(R.anim.scale_in, R.anim.slide_out_to_right);
    }

    /**
     * Screens are recognised by their title string, so the feedback check compares against the
     * localized feedback text. The tip's click listener is set again each time feedback becomes
     * current.
     */
    @Override public void onCurrentFragmentChanged(String tag) {
        titleView.setText(tag);

        if (tag.equals(getString(R.string.feedback))) {
            tipText.setVisibility(View.VISIBLE);
            tipText.setText(R.string.questions);
            // Tapping the tip opens the help page in WebViewFragment, titled with the questions
            // string.
            tipText.setOnClickListener(v -> {
                Bundle bundle = new Bundle();
                bundle.putString("url", "http://m.helpdesk.example/wonder/faq/index.html");
                replaceFragment(WebViewFragment.class, bundle, R.string.questions);
            });
        } else {
            tipText.setVisibility(View.GONE);
        }
    }

    /**
     * Results go straight to the current fragment; super is not called.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debugMessage("SecondaryAct,onResult: currentFragment=" + currentFragment);
        currentFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Logger.debugMessage("onRestoreInstanceState, currentFragment=" + currentFragment);

    }

    /**
     * Only logs the current fragment before the normal state saving.
     */
    @Override public void onSaveInstanceState(Bundle savedInstanceState) {
        Logger.debugMessage("onSaveInstanceState, currentFragment=" + currentFragment);
        super.onSaveInstanceState(savedInstanceState);
    }
}
