/*
 * Drives the list screens end to end. Each test signs in a fresh account, seeds the server through
 * the API (follows, posts, likes, collections), opens a screen from the main tabs or directly,
 * checks paging, then acts on a row and polls the server until its state changes. Paging assumes
 * pages of 20: paged waits for 20 rows, loads once more and expects the full total, so seeds of 21
 * or 23 leave a short second page. failLoadMore points the shared config at an unreachable host
 * for one load-more, then puts the host back.
 */
package cn.hz.ycqy.wonder;

import static cn.hz.ycqy.wonder.Feeds.*;
import static cn.hz.ycqy.wonder.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import cn.hz.ycqy.wonder.activity.CollectionWindowActivity;
import cn.hz.ycqy.wonder.activity.MainActivity;
import cn.hz.ycqy.wonder.activity.MyFavoredActivity;
import cn.hz.ycqy.wonder.activity.MyPublishActivity;
import cn.hz.ycqy.wonder.activity.PersonalInformationActivity;
import cn.hz.ycqy.wonder.activity.SubjectListActivity;
import cn.hz.ycqy.wonder.activity.UserActivity;
import cn.hz.ycqy.wonder.activity.UserInfoListActivity;
import cn.hz.ycqy.wonder.activity.WebViewActivity;
import cn.hz.ycqy.wonder.bean.ShopWindowBean;
import cn.hz.ycqy.wonder.bean.UserBean;
import cn.hz.ycqy.wonder.bean.UserInfoBean;
import cn.hz.ycqy.wonder.http.ParamsBuilder;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The lists the tabs open (user pages, user lists, own posts, liked posts, collected windows,
 * subjects) against stubs/server: paging, likes and follows.
 */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    @After
    public void closeScreens() {
        // Closing every screen after each test keeps one test's activities and their pending
        // requests from running on into the next.
        Screens.closeAll();
    }

    @Test
    public void userPageShowsHeaderPagedPostsFollowLikeAndOwnEdit() throws Exception {
        UserBean me = account("page");
        // The follow is made before the main screen opens, so tab 1's feed already has rows when
        // it first loads; the logo in its first row opens that user's page.
        api().follow("10002", true).toBlocking().first();
        MainActivity main = main(me);
        click(row(list(tab(main, 1)), 0), R.id.ivUserLogo);
        UserActivity lily = opened(main, UserActivity.class);
        View lilyPost = row(list(lily.getWindow().getDecorView()), 0);
        // The follower count is taken before toggling. On another user's page ivEdit toggles the
        // follow: the first tap unfollows (5 followers become 4), the second follows again (back
        // to 5).
        int fans = user("10002").followerCount;
        click(lily.getWindow().getDecorView(), R.id.ivEdit);
        until(() -> !user("10002").follow && user("10002").followerCount == fans - 1);
        Thread.sleep(1000);
        click(lily.getWindow().getDecorView(), R.id.ivEdit);
        until(() -> user("10002").follow && user("10002").followerCount == fans);
        // The like on the user's first post is checked on the server's list of liked posts by its
        // fixed id.
        click(lilyPost, R.id.tvLikedCount);
        until(() -> liked("59b8e01debfa532bd10113e0"));

        // 21 posts fill one page of 20 on the own page and leave one for the second.
        publish(21, "page=1");
        View my = tab(main, 2);
        until(() -> text(my, R.id.tvPublishCount).equals("21"));
        click(my, R.id.ivLogo);
        UserActivity own = opened(main, UserActivity.class);
        ListView posts = paged(own, 21);
        // The header shows the total through the format string, here with 21.
        assertEquals(own.getString(R.string.format_all_publish, 21), text(posts, R.id.tvPublish));
        // On the account's own page the same ivEdit opens the profile editor instead of toggling a
        // follow.
        click(own.getWindow().getDecorView(), R.id.ivEdit);
        next(own, PersonalInformationActivity.class);
    }

    @Test
    public void userListsPageFollowToggleAndEmptyHint() throws Exception {
        List<String> followed = new ArrayList<>();
        // Each account call also switches the session, so the 21 followed users are made first and
        // "me" last, and the follows below come from me.
        for (int i = 0; i < 21; i++) {
            followed.add(account("followed").wid);
        }
        UserBean me = account("lists");
        for (String wid : followed) {
            api().follow(wid, true).toBlocking().first();
        }
        MainActivity main = main(me);
        View my = tab(main, 2);
        until(() -> text(my, R.id.tvFollowCount).equals("21"));
        click(my, R.id.followLayout);
        // The failed load-more leaves the first 20 rows, and the paged load that follows must
        // still bring all 21, so a failure does not block later paging.
        ListView follows = paged(failLoadMore(opened(main, UserInfoListActivity.class)), 21);
        click(row(follows, 0), R.id.followLayout);
        // Tapping the follow control on the first row unfollows that user, and user(null) reads
        // the current account, so followingCount drops from 21 to 20.
        until(() -> user(null).followingCount == 20);

        // Nobody follows this new account, so the followers list must show its empty view and its
        // hint text.
        click(my, R.id.followerLayout);
        UserInfoListActivity fans = opened(main, UserInfoListActivity.class);
        until(() -> fans.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE);
        assertEquals(fans.getString(R.string.hint_empty_my_fans), text(fans.getWindow().getDecorView(), R.id.tvEmptyHint));
    }

    @Test
    public void collectedLikedAndOwnPostsPageAndLike() throws Exception {
        UserBean me = account("mine");
        publish(21, "storeId=1");
        // One list call with a size of 100 covers all 21 posts; each is passed to like and then
        // collected.
        for (ShopWindowBean post : api().userPublishList(null, null, 100).toBlocking().first().result.content) {
            api().like(post.id, false).toBlocking().first();
            api().collect(new ParamsBuilder().put("shopWindowId", post.id).put("action", true).build()).toBlocking().first();
        }
        MainActivity main = main(me);

        // The collection screen is built directly rather than reached from a tab, and kept so it
        // is closed after the test.
        ListView collected = paged(failLoadMore(Screens.keep(Robolectric.buildActivity(CollectionWindowActivity.class,
                new Intent(main, CollectionWindowActivity.class)).setup())), 21);
        click(row(collected, 0), R.id.tvLikedCount);
        // Tapping the first collected row's like count removes that window from the collection,
        // which the server then shows as 20 of 21.
        until(() -> api().collectionWindowList(1, 100).toBlocking().first().result.content.size() == 20);

        View my = tab(main, 2);
        click(my, R.id.myFavoredLayout);
        View favoured = row(paged(opened(main, MyFavoredActivity.class), 21), 0);
        // The post's id comes from the tag set on its like count view, so the unlike can be
        // checked on the server by id.
        String id = ((ShopWindowBean) favoured.findViewById(R.id.tvLikedCount).getTag()).id;
        click(favoured, R.id.tvLikedCount);
        until(() -> !liked(id));

        click(my, R.id.publishLayout);
        // Row 20 is the only one on the second page. Its like state is read first, and the test
        // only needs the tap to flip it, whichever way.
        View own = row(paged(opened(main, MyPublishActivity.class), 21), 20);
        String ownId = ((ShopWindowBean) own.findViewById(R.id.tvLikedCount).getTag()).id;
        boolean was = liked(ownId);
        click(own, R.id.tvLikedCount);
        until(() -> liked(ownId) != was);
    }

    /** An empty collection shows its empty hint, and no window is collected for the user. */
    @Test
    public void emptyCollectionShowsItsHintAndCollectsNothing() throws Exception {
        account("none");
        // The account only sets the session; the collection screen is opened straight from an
        // intent.
        CollectionWindowActivity none = Screens.open(new Intent(RuntimeEnvironment.getApplication(), CollectionWindowActivity.class));
        until(() -> none.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE);
        // The half-second wait after the empty view shows gives any late request time to finish
        // before the server is asked whether anything was collected.
        Thread.sleep(500);
        assertEquals(0, api().collectionWindowList(1, 20).toBlocking().first().result.content.size());
    }

    @Test
    public void subjectListPagesByFromAndOpensRows() throws Exception {
        MainActivity main = main(account("subjects"));
        click(tab(main, 0), R.id.tvAllSubject);
        SubjectListActivity subjects = opened(main, SubjectListActivity.class);
        // 23 subjects page as 20 plus 3. Row 22 is the last, and it must open the web page of the
        // 23rd subject.
        row(paged(subjects, 23), 22).performClick();
        assertEquals("http://m.app.example/subject/23.html", next(subjects, WebViewActivity.class).getStringExtra("url"));
    }

    /** The screen's list once its first page of 20 shows, after loading more up to total rows. */
    private static ListView paged(Activity screen, int total) {
        // For a total of 21: wait for 20 rows, tap the footer once, then expect 21.
        ListView list = list(screen.getWindow().getDecorView());
        until(() -> rows(list) == 20);
        loadMore(list);
        assertEquals(total, rows(list));
        return list;
    }

    /**
     * Taps load-more on the screen's first page of 20 while nothing answers at the server's
     * address; the footer ends its loading. Returns the screen.
     */
    private static <T extends Activity> T failLoadMore(T screen) {
        ListView list = list(screen.getWindow().getDecorView());
        until(() -> rows(list) == 20);
        // The host is saved and the unreachable one set only for this one load, then put back
        // before returning, so later calls reach the server again.
        String host = config().getHttpHost();
        config().setHttpHost("http://127.0.0.1:1/");
        // The footer is built at the position right after the 20 rows, as in loadMore.
        View footer = list.getAdapter().getView(list.getHeaderViewsCount() + 20, null, list);
        assertTrue(footer.performClick());
        // The load fails, and the footer must end its loading by hiding its progress bar.
        until(() -> footer.findViewById(R.id.pb_loading).getVisibility() == View.GONE);
        config().setHttpHost(host);
        return screen;
    }

    private static UserInfoBean user(String wid) {
        // A null wid asks for the current account, as the following-count check uses it.
        return api().getUserInfo(wid).toBlocking().first().result;
    }
}
