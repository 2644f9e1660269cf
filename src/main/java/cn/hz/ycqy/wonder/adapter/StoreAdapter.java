/*
 * Lists cities and stores in a RecyclerView, picking a row layout by item kind. getItemViewType
 * gives 0 for a store with a null id and 1 for anything else. onCreateViewHolder and
 * onBindViewHolder pass to createStoreHolder and bindStore, which use the same rule to choose a
 * layout and a name.
 */
package cn.hz.ycqy.wonder.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.hz.ycqy.wonder.R;
import cn.hz.ycqy.wonder.bean.CityBean;
import cn.hz.ycqy.wonder.bean.StoreBean;

import java.util.List;

public class StoreAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * An untyped list holding CityBean and StoreBean objects mixed together.
     */
    private List items;

    private View.OnClickListener clickListener;

    public StoreAdapter(Context context, View.OnClickListener clickListener) {
        this.context = context;
        this.clickListener = clickListener;
    }

    public void setItems(List items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Only a StoreBean with a null id gets type 0; a CityBean, a StoreBean with an id, and any
        // other object all get type 1.
        Object item = items.get(position);
        if (item instanceof StoreBean) {
            // check if is defined store
            if (((StoreBean) item).id == null) {
                return 0;
            }
        }
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createStoreHolder(parent, viewType);
    }

    public StoreViewHolder createStoreHolder(ViewGroup parent, int viewType) {
        // Must agree with getItemViewType: type 0 uses the defined-store layout and every other
        // type uses the normal store layout.
        if (viewType == 0) {
            return new StoreViewHolder(View.inflate(context, R.layout.store_define_item_layout, null));
        } else {
            return new StoreViewHolder(View.inflate(context, R.layout.store_item_layout, null));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {
        bindStore((StoreViewHolder) h, position);
    }

    public void bindStore(StoreViewHolder holder, int position) {
        Object object = items.get(position);
        // The item itself is stored as the row's tag, so the shared click listener set in
        // StoreViewHolder can read which city or store was tapped.
        holder.itemView.setTag(object);
        // An object that is neither a CityBean nor a StoreBean is shown with an empty name.
        String name = "";
        if (object instanceof CityBean) {
            name = ((CityBean) object).name;
        } else if (object instanceof StoreBean) {
            if (((StoreBean) object).id == null) {
                // defined store
                name = context.getString(R.string.format_store_define, ((StoreBean) object).name);
            } else {
                // normal store
                name = ((StoreBean) object).name;
            }
        }
        holder.nameView.setText(name);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    class StoreViewHolder extends RecyclerView.ViewHolder {

        TextView nameView;

        public StoreViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(clickListener);
            nameView = (TextView) itemView.findViewById(R.id.tvName);
        }
    }
}
