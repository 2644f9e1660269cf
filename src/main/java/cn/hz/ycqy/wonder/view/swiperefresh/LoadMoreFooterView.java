/*
 * Default load-more footer: a progress bar and a message inflated from one layout, switched
 * between four states by the LoadMoreFooter methods. It has only a Context constructor, so it is
 * built in code rather than from layout XML.
 */
package cn.hz.ycqy.wonder.view.swiperefresh;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.hz.ycqy.wonder.R;

/**
 * 加载更多view
 */

public class LoadMoreFooterView extends RelativeLayout implements LoadMoreFooter {
    private ProgressBar progressBar;
    private TextView loadingMsgView;

    public LoadMoreFooterView(Context context){
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        inflate(context, R.layout.loading_view_final_footer_default, this);
        progressBar = (ProgressBar) findViewById(R.id.pb_loading);
        loadingMsgView = (TextView) findViewById(R.id.tv_loading_msg);
    }

    @Override
    public void showClickToLoad() {
        progressBar.setVisibility(GONE);
        loadingMsgView.setText(R.string.loading_view_click_loading_more);
    }

    @Override
    public void showNoMore() {
        progressBar.setVisibility(GONE);
        loadingMsgView.setText(R.string.loading_view_no_more);
    }

    /**
     * Loading is the only state that shows the progress bar; the other three hide it and change
     * only the message.
     */
    @Override
    public void showLoading() {
        progressBar.setVisibility(VISIBLE);
        loadingMsgView.setText(R.string.loading_view_loading);
    }

    @Override
    public void showNetError() {
        progressBar.setVisibility(GONE);
        loadingMsgView.setText(R.string.loading_view_net_error);
    }

    /**
     * Returns this object, since the footer is itself the view.
     */
    @Override
    public View getFooterView() {
        return this;
    }
}
