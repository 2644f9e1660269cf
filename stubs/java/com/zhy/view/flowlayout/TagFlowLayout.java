// Small replacement of the FlowLayout library (not served by a registry here): a FlowLayout filled
// from a TagAdapter. A click toggles the tag's selection (at most maxSelectCount tags when that is
// above 0), shown as the selected and checked state of the tag view, then calls the listener.
package com.zhy.view.flowlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public class TagFlowLayout extends FlowLayout {

    public interface OnTagClickListener {
        boolean onTagClick(View view, int position, FlowLayout parent);
    }

    private TagAdapter<?> adapter;
    private OnTagClickListener onTagClickListener;
    private int maxSelectCount = -1;
    /**
     * The chosen positions stay inside this view, with no getSelectedList or OnSelectListener as
     * in the library.
     */
    private final Set<Integer> selected = new LinkedHashSet<>();

    public TagFlowLayout(Context context) {
        super(context);
    }

    public TagFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(TagAdapter<?> adapter) {
        if (this.adapter != null) {
            this.adapter.onDataChanged = null;
        }
        this.adapter = adapter;
        selected.clear();
        adapter.onDataChanged = this::fill;
        fill();
    }

    public void setOnTagClickListener(OnTagClickListener listener) {
        onTagClickListener = listener;
    }

    public void setMaxSelectCount(int count) {
        maxSelectCount = count;
    }

    private void fill() {
        removeAllViews();
        int count = adapter.getCount();
        for (Iterator<Integer> it = selected.iterator(); it.hasNext(); ) {
            if (it.next() >= count) {
                it.remove();
            }
        }
        for (int i = 0; i < count; i++) {
            View view = tagView(adapter, i);
            mark(view, selected.contains(i));
            final int position = i;
            view.setOnClickListener(v -> onTagClicked(v, position));
            addView(view);
        }
    }

    private <T> View tagView(TagAdapter<T> tagAdapter, int position) {
        return tagAdapter.getView(this, position, tagAdapter.data.get(position));
    }

    private void onTagClicked(View view, int position) {
        if (selected.remove(position)) {
            mark(view, false);
        } else if (maxSelectCount <= 0 || selected.size() < maxSelectCount) {
            selected.add(position);
            mark(view, true);
        }
        if (onTagClickListener != null) {
            onTagClickListener.onTagClick(view, position, this);
        }
    }

    private static void mark(View view, boolean on) {
        view.setSelected(on);
        if (view instanceof Checkable) {
            ((Checkable) view).setChecked(on);
        }
    }
}
