/*
 * Lets the user take or pick a photo, crops it to between 3:4 and 4:3, shows it at full container
 * width and places draggable tags on it that carry a brand, category, store and an optional
 * discount with prices and proof images. The ImagePicker reports the chosen path through
 * onPathReady. The image is laid out only after both that and the container's first layout have
 * happened, and only then are the clicks and the image touch listener bound. Tag data lives in the
 * presenter, which calls back onTagShown to open the sliding editor and onSubmitted to finish.
 * Each tag view carries its presenter index as its view tag and its anchor under R.id.centerX and
 * R.id.centerY. Brand, store, category and post steps run as child activities whose results arrive
 * by request code, and proof images are fetched by relaunching this same activity without a store
 * id, which returns a bare path.
 */
package cn.hz.ycqy.wonder.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.hz.ycqy.wonder.R;
import cn.hz.ycqy.wonder.bean.BrandBean;
import cn.hz.ycqy.wonder.bean.ImageTagInfo;
import cn.hz.ycqy.wonder.bean.StoreBean;
import cn.hz.ycqy.wonder.http.RxHelper;
import cn.hz.ycqy.wonder.presenter2.ImageTagContract;
import cn.hz.ycqy.wonder.presenter2.ImageTagPresenter;
import cn.hz.ycqy.wonder.util.FileUtils;
import cn.hz.ycqy.wonder.util.Logger;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import rx.functions.Action1;

/**
 * 调用此Activity时，需要提供商铺ID：
 * 1. 若商铺ID有效，不论是拍照还是从相册选择图片，都需要显示图片及标签
 * 2. 若商铺ID无效，不需要显示图片，拍照结束后返回图片路径，相册选择结束后返回图片路径，不做任何其他操作。
 */

public class ImageSelectorActivity extends BaseActivity implements ImagePicker.PathCallback, ImageTagContract.ImageTagView {

    private RelativeLayout tagContainer;
    private ImageView imageView;
    private View maskView;
    /**
     * Bottom editor panel, slid in by showEditLayout and out by hideEditLayout, which also hides
     * maskView behind it.
     */
    private View tagEditLayout;
    /**
     * brandText and positionText hold the chosen BrandBean and StoreBean as their view tag; the
     * confirm handler reads those tags, not the text.
     */
    private TextView brandText;
    private TextView brandSelectText;
    /**
     * categoryText holds the category only as text; an empty text means no category when a tag is
     * confirmed.
     */
    private TextView categoryText;
    private TextView categorySelectText;
    private TextView positionText;
    private TextView positionSelectText;
    private TextView cancelText;
    private TextView sureText;
    private TextView addHintText;
    private CheckBox discountCheckBox;
    private TextView currentPriceLabel;
    private EditText currentPriceEdit;
    private EditText originalPriceEdit;
    private View priceSettingLayout;
    /**
     * Shown together with priceSettingLayout only while the discount box is checked.
     */
    private View certificateLayout;
    private ImageView discountAddIcon;
    //证书路径列表
    private List<String> pathList;
    //图片在容器中的矩形范围
    private Rect imageRect;
    /**
     * Colours for the store-select button: gray while no brand is chosen, blue once one is.
     */
    private int grayColor;
    private int blueColor;

    /**
     * A tag anchor past this half-width puts the tag on the right half, where it grows leftwards.
     */
    private int screenHalfWidth;
    private int maxTextWidth;

    /**
     * Built on the first long press and reused; its delete button acts on whatever selectedTag is
     * when it is pressed.
     */
    private AlertDialog deleteDialog;

    //标记当前正在为优惠凭证选取图片
    private boolean awaitingPick;

    /**
     * Built on first use; its two choices relaunch this activity to fetch a proof image.
     */
    private BottomSheetDialog albumDialog;
    private TextView continueText;

    /**
     * Owns the tag list; this activity keeps only the views and the indices that key them.
     */
    private ImageTagContract.ImageTagPresenterBase tagPresenter;

    //标记触摸的方向是否为右（左右显示不同的背景）
    private Boolean tagOnRightSide = false;

    /**
     * Created once in onCreate; it calls back onPathReady and gets first look at non-proof
     * activity results.
     */
    private ImagePicker picker;
    //获取到的图片路径
    private String picturePath;
    //上次点击时间，防止连续点击
    private long lastTapTime = 0;

    //标签容器完成布局后置为true
    private boolean tagContainerReady = false;
    /**
     * Set in onPathReady; together with tagContainerReady it gates layoutImage, whichever of the
     * two arrives second.
     */
    private boolean pictureReady = false;

    private LayoutInflater inflater;
    //触摸点的坐标
    private float touchDownX;
    /**
     * Shared by both gesture listeners: the last down point in the touched view's coordinates. For
     * a new tag it is the image tap that opened the editor.
     */
    private float touchDownY;

    //选中的标签，被点击或移动的标签
    private View selectedTag;
    //当前选择的品牌
    private BrandBean selectedBrand;
    //传给分类选择界面的分类
    private String[] categories;

    //当前编辑的标签序号，为Integer.MIN_VALUE时表示添加标签
    private int currentTagIndex;

    //图片容器的手势探测器
    private GestureDetector imageGestureDetector;
    //标签的手势探测器
    private GestureDetector tagGestureDetector;

    private Toolbar toolbar;

