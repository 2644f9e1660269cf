/*
 * Lets the user pick up to three personal tags by moving them between two flow layouts: a selected
 * list seeded from the JSON passed in, and an available list filled from the server. Tapping a tag
 * in either layout removes it from one backing list and appends it to the other, then refreshes
 * both adapters and the empty hint. Saving posts the ids of the selected tags. On success it hands
 * the selection back to the caller as JSON under the same "tag_json" key it arrived in. onCreate
 * builds the adapters before loadAllTags runs, because the response writes into allTags and
 * notifies allAdapter.
 */
package cn.hz.ycqy.wonder.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.hz.ycqy.wonder.R;
import cn.hz.ycqy.wonder.bean.FlagResult;
import cn.hz.ycqy.wonder.bean.ListResult;
import cn.hz.ycqy.wonder.bean.TagBean;
import cn.hz.ycqy.wonder.http.ApiSubscriber;
import cn.hz.ycqy.wonder.http.ParamsBuilder;
import cn.hz.ycqy.wonder.http.RxHelper;
import cn.hz.ycqy.wonder.http.api.SocialApi;
import cn.hz.ycqy.wonder.http.api.SystemApi;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;

import rx.Subscription;

/**
 * 类说明: 个人标签设置界面.
 */
public class PersonalTagSetActivity extends BaseActivity {
    private Toolbar toolbar;
    private TextView saveView;
    private TextView hintView;
    private TagFlowLayout selectedFlowLayout;
    private TagFlowLayout allFlowLayout;
    /**
     * Backing list of the selected layout; adapter positions index it directly, so each change to
     * it is followed by selectedAdapter.notifyDataChanged().
     */
    private List<TagBean> selectedTags;
    /**
     * Tags offered for selection: the server list minus whatever is already selected.
     */
    private List<TagBean> allTags;
    private TagAdapter<TagBean> selectedAdapter;
    private TagAdapter<TagBean> allAdapter;

    /**
     * 启动个人标签设置界面.
     *
     * @param activity 请求标签界面的来源.
     * @param json     已选中的的标签序列化结果.
     * @param code     回传结果到源界面的请求码.
     */
    public static void start(Activity activity, String json, int code) {
        // The caller receives the outcome in onActivityResult under the given request code; an
        // empty json leaves nothing selected at first.
        Intent intent = new Intent(activity, PersonalTagSetActivity.class);
        intent.putExtra("tag_json", json);
        activity.startActivityForResult(intent, code);
        activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.scale_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_tag_set);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        saveView = findViewById(R.id.tvSave);
        hintView = findViewById(R.id.tvTagSetHint);
        selectedFlowLayout = findViewById(R.id.tagFlowLayout);
        allFlowLayout = findViewById(R.id.allTagFlowLayout);
        allTags = new LinkedList<>();

