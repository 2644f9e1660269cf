/*
 * Runs the phone-and-password login screen. Every input change calls checkInputValid, which
 * enables loginButton; a tap sends phone and password to LoginPresenter. The presenter's callbacks
 * then open MainActivity, show the unregistered dialog or post an error. When the account has no
 * password set, they instead request a reset code through a CodePresenter, and its onCodeSent
 * opens VerifyCodeFragment. Separate links lead to ForgetPwdFragment and to the message-login
 * LoginFragment. A number passed under the "phone" argument prefills the phone field.
 */
package cn.hz.ycqy.wonder.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import cn.hz.ycqy.wonder.ActivityStack;
import cn.hz.ycqy.wonder.R;
import cn.hz.ycqy.wonder.activity.BaseActivity;
import cn.hz.ycqy.wonder.activity.MainActivity;
import cn.hz.ycqy.wonder.fragment.BaseFragment;
import cn.hz.ycqy.wonder.forgetpwd.ForgetPwdFragment;
import cn.hz.ycqy.wonder.phonecode.CodePresenter;
import cn.hz.ycqy.wonder.phonecode.PhoneCodeContract;
import cn.hz.ycqy.wonder.d.verify.VerifyCodeFragment;
import cn.hz.ycqy.wonder.network.SharedPrefsConfig;
import cn.hz.ycqy.wonder.util.Logger;
import cn.hz.ycqy.wonder.view.InputView;

import com.tendcloud.tenddata.TCAgent;

import java.util.HashMap;

