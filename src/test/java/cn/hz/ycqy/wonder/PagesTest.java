/*
 * Follows the pages that lists open. The image preview is reached from a feed row: it shows the
 * post's tag, opens the discount screen, likes the post, and hands its result back so the feed's
 * like count updates. The web page is opened from the first banner: its loaded URL and JavaScript
 * bridge are checked, then its file chooser is answered with a picture, a cancel and a missing
 * file. Robolectric does not deliver activity results by itself, so each result is passed back
 * with receiveResult.
 */
package cn.hz.ycqy.wonder;

import static cn.hz.ycqy.wonder.Feeds.*;
import static cn.hz.ycqy.wonder.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import cn.hz.ycqy.wonder.activity.DiscountActivity;
import cn.hz.ycqy.wonder.activity.ImagePreviewActivity;
import cn.hz.ycqy.wonder.activity.MainActivity;
import cn.hz.ycqy.wonder.activity.WebViewActivity;
import cn.hz.ycqy.wonder.bean.UserBean;
import cn.hz.ycqy.wonder.jsbridge.JsBridge;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * The pages the lists open: the image preview and the web pages, against stubs/server.
 */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    @After
    public void closeScreens() {
        Screens.closeAll();
    }

    @Test
    public void previewShowsTagsOpensDiscountAndLikeUpdatesTheList() throws Exception {
        UserBean me = account("preview");
        // Following this user gives the feed on tab 1 posts to show.
        api().follow("10001", true).toBlocking().first();
        MainActivity main = main(me);
        ListView feed = list(tab(main, 1));
        View post = row(feed, 0);
        // The like count is read first so the final check can expect it plus one.
        String likes = text(post, R.id.tvLikedCount);
        click(post, R.id.ivSingle);
        Intent shown = next(main, ImagePreviewActivity.class);
        // The preview is built from the recorded intent, not through opened, so that intent can
        // later be handed back with the preview's result.
        ImagePreviewActivity preview = Screens.keep(Robolectric.buildActivity(ImagePreviewActivity.class, shown).setup());
        ViewGroup tags = preview.findViewById(R.id.tagContainer);
        // The post carries one tag, and tapping it must open the discount screen.
        until(() -> tags.getChildCount() == 1);
        tags.getChildAt(0).performClick();
        next(preview, DiscountActivity.class);

        // The like control has no id here, so it is found by position: the second child of the
        // first child of the content view. A layout change there moves it.
        View like = ((ViewGroup) preview.findViewById(R.id.ivImage).getRootView().findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) like).getChildAt(1).performClick();
        until(() -> liked("59b8e01debfa532bd10113df"));
        // A tap on the image closes the preview. Its result is passed to the main screen by hand,
        // and the first row must then show the count plus one ("12" becomes "13").
        click(preview.getWindow().getDecorView(), R.id.ivImage);
        assertTrue(preview.isFinishing());
        shadowOf(main).receiveResult(shown, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        assertEquals(String.valueOf(Integer.parseInt(likes) + 1), text(row(feed, 0), R.id.tvLikedCount));

        ((ViewGroup) row(feed, 0).findViewById(R.id.saleContainer)).getChildAt(1).performClick();
        ImagePreviewActivity sale = opened(main, ImagePreviewActivity.class);
        until(() -> text(sale.getWindow().getDecorView(), R.id.tvCurrentPrice).contains("199"));
    }

    @Test
    public void webPageLoadsAnswersTheBridgeAndReturnsAPicture() throws Exception {
        MainActivity main = main(account("web"));
        ViewPager banners = tab(main, 0).findViewById(R.id.viewPager);
        // Banner views are found by id 0 in the pager, which is the first banner; the wait covers
        // the banners loading.
        until(() -> banners.findViewById(0) != null);
        banners.findViewById(0).performClick();
        WebViewActivity page = opened(main, WebViewActivity.class);
        WebView web = page.findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(web);
        assertEquals("http://m.app.example/banner/1.html", shadow.getLastLoadedUrl());

        // The bridge registered under "JSBridge" must report the current session, the stub
        // server's origin and a non-empty device-info JSON.
        JsBridge bridge = (JsBridge) shadow.getJavascriptInterface("JSBridge");
        assertEquals(config().getSession(), bridge.getSession());
        assertEquals("http://127.0.0.1:17081", bridge.getApiOrigin());
        assertTrue(new JSONObject(bridge.getDeviceInfo()).length() > 0);

        // A test provider is registered under the MediaStore authority so media-store calls made
        // while handling the picked picture reach it.
        Robolectric.setupContentProvider(ProfileEditTest.MediaScanner.class, MediaStore.AUTHORITY);
        Uri[] chosen = new Uri[1];
        // The callback keeps the first URI the page is answered with.
        shadow.getWebChromeClient().onShowFileChooser(web, uris -> chosen[0] = uris[0], null);
        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        File picture = new File(page.getFilesDir(), "page.jpg");
        // A 2000 by 1500 picture is chosen, and the answer must be a different, non-empty file,
        // not the picture itself.
        ProfileEditTest.writePicture(picture.getPath(), 2000, 1500);
        shadowOf(page).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        until(() -> chosen[0] != null);
        File compressed = new File(chosen[0].getPath());
        assertTrue(compressed.length() > 0 && !compressed.equals(picture));

        // a cancelled chooser, and a file that is no picture, each answer the page with no files
        List<Uri[]> answers = new ArrayList<>();
        shadow.getWebChromeClient().onShowFileChooser(web, answers::add, null);
        // Each answer is recorded in turn, so after two choosers the list must hold two nulls.
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        shadow.getWebChromeClient().onShowFileChooser(web, answers::add, null);
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(page.getFilesDir(), "none.jpg"))));
        until(() -> answers.size() == 2);
        assertEquals(Arrays.asList(null, null), answers);

        // Calling exit on the bridge must finish the page.
        bridge.exit();
        until(page::isFinishing);
    }
}
