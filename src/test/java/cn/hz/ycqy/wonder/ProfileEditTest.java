/*
 * Robolectric tests that sign in a new account, open the profile editor from the My tab's edit
 * button, change fields through the app's own pickers and editor screens, and check both the
 * profile screen's text and the user the server returns from me(). The helpers at the bottom act
 * as a user and as the system would: click returns the intent a tap started for result,
 * Screens.open starts it, and returnResult hands the finished screen's code and data back. Every
 * screen goes through Screens.keep or open so that closeAll in @After can tear it down. The order
 * matters: openProfile comes first, then pick or click, and returnResult only once the child
 * screen is finishing.
 */
package cn.hz.ycqy.wonder;

import static cn.hz.ycqy.wonder.Screens.idle;
import static cn.hz.ycqy.wonder.Screens.open;
import static cn.hz.ycqy.wonder.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

import cn.hz.ycqy.wonder.activity.MainActivity;
import cn.hz.ycqy.wonder.bean.UserBean;
import cn.hz.ycqy.wonder.http.ParamsBuilder;
import cn.hz.ycqy.wonder.http.api.AccountApi;
import cn.hz.ycqy.wonder.http.api.SocialApi;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Profile editing from the My tab's edit button, against stubs/server.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileEditTest {

    /**
     * Destroys every screen this test opened, so the next test starts with none left over.
     */
    @After
    public void closeScreens() {
        Screens.closeAll();
    }

    @Test
    public void pickersSaveSexHeightWeightAndBirthday() throws Exception {
        // signedIn appends nanoTime to the account name, so each test gets a new user with no
        // earlier edits.
        MainActivity main = signedIn("pickers");
        // Sets the user's tags on the server before the profile opens; blocking on first() makes
        // sure the profile's own load already sees them.
        Feeds.api().setUserTags(new ParamsBuilder().put("tags", new JSONArray("[1]")).build())
                .toBlocking().first();
        Activity info = openProfile(main);
        assertEquals(me().nickname, text(info, R.id.tvNickname));
        until(() -> text(info, R.id.tvPersonalTag).equals("Sporty"));

        // Each pick sleeps a second first, because the sheet's buttons accept only one click a
        // second.
        pick(info, R.id.sexLayout, 2);
        pick(info, R.id.bodyHeightLayout, 180);
        pick(info, R.id.bodyWeightLayout, 60);
        info.findViewById(R.id.birthdayLayout).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are 0-based, so (1990, 4, 6) is 6 May 1990, which is why "1990-05-06"
        // is expected below.
        date.updateDate(1990, 4, 6);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(info.getString(R.string.woman), text(info, R.id.tvSex));
        assertEquals("180cm", text(info, R.id.tvBodyHeight));
        assertEquals("60kg", text(info, R.id.tvBodyWeight));
        assertEquals("1990-05-06", text(info, R.id.tvBirthday));
        // The birthday is the last field saved; waiting for it on the server comes before the user
        // is read once for all the checks.
        until(() -> me().birthday != 0);
        UserBean saved = me();
        assertEquals(Integer.valueOf(2), saved.sex);
        assertEquals(180, saved.height);
        assertEquals(60, saved.weight);
        // The server keeps the birthday in seconds, so it is multiplied by 1000 before formatting
        // in the default time zone.
        assertEquals("1990-05-06", new SimpleDateFormat("yyyy-MM-dd").format(saved.birthday * 1000));
    }

    @Test
    public void nicknameAndSignatureSaveOnlyChangesAndComeBack() throws Exception {
        MainActivity main = signedIn("names");
        Activity info = openProfile(main);

        // click gives back the intent the profile started for result, and open builds that editor
        // screen from it.
        IntentForResult asked = click(info, R.id.nicknameLayout);
        Activity nickname = open(asked.intent);
        // The counter shows the current nickname's length against a limit of 10.
        assertEquals(text(info, R.id.tvNickname).length() + "/10", text(nickname, R.id.tvCount));
        ((EditText) nickname.findViewById(R.id.edtNickname)).setText("  ");
        // Two spaces count as two characters in the counter, but saving them is refused with a
        // toast and the editor stays open.
        assertEquals("2/10", text(nickname, R.id.tvCount));
        nickname.findViewById(R.id.tvSave).performClick();
        String refused = nickname.getString(R.string.failure_nickname_modify);
        until(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(nickname.isFinishing());
        ((EditText) nickname.findViewById(R.id.edtNickname)).setText("Wonder");
        // The save button takes one click a second, so the second save waits before tapping.
        Thread.sleep(1000);
        nickname.findViewById(R.id.tvSave).performClick();
        until(nickname::isFinishing);
        // Passes the editor's result to the profile as the system would; only then does the
        // profile update its nickname line.
        returnResult(info, asked, nickname);
        assertEquals("Wonder", text(info, R.id.tvNickname));

        asked = click(info, R.id.introductionLayout);
        Activity signature = open(asked.intent);
        // Saving a signature that was not changed finishes the editor at once with
        // RESULT_CANCELED, with nothing to wait for.
        signature.findViewById(R.id.tvSave).performClick();
        assertTrue(signature.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(signature).getResultCode());

        // One second between taps again, since the signature row was just tapped.
        Thread.sleep(1000);
        asked = click(info, R.id.introductionLayout);
        Activity changed = open(asked.intent);
        ((EditText) changed.findViewById(R.id.edtSignature)).setText("Hello there");
        // "Hello there" is 11 characters against the limit of 50.
        assertEquals("11/50", text(changed, R.id.tvCount));
        changed.findViewById(R.id.tvSave).performClick();
        until(changed::isFinishing);
        returnResult(info, asked, changed);
        assertEquals("Hello there", text(info, R.id.tvIntroduction));
        // Both names reached the server, not only the profile screen.
        assertEquals("Wonder", me().nickname);
        assertEquals("Hello there", me().signature);
        Screens.controllerOf(main).pause().resume(); // back from the profile, the my tab shows the new names
        until(() -> text(main, R.id.tvName).equals("Wonder") && text(main, R.id.tvSignature).equals("Hello there"));
    }

    @Test
    public void personalTagsAtMostThreeSavedAndShown() throws Exception {
        Activity info = openProfile(signedIn("tags"));
        IntentForResult asked = click(info, R.id.personalTagLayout);
        Activity tags = open(asked.intent);
        ViewGroup all = tags.findViewById(R.id.allTagFlowLayout);
        ViewGroup chosen = tags.findViewById(R.id.tagFlowLayout);
        // The full tag list comes from the server, so the test waits for all 8 tags to show before
        // tapping.
        until(() -> all.getChildCount() == 8);
        // Four taps on whatever tag is first in the full list; the test expects three chosen and
        // the limit toast for the one beyond three.
        for (int i = 0; i < 4; i++) {
            all.getChildAt(0).performClick();
        }
        assertEquals(tags.getString(R.string.hint_personal_tag_limit), ShadowToast.getTextOfLatestToast());
        assertEquals(3, chosen.getChildCount());
        // Freeing one chosen tag leaves room for exactly one more tap to be accepted.
        chosen.getChildAt(0).performClick(); // gives back the first
        all.getChildAt(0).performClick();
        tags.findViewById(R.id.tvSave).performClick();
        until(tags::isFinishing);
        returnResult(info, asked, tags);
        // The profile joins the chosen names with a full-width comma.
        assertEquals("Elegant，Street，Minimal", text(info, R.id.tvPersonalTag));
        SocialApi api = Feeds.api();
        // The server holds exactly three tags after the save.
        assertEquals(3, api.getUserTags().toBlocking().first().result.content.size());
    }

    @Test
    public void avatarFromTheCameraIsUploadedAndSet() throws Exception {
        // Registers MediaScanner under the media store's authority; starting the camera asks that
        // provider for the output file's uri.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        Activity info = openProfile(signedIn("avatar"));
        info.findViewById(R.id.avatarLayout).performClick();
        // The sheet's camera entry starts a selector screen for result, and the selector in turn
        // starts the capture intent.
        IntentForResult asked = sheetChoice(info, R.id.tvCamera);
        Activity selector = open(asked.intent);
        IntentForResult camera = shadowOf(selector).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // Writes a 300 x 200 JPEG at the EXTRA_OUTPUT path, where the camera would leave its
        // photo.
        writePicture(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(), 300, 200);
        // Reports RESULT_OK to the selector, which then finishes with its own result for the
        // profile.
        shadowOf(selector).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        assertTrue(selector.isFinishing());
        returnResult(info, asked, selector);

        String done = info.getString(R.string.success_avatar_set);
        until(() -> done.equals(ShadowToast.getTextOfLatestToast()));
        // Waits until the user's logo points at the uploaded file on the server.
        until(() -> me().logo.contains("/files/")); // the uploaded picture, named by the app
        String logo = me().logo;
        // Downloads the logo from the server to check what was uploaded.
        Bitmap uploaded = BitmapFactory.decodeStream(new URL(logo).openStream());
        assertEquals(200, uploaded.getWidth()); // the circle in the 300 x 200 photo
        assertEquals(200, uploaded.getHeight());
    }

    /**
     * The system's media scanner, which starting the camera asks (for apps aimed below SDK 30)
     * to make the output file's uri; it leaves the file's own uri.
     */
    public static class MediaScanner extends ContentProvider {
        /**
         * Whatever the method is, the reply carries the file uri of the path given in arg.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        /**
         * Returning true marks the provider as loaded.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Only call is answered; the other operations give null or zero.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    // ---- the app as a user drives it -----------------------------------------------------------

    /**
     * The main screen, as the launcher shows it to a signed-in user of a new third-party account.
     */
    static MainActivity signedIn(String account) throws Exception {
        // Handshakes before signing in; the unique account name from nanoTime means a new user
        // each time, and keep registers the main screen for closeAll.
        U3dScreenTest.handshake();
        return Screens.keep(U3dScreenTest.signedIn(false, StartHost.signIn("wechat-" + account + System.nanoTime())));
    }

    /**
     * The native tabs, from the Unity screen's icon, showing the tab at index.
     */
    static void showTab(MainActivity main, int index) {
        // Leaves the Unity screen for the native tabs; idling lets them lay out before a tab is
        // selected.
        main.findViewById(R.id.ivGoNative).performClick();
        idle();
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(index).select();
    }

    /**
     * Tab index 2 is the My tab; the test waits for its name to load from the server before
     * tapping edit, then waits for the profile's nickname to load.
     */
    static Activity openProfile(MainActivity main) throws Exception {
        showTab(main, 2);
        until(() -> text(main, R.id.tvName).length() > 0);
        main.findViewById(R.id.ivEdit).performClick();
        Activity info = open(shadowOf(main).getNextStartedActivity());
        until(() -> text(info, R.id.tvNickname).length() > 0);
        return info;
    }

    /**
     * Returns the intent the tap started for result, or null if the tap started none.
     */
    static IntentForResult click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        return shadowOf(screen).getNextStartedActivityForResult();
    }

    /**
     * Picks an entry of the bottom sheet that shows.
     */
    static IntentForResult sheetChoice(Activity screen, int id) {
        // The bottom sheet is whatever dialog showed last.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        return shadowOf(screen).getNextStartedActivityForResult();
    }

    /**
     * Opens a number picker row, picks the value and confirms.
     */
    static void pick(Activity screen, int row, int value) throws InterruptedException {
        Thread.sleep(1000); // the sheet's buttons take one click a second
        screen.findViewById(row).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((NumberPicker) sheet.findViewById(R.id.numberPicker)).setValue(value);
        sheet.findViewById(R.id.tvSure).performClick();
        idle();
    }

    /**
     * Hands the finished screen's result to the screen that asked for it, as the system does.
     */
    static void returnResult(Activity caller, IntentForResult asked, Activity finished) {
        // Uses the finished screen's result code and data, so a RESULT_CANCELED editor reaches the
        // caller as cancelled.
        shadowOf(caller).receiveResult(asked.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle();
    }

    /**
     * A picture as the camera or album leaves it: a blue JPEG.
     */
    static void writePicture(String path, int width, int height) throws Exception {
        // eraseColor fills every pixel blue; the JPEG is written at quality 90.
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(path)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    static String text(Activity screen, int id) {
        // Searches the whole decor view, so text inside any fragment is found.
        return Feeds.text(screen.getWindow().getDecorView(), id);
    }

    /**
     * The signed-in user as the server holds it.
     */
    static UserBean me() {
        // Asks the server each time and blocks for the reply, so it always shows what the server
        // saved.
        return Feeds.provider().getRetrofit().create(AccountApi.class).getUser().toBlocking().first().result;
    }
}