        setupTagLists();
        bindActions();
        loadAllTags();
    }

    private void setupTagLists() {
        selectedTags = new LinkedList<>();
        Intent intent = getIntent();
        String json = intent.getStringExtra("tag_json");
        // A missing or empty extra leaves the selection empty; otherwise Gson rebuilds TagBean
        // objects from the JSON array, so a two-element array yields two selected tags.
        if (!TextUtils.isEmpty(json)) {
            selectedTags.addAll(new Gson().fromJson(json, new TypeToken<List<TagBean>>() {
            }.getType()));
        }
        // The hint is visible only while nothing is selected.
        updateHint();
        selectedAdapter = new TagAdapter<TagBean>(selectedTags) {
            @Override
            public View getView(FlowLayout parent, int position, TagBean tagBean) {
                View view = LayoutInflater.from(context).inflate(R.layout.personal_tag_item_layout, parent, false);
                TextView tvContent = view.findViewById(R.id.tvContent);
                tvContent.setText(tagBean.name);
                return view;
            }
        };
        selectedFlowLayout.setAdapter(selectedAdapter);
        selectedFlowLayout.setOnTagClickListener(selectedTagClickListener);

        // Reassigned here so that allTags is exactly the list this adapter wraps; loadAllTags
        // later adds to this same list.
        allTags = new LinkedList<>();
        allAdapter = new TagAdapter<TagBean>(allTags) {
            @Override
            public View getView(FlowLayout parent, int position, TagBean tagBean) {
                View view = LayoutInflater.from(context).inflate(R.layout.personal_tag_all_item_layout, parent, false);
                TextView tvContent = view.findViewById(R.id.tvContent);
                tvContent.setText(tagBean.name);
                return view;
            }
        };
        allFlowLayout.setAdapter(allAdapter);
        allFlowLayout.setOnTagClickListener(allTagClickListener);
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

    /**
     * Reports RESULT_CANCELED and sends no data back.
     */
    private rx.functions.Action1<View> backAction = view -> {
        setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(R.anim.scale_in, R.anim.slide_out_to_right);
    };

    private rx.functions.Action1<View> saveAction = new rx.functions.Action1<View>() {
        @Override
        public void call(View view) {
            // Only the ids are sent; for example, two selected tags with ids 4 and 9 become the
            // array [4,9] under the "tags" parameter.
            JSONArray tags = new JSONArray();
            for (TagBean tag : selectedTags) {
                tags.put(tag.id);
            }
            Subscription subscription = iRetrofit.getRetrofit().create(SocialApi.class)//
                    .setUserTags(new ParamsBuilder().put("tags", tags).build())//
                    .compose(RxHelper.resultTransformer())//
                    .subscribe(new ApiSubscriber<FlagResult>() {
                        @Override
                        public void onNext(FlagResult flagResult) {
                            // A reply that arrives but reports failure keeps the screen open, as a
                            // network failure does in onFailure, so the user can save again.
                            if (flagResult.success) {
                                toast(getString(R.string.success_personal_tag_set));
                                Intent intent = new Intent();
                                // Returns the full TagBean objects, not just ids, under the key
                                // the caller used to pass them in.
                                intent.putExtra("tag_json", new Gson().toJson(selectedTags));
                                setResult(RESULT_OK, intent);
                                finish();
                                overridePendingTransition(R.anim.scale_in, R.anim.slide_out_to_right);
                            } else {
                                toast(getString(R.string.failure_personal_tag_set));
                            }
                        }

                        @Override
                        public void onFailure(Throwable e) {
                            toast(getString(R.string.failure_personal_tag_set));
                        }
                    });
            compositeSubscription.add(subscription);
        }
    };

    private TagFlowLayout.OnTagClickListener allTagClickListener = new TagFlowLayout.OnTagClickListener() {
        @Override
        public boolean onTagClick(View view, int position, FlowLayout parent) {
            // Counting the selected adapter caps the selection at three: with three tags already
            // chosen, a tap here only shows the limit toast and moves nothing. The same holds if
            // more than three were passed in.
            if (selectedAdapter.getCount() >= 3) {
                toast(getString(R.string.hint_personal_tag_limit));
            } else {
                // allAdapter wraps allTags, so the tapped position is the list index.
                TagBean tag = allTags.remove(position);
                allAdapter.notifyDataChanged();
                selectedTags.add(tag);
                selectedAdapter.notifyDataChanged();
                updateHint();
            }
            return true;
        }
    };

    private TagFlowLayout.OnTagClickListener selectedTagClickListener = new TagFlowLayout.OnTagClickListener() {
        @Override
        public boolean onTagClick(View view, int position, FlowLayout parent) {
            // Deselecting has no limit; the tag is appended to the end of the available list
            // rather than returned to its former place.
            TagBean tag = selectedTags.remove(position);
            selectedAdapter.notifyDataChanged();
            allTags.add(tag);
            allAdapter.notifyDataChanged();
            updateHint();
            return true;
        }
    };

    private void updateHint() {
        if (selectedTags.isEmpty()) {
            hintView.setVisibility(View.VISIBLE);
        } else {
            hintView.setVisibility(View.GONE);
        }
    }

    private void loadAllTags() {
        Subscription subscription = iRetrofit.getRetrofit().create(SystemApi.class)//
                .getTags(2)//
                .compose(RxHelper.resultTransformer())//
                .subscribe(new ApiSubscriber<ListResult<TagBean>>() {
                    @Override
                    public void onNext(ListResult<TagBean> tagBeanListResult) {
                        allTags.addAll(tagBeanListResult.content);
                        // Drops tags that are already selected, so no tag shows in both layouts.
                        // This relies on TagBean equality, because the server objects and the ones
                        // parsed from the JSON are different instances.
                        allTags.removeAll(selectedTags);
                        allAdapter.notifyDataChanged();
                    }
                });
        compositeSubscription.add(subscription);
    }
}
