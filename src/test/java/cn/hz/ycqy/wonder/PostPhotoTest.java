/*
 * Walks the photo-posting flow screen by screen. Each child screen is opened from the intent its
 * parent asked for, picker requests are answered with generated pictures, and results go back to
 * the parent with returnResult, because Robolectric does not chain activities itself. The first
 * test builds a tag with brand, category, store, discount prices and one certificate, adds and
 * deletes a second tag, drags and edits the first, picks two styles and posts, then reads the post
 * back from the server. The second test uploads a post with a discount tag directly and checks
 * where the preview places the tag and what it opens. touch and drag make the gestures, and
 * fromAlbum and chooseCategory answer the pickers.
 */
package cn.hz.ycqy.wonder;

import static cn.hz.ycqy.wonder.ProfileEditTest.click;
import static cn.hz.ycqy.wonder.ProfileEditTest.returnResult;
import static cn.hz.ycqy.wonder.ProfileEditTest.sheetChoice;
import static cn.hz.ycqy.wonder.ProfileEditTest.showTab;
import static cn.hz.ycqy.wonder.ProfileEditTest.signedIn;
import static cn.hz.ycqy.wonder.ProfileEditTest.text;
import static cn.hz.ycqy.wonder.ProfileEditTest.writePicture;
import static cn.hz.ycqy.wonder.Screens.idle;
import static cn.hz.ycqy.wonder.Screens.open;
import static cn.hz.ycqy.wonder.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.hz.ycqy.wonder.activity.MainActivity;
import cn.hz.ycqy.wonder.bean.ImageTagInfo;
import cn.hz.ycqy.wonder.bean.ShopWindowBean;
import cn.hz.ycqy.wonder.http.OssUploader;
import cn.hz.ycqy.wonder.http.api.SocialApi;
import cn.hz.ycqy.wonder.network.RetrofitProviderImpl;
import cn.hz.ycqy.wonder.network.SharedPrefsConfig;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Posting a tagged photo from the following feed's post button and the discount
 * detail of its tag, against stubs/server.
 */
@RunWith(RobolectricTestRunner.class)
public class PostPhotoTest {

    @After
    public void closeScreens() {
        // Every screen opened with open is closed after each test, so flows do not leak into one
        // another.
        Screens.closeAll();
    }

