/*
 * Drives an SMS-code login screen: a phone InputView and a code InputView gate a login button, and
 * a CodePresenter makes the network calls and answers through the ContractView callbacks. Each
 * text change runs onInputChanged, which checks both fields and turns the login button and the
 * get-code tip on or off. A successful code request stores the session key and starts a one-second
 * countdown on a Handler that shares timeRemain with the input checks. Login then sends that key
 * along with the phone and code. initView must run before any callback, since it creates both the
 * views and the presenter.
 */
package cn.hz.ycqy.wonder.fragment.login2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import cn.hz.ycqy.wonder.ActivityStack;
import cn.hz.ycqy.wonder.R;
import cn.hz.ycqy.wonder.activity.MainActivity;
import cn.hz.ycqy.wonder.fragment.BaseFragment;
import cn.hz.ycqy.wonder.login.LoginContract;
import cn.hz.ycqy.wonder.phonecode.CodePresenter;
import cn.hz.ycqy.wonder.phonecode.PhoneCodeContract.ContractView;
import cn.hz.ycqy.wonder.network.SharedPrefsConfig;
import cn.hz.ycqy.wonder.util.Logger;
import cn.hz.ycqy.wonder.view.InputView;
import cn.hz.ycqy.wonder.view.InputView.TextChangeCallback;

import com.tendcloud.tenddata.TCAgent;

import java.util.HashMap;

public class LoginFragment extends BaseFragment implements OnClickListener, LoginContract.LoginView, ContractView, TextChangeCallback {
    InputView phoneInput;
    InputView codeInput;
    TextView loginButton;
    CodePresenter presenter;

    /**
     * Session key from the last onCodeSent; it stays null until a code has been sent and is passed
     * to presenter.login as it is.
     */
    String key;
    /**
     * Seconds left before another code may be requested: 0 until the first onCodeSent, then
     * counted down by countdownHandler.
     */
    int timeRemain;

