/*
 * Handles the password-reset step where the user enters a phone number and an SMS code. Text
 * changes in both inputs run updateNextButton, which makes the code request clickable once the
 * number looks valid and enables the next button once the code has six characters. CodePresenter
 * sends the code and calls onCodeSent, which stores the key and starts countdownHandler. The next
 * button sends that key, the phone, the code and the "reset" action to VerifyPresenter, whose
 * openSetPassword callback moves on to SetPasswordFragment. Both presenters are built in initView,
 * before any click can reach them.
 */
package cn.hz.ycqy.wonder.forgetpwd;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import cn.hz.ycqy.wonder.R;
import cn.hz.ycqy.wonder.activity.BaseActivity;
import cn.hz.ycqy.wonder.bean.RequireCodeResult;
import cn.hz.ycqy.wonder.fragment.BaseFragment;
import cn.hz.ycqy.wonder.login.LoginContract;
import cn.hz.ycqy.wonder.phonecode.CodePresenter;
import cn.hz.ycqy.wonder.phonecode.PhoneCodeContract;
import cn.hz.ycqy.wonder.register.SetPasswordFragment;
import cn.hz.ycqy.wonder.d.verify.VerifyContract;
import cn.hz.ycqy.wonder.d.verify.VerifyPresenter;
import cn.hz.ycqy.wonder.network.SharedPrefsConfig;
import cn.hz.ycqy.wonder.util.Logger;
import cn.hz.ycqy.wonder.view.InputView;

import com.tendcloud.tenddata.TCAgent;

import java.util.HashMap;

