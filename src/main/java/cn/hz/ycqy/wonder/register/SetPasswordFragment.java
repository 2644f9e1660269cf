/*
 * Final step of registration or password reset: the user enters a new password, and the phone,
 * code and action that earlier steps passed in the arguments are submitted with it. The submit
 * button only gets a click listener once at least six characters are typed, so short passwords
 * cannot reach the presenter. The presenter reports back through the view callbacks; on success
 * this opens the main screen and clears the rest of the activity stack.
 */
package cn.hz.ycqy.wonder.register;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.hz.ycqy.wonder.ActivityStack;
import cn.hz.ycqy.wonder.R;
import cn.hz.ycqy.wonder.activity.MainActivity;
import cn.hz.ycqy.wonder.fragment.BaseFragment;
import cn.hz.ycqy.wonder.network.SharedPrefsConfig;
import cn.hz.ycqy.wonder.util.DisplayUtil;
import cn.hz.ycqy.wonder.view.InputView;

import com.tendcloud.tenddata.TCAgent;

import java.util.HashMap;

public class SetPasswordFragment extends BaseFragment implements View.OnClickListener, RegisterContract.RegisterView, InputView.TextChangeCallback {

    public static SetPasswordFragment newInstance(Bundle args) {
        SetPasswordFragment fragment = new SetPasswordFragment();
        fragment.setArguments(args);
        return fragment;
    }

    String phone;
    String verifyCode;
    String action;
    InputView passwordInput;
    TextView submitButton;
    RegisterPresenter presenter;

    @Override
    public void initView(LayoutInflater inflater, ViewGroup container) {
        // The phone-entry layout is reused, and its phone input and go button are relabelled as
        // the password field and the finish button.
        rootView = inflater.inflate(R.layout.fragment_phone, container, false);
        initViews();
        // The presenter is created after the views because its callbacks write to the password
        // input.
        presenter = new RegisterPresenter(this, retrofitProvider, SharedPrefsConfig.peekInstance());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These arguments are read in onCreate, which runs before initView, so they are set before
        // submit can ever be called.
        phone = getArguments().getString("phone");
        verifyCode = getArguments().getString("verify");
        action = getArguments().getString("action");
    }

    private void initViews() {
        passwordInput = rootView.findViewById(R.id.phoneInput);
        passwordInput.setTextChangeCallBack(this);
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The field accepts 6 to 16 characters: 16 is the hard limit here, and the lower bound of
        // 6 is applied in updateSubmitState.
        passwordInput.setInputLength(16);
        passwordInput.setMsg(getString(R.string.tip_new_pwd));
        passwordInput.setTipImage(R.drawable.icon_pwd_visible, toggleVisibilityListener);


        submitButton = rootView.findViewById(R.id.go);
        submitButton.setText(R.string.finish);
        // Focus is requested after a 500 ms delay, which leaves time for the view to be laid out
        // before the field takes focus.
        passwordInput.postDelayed(() -> passwordInput.getEditText().requestFocus(), 500);
    }

    /**
     * Enables the button and returns true when the text has 6 or more characters; otherwise it
     * clears the listener and greys the button. For example, "abc12" (5) stays disabled and
     * "abc123" (6) is enabled.
     */
    private boolean updateSubmitState() {
        if (passwordInput.getText().length() >= 6) {
            submitButton.setBackgroundResource(R.drawable.round_solid_blue);
            submitButton.setOnClickListener(this);
            return true;
        } else if (submitButton != null) {
            submitButton.setOnClickListener(null);
            submitButton.setBackgroundResource(R.drawable.corner_solid_gray);
            return false;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a pending request so that its callbacks cannot reach views that have already
        // been destroyed.
        presenter.unsubscribe();
    }

    @Override
    public boolean onInputChanged(String text) {
        return updateSubmitState();
    }

    @Override
    public void onClick(View v) {
        TCAgent.onEvent(appContext, "reg_pass");
        DisplayUtil.hideKeyboard(passwordInput);
        presenter.submit(phone, passwordInput.getText(), verifyCode, action);
    }

    @Override
    public void track(String event, String label, HashMap<String, String> kv) {
        TCAgent.onEvent(appContext, event, label, kv);
    }

    @Override
    public void onRegisterError(String msg) {
        passwordInput.setError(msg);
    }

    /**
     * MainActivity is started before this activity finishes, and finishAllExceptMain then removes
     * the remaining login screens from the stack.
     */
    @Override
    public void onRegisterSuccess() {
        TCAgent.onEvent(appContext, "reg_direct_success");
        Intent intent = new Intent(getActivity(), MainActivity.class);
        getActivity().startActivity(intent);
        getActivity().finish();
        ActivityStack.finishAllExceptMain();
    }

    @Override
    public void onBackPressed() {
        TCAgent.onEvent(appContext, "reg_pass_back");
    }


    /**
     * The icon doubles as the state flag: icon_pwd_visible goes with masked input and
     * icon_pwd_invisible with plain text, so each click swaps both. The listener passes itself
     * back in so the new image keeps the same handler.
     */
    private View.OnClickListener toggleVisibilityListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (passwordInput.getTipImageRes() == R.drawable.icon_pwd_invisible) {
                TCAgent.onEvent(appContext, "direct_visible");
                passwordInput.setTipImage(R.drawable.icon_pwd_visible, toggleVisibilityListener);
                passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            } else {
                passwordInput.setTipImage(R.drawable.icon_pwd_invisible, toggleVisibilityListener);
                passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            }
        }
    };
}
