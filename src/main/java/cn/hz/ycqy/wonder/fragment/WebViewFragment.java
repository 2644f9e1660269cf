/*
 * Shows a WebView page whose URL comes from the url argument and lets the page reach native code
 * through a JsBridge exposed as JSBridge. When the page opens a file input, the chooser callback
 * is stored. A picker with an extra camera option is then started on the host activity under
 * request 110, and the host must pass that result on to onActivityResult. The picked or captured
 * image is compressed with Luban and handed back through deliverResult, which also answers null on
 * cancel or compression failure.
 */
package cn.hz.ycqy.wonder.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.hz.ycqy.wonder.R;
import cn.hz.ycqy.wonder.jsbridge.JsBridge;
import cn.hz.ycqy.wonder.util.FileUtils;
import cn.hz.ycqy.wonder.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import top.zibin.luban.OnCompressListener;

public class WebViewFragment extends BaseFragment {
    public static final String TAG = "WebViewFragment";

    WebView webView;
    ValueCallback<Uri> filePathCallback;
    ValueCallback<Uri[]> filePathCallbacks;
    private Uri photoUri;

    public static WebViewFragment newInstance(Bundle args) {
        WebViewFragment fragment = new WebViewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void initView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_webview, container, false);
        webView = (WebView) rootView.findViewById(R.id.webview);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true); // JS交互开启
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(false); // 缩放
        settings.setAllowFileAccess(true); // 允许访问文件
        settings.setJavaScriptCanOpenWindowsAutomatically(true); //支持通过JS打开新窗口
        settings.setLoadsImagesAutomatically(true); // 支持自动加载图片
        settings.setDefaultTextEncodingName("utf-8");//设置编码格式
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link is loaded inside this WebView; returning true stops the system from
                // handing the URL to another app.
                view.loadUrl(url);
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView webView, String s) {
                super.onReceivedTitle(webView, s);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> cb, FileChooserParams params) {
                // Returning true means this fragment owns cb and must eventually call
                // onReceiveValue on it, which deliverResult does exactly once.
                filePathCallbacks = cb;
                openChooser();
                return true;
            }

        });
        JsBridge bridge = new JsBridge(getActivity(), webView);
        webView.addJavascriptInterface(bridge, "JSBridge");

        // The arguments must carry url. The page loads only once, because initView runs only while
        // rootView is null.
        String url = getArguments().getString("url");
        webView.loadUrl(url);
    }

    public Uri createCaptureUri() {
        // Only the path is chosen here; the camera app writes the file to it through EXTRA_OUTPUT.
        File file = new File(FileUtils.getPicturesDir(getContext()), System.currentTimeMillis() + ".jpg");
        photoUri = Uri.fromFile(file);
        Logger.debugMessage("path=" + file.getAbsolutePath());
        return photoUri;
    }

    private void openChooser() {
        Intent chooserIntent = new Intent(Intent.ACTION_GET_CONTENT);
        chooserIntent.addCategory(Intent.CATEGORY_OPENABLE);
        chooserIntent.setType("image/*");
        Intent intent = Intent.createChooser(chooserIntent, "Image Chooser");

        List<Intent> extraIntents = new ArrayList<>();
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);
        // A new capture Uri is made each time the chooser opens, so photoUri always matches this
        // chooser's possible photo.
        photoUri = createCaptureUri();
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        extraIntents.add(cameraIntent);
        intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents.toArray(new Parcelable[extraIntents.size()]));

        // Started on the activity, not the fragment, so the result reaches this fragment only if
        // the host forwards it.
        getActivity().startActivityForResult(intent, 110);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debugMessage("fragment onActivityResult");
        if (requestCode == 110 && resultCode == Activity.RESULT_OK && (filePathCallback != null || filePathCallbacks != null)) {
            Uri result = null;
            // A gallery pick returns its Uri in data; a camera capture written to EXTRA_OUTPUT may
            // return none, in which case the saved photoUri is used.
            if (data != null && data.getData() != null) {
                result = data.getData();
            } else {
                result = photoUri;
            }
            Logger.debugMessage("result:" + result);
            // The page is answered only from these listener callbacks: the compressed file on
            // success, null on error.
            top.zibin.luban.Luban.with(getActivity()).load(FileUtils.getFileFromUri(appContext, result)).setCompressListener(new OnCompressListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onSuccess(File file) {
                    deliverResult(Uri.fromFile(file));
                }

                @Override
                public void onError(Throwable e) {
                    deliverResult(null);
                }
            }).launch();
        } else if (requestCode == 110) {
            // A cancelled chooser still answers the page, with no file.
            deliverResult(null);
        }
    }

    private void deliverResult(Uri result) {
        // The single-Uri callback wins if both are set. Each callback is cleared after one answer,
        // so a later result cannot reach a page input twice.
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(result);
            filePathCallback = null;
        } else if (filePathCallbacks != null) {
            Logger.debugMessage("onReceiveValue");
            // A null result is passed on as null, not as an empty array.
            filePathCallbacks.onReceiveValue(result == null ? null : new Uri[]{result});
            filePathCallbacks = null;
        }
    }

}