    @Test
    public void taggedPhotoIsPostedToTheFeed() throws Exception {
        MainActivity main = signedIn("post");
        showTab(main, 1);
        main.findViewById(R.id.ivPost).performClick();
        // This request is answered only at the end, with returnResult(main, asked, selector), once
        // the selector has finished.
        IntentForResult asked = sheetChoice(main, R.id.tvAlbum);
        Activity selector = open(asked.intent);
        fromAlbum(selector, 400, 800);
        ImageView image = selector.findViewById(R.id.ivImage);
        until(() -> image.getDrawable() != null);
        // A 400 by 800 picture cut to 3:4 keeps its width of 400, so its height is 400 × 4 / 3 =
        // 533.3, stored as 533.
        assertEquals(533, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight()); // cut to 3:4

        // A hold of 0 makes a tap; on an empty spot of the image it starts a new tag.
        touch(image, 100, 100, 0); // a new tag, with the defaults
        until(() -> selector.findViewById(R.id.tagEditLayout).isShown());
        IntentForResult brand = click(selector, R.id.tvBrandSelect);
        Activity brands = open(brand.intent);
        ViewGroup brandList = brands.findViewById(R.id.classifyRecyclerView);
        until(() -> brandList.getChildCount() > 1);
        // Child 0 is the header, so child 1 is the first brand under it.
        brandList.getChildAt(1).performClick(); // under the header "A"
        returnResult(selector, brand, brands);
        assertEquals("Acme Wear", text(selector, R.id.tvBrand));
        chooseCategory(selector, 0);
        assertEquals("Tops", text(selector, R.id.tvCategory));

        IntentForResult store = click(selector, R.id.tvPositionSelect);
        Activity stores = open(store.intent);
        ViewGroup storeList = stores.findViewById(R.id.recyclerView);
        // The store picker first lists the brand's two hot cities; tapping the first narrows the
        // list to the single store there.
        until(() -> storeList.getChildCount() == 2); // the brand's hot cities
        storeList.getChildAt(0).performClick();
        until(() -> storeList.getChildCount() == 1 && ((TextView) storeList.getChildAt(0)
                .findViewById(R.id.tvName)).getText().toString().equals("Acme Wear West Lake"));
        ((EditText) stores.findViewById(R.id.edtInput)).setText("Pop-up");
        idle();
        storeList.getChildAt(0).performClick(); // the typed name
        returnResult(selector, store, stores);
        assertEquals("Pop-up", text(selector, R.id.tvPosition));

        ((CheckBox) selector.findViewById(R.id.cbDiscount)).setChecked(true);
        // With discount checked and no prices, tvSure must be refused with a toast; the prices are
        // filled in next.
        selector.findViewById(R.id.tvSure).performClick();
        assertEquals("现价不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) selector.findViewById(R.id.edtCurrentPrice)).setText("99");
        ((EditText) selector.findViewById(R.id.edtOriginPrice)).setText("199");
        selector.findViewById(R.id.ivDiscountAdd).performClick();
        IntentForResult certificate = sheetChoice(selector, R.id.tvAlbum);
        Activity nested = open(certificate.intent);
        // The certificate picture comes from the album too, at 120 by 160, through a nested
        // selector whose result goes back to the tag editor.
        fromAlbum(nested, 120, 160);
        returnResult(selector, certificate, nested);
        ViewGroup certificates = selector.findViewById(R.id.discountContainer);
        assertEquals(2, certificates.getChildCount());
        // After one certificate, the second child of the container is hidden, so no more can be
        // added.
        assertEquals(View.GONE, certificates.getChildAt(1).getVisibility()); // one certificate only
        Thread.sleep(1000);
        selector.findViewById(R.id.tvSure).performClick();
        ViewGroup tags = selector.findViewById(R.id.tagContainer);
        // The tag container's child count goes to 2 after this tag and to 3 after the second one,
        // which is child 2.
        until(() -> tags.getChildCount() == 2 && !selector.findViewById(R.id.tagEditLayout).isShown());

        Thread.sleep(1000);
        touch(image, 300, 500, 0); // a second tag, a category alone, then deleted
        until(() -> selector.findViewById(R.id.tagEditLayout).isShown());
        chooseCategory(selector, 3);
        ((CheckBox) selector.findViewById(R.id.cbDiscount)).setChecked(false);
        selector.findViewById(R.id.tvSure).performClick();
        until(() -> tags.getChildCount() == 3 && !selector.findViewById(R.id.tagEditLayout).isShown());
        // An 800 ms hold is a long press on the second tag, which brings up the delete dialog;
        // confirming it leaves two children.
        touch(tags.getChildAt(2), 5, 5, 800);
        AlertDialog delete = (AlertDialog) ShadowDialog.getLatestDialog();
        delete.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, tags.getChildCount());

        View tag = tags.getChildAt(1);
        float x = tag.getX();
        drag(tag, 40, 60);
        // The drag moves the tag by dx alone; the check allows 1 pixel either way.
        assertEquals(x + 40, tag.getX(), 1f); // moved by the drag alone, after a tag on the right half
        touch(tag, 5, 5, 0); // edits it
        until(() -> selector.findViewById(R.id.tagEditLayout).isShown());
        // The current price shows as "99.0", as a double; it is changed to 89, the value the
        // server must save.
        assertEquals("99.0", text(selector, R.id.edtCurrentPrice));
        ((EditText) selector.findViewById(R.id.edtCurrentPrice)).setText("89");
        Thread.sleep(1000);
        selector.findViewById(R.id.tvSure).performClick();

        IntentForResult style = click(selector, R.id.tvContinue);
        Activity post = open(style.intent);
        ViewGroup styles = post.findViewById(R.id.styleTagFlowLayout);
        // Six styles load; children 0 and 2 are picked, and the server must save them as Casual
        // and Sweet.
        until(() -> styles.getChildCount() == 6);
        styles.getChildAt(0).performClick();
        styles.getChildAt(2).performClick();
        post.findViewById(R.id.tvPost).performClick();
        returnResult(selector, style, post);
        // The selector finishes only after the certificate's upload, so the result is passed to
        // the main screen only once it has.
        until(selector::isFinishing); // after the certificate's upload
        returnResult(main, asked, selector);

        until(() -> main.findViewById(R.id.tvStyle) != null && text(main, R.id.tvStyle).contains("Sweet"));
        // The newest post in the feed is the one just made. It holds one tag, since the second was
        // deleted, priced 89 after the edit, with its single certificate.
        ShopWindowBean posted = Feeds.api().activityMessages(null, 20)
                .toBlocking().first().result.content.get(0);
        assertEquals(List.of("Casual", "Sweet"), posted.styleTags);
        List<ImageTagInfo> saved = posted.images.get(0).imageTags;
        assertEquals(1, saved.size());
        assertEquals("Acme Wear", saved.get(0).brandName);
        assertEquals("Tops", saved.get(0).classification);
        assertEquals("Pop-up", saved.get(0).storeName);
        assertEquals(Double.valueOf(89), saved.get(0).currentPrice);
        assertEquals(1, saved.get(0).receipts.size());
    }

