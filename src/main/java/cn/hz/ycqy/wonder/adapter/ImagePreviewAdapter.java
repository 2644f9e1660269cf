/*
 * Shows a fixed list of images as zoom-locked pages and lays out each image's tags on top of the
 * drawn picture. instantiateItem inflates a page, records a PageHolder in holders under the key
 * url + position, and starts a Glide load. When the image is ready, layoutTags takes the holder
 * back out, fits the tag container to the image's display rect and inflates one tag view per
 * ImageTagInfo. Each tag view is entered in tagViews. Its final position is only set in the shared
 * layout-change listener, once the view has a measured width, so that the tag's own size can be
 * used. For the initial page, the callback is told first and the tags are laid out after a delay.
 */
package cn.hz.ycqy.wonder.adapter;

import android.content.Context;
import android.graphics.RectF;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.hz.ycqy.wonder.R;
import cn.hz.ycqy.wonder.bean.ImageBean;
import cn.hz.ycqy.wonder.bean.ImageTagInfo;
import cn.hz.ycqy.wonder.ViewClickCallback;
import cn.hz.ycqy.wonder.glide.ImageLoadTarget;

import com.bumptech.glide.Glide;
import uk.co.senab.photoview.PhotoView;

import java.util.HashMap;
import java.util.List;

public class ImagePreviewAdapter extends PagerAdapter {

    /**
     * Holds what layoutTags needs once an image finishes loading: the bean with its tags, the view
     * whose display rect is measured, and the container the tags go into.
     */
    class PageHolder {
        ImageBean image;
        PhotoView photoView;
        FrameLayout tagContainer;
    }

    private Context context;
    private LayoutInflater inflater;
    private List<ImageBean> items;

    private View.OnClickListener clickListener;
    private ViewClickCallback callback;
    private int initialPosition;

    /**
     * Entries are added in instantiateItem and removed in layoutTags, so a key stays in the map
     * only while its image is still loading.
     */
    private HashMap<String, PageHolder> holders;
    /**
     * Links each new tag view to its info until the tag is first laid out with a non-zero width;
     * the listener then removes the entry so the tag is placed only once.
     */
    private HashMap<View, ImageTagInfo> tagViews;
    private View.OnClickListener tagClickListener;

    private int maxTagWidth;
    private int halfWidth;

