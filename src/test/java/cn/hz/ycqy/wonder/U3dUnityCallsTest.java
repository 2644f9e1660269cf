/*
 * Drives U3dFragment through the calls Unity makes against the local server at HOST: data
 * requests, like toggles, scanning, avatar and wall pictures, and profile confirmation. It then
 * reads what the fragment sent back to Unity through U3dScreenTest's sent and sentAll helpers,
 * polling with Screens.until because answers arrive asynchronously. Tests that need a request
 * finished before the next step swap RxJava's IO scheduler for the immediate one, and they reset
 * it before asserting. The helpers at the end make temporary PNGs, read the stored wsid cookie and
 * fetch uploaded files, so results can be compared byte for byte with what was sent.
 */
package cn.hz.ycqy.wonder;

import static cn.hz.ycqy.wonder.Screens.until;
import static cn.hz.ycqy.wonder.U3dScreenTest.idle;
import static cn.hz.ycqy.wonder.U3dScreenTest.main;
import static cn.hz.ycqy.wonder.U3dScreenTest.sent;
import static cn.hz.ycqy.wonder.U3dScreenTest.sentAll;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.hz.ycqy.wonder.bean.UnityDataBean;
import cn.hz.ycqy.wonder.fragment.U3dFragment;
import cn.hz.ycqy.wonder.http.api.Api;
import cn.hz.ycqy.wonder.network.ConfigStore;
import cn.hz.ycqy.wonder.network.RetrofitProviderImpl;
import cn.hz.ycqy.wonder.network.SharedPrefsConfig;

import com.google.gson.Gson;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;

import javax.imageio.ImageIO;

import okhttp3.Cookie;

import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Unity's calls into U3dFragment that reach stubs/server, and what comes back to Unity.
 */
@RunWith(RobolectricTestRunner.class)
public class U3dUnityCallsTest {
    /**
     * Image URLs in the payloads are absolute under this address, while data paths are given
     * relative and are resolved by the fragment.
     */
    private static final String HOST = "http://127.0.0.1:17081";

    @After
    public void close() {
        // Cleanup goes through a fresh U3dScreenTest, so both test classes tear down the fragment
        // screens the same way.
        new U3dScreenTest().close();
    }

    @Test
    public void dataRequestsComeBackAsDataReady() throws Exception {
        // One dispatch lists three requests with ids 1 to 3 (json, home, image), and each must
        // come back as its own dataReady message.
        main(true).dispatchToUnity("{\"list\":[{\"id\":1,\"type\":\"json\",\"url\":\"/w/unity/v1/data?name=welcome\"},"
                + "{\"id\":2,\"type\":\"home\",\"url\":\"/w/unity/v1/home\"},{\"id\":3,\"type\":\"image\",\"url\":\"" + HOST + "/img/u3d.png\"}]}");
        // Sized 4 so that item ids 1 to 3 index the array directly, which leaves slot 0 unused.
        String[] results = new String[4];
        // Polls until exactly three dataReady messages exist. The answers may arrive in any order,
        // so each one is placed by the id of the first item in its list rather than by arrival.
        for (String json : until(() -> sentAll("dataReady").size() == 3 ? sentAll("dataReady") : null)) {
            UnityDataBean.Item item = new Gson().fromJson(json, UnityDataBean.class).list.get(0);
            results[item.id] = item.result;
        }
        assertTrue(results[1].contains("Welcome"));
        assertTrue(results[2].contains("cookbook"));
        // The image result is a URI to a local file, so a non-empty file proves that the picture
        // was downloaded to disk.
        assertTrue(new File(Uri.parse(results[3]).getPath()).length() > 0);
    }

    @Test
    public void likeAndUnlikeChangeTheServersCount() throws Exception {
        String url = HOST + "/w/shop/v1/card/like?storeId=3";
        U3dFragment u3d = main(true);
        // With the immediate scheduler, each sendBooleanToUnity finishes its request before
        // returning, so the count read just after it already reflects the change.
        RxJavaHooks.setOnIOScheduler(scheduler -> Schedulers.immediate());
        u3d.sendBooleanToUnity(url, true);
        double liked = othersLikes(url);
        u3d.sendBooleanToUnity(url, false);
        RxJavaHooks.reset();
        // The second user's reading must drop by exactly one once the fragment's user unlikes; if
        // the first read gives 5, the second must give 4.
        assertEquals(liked - 1, othersLikes(url), 0);
    }

    /**
     * The likes other than another user's, as that user's withdrawal answers them.
     */
    private static double othersLikes(String url) {
        // Temporarily replaces the shared config's session with another user's, so this call is
        // made as that user and not as the fragment's.
        ConfigStore config = SharedPrefsConfig.peekInstance();
        String mine = config.getSession();
        config.setSession(StartHost.login("wechat-u3d-other").session);
        try {
            // Gson reads untyped JSON numbers into a Map as Double, hence the cast on likeCount.
            return (Double) ((Map<?, ?>) RetrofitProviderImpl.getInstance(config).getRetrofit().create(Api.class)
                    .like(url, true).toBlocking().first().result).get("likeCount");
        } finally {
            // Restored in finally so the fragment's session survives even when the request throws.
            config.setSession(mine);
        }
    }