public class ForgetPwdFragment extends BaseFragment
        implements View.OnClickListener, VerifyContract.View, LoginContract.LoginView, PhoneCodeContract.ContractView, InputView.TextChangeCallback {


    /**
     * Set by onCodeSent; until a code has been sent it is null, and checkCode receives whatever it
     * holds.
     */
    String key;
    InputView phoneInput;
    InputView codeInput;
    TextView nextButton;
    /**
     * Seconds left before another code may be requested; its default of 0 is what updateNextButton
     * treats as "request allowed".
     */
    int countdownSeconds;

    CodePresenter smsPresenter;
    VerifyPresenter resetPresenter;

    // ticks once per second until the code can be requested again
    Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Clearing queued ticks first keeps only one chain running if onCodeSent queues
            // another. Example: with remainSeconds 60 the tip shows 59s after one second, and
            // after sixty ticks the count reaches 0 and the resend tip appears.
            removeMessages(0);
            countdownSeconds--;
            if (countdownSeconds > 0) {
                codeInput.setTip(countdownSeconds + "s", R.drawable.corner_solid_gray, null);
                sendEmptyMessageDelayed(0, 1000);
            } else {
                codeInput.setTip(getResources().getString(R.string.resend), R.drawable.round_solid_blue,
                        v -> {
                            // A resend tap is ignored while a newer countdown is still running.
                            if (countdownSeconds <= 0) {
                                smsPresenter.requestCode(phoneInput.getText(),getAction());
                            }
                        });
            }
        }
    };

    public static ForgetPwdFragment newInstance(Bundle args) {
        ForgetPwdFragment fragment = new ForgetPwdFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Pans the window instead of resizing it when the soft keyboard opens.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initView(LayoutInflater inflater, ViewGroup container) {
        // Reuses the login layout; its pwdInput field serves as the SMS code field here.
        rootView = inflater.inflate(R.layout.fragment_login, container, false);
        initViews();
        // Both presenters report to this fragment and share the same retrofitProvider and
        // SharedPrefsConfig instance.
        smsPresenter = new CodePresenter(this, retrofitProvider, SharedPrefsConfig.peekInstance());
        resetPresenter = new VerifyPresenter(this, retrofitProvider, SharedPrefsConfig.peekInstance());
    }

    private void initViews() {
        phoneInput = rootView.findViewById(R.id.phoneInput);
        phoneInput.setTextChangeCallBack(this);
        phoneInput.setInputLength(11);
        phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
        phoneInput.setPreText("+86");
        phoneInput.setMsg(getString(R.string.phone_tip));

        codeInput = rootView.findViewById(R.id.pwdInput);

        codeInput.setTextChangeCallBack(this);
        codeInput.setInputType(InputType.TYPE_CLASS_PHONE);
        codeInput.setInputLength(6);
        codeInput.setMsg(getString(R.string.tip_code));
        // Starts grey with no click handler, so no code can be requested until updateNextButton
        // sees a valid number.
        codeInput.setTip(getString(R.string.getCode), R.drawable.corner_solid_gray, null);

        nextButton = rootView.findViewById(R.id.go);
        nextButton.setText(R.string.tag_find_pwd);

    }

    /**
     * The same action name goes with the code request, with the check and into
     * SetPasswordFragment's arguments.
     */
    private  String getAction(){
        return "reset";
    }

    @Override
    public void onClick(View v) {
        if (v == nextButton) {

            resetPresenter.checkCode(key,phoneInput.getText(), codeInput.getText(),getAction());
        }
    }

    /**
     * Returns true only when the trimmed phone has 11 characters, it starts with 1 and the code
     * has exactly 6 characters, e.g. 13800000000 with 123456; in every other case the button turns
     * grey and loses its listener.
     */
    private boolean updateNextButton() {
        Logger.debugMessage("onTextChange");
        String phone = "";
        String code = "";
        if (phoneInput != null) {
            phone = phoneInput.getText();
        }
        if (codeInput != null) {
            code = codeInput.getText();
        }
        if (phone.trim().length() == 11 && phone.startsWith("1")) {

            // The request tip becomes clickable only while no countdown runs, so typing does not
            // replace the countdown text.
            if (countdownSeconds == 0) {
                codeInput.setTip(getString(R.string.getCode), R.drawable.round_solid_blue,
                        v -> smsPresenter.requestCode(phoneInput.getText(),getAction()));
            }
            if (code.length() == 6) {
                nextButton.setBackgroundResource(R.drawable.round_solid_blue);
                nextButton.setOnClickListener(this);
                return true;
            }
        }
        if (nextButton != null) {
            nextButton.setBackgroundResource(R.drawable.corner_solid_gray);
            nextButton.setOnClickListener(null);
        }
        return false;
    }

    @Override
    public boolean onInputChanged(String text) {
        return updateNextButton();
    }

    @Override
    public void track(String event, String label, HashMap<String, String> params) {
        TCAgent.onEvent(appContext, event, label, params);
    }

    @Override
    public void onLoginSuccess() {
    }

    @Override
    public void onCodeSent(String key, int remainSeconds) {
        this.key = key;
        countdownSeconds = remainSeconds;
        // The first tick comes after one second, and handleMessage schedules each later tick
        // itself.
        countdownHandler.sendEmptyMessageDelayed(0, 1000);
    }

    @Override
    public void showError(String e) {
        eventBus.post(e);
    }


    @Override
    public void openSetPassword(String verify) {
        // Hands the action, the phone and the verify value from the check to SetPasswordFragment.
        Bundle args = new Bundle();
        args.putString("action", getAction());
        args.putString("phone", phoneInput.getText());
        args.putString("verify", verify);
        ((BaseActivity)getActivity()).replaceFragment(SetPasswordFragment.class, args, R.string.setPwd);
    }

    @Override
    public void showRequireCode(RequireCodeResult requireCodeResult) {

    }

    @Override
    public void onUserAlreadyExists() {
    }

    @Override
    public void onVerifyRequired() {
        // Shows the unregistered-number dialog for the number currently typed.
        showUnregisteredDialog(phoneInput.getText());
    }

    @Override
    public void onPasswordUnset() {

    }

    @Override
    public void onLoginError(String e) {
        eventBus.post(e);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        smsPresenter.unsubscribe();
        resetPresenter.unsubscribe();
        // Removes queued ticks so handleMessage cannot run after the fragment is destroyed.
        countdownHandler.removeMessages(0);
        countdownHandler = null;
    }
}
