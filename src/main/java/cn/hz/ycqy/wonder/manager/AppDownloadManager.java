/*
 * Shows a new-version dialog and, when the user accepts, downloads an APK with a progress dialog,
 * checks it, and launches the system installer. showUpdateDialog chooses its buttons from
 * version.state; downloadApk builds a one-off OkHttp and Retrofit client whose network interceptor
 * wraps the response body to report progress. The body is written to the file from
 * FileUtils.getApkFile, and installation happens only if the archive's package name and signatures
 * match the running app. On failure the file is deleted and an error string is posted to the
 * EventBus default bus.
 */
package cn.hz.ycqy.wonder.manager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import cn.hz.ycqy.wonder.R;
import cn.hz.ycqy.wonder.bean.Version;
import cn.hz.ycqy.wonder.Constants;
import cn.hz.ycqy.wonder.util.FileUtils;
import cn.hz.ycqy.wonder.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.Retrofit;

import rx.Observable;

public class AppDownloadManager {
    public static void showUpdateDialog(final Activity activity, final Version version, final DismissCallback callback) {
        // "new" shows nothing. "update" can be declined or cancelled, and either one calls the
        // callback. "force" and "notice" finish the activity when cancelled. Any other state shows
        // the message with no buttons.
        if("new".equals(version.state))
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(version.msg).setTitle(R.string.new_version);
        if("update".equals(version.state)){
            builder.setPositiveButton(R.string.update, (dialog, which) -> {
                downloadApk(activity, version);
                dialog.dismiss();
            }).setNegativeButton(R.string.cancel, (dialog, which) -> {
                dialog.dismiss();
                if(callback != null)
                    callback.onDismiss();
            }).setOnCancelListener(dialog -> {
                if(callback != null)
                    callback.onDismiss();
            });
        }else if("force".equals(version.state)){
            // There is no negative button here, and cancelling finishes the activity, so the user
            // can only update or leave.
            builder.setPositiveButton(R.string.update, (dialog, which) -> {
                downloadApk(activity, version);
                dialog.dismiss();
            }).setOnCancelListener(dialog -> activity.finish());
        }else if("notice".equals(version.state)) {
            builder.setTitle(R.string.tip);
            builder.setPositiveButton(R.string.know, (dialog, which) -> {
                dialog.dismiss();
                activity.finish();
            }).setOnCancelListener(dialog -> activity.finish());
        }
        builder.create().show();
    }

    public static void downloadApk(final Activity activity, Version version) {
        // Made non-cancelable so the user cannot dismiss it during the download; every outcome
        // below dismisses it.
        final ProgressDialog mProgressDialog = new ProgressDialog(activity);
        mProgressDialog.setMessage(activity.getString(R.string.downloading));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

        // Swaps the response body for a ProgressResponseBody. The listener multiplies before
        // dividing, so 5,000,000 of 20,000,000 bytes gives 500,000,000 / 20,000,000 = 25. The
        // update is posted to the UI thread.
        Interceptor responseInterceptor = chain -> {
            Response originalResponse = chain.proceed(chain.request());
            return originalResponse.newBuilder().body(new ProgressResponseBody(chain.request().url().toString(),
                    originalResponse.body(), (bytesRead, contentLength, done) -> {
                int progress = (int) (100 * bytesRead / contentLength);
                activity.runOnUiThread(() -> mProgressDialog.setProgress(progress));
            })).build();
        };

        // The timeout values are counts of Constants.timeUnit: 15000 to connect, 60000 to write
        // and 20000 to read.
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                .connectTimeout(15 * 1000, Constants.timeUnit)
                .writeTimeout(60 * 1000, Constants.timeUnit)
                .readTimeout(20 * 1000, Constants.timeUnit)
                .addNetworkInterceptor(responseInterceptor);

        // Retrofit requires a base URL, but the @Url parameter passes the full download address,
        // which replaces the base URL.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://www.download.example")
                .client(clientBuilder.build())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .build();

        File file = FileUtils.getApkFile(activity);
        // When no file is available, a storage message is posted, the dialog is closed and no
        // request is made.
        if(file == null){
            org.greenrobot.eventbus.EventBus.getDefault().post(activity.getString(R.string.sdcard_unavailable));
            mProgressDialog.dismiss();
            return;
        }
        retrofit.create(Api.class)
                .download(version.url)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .map(responseBody -> writeStream(responseBody.byteStream(), file))
                .subscribe(result -> {
                    Logger.debugMessage("subscribe");
                    mProgressDialog.dismiss();
                    // Installs only when the signature check passes; otherwise the file is deleted
                    // and an error is posted.
                    if (isSignedAsInstalledApp(activity, file)) {
                        installApk(activity, file);
                    } else {
                        FileUtils.deleteRecursively(file);
                        org.greenrobot.eventbus.EventBus.getDefault().post(activity.getString(R.string.app_download_error));
                    }
                }, throwable -> {
                    // Network or stream errors also delete the partial file and close the dialog.
                    FileUtils.deleteRecursively(file);
                    mProgressDialog.dismiss();
                    org.greenrobot.eventbus.EventBus.getDefault().post(activity.getString(R.string.app_download_error));
                });
    }

    /**
     * Copies the stream to the file in 8 KB chunks and returns true only when the copy and both
     * closes succeed; an IOException returns false.
     */
    private static boolean writeStream(InputStream is, File destFile) {
        boolean flag = false;
        byte[] buf = new byte[8192];
        int len = 0;
        FileOutputStream fos = null;
        try {
            // FileOutputStream truncates an existing file, so an earlier download is overwritten
            // rather than appended to.
            if (!destFile.exists())
                destFile.createNewFile();

            fos = new FileOutputStream(destFile);

            // 开始循环下载
            while ((len = is.read(buf, 0, buf.length)) != -1) {
                fos.write(buf, 0, len);
            }

            fos.flush();
            fos.close();
            is.close();
            flag = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // 出错时也关闭两个流
            try {
                if (fos != null)
                    fos.close();
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return flag;
    }

    /**
     * Returns true only when the archive parses, its package name equals the app's, it has at
     * least one signature, and the signature arrays are equal element by element in order. A
     * NameNotFoundException returns false.
     */
    private static boolean isSignedAsInstalledApp(Context context, File apk) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            return archive != null
                    && context.getPackageName().equals(archive.packageName)
                    && archive.signatures != null && archive.signatures.length > 0
                    && installed.signatures != null
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the file with the package-archive MIME type in a new task and then finishes the
     * caller, so context must be an Activity.
     */
    private static void installApk(Context context, File file) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        context.startActivity(intent);
        ((android.app.Activity) context).finish();
    }

    /**
     * Called when the user declines or cancels an "update" dialog.
     */
    public interface DismissCallback{
        public void onDismiss();
    }

    /**
     * A GET to a full URL passed per call, with an octet-stream Accept header, returning the raw
     * body.
     */
    interface Api{
        @GET @Headers(value = "Accept: application/octet-stream")
        public Observable<ResponseBody> download(@retrofit2.http.Url String url);
    }
}