public class LoginFragment extends BaseFragment
        implements View.OnClickListener, LoginContract.LoginView, PhoneCodeContract.ContractView, InputView.TextChangeCallback {

    /**
     * Read from the "phone" argument in onCreate, before initViews uses it to prefill the field.
     */
    String presetPhone;

    View msgLoginButton;
    InputView phoneInput;
    InputView pwdInput;
    TextView loginButton;

    LoginPresenter loginPresenter;

    private View.OnClickListener forgetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Logs the event, then opens the forgot-password screen with an empty argument bundle.
            TCAgent.onEvent(appContext, "login_forget");
            Bundle args = new Bundle();
            ((BaseActivity)getActivity()).replaceFragment(ForgetPwdFragment.class, args, R.string.tag_find_pwd);
        }

    };

    private View.OnClickListener togglePwdListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each tap swaps the tip icon between the two drawables and switches the field between
            // the masked and the visible password input types. The listener passes itself again
            // with each new icon so later taps keep toggling.
            if (pwdInput.getTipImageRes() == R.drawable.icon_pwd_invisible) {
                TCAgent.onEvent(appContext, "direct_visible");
                pwdInput.setTipImage(R.drawable.icon_pwd_visible, togglePwdListener);
                pwdInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            } else {
                pwdInput.setTipImage(R.drawable.icon_pwd_invisible, togglePwdListener);
                pwdInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            }
        }
    };

    public static LoginFragment newInstance(Bundle args) {
        LoginFragment fragment = new LoginFragment();
        fragment.setArguments(args);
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
        // With no argument bundle, presetPhone stays null and initViews skips the prefill.
        if (getArguments() != null) {
            presetPhone = getArguments().getString("phone");
        }
    }

    @Override
    public void initView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_login, container, false);
        initViews();
        loginPresenter = new LoginPresenter(this, retrofitProvider, SharedPrefsConfig.peekInstance());
    }

    private void initViews() {
        phoneInput = rootView.findViewById(R.id.phoneInput);
        phoneInput.setTextChangeCallBack(this);
        phoneInput.setInputLength(11);
        phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
        phoneInput.setPreText("+86");
        phoneInput.setMsg(getString(R.string.phone_tip));


        pwdInput = rootView.findViewById(R.id.pwdInput);

        pwdInput.setTextChangeCallBack(this);
        pwdInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pwdInput.setMsg(getString(R.string.tip_pwd));
        // Caps passwords at 16 characters; checkInputValid requires at least 6.
        pwdInput.setInputLength(16);
        // Starts with the visible icon and a masked input type; togglePwdListener always changes
        // the two together.
        pwdInput.setTipImage(R.drawable.icon_pwd_visible, togglePwdListener);
        pwdInput.setRightMessage("忘记密码？", forgetClickListener);

        msgLoginButton = rootView.findViewById(R.id.msgLogin);
        // Shares this fragment's onClick, whose else branch sends the user to message login.
        msgLoginButton.setOnClickListener(this);
        msgLoginButton.setVisibility(View.VISIBLE);

        loginButton = rootView.findViewById(R.id.go);
        loginButton.setText(R.string.login);


        if (!TextUtils.isEmpty(presetPhone)) {
            phoneInput.setText(presetPhone);
            // Puts the cursor after the prefilled number.
            phoneInput.setSelection(presetPhone.length());
        }

    }

    @Override
    public void onClick(View v) {
        // loginButton has this listener only while checkInputValid reports valid input; the only
        // other view using it is msgLoginButton.
        if (v == loginButton) {
            TCAgent.onEvent(appContext, "login_pass");
            loginPresenter.login(phoneInput.getText(), pwdInput.getText());
        } else {
            TCAgent.onEvent(appContext, "login_to_mess");
            ((BaseActivity)getActivity()).replaceFragment(cn.hz.ycqy.wonder.fragment.login2.LoginFragment.class, null,  R.string.quick_login);
        }
    }

    /**
     * Valid means the trimmed phone has 11 characters and starts with 1, and the password has at
     * least 6 characters, e.g. 13800000000 with abc123. Then the button turns blue and gets this
     * fragment as its listener; otherwise it turns grey and loses its listener. A null input
     * counts as an empty string.
     */
    private boolean checkInputValid() {
        Logger.debugMessage("onTextChange");
        String phone = "";
        String pwd = "";
        if (phoneInput != null) {
            phone = phoneInput.getText();
        }
        if (pwdInput != null) {
            pwd = pwdInput.getText();
        }
        if (phone.trim().length() == 11 && phone.startsWith("1") && pwd.length() >= 6) {
            loginButton.setBackgroundResource(R.drawable.round_solid_blue);
            loginButton.setOnClickListener(this);
            return true;
        } else {
            if (loginButton != null) {
                loginButton.setBackgroundResource(R.drawable.corner_solid_gray);
                loginButton.setOnClickListener(null);
            }
            return false;
        }
    }

    @Override
    public boolean onInputChanged(String text) {
        return checkInputValid();
    }

    @Override
    public void track(String event, String label, HashMap<String, String> params) {
        TCAgent.onEvent(appContext, event, label, params);
    }

    @Override
    public void onLoginSuccess() {
        // Starts MainActivity and finishes the hosting activity, then
        // ActivityStack.finishAllExceptMain closes the remaining activities.
        Intent it = new Intent(getActivity(), MainActivity.class);
        getActivity().startActivity(it);
        getActivity().finish();

        ActivityStack.finishAllExceptMain();
    }

    /**
     * Called back by the CodePresenter built in onPasswordUnset. It posts the password-unset
     * notice and hands the reset action, the phone, the key and the remaining seconds (as
     * timeRemain) to VerifyCodeFragment.
     */
    @Override
    public void onCodeSent(String key, int remainSeconds) {
        eventBus.post(getString(R.string.pwd_unset));
        Bundle args = new Bundle();
        args.putString("action", "reset");
        args.putString("phone", phoneInput.getText());
        args.putString("key", key);
        args.putInt("timeRemain", remainSeconds);
        ((BaseActivity)getActivity()).replaceFragment(VerifyCodeFragment.class, args, R.string.tag_check_phone);
    }

    @Override
    public void showError(String e) {
        eventBus.post(e);
    }

    @Override
    public void onUserAlreadyExists() {
    }

    @Override
    public void onVerifyRequired() {
        showUnregisteredDialog(phoneInput.getText());
    }

    @Override
    public void onPasswordUnset() {
        // Builds a new CodePresenter on each call, with this fragment as its view; a sent code
        // comes back through onCodeSent.
        CodePresenter codePresenter = new CodePresenter(this, retrofitProvider, SharedPrefsConfig.peekInstance());
        codePresenter.requestCode(phoneInput.getText(), "reset");

    }

    @Override
    public void onLoginError(String e) {
        eventBus.post(e);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases loginPresenter's subscriptions when the fragment is destroyed.
        loginPresenter.unsubscribe();
    }
}
