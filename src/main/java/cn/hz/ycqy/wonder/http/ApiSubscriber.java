package cn.hz.ycqy.wonder.http;

import cn.hz.ycqy.wonder.bean.UnityDataBean;
import cn.hz.ycqy.wonder.event.DataErrorEvent;

import org.greenrobot.eventbus.EventBus;

import rx.Subscriber;

public abstract class ApiSubscriber<T> extends Subscriber<T> {
    public UnityDataBean.Item item;
    public int errorCode;

    public ApiSubscriber() {
    }

    public ApiSubscriber(UnityDataBean.Item item) {
        this.item = item;
    }

    public ApiSubscriber(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public void a() {
    }

    @Override
    public void b(T entity) {
        onNext(entity);
    }

    @Override
    public void b(Throwable e) {
        e.printStackTrace();
        if (e instanceof DataRuntimeException) {
            // Result code 2 is broadcast to the rest of the app
            switch (((DataRuntimeException) e).code) {
                case 2:
                    EventBus.a().c(new DataErrorEvent());
                    break;
            }
        }
        onError(e);
    }

    public abstract void onNext(T entity);

    public void onError(Throwable throwable) {

    }
}