    @Test
    public void discountTagOfAPostOpensItsDetail() throws Exception {
        MainActivity main = signedIn("discount");
        File picture = new File(main.getFilesDir(), "post.jpg");
        // The picture is narrower than the screen, so the preview has to place tags against the
        // drawn image and not the full width.
        writePicture(picture.getPath(), 150, 400); // drawn narrower than the screen
        String receipt = SharedPrefsConfig.peekInstance().getHttpHost() + "img/receipt.png";
        OssUploader uploader = new OssUploader(RetrofitProviderImpl.getInstance(SharedPrefsConfig.peekInstance()), null);
        uploader.setUploadPath("/w/show/v1/upload?page=1");
        // The tag's x of 7500 is the point the preview must place at three quarters of the
        // container's width, as asserted below.
        uploader.uploadJson(picture.getPath(), "{\"styleIds\":[101],\"tags\":[{\"discount\":true,\"x\":7500,\"y\":5000,"
                + "\"brandName\":\"Acme Wear\",\"currentPrice\":99,\"receipts\":[\"" + receipt + "\"]}]}");
        SocialApi api = Feeds.api();
        // The upload finishes asynchronously, so the test waits for the post to show in the feed
        // before opening the tab.
        until(() -> !api.activityMessages(null, 20).toBlocking().first().result.content.isEmpty());
        showTab(main, 1);
        until(() -> main.findViewById(R.id.ivSingle) != null && main.findViewById(R.id.ivSingle).isShown());
        Activity preview = open(click(main, R.id.ivSingle).intent);
        until(() -> preview.findViewById(R.id.tvFirst) != null);
        View tag = (View) preview.findViewById(R.id.tvFirst).getParent();
        assertEquals("Acme Wear", text(preview, R.id.tvFirst));
        // The tag's x stays 0 until layout places it, so the check waits for that first.
        until(() -> tag.getX() != 0);
        // the point is right of the screen's middle, so the tag extends leftwards and ends at it
        assertEquals(0.75f * ((View) tag.getParent()).getWidth(), tag.getX() + tag.getWidth(), 1f);
        tag.performClick();

        Activity discount = open(shadowOf(preview).getNextStartedActivity());
        // The upload gave only a current price of 99 and no original price, and both labels show
        // that; the receipt image must be visible.
        assertEquals("现价：¥99.00", text(discount, R.id.tvCurrentPrice));
        assertEquals("原价：无", text(discount, R.id.tvOriginPrice));
        assertTrue(discount.findViewById(R.id.ivImage).isShown());
    }

    // ---- steps --------------------------------------------------------------------------------

    /**
     * Answers the selector's album request with a new picture of the given size.
     */
    static void fromAlbum(Activity selector, int width, int height) throws Exception {
        // The selector must have asked for a picture with ACTION_PICK; the nanoTime name gives
        // every picture its own file.
        IntentForResult album = shadowOf(selector).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, album.intent.getAction());
        File picture = new File(selector.getFilesDir(), "album" + System.nanoTime() + ".jpg");
        writePicture(picture.getPath(), width, height);
        shadowOf(selector).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Idling lets the selector handle the result before the caller reads its views.
        idle();
    }

    static void chooseCategory(Activity selector, int index) throws Exception {
        // The category picker opens from tvCategorySelect; the row at index is tapped and its
        // result is handed back to the selector.
        IntentForResult category = click(selector, R.id.tvCategorySelect);
        Activity categories = open(category.intent);
        ((ViewGroup) categories.findViewById(R.id.classifyRecyclerView)).getChildAt(index).performClick();
        returnResult(selector, category, categories);
    }

    /**
     * A finger put down at (x, y) in the view and lifted after holdMillis.
     */
    static void touch(View view, float x, float y, long holdMillis) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Running the main looper for holdMillis lets the long-press timer fire when the hold is
        // long enough; 0 gives a plain tap.
        ShadowLooper.idleMainLooper(holdMillis, TimeUnit.MILLISECONDS);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /**
     * A single move 50 ms after the down at (5, 5) and an up 50 ms later shift the finger by dx
     * and dy inside the view.
     */
    static void drag(View view, float dx, float dy) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, 5 + dx, 5 + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, 5 + dx, 5 + dy, 0));
        idle();
    }
}
