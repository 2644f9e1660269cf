/*
 * Embeds a UnityPlayer view in a layout and connects it to camera, orientation, tracking,
 * location, permission, recommendation, barcode, upload and profile components. It is passed as
 * the view or callback to each of those presenters. Callers must construct it, then call
 * initModules, then createView, then drive onResume, onPause and onDestroy. Its public methods
 * mostly forward to unityBridge, which sends results back to Unity by name through sendToUnity.
 * Methods that may run off the UI thread wrap their view work in runOnUiThread. State shared
 * between calls includes unityPaused, headerPending, userBean and the lazily built uploader and
 * dialogs.
 */
package cn.hz.ycqy.wonder.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.hz.ycqy.wonder.FlagStore;
import cn.hz.ycqy.wonder.FlagStoreImpl;
import cn.hz.ycqy.wonder.GodsEyeThread;
import cn.hz.ycqy.wonder.R;
import cn.hz.ycqy.wonder.activity.ImageSelectorActivity;
import cn.hz.ycqy.wonder.activity.SecondaryActivity;
import cn.hz.ycqy.wonder.activity.WebViewActivity;
import cn.hz.ycqy.wonder.bean.Card;
import cn.hz.ycqy.wonder.bean.MainRecommendBean;
import cn.hz.ycqy.wonder.bean.ScanResult;
import cn.hz.ycqy.wonder.bean.UnityDataBean;
import cn.hz.ycqy.wonder.bean.UserBean;
import cn.hz.ycqy.wonder.camera.CameraControl;
import cn.hz.ycqy.wonder.camera.CameraHost;
import cn.hz.ycqy.wonder.camera.CameraThread;
import cn.hz.ycqy.wonder.gl.ShaderLoader;
import cn.hz.ycqy.wonder.gl.UnityCameraRenderer;
import cn.hz.ycqy.wonder.gl.UnityContract;
import cn.hz.ycqy.wonder.glide.AvatarTransformation;
import cn.hz.ycqy.wonder.glide.UnityImageTarget;
import cn.hz.ycqy.wonder.http.OssUploader;
import cn.hz.ycqy.wonder.http.RxHelper;
import cn.hz.ycqy.wonder.location.AmapLocationProvider;
import cn.hz.ycqy.wonder.location.LocationContract;
import cn.hz.ycqy.wonder.location.LocationPresenterImpl;
import cn.hz.ycqy.wonder.location.LocationProvider;
import cn.hz.ycqy.wonder.manager.RecommendPopup;
import cn.hz.ycqy.wonder.manager.TipsManager;
import cn.hz.ycqy.wonder.network.ConfigStore;
import cn.hz.ycqy.wonder.network.RetrofitProvider;
import cn.hz.ycqy.wonder.network.RetrofitProviderImpl;
import cn.hz.ycqy.wonder.network.SharedPrefsConfig;
import cn.hz.ycqy.wonder.permission.PermissionContract;
import cn.hz.ycqy.wonder.permission.PermissionManager;
import cn.hz.ycqy.wonder.permission.PermissionPresenterImpl;
import cn.hz.ycqy.wonder.permission.PermissionState;
import cn.hz.ycqy.wonder.placeholder.GoNativeEvent;
import cn.hz.ycqy.wonder.placeholder.HoldStillEvent;
import cn.hz.ycqy.wonder.placeholder.ShowRecommendEvent;
import cn.hz.ycqy.wonder.placeholder.WelcomeGuideDismissEvent;
import cn.hz.ycqy.wonder.profile.ProfileContract;
import cn.hz.ycqy.wonder.profile.ProfilePresenter;
import cn.hz.ycqy.wonder.recommend.RecommendCache;
import cn.hz.ycqy.wonder.recommend.RecommendContract;
import cn.hz.ycqy.wonder.recommend.RecommendPresenter;
import cn.hz.ycqy.wonder.recommend.SharedPrefsRecommendCache;
import cn.hz.ycqy.wonder.thread.BarcodeDecoder;
import cn.hz.ycqy.wonder.thread.DecodeContract;
import cn.hz.ycqy.wonder.thread.OrientationSource;
import cn.hz.ycqy.wonder.thread.OrientationThread;
import cn.hz.ycqy.wonder.thread.TrackingThread;
import cn.hz.ycqy.wonder.util.BitmapUtils;
import cn.hz.ycqy.wonder.util.DisplayUtil;
import cn.hz.ycqy.wonder.util.Logger;
import cn.hz.ycqy.wonder.util.Preferences;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tendcloud.tenddata.TCAgent;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.Emitter;
import rx.Observable;
import rx.subscriptions.CompositeSubscription;

/**
 * Implements seven callback interfaces and hands itself as this to every presenter built in
 * initModules, so those presenters report back through the overridden methods below.
 */
