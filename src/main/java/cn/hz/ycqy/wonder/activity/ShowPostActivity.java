/*
 * Previews an image from a local file path and lets the user choose one to three style tags loaded
 * from the server before posting. Taps toggle tags in selectedStyles. Every change re-renders the
 * whole flow layout, so each tag's look reflects the current selection and the three-tag cap.
 * Submitting hands the selected styles back to the caller as JSON, while backing out returns
 * RESULT_CANCELED with no data.
 */
package cn.hz.ycqy.wonder.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.hz.ycqy.wonder.R;
import cn.hz.ycqy.wonder.bean.ListResult;
import cn.hz.ycqy.wonder.bean.TagBean;
import cn.hz.ycqy.wonder.http.ApiSubscriber;
import cn.hz.ycqy.wonder.http.RxHelper;
import cn.hz.ycqy.wonder.http.api.SystemApi;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import rx.Subscription;

/**
 * 类说明: 显示发帖的内容.
 */
public class ShowPostActivity extends BaseActivity {
    private Toolbar toolbar;
    private TextView postButton;
    private ImageView imageView;
    private TagFlowLayout styleFlowLayout;
    /**
     * Local file path from the "path" extra; it is wrapped in a file Uri for Glide.
     */
    private String imagePath;
    private LayoutInflater inflater;
    private TagAdapter<TagBean> styleAdapter;
    private int selectedTextColor;
    private int blueColor;
    private int grayColor;
    /**
     * The list wrapped by styleAdapter; click positions index into it.
     */
    private List<TagBean> styles;

    /**
     * 启动显示发帖的内容.
     *
     * @param activity 请求标签界面的来源.
     * @param code     回传结果到源界面的请求码.
     * @param path     图片地址.
     */
    public static void start(Activity activity, int code, String path) {
        // path must name a local file, since onCreate builds a file Uri from it.
        Intent intent = new Intent(activity, ShowPostActivity.class);
        intent.putExtra("path", path);
        activity.startActivityForResult(intent, code);
        activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.scale_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_post);

        imagePath = getIntent().getStringExtra("path");
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        postButton = findViewById(R.id.tvPost);
        imageView = findViewById(R.id.ivImage);
        styleFlowLayout = findViewById(R.id.styleTagFlowLayout);
        styleFlowLayout.setOnTagClickListener(styleClickListener);

        // The layout's own selection cap matches the three-tag limit kept in selectedStyles.
        styleFlowLayout.setMaxSelectCount(3);

        Uri uri = Uri.fromFile(new File(imagePath));
        Glide.with(context).load(uri).into(imageView);
        inflater = getLayoutInflater();
        // Colours are resolved once here, so getView does not look them up for every tag.
        selectedTextColor = getResources().getColor(R.color.white);
        blueColor = getResources().getColor(R.color.blue);
        grayColor = getResources().getColor(R.color.text_gray);
        compositeSubscription.add(RxHelper.throttleClickWithCode(toolbar, 1, backAction));
        compositeSubscription.add(RxHelper.throttleClick(postButton, submitAction));
        loadStyles();
    }

    private void loadStyles() {
        Subscription subscription = iRetrofit.getRetrofit().create(SystemApi.class)//
                .getTags(3)//
                .compose(RxHelper.resultTransformer())//
                .subscribe(new ApiSubscriber<ListResult<TagBean>>() {
                    @Override
                    public void onNext(ListResult<TagBean> tagBeanListResult) {
                        showStyles(tagBeanListResult.content);
                    }
                });
        compositeSubscription.add(subscription);
    }

    /**
     * Replaces both the backing list and the adapter with what the server returned.
     */
    private void showStyles(List<TagBean> tagBeans) {
        styles = tagBeans;
        styleAdapter = new TagAdapter<TagBean>(tagBeans) {
            @Override
            public View getView(FlowLayout tagFlowLayout, int i, TagBean tagBean) {
                TextView view = (TextView) inflater.inflate(R.layout.classify_layout, tagFlowLayout, false);
                view.setText(tagBean.name);
                // Three looks: solid blue for selected tags, a gray outline for unselected tags
                // once three are chosen, and a blue outline otherwise. With two chosen, the rest
                // are outlined in blue; choosing a third turns them gray.
                if (selectedStyles.contains(tagBean)) {
                    view.setBackgroundResource(R.drawable.corner_solid_blue);
                    view.setTextColor(selectedTextColor);
                } else if (selectedStyles.size() >= 3) {
                    view.setBackgroundResource(R.drawable.corner_stroke_text_gray);
                    view.setTextColor(grayColor);
                } else {
                    view.setBackgroundResource(R.drawable.corner_stroke_blue);
                    view.setTextColor(blueColor);
                }
                return view;
            }
        };
        styleFlowLayout.setAdapter(styleAdapter);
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

    /**
     * Current choice, matched by TagBean equality; the click listener keeps it at no more than
     * three entries.
     */
    private List<TagBean> selectedStyles = new LinkedList<>();

    private TagFlowLayout.OnTagClickListener styleClickListener = new TagFlowLayout.OnTagClickListener() {
        @Override
        public boolean onTagClick(View view, int position, FlowLayout parent) {
            TagBean tag = styles.get(position);
            // Tapping a selected tag deselects it. Tapping an unselected one adds it, unless three
            // are already chosen; then the toast is shown and nothing is redrawn.
            if (selectedStyles.contains(tag)) {
                selectedStyles.remove(tag);
            } else {
                if (selectedStyles.size() >= 3) {
                    toast(getString(R.string.hint_style_count_limit_ceil));
                    return true;
                }
                selectedStyles.add(tag);
            }
            // Redraws every tag so that the gray state of the others follows the new count.
            styleAdapter.notifyDataChanged();
            return true;
        }
    };

    private rx.functions.Action1<View> submitAction = view -> {
        // At least one style is required before posting.
        if (selectedStyles.size() == 0) {
            toast(getString(R.string.hint_style_count_limit_floor));
        } else {
            Intent intent = new Intent();
            // The selection goes back as JSON under the "name" key; two chosen styles give a
            // two-element array.
            intent.putExtra("name", new Gson().toJson(selectedStyles));
            setResult(RESULT_OK, intent);
            finish();
            overridePendingTransition(R.anim.scale_out, R.anim.slide_out_to_right);
        }
    };
}
