/*
 * Shows on-sale items as swipeable pages, each with an image and formatted current and original
 * prices. instantiateItem builds each page from its OnSaleImageBean, and for the initial position
 * it tells the callback once the image has loaded. Other pages load their image directly into the
 * PhotoView. The click listener is set on both the page root and the PhotoView.
 */
package cn.hz.ycqy.wonder.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.hz.ycqy.wonder.R;
import cn.hz.ycqy.wonder.ViewClickCallback;
import cn.hz.ycqy.wonder.bean.OnSaleImageBean;
import cn.hz.ycqy.wonder.glide.ImageLoadTarget;

import com.bumptech.glide.Glide;
import uk.co.senab.photoview.PhotoView;

import java.util.List;

public class SalePreviewAdapter extends PagerAdapter {

    /**
     * Collects the views of one page while it is being filled in; it is local to instantiateItem
     * and is not kept after the page is built.
     */
    class PreviewHolder {
        OnSaleImageBean sale;
        PhotoView photoView;
        TextView currentPriceView;
        TextView originPriceView;
    }

    private Context context;
    private LayoutInflater inflater;

    private View.OnClickListener clickListener;
    private ViewClickCallback callback;
    private List<OnSaleImageBean> items;
    /**
     * Never reset, so the callback runs whenever the page at this position is built again and a
     * callback is present.
     */
    private int initialPosition;

    public SalePreviewAdapter(Context context, List<OnSaleImageBean> items, int initialPosition,
                              ViewClickCallback callback, View.OnClickListener clickListener) {
        this.context = context;
        this.items = items;
        this.initialPosition = initialPosition;
        this.callback = callback;
        this.clickListener = clickListener;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        final ViewGroup itemView = (ViewGroup) inflater.inflate(R.layout.sale_preview_item_layout, container, false);
        // Both the page root and the PhotoView get the listener, so a tap on the image and a tap
        // elsewhere on the page reach the same handler.
        itemView.setOnClickListener(clickListener);
        container.addView(itemView);
        itemView.setId(position);
        // create pageHolder
        PreviewHolder pageHolder = new PreviewHolder();
        pageHolder.sale = items.get(position);
        pageHolder.photoView = (PhotoView) itemView.findViewById(R.id.ivImage);
        pageHolder.photoView.setOnClickListener(clickListener);
        // Medium and maximum scale are just above 1, which leaves the image at its fitted size and
        // all but prevents zooming.
        pageHolder.photoView.setMediumScale(1.0000001f);
        pageHolder.photoView.setMaximumScale(1.0000002f);
        String url = pageHolder.sale.url;
        // Without a callback even the initial page takes the plain branch.
        if (position == initialPosition && callback != null) {
            // initial page: notify the callback once the image is loaded
            Glide.with(context).load(url).into(new ImageLoadTarget(pageHolder.photoView) {
                @Override
                public void onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource,
                              com.bumptech.glide.request.animation.GlideAnimation<? super com.bumptech.glide.load.resource.drawable.GlideDrawable> transition) {
                    super.onResourceReady(resource, transition);
                    callback.onViewClick(view);
                }
            });
        } else {
            // load other images simply
            Glide.with(context).load(url).into(pageHolder.photoView);
        }
        pageHolder.currentPriceView = (TextView) itemView.findViewById(R.id.tvCurrentPrice);
        pageHolder.originPriceView = (TextView) itemView.findViewById(R.id.tvOriginPrice);
        // The price is put into a formatted string resource and then parsed as HTML, so markup in
        // that resource is shown as styled text.
        pageHolder.currentPriceView.setText(Html.fromHtml(context.getString(R.string.format_current_price,
                pageHolder.sale.currentPrice)));
        // A missing original price shows the absent text, struck through. The strike is added to
        // the paint's flags. Each page is freshly inflated, so the strike does not carry over.
        if (pageHolder.sale.originPrice == null) {
            pageHolder.originPriceView.setText(Html.fromHtml(context.getString(R.string.absent_origin_price)));
            pageHolder.originPriceView.setPaintFlags(pageHolder.originPriceView.getPaintFlags()
                    | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            pageHolder.originPriceView.setText(Html.fromHtml(context.getString(R.string.format_origin_price,
                    pageHolder.sale.originPrice)));
        }

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
