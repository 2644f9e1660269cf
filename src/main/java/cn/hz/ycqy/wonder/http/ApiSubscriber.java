/*
 * Base subscriber for network calls: subclasses handle each value in onNext, while every error is
 * printed, a DataRuntimeException with code 2 is also posted app-wide as a DataErrorEvent, and
 * then onFailure is called.
 */
package cn.hz.ycqy.wonder.http;

import cn.hz.ycqy.wonder.bean.UnityDataBean;
import cn.hz.ycqy.wonder.event.DataErrorEvent;

import org.greenrobot.eventbus.EventBus;

import rx.Subscriber;

public abstract class ApiSubscriber<T> extends Subscriber<T> {
    public UnityDataBean.Item item;
    public int requestType;

    public ApiSubscriber() {
    }

    public ApiSubscriber(UnityDataBean.Item item) {
        this.item = item;
    }

    public ApiSubscriber(int requestType) {
        this.requestType = requestType;
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        e.printStackTrace();
        if (e instanceof DataRuntimeException) {
            // Result code 2 is broadcast to the rest of the app
            switch (((DataRuntimeException) e).code) {
                case 2:
                    EventBus.getDefault().post(new DataErrorEvent());
                    break;
            }
        }
        // This runs for every error, including code 2, so subclasses see the error either way.
        onFailure(e);
    }

    public abstract void onNext(T entity);

    public void onFailure(Throwable throwable) {

    }
}
