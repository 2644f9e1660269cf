/*
 * Holds the no-argument callback used, for one, as RecommendPopup's dismiss listener.
 */
package cn.hz.ycqy.wonder.manager;

/**
 * Callback types handed to the managers.
 */
public interface Callbacks {

    interface Callback {
        void onAction();
    }
}
