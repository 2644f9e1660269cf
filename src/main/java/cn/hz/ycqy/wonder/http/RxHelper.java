package cn.hz.ycqy.wonder.http;

import android.view.View;

import cn.hz.ycqy.wonder.ClickOnSubscribe;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class RxHelper {
    public static <T> Observable.Transformer<Result<T>, T> resultTransformer() {

        return observable -> observable.b(new Func1<Result<T>, Observable<T>>() {
            @Override
            public Observable<T> a(Result<T> entity) {
                return unwrap(entity);
            }

            Observable<T> unwrap(Result<T> entity) {
                if (entity.ret != 0) {
                    throw new DataRuntimeException(entity.ret, entity.msg);
                }
                return Observable.a(entity.result);
            }
        }).a(AndroidSchedulers.a()).b(Schedulers.a());
    }

    public static <T> Observable.Transformer<Result<T>, T> rawResultTransformer() {

        return observable -> observable.b(new Func1<Result<T>, Observable<T>>() {
            @Override
            public Observable<T> a(Result<T> entity) {
                return unwrap(entity);
            }

            Observable<T> unwrap(Result<T> entity) {
                if (entity.ret != 0) {
                    throw new DataRuntimeException(entity.ret, entity.msg);
                }
                return Observable.a(entity.result);
            }
        });
    }

    public static Subscription throttleClick(View targetView, Action1<View> onNext) {
        return Observable.a(new ClickOnSubscribe(targetView))
                .a(1, TimeUnit.SECONDS)
                .a(onNext);
    }

    public static Subscription throttleClickWithCode(View targetView, int throttleCode, Action1<View> onNext) {
        return Observable.a(new ClickOnSubscribe(targetView, throttleCode))
                .a(1, TimeUnit.SECONDS)
                .a(onNext);
    }
}
