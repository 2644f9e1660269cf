/*
 * Backs a ListView of users, each with an avatar, name, signature and a follow button. getView
 * binds a row, and updateFollowState styles the button from the bean's follow flag. Tapping the
 * button flips that flag on the bean kept in the button's tag, restyles the button at once and
 * then forwards the tap to the item click listener. The avatar listener can read the user's wid,
 * which is stored under R.id.tag on the avatar view.
 */
package cn.hz.ycqy.wonder.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.hz.ycqy.wonder.R;
import cn.hz.ycqy.wonder.bean.UserInfoBean;
import cn.hz.ycqy.wonder.glide.AvatarTransformation;

import com.bumptech.glide.Glide;

import java.util.List;

public class UserListAdapter extends BaseAdapter {

    private Context context;
    private List<UserInfoBean> items;

    private View.OnClickListener itemClickListener;
    /**
     * The bean comes from the follow layout's tag, set in getView, so a tap always acts on the
     * user now bound to that row.
     */
    private View.OnClickListener followClickListener = v -> {
        UserInfoBean userBean = (UserInfoBean) v.getTag();
        userBean.follow = !userBean.follow;
        // The follow text is taken as child 0 of the follow layout, the same view that
        // UserViewHolder finds as tvFollow.
        updateFollowState(v, (TextView) ((ViewGroup) v).getChildAt(0), userBean);
        // The item listener receives the follow layout view, whose tag is the bean with its flag
        // already flipped.
        itemClickListener.onClick(v);
    };
    private View.OnClickListener avatarClickListener;

    private Drawable followDrawable;
    private Drawable followedDrawable;
    private int followTextColor;
    private int followedTextColor;
    private AvatarTransformation roundedTransform;

    public UserListAdapter(Context context, View.OnClickListener itemClickListener, View.OnClickListener avatarClickListener) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.avatarClickListener = avatarClickListener;

        roundedTransform = new AvatarTransformation(context);
        Resources resources = context.getResources();
        followDrawable = resources.getDrawable(R.drawable.icon_follow_btn);
        // setCompoundDrawables draws using the drawable's bounds, so the bounds are set here once
        // to the drawable's minimum size.
        followDrawable.setBounds(0, 0, followDrawable.getMinimumWidth(), followDrawable.getMinimumHeight());
        followedDrawable = resources.getDrawable(R.drawable.icon_followed_btn);
        followedDrawable.setBounds(0, 0, followedDrawable.getMinimumWidth(), followedDrawable.getMinimumHeight());
        followedTextColor = resources.getColor(R.color.text_black);
        followTextColor = Color.WHITE;
    }

    public void setItems(List<UserInfoBean> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Appends in place to the list held now, or adopts the new list if there is none yet.
     */
    public void addItems(List<UserInfoBean> newItems) {
        if (items == null) {
            this.items = newItems;
        } else {
            this.items.addAll(newItems);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items == null ? 0 :items.size();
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
        UserViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.active_user_list_item_layout, null);
            holder = new UserViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (UserViewHolder) convertView.getTag();
        }

        UserInfoBean userBean = items.get(position);
        Glide.with(context).load(userBean.logo)
                .bitmapTransform(new com.bumptech.glide.load.Transformation[]{roundedTransform})
                .into(holder.logoView);
        // The avatar listener is set once in the holder, so the user's wid is stored per bind for
        // that listener to read.
        holder.logoView.setTag(R.id.tag, userBean.wid);
        holder.nameView.setText(userBean.nickName);
        holder.signatureView.setText(userBean.signature);
        // The bean is stored per bind because recycled rows show different users;
        // followClickListener reads it from here.
        holder.followLayout.setTag(userBean);

        // Restyling on every bind stops a recycled row from keeping the previous user's button
        // state.
        updateFollowState(holder.followLayout, holder.followText, userBean);

        return convertView;
    }

    class UserViewHolder {
        ImageView logoView;
        TextView nameView;
        TextView signatureView;
        View followLayout;
        TextView followText;

        public UserViewHolder(View view) {
            logoView = (ImageView) view.findViewById(R.id.ivLogo);
            logoView.setOnClickListener(avatarClickListener);
            nameView = (TextView) view.findViewById(R.id.tvName);
            signatureView = (TextView) view.findViewById(R.id.tvSignature);
            followLayout = view.findViewById(R.id.followLayout);
            followText = (TextView) view.findViewById(R.id.tvFollow);
            followLayout.setOnClickListener(followClickListener);
        }
    }

    /**
     * Each branch sets the background, icon, text color and text, so calling it again fully
     * replaces the previous style.
     */
    public void updateFollowState(View followLayout, TextView followText, UserInfoBean userBean) {
        if (userBean.follow) {
            followLayout.setBackgroundResource(R.drawable.corner_stroke_text_black);
            followText.setCompoundDrawables(followedDrawable, null, null, null);
            followText.setTextColor(followedTextColor);
            followText.setText(R.string.followed);
        } else {
            followLayout.setBackgroundResource(R.drawable.corner_solid_blue);
            followText.setCompoundDrawables(followDrawable, null, null, null);
            followText.setTextColor(followTextColor);
            followText.setText(R.string.follow);
        }
    }
}