public class U3dFragment implements LocationContract.LocationView, PermissionContract.PermissionView,
        OssUploader.UploadCallback, RecommendContract.View2, UnityContract.UnityView,
        ProfileContract.ProfileView, DecodeContract.DecodeCallback {

    private LocationContract.LocationPresenter locationPresenter;
    private PermissionContract.PermissionPresenter permissionPresenter;
    /**
     * The activity is used for dialogs, starting activities, runOnUiThread and permission calls;
     * the application context is used for inflation, string resources, Glide and preferences.
     */
    private Activity activity;
    private Context appContext;

    private UnityPlayer unityPlayer;
    private View rootView;
    private ViewGroup container;
    private ImageView helpIcon;
    private ImageView goNativeIcon;
    private ImageView rectIcon;
    private View maskView;
    private View topPlaceholder;

    private AlphaAnimation blinkAnimation;
    private ScaleAnimation pressAnimation;
    private CompositeSubscription subscriptions;
    /**
     * Set by suspendUnity and cleared by resumeUnity; showDefault reads it so the overlay icons
     * stay hidden while the scene is suspended.
     */
    private boolean unityPaused = false;
    /**
     * Holds the UnityCameraRenderer built in initModules; nearly every scene request in this class
     * goes through it.
     */
    private UnityContract.UnityPresenter unityBridge;
    /**
     * These two transformations are applied in this order to each recommendation icon: center crop
     * first, then AvatarTransformation.
     */
    private com.bumptech.glide.load.resource.bitmap.CenterCrop centerCrop;
    private AvatarTransformation circleCrop;
    /**
     * Holds only the popup from a type 2 recommendation, so that stillTimer can dismiss it; popups
     * for type 3 are not kept.
     */
    private RecommendPopup recommendPopup;
    private RecommendContract.Presenter recommendPresenter;

    private RetrofitProvider apiProvider;
    private ConfigStore configStore;

    /**
     * Decoding starts on the first camera frame and in showScene, and stops in onPause and
     * hideScene.
     */
    private DecodeContract.DecodeController barcodeDecoder;
    private GodsEyeThread sceneHelper;
    /**
     * The lambda reads sceneHelper when it is called, not when it is created, so it depends on
     * initModules assigning sceneHelper before the orientation source delivers its first event.
     */
    private OrientationSource.OrientationListener orientationListener = still ->
            sceneHelper.setPendingHoldStill(still);
    /**
     * Runs a single 3000 ms countdown whose tick interval equals its length, so only onFinish
     * matters. Each showRecommend of type 2 starts it, and onDestroy cancels it.
     */
    private CountDownTimer stillTimer = new CountDownTimer(3 * 1000, 3 * 1000) {

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // showRecommend assigns recommendPopup before it starts this timer, so the field is
            // set whenever onFinish runs.
            recommendPopup.dismiss();
        }
    };

    /**
     * Only stores the activity, the application context and the subscription set. initModules must
     * run before createView, because createView adds unityPlayer and calls unityBridge.
     */
    public U3dFragment(Activity activity) {
        this.activity = activity;
        appContext = activity.getApplicationContext();
        subscriptions = new CompositeSubscription();
    }

    public Context getContext() {
        return appContext;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Builds every collaborator. The UnityPlayer and camera host are created before the renderer
     * and decoder, which take them as arguments. The animations are built last because their
     * listener uses rectIcon and blinkAnimation.
     */
    public void initModules() {
        Context context = getContext();
        DisplayMetrics dm = appContext.getResources().getDisplayMetrics();
        configStore = SharedPrefsConfig.getInstance(context);
        FlagStore flagStore = FlagStoreImpl.getInstance();
        LocationProvider locationProvider = AmapLocationProvider.getInstance(context);
        PermissionState permissionState = PermissionManager.getInstance(context);
        RecommendCache recommendCache = SharedPrefsRecommendCache.getInstance(context);
        apiProvider = RetrofitProviderImpl.getInstance(configStore);
        unityPlayer = new UnityPlayer(getActivity());
        // When Unity's first child is a SurfaceView, turning z-order-on-top off keeps its surface
        // behind the window, so the icons and overlays in the layout can draw over it.
        if (unityPlayer.getChildAt(0) instanceof SurfaceView) {
            ((SurfaceView) unityPlayer.getChildAt(0)).setZOrderOnTop(false);
        }
        ShaderLoader shaderLoader = ShaderLoader.getInstance(context);

        CameraHost cameraHost = CameraThread.getInstance();
        // unityCallback runs once the camera reports its first frame; it starts the Unity bridge
        // and barcode decoding.
        cameraHost.setFirstFrameListener(unityCallback);

        OrientationSource orientationSource = OrientationThread.getInstance(context, cameraHost);
        orientationSource.setListener(orientationListener);
        // The tracker gets the screen density and height in pixels, while the barcode decoder
        // below gets the width and height.
        TrackingThread track = new TrackingThread(cameraHost, dm.density, dm.heightPixels);
        sceneHelper = new GodsEyeThread(appContext, cameraHost, locationProvider, EventBus.getDefault());

        locationPresenter = new LocationPresenterImpl(this, flagStore, locationProvider);
        permissionPresenter = new PermissionPresenterImpl(this, flagStore, permissionState);
        recommendPresenter = new RecommendPresenter(this, apiProvider, configStore,
                flagStore, locationProvider, recommendCache);
        unityBridge = new UnityCameraRenderer(this, apiProvider, unityPlayer, configStore,
                shaderLoader, flagStore, cameraHost, locationProvider, orientationSource, track);
        barcodeDecoder = new BarcodeDecoder(this, apiProvider, flagStore,
                cameraHost, dm.widthPixels, dm.heightPixels);

        centerCrop = new com.bumptech.glide.load.resource.bitmap.CenterCrop(appContext);
        circleCrop = new AvatarTransformation(appContext);

        initAnimations();
    }

    /**
     * Inflates without attaching to p, so the caller adds the returned view. The Unity player goes
     * in at index 0 so that every other child of container draws above it. Each icon click
     * subscription is kept in subscriptions.
     */
    public View createView(ViewGroup p) {
        rootView = LayoutInflater.from(activity).inflate(R.layout.fragment_u3d, p, false);
        container = (ViewGroup) rootView.findViewById(R.id.container);
        helpIcon = (ImageView) rootView.findViewById(R.id.ivHelp);
        goNativeIcon = (ImageView) rootView.findViewById(R.id.ivGoNative);
        rectIcon = (ImageView) rootView.findViewById(R.id.ivRect);
        maskView = rootView.findViewById(R.id.maskView);
        topPlaceholder = rootView.findViewById(R.id.topPlaceholder);
        container.addView(unityPlayer, 0);
        setUnityFocus(true);

        // Both icons share one throttled listener, which tells them apart by view id.
        subscriptions.add(RxHelper.throttleClick(helpIcon, iconClickListener));
        subscriptions.add(RxHelper.throttleClick(goNativeIcon, iconClickListener));
        return rootView;
    }

    /**
     * Tells Unity to unload with the command unloadNewage and an empty payload.
     */
    public void unloadScene() {
        unityBridge.sendToUnity("unloadNewage", "");
    }

    /**
     * The blink fades from 1 to 0 over 1000 ms and reverses forever. The press shrinks to 90%
     * about the icon's center over 250 ms and reverses once, taking about 500 ms in total. When
     * the press ends, the blink resumes.
     */
    private void initAnimations() {
        blinkAnimation = new AlphaAnimation(1f, 0f);
        blinkAnimation.setDuration(1000);
        blinkAnimation.setRepeatMode(Animation.REVERSE);
        blinkAnimation.setRepeatCount(Animation.INFINITE); // Repeat animation
        pressAnimation = new ScaleAnimation(1f, 0.9f, 1f, 0.9f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        pressAnimation.setDuration(250);
        pressAnimation.setRepeatMode(Animation.REVERSE);
        pressAnimation.setRepeatCount(1);
        pressAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The icon may have been hidden, for example by suspendUnity, while the press
                // played; the blink restarts only if it is still visible.
                if (rectIcon.getVisibility() == View.VISIBLE) {
                    rectIcon.clearAnimation();
                    rectIcon.startAnimation(blinkAnimation);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Registers with EventBus, which throws if this object is already registered, so each call
     * must be matched by the unregister in onPause. The welcome guide is offered only when it is
     * not already showing and permissions are granted. The mask covers the scene while the guide
     * is up.
     */
    public void onResume() {
        EventBus.getDefault().register(this);
        locationPresenter.onCreate();
        permissionPresenter.onCreate();
        unityBridge.onResume();

        FlagStore flagStore = FlagStoreImpl.getInstance();
        if (!flagStore.isWelcomeGuideShowing()) {
            if (flagStore.isPermissionsGranted()) {
                // The value that showWelcomeGuide returns becomes the showing flag, so the mask
                // below appears only if the guide was actually shown.
                flagStore.setWelcomeGuideShowing(TipsManager.showWelcomeGuide(getActivity()));
            }
            if (flagStore.isWelcomeGuideShowing()) {
                maskView.setVisibility(View.VISIBLE);
            }
        }
        // Asks for the recommendation of kind 0 on each resume; the result arrives in
        // showRecommend or showDefault.
        recommendPresenter.loadRecommend(0);
        System.out.println("u3d fragment on resume---------------->");
    }

    /**
     * This handler has no thread mode, so EventBus runs it on the thread that posts the event, and
     * it touches views.
     */
    @Subscribe
    public void onWelcomeGuideDismiss(WelcomeGuideDismissEvent event) {
        maskView.setVisibility(View.GONE);
        View welcomeView = LayoutInflater.from(appContext).inflate(R.layout.guide_welcome3, null);
        container.addView(welcomeView);
        // Tapping the button removes the overlay, clears the showing flag, stores welcome as true
        // in preferences and loads the default state.
        welcomeView.findViewById(R.id.tvKnow).setOnClickListener(view -> {
            container.removeView(welcomeView);
            FlagStoreImpl.getInstance().setWelcomeGuideShowing(false);
            Preferences.getInstance(appContext).putBoolean("welcome", true);
            recommendPresenter.loadDefault();
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void holdStill(HoldStillEvent event) {
        // Clearing first replaces any running blink, so the press animation starts from its own
        // beginning.
        rectIcon.clearAnimation();
        rectIcon.startAnimation(pressAnimation);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScanSuccess(ScanResult scanResult) {
        // Uses the bounds of the first node only, so each ScanResult posted here must carry at
        // least one node.
        unityBridge.onFrameAvailable(scanResult.byteBuffer, scanResult.nodes.get(0).bound);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void init3DCard(Card card) {
        unityBridge.sendObjectToUnity("init3DCard", card);
    }

    /**
     * Unregisters first so no events arrive while the bridge, decoder, location provider and scene
     * helper are stopped.
     */
    public void onPause() {
        EventBus.getDefault().unregister(this);
        unityBridge.onPause();
        barcodeDecoder.stopDecoding();
        locationPresenter.stopLocationProvider();
        sceneHelper.stop();
        System.out.println(getClass() + "------------------->onPause");
    }

    /**
     * Quits sceneHelper, cancels the popup timer and releases the bridge, decoder and location
     * subscriptions.
     */
    public void onDestroy() {
        sceneHelper.quit();
        stillTimer.cancel();
        unityBridge.onDestroy();
        barcodeDecoder.unsubscribe();
        locationPresenter.unsubscribe();
        System.out.println(getClass() + "------------------->onDestroy");
    }

    /**
     * shouldShowRequestPermissionRationale returns false both for granted permissions and for ones
     * denied with the do-not-ask-again option. So deniedList holds every required permission for
     * which no rationale applies, and the presenter uses it with the raw results. requestCode is
     * not checked.
     */
    public void onRequestPermissionsResult(int requestCode, final String[] permissions,
                                           int[] grantResults) {
        List<String> deniedList = new ArrayList<>();
        for (String permission : PermissionState.REQUIRED_PERMISSIONS) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission)) {
                deniedList.add(permission);
            }
        }
        permissionPresenter.onPermissionsResult(permissions, grantResults, deniedList);
    }

    public void onConfigurationChanged(Configuration config) {
        unityBridge.onConfigChanged(config);
    }

    public void setUnityFocus(boolean hasFocus) {
        unityBridge.onFocusChanged(hasFocus);
    }

    /**
     * Nickname editor views, looked up the first time showEditView runs.
     */
    View editContainer, confirmButton, cancelButton;
    EditText editText;
    OssUploader uploader;
    /**
     * Set by retakeHeader and retakeHeaderFromCamera. The next accepted image result then builds a
     * circle header image instead of uploading a tag.
     */
    boolean headerPending;
    /**
     * Set only while the upload that confirmUserInfo started is in flight; onSuccess and onError
     * clear it.
     */
    UserBean userBean;
    ProfilePresenter userInfoUploader;

    /**
     * Does nothing if the editor has never been shown.
     */
    private void hideEditView() {
        if (editContainer != null) {
            DisplayUtil.hideKeyboard(editContainer);
            editContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Views are bound once. Confirm and cancel share one listener, which checks view identity. The
     * text is cleared on every show.
     */
    public void showEditView() {
        if (editContainer == null) {
            editContainer = rootView.findViewById(R.id.editContainer);
            editText = (EditText) rootView.findViewById(R.id.edittext);
            confirmButton = rootView.findViewById(R.id.edit_confirm);
            cancelButton = rootView.findViewById(R.id.edit_cancel);
            confirmButton.setOnClickListener(confirmClickListener);
            cancelButton.setOnClickListener(confirmClickListener);
        }
        editContainer.setVisibility(View.VISIBLE);
        editText.setText("");
        DisplayUtil.showSoftInput(editText);
    }

    /**
     * TextUtils.isEmpty only tests for null or zero length, so a name made of a single space is
     * still sent to Unity as setNickname.
     */
    public void submitNickname() {
        String nickStr = editText.getText().toString();
        if (TextUtils.isEmpty(nickStr)) {
            showErrorToast(appContext.getString(R.string.tip_edittext));
        } else {
            unityBridge.sendToUnity("setNickname", nickStr);
        }
    }

    /**
     * Creates the uploader on first use and stores the given string as its upload path. Callers do
     * this before opening the selector, so the path is set when the result comes back.
     */
    private void uploadAvatar(String path) {
        if (uploader == null) {
            uploader = new OssUploader(apiProvider, this);
        }
        uploader.setUploadPath(path);
    }

    /**
     * Integer.MIN_VALUE is passed as the id when no store applies.
     */
    public void openImageSelector() {
        ImageSelectorActivity.startEditTag(getActivity(), Integer.MIN_VALUE);
    }

    /**
     * Reads the storeId query parameter of the string parsed as a Uri, so a query of storeId=42
     * gives 42. A missing or non-numeric parameter makes parseInt throw NumberFormatException.
     */
    public void openImageSelectorByStore(String storeId) {
        int id = Integer.parseInt(Uri.parse(storeId).getQueryParameter("storeId"));
        ImageSelectorActivity.startEditTag(getActivity(), id);
    }

    public void openCamera() {
        ImageSelectorActivity.startAddTag(getActivity(), Integer.MIN_VALUE);
    }

    public void openCameraByStore(String storeId) {
        int id = Integer.parseInt(Uri.parse(storeId).getQueryParameter("storeId"));
        ImageSelectorActivity.startAddTag(getActivity(), id);
    }

    /**
     * Acts only on RESULT_OK with request code 1001 or 1002. The path extra goes either into a
     * circle header for Unity or into a tag upload together with the tag_json extra.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK &&
                (requestCode == 1001 || requestCode == 1002)) {
            String logoPath = data.getStringExtra("path");
            if (uploader == null) {
                uploader = new OssUploader(apiProvider, this);
            }
            if (headerPending) {
                // The flag is cleared before the work starts, so one selection uses it up.
                headerPending = false;
                // The Observable has no scheduler, so makeCircleImage runs on the thread that
                // subscribes, and its result path goes to Unity as setHeaderFile.
                Observable.<String>create(emitter -> emitter.onNext(BitmapUtils.makeCircleImage(appContext, logoPath)),
                        Emitter.BackpressureMode.BUFFER)
                        .subscribe(s -> unityBridge.sendToUnity("setHeaderFile", s));
            } else {
                uploader.uploadJson(logoPath, data.getStringExtra("tag_json"));
            }
        }
    }

    @Override
    public void onSuccess(String logo) {
        Logger.debugMessage("Uploading onUploadSuccess:" + logo);
        // userBean is set only by confirmUserInfo, for its one avatar upload. Otherwise an upload
        // counts as a wall image and Unity gets wallRefresh. The avatar's returned logo goes into
        // the profile update, and userBean is cleared once its upload has ended.
        if (userBean == null) {
            unityBridge.sendToUnity("wallRefresh", logo);
        } else {
            userBean.logo = logo;
            updateUserInfo();
            userBean = null;
        }
    }

    @Override
    public void onError(Throwable t) {
        t.printStackTrace();
        Logger.debugMessage("Uploading onUploadFailed:");
        // Clearing userBean makes the next successful upload count as a wall image again.
        userBean = null;
        toastMessage(appContext.getString(R.string.upload_failed));
    }

    /**
     * Creates the profile presenter on first use; the server's reply comes back through showUser.
     */
    private void updateUserInfo() {
        if (userInfoUploader == null) {
            userInfoUploader = new ProfilePresenter(this, apiProvider);
        }
        userInfoUploader.updateUser(userBean);
    }

    /**
     * Passes the updated user JSON to Unity as uploadFinish, ending the flow that confirmUserInfo
     * starts.
     */
    @Override
    public void showUser(String user) {
        unityBridge.sendToUnity("uploadFinish", user);
    }

    /**
     * Always returns true after showing the message through TipsManager.
     */
    public boolean toastMessage(String message) {
        TipsManager.showToast(getActivity(), message);
        return true;
    }

    /**
     * A ShowRecommendEvent asks for the recommendation of kind 2.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowRecommendEvent(ShowRecommendEvent event) {
        recommendPresenter.loadRecommend(2);
    }

    private AlertDialog settingDialog;

    /**
     * The dialog is built once and reused. It cannot be cancelled, so one of the two buttons must
     * close it: cancel reports onLocatingFinished and the settings button reports
     * onLocatingStarted.
     */
    @Override
    public void showLocationDisabled() {
        if (settingDialog == null) {
            View locationSettingView = LayoutInflater.from(appContext).inflate(R.layout
                    .service_setting_layout, null);
            locationSettingView.findViewById(R.id.tvCancel).setOnClickListener(view -> {
                settingDialog.dismiss();
                locationPresenter.onLocatingFinished();
            });
            locationSettingView.findViewById(R.id.tvSetting).setOnClickListener(view -> {
                settingDialog.dismiss();
                locationPresenter.onLocatingStarted();
            });
            settingDialog = new AlertDialog.Builder(getActivity())
                    .setView(locationSettingView)
                    .setCancelable(false)
                    .create();
        }
        settingDialog.show();
    }

    /**
     * Opens the system location source settings screen.
     */
    @Override
    public void showLocating() {
        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * Finishes the host activity.
     */
    @Override
    public void hideLocating() {
        getActivity().finish();
    }

    /**
     * Uses request code 1000; onRequestPermissionsResult does not check the code.
     */
    @Override
    public void requestPermissions(String[] list) {
        ActivityCompat.requestPermissions(getActivity(), list, 1000);
    }

    private List<View> explainViews;
    private AlertDialog explainDialog;

    /**
     * The dialog is built once. The i-th entry of REQUIRED_PERMISSIONS controls the i-th of the
     * three explain rows, so that array must have at most three entries, in camera, location,
     * storage order. Both buttons call onRetry.
     */
    @Override
    public void showDeniedDialog(List<String> deniedList) {
        if (explainDialog == null) {
            View loadView = LayoutInflater.from(appContext).inflate(R.layout
                    .permissions_explain_layout, null);
            explainViews = new ArrayList<>();
            explainViews.add(loadView.findViewById(R.id.cameraLayout));
            explainViews.add(loadView.findViewById(R.id.locationLayout));
            explainViews.add(loadView.findViewById(R.id.storageLayout));
            loadView.findViewById(R.id.tvCancel).setOnClickListener(view -> {
                explainDialog.dismiss();
                permissionPresenter.onRetry();
            });
            loadView.findViewById(R.id.tvSetting).setOnClickListener(view -> {
                explainDialog.dismiss();
                permissionPresenter.onRetry();
            });
            explainDialog = new AlertDialog.Builder(getActivity())
                    .setView(loadView)
                    .setCancelable(false)
                    .create()
            ;
        }
        String[] permissions = PermissionState.REQUIRED_PERMISSIONS;
        int len = permissions.length;
        for (int i = 0; i < len; i++) {
            // For example, if only the permission at index 1 is denied, the second row is shown
            // and the other two are hidden.
            if (deniedList.contains(permissions[i])) {
                explainViews.get(i).setVisibility(View.VISIBLE);
            } else {
                explainViews.get(i).setVisibility(View.GONE);
            }
        }
        explainDialog.show();
    }

    private List<View> tipViews;
    private TextView permissionText;
    private AlertDialog tipsDialog;

    /**
     * Works like showDeniedDialog, and also joins the labels of the denied permissions into one
     * line. PERMISSION_LABELS must hold a string resource id at each index of
     * REQUIRED_PERMISSIONS. Cancel reports onRetryRequired and the settings button reports
     * onSettingsRequired.
     */
    @Override
    public void showRationaleDialog(List<String> deniedList) {
        if (tipsDialog == null) {
            View loadView = LayoutInflater.from(appContext).inflate(R.layout
                    .permissions_tips_layout, null);
            tipViews = new ArrayList<>();
            tipViews.add(loadView.findViewById(R.id.cameraLayout));
            tipViews.add(loadView.findViewById(R.id.locationLayout));
            tipViews.add(loadView.findViewById(R.id.storageLayout));
            loadView.findViewById(R.id.tvCancel).setOnClickListener(view -> {
                tipsDialog.dismiss();
                permissionPresenter.onRetryRequired();
            });
            loadView.findViewById(R.id.tvSetting).setOnClickListener(view -> {
                tipsDialog.dismiss();
                permissionPresenter.onSettingsRequired();
            });
            permissionText = (TextView) loadView.findViewById(R.id.tvPermission);
            tipsDialog = new AlertDialog.Builder(getActivity()).setView(loadView).setCancelable
                    (false).create()
            ;
        }
        String[] permissions = PermissionState.REQUIRED_PERMISSIONS;
        int[] names = PermissionState.PERMISSION_LABELS;
        StringBuilder sb = new StringBuilder();
        int len = permissions.length;
        for (int i = 0; i < len; i++) {
            if (deniedList.contains(permissions[i])) {
                tipViews.get(i).setVisibility(View.VISIBLE);
                // Each label is followed by a tab, so two denied permissions give the first label,
                // a tab, the second label, and a trailing tab.
                sb.append(appContext.getString(names[i])).append("\t");
            } else {
                tipViews.get(i).setVisibility(View.GONE);
            }
        }
        permissionText.setText(sb.toString());
        tipsDialog.show();
    }

    @Override
    public void showSettingsTip() {
        // Opens this app's details page in system settings, built from a package URI with the
        // app's package name.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
        activity.startActivity(intent);
    }

    private View recommendView;
    private TextView recommendTitle;
    private LinearLayout recommendContainer;

    /**
     * The content view is inflated once and reused, with its title and icons refreshed on each
     * call. Type 3 shows a dimmed, focusable popup that closes on an outside touch and loads the
     * default state when dismissed. Type 2 anchors a popup to topPlaceholder and lets stillTimer
     * close it after 3 seconds. Other types only fill the view.
     */
    @Override
    public void showRecommend(MainRecommendBean bean) {
        if (recommendView == null) {
            recommendView = LayoutInflater.from(appContext).inflate(R.layout
                    .main_recommend_layout, container, false);
            recommendTitle = (TextView) recommendView.findViewById(R.id.tvTitle);
            recommendContainer = (LinearLayout) recommendView.findViewById(R.id.recommendContainer);
        }
        recommendTitle.setText(bean.msg);
        // Removing the old icons keeps repeated calls from piling up entries; a null list gives no
        // icons.
        recommendContainer.removeAllViews();
        List<String> recommendList = bean.recommendList;
        int size = recommendList == null ? 0 : recommendList.size();
        for (int i = 0; i < size; i++) {
            ImageView iconView = (ImageView) LayoutInflater.from(appContext).inflate(R.layout
                    .main_recommend_item_layout, recommendContainer, false);
            recommendContainer.addView(iconView);
            Glide.with(appContext)
                    .load(recommendList.get(i))
                    .bitmapTransform(centerCrop, circleCrop)
                    .into(iconView);
        }
        int type = bean.type;
        // Type 1 shows nothing here.
        if (3 == type) {
            new RecommendPopup(appContext).setContentView(recommendView)
                    .setAnchor(null)
                    .setPosition(4)
                    .setShowAnimation(300, 0.3f, 1f)
                    .setDismissAnimation(300, 1f, 0f)
                    .setOutsideTouchDismiss(true)
                    .setBackgroundDim(true)
                    .setMargins(20, 20)
                    .setFocusable(true)
                    .setOnDismissListener(recommendPresenter::loadDefault)
                    .show()
            ;
        } else if (2 == type) {
            recommendPopup = new RecommendPopup(appContext).setContentView(recommendView)
                    .setPosition(1)
                    .setAnchor(topPlaceholder)
                    .setOffset(22, 0);
            recommendPopup.show();
            stillTimer.start();
        }
    }

    /**
     * Only state 2 hides the mask; any other value, such as 0 or 1, shows it.
     */
    @Override
    public void showLoading(int state) {
        if (state == 2) {
            maskView.setVisibility(View.GONE);
        } else {
            maskView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Always hides the mask and refreshes the bridge state, but shows and blinks the icons only
     * when the scene is not suspended.
     */
    @Override
    public void showDefault() {
        maskView.setVisibility(View.GONE);
        if (!unityPaused) {
            helpIcon.setVisibility(View.VISIBLE);
            goNativeIcon.setVisibility(View.VISIBLE);
            rectIcon.setVisibility(View.VISIBLE);
            rectIcon.startAnimation(blinkAnimation);
        }
        unityBridge.refreshState();
    }

    // ------------------------------------Unity 相关------------------------------------------//

    public int getSceneState() {
        // Returns the int result of the bridge's initRenderer.
        return unityBridge.initRenderer();
    }

    public void resetScene() {
        unityBridge.drawFrame();
    }

    /**
     * This getter and those below it return the bridge's values unchanged, under the names this
     * class exposes.
     */
    public int getWallCount() {
        return unityBridge.getWidth();
    }

    public int getCardCount() {
        return unityBridge.getHeight();
    }

    public int getSelectedIndex() {
        return unityBridge.getTrackedPosition();
    }

    public void clearSelection() {
        unityBridge.stopTracking();
    }

    public void refreshScene() {
        unityBridge.enableCapture();
    }

    public void pauseScene() {
        unityBridge.disableCapture();
    }

    public float getScaleX() {
        return unityBridge.getRotationX();
    }

    public float getScaleY() {
        return unityBridge.getRotationY();
    }

    public float getOffsetX() {
        return unityBridge.getRotationZ();
    }

    public float getOffsetY() {
        return unityBridge.getRotationW();
    }

    /**
     * Clears the paused flag before posting the UI work, so a showDefault that runs after this
     * call shows the icons again. The icon changes are posted with runOnUiThread, which runs them
     * at once when the caller is already on the UI thread.
     */
    public void resumeUnity() {
        unityPaused = false;
        unityBridge.restart();
        sceneHelper.clearCurrentResult();
        getActivity().runOnUiThread(() -> {
            helpIcon.setVisibility(View.VISIBLE);
            goNativeIcon.setVisibility(View.VISIBLE);
            rectIcon.setVisibility(View.VISIBLE);
            rectIcon.startAnimation(blinkAnimation);
        });
    }

    /**
     * Sets the paused flag, suspends the bridge and stops the scene helper, then hides all three
     * icons on the UI thread. The blink is cleared first so it does not keep running on a hidden
     * view.
     */
    public void suspendUnity() {
        unityPaused = true;
        unityBridge.suspend();
        sceneHelper.stop();
        getActivity().runOnUiThread(() -> {
            rectIcon.clearAnimation();
            rectIcon.setVisibility(View.GONE);
            helpIcon.setVisibility(View.GONE);
            goNativeIcon.setVisibility(View.GONE);
        });
    }

    public void startScene() {
        unityBridge.hide();
    }

    public void stopScene() {
        unityBridge.show();
    }

    /**
     * mode becomes the decoder's API key, and decoding starts only when the camera-hidden flag is
     * false.
     */
    public void showScene(String mode) {
        barcodeDecoder.setApiKey(mode);
        unityBridge.enableUpdates();
        if (!FlagStoreImpl.getInstance().isCameraHidden()) {
            barcodeDecoder.startDecoding();
        }
    }

    public void hideScene() {
        unityBridge.disableUpdates();
        barcodeDecoder.stopDecoding();
    }

    /**
     * The same string serves as the upload path and as the Uri whose storeId picks the store in
     * the selector.
     */
    public void selectImageForStore(String url) {
        uploadAvatar(url);
        openImageSelectorByStore(url);
    }

    public void takePhotoForStore(String url) {
        uploadAvatar(url);
        openCameraByStore(url);
    }

    // 大头照
    public void retakeHeader() {
        // Hides the editor and marks the next image result as a header, so onActivityResult takes
        // the circle image branch.
        hideEditView();
        headerPending = true;
        openImageSelector();
    }

    public void retakeHeaderFromCamera() {
        hideEditView();
        headerPending = true;
        openCamera();
    }

    /**
     * Null or empty messages are dropped instead of being passed to loadData.
     */
    public void dispatchToUnity(String message) {
        if (!TextUtils.isEmpty(message)) {
            unityBridge.loadData(message);
        }
    }

    @Override
    public void downloadUnityImage(UnityDataBean.Item item) {
        // Download the image to a file, then hand its uri to Unity.
        getActivity().runOnUiThread(() -> Glide.with(appContext).load(item.url)
                .downloadOnly(new UnityImageTarget(item) {
                    @Override
                    public void onResourceReady(File file, GlideAnimation<? super File> transition) {
                        String json = UnityDataBean.createImageJSON(item, Uri.fromFile(file).toString());
                        unityBridge.sendToUnity("dataReady", json);
                    }
                }));
    }

    /**
     * Forwards the key and value to the bridge's setLiked.
     */
    public void sendBooleanToUnity(String key, boolean value) {
        unityBridge.setLiked(key, value);
    }

    /**
     * Shows a confirmation dialog on the UI thread. Confirming parses the JSON into userBean and
     * uploads its header image, and onSuccess then stores the returned logo and sends the profile
     * update. Cancelling leaves userBean as it was.
     */
    public void confirmUserInfo(String userJson) {
        getActivity().runOnUiThread(() -> new AlertDialog.Builder(getActivity())
                .setMessage(R.string.confirm_user_info_modify)
                .setPositiveButton(R.string.sure, (dialog, which) -> {
                    userBean = new Gson().fromJson(userJson, UserBean.class);
                    if (uploader == null) {
                        uploader = new OssUploader(apiProvider, this);
                    }
                    uploader.uploadImage(userBean.header);
                })
                .setNegativeButton(R.string.cancel, null)
                .show());
    }

    public void showEditNickname() {
        getActivity().runOnUiThread(this::showEditView);
    }

    /**
     * Statuses 0 to 3 pick one of four status toasts, and 4 shows the free tip with an icon; any
     * other value shows nothing.
     */
    public void showStatusToast(int status) {
        getActivity().runOnUiThread(() -> {
            if (status == 0) {
                TipsManager.showFirstStatusToast(getActivity());
            } else if (status == 1) {
                TipsManager.showSecondStatusToast(getActivity());
            } else if (status == 2) {
                TipsManager.showThirdStatusToast(getActivity());
            } else if (status == 3) {
                TipsManager.showFourthStatusToast(getActivity());
            } else if (status == 4) {
                TipsManager.showIconToast(getActivity(), R.drawable.icon_free_toast, R.string.tips_free);
            }
        });
    }

    /**
     * Builds a bit mask with one bit for each guide not yet seen: card slide 1, wall slide 2, card
     * close 4, achieve 8. If only the wall slide and achieve guides have been seen, the result is
     * 1 | 4 = 5; all seen gives 0 and none seen gives 15.
     */
    public int getGuideStatus() {
        int ret = 0;
        if (!Preferences.getInstance(appContext).getBoolean("guide_card_slide")) {
            ret = 0x1;
        }
        if (!Preferences.getInstance(appContext).getBoolean("guide_wall_slide")) {
            ret |= 0x2;
        }
        if (!Preferences.getInstance(appContext).getBoolean("guide_card_close")) {
            ret |= 0x4;
        }
        if (!Preferences.getInstance(appContext).getBoolean("guide_achieve")) {
            ret |= 0x8;
        }
        Logger.debugMessage("ret getTipsStatus:" + ret);
        return ret;
    }

    public void openSecondaryActivity() {
        SecondaryActivity.startSettings(getActivity());
    }

    public void openWebView(String url) {
        WebViewActivity.start(getActivity(), url);
    }

    public void showToastOnUi(String message) {
        getActivity().runOnUiThread(() -> Toast.makeText(appContext, message, Toast.LENGTH_LONG)
                .show());
    }

    /**
     * objectJson is parsed by Gson into a map of string keys to string values and passed to
     * TCAgent.onEvent with the name and tag; malformed JSON makes Gson throw.
     */
    public void trackEvent(String name, String tag, String objectJson) {
        Logger.debugMessage("td:unity:" + name);
        TCAgent.onEvent(appContext, name, tag,
                (new Gson()).fromJson(objectJson, new TypeToken<HashMap<String, String>>() {
                }.getType()));
    }

    @Override
    public void toastAchieve(String name, String message) {
        TipsManager.showAchieveToast(getActivity(), name, message);
    }

    /**
     * Sends the decoded store object to Unity as barcodeScanFinish.
     */
    @Override
    public void onBarcodeResult(Object contributorStoreDto) {
        unityBridge.sendObjectToUnity("barcodeScanFinish", contributorStoreDto);
    }

    @Override
    public void onBarcodeError() {
        showErrorToast(appContext.getString(R.string.product_lack));
    }

    public void startScan() {
        // Forwards to the bridge's flushCookies, as stopScan below forwards to fetchNotifications.
        unityBridge.flushCookies();
    }

    public void stopScan() {
        unityBridge.fetchNotifications();
    }

    // -------------------------------- Click Listener ---------------------------------------- //

    private CameraControl.FirstFrameListener unityCallback = () -> {
        // This field is set by its initializer, before the constructor body runs, so it already
        // exists when initModules registers it with the camera host.
        unityBridge.onStart();
        barcodeDecoder.startDecoding();
    };

    /**
     * The go-native icon posts a GoNativeEvent, and the help icon opens the tutorial page in
     * WebViewActivity; clicks on any other id are ignored.
     */
    private rx.functions.Action1<View> iconClickListener = v -> {
        switch (v.getId()) {
            case R.id.ivGoNative:
                EventBus.getDefault().post(new GoNativeEvent());
                break;
            case R.id.ivHelp:
                WebViewActivity.start(getActivity(), "http://m.app.example/tutorial/index.html");
                break;
        }
    };

    private View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both buttons hide the editor first, so it closes even when an empty name leads to an
            // error toast; only the confirm button submits.
            hideEditView();
            if (v == confirmButton) {
                submitNickname();
            }
        }
    };

    public void showErrorToast(String message) {
        if (!toastMessage(message)) {
            Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
        }
    }
}
