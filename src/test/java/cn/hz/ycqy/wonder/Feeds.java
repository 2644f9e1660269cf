/*
 * Gathers the steps the tab, list and page tests share: building the API client from the app's
 * shared config, signing in a fresh account, opening the main screen on its native tabs, reaching
 * tabs, lists and rows, and posting through the app's own upload calls. config, provider and api
 * all start from the same application config, so the session set in account is the one later api
 * calls and launched screens use. The usual order is account, then main with its user, then tab,
 * list and row to reach a view. The row and loadMore methods wait with until rather than assuming
 * the list has already loaded.
 */
package cn.hz.ycqy.wonder;

import static cn.hz.ycqy.wonder.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.hz.ycqy.wonder.activity.MainActivity;
import cn.hz.ycqy.wonder.bean.UploadTicket;
import cn.hz.ycqy.wonder.bean.UserBean;
import cn.hz.ycqy.wonder.http.OssUploader;
import cn.hz.ycqy.wonder.http.ParamsBuilder;
import cn.hz.ycqy.wonder.http.api.SocialApi;
import cn.hz.ycqy.wonder.http.api.SystemApi;
import cn.hz.ycqy.wonder.network.ConfigStore;
import cn.hz.ycqy.wonder.network.RetrofitProvider;
import cn.hz.ycqy.wonder.network.RetrofitProviderImpl;
import cn.hz.ycqy.wonder.network.SharedPrefsConfig;
import cn.hz.ycqy.wonder.view.swiperefresh.RefreshLoadMoreListView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import androidx.test.platform.app.InstrumentationRegistry;

import okhttp3.RequestBody;

import org.robolectric.RuntimeEnvironment;

/**
 * Helpers of the tab, list and page tests: accounts and posts on stubs/server, the signed-in native
 * tabs as the launcher and the Unity screen open them, the screens the app opens, list rows.
 */
final class Feeds {

    /**
     * Every helper here reads and writes settings through this call, so a session or host set on
     * it is what provider and api build on.
     */
    static ConfigStore config() {
        return SharedPrefsConfig.getInstance(RuntimeEnvironment.getApplication());
    }

    static RetrofitProvider provider() {
        return RetrofitProviderImpl.getInstance(config());
    }

    /**
     * A new SocialApi is created on each call rather than kept, so it always uses the Retrofit the
     * provider holds at that moment.
     */
    static SocialApi api() {
        return provider().getRetrofit().create(SocialApi.class);
    }

    /** Signs in a new third-party account (after a handshake if none was made) and acts as it. */
    static UserBean account(String name) throws Exception {
        U3dScreenTest.handshake();
        // The nanoTime suffix makes each call a distinct account even with the same name;
        // ListsTest calls account("followed") 21 times and gets 21 users.
        UserBean user = StartHost.login("wechat-" + name + System.nanoTime());
        // From here on, test-side api calls act as this user until the next account call replaces
        // the session.
        config().setSession(user.session);
        return user;
    }

    /**
     * Starts the launcher with the account's token saved (permissions granted, welcome seen) and
     * taps the Unity screen's way to the native tabs; returns the main screen.
     */
    static MainActivity main(UserBean user) throws Exception {
        // a user's finger puts the screen in touch mode
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // The assertion checks that the launcher, given the saved token, ended up as the main
        // screen and not some other step of sign-in.
        Activity shown = Screens.keep(U3dScreenTest.signedIn(true, user.token));
        assertEquals(MainActivity.class, shown.getClass());
        // The tab layout exists only after the Unity screen's button has been handled, so the next
        // line polls for it instead of reading it at once.
        click(shown.getWindow().getDecorView(), R.id.ivGoNative);
        until(() -> shown.findViewById(R.id.tabLayout) != null);
        return (MainActivity) shown;
    }

    /** Taps the tab and returns its page. */
    static View tab(MainActivity main, int position) {
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        // The click goes to the parent of the tab's custom view, which is the tab's own view.
        // performClick returns false when no listener handles it, so a tab that ignores the tap
        // fails here.
        assertTrue(((View) tabs.getTabAt(position).getCustomView().getParent()).performClick());
        // Every tab shows its page in the one container, so this returns the page of whichever tab
        // was just selected.
        return main.findViewById(R.id.container);
    }

    static ListView list(View parent) {
        // Unwrapping the refresh layout gives a plain ListView, whose positions count headers and
        // footers; row, rows and loadMore all work in those terms.
        return ((RefreshLoadMoreListView) parent.findViewById(R.id.refreshListView)).getListView();
    }

