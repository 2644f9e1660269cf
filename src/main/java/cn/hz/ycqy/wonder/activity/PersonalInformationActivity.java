/*
 * Shows and edits a user profile that PersonalInfoPresenterImpl delivers through showUser and
 * showTags. Nickname, signature and tags are edited in child activities, whose results return
 * under request codes 10002, 10003 and 10004. Sex, height and weight share one NumberPicker bottom
 * sheet selected by pickerType, and birthday uses a DatePickerDialog. For the avatar, the image
 * result is made circular and uploaded with OssUploader. Each edit first updates the user field
 * and its view, then updateUser sends that single field and ignores the reply. The click handlers
 * read user, so they depend on showUser having run.
 */
package cn.hz.ycqy.wonder.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import cn.hz.ycqy.wonder.R;
import cn.hz.ycqy.wonder.bean.FlagResult;
import cn.hz.ycqy.wonder.bean.TagBean;
import cn.hz.ycqy.wonder.bean.UserBean;
import cn.hz.ycqy.wonder.glide.AvatarTransformation;
import cn.hz.ycqy.wonder.http.ApiSubscriber;
import cn.hz.ycqy.wonder.http.OssUploader;
import cn.hz.ycqy.wonder.http.ParamsBuilder;
import cn.hz.ycqy.wonder.http.RxHelper;
import cn.hz.ycqy.wonder.http.api.AccountApi;
import cn.hz.ycqy.wonder.presenter.PersonalInfoPresenterImpl;
import cn.hz.ycqy.wonder.presenter.contract.TagContract;
import cn.hz.ycqy.wonder.util.AppUtils;
import cn.hz.ycqy.wonder.util.BitmapUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import okhttp3.RequestBody;

import rx.Subscription;
import rx.functions.Action1;

public class PersonalInformationActivity extends BaseActivity implements TagContract.View2 {
    private Toolbar toolbar;
    private ImageView avatarView;
    private TextView nicknameView;
    private TextView introductionView;
    private TextView sexView;
    private TextView birthdayView;
    private TextView personalTagView;
    private TextView heightView;
    private TextView weightView;
    /**
     * Holds the birthday that is shown and saved, and supplies the date picker's starting date.
     */
    private Calendar calendar;
    /**
     * Reused buffer for the tag line; showTags clears it on every call.
     */
    private StringBuilder tagsBuilder;
    private AvatarTransformation glideTransform;

    private DatePickerDialog datePicker;
    private BottomSheetDialog pickerSheet;
    private NumberPicker numberPicker;
    private BottomSheetDialog avatarSheet;

    private TagContract.Presenter presenter;
    private OssUploader uploader;

    /**
     * 记录进入Picker界面的类型
     */
    private int pickerType;