    public ImagePreviewAdapter(Context context, List<ImageBean> items, int initialPosition, ViewClickCallback callback,
                               View.OnClickListener clickListener, View.OnClickListener tagClickListener) {
        this.context = context;
        this.items = items;
        this.initialPosition = initialPosition;
        this.callback = callback;
        this.clickListener = clickListener;
        this.tagClickListener = tagClickListener;
        inflater = LayoutInflater.from(context);

        holders = new HashMap<>();
        tagViews = new HashMap<>();

        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        halfWidth = dm.widthPixels / 2;
        // Example: a screen 1080 px wide with density 3 gives halfWidth 540 and 24dp = 72 px, so
        // maxTagWidth is 468 px. Tag text is capped at this width so a tag fits on the side of the
        // middle line it grows towards.
        maxTagWidth = (int) (halfWidth - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, dm));
    }

    @Override
    public int getCount() {
        // A null list gives an empty pager.
        return items == null ? 0 : items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        final ViewGroup itemView = (ViewGroup) inflater.inflate(R.layout.image_preview_item_layout, container, false);
        container.addView(itemView);
        itemView.setId(position);
        // create and save pageHolder
        PageHolder pageHolder = new PageHolder();
        pageHolder.image = items.get(position);
        final String url = pageHolder.image.url;
        pageHolder.photoView = (PhotoView) itemView.findViewById(R.id.ivImage);
        pageHolder.photoView.setOnClickListener(clickListener);
        // Medium and maximum scale sit only a hair above 1, so the PhotoView shows the image at
        // its fitted size and can hardly be zoomed.
        pageHolder.photoView.setMediumScale(1.0000001f);
        pageHolder.photoView.setMaximumScale(1.0000002f);
        pageHolder.tagContainer = (FrameLayout) itemView.findViewById(R.id.tagContainer);
        // The key is url + position, so the same url on two pages gets separate entries. The load
        // callbacks build the same key, and the holder is stored before the loads start, because a
        // cached image can be delivered during the load call.
        holders.put(url + position, pageHolder);
        if (position == initialPosition && callback != null) {
            // first shown page: notify the callback, then lay out the tags after a delay
            initialPosition = -1;
            Glide.with(context).load(url).into(new ImageLoadTarget(pageHolder.photoView, url) {
                @Override
                public void onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource,
                              com.bumptech.glide.request.animation.GlideAnimation<? super com.bumptech.glide.load.resource.drawable.GlideDrawable> transition) {
                    super.onResourceReady(resource, transition);
                    callback.onViewClick(view);
                    // The display rect is read only after this 600 ms wait, not at the moment the
                    // image is delivered.
                    view.postDelayed(() -> layoutTags(url + position), 600);
                }
            });
        } else {
            Glide.with(context).load(url).into(new ImageLoadTarget(pageHolder.photoView, url) {
                @Override
                public void onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource,
                              com.bumptech.glide.request.animation.GlideAnimation<? super com.bumptech.glide.load.resource.drawable.GlideDrawable> transition) {
                    super.onResourceReady(resource, transition);
                    // load other images simply
                    layoutTags(url + position);
                }
            });
        }

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    private void layoutTags(String key) {
        // Removing the holder means each key is laid out at most once, and the map does not keep
        // holders for loaded pages.
        PageHolder holder = holders.remove(key);
        // The display rect is where the drawable is drawn inside the PhotoView, in view
        // coordinates; a letterboxed image has a top or left offset here.
        RectF drawableBounds = holder.photoView.getDisplayRect();
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.tagContainer.getLayoutParams();
        lp.width = (int) drawableBounds.width();
        lp.height = (int) drawableBounds.height();
        lp.leftMargin = (int) drawableBounds.left;
        // Example: a rect with left 0, top 300, width 1080 and height 810 makes the container 1080
        // by 810 at (0, 300), so tag coordinates later count from the image's corner, not the
        // view's.
        lp.topMargin = (int) drawableBounds.top;
        holder.tagContainer.setLayoutParams(lp);
        int tagCount;
        List<ImageTagInfo> imageTags = holder.image.imageTags;
        if (imageTags == null) {
            tagCount = 0;
        } else {
            tagCount = imageTags.size();
        }
        // A null tag list is treated the same as an empty one.
        if (tagCount == 0) {
            // no tags: hide the container
            holder.tagContainer.setVisibility(View.GONE);
        } else {
            holder.tagContainer.setVisibility(View.VISIBLE);
            for (int index = 0; index < tagCount; index++) {
                addTagView(holder.tagContainer, lp.width, lp.height, imageTags.get(index));
            }
        }
    }

    private void addTagView(ViewGroup container, int imageWidth, int imageHeight, ImageTagInfo tagInfo) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View tagView;
        // The layout is picked by which fields are null: no brand gives a single line with the
        // classification, or an empty line that is hidden; a brand without a store gives one line;
        // a brand and a store give two lines.
        if (tagInfo.brandName == null) {
            // only has classification
            if (TextUtils.isEmpty(tagInfo.classificationAsString())) {
                tagView = inflater.inflate(R.layout.image_tag_layout_single, container, false);
                tagView.findViewById(R.id.tvFirst).setVisibility(View.GONE);
            } else {
                tagView = inflater.inflate(R.layout.image_tag_layout_single, container, false);
                TextView tvFirst = (TextView) tagView.findViewById(R.id.tvFirst);
                tvFirst.setMaxWidth(maxTagWidth);
                tvFirst.setText(tagInfo.classificationAsString());
            }
        } else if (tagInfo.storeName == null) {
            // only has brand
            tagView = inflater.inflate(R.layout.image_tag_layout_single, container, false);
            TextView tvFirst = (TextView) tagView.findViewById(R.id.tvFirst);
            tvFirst.setMaxWidth(maxTagWidth);
            setTagText(tagInfo, tvFirst);
        } else {
            // has both
            tagView = inflater.inflate(R.layout.image_tag_layout_double, container, false);
            TextView tvFirst = (TextView) tagView.findViewById(R.id.tvFirst);
            tvFirst.setMaxWidth(maxTagWidth);
            setTagText(tagInfo, tvFirst);
            TextView tvSecond = (TextView) tagView.findViewById(R.id.tvSecond);
            tvSecond.setMaxWidth(maxTagWidth);
            tvSecond.setText(tagInfo.storeName);
        }
        // Discount tags show a different icon and are the only ones that get the click listener
        // below.
        ImageView ivIcon = (ImageView) tagView.findViewById(R.id.ivIcon);
        if (tagInfo.discount) {
            ivIcon.setImageResource(R.drawable.tag_discount);
        } else {
            ivIcon.setImageResource(R.drawable.icon_point);
        }
        container.addView(tagView);
        // Tag coordinates are scaled so that 10000 spans the whole image; for example x 5000 on an
        // image 1080 px wide gives a center at 540 px. The value is boxed as a Float, which the
        // listener casts back.
        tagView.setTag(R.id.centerX, tagInfo.x * imageWidth * 1.0F / 10000.0F);
        tagView.setTag(R.id.centerY, tagInfo.y * imageHeight * 1.0F / 10000.0F);
        tagViews.put(tagView, tagInfo);
        // The plain tag holds the ImageTagInfo, so the code handling a click can read which tag
        // was tapped.
        tagView.setTag(tagInfo);
        // The view is only placed when this listener sees it laid out, because placement needs the
        // tag's measured width and height.
        tagView.addOnLayoutChangeListener(layoutChangeListener);
        if (tagInfo.discount) {
            tagView.setOnClickListener(tagClickListener);
        }
    }

    private void setTagText(ImageTagInfo tagInfo, TextView tvFirst) {
        String brand = tagInfo.brandName;
        String classification = tagInfo.classificationAsString();
        String tag;
        // With a classification, the line reads the brand, a tab and the classification; otherwise
        // it reads only the brand.
        if (classification != null) {
            tag = brand + "\t" + classification;
        } else {
            tag = brand;
        }
        tvFirst.setText(tag);
    }

    private View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // A zero width means the tag has not been measured yet; it stays in tagViews so a
            // later layout pass can place it.
            if (right - left == 0) {
                return;
            }

            // The entry is removed so that the requestLayout at the end, and any later layout,
            // return early here instead of moving the tag again.
            ImageTagInfo tagInfo = tagViews.remove(v);
            if (tagInfo == null) {
                return;
            }
            int imageTagWidth = v.getWidth();
            int imageTagHeight = v.getHeight();
            float originX = (float) v.getTag(R.id.centerX);
            float originY = (float) v.getTag(R.id.centerY);
            float x = originX;
            // The tag is centered vertically on its point; for example a center at 400 with a tag
            // height 60 gives a top of 370.
            float y = originY - imageTagHeight * 0.5f;
            // The point is relative to the image, so the container's offset on the screen is
            // added before it is compared with the screen's middle.
            if (x + ((View) v.getParent()).getLeft() > halfWidth) {
                // layout from right to left
                x -= imageTagWidth;
                v.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                View first = v.findViewById(R.id.tvFirst);
                View second = v.findViewById(R.id.tvSecond);
                // A single-line tag has no tvSecond; a two-line tag has both views and gets
                // separate top and bottom backgrounds.
                if (first != null && second == null) {
                    first.setBackgroundResource(R.drawable.tag_only_rtl);
                } else if (second != null){
                    first.setBackgroundResource(R.drawable.tag_double_top_rtl);
                    second.setBackgroundResource(R.drawable.tag_double_bottom_rtl);
                }
            } else {
                v.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                View first = v.findViewById(R.id.tvFirst);
                View second = v.findViewById(R.id.tvSecond);
                if (first != null && second == null) {
                    first.setBackgroundResource(R.drawable.tag_only);
                } else if (second != null) {
                    first.setBackgroundResource(R.drawable.tag_double_top);
                    second.setBackgroundResource(R.drawable.tag_double_bottom);
                }
            }
            // setX and setY move the view within the container whose bounds match the image, so
            // the point lines up with the picture.
            v.setX(x);
            v.setY(y);
            v.requestLayout();
        }
    };
}
