package cn.hz.ycqy.wonder.presenter;

import cn.hz.ycqy.wonder.bean.ListResult;
import cn.hz.ycqy.wonder.bean.SubjectBean;
import cn.hz.ycqy.wonder.http.ApiSubscriber;
import cn.hz.ycqy.wonder.http.RxHelper;
import cn.hz.ycqy.wonder.http.api.SocialApi;
import cn.hz.ycqy.wonder.network.RetrofitProvider;
import cn.hz.ycqy.wonder.presenter.contract.SubjectListContract;

import java.util.ArrayList;

import rx.Subscription;

public class SubjectListPresenter extends SubjectListContract.Presenter {

    private SubjectListContract.View2 view;
    private RetrofitProvider apiManager;
    /**
     * Pages are counted from 0 here; refresh resets to 0 and loadMore advances the page before the
     * request is sent. A failed request steps it back, so the next loadMore asks for it again.
     */
    private int page = 0;

    public SubjectListPresenter(SubjectListContract.View2 view, RetrofitProvider apiManager) {
        this.view = view;
        this.apiManager = apiManager;
    }

    @Override
    public void onCreate() {
        loadSubjects();
    }

    @Override
    public void refresh() {
        page = 0;
        loadSubjects();
    }

    @Override
    public void loadMore() {
        page++;
        loadSubjects();
    }

    private void loadSubjects() {
        final int requested = page;
        Subscription subscription = apiManager.getRetrofit()
                .create(SocialApi.class)
                .subjectList(requested, 20)
                .compose(RxHelper.<ListResult<SubjectBean>>resultTransformer())
                .subscribe(new ApiSubscriber<ListResult<SubjectBean>>() {
                    @Override
                    public void onNext(ListResult<SubjectBean> result) {
                        int size = result.content == null ? 0 : result.content.size();
                        // Uses the page this request asked for, so page 0 marks a refresh.
                        // A null list counts as 0 items and reports noMore.
                        view.showSubjects(result.content, requested == 0, size < 20);
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        // The view is told of an empty page that may have more, which ends its
                        // refresh or load-more and keeps what it shows.
                        page--;
                        view.showSubjects(new ArrayList<SubjectBean>(), false, false);
                    }
                });
        subscriptions.add(subscription);
    }
}
