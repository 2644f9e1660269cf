/*
 * Defines the three roles in the Unity bridge: the screen (UnityView), the object driving Unity's
 * camera and data (UnityPresenter), and a base for its implementations (Renderer). The screen
 * receives callbacks such as image downloads and achievement toasts. The presenter receives
 * lifecycle, frame, sensor and data calls.
 */
package cn.hz.ycqy.wonder.gl;

import android.content.res.Configuration;

import cn.hz.ycqy.wonder.BasePresenter;
import cn.hz.ycqy.wonder.bean.UnityDataBean;

import java.nio.ByteBuffer;

/**
 * Contract between the Unity screen and the renderer that bridges the camera, the sensors and the
 * app's data into Unity.
 */
public interface UnityContract {

    /**
     * Calls from the renderer back to the screen.
     */
    interface CameraCallback {
        void downloadUnityImage(UnityDataBean.Item item);

        void toastAchieve(String icon, String message);
    }

    /**
     * Adds nothing beyond CameraCallback.
     */
    interface UnityView extends CameraCallback {
    }

    /**
     * Everything the screen and Unity call on the renderer, from lifecycle and frames to rotation
     * values and data.
     */
    interface UnityPresenter {
        void sendToUnity(String target, String data);

        void sendObjectToUnity(String target, Object obj);

        void onResume();

        void onPause();

        void onStart();

        void onDestroy();

        void onConfigChanged(Configuration config);

        void onFocusChanged(boolean focus);

        void refreshState();

        void onFrameAvailable(ByteBuffer buffer, int[] point);

        int initRenderer();

        void drawFrame();

        int getWidth();

        int getHeight();

        int getTrackedPosition();

        void stopTracking();

        void enableCapture();

        void disableCapture();

        float getRotationX();

        float getRotationY();

        float getRotationZ();

        float getRotationW();

        void restart();

        void suspend();

        void hide();

        void show();

        void enableUpdates();

        void disableUpdates();

        void loadData(String json);

        void setLiked(String url, boolean liked);

        void flushCookies();

        void fetchNotifications();
    }

    /**
     * Inherits from BasePresenter and leaves every UnityPresenter method abstract except
     * onDestroy.
     */
    abstract class Renderer extends BasePresenter implements UnityPresenter {

        /**
         * Only calls unsubscribe. A subclass that overrides onDestroy should call super to keep
         * that.
         */
        @Override
        public void onDestroy() {
            unsubscribe();
        }
    }
}