    /**
     * Holds one item per proof image followed by the add button as the last child; item i matches
     * pathList entry i.
     */
    private LinearLayout discountContainer;

    /**
     * Integer.MIN_VALUE when the caller gave none; then the picked path is returned straight away.
     */
    private int storeId;
    /**
     * Cropped copy of the picked image, shown in imageView and written to disk in onSubmitted.
     */
    private Bitmap bitmap;
    //提交时是否覆盖原图片文件
    private boolean overwriteSource;

    /**
     * Camera flow: action and request code 1001 make onCreate call takePhoto, and the caller sees
     * the result under 1001.
     */
    public static void startAddTag(Activity activity, int storeId) {
        Intent intent = new Intent(activity, ImageSelectorActivity.class);
        intent.putExtra("storeId", storeId);
        intent.putExtra("action", 1001);
        activity.startActivityForResult(intent, 1001);
        activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.scale_out);
    }

    /**
     * Same as startAddTag but with 1002, which makes onCreate open the gallery instead.
     */
    public static void startEditTag(Activity activity, int storeId) {
        Intent intent = new Intent(activity, ImageSelectorActivity.class);
        intent.putExtra("storeId", storeId);
        intent.putExtra("action", 1002);
        activity.startActivityForResult(intent, 1002);
        activity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.scale_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_selector);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Example: a 1080 px wide screen at density 3 gives 540 here and 540 - 72 = 468 px as the
        // widest tag text.
        screenHalfWidth = dm.widthPixels / 2;
        //屏幕宽度的一半，再减掉24dp，为标签TextView的最大宽度
        maxTextWidth = (int) (screenHalfWidth - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, dm));

        Intent intent = getIntent();
        // A missing storeId reads as Integer.MIN_VALUE, the no-store case tested in onPathReady.
        storeId = intent.getIntExtra("storeId", Integer.MIN_VALUE);
        // Any action other than 1001 opens the gallery.
        int action = intent.getIntExtra("action", 1001);

        bindViews();

        setSupportActionBar(toolbar);

        // layoutImage needs the container's measured size, so it waits for this one-shot listener.
        tagContainer.getViewTreeObserver().addOnGlobalLayoutListener(tagContainerLayoutListener);

        inflater = LayoutInflater.from(getApplicationContext());
        imageGestureDetector = new GestureDetector(this, imageGestureListener);
        tagGestureDetector = new GestureDetector(this, tagGestureListener);

        // iRetrofit comes from BaseActivity; the presenter calls back onTagShown and onSubmitted
        // on this view.
        tagPresenter = new ImageTagPresenter(storeId, this, iRetrofit);

        blueColor = getResources().getColor(R.color.blue);
        grayColor = getResources().getColor(R.color.text_gray);

        if (picker == null) {
            picker = new ImagePicker(this, this, storeId == Integer.MIN_VALUE);
        }

        // The picker's results come back through onActivityResult, which passes them to
        // picker.handleActivityResult.
        if (action == 1001) {
            picker.takePhoto();
        } else {
            //选择相册应用
            picker.pickImage();
        }
    }

    /**
     * 绑定界面元素
     */
    private void bindViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        continueText = (TextView) findViewById(R.id.tvContinue);
        tagContainer = (RelativeLayout) findViewById(R.id.tagContainer);
        imageView = (ImageView) findViewById(R.id.ivImage);
        maskView = findViewById(R.id.maskView);

        tagEditLayout = findViewById(R.id.tagEditLayout);
        brandText = (TextView) findViewById(R.id.tvBrand);
        brandSelectText = (TextView) findViewById(R.id.tvBrandSelect);
        categoryText = (TextView) findViewById(R.id.tvCategory);
        categorySelectText = (TextView) findViewById(R.id.tvCategorySelect);
        positionText = (TextView) findViewById(R.id.tvPosition);
        positionSelectText = (TextView) findViewById(R.id.tvPositionSelect);
        cancelText = (TextView) findViewById(R.id.tvCancel);
        sureText = (TextView) findViewById(R.id.tvSure);
        addHintText = (TextView) findViewById(R.id.tvAddHint);
        discountCheckBox = (CheckBox) findViewById(R.id.cbDiscount);
        originalPriceEdit = (EditText) findViewById(R.id.edtOriginPrice);
        currentPriceLabel = (TextView) findViewById(R.id.tvCurrentPriceLabel);
        currentPriceEdit = (EditText) findViewById(R.id.edtCurrentPrice);
        priceSettingLayout = findViewById(R.id.priceSettingLayout);
        certificateLayout = findViewById(R.id.certificateLayout);
        discountContainer = (LinearLayout) findViewById(R.id.discountContainer);
        discountAddIcon = (ImageView) findViewById(R.id.ivDiscountAdd);

        // The label string is HTML and is rendered so its markup shows as styling.
        currentPriceLabel.setText(Html.fromHtml(getString(R.string.current_price_semicolon_color)));
        // Checking the box only toggles the price and proof sections; its value is read when the
        // tag is confirmed.
        discountCheckBox.setOnCheckedChangeListener(priceToggleListener);
    }

    /**
     * 调整图片大小
     */
    private void layoutImage() {
        // Called from both the container layout listener and onPathReady; only a call that finds
        // both flags set does the work.
        if (tagContainerReady && pictureReady) {
            //微调，使得窄图不大于3:4，宽图不大于4:3
            int rectWidth;
            int rectHeight;
            int offsetX = 0, offsetY = 0;
            float factor;

            // Decodes the full file; the crop below is cut from this bitmap.
            Bitmap source = BitmapFactory.decodeFile(picturePath);
            rectWidth = source.getWidth();
            rectHeight = source.getHeight();
            // Cross-multiplying compares width:height with 3:4 and 4:3 without division.
            if (rectWidth * 4 < rectHeight * 3) {
                //如果是窄图，但比3:4还窄
                //则宽度不变，高度裁剪为宽度的4/3
                factor = 4.0F / 3.0F;
                int croppedHeight = rectWidth * 4 / 3;
                // Example: 3000x4500 gives 12000 < 13500, so it is cropped to 3000x4000 with
                // offsetY (4500 - 4000) / 2 = 250, keeping the middle band.
                offsetY = (int) ((rectHeight - croppedHeight) * 0.5);
                rectHeight = croppedHeight;
            } else if (rectWidth * 3 > rectHeight * 4) {
                //如果是宽图，但比4:3更宽
                //则高度不变，宽度裁剪为高度的4/3
                factor = 3.0F / 4.0F;
                // Example: 4800x3000 gives 14400 > 12000, so the width becomes 4000 and offsetX
                // 400, cutting equal strips from both sides.
                int croppedWidth = rectHeight * 4 / 3;
                offsetX = (int) ((rectWidth - croppedWidth) * 0.5);
                rectWidth = croppedWidth;
            } else {
                // Within range nothing is cropped and the view takes the image's own
                // height-to-width ratio; 3000x3000 gives 1.0.
                factor = rectHeight * 1.0F / rectWidth;
            }

            // For an in-range image the offsets are 0 and this covers the whole source.
            bitmap = Bitmap.createBitmap(source, offsetX, offsetY, rectWidth, rectHeight, null, false);

            RelativeLayout.LayoutParams layoutParams =
                    (RelativeLayout.LayoutParams) imageView.getLayoutParams();
            // The image spans the container's full width; factor is height over width.
            layoutParams.width = tagContainer.getWidth();
            //按裁剪后的宽高比设置图片高度
            layoutParams.height = (int) (layoutParams.width * factor);

            //图片在容器中垂直居中，记录其矩形范围
            int margin = (int) ((tagContainer.getHeight() - layoutParams.height) * 0.5);
            // Example: a 1080x1600 container with factor 4/3 gives height 1440, margin 80 and
            // imageRect (0, 80, 1080, 1520); moveTag clamps tags to this rect.
            imageRect = new Rect(0, margin, layoutParams.width, margin + layoutParams.height);

            imageView.setLayoutParams(layoutParams);
            imageView.setImageBitmap(this.bitmap);

            // Binding here keeps taps and the continue button inactive until imageRect exists,
            // which moveTag and tagLayoutListener read.
            bindClicks();
        }
    }

    private void bindClicks() {
        // The toolbar goes through a coded throttle to backAction; all other views share
        // clickAction, which switches on view id.
        compositeSubscription.add(RxHelper.throttleClickWithCode(toolbar, 1, backAction));
        compositeSubscription.add(RxHelper.throttleClick(continueText, clickAction));
        compositeSubscription.add(RxHelper.throttleClick(maskView, clickAction));
        compositeSubscription.add(RxHelper.throttleClick(brandSelectText, clickAction));
        compositeSubscription.add(RxHelper.throttleClick(categorySelectText, clickAction));
        compositeSubscription.add(RxHelper.throttleClick(positionSelectText, clickAction));
        compositeSubscription.add(RxHelper.throttleClick(cancelText, clickAction));
        compositeSubscription.add(RxHelper.throttleClick(sureText, clickAction));
        compositeSubscription.add(RxHelper.throttleClick(discountAddIcon, clickAction));
        // Taps on the image go to imageGestureDetector, which opens the editor for a new tag.
        imageView.setOnTouchListener(imageTouchListener);
    }

    private View.OnTouchListener imageTouchListener = (v, event) -> imageGestureDetector.onTouchEvent(event);

    /**
     * 图片容器手势探测器，只处理单击事件
     */
    private GestureDetector.OnGestureListener imageGestureListener = new GestureDetector.OnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            // Stored in image coordinates; a new tag is placed here once it is laid out.
            touchDownX = e.getX();
            touchDownY = e.getY();
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            //防连续点击
            long time = System.currentTimeMillis();
            // Taps less than one second apart are dropped, so a quick double tap cannot open the
            // editor twice.
            if (time - lastTapTime < 1000) {
                return false;
            }
            lastTapTime = time;
            // Integer.MIN_VALUE asks the presenter for a blank tag; it answers through onTagShown.
            tagPresenter.showTag(Integer.MIN_VALUE);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    };

    /**
     * 标签容器layout监听，布局完成后显示图片
     */
    private ViewTreeObserver.OnGlobalLayoutListener tagContainerLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Removed first so the image is laid out only once even if the container lays out
            // again.
            tagContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            tagContainerReady = true;
            layoutImage();
        }
    };

    /**
     * 标签编辑容器layout监听
     */
    private ViewTreeObserver.OnGlobalLayoutListener editLayoutListener
            = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Waits for a layout pass so getHeight is real before showEditLayout starts the slide.
            tagEditLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            showEditLayout();
        }
    };

    /**
     * 标签layout监听
     */
    private ViewTreeObserver.OnGlobalLayoutListener tagLayoutListener
            = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Removed at once, so the later layout triggered by requestLayout in moveTag does not
            // place the tag again.
            selectedTag.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            //标签的中心点坐标保存在tag中，getX/Y是标签左上角的坐标
            Object centerX = selectedTag.getTag(R.id.centerX);
            Object centerY = selectedTag.getTag(R.id.centerY);
            // An edited tag is placed again at its stored anchor after its text may have changed
            // its size; a new tag has no anchor yet.
            if (centerX != null && centerY != null) {
                moveTag(selectedTag,
                        (float) centerX,
                        (float) centerY);
            } else {
                //触摸点坐标是相对图片的，加上图片顶部的偏移得到容器中的坐标
                moveTag(selectedTag, touchDownX,
                        touchDownY + imageRect.top);
            }
        }
    };

    /**
     * 点击事件处理器
     */
    private Action1<View> clickAction = v -> {
        // tvAlbum and tvCamera belong to the album bottom sheet, which shares this handler.
        switch (v.getId()) {
            case R.id.ivDiscountAdd:
                showAlbumDialog();
                break;
            case R.id.maskView:
            case R.id.tvCancel:
                hideEditLayout();
                break;
            case R.id.tvSure:
                //确定
                ImageTagInfo info = tagPresenter.getTag(currentTagIndex);
                if (info == null) {
                    info = new ImageTagInfo();
                }

                info.discount = discountCheckBox.isChecked();

                //品牌、分类、门店、优惠至少填一个
                int fillItem = 0;
                // Each filled field counts once, and a discount counts too, so a tag with only a
                // discount is accepted.
                Object brandVal = brandText.getTag();
                if (brandVal instanceof BrandBean) {
                    info.brand = (BrandBean) brandVal;
                    fillItem++;
                } else {
                    info.brand = null;
                }

                String category = categoryText.getText().toString();
                if (!TextUtils.isEmpty(category)) {
                    info.classification = category;
                    fillItem++;
                } else {
                    info.classification = null;
                }

                //取门店
                Object positionVal = positionText.getTag();
                if (positionVal instanceof StoreBean) {
                    info.store = (StoreBean) positionVal;
                    fillItem++;
                } else {
                    info.store = null;
                }

                // A discount needs a current price; an empty one shows a toast and leaves the
                // editor open without adding or updating the tag view.
                if (info.discount) {
                    fillItem++;
                    String priceStr = currentPriceEdit.getText().toString();
                    if (TextUtils.isEmpty(priceStr)) {
                        toast("现价不能为空");
                        break;
                    }
                    info.currentPrice = Double.parseDouble(priceStr);

                    priceStr = originalPriceEdit.getText().toString();
                    if (!TextUtils.isEmpty(priceStr)) {
                        info.originalPrice = Double.parseDouble(priceStr);
                    }
                    // Stores the editor's copy made in onTagShown, or the list created by
                    // showAlbumDialog.
                    info.pathList = pathList;
                } else {
                    // Clearing these lets a tag that loses its discount drop old prices and
                    // images.
                    info.currentPrice = null;
                    info.originalPrice = null;
                    info.pathList = null;
                }

                if (fillItem == 0) {
                    toast("内容不能为空");
                    break;
                }

                hideEditLayout();

                // For a new tag the presenter assigns the index, which is kept in currentTagIndex
                // and set as the view's tag.
                if (currentTagIndex == Integer.MIN_VALUE) {
                    currentTagIndex = tagPresenter.addTag(info);
                    addTagView(currentTagIndex, info);
                } else {
                    updateTagView(currentTagIndex, info);
                }
                break;
            case R.id.tvBrandSelect:
                // Request codes 10001 to 10004 come back in onActivityResult as brand, store,
                // category and post.
                BrandSelectActivity.start(this, 10001);
                break;
            case R.id.tvCategorySelect:
                ImageClassifySelectActivity.start(this, 10003, categories);
                break;
            case R.id.tvPositionSelect:
                //要显示品牌对应的门店
                StoreSelectActivity.start(this, selectedBrand.id, 10002);
                break;
            case R.id.tvContinue:
                // Hands the image path on; its result under 10004 carries a name that starts the
                // upload.
                ShowPostActivity.start(this, 10004, picturePath);
                break;
            case R.id.tvAlbum:
                // Marks the next result as a proof image, so onActivityResult adds it to pathList
                // instead of passing it to the picker.
                awaitingPick = true;
                dismissAlbumDialog();
                // Relaunches this activity without a store id, so it returns only a path: gallery
                // (1002) here, camera (1001) below.
                startEditTag(this, Integer.MIN_VALUE);
                break;
            case R.id.tvCamera:
                awaitingPick = true;
                dismissAlbumDialog();
                startAddTag(this, Integer.MIN_VALUE);
                break;
        }
    };

    private Action1<View> backAction = v -> onBackPressed();

    private void showEditLayout() {
        //页面一开始是隐藏在下面的，所以位移高度应该是view的高度
        tagEditLayout.setTranslationY(tagEditLayout.getHeight());

        // Starts off-screen by its own height, then slides up over 400 ms.
        ViewPropertyAnimator animator = tagEditLayout.animate();
        animator.translationY(0);
        animator.setDuration(400);

        animator.start();
    }

    private void hideEditLayout() {
        //隐藏软键盘
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard the price fields may have left open.
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }

        ViewPropertyAnimator animator = tagEditLayout.animate();
        animator.translationY(tagEditLayout.getHeight());
        animator.setDuration(400);
        // Views are hidden only after the slide ends so the panel stays visible while moving; the
        // hint returns only when no tags remain.
        animator.withEndAction(() -> {
            maskView.setVisibility(View.GONE);
            tagEditLayout.setVisibility(View.GONE);
            if (tagPresenter.isTagListEmpty()) {
                addHintText.setVisibility(View.VISIBLE);
            }
        });

        animator.start();
    }

    /**
     * 添加标签
     *
     * @param index tag在列表中的序号
     */
    private void addTagView(int index, ImageTagInfo info) {
        // A null side makes moveTag place the new tag without the edge shift it uses when a tag
        // crosses the middle.
        tagOnRightSide = null;
        // Inflated without a parent, so it gets default layout params when added to the container.
        selectedTag = inflater.inflate(R.layout.image_tag_layout_double, null);
        // The side follows the touch point, the same test moveTag applies to its anchor.
        fillTagView(selectedTag, info, touchDownX > screenHalfWidth);
        // The presenter index is the view tag, which updateTagView and the gesture handlers look
        // up or read.
        selectedTag.setTag(index);
        tagContainer.addView(selectedTag);
        selectedTag.setOnTouchListener(tagTouchListener);
        // The first placement waits for layout because moveTag needs the tag's width and height.
        selectedTag.getViewTreeObserver().addOnGlobalLayoutListener(tagLayoutListener);
    }

    /**
     * 标签触摸监听，记录被触摸的标签
     */
    private View.OnTouchListener tagTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Records which tag is touched before the detector runs, since the shared
            // tagGestureListener acts on selectedTag.
            selectedTag = v;
            return tagGestureDetector.onTouchEvent(event);
        }
    };

    /**
     * Sets text, visibility and side-specific backgrounds: one bubble for the brand (with
     * category) or the category alone, a second bubble for the store, and an icon marking a
     * discount. A store is shown only when a brand exists; with neither brand nor category both
     * texts are hidden.
     */
    private void fillTagView(View tag, ImageTagInfo info, boolean onRight) {
        //找出控件
        ImageView icon = (ImageView) tag.findViewById(R.id.ivIcon);
        TextView first = (TextView) tag.findViewById(R.id.tvFirst);
        first.setMaxWidth(maxTextWidth);
        TextView second = (TextView) tag.findViewById(R.id.tvSecond);
        second.setMaxWidth(maxTextWidth);

        if (info.brand == null) {
            //没有品牌信息，只填分类信息
            if (TextUtils.isEmpty(info.classificationAsString())) {
                //品牌和分类都没填
                first.setVisibility(View.GONE);
                second.setVisibility(View.GONE);
            } else {
                first.setVisibility(View.VISIBLE);
                second.setVisibility(View.GONE);
                if (onRight) {
                    first.setBackgroundResource(R.drawable.tag_only_rtl);
                } else {
                    first.setBackgroundResource(R.drawable.tag_only);
                }

                first.setText(info.classificationAsString());
            }
        } else {
            //有品牌信息
            first.setVisibility(View.VISIBLE);
            setTagText(info, first);
            if (info.store == null) {
                if (onRight) {
                    first.setBackgroundResource(R.drawable.tag_only_rtl);
                } else {
                    first.setBackgroundResource(R.drawable.tag_only);
                }
                second.setVisibility(View.GONE);
            } else {
                if (onRight) {
                    //左右方向不同，需要替换背景
                    first.setBackgroundResource(R.drawable.tag_double_top_rtl);
                    second.setBackgroundResource(R.drawable.tag_double_bottom_rtl);
                } else {
                    first.setBackgroundResource(R.drawable.tag_double_top);
                    second.setBackgroundResource(R.drawable.tag_double_bottom);
                }
                second.setVisibility(View.VISIBLE);
                second.setText(info.store.name);
            }
        }

        if (info.discount) {
            icon.setImageResource(R.drawable.tag_discount);
        } else {
            icon.setImageResource(R.drawable.icon_point);
        }
    }

    private void setTagText(ImageTagInfo info, TextView first) {
        // The brand name comes first and a non-null category is appended after a tab, so both
        // share one line.
        String text = info.brand.name;
        String category = info.classificationAsString();
        if (category != null) {
            text = text + "\t" + category;
        }

        first.setText(text);
    }

    private void updateTagView(int tagIndex, ImageTagInfo info) {
        // Finds the view by its index tag; it is then refilled and placed again after layout at
        // its stored anchor.
        selectedTag = tagContainer.findViewWithTag(tagIndex);
        // The side comes from the stored anchor, not from the current touch.
        fillTagView(selectedTag, info, (float) selectedTag.getTag(R.id.centerX) > screenHalfWidth);
        selectedTag.getViewTreeObserver().addOnGlobalLayoutListener(tagLayoutListener);
    }

    /**
     * 移动标签到指定位置，并限制在图片范围内
     *
     * @param centerX 在container中的中心点坐标
     */
    private void moveTag(View tag, float centerX, float centerY) {
        // The anchor is clamped to the image's left and right edges, and vertically so the whole
        // tag height stays inside.
        int width = tag.getWidth();
        //标签高度的一半
        float halfHeight = tag.getHeight() * 0.5F;

        //越过图片边界
        if (centerX > imageRect.right) {
            centerX = imageRect.right;
        }

        if (centerX < imageRect.left) {
            centerX = imageRect.left;
        }

        // Example with imageRect top 80, bottom 1520 and a 60 px tag: centerY stays between 110
        // and 1490, so y ranges from 80 to 1460.
        if (centerY > imageRect.bottom - halfHeight) {
            centerY = imageRect.bottom - halfHeight;
        }

        if (centerY < imageRect.top + halfHeight) {
            centerY = imageRect.top + halfHeight;
        }

        float y = centerY - halfHeight;
        float x;

        // The side switch keeps the tag from jumping: on the left half the anchor is the tag's
        // left edge, on the right half it is the right edge. Crossing from left to right adds the
        // width to the anchor, so x = centerX - width equals the old left edge. Crossing back
        // subtracts it. A tag already placed takes its side from its own stored anchor. A null
        // side, set for a freshly added tag, skips the shift.
        Object lastX = tag.getTag(R.id.centerX);
        // lastX is null only before a tag's first placement, when the side set by addTagView is
        // kept.
        if (lastX != null) {
            tagOnRightSide = (float) lastX > screenHalfWidth;
        }
        if (centerX > screenHalfWidth) {
            //标签在右半边时向左展开，x坐标为centerX减去标签宽度
            if (tagOnRightSide != null && !tagOnRightSide) {
                centerX += width;
            }
            x = centerX - width;
            tagOnRightSide = true;

            // Moving to the right half mirrors the tag's child order and swaps the backgrounds to
            // their right-side forms; requestLayout applies the change.
            if (tag.getLayoutDirection() == LinearLayout.LAYOUT_DIRECTION_LTR) {
                tag.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_RTL);

                View first = tag.findViewById(R.id.tvFirst);
                View second = tag.findViewById(R.id.tvSecond);
                if (first.getVisibility() == View.VISIBLE && second.getVisibility() == View.GONE) {
                    first.setBackgroundResource(R.drawable.tag_only_rtl);
                } else if (second.getVisibility() == View.VISIBLE) {
                    first.setBackgroundResource(R.drawable.tag_double_top_rtl);
                    second.setBackgroundResource(R.drawable.tag_double_bottom_rtl);
                }
                tag.requestLayout();
            }
        } else {
            //标签在左半边时向右展开，x坐标即为centerX
            if (tagOnRightSide != null && tagOnRightSide) {
                centerX -= width;
            }
            x = centerX;
            tagOnRightSide = false;

            // Mirror of the branch above for a tag moving back to the left half.
            if (tag.getLayoutDirection() == LinearLayout.LAYOUT_DIRECTION_RTL) {
                tag.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_LTR);

                View first = tag.findViewById(R.id.tvFirst);
                View second = tag.findViewById(R.id.tvSecond);
                if (first.getVisibility() == View.VISIBLE && second.getVisibility() == View.GONE) {
                    first.setBackgroundResource(R.drawable.tag_only);
                } else if (second.getVisibility() == View.VISIBLE) {
                    first.setBackgroundResource(R.drawable.tag_double_top);
                    second.setBackgroundResource(R.drawable.tag_double_bottom);
                }
                tag.requestLayout();
            }
        }

        // The stored anchor is what drags and updateTagView start from next time.
        tag.setTag(R.id.centerX, centerX);
        tag.setTag(R.id.centerY, centerY);

        tag.setX(x);
        tag.setY(y);

        // The presenter gets the anchor relative to the image's top-left corner, plus the image's
        // width and height.
        tagPresenter.updateTagPosition((Integer) tag.getTag(), centerX, centerY - imageRect.top,
                imageRect.width(), imageRect.height());
    }

    /**
     * 标签手势探测器，处理单击、拖动和长按事件
     */
    private GestureDetector.OnGestureListener tagGestureListener = new GestureDetector.OnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            touchDownX = e.getX();
            touchDownY = e.getY();
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Reopens the editor for this tag's index.
            tagPresenter.showTag((int) selectedTag.getTag());
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // The drag offset from the down point is added to the stored anchor; moveTag clamps it
            // and stores the new anchor for the next call.
            moveTag(selectedTag,
                    (float) selectedTag.getTag(R.id.centerX) + e2.getX() - touchDownX,
                    (float) selectedTag.getTag(R.id.centerY) + e2.getY() - touchDownY);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (deleteDialog == null) {
                deleteDialog = new AlertDialog
                        .Builder(context)
                        .setMessage(R.string.hint_delete_tag)
                        .setPositiveButton(R.string.delete, (dialog, which) -> {
                            // Removes the tag from the presenter by index, then removes the view;
                            // the other views keep their stored indices.
                            tagPresenter.removeTag((int) selectedTag.getTag());
                            tagContainer.removeView(selectedTag);
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .create();
            }

            deleteDialog.show();
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both OK branches fall through to the request-code checks below.
        if (resultCode == RESULT_OK) {
            // A proof-image result carries the path from the relaunched instance's onPathReady.
            if (awaitingPick) {
                awaitingPick = false;
                if (requestCode == 1001 ||
                        requestCode == 1002) {
                    String imagePath = data.getStringExtra("path");
                    // showAlbumDialog created pathList before the pick started, so it is set here.
                    pathList.add(imagePath);
                    // The new item goes just before the add button, and
                    // refreshCertificateVisibility then hides that button.
                    addPathItem(pathList.size() - 1);
                    refreshCertificateVisibility();
                }
            } else {
                // When the picker consumes the result, nothing else runs.
                if (picker.handleActivityResult(requestCode, resultCode, data)) {
                    return;
                }
            }

            if (requestCode == 10004) {
                tagPresenter.startUpload(data.getStringExtra("name"));

            } else if (requestCode == 10001) {
                onBrandResult(data);
            } else if (requestCode == 10002) {
                onStoreResult(data);
            } else if (requestCode == 10003) {
                categoryText.setText(data.getStringExtra("name"));
            }
        } else {
            // A cancelled proof pick only clears the flag; a cancelled camera or gallery step
            // closes the activity with RESULT_CANCELED.
            if (awaitingPick) {
                //取消了优惠凭证图片的选取，留在本界面
                awaitingPick = false;
            } else if (requestCode == 1001 ||
                    requestCode == 1002
                    || requestCode == 1003) {
                //用户取消了照片拍摄，或选择照片，退出本Activity
                onBackPressed();
            }
        }
    }

    @Override
    public void onPathReady(String path, boolean edited) {
        // edited is kept so onSubmitted can write the crop over this file instead of a new one.
        picturePath = path;
        overwriteSource = edited;
        Logger.info("ImageSelectorActivity", "picture path------------->" + path);

        // With no store the path goes straight back to the caller; proof-image picks started from
        // the album sheet return this way.
        if (storeId == Integer.MIN_VALUE) {
            //没有商铺，不会走图片加载分析流程，直接回传数据
            Intent data = new Intent();
            data.putExtra("path", path);
            setResult(RESULT_OK, data);
            finish();
            overridePendingTransition(R.anim.scale_in, R.anim.slide_out_to_right);
        } else {
            pictureReady = true;
            layoutImage();
        }
    }

    @Override
    public void onBackPressed() {
        // Reports RESULT_CANCELED to the caller.
        setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(R.anim.scale_in, R.anim.slide_out_to_right);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        bitmap = null;
    }

    @Override
    public void onTagShown(int tagIndex, ImageTagInfo info) {
        // Opening the editor hides the add hint; hideEditLayout may show it again.
        addHintText.setVisibility(View.GONE);
        currentTagIndex = tagIndex;

        // For a new tag the category text is cleared and the info's categories, if any, are kept
        // to seed the category picker.
        if (tagIndex == Integer.MIN_VALUE) {
            //如果currentTagIndex为Integer.MIN_VALUE，说明为添加标签，清空上次设置的分类
            categoryText.setText("");
            if (info.classification != null) {
                this.categories = info.classificationAsArray();
            }
        } else {
            //否则为修改标签，分类内容回显示上次已设置的
            if (info.classification != null) {
                categoryText.setText(info.classificationAsString());
            } else {
                categoryText.setText("");
            }
        }

        maskView.setVisibility(View.VISIBLE);
        tagEditLayout.setVisibility(View.VISIBLE);

        // setBrand also enables or disables the store button.
        setBrand(info.brand);
        setStore(info.store);
        discountCheckBox.setChecked(info.discount);

        if (info.originalPrice == null) {
            originalPriceEdit.setText("");
        } else {
            originalPriceEdit.setText(String.valueOf(info.originalPrice));
        }

        if (info.currentPrice == null) {
            currentPriceEdit.setText("");
        } else {
            currentPriceEdit.setText(String.valueOf(info.currentPrice));
        }

        // The editor works on a copy of the tag's list, so cancelling leaves the tag's own list
        // as it was; confirming stores the copy in the tag.
        pathList = info.pathList == null ? null : new LinkedList<>(info.pathList);

        // Reuses existing item views first, adds views for the rest, then trims extras so the add
        // button stays last. Example: 3 items shown and 1 path gives one rebind and two removals
        // at index 1.
        int count = pathList == null ? 0 : pathList.size();
        int i = 0;
        for (; i < count; i++) {
            if (i < discountContainer.getChildCount() - 1) {
                bindPathItem(discountContainer.getChildAt(i), i);
            } else {
                addPathItem(i);
            }
        }

        //数据变少后需要减少
        while (discountContainer.getChildCount() > count + 1) {
            discountContainer.removeViewAt(count);
        }

        refreshCertificateVisibility();
        // The slide-in waits for layout so the panel's height is known.
        tagEditLayout.getViewTreeObserver().addOnGlobalLayoutListener(editLayoutListener);
    }

    public void addPathItem(int index) {
        View item = inflater.inflate(R.layout.discount_certificate_item_layout, null);
        bindPathItem(item, index);
        // childCount - 1 is the add button's slot, so items stay ahead of it in pathList order.
        discountContainer.addView(item, discountContainer.getChildCount() - 1);
    }

    private void bindPathItem(View item, int index) {
        ImageView imageView = (ImageView) item.findViewById(R.id.ivImage);
        String path = pathList.get(index);
        Glide.with(context).load(path).into(imageView);
        // The path is stored on the item view; removal itself goes by child position.
        item.setTag(path);
        item.setOnClickListener(removeItemListener);
    }

    private void setBrand(BrandBean brand) {
        //数据可能为空
        selectedBrand = brand;

        // The tag, not the text, is what the confirm handler saves as the brand.
        brandText.setTag(brand);

        if (brand == null) {
            brandText.setText("");
        } else {
            brandText.setText(selectedBrand.name);
        }

        refreshPositionState();
    }

    private void onBrandResult(Intent data) {
        // A newly picked brand clears the store, since stores are picked per brand.
        setStore(null);

        selectedBrand = new BrandBean();
        brandText.setTag(selectedBrand);

        // Only id and name come back from the brand picker.
        selectedBrand.id = data.getIntExtra("ID", Integer.MIN_VALUE);
        selectedBrand.name = data.getStringExtra("name");

        brandText.setText(selectedBrand.name);
        refreshPositionState();
    }

    private void setStore(StoreBean store) {
        //数据为空需要处理
        positionText.setTag(store);
        if (store == null) {
            positionText.setText("");
        } else {
            positionText.setText(store.name);
        }
    }

    /**
     * 处理获取到的门店ID和名字
     */
    private void onStoreResult(Intent data) {
        //只向上传递ID和name，其他字段为空
        StoreBean store = new StoreBean();
        positionText.setTag(store);

        // Without an ID extra the store id keeps StoreBean's default.
        if (data.hasExtra("ID")) {
            store.id = data.getIntExtra("ID", Integer.MIN_VALUE);
        }

        store.name = data.getStringExtra("name");

        positionText.setText(store.name);
    }

    @Override
    public void onSubmitted(String tagJson) {
        Logger.info("ImageSelectorActivity", "tag json: " + tagJson + "," + picturePath);

        //将裁剪后的图片保存到文件
        try {
            FileOutputStream out;
            // When the picker edited the source, the crop overwrites it; otherwise it goes to a
            // new file whose path replaces picturePath.
            if (overwriteSource) {
                out = new FileOutputStream(picturePath);
            } else {
                File file = FileUtils.createImageFile(context);
                picturePath = file.getAbsolutePath();
                out = new FileOutputStream(file);
            }
            try {
                // JPEG at quality 90; the finally block closes the stream even if compress or
                // flush throws.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.flush();
            } finally {
                out.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The caller gets the path of the written file and the presenter's tag JSON, also when
        // writing failed.
        Intent data = new Intent();
        data.putExtra("path", picturePath);
        data.putExtra("tag_json", tagJson);
        setResult(RESULT_OK, data);
        finish();

        overridePendingTransition(R.anim.scale_in, R.anim.slide_out_to_right);
    }

    /**
     * 刷新门店选择按钮的状态
     */
    private void refreshPositionState() {
        // Tests the brand text, which setBrand and onBrandResult keep in step with the brand tag.
        if (TextUtils.isEmpty(brandText.getText())) {
            //如果没有品牌，不能再选门店
            positionSelectText.setClickable(false);
            positionSelectText.setTextColor(grayColor);
        } else {
            positionSelectText.setClickable(true);
            positionSelectText.setTextColor(blueColor);
        }
    }

    private void showAlbumDialog() {
        if (albumDialog == null) {
            albumDialog = new BottomSheetDialog(this);
            albumDialog.setCanceledOnTouchOutside(true);
            albumDialog.setCancelable(true);

            View sheet = LayoutInflater.from(this).inflate(R.layout.avatar_bottom_sheet_layout, null);
            albumDialog.setContentView(sheet);

            // The sheet's album and camera entries feed clickAction, as the views bound in
            // bindClicks do.
            compositeSubscription.add(RxHelper.throttleClick(sheet.findViewById(R.id.tvAlbum), clickAction));
            compositeSubscription.add(RxHelper.throttleClick(sheet.findViewById(R.id.tvCamera), clickAction));
        }

        // The list exists before any pick so onActivityResult can add to it.
        if (this.pathList == null) {
            this.pathList = new LinkedList<String>();
        }

        albumDialog.show();
    }

    private void dismissAlbumDialog() {
        albumDialog.dismiss();
    }

    private void refreshCertificateVisibility() {
        //最后一个子View是添加按钮，已有凭证图片时隐藏
        if (discountContainer.getChildCount() >= 2) {
            // Two or more children means at least one proof item, so the add button shows only
            // while no proof image is listed.
            discountContainer.getChildAt(discountContainer.getChildCount() - 1).setVisibility(View.GONE);
        } else {
            discountContainer.getChildAt(discountContainer.getChildCount() - 1).setVisibility(View.VISIBLE);
        }
    }

    private CompoundButton.OnCheckedChangeListener priceToggleListener = (button, checked) -> {
        // Only visibility changes; prices and images already entered stay in their fields.
        if (checked) {
            //单品是打折的，显示价格和凭证设置
            priceSettingLayout.setVisibility(View.VISIBLE);
            certificateLayout.setVisibility(View.VISIBLE);
        } else {
            //单品不是打折的，隐藏价格和凭证设置
            priceSettingLayout.setVisibility(View.GONE);
            certificateLayout.setVisibility(View.GONE);
        }
    };

    private View.OnClickListener removeItemListener = v -> {
        // Child position equals list position because items sit in pathList order before the add
        // button.
        int index = discountContainer.indexOfChild(v);

        pathList.remove(index);
        discountContainer.removeView(v);

        refreshCertificateVisibility();
    };
}
