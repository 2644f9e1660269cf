/*
 * Connects an Android camera feed and app services to a Unity player. initRenderer sets up an EGL
 * context, an external OES texture fed by a SurfaceTexture, and an offscreen framebuffer backed by
 * a 2D texture, and returns that texture's id; drawFrame then copies each new camera frame into
 * it. Lifecycle calls are forwarded to the UnityPlayer, the CameraHost and the orientation and
 * frame trackers, with FlagStore holding the permission, hidden, barcode and started flags they
 * consult. Network methods issue Retrofit requests and pass results to Unity through sendToUnity,
 * which sends marked Base64 text. drawFrame may only run after initRenderer has returned a
 * non-zero id.
 */
package cn.hz.ycqy.wonder.gl;

import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.location.Location;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.text.TextUtils;
import android.util.Base64;

import cn.hz.ycqy.wonder.camera.CameraHost;
import cn.hz.ycqy.wonder.camera.CameraSize;
import cn.hz.ycqy.wonder.bean.AchieveBean;
import cn.hz.ycqy.wonder.bean.NotifyCommonMessage;
import cn.hz.ycqy.wonder.bean.NotifyListResult;
import cn.hz.ycqy.wonder.bean.UnityDataBean;
import cn.hz.ycqy.wonder.http.ApiSubscriber;
import cn.hz.ycqy.wonder.http.RxHelper;
import cn.hz.ycqy.wonder.http.api.AccountApi;
import cn.hz.ycqy.wonder.http.api.Api;
import cn.hz.ycqy.wonder.http.api.NotifyApi;
import cn.hz.ycqy.wonder.FlagStore;
import cn.hz.ycqy.wonder.location.LocationProvider;
import cn.hz.ycqy.wonder.network.ConfigStore;
import cn.hz.ycqy.wonder.network.RetrofitProvider;
import cn.hz.ycqy.wonder.thread.FrameTracker;
import cn.hz.ycqy.wonder.thread.OrientationSource;

import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

import retrofit2.Retrofit;

import rx.Observable;
import rx.Subscription;

public class UnityCameraRenderer extends UnityContract.Renderer {

    /**
     * Created lazily by initRenderer and reused afterwards; drawFrame synchronizes on it, so it
     * must exist before the first frame is drawn.
     */
    public EglCore glHelper;
    /**
     * Framebuffer size with the preview dimensions swapped: width holds the preview height and
     * height holds the preview width.
     */
    public int width;
    public int height;
    private int textureId;
    private SurfaceTexture surfaceTexture;
    private TextureDrawer textureDrawer;
    /**
     * cameraStarted is set on every initRenderer call, while rendering becomes true only after the
     * framebuffer is built. onResume uses the pair to choose between reopening the camera, sending
     * texture 0 to Unity, or only restoring focus.
     */
    private volatile boolean cameraStarted = false, rendering = false;
    /**
     * Refilled from the SurfaceTexture on every frame and handed to the drawer so the camera image
     * is oriented correctly.
     */
    private float[] transformMatrix = new float[16];
    /**
     * Framebuffer whose color attachment is the texture that initRenderer returns; it stays 0
     * until a successful init.
     */
    private int framebufferId;

    private RetrofitProvider apiProvider;
    private FrameTracker frameTracker;
    private UnityPlayer unityPlayer;
    private LocationProvider locationProvider;
    private UnityContract.CameraCallback listener;
    private CameraShader shaders;
    private ConfigStore versionStore;
    private OrientationSource orientationSource;
    private FlagStore flagStore;
    private CameraHost cameraController;

    public UnityCameraRenderer(UnityContract.CameraCallback listener,
                               RetrofitProvider apiProvider,
                               UnityPlayer unityPlayer,
                               ConfigStore versionStore,
                               CameraShader shaders,
                               FlagStore flagStore,
                               CameraHost cameraController,
                               LocationProvider locationProvider,
                               OrientationSource orientationSource,
                               FrameTracker frameTracker) {
        this.listener = listener;
        this.apiProvider = apiProvider;
        this.unityPlayer = unityPlayer;
        this.versionStore = versionStore;
        this.shaders = shaders;
        this.flagStore = flagStore;
        this.cameraController = cameraController;
        this.locationProvider = locationProvider;
        this.orientationSource = orientationSource;
        this.frameTracker = frameTracker;
    }

