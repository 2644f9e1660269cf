/*
 * Reads everything from the launching bundle: the image list as JSON, the start index, the like
 * state and the thumbnail geometry. onCreate builds the layout in code, picks the adapter by type
 * and hands it the listener fields below. Those fields are set when the activity is constructed,
 * so they exist before onCreate. The like button exists only for type 1, so a null likeView marks
 * the sale variant.
 */
package cn.hz.ycqy.wonder.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.hz.ycqy.wonder.R;
import cn.hz.ycqy.wonder.ViewClickCallback;
import cn.hz.ycqy.wonder.adapter.ImagePreviewAdapter;
import cn.hz.ycqy.wonder.adapter.SalePreviewAdapter;
import cn.hz.ycqy.wonder.bean.ImageBean;
import cn.hz.ycqy.wonder.bean.ImageTagInfo;
import cn.hz.ycqy.wonder.bean.OnSaleImageBean;
import cn.hz.ycqy.wonder.http.ApiSubscriber;
import cn.hz.ycqy.wonder.http.RxHelper;
import cn.hz.ycqy.wonder.http.api.SocialApi;
import cn.hz.ycqy.wonder.util.DisplayUtil;
import cn.hz.ycqy.wonder.view.ViewPagerFixed;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Full-screen pages of a post's images (type 1, with their tags and a like button) or of its
 * on-sale images (type 2, with prices). The first page grows out of the tapped thumbnail, whose
 * place the bundle describes. A tap closes the screen; when the like was changed, the result
 * carries the post's "Position".
 */
public class ImagePreviewActivity extends BaseActivity {
    private Bundle data;
    private boolean liked;
    private int likedCount;
    private TextView likeView;

    public static void launch(Activity activity, Bundle data) {
        Intent intent = new Intent(activity, ImagePreviewActivity.class);
        intent.putExtras(data);
        // Request 8888; MainActivity sends results with that code to its tabs. Zero transitions
        // leave the opening animation to enterCallback.
        activity.startActivityForResult(intent, 8888);
        activity.overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        data = getIntent().getExtras();
        int index = data.getInt("index");

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        ViewPagerFixed viewPager = new ViewPagerFixed(this);
        root.addView(viewPager, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        String json = data.getString("image_list_json");
        PagerAdapter adapter;
        // Any type other than 1 is read as a list of on-sale images.
        if (data.getInt("type") == 1) {
            List<ImageBean> images = new Gson().fromJson(json, new TypeToken<List<ImageBean>>() {
            }.getType());
            adapter = new ImagePreviewAdapter(context, images, index, enterCallback, closeListener, tagListener);

            liked = data.getBoolean("liked");
            likedCount = data.getInt("liked_count");
            likeView = new TextView(this);
            likeView.setTextColor(Color.WHITE);
            likeView.setCompoundDrawablePadding(DisplayUtil.dpToPx(this, 4));
            int padding = DisplayUtil.dpToPx(this, 16);
            likeView.setPadding(padding, padding, padding, padding);
            likeView.setOnClickListener(likeListener);
            showLike();
            root.addView(likeView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
        } else {
            List<OnSaleImageBean> sales = new Gson().fromJson(json, new TypeToken<List<OnSaleImageBean>>() {
            }.getType());
            adapter = new SalePreviewAdapter(context, sales, index, enterCallback, closeListener);
        }
        viewPager.setAdapter(adapter);
        // Opening on index matches the page that enterCallback animates from the cell at that
        // index.
        viewPager.setCurrentItem(index);
        setContentView(root);
    }

    private void showLike() {
        likeView.setCompoundDrawablesWithIntrinsicBounds(liked ? R.drawable.icon_favored : R.drawable.icon_favor_numbers, 0, 0, 0);
        likeView.setText(String.valueOf(likedCount));
    }

    /**
     * Flips the like here and on the server, as the list's like button does.
     */
    private View.OnClickListener likeListener = v -> {
        // The screen updates at once, before the server replies: liked false with 5 likes becomes
        // true with 6. The request sends the post's ID with the state from before the tap, and the
        // reply is ignored; its subscription ends with the screen.
        liked = !liked;
        likedCount += liked ? 1 : -1;
        showLike();
        compositeSubscription.add(iRetrofit.getRetrofit().create(SocialApi.class)
                .like(data.getString("ID"), !liked)
                .compose(RxHelper.resultTransformer())
                .subscribe(new ApiSubscriber<Object>() {
                    @Override
                    public void onNext(Object o) {
                    }
                }));
    };

    /**
     * Every close tap from the adapters goes through finish below, which adds the like result.
     */
    private View.OnClickListener closeListener = v -> finish();

    /**
     * Only discount tags are clickable; each carries its ImageTagInfo.
     */
    private View.OnClickListener tagListener = v -> DiscountActivity.start(this, (ImageTagInfo) v.getTag());

    /**
     * Grows the first page from the tapped thumbnail: the cell at "index" in a grid of
     * "column_count" columns of width x height cells, spaced by the margins, whose first cell is at
     * (x, y) in the window.
     */
    private ViewClickCallback enterCallback = view -> {
        // The scale ratios need the measured size; a view that is not yet laid out is left as it
        // is.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        int index = data.getInt("index");
        int columns = data.getInt("column_count", 1);
        int width = data.getInt("width");
        int height = data.getInt("height");
        // The cell is placed by row and column. With index 4, 3 columns, width 100, margin_right
        // 10 and x 20: left = 20 + 1 * 110 = 130. With height 100, margin_top 10 and y 50: top =
        // 50 + 1 * 110 = 160.
        int left = data.getInt("x") + index % columns * (width + data.getInt("margin_right"));
        int top = data.getInt("y") + index / columns * (height + data.getInt("margin_top"));
        int[] origin = new int[2];
        view.getLocationInWindow(origin);
        // The pivot sits at the top-left so that scaling and translating line up the view's corner
        // with the cell's corner before the view animates back over 300 ms.
        view.setPivotX(0);
        view.setPivotY(0);
        view.setScaleX(width * 1f / view.getWidth());
        view.setScaleY(height * 1f / view.getHeight());
        view.setTranslationX(left - origin[0]);
        view.setTranslationY(top - origin[1]);
        view.animate().scaleX(1).scaleY(1).translationX(0).translationY(0).setDuration(300).start();
    };

    @Override
    public void finish() {
        // A result is set only when the like differs from its starting state, so tapping twice
        // reports nothing. The sale variant never sets one.
        if (likeView != null && liked != data.getBoolean("liked")) {
            Intent result = new Intent();
            result.putExtra("Position", data.getInt("Position"));
            setResult(RESULT_OK, result);
        }
        super.finish();
    }

    @Override
    public void onFinish() {
        super.onFinish();
        // No exit animation, matching the zero transition used at launch.
        overridePendingTransition(0, 0);
    }
}
