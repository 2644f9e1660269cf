package cn.hz.ycqy.wonder.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.hz.ycqy.wonder.R;
import cn.hz.ycqy.wonder.bean.ImageTagInfo;
import cn.hz.ycqy.wonder.http.RxHelper;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import rx.functions.Action1;

// 优惠详情
public class DiscountActivity extends BaseActivity {

    private Toolbar toolbar;
    private ImageView imageView;
    private TextView emptyText;
    private TextView currentPriceText;
    private TextView originPriceText;

    private ImageTagInfo info;

    /**
     * The info travels as a JSON string under "data" and is parsed back with Gson in onCreate, so
     * ImageTagInfo fields must survive a Gson round trip.
     */
    public static void start(Activity activity, ImageTagInfo info) {
        Intent startIntent = new Intent(activity, DiscountActivity.class);
        startIntent.putExtra("data", new Gson().toJson(info));
        activity.startActivity(startIntent);
        activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.scale_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discount);

        // Expects the "data" extra written by start(). info is used below without a null check.
        info = new Gson().fromJson(getIntent().getStringExtra("data"), ImageTagInfo.class);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        imageView = (ImageView) findViewById(R.id.ivImage);
        emptyText = (TextView) findViewById(R.id.tvImageEmpty);
        currentPriceText = (TextView) findViewById(R.id.tvCurrentPrice);
        originPriceText = (TextView) findViewById(R.id.tvOriginPrice);

        // Needs toolbar to be assigned above, because this binds the toolbar click to backAction.
        bindActions();

        // Only the first receipt is shown. A null or empty list shows the empty text instead of
        // the image.
        if (info.receipts == null || info.receipts.isEmpty()) {
            imageView.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
            Glide.with(context)
                    .load(info.receipts.get(0))
                    .into(imageView);
        }

        // The price strings go through Html.fromHtml, so markup in the format resources is
        // rendered.
        currentPriceText.setText(Html.fromHtml(getString(R.string.format_current_price, info.currentPrice)));
        // A null originalPrice shows a fixed absent-price text with strike-through. A present
        // price is shown without the strike flag.
        if (info.originalPrice == null) {
            originPriceText.setText(Html.fromHtml(getString(R.string.absent_origin_price)));
            originPriceText.setPaintFlags(originPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            originPriceText.setText(Html.fromHtml(getString(R.string.format_origin_price, info.originalPrice)));
        }
    }

    private void bindActions() {
        compositeSubscription.add(RxHelper.throttleClickWithCode(toolbar, 1, backAction));
    }

    private Action1<View> backAction = (View view) -> {
        finish();
        overridePendingTransition(R.anim.scale_in, R.anim.slide_out_to_right);
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        backAction.call(null);
    }
}
