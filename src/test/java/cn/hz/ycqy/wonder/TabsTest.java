/*
 * Exercises the main screen's three native tabs through their views while the stub server answers,
 * asserting on what the views show and on the activities they start. Accounts, posts, follows and
 * the main screen are prepared with static helpers from Feeds and Screens, and cleanup of opened
 * screens is left to the @After hook. Checks that need a server round trip wait on a condition
 * instead of idling once, because the replies come from network threads.
 */
package cn.hz.ycqy.wonder;

import static cn.hz.ycqy.wonder.Feeds.*;
import static cn.hz.ycqy.wonder.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.hz.ycqy.wonder.activity.ImagePreviewActivity;
import cn.hz.ycqy.wonder.activity.MainActivity;
import cn.hz.ycqy.wonder.activity.MyFavoredActivity;
import cn.hz.ycqy.wonder.activity.MyPublishActivity;
import cn.hz.ycqy.wonder.activity.PersonalInformationActivity;
import cn.hz.ycqy.wonder.activity.SecondaryActivity;
import cn.hz.ycqy.wonder.activity.SubjectListActivity;
import cn.hz.ycqy.wonder.activity.UserActivity;
import cn.hz.ycqy.wonder.activity.UserInfoListActivity;
import cn.hz.ycqy.wonder.activity.WebViewActivity;
import cn.hz.ycqy.wonder.bean.ShopWindowBean;
import cn.hz.ycqy.wonder.bean.UserBean;
import cn.hz.ycqy.wonder.http.ParamsBuilder;
import cn.hz.ycqy.wonder.http.api.AccountApi;
import cn.hz.ycqy.wonder.view.swiperefresh.RefreshLoadMoreListView;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The main screen's native tabs against stubs/server.
 */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    @After
    public void closeScreens() {
        // Runs after every test, also a failing one, so screens it left open cannot affect the
        // next test.
        Screens.closeAll();
    }

    @Test
    public void tabsSwitchPageAndColoursAndSettingsOpens() throws Exception {
        MainActivity main = main(account("tabs"));
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        ViewGroup pages = main.findViewById(R.id.container);
        // The first page is kept so the next assert can show that tab 1 replaced, rather than
        // reused, the container's child.
        View discover = pages.getChildAt(0);
        int blue = main.getResources().getColor(R.color.blue);

        tab(main, 1);
        assertNotSame(discover, pages.getChildAt(0));
        // The selected tab's label turns blue while the first tab's label returns to gray; both
        // are read from each tab's custom view.
        assertEquals(blue, ((TextView) tabs.getTabAt(1).getCustomView().findViewById(R.id.tvTab)).getCurrentTextColor());
        assertEquals(main.getResources().getColor(R.color.text_gray),
                ((TextView) tabs.getTabAt(0).getCustomView().findViewById(R.id.tvTab)).getCurrentTextColor());
        ImageView icon = tabs.getTabAt(1).getCustomView().findViewById(R.id.ivTab);
        // The icon is compared by the resource it was created from, since drawables have no useful
        // equality.
        assertEquals(R.drawable.icon_tab_activity_selected, shadowOf(icon.getDrawable()).getCreatedFromResId());

        tab(main, 2);
        // Settings sits on tab 2; the button is searched for from the whole window.
        click(main.getWindow().getDecorView(), R.id.tvSetting);
        opened(main, SecondaryActivity.class);

        Toolbar toolbar = main.findViewById(R.id.toolbar);
        ArrayList<View> up = new ArrayList<>();
        // The up button has no id of its own, so it is found by the toolbar's navigation content
        // description.
        toolbar.findViewsWithText(up, toolbar.getNavigationContentDescription(), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        up.get(0).performClick();
        // After going up the tabs are gone and ivGoNative, the button that brings them back, is
        // visible again.
        assertNull(main.findViewById(R.id.tabLayout));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ivGoNative).getVisibility());
    }

    @Test
    public void discoverShowsBannersSubjectsUsersAndPagedFeed() throws Exception {
        UserBean me = account("discover");
        // Twenty posts are published before the screen opens, which is the row count expected on
        // first load and again after the refresh.
        publish(20, "page=1");
        MainActivity main = main(me);
        View page = main.findViewById(R.id.container);

        ViewPager banners = page.findViewById(R.id.viewPager);
        // Banner views are looked up by id 0, so the wait is for the first banner to be added.
        until(() -> banners.findViewById(0) != null);
        banners.findViewById(0).performClick();
        assertEquals("http://m.app.example/banner/1.html", opened(main, WebViewActivity.class).getIntent().getStringExtra("url"));

        ViewGroup subjects = page.findViewById(R.id.hotSubjectContainer);
        ViewGroup users = page.findViewById(R.id.activeUserContainer);
        // Child 1 of each container is clicked below, so each must hold at least two children
        // first.
        until(() -> subjects.getChildCount() > 1 && users.getChildCount() > 1);
        subjects.getChildAt(1).performClick();
        assertEquals("http://m.app.example/subject/1.html", opened(main, WebViewActivity.class).getIntent().getStringExtra("url"));
        click(page, R.id.tvAllSubject);
        next(main, SubjectListActivity.class);

        ViewGroup user = (ViewGroup) users.getChildAt(1);
        click(user, R.id.ivLogo);
        String wid = next(main, UserActivity.class).getStringExtra("ID");
        click(user, R.id.ivFollow);
        // The follow is confirmed through the server's user info rather than the view, so it
        // proves the request reached the server.
        until(() -> api().getUserInfo(wid).toBlocking().first().result.follow);
        click(page, R.id.tvAllActiveUser);
        assertEquals("/w/social/v1/active/users", next(main, UserInfoListActivity.class).getStringExtra("url"));

        RefreshLoadMoreListView feed = page.findViewById(R.id.refreshListView);
        ListView list = feed.getListView();
        // Twenty rows at first; after load-more and a pull to refresh the count must come back to
        // 20, so refreshing replaces what load-more added.
        assertEquals(20, rows(list));
        loadMore(list);
        pull(feed.findViewById(R.id.refresh_layout));
        until(() -> rows(list) == 20);

        View post = row(list, 0);
        // The post id comes from the bean stored as the like button's tag, so the like can be
        // checked on the server by id.
        String id = ((ShopWindowBean) post.findViewById(R.id.tvLikedCount).getTag()).id;
        // Two clicks turn the like on and then off; each is awaited on the server before the next
        // click.
        click(post, R.id.tvLikedCount);
        until(() -> liked(id));
        click(post, R.id.tvLikedCount);
        until(() -> !liked(id));
        click(post, R.id.ivSingle);
        assertEquals(id, next(main, ImagePreviewActivity.class).getStringExtra("ID"));
    }

    @Test
    public void followingFeedShowsFollowedPostsWithLikePreviewAndAvatar() throws Exception {
        UserBean me = account("following");
        // The follow is made through the API before the screen opens, so the following tab has
        // that account's posts on first show.
        api().follow("10002", true).toBlocking().first();
        MainActivity main = main(me);
        ListView list = list(tab(main, 1));
        // The following feed must hold exactly one row.
        until(() -> rows(list) == 1);

        View post = row(list, 0);
        assertEquals("Lily", text(post, R.id.tvUserName));
        click(post, R.id.tvLikedCount);
        until(() -> liked("59b8e01debfa532bd10113e0"));
        click(post, R.id.ivSingle);
        next(main, ImagePreviewActivity.class);
        click(post, R.id.ivUserLogo);
        assertEquals("10002", next(main, UserActivity.class).getStringExtra("ID"));
    }

    @Test
    public void myTabShowsSummaryAndOpensItsEntries() throws Exception {
        UserBean me = account("my");
        // Server state is fixed first, one follow, one published post and a signature, so the
        // summary on tab 2 has known values.
        api().follow("10001", true).toBlocking().first();
        publish(1, "page=1");
        provider().getRetrofit().create(AccountApi.class)
                .setUserByNative(new ParamsBuilder().put("signature", "Hello").build()).toBlocking().first();
        MainActivity main = main(me);
        View page = tab(main, 2);
        // Only the publish count is awaited; the other fields are then asserted at once, so they
        // must be filled by the same update.
        until(() -> text(page, R.id.tvPublishCount).equals("1"));
        assertEquals(me.nickname, text(page, R.id.tvName));
        assertEquals("Hello", text(page, R.id.tvSignature));
        assertEquals("1", text(page, R.id.tvFollowCount));
        assertEquals("0", text(page, R.id.tvFollowerCount));

        click(page, R.id.ivEdit);
        next(main, PersonalInformationActivity.class);
        click(page, R.id.myFavoredLayout);
        next(main, MyFavoredActivity.class);
        click(page, R.id.publishLayout);
        next(main, MyPublishActivity.class);
        // Follow and follower lists open the same activity and differ only in the url extra.
        click(page, R.id.followLayout);
        assertEquals("/w/social/v1/myFollows", next(main, UserInfoListActivity.class).getStringExtra("url"));
        click(page, R.id.followerLayout);
        assertEquals("/w/social/v1/myFollowers", next(main, UserInfoListActivity.class).getStringExtra("url"));
        click(page, R.id.ivLogo);
        // The avatar opens the user screen for the signed-in account's own wid.
        assertEquals(me.wid, next(main, UserActivity.class).getStringExtra("ID"));
    }
}
