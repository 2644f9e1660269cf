package cn.hz.ycqy.wonder.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import cn.hz.ycqy.wonder.R;
import cn.hz.ycqy.wonder.adapter.BrandAdapter;
import cn.hz.ycqy.wonder.bean.BrandBean;
import cn.hz.ycqy.wonder.http.RxHelper;
import cn.hz.ycqy.wonder.presenter2.BrandContract;
import cn.hz.ycqy.wonder.presenter2.BrandPresenter;

import java.util.List;

import rx.functions.Action1;

/**
 * Lets the user pick one brand for the caller of start(). Picking one returns RESULT_OK with "ID"
 * and "name" extras. Leaving by the toolbar or back key returns RESULT_CANCELED with no data.
 */
public class BrandSelectActivity extends BaseActivity implements BrandContract.BrandView {

    private Toolbar toolbar;
    private RecyclerView recyclerView;

    private BrandAdapter adapter;

    private BrandContract.BrandPresenterBase presenter;

    /**
     * Must be started for a result, because the chosen brand only comes back through
     * onActivityResult of the given activity with this requestCode.
     */
    public static void start(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, BrandSelectActivity.class);
        activity.startActivityForResult(intent, requestCode);
        activity.overridePendingTransition(R.anim.slide_in_from_right,R.anim.scale_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_brand_select);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        recyclerView = (RecyclerView) findViewById(R.id.classifyRecyclerView);

        setSupportActionBar(toolbar);

        compositeSubscription.add(RxHelper.throttleClickWithCode(toolbar, 1, finishAction));

        adapter = new BrandAdapter(getApplicationContext(), itemClickListener);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Created last so that showBrands always finds the adapter already attached.
        presenter = new BrandPresenter(this, iRetrofit);
        presenter.onCreate();
    }

    private Action1<View> finishAction = (View view) -> {
        setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(R.anim.scale_in, R.anim.slide_out_to_right);
    };

    private View.OnClickListener itemClickListener = (View view) -> {
        // Relies on the adapter setting each item view's tag to its BrandBean.
        BrandBean brandBean = (BrandBean) view.getTag();
        Intent data = new Intent();
        data.putExtra("ID", brandBean.id);
        data.putExtra("name", brandBean.name);
        setResult(RESULT_OK, data);

        finish();
        overridePendingTransition(R.anim.scale_in, R.anim.slide_out_to_right);
    };

    @Override
    public void onBackPressed() {
        // Does not call super, because finishAction already sets the cancel result, finishes and
        // plays the exit animation. The view argument is not used, so null is passed.
        finishAction.call(null);
    }

    @Override
    public void showBrands(List<BrandBean> brandBeanList) {
        adapter.setBrands(brandBeanList);
    }
}
