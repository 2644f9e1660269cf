// Small replacement of the FlowLayout library (not served by a registry here): the adapter that
// makes one tag view per item of its list and tells its TagFlowLayout when the list changed.
package com.zhy.view.flowlayout;

import android.view.View;

import java.util.List;

/**
 * Has no onSelected, unSelected or setSelectedList, unlike the library's.
 */
public abstract class TagAdapter<T> {

    final List<T> data;
    Runnable onDataChanged;

    public TagAdapter(List<T> data) {
        this.data = data;
    }

    public int getCount() {
        return data == null ? 0 : data.size();
    }

    public abstract View getView(FlowLayout parent, int position, T t);

    public void notifyDataChanged() {
        if (onDataChanged != null) {
            onDataChanged.run();
        }
    }
}
