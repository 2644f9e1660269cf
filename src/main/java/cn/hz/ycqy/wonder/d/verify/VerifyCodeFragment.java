/*
 * Runs the verification-code step: onCreate reads phone, countdown seconds, key and action from
 * the arguments, and initView builds a six-character input whose tip counts the seconds down. At
 * six characters the finish button sends key, phone, code and action to VerifyPresenter.checkCode.
 * Success opens SetPasswordFragment with the returned verify value, and failures appear as the
 * input's error. At zero the tip becomes a resend button, and a fresh code resets the countdown
 * and key.
 */
package cn.hz.ycqy.wonder.d.verify;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.hz.ycqy.wonder.R;
import cn.hz.ycqy.wonder.activity.BaseActivity;
import cn.hz.ycqy.wonder.bean.RequireCodeResult;
import cn.hz.ycqy.wonder.fragment.BaseFragment;
import cn.hz.ycqy.wonder.register.SetPasswordFragment;
import cn.hz.ycqy.wonder.network.SharedPrefsConfig;
import cn.hz.ycqy.wonder.util.DisplayUtil;
import cn.hz.ycqy.wonder.view.InputView;

import com.tendcloud.tenddata.TCAgent;

import java.util.HashMap;

public class VerifyCodeFragment extends BaseFragment
        implements View.OnClickListener, VerifyContract.View, InputView.TextChangeCallback {

    InputView codeInput;
    TextView nextButton;
    String phone;
    /**
     * Seconds left before a resend is allowed; set from the arguments and again by each new code.
     */
    int timeRemain;
    String action;
    String key;
    VerifyPresenter presenter;

    // Ticks the resend countdown once a second, then offers a resend button
    Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Clearing queued ticks first keeps a single once-a-second chain even if
            // showRequireCode starts a new one while another is pending.
            removeMessages(0);
            // With timeRemain 3 the tip reads 2s, then 1s, and the third tick reaches 0 and shows
            // the resend button instead of rescheduling; a starting value of 0, the getInt default
            // when the argument is absent, goes straight to -1 and the button.
            timeRemain--;

            if (timeRemain > 0) {
                codeInput.setTip(timeRemain + "s", R.drawable.corner_solid_gray, null);
                sendEmptyMessageDelayed(0, 1000);

            } else {
                codeInput.setTip(
                        getResources().getString(R.string.resend), R.drawable.round_solid_blue, v -> {
                    // The check skips the request if a new countdown has started since the button
                    // appeared.
                    if (timeRemain <= 0) {
                        // 重新获取校验码
                        presenter.requestCode(phone, action);
                    }
                });
            }
        }
    };

    public static VerifyCodeFragment newInstance(Bundle params) {

        VerifyCodeFragment fragment = new VerifyCodeFragment();
        fragment.setArguments(params);

        return fragment;
    }

    @Override
    public void initView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_phone, container, false);
        initViews();
        presenter = new VerifyPresenter(this, retrofitProvider, SharedPrefsConfig.peekInstance());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        phone = getArguments().getString("phone");
        // initViews reads timeRemain, so these arguments must be in place before the view is
        // built.
        timeRemain = getArguments().getInt("timeRemain");
        key = getArguments().getString("key");
        action = getArguments().getString("action");
    }

    private void initViews() {

        codeInput = rootView.findViewById(R.id.phoneInput);
        codeInput.setTextChangeCallBack(this);
        codeInput.setInputType(InputType.TYPE_CLASS_PHONE);
        // Six is also the length isCodeComplete requires before enabling the finish button.
        codeInput.setInputLength(6);
        codeInput.setMsg(getString(R.string.tip_code));
        codeInput.setTip(timeRemain + "s", R.drawable.corner_solid_gray, null);
        nextButton = rootView.findViewById(R.id.go);
        nextButton.setText(R.string.finish);
        countdownHandler.sendEmptyMessageDelayed(0, 1000);
        codeInput.postDelayed(() -> {
            codeInput.getEditText().requestFocus();
        }, 500);
    }

    private boolean isCodeComplete() {
        // Exactly six characters attach this fragment as the click listener and paint the button
        // blue; any other length removes the listener, so taps do nothing.
        if (codeInput.getText().length() == 6) {
            nextButton.setBackgroundResource(R.drawable.round_solid_blue);
            nextButton.setOnClickListener(this);
            return true;
        } else if (nextButton != null) {
            nextButton.setOnClickListener(null);
            nextButton.setBackgroundResource(R.drawable.corner_solid_gray);
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending ticks are removed so no countdown message reaches the fragment after it is
        // destroyed.
        countdownHandler.removeMessages(0);
        countdownHandler = null;
    }

    @Override
    public boolean onInputChanged(String text) {
        return isCodeComplete();
    }

    @Override
    public void onClick(View v) {

        DisplayUtil.hideKeyboard(codeInput);
        TCAgent.onEvent(appContext, "reg_ident");
        // The presenter ignores this call while another request is still running.
        presenter.checkCode(key, phone, codeInput.getText(), action);
    }

    @Override
    public void track(String event, String label, HashMap<String, String> params) {
        TCAgent.onEvent(appContext, event, label, params);
    }

    @Override
    public void showError(String error) {
        codeInput.setError(error);
    }

    @Override
    public void openSetPassword(String verify) {
        Bundle bundle = new Bundle();
        bundle.putString("phone", phone);
        bundle.putString("action", action);
        bundle.putString("verify", verify);
        ((BaseActivity) getActivity()).replaceFragment(
                SetPasswordFragment.class, bundle, R.string.setPwd
        );
    }

    @Override
    public void showRequireCode(RequireCodeResult result) {

        // A new code resets both the countdown and the key that the next checkCode must send.
        timeRemain = result.timeRemain;
        key = result.key;
        countdownHandler.sendEmptyMessageDelayed(0, 1000);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unsubscribing here, together with the view, cancels code checks and resend requests
        // whose results would otherwise reach a torn-down layout.
        presenter.unsubscribe();
    }

    @Override
    public void onBackPressed() {
        TCAgent.onEvent(appContext, "reg_ident_back");
    }
}
