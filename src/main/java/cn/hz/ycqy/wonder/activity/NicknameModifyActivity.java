/*
 * Edits the nickname passed in the "name" extra and sends it to the server through
 * AccountApi.setUserByNative. The field is capped at 10 characters, and a counter shows the
 * current length. Save with unchanged text just leaves. Otherwise the request runs, and on a
 * success flag the screen finishes with RESULT_OK and the new name in "name". Back, from the
 * toolbar or the system, finishes with RESULT_CANCELED, which PersonalInformationActivity ignores.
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
import rx.functions.Action1;

public class NicknameModifyActivity extends BaseActivity {
    private Toolbar toolbar;
    private TextView saveView;
    private EditText nicknameEdit;
    private TextView countView;
    private String originalNickname;

    /**
     * The caller gets requestCode back in its onActivityResult and matches it to read the new name
     * from the "name" extra.
     */
    public static void start(Activity activity, String nickname, int requestCode) {
        Intent intent = new Intent(activity, NicknameModifyActivity.class);
        intent.putExtra("name", nickname);
        activity.startActivityForResult(intent, requestCode);
        activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.scale_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nickname_modify);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        saveView = (TextView) findViewById(R.id.tvSave);
        nicknameEdit = (EditText) findViewById(R.id.edtNickname);
        countView = (TextView) findViewById(R.id.tvCount);

        // This cap of 10 is the same 10 that textWatcher shows as the limit, so the two must
        // change together.
        nicknameEdit.setFilters(new InputFilter.LengthFilter[]{new InputFilter.LengthFilter(10)});
        // The watcher is added before setText so that the counter already reflects the passed
        // nickname. For example, a 4-character name shows a count of 4 against 10.
        nicknameEdit.addTextChangedListener(textWatcher);

        originalNickname = getIntent().getStringExtra("name");
        nicknameEdit.setText(originalNickname);
        initSubscriptions();
    }

    private void initSubscriptions() {
        compositeSubscription.add(RxHelper.throttleClickWithCode(toolbar, 1, backClickListener));
        compositeSubscription.add(RxHelper.throttleClick(saveView, saveClickListener));
    }

    /**
     * RESULT_CANCELED tells the caller to keep its current nickname.
     */
    private Action1<View> backClickListener = v -> {
        setResult(Activity.RESULT_CANCELED);
        finish();
        overridePendingTransition(R.anim.scale_in, R.anim.slide_out_to_right);
    };

    private Action1<View> saveClickListener = v -> {
        // The string is final because the subscriber's onNext needs it after the request returns,
        // to put it into the result intent.
        final String nickname = nicknameEdit.getText().toString();
        // The comparison is exact, so added spaces count as a change. Unchanged text goes through
        // onBackPressed with no request. If no "name" extra was passed, originalNickname is null,
        // and any text, even empty, is sent.
        if (nickname.equals(originalNickname)) {
            onBackPressed();

        } else {
            Subscription subscription = iRetrofit.getRetrofit().create(AccountApi.class)
                    .setUserByNative(new ParamsBuilder().put("nickname", nickname).build())
                    .compose(RxHelper.resultTransformer())
                    .subscribe(new ApiSubscriber<FlagResult>() {
                        @Override
                        public void onNext(FlagResult flagResult) {
                            // A false success flag and a failed request both only toast and keep
                            // the screen open, so the user can edit and save again.
                            if (flagResult.success) {
                                toast(getString(R.string.success_nickname_modify));

                                Intent intent = new Intent();
                                intent.putExtra("name", nickname);
                                setResult(RESULT_OK, intent);
                                finish();
                                overridePendingTransition(R.anim.scale_in, R.anim.slide_out_to_right);

                            } else {
                                toast(getString(R.string.failure_nickname_modify));
                            }
                        }

                        @Override
                        public void onFailure(Throwable e) {
                            toast(getString(R.string.failure_nickname_modify));
                        }
                    });
            compositeSubscription.add(subscription);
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
            // format_count_limit receives the current length and the fixed limit of 10.
            countView.setText(getString(R.string.format_count_limit, s.length(), 10));
        }
    };

    @Override
    public void onBackPressed() {
        // After the default back handling, backClickListener sets RESULT_CANCELED and plays the
        // closing animation.
        super.onBackPressed();
        backClickListener.call(null);
    }
}
