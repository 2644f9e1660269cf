/*
 * Edits the user's signature, starting from the text passed in, capped at 50 characters with a
 * live counter. Saving with the text unchanged just leaves the screen. Otherwise the new text is
 * posted to the account API, and only a successful reply returns it to the caller under the "name"
 * key with RESULT_OK. A failed request, or a reply that reports failure, keeps the screen open
 * with a toast.
 */
package cn.hz.ycqy.wonder.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.hz.ycqy.wonder.R;
import cn.hz.ycqy.wonder.bean.FlagResult;
import cn.hz.ycqy.wonder.http.ApiSubscriber;
import cn.hz.ycqy.wonder.http.ParamsBuilder;
import cn.hz.ycqy.wonder.http.RxHelper;
import cn.hz.ycqy.wonder.http.api.AccountApi;

import rx.Subscription;

/**
 * 类说明: 修改个性签名界面.
 */
public class SignatureModifyActivity extends BaseActivity {

    private Toolbar toolbar;
    private TextView saveView;
    private EditText signatureEdit;
    private TextView countView;
    /**
     * Value received at start, used to skip the request when nothing was changed.
     */
    private String originalSignature;

    /**
     * 启动个签修改界面.
     *
     * @param activity  请求个签修改界面的来源.
     * @param signature 当前的个性签名.
     * @param code      回传结果到源界面的请求码.
     */
    public static void start(Activity activity, String signature, int code) {
        Intent intent = new Intent(activity, SignatureModifyActivity.class);
        intent.putExtra("name", signature);
        activity.startActivityForResult(intent, code);
        activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.scale_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature_modify);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        saveView = findViewById(R.id.tvSave);
        signatureEdit = findViewById(R.id.edtSignature);
        countView = findViewById(R.id.tvCount);
        // Input beyond 50 characters is refused, matching the 50 shown by the counter.
        signatureEdit.setFilters(new InputFilter.LengthFilter[]{new InputFilter.LengthFilter(50)});
        // The watcher is attached before the text is set, so setting the initial signature also
        // fills in the counter; an 8-character signature formats 8 and 50 into it.
        signatureEdit.addTextChangedListener(textWatcher);
        // If the extra is missing, the field starts empty; the comparison in saveAction against
        // null then never matches, so saving sends the empty text.
        originalSignature = getIntent().getStringExtra("name");
        signatureEdit.setText(originalSignature);
        bindActions();
    }

    private void bindActions() {
        compositeSubscription.add(RxHelper.throttleClickWithCode(toolbar, 1, backAction));
        compositeSubscription.add(RxHelper.throttleClick(saveView, saveAction));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        backAction.call(null);
    }

    private rx.functions.Action1<View> backAction = view -> {
        setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(R.anim.scale_in, R.anim.slide_out_to_right);
    };

    private rx.functions.Action1<View> saveAction = new rx.functions.Action1<View>() {
        @Override
        public void call(View view) {
            final String signature = signatureEdit.getText().toString();
            // An exact string match, so an edit that only adds or removes spaces still counts as a
            // change.
            if (signature.equals(originalSignature)) {
                onBackPressed();
            } else {
                Subscription subscription = iRetrofit.getRetrofit().create(AccountApi.class)//
                        .setUserByNative(new ParamsBuilder().put("signature", signature).build())//
                        .compose(RxHelper.resultTransformer())//
                        .subscribe(new ApiSubscriber<FlagResult>() {
                            @Override
                            public void onNext(FlagResult flagResult) {
                                if (flagResult.success) {
                                    toast(getString(R.string.success_signature_modify));
                                    Intent intent = new Intent();
                                    // Returns the text that was sent, captured when Save was
                                    // tapped, so typing after that does not change the result.
                                    intent.putExtra("name", signature);
                                    setResult(RESULT_OK, intent);
                                    finish();
                                    overridePendingTransition(R.anim.scale_in, R.anim.slide_out_to_right);
                                } else {
                                    toast(getString(R.string.failure_signature_modify));
                                }
                            }

                            @Override
                            public void onFailure(Throwable e) {
                                toast(getString(R.string.failure_signature_modify));
                            }
                        });
                compositeSubscription.add(subscription);
            }
        }
    };

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Shows the current length against the limit of 50; the length never exceeds it
            // because of the input filter.
            countView.setText(getString(R.string.format_count_limit, s.length(), 50));
        }
    };
}
