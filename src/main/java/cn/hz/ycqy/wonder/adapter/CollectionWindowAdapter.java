/*
 * Feeds a ListView with shop-window posts, one row per ShopWindowBean. Each row shows the author,
 * text, topic, view and like counts, tags, a single image or an image grid, and an on-sale image
 * strip. A WindowHolder is kept per row view and holds the current bean and position. It is also
 * tagged onto image views, so click listeners can get back to it. Image and sale clicks build a
 * Bundle with the tapped view's size, index and window coordinates, store it on the view under
 * R.id.bundle, and then pass the view to detailListener. Like clicks change the bean in place and
 * then notify likeToggledListener.
 */
package cn.hz.ycqy.wonder.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.hz.ycqy.wonder.R;
import cn.hz.ycqy.wonder.bean.ImageBean;
import cn.hz.ycqy.wonder.bean.OnSaleImageBean;
import cn.hz.ycqy.wonder.bean.ShopWindowBean;
import cn.hz.ycqy.wonder.glide.AvatarTransformation;
import cn.hz.ycqy.wonder.util.AppUtils;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import java.util.List;

public class CollectionWindowAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * appendWindows adds into this same list, so a list given to setWindows or appendWindows is
     * kept by reference and must support addAll.
     */
    private List<ShopWindowBean> windows;

    // Packs the clicked image's geometry and the image list into a bundle tagged on the view
    private View.OnClickListener imageListener = view -> {
        // The holder is stored under R.id.tag. bindImages sets it on the single image, and
        // WindowImageAdapter.getView sets it on each grid cell.
        WindowHolder holder = (WindowHolder) view.getTag(R.id.tag);
        ShopWindowBean window = holder.window;
        Bundle bundle = new Bundle();
        // The bundle is attached before it is filled. Because the tag holds a reference,
        // detailListener still sees every key added below.
        view.setTag(R.id.bundle, bundle);
        bundle.putString("ID", window.id);
        bundle.putInt("type", 1);
        bundle.putInt("width", view.getWidth());
        bundle.putInt("height", view.getHeight());
        bundle.putInt("margin_top", holder.imageGrid.getVerticalSpacing());
        bundle.putInt("margin_right", holder.imageGrid.getHorizontalSpacing());
        // The index is the image's position within window.images. The single image always has
        // index 0.
        bundle.putInt("index", (Integer) view.getTag(R.id.index));
        bundle.putInt("Position", holder.position);
        bundle.putInt("column_count", holder.columnCount);
        bundle.putString("image_list_json", new Gson().toJson(window.images));
        bundle.putInt("scan_count", window.scanCount);
        bundle.putInt("liked_count", window.likedCount);
        bundle.putBoolean("liked", window.liked);
        // The coordinates are those of the single image when it is shown. Otherwise they are the
        // top-left of the whole grid, not of the tapped cell.
        if (holder.singleImage.getVisibility() == View.VISIBLE) {
            // The location array is shared and overwritten on every click. Its two values are
            // copied into the bundle as ints right away.
            holder.singleImage.getLocationInWindow(this.location);
        } else {
            holder.imageGrid.getLocationInWindow(this.location);
        }
        bundle.putInt("x", this.location[0]);
        bundle.putInt("y", this.location[1]);
        this.detailListener.onClick(view);
    };
    /**
     * Called after likeListener has flipped the bean, with the like view as argument.
     */
    private View.OnClickListener likeToggledListener;
    /**
     * Receives the clicked image or sale view. Its R.id.bundle tag holds the data gathered by
     * imageListener or saleListener.
     */
    private View.OnClickListener detailListener;
    /**
     * Flips the bean in place and redraws only this TextView. It then forwards the same view,
     * still tagged with the updated bean, to likeToggledListener.
     */
    private View.OnClickListener likeListener = view -> {
        // getView sets this tag to the row's current bean, so the flip changes the same object
        // held in windows.
        ShopWindowBean window = (ShopWindowBean) view.getTag();
        TextView likeView = (TextView) view;
        if (window.liked) {
            window.liked = false;
            // Example: a liked post with 5 likes becomes unliked with 4. Tapping again gives liked
            // with 5.
            window.likedCount--;
        } else {
            window.liked = true;
            window.likedCount++;
        }
        updateLikeView(likeView, window.liked, window.likedCount);
        likeToggledListener.onClick(view);
    };
    // Packs the clicked on-sale image's geometry and the on-sale list into a bundle tagged on the view
    private View.OnClickListener saleListener = view -> {
        WindowHolder holder = (WindowHolder) view.getTag(R.id.tag);
        ShopWindowBean window = holder.window;
        Bundle bundle = new Bundle();
        view.setTag(R.id.bundle, bundle);
        bundle.putInt("type", 2);
        bundle.putInt("width", view.getWidth());
        bundle.putInt("height", view.getHeight());
        // Sale views are added to a LinearLayout, so their layout params are LinearLayout params,
        // which extend MarginLayoutParams.
        bundle.putInt("margin_right", ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).rightMargin);
        bundle.putInt("index", (Integer) view.getTag(R.id.index));
        // Unlike the 1, 2 or 3 used for images, this is Integer.MAX_VALUE, so dividing any sale
        // index by it gives 0.
        bundle.putInt("column_count", Integer.MAX_VALUE);
        bundle.putString("image_list_json", new Gson().toJson(window.onSaleImages));
        // The origin is the sale container, whose first child is the spacer inflated in
        // bindSaleImages, not the tapped item.
        holder.saleContainer.getLocationInWindow(this.location);
        bundle.putInt("x", this.location[0]);
        bundle.putInt("y", this.location[1]);
        detailListener.onClick(view);
    };
    private View.OnClickListener avatarListener;

    private AvatarTransformation imageTransform;

    /**
     * A single buffer is reused by both image listeners.
     */
    private int[] location = new int[2]; //存储坐标
    private Drawable likedIcon, likeIcon;
    /**
     * Starts as 8 dp and holds pixels once the constructor has run.
     */
    private int spacing = 8;

    public CollectionWindowAdapter(
            Context context,
            View.OnClickListener likeToggledListener,
            View.OnClickListener detailListener,
            View.OnClickListener avatarListener) {

        this.context = context;
        this.likeToggledListener = likeToggledListener;
        this.detailListener = detailListener;
        this.avatarListener = avatarListener;

        inflater = LayoutInflater.from(context);
        imageTransform = new AvatarTransformation(context);

        // Both like icons are loaded once and shared by every row. spacing is converted from dp
        // using the screen density; for example, 8 dp becomes 16 px at density 2.0.
        Resources resources = context.getResources();
        likeIcon = resources.getDrawable(R.drawable.icon_favor_numbers);
        likedIcon = resources.getDrawable(R.drawable.icon_favored);

        // 8dp
        spacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, spacing, context.getResources().getDisplayMetrics());
    }

    /**
     * Returns the id of the last window currently held, or null if there is no list or it is
     * empty.
     */
    public String getLastId() {
        if (windows != null && !windows.isEmpty()) {
            return windows.get(windows.size() - 1).id;
        } else {
            return null;
        }
    }

    public void setWindows(List<ShopWindowBean> windows) {
        this.windows = windows;
        notifyDataSetChanged();
    }

    /**
     * If no list is held yet, the given list itself becomes the backing list. Later calls add into
     * it, and a null argument at that point throws from addAll.
     */
    public void appendWindows(List<ShopWindowBean> windows) {
        if (this.windows == null) {
            this.windows = windows;
        } else {
            this.windows.addAll(windows);
        }
        notifyDataSetChanged();
    }

    /**
     * Applies the same flip as likeListener, but by position. It redraws all rows and does not
     * call likeToggledListener.
     */
    public void toggleLike(int position) {
        ShopWindowBean window = windows.get(position);
        if (window.liked) {
            window.liked = false;
            window.likedCount--;
        } else {
            window.liked = true;
            window.likedCount++;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return windows == null ? 0 : windows.size();
    }

    @Override
    public Object getItem(int position) {
        // Both getItem and getItemId return the position, not the bean.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WindowHolder holder;
        // The holder is kept as the row's plain tag. Child views use the keyed tags R.id.tag,
        // R.id.index and R.id.bundle, so the two never collide.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.collection_window_item_layout, parent, false);
            holder = new WindowHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (WindowHolder) convertView.getTag();
        }

        // position and window are reset on every bind because a recycled row view may have shown
        // another post before.
        holder.position = position;
        ShopWindowBean window = windows.get(position);
        holder.window = window;
        Glide.with(context)
                .load(window.user.logo)
                .bitmapTransform(imageTransform)
                .into(holder.avatar);
        // The avatar carries the author's wid under R.id.tag for avatarListener, which was
        // attached once when the holder was created.
        holder.avatar.setTag(R.id.tag, window.user.wid);

        holder.nickname.setText(window.user.nickName);
        holder.time.setText(AppUtils.timeAgo(context, window.createTime));

        if (TextUtils.isEmpty(window.text)) {
            holder.content.setVisibility(View.GONE);
        } else {
            holder.content.setVisibility(View.VISIBLE);
            holder.content.setText(window.text);
        }

        if (TextUtils.isEmpty(window.topic)) {
            holder.topic.setVisibility(View.GONE);
        } else {
            holder.topic.setVisibility(View.VISIBLE);
            holder.topic.setText(window.topic);
        }

        holder.viewCount.setText(String.valueOf(window.scanCount));
        // The like view's plain tag is the bean, which likeListener reads and changes in place.
        holder.likedCount.setTag(window);
        updateLikeView(holder.likedCount, window.liked, window.likedCount);

        holder.bindImages(window.images, window.isShopWindow());
        holder.bindSaleImages(window.onSaleImages);

        holder.bindTags(holder.styleTags, window.styleTags);
        holder.bindTags(holder.publishTags, window.publishTags);

        return convertView;
    }

    /**
     * Shared by getView and likeListener, so a row redrawn after a tap looks the same as a freshly
     * bound one.
     */
    public void updateLikeView(TextView likeView, boolean liked, int likedCount) {
        if (liked) {
            likeView.setCompoundDrawablesWithIntrinsicBounds(likedIcon, null, null, null);
        } else {
            likeView.setCompoundDrawablesWithIntrinsicBounds(likeIcon, null, null, null);
        }
        likeView.setText(String.valueOf(likedCount));
    }

    /**
     * One holder exists per row view. Its window, position and columnCount are rewritten on each
     * bind and read by the image and sale listeners.
     */
    class WindowHolder {

        ImageView avatar;
        TextView nickname;

        ImageView labelIcon;

        TextView content;
        TextView topic;

        ImageView singleImage;
        ImageView singleDiscount;

        LinearLayout imageContainer;
        GridView imageGrid;

        LinearLayout saleLayout;
        LinearLayout saleContainer;

        TextView styleTags;
        TextView publishTags;

        TextView likedCount;
        TextView viewCount;
        TextView time;

        ShopWindowBean window;
        /**
         * bindImages sets this to 1, 2 or 3. A post with no images leaves the previous value
         * unchanged.
         */
        int columnCount;
        int position;

        WindowHolder(View view) {

            avatar = (ImageView) view.findViewById(R.id.ivUserLogo);
            // Listeners are set once when the holder is created. Recycled rows keep them and only
            // get new tags on each bind.
            avatar.setOnClickListener(avatarListener);
            nickname = (TextView) view.findViewById(R.id.tvUserName);
            labelIcon = (ImageView) view.findViewById(R.id.ivLabel);

            content = (TextView) view.findViewById(R.id.tvContent);
            topic = (TextView) view.findViewById(R.id.tvTopic);

            singleImage = (ImageView) view.findViewById(R.id.ivSingle);
            singleDiscount = (ImageView) view.findViewById(R.id.ivSingleDiscount);

            imageContainer = (LinearLayout) view.findViewById(R.id.imageContainer);
            imageGrid = (GridView) view.findViewById(R.id.imageGridView);


            saleLayout = (LinearLayout) view.findViewById(R.id.saleLayout);
            saleContainer = (LinearLayout) view.findViewById(R.id.saleContainer);

            styleTags = (TextView) view.findViewById(R.id.tvStyle);
            publishTags = (TextView) view.findViewById(R.id.tvTag);

            viewCount = (TextView) view.findViewById(R.id.tvViewCount);
            likedCount = (TextView) view.findViewById(R.id.tvLikedCount);
            likedCount.setOnClickListener(likeListener);

            time = (TextView) view.findViewById(R.id.tvTime);

            // Grid cells get the same listener in WindowImageAdapter.getView, not here.
            singleImage.setOnClickListener(imageListener);
        }

        /**
         * Chooses a layout from the image count. With 0 images both image areas are hidden, with 1
         * the single image is shown, with 4 a 2-column grid, and with any other count of 2 or more
         * a 3-column grid. For example, 5 images fill rows of 3 and 2.
         */
        public void bindImages(List<ImageBean> images, boolean isShopWindow) {
            int length = images == null ? 0 : images.size();
            if (length == 0) {
                singleImage.setVisibility(View.GONE);
                singleDiscount.setVisibility(View.GONE);

                imageContainer.setVisibility(View.GONE);

            } else if (length == 1) {
                imageContainer.setVisibility(View.GONE);

                singleImage.setVisibility(View.VISIBLE);
                ImageBean imageBean = images.get(0);
                if (imageBean.discount) {
                    singleDiscount.setVisibility(View.VISIBLE);
                } else {
                    singleDiscount.setVisibility(View.GONE);
                }
                // With index 0 and column count 1, a click on the single image reports the same
                // fields as a grid click.
                columnCount = 1;
                singleImage.setTag(R.id.index, 0);
                singleImage.setTag(R.id.tag, this);
                Glide.with(context)
                        .load(imageBean.url)
                        .into(singleImage);
            } else {
                imageContainer.setVisibility(View.VISIBLE);

                singleImage.setVisibility(View.GONE);
                singleDiscount.setVisibility(View.GONE);

                if (length == 4) {
                    columnCount = 2;
                    if (isShopWindow) {
                        // The width is written into the grid's current layout params. The
                        // dimension chosen depends on the column count and on whether the post is
                        // a shop window.
                        imageGrid.getLayoutParams().width = (int) context.getResources().getDimension(R.dimen.grid2_width_show_window);
                    } else {
                        imageGrid.getLayoutParams().width = (int) context.getResources().getDimension(R.dimen.grid2_width_show);
                    }
                } else {
                    columnCount = 3;
                    if (isShopWindow) {
                        imageGrid.getLayoutParams().width = (int) context.getResources().getDimension(R.dimen.grid_width_show_window);
                    } else {
                        imageGrid.getLayoutParams().width = (int) context.getResources().getDimension(R.dimen.grid_width_show);
                    }
                }

                imageGrid.setNumColumns(columnCount);


                // Only shop windows get the padded, bordered container. Other posts clear padding
                // and background, because the same row view may be reused for either kind.
                if (isShopWindow) {
                    imageContainer.setPadding(spacing, spacing, spacing, spacing);
                    imageContainer.setBackgroundResource(R.drawable.corner_stroke_text_gray);
                } else {
                    imageContainer.setPadding(0, 0, 0, 0);
                    imageContainer.setBackground(null);
                }

                // A new inner adapter is created on every bind, so the grid always shows this
                // post's images and holder.
                imageGrid.setAdapter(new WindowImageAdapter(this, isShopWindow, images));
            }
        }

        public void bindSaleImages(List<OnSaleImageBean> images) {

            if (images == null || images.isEmpty()) {
                saleLayout.setVisibility(View.GONE);
            } else {
                saleLayout.setVisibility(View.VISIBLE);

                // The container is cleared because row views are recycled. The spacer inflated
                // first makes each sale view's child index one more than its R.id.index tag.
                saleContainer.removeAllViews();
                inflater.inflate(R.layout.divide_horizontal_transparent_layout_8, saleContainer);

                int count = images == null ? 0 : images.size();
                for (int index = 0; index < count; index++) {
                    OnSaleImageBean imageBean = images.get(index);
                    View saleView = View.inflate(context, R.layout.collection_window_discount_image_layout, null);
                    ImageView imageView = (ImageView) saleView.findViewById(R.id.ivImage);
                    Glide.with(context)
                            .load(imageBean.url)
                            .into(imageView);
                    ((TextView) saleView.findViewById(R.id.tvName)).setText(imageBean.name);

                    saleContainer.addView(saleView);

                    // index is the position within window.onSaleImages. saleListener combines it
                    // with the holder to find the list and serialize it.
                    saleView.setTag(R.id.index, index);
                    saleView.setTag(R.id.tag, this);
                    saleView.setOnClickListener(saleListener);
                }
            }

        }

        /**
         * Formats the tags as a single line. For example, ["a", "b"] becomes "#a\t#b\t", with a
         * trailing tab.
         */
        public void bindTags(TextView textView, List<String> tags) {
            if (tags == null || tags.isEmpty()) {
                textView.setVisibility(View.GONE);
            } else {
                textView.setVisibility(View.VISIBLE);
                StringBuilder builder = new StringBuilder();
                for (String tag : tags) {
                    builder.append("#").append(tag).append("\t");
                }

                textView.setText(builder.toString());
            }

        }

    }


    /**
     * Fills a post's image grid. Each cell is tagged with the row's holder and its own index, so
     * imageListener handles it exactly as it handles the single image.
     */
    class WindowImageAdapter extends BaseAdapter {

        private WindowHolder holder;
        private boolean showWindow;
        private List<ImageBean> images;

        public WindowImageAdapter(WindowHolder holder, boolean showWindow, List<ImageBean> images) {
            this.holder = holder;
            this.showWindow = showWindow;
            this.images = images;
        }

        @Override
        public int getCount() {
            return images == null ? 0 : images.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // The layout is picked only on first inflation. showWindow is fixed for each
                // adapter instance, and a new instance is made per bind, so reused cells always
                // match.
                if (showWindow) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.collection_window_image_show_window_layout, parent, false);
                } else {
                    convertView = LayoutInflater.from(context).inflate(R.layout.collection_window_image_layout, parent, false);
                }
            }

            ImageView imageView = (ImageView) convertView.findViewById(R.id.ivImage);
            // The listener and tags are set on every call because cell views are recycled within
            // the grid.
            imageView.setOnClickListener(imageListener);
            imageView.setTag(R.id.tag, holder);
            imageView.setTag(R.id.index, position);
            ImageBean imageBean = images.get(position);
            Glide.with(context)
                    .load(imageBean.url)
                    .into(imageView);

            ImageView discountImage = (ImageView) convertView.findViewById(R.id.ivDiscount);
            // Visibility is set in both branches, so a recycled cell does not keep the discount
            // badge of the image it showed before.
            if (imageBean.discount) {
                discountImage.setVisibility(View.VISIBLE);
            } else {
                discountImage.setVisibility(View.GONE);
            }
            return convertView;
        }


    }

}
