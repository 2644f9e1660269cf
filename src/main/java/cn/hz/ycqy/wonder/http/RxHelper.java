/*
 * Rx helpers: two transformers that unwrap a Result envelope into its payload, plus throttled
 * click streams built on ClickOnSubscribe.
 */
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
    /**
     * Unwraps each Result, subscribes on the io scheduler and delivers on the main thread.
     */
    public static <T> Observable.Transformer<Result<T>, T> resultTransformer() {

        return observable -> observable.flatMap(new Func1<Result<T>, Observable<T>>() {
            @Override
            public Observable<T> call(Result<T> entity) {
                return unwrap(entity);
            }

            Observable<T> unwrap(Result<T> entity) {
                // A non-zero ret is thrown inside flatMap, which RxJava turns into onError. For
                // example, a ret of 2 reaches ApiSubscriber.onError as a DataRuntimeException and
                // posts a DataErrorEvent.
                if (entity.ret != 0) {
                    throw new DataRuntimeException(entity.ret, entity.msg);
                }
                return Observable.just(entity.result);
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io());
    }

    /**
     * Does the same unwrapping with no schedulers, so the caller picks the threads, as OssUploader
     * does after chaining further calls.
     */
    public static <T> Observable.Transformer<Result<T>, T> rawResultTransformer() {

        return observable -> observable.flatMap(new Func1<Result<T>, Observable<T>>() {
            @Override
            public Observable<T> call(Result<T> entity) {
                return unwrap(entity);
            }

            Observable<T> unwrap(Result<T> entity) {
                if (entity.ret != 0) {
                    throw new DataRuntimeException(entity.ret, entity.msg);
                }
                return Observable.just(entity.result);
            }
        });
    }

    public static Subscription throttleClick(View targetView, Action1<View> onNext) {
        // throttleFirst passes the first click and drops the rest for one second, so a double tap
        // within a second triggers onNext once.
        return Observable.create(new ClickOnSubscribe(targetView))
                .throttleFirst(1, TimeUnit.SECONDS)
                .subscribe(onNext);
    }

    public static Subscription throttleClickWithCode(View targetView, int code, Action1<View> onNext) {
        return Observable.create(new ClickOnSubscribe(targetView, code))
                .throttleFirst(1, TimeUnit.SECONDS)
                .subscribe(onNext);
    }
}