    @Override
    public void onResume() {
        // Does nothing until permissions are granted, which matches the guard in onPause.
        if (flagStore.isPermissionsGranted()) {
            unityPlayer.resume();
            System.out.println("----------------------------------->unity resume");
            // When setup has finished, the camera is reopened only if barcode mode needs frames or
            // the camera is not hidden. When init was entered but did not finish, Unity is sent
            // texture id 0. When init never ran, only window focus is restored.
            if (rendering) {
                if (flagStore.isBarcodeMode() || !flagStore.isCameraHidden())
                    cameraController.openCamera(true);
            } else {
                if (cameraStarted)
                    sendToUnity("setCameraTexture", String.valueOf(0));
                else
                    unityPlayer.windowFocusChanged(true);
            }
        }
    }

    @Override
    public void onStart() {
        // The flag must be set before refreshState runs, because refreshState reads it.
        flagStore.setCameraStarted(true);
        refreshState();
    }

    @Override
    public void refreshState() {
        // Sensing starts only when both the started flag and the default-shown flag are set.
        if (flagStore.isCameraStarted() && flagStore.isDefaultShown()) {
            orientationSource.startSensing();
        }
    }

    @Override
    public void onFrameAvailable(ByteBuffer buffer, int[] point) {
        // Hands the camera buffer and point to the tracker and marks the orientation source as
        // stationary.
        frameTracker.startTracking(buffer, point);
        orientationSource.setStationary(true);
    }

    @Override
    public void onPause() {
        // Pauses Unity, closes the camera, clears the started flag and stops sensing and tracking,
        // but only when permissions were granted.
        if (flagStore.isPermissionsGranted()) {
            unityPlayer.pause();
            cameraController.closeCamera(true);
            flagStore.setCameraStarted(false);
            orientationSource.stopSensing();
            frameTracker.stopTracking();
        }
    }

    @Override
    public void onConfigChanged(Configuration config) {
        unityPlayer.configurationChanged(config);
    }

    @Override
    public void onFocusChanged(boolean focus) {
        unityPlayer.windowFocusChanged(true);
    }

