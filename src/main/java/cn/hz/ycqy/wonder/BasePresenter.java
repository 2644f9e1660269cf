/*
 * Gives each presenter one subscription container and a start hook that onCreate runs.
 */
package cn.hz.ycqy.wonder;

import rx.subscriptions.CompositeSubscription;

/**
 * Base of the presenters: holds their subscriptions and drops them on unsubscribe.
 */
public abstract class BasePresenter {
    protected CompositeSubscription subscriptions = new CompositeSubscription();

    public void onCreate() {
        start();
    }

    protected void start() {
    }

    public void unsubscribe() {
        // clear keeps the container usable, so later subscriptions can still be added.
        subscriptions.clear();
    }
}