    /**
     * Null until showUser runs; the picker, editor and upload handlers dereference it.
     */
    private UserBean user;
    /**
     * Null until showTags runs; a null list is passed to PersonalTagSetActivity as null instead of
     * JSON.
     */
    private List<TagBean> tags;

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, PersonalInformationActivity.class));
        activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.scale_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_information);

        calendar = Calendar.getInstance();
        tagsBuilder = new StringBuilder();
        glideTransform = new AvatarTransformation(context);

        initViews();
        bindClicks();

        presenter = new PersonalInfoPresenterImpl(this, iRetrofit);
        presenter.onCreate();
    }

    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        avatarView = (ImageView) findViewById(R.id.ivAvatar);
        nicknameView = (TextView) findViewById(R.id.tvNickname);
        introductionView = (TextView) findViewById(R.id.tvIntroduction);
        sexView = (TextView) findViewById(R.id.tvSex);
        birthdayView = (TextView) findViewById(R.id.tvBirthday);
        personalTagView = (TextView) findViewById(R.id.tvPersonalTag);
        heightView = (TextView) findViewById(R.id.tvBodyHeight);
        weightView = (TextView) findViewById(R.id.tvBodyWeight);
    }

    private void bindClicks() {
        compositeSubscription.add(RxHelper.throttleClickWithCode(toolbar, 1, backClickListener));
        compositeSubscription.add(RxHelper.throttleClick(findViewById(R.id.avatarLayout),
                itemClickListener));
        compositeSubscription.add(RxHelper.throttleClick(findViewById(R.id.nicknameLayout),
                itemClickListener));
        compositeSubscription.add(RxHelper.throttleClick(findViewById(R.id.introductionLayout),
                itemClickListener));
        compositeSubscription.add(RxHelper.throttleClick(findViewById(R.id.sexLayout),
                itemClickListener));
        compositeSubscription.add(RxHelper.throttleClick(findViewById(R.id.birthdayLayout),
                itemClickListener));
        compositeSubscription.add(RxHelper.throttleClick(findViewById(R.id.personalTagLayout),
                itemClickListener));
        compositeSubscription.add(RxHelper.throttleClick(findViewById(R.id.bodyHeightLayout),
                itemClickListener));
        compositeSubscription.add(RxHelper.throttleClick(findViewById(R.id.bodyWeightLayout),
                itemClickListener));
    }

    private Action1<View> backClickListener = v -> {
        finish();
        overridePendingTransition(R.anim.scale_in, R.anim.slide_out_to_right);
    };

    /**
     * One listener serves the eight profile rows and the buttons in both bottom sheets, telling
     * them apart by view id. The sheet buttons are bound only when each sheet is first built.
     */
    private Action1<View> itemClickListener = v -> {
        switch (v.getId()) {
            case R.id.avatarLayout:
                showAvatarSheet();
                break;
            case R.id.nicknameLayout:
                // The nickname, signature and tag editors each return through onActivityResult
                // under their own request code, which selects which field to update.
                NicknameModifyActivity.start(PersonalInformationActivity.this,
                        user.nickname, 10002);
                break;
            case R.id.introductionLayout:
                SignatureModifyActivity.start(PersonalInformationActivity.this,
                        user.signature, 10003);
                break;
            case R.id.sexLayout:
                showPicker(101);
                break;
            case R.id.birthdayLayout:
                showDatePicker();
                break;
            case R.id.personalTagLayout:
                PersonalTagSetActivity.start(PersonalInformationActivity.this,
                        tags == null ? null : new Gson().toJson(tags),
                        10004);
                break;
            case R.id.bodyHeightLayout:
                showPicker(102);
                break;
            case R.id.bodyWeightLayout:
                showPicker(103);
                break;
            case R.id.tvCancel:
                dismissPicker();
                break;
            case R.id.tvSure:
                // The value is read before the sheet closes. Each branch returns early when
                // nothing changed, so no request is sent; for example, choosing 170 when height is
                // already 170 does nothing.
                int value = numberPicker.getValue();
                dismissPicker();
                if (pickerType == 101) {
                    // sex is nullable, and null counts as a change, so the first choice is always
                    // saved.
                    if (user.sex != null && value == user.sex) {
                        return;
                    }
                    user.sex = value;
                    sexView.setText(AppUtils.getGenderStringRes(user.sex));
                    updateUser(new ParamsBuilder().put("sex", value).build());

                } else if (pickerType == 102) {
                    if (value == user.height) {
                        return;
                    }
                    user.height = value;
                    heightView.setText(getString(R.string.format_height, value));
                    updateUser(new ParamsBuilder().put("height", value).build());

                } else if (pickerType == 103) {
                    if (value == user.weight) {
                        return;
                    }
                    user.weight = value;
                    weightView.setText(getString(R.string.format_weight, value));
                    updateUser(new ParamsBuilder().put("weight", value).build());
                }
                break;
            case R.id.tvAlbum:
                dismissAvatarSheet();
                ImageSelectorActivity.startEditTag(PersonalInformationActivity.this,
                        Integer.MIN_VALUE);
                break;
            case R.id.tvCamera:
                dismissAvatarSheet();
                ImageSelectorActivity.startAddTag(PersonalInformationActivity.this,
                        Integer.MIN_VALUE);
                break;
        }
    };

    @Override
    public void showUser(UserBean user) {
        this.user = user;
        Glide.with(context)
                .load(user.logo)
                .bitmapTransform(new Transformation[]{glideTransform})
                .into(avatarView);
        nicknameView.setText(user.nickname);
        introductionView.setText(user.signature);
        // An unset sex shows as blank instead of a gender string.
        if (user.sex == null) {
            sexView.setText("");
        } else {
            sexView.setText(AppUtils.getGenderStringRes(user.sex));
        }
        heightView.setText(getString(R.string.format_height, user.height));
        weightView.setText(getString(R.string.format_weight, user.weight));

        // A birthday of 0 means unset: calendar keeps the current time and the text stays as it
        // is. The server value is in seconds, so 1,000,000 becomes 1,000,000,000 ms.
        if (user.birthday != 0L) {
            calendar.setTimeInMillis(user.birthday * 1000L);
            updateBirthdayText();
        }
    }

    @Override
    public void showTags(List<TagBean> tags) {
        this.tags = tags;
        tagsBuilder.delete(0, tagsBuilder.length());
        if (tags == null || tags.isEmpty()) {
            personalTagView.setText("");

        } else {
            for (TagBean tag : tags) {
                tagsBuilder.append(tag.name).append("，");
            }
            // Drops the trailing full-width comma, so tags "a" and "b" give "a，b，" and then "a，b".
            tagsBuilder.deleteCharAt(tagsBuilder.length() - 1);
            personalTagView.setText(tagsBuilder.toString());
        }
    }

    private DatePickerDialog.OnDateSetListener dateSetListener = (DatePicker view, int year, int monthOfYear, int dayOfMonth) -> {
        // calendar.set changes only the year, month and day. The time of day stays from the
        // earlier value, so the saved seconds include it.
        calendar.set(year, monthOfYear, dayOfMonth);
        updateBirthdayText();
        saveBirthday();
        datePicker.dismiss();
    };

    private void updateBirthdayText() {
        // The format uses the default locale and time zone, the same as calendar.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        birthdayView.setText(format.format(calendar.getTime()));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case 1001:
            case 1002:
                // Results 1001 and 1002 carry an image file path in "path". It is made circular
                // into a new file, and that file is uploaded; the uploader is created on first use
                // and then reused.
                String image = data.getStringExtra("path");
                String avatarPath = BitmapUtils.makeCircleImage(context, image);
                if (uploader == null) {
                    uploader = new OssUploader(iRetrofit, uploadCallback);
                }
                uploader.uploadImage(avatarPath);
                break;
            case 10002:
                // Both the nickname and signature editors return their text under the "name" key.
                user.nickname = data.getStringExtra("name");
                nicknameView.setText(user.nickname);
                break;
            case 10003:
                user.signature = data.getStringExtra("name");
                introductionView.setText(user.signature);
                break;
            case 10004:
                String tagJson = data.getStringExtra("tag_json");
                // The tags list is reused and created if it is missing. The parsed JSON replaces
                // its contents, and showTags rebuilds the displayed line.
                if (tags == null) {
                    tags = new ArrayList<>();
                }
                tags.clear();
                tags.addAll(new Gson().fromJson(tagJson, new TypeToken<List<TagBean>>() {
                }.getType()));
                showTags(tags);
                break;
        }
    }

    private OssUploader.UploadCallback uploadCallback = new OssUploader.UploadCallback() {
        @Override
        public void onSuccess(String logoUrl) {
            // The new URL is stored locally and sent to the server, then the avatar view reloads
            // it with the same circular transformation.
            user.logo = logoUrl;
            updateUser(new ParamsBuilder().put("logo", logoUrl).build());
            Glide.with(context).load(logoUrl).bitmapTransform(new Transformation[]{glideTransform}).into(avatarView);
            toast(getString(R.string.success_avatar_set));
        }

        @Override
        public void onError(Throwable e) {
            toast(getString(R.string.failure_avatar_set));
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        backClickListener.call(null);
    }

    private void showDatePicker() {
        // The dialog is created once, starting from calendar at that moment. Later openings reuse
        // it, so it shows its own last selection and does not read calendar again.
        if (datePicker == null) {
            datePicker = new DatePickerDialog(this, dateSetListener,
                    calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));
        }
        datePicker.show();
    }

    private void saveBirthday() {
        // Converts milliseconds back to the seconds that showUser reads.
        long birthdaySeconds = calendar.getTimeInMillis() / 1000L;
        updateUser(new ParamsBuilder().put("birthday", birthdaySeconds).build());
    }

    /**
     * onNext is empty, so the server's flag is ignored, and the value already shown stays even if
     * the server rejected it.
     */
    private void updateUser(RequestBody body) {
        Subscription subscription = iRetrofit.getRetrofit().create(AccountApi.class)
                .setUserByNative(body)
                .compose(RxHelper.resultTransformer())
                .subscribe(new ApiSubscriber<FlagResult>() {
                    @Override
                    public void onNext(FlagResult flagResult) {

                    }
                });
        compositeSubscription.add(subscription);
    }

    private void showPicker(int type) {
        pickerType = type;
        // The sheet, the picker and the Cancel/Sure bindings are built once and shared by all
        // three picker types.
        if (pickerSheet == null) {
            pickerSheet = new BottomSheetDialog(context);
            pickerSheet.setCanceledOnTouchOutside(true);
            pickerSheet.setCancelable(true);
            View view = getLayoutInflater().inflate(R.layout.single_picker_bottom_sheet_layout, null);
            numberPicker = (NumberPicker) view.findViewById(R.id.numberPicker);
            numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            try {
                // Reads NumberPicker's private mInputText field by reflection and removes its
                // input filters. If the field is missing or not accessible, the exception is only
                // printed and the filters stay.
                Field field = NumberPicker.class.getDeclaredField("mInputText");
                field.setAccessible(true);
                EditText editText = (EditText) field.get(numberPicker);
                editText.setFilters(new InputFilter[0]);
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            pickerSheet.setContentView(view);

            compositeSubscription.add(RxHelper.throttleClick(view.findViewById(R.id.tvCancel), itemClickListener));
            compositeSubscription.add(RxHelper.throttleClick(view.findViewById(R.id.tvSure), itemClickListener));
        }

        // The picker is shared, so each type replaces the formatter, the range and the starting
        // value before the sheet is shown.
        if (type == 101) {
            numberPicker.setFormatter(null);
            numberPicker.setFormatter(value -> {
                if (value == 1) {
                    return getString(R.string.man);
                } else if (value == 2) {
                    return getString(R.string.woman);
                }
                return String.valueOf(value);
            });
            numberPicker.invalidate();
            // 1 and 2 are the only values, shown as man and woman; an unset sex starts at 1.
            numberPicker.setMinValue(1);
            numberPicker.setMaxValue(2);
            if (user.sex == null) {
                numberPicker.setValue(1);
            } else {
                numberPicker.setValue(user.sex);
            }

        } else if (type == 102) {
            numberPicker.setFormatter(null);
            numberPicker.setFormatter(value -> getString(R.string.format_body_height, value));
            numberPicker.invalidate();
            numberPicker.setMinValue(150);
            numberPicker.setMaxValue(220);
            // A height of 0 means unset, so the picker starts at 165 within 150 to 220.
            if (user.height == 0) {
                numberPicker.setValue(165);
            } else {
                numberPicker.setValue(user.height);
            }

        } else if (type == 103) {
            numberPicker.setFormatter(null);
            numberPicker.setFormatter(value -> getString(R.string.format_weight, value));
            numberPicker.invalidate();
            numberPicker.setMinValue(40);
            numberPicker.setMaxValue(100);
            // A weight of 0 means unset, so the picker starts at 45 within 40 to 100.
            if (user.weight == 0) {
                numberPicker.setValue(45);
            } else {
                numberPicker.setValue(user.weight);
            }
        }

        pickerSheet.show();
    }

    private void dismissPicker() {
        pickerSheet.dismiss();
    }

    private void showAvatarSheet() {
        // Built on first use only; the Album and Camera buttons route through itemClickListener,
        // which dismisses this sheet before opening ImageSelectorActivity.
        if (avatarSheet == null) {
            avatarSheet = new BottomSheetDialog(context);
            avatarSheet.setCanceledOnTouchOutside(true);
            avatarSheet.setCancelable(true);
            View view = getLayoutInflater().inflate(R.layout.avatar_bottom_sheet_layout, null);
            avatarSheet.setContentView(view);

            compositeSubscription.add(RxHelper.throttleClick(view.findViewById(R.id.tvAlbum),
                    itemClickListener));
            compositeSubscription.add(RxHelper.throttleClick(view.findViewById(R.id.tvCamera),
                    itemClickListener));
        }
        avatarSheet.show();
    }

    private void dismissAvatarSheet() {
        avatarSheet.dismiss();
    }
}