    @Override
    public int initRenderer() {
        // Stays 0 on every failure path, whether the camera failed to open or an exception was
        // thrown, so callers can test for 0.
        int targetTextureId = 0;
        cameraStarted = true;
        rendering = false;
        try {
            if (glHelper == null)
                glHelper = new EglCore();
            // Saves whichever EGL context is current and switches to the own one for the GL calls
            // below. The saved context is restored on both the success path and the camera-failure
            // path.
            glHelper.saveCurrent();
            glHelper.makeOwnCurrent();
            // The OES texture and SurfaceTexture are created only once; later calls reuse them and
            // redo only the camera binding and the framebuffer.
            if (surfaceTexture == null) {
                textureId = createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
                surfaceTexture = new SurfaceTexture(textureId);
            }
            cameraController.setSurfaceTexture(surfaceTexture);
            // If the camera fails to open, the previous context is restored, rendering stays false
            // and the method returns 0.
            if (!cameraController.openCamera(false)) {
                glHelper.makeSavedCurrent();
            } else {
                CameraSize size = cameraController.getPreviewSize();
                // Dimensions are swapped here, so a 1280x720 preview gives width 720 and height
                // 1280.
                width = size.getHeight();
                height = size.getWidth();
                textureDrawer = new TextureDrawer(shaders, textureId);


                GLES20.glViewport(0, 0, width, height);
                // Allocates an empty RGBA texture of width by height (the data argument is null);
                // this is the render target whose id is returned.
                targetTextureId = createTexture(GLES20.GL_TEXTURE_2D);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, targetTextureId);
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);

                // createFramebuffer reads width and height, so they must be assigned before this
                // call.
                framebufferId = createFramebuffer(targetTextureId);

                System.out.println("fboID----------------------------->" + framebufferId);


                glHelper.makeSavedCurrent();


                // Set only once the framebuffer exists. drawFrame uses textureDrawer, surfaceTexture
                // and framebufferId, so call it only after initRenderer returned a non-zero id.
                rendering = true;
            }
        } catch (Exception e) {
            // Any GL or camera exception makes the method return 0.
            e.printStackTrace();
            targetTextureId = 0;
        }

        return targetTextureId;
    }

    @Override
    public void drawFrame() {
        // Locking the helper keeps the save, switch and restore sequence from interleaving with
        // another thread that uses the same helper.
        synchronized (glHelper) {
            glHelper.saveCurrent();
            glHelper.makeOwnCurrent();
            // Latches the newest camera frame into the OES texture, which requires the own context
            // to be current.
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(transformMatrix);

            //render first
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
            // Clears to opaque black so that areas the drawer leaves untouched do not keep the
            // previous frame.
            GLES20.glClearColor(0, 0, 0, 1);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            textureDrawer.draw(transformMatrix);
            // Unbinds the offscreen framebuffer before the caller's context is restored.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            //gl flush
            GLES20.glFlush();
            // Hands the caller's context back.
            glHelper.makeSavedCurrent();
        }
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getTrackedPosition() {
        // Returns the tracker's value unchanged; how the position is packed is defined by the
        // tracker.
        return frameTracker.getPackedPosition();
    }

    @Override
    public void stopTracking() {
        frameTracker.stopTracking();
    }

    @Override
    public void enableCapture() {
        orientationSource.setStationary(true);
    }

    @Override
    public void disableCapture() {
        orientationSource.setStationary(false);
    }

    @Override
    public float getRotationX() {
        return orientationSource.getX();
    }

    @Override
    public float getRotationY() {
        return orientationSource.getY();
    }

    @Override
    public float getRotationZ() {
        return orientationSource.getZ();
    }

    @Override
    public float getRotationW() {
        return orientationSource.getW();
    }

    @Override
    public void restart() {
        // Clears the hidden flag, reopens the camera, re-enables orientation tracking and resets
        // the frame tracker.
        flagStore.setCameraHidden(false);
        cameraController.openCamera(true);
        orientationSource.setTrackingEnabled(true);
        frameTracker.stopTracking();
    }

    @Override
    public void suspend() {
        orientationSource.setTrackingEnabled(false);
    }

    @Override
    public void hide() {
        flagStore.setCameraHidden(true);
        cameraController.closeCamera(true);
    }

    @Override
    public void show() {
        flagStore.setCameraHidden(false);
        cameraController.openCamera(true);
    }

    @Override
    public void enableUpdates() {
        flagStore.setBarcodeMode(true);
        // When the camera is hidden, it is opened so barcode mode still receives frames; when it
        // is visible, the camera is left as it is.
        if (flagStore.isCameraHidden())
            cameraController.openCamera(true);
    }

    @Override
    public void disableUpdates() {
        flagStore.setBarcodeMode(false);
        // Closes the camera only when it is hidden; a visible camera keeps running after barcode
        // mode ends.
        if (flagStore.isCameraHidden())
            cameraController.closeCamera(true);
    }

    @Override
    public void loadData(String json) {
        // A null list gives a count of 0, so no requests are made.
        UnityDataBean bean = new Gson().fromJson(json, UnityDataBean.class);
        int count = bean.list == null ? 0 : bean.list.size();
        // When there is no provider or no Retrofit instance, image items are still handled but
        // json and home items are skipped.
        Retrofit retrofit = apiProvider == null ? null : apiProvider.getRetrofit();

        for (int i = 0; i < count; ++i) {
            UnityDataBean.Item model = bean.list.get(i);
            // Items with a null or empty url are skipped before their type is examined.
            if (TextUtils.isEmpty(model.url))
                continue;
            Observable observable = null;
            // image items go to the listener. json items are fetched with the generic get, wrapped
            // by createDataJSON and sent to Unity as dataReady. Any other type is ignored.
            switch (model.type) {
                case "image":
                    listener.downloadUnityImage(model);
                    break;
                case "json":
                    if (retrofit != null) {
                        if(observable == null)
                            observable = retrofit.create(Api.class).get(model.url);
                        observable.compose(RxHelper.resultTransformer()).subscribe(new ApiSubscriber<Object>(model) {
                            @Override
                            public void onNext(Object o) {
                                String json = UnityDataBean.createDataJSON(model,o);
                                sendToUnity("dataReady",json);
                            }
                        });
                    }
                    break;
                case "home":
                    // home items request the home wall for the current latitude and longitude and
                    // report through the same dataReady path.
                    Location location = locationProvider.getLocation();
                    if (retrofit != null) {
                        // Because observable is assigned here, the generic get fallback below is
                        // not reached for home items.
                        observable = retrofit.create(AccountApi.class)
                                .homeWall(model.url, location.getLatitude(), location.getLongitude());
                        if (retrofit != null) {
                            if(observable == null)
                                observable = retrofit.create(Api.class).get(model.url);
                            observable.compose(RxHelper.resultTransformer()).subscribe(new ApiSubscriber<Object>(model) {
                                @Override
                                public void onNext(Object o) {
                                    String json = UnityDataBean.createDataJSON(model,o);
                                    sendToUnity("dataReady",json);
                                }
                            });
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void setLiked(String url, boolean liked) {
        // The endpoint receives the negation of liked, so passing liked=true sends false.
        Retrofit retrofit = apiProvider.getRetrofit();
        if (retrofit != null) {
            Subscription subscription = retrofit.create(Api.class)
                    .like(url, !liked)
                    .compose(RxHelper.resultTransformer())
                    .subscribe(new ApiSubscriber<Object>() {
                        @Override
                        public void onNext(Object o) {
                            //do nothing
                        }
                    });
            // Stored in the inherited subscriptions collection instead of being dropped.
            subscriptions.add(subscription);
        }
    }

    @Override
    public void sendToUnity(String target, String data) {
        // Null data is passed to Unity as null; any other text arrives in the form produced by
        // encodeBase64.
        UnityPlayer.UnitySendMessage("UnitySceneController", target, encodeBase64(data));
    }

    @Override
    public void sendObjectToUnity(String target, Object obj) {
        // The object is wrapped as {"result": ...} before it is encoded.
        UnityPlayer.UnitySendMessage("UnitySceneController", target, encodeBase64(obj == null ? null : toJson(obj)));
    }

    @Override
    public void flushCookies() {
        Subscription subscription = apiProvider.getRetrofit()
                .create(Api.class)
                .flushCookie()
                .compose(RxHelper.<Object>resultTransformer())
                .subscribe(new ApiSubscriber<Object>() {
                    @Override
                    public void onNext(Object o) {

                    }
                });
        subscriptions.add(subscription);
    }

    @Override
    public void fetchNotifications() {
        Subscription subscription = apiProvider.getRetrofit()
                .create(NotifyApi.class)
                .fetchNotify(versionStore.getMessageVersion(), versionStore.getSystemMessageVersion())
                .compose(RxHelper.<NotifyListResult>resultTransformer())
                .subscribe(new ApiSubscriber<NotifyListResult>() {
                    @Override
                    public void onNext(NotifyListResult result) {
                        // Both versions are saved before the message list is checked, so the next
                        // fetch uses them even when no messages came back.
                        versionStore.setMessageVersion(result.ver);
                        versionStore.setSystemMessageVersion(result.sysVer);
                        int count = result.msgs == null ? 0 : result.msgs.size();
                        if (count == 0)
                            return;
                        // Only the first message is handled; type 1 is shown as an achievement
                        // toast and other types are ignored.
                        NotifyCommonMessage msg = result.msgs.get(0);
                        switch (msg.type) {
                            case 1:
                                AchieveBean bean = msg.asAchieveBean();
                                listener.toastAchieve(bean.icon, bean.message);
                                break;
                        }
                    }
                });
        subscriptions.add(subscription);
    }

    @Override
    public void onDestroy() {
        // Runs the base class teardown first, then releases the camera, quits Unity and releases
        // the orientation source.
        super.onDestroy();
        cameraController.release();
        unityPlayer.quit();
        orientationSource.release();
    }

    /**
     * Returns null for null input or when UTF-8 is unsupported. Otherwise the result is "Base64:"
     * followed by Base64.DEFAULT output, which ends in a newline; for example "hi" becomes
     * "Base64:aGk=\n".
     */
    public String encodeBase64(String json) {
        String result = null;
        if (json != null) {
            try {
                byte[] bytes = json.getBytes("UTF-8");
                result = "Base64:" + new String(Base64.encode(bytes, Base64.DEFAULT));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public String toJson(Object data) {
        // For example, a list [1,2] becomes {"result":[1,2]}.
        return "{\"result\":" + new Gson().toJson(data) + "}";
    }

    /**
     * Generates one texture for the given target with linear filtering and edge clamping; the
     * texture is still bound to that target when it is returned.
     */
    private int createTexture(int target) {
        int[] array = new int[1];
        GLES20.glGenTextures(1, array, 0);
        GLES20.glBindTexture(target, array[0]);

        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return array[0];
    }

    /**
     * Builds a framebuffer with texture2D as its color attachment and a 16-bit depth renderbuffer
     * of width by height. width and height must already be set, and the framebuffer is still bound
     * on return.
     */
    private int createFramebuffer(int texture2D) {
        int[] array = new int[1];
        // gen framebuffer
        GLES20.glGenFramebuffers(1, array, 0);
        int framebufferId = array[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
        // gen renderbuffer
        GLES20.glGenRenderbuffers(1, array, 0);
        // The array is reused for the renderbuffer id, which is safe because the framebuffer id
        // was copied out of it above.
        int renderbuffer = array[0];

        // bind renderbuffer
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, renderbuffer);
        GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, width, height);

        // attach framebuffer
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture2D, 0);
        GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, renderbuffer);


        return framebufferId;
    }

}
