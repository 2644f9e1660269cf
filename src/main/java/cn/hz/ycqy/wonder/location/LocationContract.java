/*
 * Pairs a location screen with its presenter: the presenter takes start, finish and stop events
 * and answers through the view's show and hide calls.
 */
package cn.hz.ycqy.wonder.location;

import cn.hz.ycqy.wonder.BasePresenter;

public interface LocationContract {

    interface LocationView {

        void showLocationDisabled();

        void showLocating();

        void hideLocating();

    }

    abstract class LocationPresenter extends BasePresenter {

        public abstract void onLocatingStarted();

        public abstract void onLocatingFinished();

        public abstract void stopLocationProvider();

    }
}
