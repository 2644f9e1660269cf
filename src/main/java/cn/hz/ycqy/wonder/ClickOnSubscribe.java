/*
 * Turns click listeners into an RxJava observable. Subscribing installs a listener that forwards
 * each clicked view, and unsubscribing removes it on the main thread. A view holds only one
 * listener, so a new subscription replaces the previous one.
 */
package cn.hz.ycqy.wonder;

import android.support.v7.widget.Toolbar;
import android.view.View;

import rx.Observable;
import rx.Subscriber;
import rx.android.MainThreadSubscription;

/**
 * Emits the view on each click. With code 1 on a Toolbar it emits the navigation button's clicks.
 */
public class ClickOnSubscribe implements Observable.OnSubscribe<View> {
    private final View view;
    private final int code;

    public ClickOnSubscribe(View view) {
        this(view, 0);
    }

    public ClickOnSubscribe(View view, int code) {
        this.view = view;
        this.code = code;
    }

    @Override
    public void call(Subscriber<? super View> subscriber) {
        View.OnClickListener listener = v -> {
            // Clicks that come after unsubscription but before the listener is removed are dropped
            // here.
            if (!subscriber.isUnsubscribed()) {
                subscriber.onNext(v);
            }
        };
        setListener(listener);
        subscriber.add(new MainThreadSubscription() {
            @Override
            protected void onUnsubscribe() {
                setListener(null);
            }
        });
    }

    /**
     * Used both to install and to clear, so the listener is always removed from the same target it
     * was set on.
     */
    private void setListener(View.OnClickListener listener) {
        if (code == 1 && view instanceof Toolbar) {
            ((Toolbar) view).setNavigationOnClickListener(listener);
        } else {
            view.setOnClickListener(listener);
        }
    }
}
