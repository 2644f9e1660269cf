/*
 * Backs a ListView of subjects, showing each one's background image with a crop and rounded
 * corners, its name and how long ago it was posted. setItems replaces the list, and addItems
 * appends to it for paging. getView reuses recycled rows through a SubjectViewHolder kept under
 * R.id.tag, while the row's plain tag carries the subject's onNew value for the shared click
 * listener.
 */
package cn.hz.ycqy.wonder.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.hz.ycqy.wonder.R;
import cn.hz.ycqy.wonder.bean.SubjectBean;
import cn.hz.ycqy.wonder.glide.CornerTransform;
import cn.hz.ycqy.wonder.util.AppUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;

import java.util.List;

public class SubjectListAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<SubjectBean> items;

    private View.OnClickListener clickListener;

    private CornerTransform roundedCorners;
    private CenterCrop transformation;

    public SubjectListAdapter(Context context, View.OnClickListener clickListener) {
        this.context = context;
        this.clickListener = clickListener;

        inflater = LayoutInflater.from(context);

        transformation = new CenterCrop(context);
        roundedCorners = new CornerTransform(context, CornerTransform.CornerType.ALL);
    }

    public void setItems(List<SubjectBean> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * With no list yet the given list is adopted as it is; otherwise its items are appended in
     * place to the list that setItems or an earlier addItems supplied.
     */
    public void addItems(List<SubjectBean> newItems) {
        if (items == null) {
            this.items = newItems;
        } else {
            items.addAll(newItems);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the SubjectBean.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SubjectViewHolder holder;
        // A new row gets the click listener and a holder once; recycled rows keep both, and
        // getView then only rebinds their content.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.subject_list_item_layout, parent, false);
            convertView.setOnClickListener(clickListener);
            holder = new SubjectViewHolder(convertView);
            convertView.setTag(R.id.tag, holder);
        } else {
            holder = (SubjectViewHolder) convertView.getTag(R.id.tag);
        }
        SubjectBean subjectBean = items.get(position);
        // The plain tag is overwritten on each bind, so the listener always sees the value of the
        // subject now shown in this row.
        convertView.setTag(subjectBean.onNew);
        // Loading into a recycled row's ImageView replaces any request still pending for that
        // view, so an old image does not land on a reused row.
        Glide.with(context)
                .load(subjectBean.background)
                .bitmapTransform(new com.bumptech.glide.load.Transformation[]{transformation, roundedCorners})
                .into(holder.backgroundView);
        holder.nameView.setText(subjectBean.name);
        holder.timeView.setText(AppUtils.timeAgo(context, subjectBean.time));
        return convertView;
    }

    class SubjectViewHolder {
        ImageView backgroundView;
        TextView nameView;
        TextView timeView;

        public SubjectViewHolder(View convertView) {
            backgroundView = (ImageView) convertView.findViewById(R.id.ivBackground);
            nameView = (TextView) convertView.findViewById(R.id.tvName);
            timeView = (TextView) convertView.findViewById(R.id.tvTime);
        }
    }
}
