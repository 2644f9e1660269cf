/*
 * Shows a list of subjects as swipeable banner pages, each an inflated ImageView whose background
 * image Glide loads with a center crop followed by rounded corners. setBanners swaps in a new
 * list, and because getItemPosition returns POSITION_NONE the pager rebuilds every page
 * afterwards. instantiateItem creates each page and destroyItem removes it. The click listener
 * passed to the constructor is shared by every page, and it can tell pages apart by the view id,
 * which is the page position, and by the onNew value stored under R.id.tag.
 */
package cn.hz.ycqy.wonder.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.hz.ycqy.wonder.R;
import cn.hz.ycqy.wonder.bean.SubjectBean;
import cn.hz.ycqy.wonder.glide.CornerTransform;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;

import java.util.List;

public class BannerPagerAdapter extends PagerAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<SubjectBean> banners;

    private View.OnClickListener clickListener;

    /**
     * Both transformations are built once in the constructor and reused for every page load, so
     * each instantiateItem call only wraps them in a new array.
     */
    private CornerTransform roundedCorners;
    private CenterCrop transformation;

    public BannerPagerAdapter(Context context, View.OnClickListener clickListener) {
        this.context = context;
        this.clickListener = clickListener;

        inflater = LayoutInflater.from(context);

        transformation = new CenterCrop(context);
        roundedCorners = new CornerTransform(context, CornerTransform.CornerType.ALL);
    }

    public void setBanners(List<SubjectBean> banners) {
        // The list is replaced, not copied, and the pager makes its pages again.
        this.banners = banners;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Until setBanners is first called the list is null, and the pager shows no pages.
        return banners == null ? 0 : banners.size();
    }

    /**
     * Every shown page is made again after setBanners, so no page keeps an old image or tag.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = (ImageView) inflater.inflate(R.layout.main_banner_item_layout, container, false);
        // The id equals the page position, so the third banner gets id 2; this lets the shared
        // listener find out which banner was tapped.
        imageView.setId(position);
        imageView.setOnClickListener(clickListener);
        container.addView(imageView);

        SubjectBean subjectBean = banners.get(position);

        Glide.with(context)
                .load(subjectBean.background)
                .bitmapTransform(new com.bumptech.glide.load.Transformation[]{transformation, roundedCorners})
                .into(imageView);

        imageView.setTag(R.id.tag, subjectBean.onNew);

        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

}
