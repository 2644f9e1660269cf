/*
 * Shows brands in a RecyclerView as a flat list that mixes initial-letter header rows with brand
 * rows. A header is any BrandBean whose id is Integer.MIN_VALUE. The list is held by reference
 * from setBrands and is read by both the view-type check and the binding step. Every row gets the
 * shared click listener and carries its BrandBean as the view tag, so the listener can tell which
 * brand was tapped. Header rows are made unclickable when bound.
 */
package cn.hz.ycqy.wonder.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.hz.ycqy.wonder.R;
import cn.hz.ycqy.wonder.bean.BrandBean;

import com.bumptech.glide.Glide;

import java.util.List;

/**
 * getItemViewType is only called for positions below getItemCount, so it never reads a null list:
 * getItemCount returns 0 until setBrands has run.
 */
public class BrandAdapter extends RecyclerView.Adapter<BrandAdapter.BrandHolder> {

    private List<BrandBean> brands;

    private Context context;
    private View.OnClickListener clickListener;

    public BrandAdapter(Context context, View.OnClickListener clickListener) {
        this.context = context;
        this.clickListener = clickListener;
    }

    /**
     * Stores the caller's list itself rather than a copy, then redraws every row.
     */
    public void setBrands(List<BrandBean> brands) {
        this.brands = brands;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        BrandBean brand = brands.get(position);
        // Entries with id Integer.MIN_VALUE are initial-letter category headers
        if (brand.id == Integer.MIN_VALUE) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public BrandHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutId;
        // View type 0 comes from getItemViewType for header entries, and it selects the category
        // layout. Any other type uses the brand item layout.
        if (viewType == 0) {
            layoutId = R.layout.brand_category_layout;
        } else {
            layoutId = R.layout.brand_item_layout;
        }

        View view = View.inflate(context, layoutId, null);
        return new BrandHolder(view);
    }

    @Override
    public void onBindViewHolder(BrandHolder holder, int position) {
        BrandBean brand = brands.get(position);
        // The tag is the whole bean, so the shared click listener can read the brand's id and name
        // straight from the clicked view.
        holder.itemView.setTag(brand);
        if (brand.id == Integer.MIN_VALUE) {
            holder.title.setText(brand.initial);
            // The constructor's setOnClickListener makes the row clickable, and rows are recycled
            // between the two cases. Clickability is therefore set explicitly on every bind, in
            // both branches.
            holder.itemView.setClickable(false);
        } else {
            holder.itemView.setClickable(true);
            Glide.with(context)
                    .load(brand.logo)
                    .into(holder.logo);

            holder.title.setText(brand.name);
        }
    }

    @Override
    public int getItemCount() {
        return brands == null ? 0 : brands.size();
    }

    class BrandHolder extends RecyclerView.ViewHolder {

        TextView title;
        ImageView logo;
        View divider;

        /**
         * The listener is attached once per holder. Each bind then updates only the tag and the
         * clickability.
         */
        public BrandHolder(View view) {
            super(view);
            view.setOnClickListener(clickListener);
            title = (TextView) view.findViewById(R.id.tvText);
            logo = (ImageView) view.findViewById(R.id.ivIcon);
            divider = view.findViewById(R.id.divideLine);
        }
    }
}
