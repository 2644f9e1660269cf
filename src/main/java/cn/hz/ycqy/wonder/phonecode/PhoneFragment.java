/*
 * Collects a phone number as the first step of a code flow whose action comes from the fragment
 * arguments. The next button is enabled only for an 11-character number that starts with 1, and
 * tapping it asks CodePresenter for a code with that action. On success, the phone, key, remaining
 * seconds and action are handed to VerifyCodeFragment. Other server outcomes can reopen this
 * screen in register mode or offer a switch to LoginFragment. Errors are shown on the phone input
 * itself.
 */
package cn.hz.ycqy.wonder.phonecode;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import cn.hz.ycqy.wonder.R;
import cn.hz.ycqy.wonder.activity.BaseActivity;
import cn.hz.ycqy.wonder.fragment.BaseFragment;
import cn.hz.ycqy.wonder.login.LoginFragment;
import cn.hz.ycqy.wonder.phonecode.PhoneCodeContract.ContractView;
import cn.hz.ycqy.wonder.d.verify.VerifyCodeFragment;
import cn.hz.ycqy.wonder.network.SharedPrefsConfig;
import cn.hz.ycqy.wonder.util.DisplayUtil;
import cn.hz.ycqy.wonder.util.Logger;
import cn.hz.ycqy.wonder.view.InputView;
import cn.hz.ycqy.wonder.view.InputView.TextChangeCallback;

import com.tendcloud.tenddata.TCAgent;

import java.util.HashMap;

public class PhoneFragment extends BaseFragment implements OnClickListener, ContractView, TextChangeCallback {
    InputView phoneInput;
    TextView nextButton;
    CodePresenter presenter;
    String phone;
    /**
     * Sent unchanged as the request action and forwarded to the verification screen;
     * onUserAlreadyExists reacts only when it is "register".
     */
    String action;//行为

    public static PhoneFragment newInstance(Bundle bundle) {
        PhoneFragment fragment = new PhoneFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires an arguments Bundle, which newInstance supplies. "phone" may be missing, and
        // then the field starts empty.
        phone = getArguments().getString("phone");
        action = getArguments().getString("action");
    }

    @Override
    public void initView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_phone, container, false);
        initViews();
        presenter = new CodePresenter(this, retrofitProvider, SharedPrefsConfig.peekInstance());
    }

    private void initViews() {
        phoneInput = rootView.findViewById(R.id.phoneInput);
        phoneInput.setTextChangeCallBack(this);
        phoneInput.setInputLength(11);
        phoneInput.setInputType(EditorInfo.TYPE_CLASS_PHONE);
        phoneInput.setPreText("+86");
        phoneInput.setMsg(getString(R.string.cn_only));

        nextButton = rootView.findViewById(R.id.go);
        nextButton.setText(R.string.next);
        // A prefilled number gets the cursor placed after its last digit.
        if (!TextUtils.isEmpty(phone)) {
            phoneInput.setText(phone);
            phoneInput.setSelection(phone.length());
        }
        // The keyboard is opened 500 ms later, from a runnable posted on the input view.
        phoneInput.postDelayed(() -> DisplayUtil.showSoftInput(phoneInput.getEditText()), 500);
    }

    @Override
    public void onClick(View view) {
        // Reachable only while refreshNextButton has set this listener, so the number passed the
        // check when the button was enabled.
        presenter.requestCode(phoneInput.getText(), action);
    }

    private boolean refreshNextButton() {
        Logger.debugMessage("onTextChange");
        String phone = phoneInput.getText();
        // Length is checked after trimming, but the prefix is checked on the raw text. For
        // example, "13812345678" gives true, and "1381234567 " trims to 10 characters and gives
        // false.
        boolean isValidPhone = phone.trim().length() == 11 && phone.startsWith("1");
        if (isValidPhone) {
            nextButton.setBackgroundResource(R.drawable.round_solid_blue);
            nextButton.setOnClickListener(this);
            return true;
        } else if (nextButton != null) {
            nextButton.setBackgroundResource(R.drawable.corner_solid_gray);
            nextButton.setOnClickListener(null);
        }
        return false;
    }


    @Override
    public void onCodeSent(String key, int timeRemain) {
        // 跳转到验证码界面
        Bundle bundle = new Bundle();
        // Reads the phone from the field when the callback runs, not the value that was passed to
        // requestCode.
        bundle.putString("phone", phoneInput.getText());
        bundle.putString("key", key);
        bundle.putInt("timeRemain", timeRemain);
        bundle.putString("action", action);
        ((BaseActivity) getActivity()).replaceFragment(VerifyCodeFragment.class, bundle, R.string.tag_code);
    }

    @Override
    public boolean onInputChanged(String text) {
        return refreshNextButton();
    }

    @Override
    public void track(String event, String id, HashMap<String, String> paramsMap) {
        TCAgent.onEvent(appContext, event, id, paramsMap);
    }

    @Override
    public void showError(String message) {
        phoneInput.setError(message);
    }

    @Override
    public void onUserAlreadyExists() {
        // Only a register flow offers the switch to login; for any other action this outcome does
        // nothing.
        if ("register".equals(action)) {
            AlertDialog alert = new AlertDialog.Builder(appContext)
                    .setMessage(String.format(getString(R.string.registered), phoneInput.getText()))
                    .setPositiveButton(R.string.goLogin, (dialogInterface, i) -> {
                        Bundle bundle = new Bundle();
                        // Only the phone is passed, so the login screen starts with the number but
                        // without a key or countdown.
                        bundle.putString("phone", phoneInput.getText());
                        ((BaseActivity) getActivity()).replaceFragment(LoginFragment.class, bundle, R.string.account_login);
                    }).setNegativeButton(getString(R.string.cancel), (dialogInterface, i) -> dialogInterface.cancel()).create();
            alert.show();

            // The buttons are colored after show() because AlertDialog creates them only when it
            // is shown.
            Button negative = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
            negative.setTextColor(getResources().getColor(R.color.primary));

            Button positive = alert.getButton(DialogInterface.BUTTON_POSITIVE);
            positive.setTextColor(getResources().getColor(R.color.primary));
        }
    }

    @Override
    public void onVerifyRequired() {
        // Restarts this screen in register mode with no phone, so the number has to be entered
        // again for registration.
        Bundle bundle = new Bundle();
        bundle.putString("action", "register");
        ((BaseActivity) getActivity()).replaceFragment(PhoneFragment.class, bundle, R.string.tag_phone);
    }


    /**
     * Left empty because this screen never calls login.
     */
    @Override
    public void onLoginSuccess() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Lets the presenter drop its subscriptions when the fragment is destroyed.
        presenter.unsubscribe();
    }

    @Override
    public void onBackPressed() {
        // Only tracks the back press; no navigation is done here.
        TCAgent.onEvent(appContext, "reg_phone_back");
    }
}
