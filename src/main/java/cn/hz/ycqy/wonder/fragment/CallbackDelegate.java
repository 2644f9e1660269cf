/*
 * Adapts a recommend presenter to Callbacks.Callback: each onAction calls loadDefault on the
 * wrapped presenter. Because the constructor is private, create is the only way to build one.
 */
package cn.hz.ycqy.wonder.fragment;

import cn.hz.ycqy.wonder.manager.Callbacks;
import cn.hz.ycqy.wonder.recommend.RecommendContract;

final class CallbackDelegate implements Callbacks.Callback {

    private final RecommendContract.Presenter delegate;

    static Callbacks.Callback create(RecommendContract.Presenter delegate) {
        return new CallbackDelegate(delegate);
    }

    private CallbackDelegate(RecommendContract.Presenter delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onAction() {
        this.delegate.loadDefault();
    }
}