    /**
     * Each message lowers timeRemain by one and posts itself again after 1000 ms while time is
     * left. With timeRemain 60, the tip reads "59s" one second after the code is sent, and the
     * resend tip appears once the count reaches 0.
     */
    Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Drops any other queued tick so that only one countdown chain runs, for example if
            // onCodeSent arrives again during a countdown.
            removeMessages(0);
            timeRemain--;
            if (timeRemain > 0) {
                codeInput.setTip(timeRemain + "s", R.drawable.corner_solid_gray, null);
                sendEmptyMessageDelayed(0, 1000);
            } else {
                codeInput.setTip(getResources().getString(R.string.resend), R.drawable.round_solid_blue, view -> {
                    // This check stops a click from asking for a new code while a countdown is
                    // still running.
                    if (timeRemain <= 0)
                        presenter.requestCode(phoneInput.getText(), "login");
                });
            }
        }
    };

    public static LoginFragment newInstance(Bundle bundle) {
        LoginFragment fragment = new LoginFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // ADJUST_PAN pans the window to keep the focused field visible when the keyboard opens,
        // instead of resizing the layout.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_login, container, false);
        initViews();
        // The presenter is created after the views, so its callbacks find phoneInput and codeInput
        // already assigned.
        presenter = new CodePresenter(this, retrofitProvider, SharedPrefsConfig.peekInstance());
    }

    private void initViews() {
        phoneInput = rootView.findViewById(R.id.phoneInput);
        phoneInput.setTextChangeCallBack(this);
        // Eleven characters is the length isValidPhone requires.
        phoneInput.setInputLength(11);
        phoneInput.setInputType(EditorInfo.TYPE_CLASS_PHONE);
        phoneInput.setPreText("+86");
        phoneInput.setMsg(getString(R.string.phone_tip));

        codeInput = rootView.findViewById(R.id.pwdInput);
        codeInput.setTextChangeCallBack(this);
        codeInput.setInputType(EditorInfo.TYPE_CLASS_PHONE);
        codeInput.setInputLength(6);
        codeInput.setMsg(getString(R.string.tip_code));
        // The first tip is gray, but a click on it still works; it only sends a request when
        // isValidPhone passes.
        codeInput.setTip(getString(R.string.getCode), R.drawable.corner_solid_gray, view -> {
            String phone = phoneInput.getText();
            if (isValidPhone(phone))
                presenter.requestCode(phone, "login");
        });

        loginButton = rootView.findViewById(R.id.go);
        loginButton.setText(R.string.login);
    }

    /**
     * For example, "13812345678" passes (11 characters, leading 1), while the 10-character
     * "1381234567" fails.
     */
    private boolean isValidPhone(String phone) {
        return phone.length() == 11 && phone.startsWith("1");
    }

    @Override
    public void onClick(View view) {
        // loginButton has this listener only while refreshLoginButton has enabled it; any other
        // view routed here asks for a login code instead.
        if (view == loginButton) {
            // 登录
            TCAgent.onEvent(appContext, "login_mess");
            // key is still null if no code was sent on this screen.
            presenter.login(phoneInput.getText(), codeInput.getText(), key);
        } else {//获取验证码
            presenter.requestCode(phoneInput.getText(), "login");
        }
    }

    /**
     * Returns true only when the phone is valid and the code has exactly 6 characters. Otherwise
     * the button turns gray and loses its listener, so taps do nothing. The null checks cover text
     * callbacks that arrive before initViews has assigned both inputs.
     */
    private boolean refreshLoginButton() {
        Logger.debugMessage("onTextChange");
        String phone = phoneInput == null ? "" : phoneInput.getText();
        String code = codeInput == null ? "" : codeInput.getText();
        if (isValidPhone(phone)) {// 手机号是否有效
            //获取验证码按钮是否可用
            if (timeRemain == 0)
                codeInput.setTip(getString(R.string.getCode), R.drawable.round_solid_blue, view -> presenter.requestCode(phoneInput.getText(), "login"));

            //登录按钮是否可用
            if (code.length() == 6) {
                loginButton.setBackgroundResource(R.drawable.round_solid_blue);
                loginButton.setOnClickListener(this);
                return true;
            }
        }

        if (loginButton != null) {
            loginButton.setBackgroundResource(R.drawable.corner_solid_gray);
            loginButton.setOnClickListener(null);
        }
        return false;
    }

    @Override
    public boolean onInputChanged(String text) {
        return refreshLoginButton();
    }

    @Override
    public void track(String event, String id, HashMap<String, String> paramsMap) {
        TCAgent.onEvent(appContext, event, id, paramsMap);
    }

    /************************************
     * 登录结果回调
     *************************************/
    @Override
    public void onLoginSuccess() {
        // Opens the main screen, finishes the host activity and then closes every activity on
        // ActivityStack except the main one.
        Intent intent = new Intent(getActivity(), MainActivity.class);
        getActivity().startActivity(intent);
        getActivity().finish();
        ActivityStack.finishAllExceptMain();
    }

    /************************************
     * 发送验证码回调
     *************************************/

    @Override
    public void onCodeSent(String key, int timeRemain) {
        // Overwrites any earlier key, so login always uses the latest code session.
        this.key = key;
        this.timeRemain = timeRemain;
        countdownHandler.sendEmptyMessageDelayed(0, 1000);
    }

    @Override
    public void showError(String message) {
        // Errors are posted on eventBus rather than shown on one of the inputs.
        eventBus.post(message);
    }

    @Override
    public void onUserAlreadyExists() {

    }

    @Override
    public void onVerifyRequired() {
        // Reached when the presenter maps error code 131076; showUnregisteredDialog receives the
        // current phone text.
        showUnregisteredDialog(phoneInput.getText());
    }

    @Override
    public void onPasswordUnset() {

    }

    @Override
    public void onLoginError(String message) {
        eventBus.post(message);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.unsubscribe();
        // Queued ticks are removed before the field is cleared, so handleMessage cannot touch the
        // views after destroy.
        countdownHandler.removeMessages(0);
        countdownHandler = null;
    }
}
