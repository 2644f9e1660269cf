package cn.hz.ycqy.wonder.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import cn.hz.ycqy.wonder.R;
import cn.hz.ycqy.wonder.adapter.CategoryAdapter;
import cn.hz.ycqy.wonder.http.RxHelper;

import rx.functions.Action1;

/**
 * 图片分类选择
 */
public class ImageClassifySelectActivity extends BaseActivity {

    private Toolbar toolbar;
    private RecyclerView recyclerView;

    private CategoryAdapter adapter;

    /**
     * The category names are passed to CategoryAdapter as a String array under "data". The result
     * is RESULT_OK with the chosen "name", or RESULT_CANCELED.
     */
    public static void start(Activity activity, int requestCode, String[] category) {
        Intent intent = new Intent(activity, ImageClassifySelectActivity.class);
        intent.putExtra("data",category);
        activity.startActivityForResult(intent, requestCode);
        activity.overridePendingTransition(R.anim.slide_in_from_right,R.anim.scale_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_classify_select);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        recyclerView = (RecyclerView) findViewById(R.id.classifyRecyclerView);

        setSupportActionBar(toolbar);

        compositeSubscription.add(RxHelper.throttleClickWithCode(toolbar, 1, backAction));

        // Expects the "data" extra from start(). Without it, getStringArrayExtra returns null.
        adapter = new CategoryAdapter(getApplicationContext(), getIntent().getStringArrayExtra("data"), itemClickListener);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    private Action1<View> backAction = (View view) -> {
        setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(R.anim.scale_in, R.anim.slide_out_to_right);
    };

    private View.OnClickListener itemClickListener = (View view) -> {
        // Relies on the adapter tagging each item view with its name String.
        String name = (String) view.getTag();
        Intent data = new Intent();
        data.putExtra("name", name);
        setResult(RESULT_OK, data);

        finish();
        overridePendingTransition(R.anim.scale_in, R.anim.slide_out_to_right);
    };

    @Override
    public void onBackPressed() {
        // Does not call super, because backAction already sets RESULT_CANCELED, finishes and plays
        // the exit animation.
        backAction.call(null);
    }
}
