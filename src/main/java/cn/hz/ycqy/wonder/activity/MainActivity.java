/*
 * Holds two view trees and switches the content between them: the Unity view created in onCreate,
 * and the native view created on the first GoNativeEvent and reused after that. nativeShown tells
 * which one is showing and decides where activity results go. Lifecycle and window callbacks are
 * passed on to U3dFragment. The notify socket opens in onCreate and closes in onDestroy.
 */
package cn.hz.ycqy.wonder.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import cn.hz.ycqy.wonder.event.NewMessageEvent;
import cn.hz.ycqy.wonder.event.ToolbarClickEvent;
import cn.hz.ycqy.wonder.fragment.MainFragment;
import cn.hz.ycqy.wonder.fragment.U3dFragment;
import cn.hz.ycqy.wonder.placeholder.GoNativeEvent;
import cn.hz.ycqy.wonder.socket.NotifySocketClient;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The main screen. It shows the Unity screen (U3dFragment) first and the native tabs
 * (MainFragment) on GoNativeEvent, and the Unity screen again on the tabs' toolbar button; both
 * are plain objects, not platform fragments. It forwards what U3dFragment asks for, reloads the
 * my tab when it comes back to the front over the tabs, hands each activity result to the screen
 * that opened the selector, and gives Unity U3dFragment's public methods through getU3dFragment.
 * While it lives it keeps the notify socket open, and has the notifications fetched when the
 * socket reports new ones.
 */
public class MainActivity extends BaseActivity {
    private U3dFragment u3dFragment;
    private MainFragment mainFragment;
    private boolean nativeShown;
    private View unityView;
    private View nativeView;
    private NotifySocketClient notifySocket;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        u3dFragment = new U3dFragment(this);
        // Modules are set up before the view is created, and the tab colours are loaded before any
        // native view exists.
        u3dFragment.initModules();
        mainFragment = new MainFragment(this, iRetrofit);
        mainFragment.loadTabColors();
        unityView = u3dFragment.createView((ViewGroup) getContentView());
        setContentView(unityView);
        notifySocket = new NotifySocketClient(this);
        notifySocket.start();
    }

    /**
     * What Unity calls: U3dFragment's public methods.
     */
    public U3dFragment getU3dFragment() {
        return u3dFragment;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGoNative(GoNativeEvent event) {
        // A repeated event while the tabs show changes nothing.
        if (!nativeShown) {
            nativeShown = true;
            if (nativeView == null) {
                nativeView = mainFragment.createView((ViewGroup) getContentView());
            }
            // The Unity view is replaced but kept in unityView for the way back.
            setContentView(nativeView);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onToolbarClick(ToolbarClickEvent event) {
        if (nativeShown) {
            nativeShown = false;
            setContentView(unityView);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNewMessage(NewMessageEvent event) {
        u3dFragment.stopScan();
    }

    @Override
    protected void onResume() {
        // super registers for bus events first; the my tab reloads only when the tabs are what the
        // user returns to.
        super.onResume();
        u3dFragment.onResume();
        if (nativeShown) {
            mainFragment.refreshMyTab();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        u3dFragment.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request 1000 is passed on to the Unity screen.
        if (requestCode == 1000) {
            u3dFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        u3dFragment.onConfigurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Unity is told when the window gains or loses focus.
        u3dFragment.setUnityFocus(hasFocus);
    }

    /**
     * The selector (1001, 1002) was opened by the screen that shows; 8888 comes from the tabs.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For example, 1001 while the Unity view shows goes to U3dFragment, while 8888 goes to the
        // tabs whichever view shows.
        if (nativeShown || requestCode == 8888) {
            mainFragment.onActivityResult(requestCode, resultCode, data);
        } else {
            u3dFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        // super unsubscribes and leaves ActivityStack before the socket and both screens are shut
        // down.
        super.onDestroy();
        notifySocket.close();
        u3dFragment.onDestroy();
        mainFragment.unsubscribe();
    }
}
