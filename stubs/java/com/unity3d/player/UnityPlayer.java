// Plain stand-in for the Unity engine's player view (the engine itself is not rebuilt): a
// FrameLayout holding a SurfaceView as child 0. UnitySendMessage logs each call and keeps the last
// ones for a run to read through getSentMessages().
package com.unity3d.player;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class UnityPlayer extends FrameLayout {

    private static final int KEPT_MESSAGES = 100;
    private static final LinkedList<String[]> sentMessages = new LinkedList<>();

    private final SurfaceView surfaceView;

    public UnityPlayer(Activity activity) {
        super(activity);
        surfaceView = new SurfaceView(activity);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Only shows the surface again; Unity's resume also resumes the paused player.
     */
    public void resume() {
        surfaceView.setVisibility(View.VISIBLE);
    }

    public void pause() {
        surfaceView.setVisibility(View.INVISIBLE);
    }

    public void windowFocusChanged(boolean hasFocus) {
        dispatchWindowFocusChanged(hasFocus);
    }

    public void configurationChanged(Configuration configuration) {
        dispatchConfigurationChanged(configuration);
    }

    public void quit() {
        removeAllViews();
    }

    /**
     * Only logs and keeps the call; Unity delivers it to the named object's method in the running
     * scene.
     */
    public static void UnitySendMessage(String object, String method, String message) {
        Log.i("UnityPlayer", object + "." + method + "(" + message + ")");
        synchronized (sentMessages) {
            sentMessages.add(new String[]{object, method, message});
            if (sentMessages.size() > KEPT_MESSAGES) {
                sentMessages.removeFirst();
            }
        }
    }

    /**
     * The last messages sent, oldest first, each as {object, method, message}.
     */
    public static List<String[]> getSentMessages() {
        synchronized (sentMessages) {
            return new ArrayList<>(sentMessages);
        }
    }
}