    /** Publishes count posts as the current session, through the app's upload calls. */
    static void publish(int count, String query) throws Exception {
        File picture = File.createTempFile("post", ".png");
        // One small temp file serves all count uploads; with count 0 the file is still made but
        // nothing is sent.
        Files.write(picture.toPath(), new byte[]{1, 2, 3});
        SystemApi system = provider().getRetrofit().create(SystemApi.class);
        for (int i = 0; i < count; i++) {
            RequestBody body = RequestBody.create(ParamsBuilder.JSON_TYPE, "{\"tags\":[],\"styleIds\":[101]}");
            // The caller's query goes onto the upload path unchanged, for example "page=1" or
            // "storeId=1" in ListsTest.
            UploadTicket ticket = system.uploadShow("/w/show/v1/upload?" + query, "image/png", body)
                    .toBlocking().first().result;
            // Each post takes two blocking steps, a ticket from uploadShow and then the file sent
            // with that ticket, so all count posts exist on the server when publish returns.
            new OssUploader(provider(), null).requestOss(ticket, picture.getPath()).toBlocking().first();
        }
    }

    /** The intent of the screen that the activity opened last, after checking its class. */
    static Intent next(Activity from, Class<? extends Activity> type) {
        // getNextStartedActivity takes the intent off Robolectric's queue. A second call returns
        // the following one, so next and opened each use one started screen. When nothing was
        // started the result is null and the next line throws.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Starts the screen that the activity opened last (closed after the test). */
    static <T extends Activity> T opened(Activity from, Class<T> type) {
        return Screens.open(next(from, type));
    }

    /** Whether the current account likes the post, as the server says. */
    static boolean liked(String id) {
        // Only one page of up to 100 liked posts is read, so a post beyond the first 100 counts as
        // not liked.
        return api().myFavoredList(null, 100).toBlocking().first().result.content.stream().anyMatch(p -> p.id.equals(id));
    }

    /** The list's row at an adapter position, scrolled into view. */
    static View row(ListView list, int position) {
        // Rows load asynchronously, so the method waits until the adapter has the position.
        // Headers are then added because setSelection and the child indexes count them: position
        // 20 with one header gives index 21.
        until(() -> rows(list) > position);
        int index = position + list.getHeaderViewsCount();
        list.setSelection(index);
        until(() -> list.getFirstVisiblePosition() <= index && index <= list.getLastVisiblePosition());
        // A ListView holds child views only for visible rows, so the child index is relative to
        // the first visible one; with index 21 and the first visible at 15, this returns child 6.
        return list.getChildAt(index - list.getFirstVisiblePosition());
    }

    /** The rows the list shows, headers and footers aside. */
    static int rows(ListView list) {
        // For example, a count of 22 with one header and one footer gives 20 rows.
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** Taps the list's load-more footer (the first footer), then waits until more rows show. */
    static void loadMore(ListView list) {
        int before = rows(list), footers = list.getFooterViewsCount();
        // The footer sits at the first adapter position after the rows: with one header and 20
        // rows that is position 21. getView builds it there, and the click starts the load.
        assertTrue(list.getAdapter().getView(list.getHeaderViewsCount() + before, null, list).performClick());
        until(() -> rows(list) > before);
        // The footer count must be the same after loading, so a footer lost or added by the load
        // fails the test.
        assertEquals("footers", footers, list.getFooterViewsCount());
    }

    /**
     * Drags the list down from its top and lets go, as a pull-to-refresh. Robolectric runs view
     * animations without telling the view they ended, so the end of the spinner's is told here.
     */
    static void pull(SwipeRefreshLayout layout) throws Exception {
        long t = SystemClock.uptimeMillis();
        // Every event uses t as both down time and event time. The drag starts at y 50 and moves
        // in steps of 20 up to 600, 28 moves in all, so the layout sees one continuous pull well
        // past its trigger distance.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int y = 60; y <= 600; y += 20) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 600, 0));
        // Refreshing must already be on at release, which shows the pull passed the threshold.
        assertTrue(layout.isRefreshing());
        // The spinner view is reached through the support library's private field and View's
        // non-public onAnimationEnd by name, so a renamed member throws NoSuchFieldException or
        // NoSuchMethodException here.
        Field spinner = SwipeRefreshLayout.class.getDeclaredField("mCircleView");
        spinner.setAccessible(true);
        Method ended = View.class.getDeclaredMethod("onAnimationEnd");
        ended.setAccessible(true);
        ended.invoke(spinner.get(layout));
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static void click(View parent, int id) {
        // performClick returns false when the view has no click listener, so a view that does
        // nothing on tap fails the test.
        assertTrue(parent.findViewById(id).performClick());
    }

    private Feeds() {
    }
}
