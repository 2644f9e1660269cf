/*
 * Lists a fixed array of category names in a RecyclerView, with one text row per name. The first
 * row is marked off by showing its placeholder and divider views. Each row's view tag is its
 * category string, so the shared click listener can tell which category was tapped.
 */
package cn.hz.ycqy.wonder.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.hz.ycqy.wonder.R;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryHolder> {

    private Context context;
    /**
     * The array comes from the constructor and is never replaced. A null array shows an empty
     * list.
     */
    private String[] categories;
    private LayoutInflater inflater;

    private View.OnClickListener clickListener;

    public CategoryAdapter(Context context, String[] categories, View.OnClickListener clickListener) {
        this.context = context;
        this.categories = categories;
        this.clickListener = clickListener;

        // The inflater is created once here and reused for every row.
        inflater = LayoutInflater.from(context);
    }

    @Override
    public CategoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with the parent but attachToRoot false applies the RecyclerView's layout
        // params without adding the view twice.
        View view = inflater.inflate(R.layout.image_classify_item_layout, parent, false);
        return new CategoryHolder(view);
    }

    @Override
    public void onBindViewHolder(CategoryHolder holder, int position) {
        String category = categories[position];
        holder.title.setText(category);
        holder.itemView.setTag(category);

        // Both branches set visibility because holders are recycled. A holder first bound at
        // position 0 and later reused at position 3 would otherwise keep showing the placeholder
        // and divider.
        if (position == 0) {
            holder.placeholder.setVisibility(View.VISIBLE);
            holder.divider.setVisibility(View.VISIBLE);
        } else {
            holder.placeholder.setVisibility(View.GONE);
            holder.divider.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return categories == null ? 0 : categories.length;
    }

    class CategoryHolder extends RecyclerView.ViewHolder {

        TextView title;
        View placeholder;
        View divider;

        public CategoryHolder(View itemView) {
            super(itemView);
            // The single listener is shared by all rows. It identifies the row through the string
            // tag set in onBindViewHolder.
            itemView.setOnClickListener(clickListener);
            title = (TextView) itemView.findViewById(R.id.tvText);
            placeholder = itemView.findViewById(R.id.placeHolder);
            divider = itemView.findViewById(R.id.divideLine);
        }
    }
}