    @Test
    public void cookieRefreshStoresANewCookie() throws Exception {
        U3dFragment u3d = main(true);
        String old = wsid();
        u3d.startScan();
        // If no wsid existed before, old is null and equals(null) is false, so the first wsid that
        // appears also passes.
        until(() -> wsid() != null && !wsid().equals(old));
    }

    @Test
    public void achievementNotificationIsToasted() throws Exception {
        U3dFragment u3d = main(true);
        RxJavaHooks.setOnIOScheduler(scheduler -> Schedulers.immediate());
        // This first stopScan runs before any notification is posted; only the second follows
        // Screens.admin, so the toast checked at the end must come from that post.
        u3d.stopScan();
        idle();
        Screens.admin("/admin/notify", "{\"message\":\"Ten stores scanned\",\"icon\":\"" + HOST + "/img/badge.png\"}");
        u3d.stopScan();
        idle();
        RxJavaHooks.reset();
        // The toast uses a custom view whose second child holds the message text.
        assertEquals("Ten stores scanned", ((TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(1)).getText().toString());
    }

    @Test
    public void avatarFromAlbumOrCameraGoesToUnityAsAFile() throws Exception {
        U3dFragment u3d = main(true);
        u3d.retakeHeaderFromCamera();
        // Each picker is started for a result with its own request code: 1001 for the camera and
        // 1002 for the album. Only the album's result is fed back.
        assertEquals(1001, shadowOf(u3d.getActivity()).getNextStartedActivityForResult().requestCode);
        u3d.retakeHeader();
        ShadowActivity.IntentForResult album = shadowOf(u3d.getActivity()).getNextStartedActivityForResult();
        assertEquals(1002, album.requestCode);
        // The result intent carries the temp picture's path under "path", as the album would.
        shadowOf(u3d.getActivity()).receiveResult(album.intent, Activity.RESULT_OK, new Intent().putExtra("path", picture().getPath()));
        // setHeaderFile must name a file that actually exists on disk.
        assertTrue(new File(until(() -> sent("setHeaderFile"))).isFile());
    }

    @Test
    public void storeWallPhotoIsUploadedThenWallRefresh() throws Exception {
        File picture = picture();
        wallPhoto(main(true), picture);
        // wallRefresh carries a URL whose content must equal the uploaded picture byte for byte.
        assertArrayEquals(Files.readAllBytes(picture.toPath()), fetch(until(() -> sent("wallRefresh"))));
    }

    @Test
    public void confirmedProfileIsUploadedThenUploadFinish() throws Exception {
        File picture = picture();
        U3dFragment u3d = main(true);
        // The request uses the key nickName, while the uploadFinish reply checked below uses
        // nickname.
        u3d.confirmUserInfo("{\"header\":\"" + picture.getPath() + "\",\"nickName\":\"Neo\"}");
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Map<?, ?> user = new Gson().fromJson(until(() -> sent("uploadFinish")), Map.class);
        assertEquals("Neo", user.get("nickname"));
        assertArrayEquals(Files.readAllBytes(picture.toPath()), fetch((String) user.get("logo")));

        // a wall photo after the profile goes to the wall, not to the profile
        wallPhoto(u3d, picture());
        until(() -> sent("wallRefresh"));
        // Exactly one uploadFinish after the later wall photo shows the profile flow ended and the
        // photo was routed to the wall.
        assertEquals(1, sentAll("uploadFinish").size());
    }

    /**
     * Picks a wall photo for store 1 through the selector Unity opens.
     */
    private static void wallPhoto(U3dFragment u3d, File picture) {
        // The storeId in the upload path must reach the selector intent as an int extra; the check
        // below reads 1, and a missing extra would read 0.
        u3d.selectImageForStore("/w/show/v1/upload?storeId=1");
        ShadowActivity.IntentForResult album = shadowOf(u3d.getActivity()).getNextStartedActivityForResult();
        assertEquals(1, album.intent.getIntExtra("storeId", 0));
        // tag_json gives the picture a caption and empty tags and styleIds, as the selector's
        // result would.
        shadowOf(u3d.getActivity()).receiveResult(album.intent, Activity.RESULT_OK, new Intent()
                .putExtra("path", picture.getPath()).putExtra("tag_json", "{\"text\":\"wall\",\"tags\":[],\"styleIds\":[]}"));
    }

    /**
     * Returns the value of the first cookie named wsid, or null when the store holds none.
     */
    private static String wsid() {
        for (Cookie cookie : SharedPrefsConfig.peekInstance().getCookies()) {
            if (cookie.name().equals("wsid")) {
                return cookie.value();
            }
        }
        return null;
    }

    private static File picture() throws Exception {
        // Each call makes a new 32 by 32 black RGB PNG, so every test uploads a real image without
        // fixture files.
        File file = File.createTempFile("picture", ".png");
        ImageIO.write(new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    private static byte[] fetch(String url) throws Exception {
        // Reads the whole response body, closing the stream even when reading fails.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
