/*
 * start fetches the brand list once, unwraps it with the shared result transformer and passes the
 * list with its headers to the view. The request's subscription is added to the inherited
 * subscriptions. withHeaders is the only step between the server's list and the view, and it does
 * not reorder brands.
 */
package cn.hz.ycqy.wonder.presenter2;

import cn.hz.ycqy.wonder.bean.BrandBean;
import cn.hz.ycqy.wonder.bean.BrandResult;
import cn.hz.ycqy.wonder.http.ApiSubscriber;
import cn.hz.ycqy.wonder.http.RxHelper;
import cn.hz.ycqy.wonder.http.api.ImageTagApi;
import cn.hz.ycqy.wonder.network.RetrofitProvider;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;

/**
 * Loads the brand list, which the server sends grouped by initial, and puts a header entry before
 * each group: brands A1, A2, B1 show as [A], A1, A2, [B], B1.
 */
public class BrandPresenter extends BrandContract.BrandPresenterBase {
    private BrandContract.BrandView view;
    private RetrofitProvider apiProvider;

    public BrandPresenter(BrandContract.BrandView view, RetrofitProvider provider) {
        this.view = view;
        apiProvider = provider;
    }

    @Override
    public void start() {
        Subscription subscription = apiProvider.getRetrofit()
                .create(ImageTagApi.class)
                .brandList()
                .compose(RxHelper.<BrandResult>resultTransformer())
                .subscribe(new ApiSubscriber<BrandResult>() {
                    @Override
                    public void onNext(BrandResult result) {
                        view.showBrands(withHeaders(result.brands));
                    }
                });
        subscriptions.add(subscription);
    }

    /**
     * Always returns a new list, never null; a null input gives an empty list. A header is added
     * only when an initial differs from the last header's, so the input must already be grouped:
     * A1, B1, A2 would give [A], A1, [B], B1, [A], A2. A brand with a null initial gets no header
     * and stays under the current group.
     */
    private List<BrandBean> withHeaders(List<BrandBean> brands) {
        List<BrandBean> items = new ArrayList<>();
        if (brands == null) {
            return items;
        }
        // Starts as null, so the first non-null initial always opens a header.
        String initial = null;
        for (BrandBean brand : brands) {
            if (brand.initial != null && !brand.initial.equals(initial)) {
                initial = brand.initial;
                items.add(new BrandBean(initial));
            }
            items.add(brand);
        }
        return items;
    }
}
