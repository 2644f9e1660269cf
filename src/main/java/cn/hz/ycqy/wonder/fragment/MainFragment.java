/*
 * Hosts three top-level tabs (discover, activity, profile) in one container under a toolbar.
 * createView builds all three page objects and their views up front; switching tabs then detaches
 * the current page view and attaches the chosen one. It also restyles the tab icons and labels and
 * shows the settings or post button for the profile or activity tab. onActivityResult routes
 * results either to the uploader or to the page on screen, and unsubscribe releases every
 * throttled click binding.
 */
package cn.hz.ycqy.wonder.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.hz.ycqy.wonder.R;
import cn.hz.ycqy.wonder.activity.ImageSelectorActivity;
import cn.hz.ycqy.wonder.activity.SecondaryActivity;
import cn.hz.ycqy.wonder.event.ToolbarClickEvent;
import cn.hz.ycqy.wonder.http.OssUploader;
import cn.hz.ycqy.wonder.http.RxHelper;
import cn.hz.ycqy.wonder.network.RetrofitProvider;

import org.greenrobot.eventbus.EventBus;

import rx.functions.Action1;

public class MainFragment {
    private Activity activity;
    public Activity getActivity() {
        return activity;
    }

    private Context context;

    /**
     * Shared session handed to each page and to the uploader.
     */
    private RetrofitProvider session;

    private ViewGroup container;
    private View rootView;

    private Toolbar toolbar;
    private TextView settingButton;
    private ImageView postButton;
    private TabLayout tabLayout;
    /**
     * Filled by loadTabColors; until then both are 0.
     */
    private int tabNormalColor;
    private int tabSelectedColor;

    /**
     * These three arrays are indexed by tab position and must keep the same length and order: 0
     * discover, 1 activity, 2 profile.
     */
    private final int[] tabIconsNormal = {R.drawable.icon_tab_discover, R.drawable.icon_tab_activity, R.drawable.icon_tab_profile};
    private final int[] tabIconsSelected = {R.drawable.icon_tab_discover_selected, R.drawable.icon_tab_activity_selected, R.drawable.icon_tab_profile_selected};
    private final int[] tabTitles = {R.string.discover, R.string.activity, R.string.my};
    private final int defaultTab = 0;
    private int selectedTab = defaultTab;

    /**
     * Page views built once in createView, indexed like the tab arrays.
     */
    private View[] pages;
    private DiscoverFragment discoverFragment;
    private ShopWindowFragment activityFragment;
    private MyFragment myFragment;

    private BottomSheetDialog uploadDialog;
    private OssUploader uploader;

    private rx.subscriptions.CompositeSubscription subscriptions;

    public MainFragment(Activity activity, RetrofitProvider session) {
        this.activity = activity;
        this.session = session;

        context = activity.getApplicationContext();

        subscriptions = new rx.subscriptions.CompositeSubscription();
    }

    /**
     * Reads the gray and blue colours for unselected and selected tab labels. Call it before
     * createView, or the first tab is styled with colour 0.
     */
    public void loadTabColors() {
        Resources resource = context.getResources();
        tabNormalColor = resource.getColor(R.color.text_gray);
        tabSelectedColor = resource.getColor(R.color.blue);
    }

    public View createView(ViewGroup container) {
        rootView = LayoutInflater.from(activity).inflate(R.layout.fragment_native, container, false);
        // The parameter only serves the root inflate; from here this.container is the inner view
        // that holds the active page, and each page is inflated against it.
        this.container = (ViewGroup)rootView.findViewById(R.id.container);
        toolbar = (Toolbar)rootView.findViewById(R.id.toolbar);
        settingButton = (TextView)rootView.findViewById(R.id.tvSetting);
        postButton = (ImageView)rootView.findViewById(R.id.ivPost);

        // Sized from the icon array, giving the three slots filled below.
        pages = new View[tabIconsSelected.length];
        discoverFragment = new DiscoverFragment(activity, session);
        pages[0] = discoverFragment.createView(this.container);

        activityFragment = new ShopWindowFragment(activity, session);
        pages[1] = activityFragment.createView(this.container);

        myFragment = new MyFragment(activity, session);
        pages[2] = myFragment.createView(this.container);

        tabLayout = (TabLayout)rootView.findViewById(R.id.tabLayout);
        for (int i = 0; i < tabIconsNormal.length; ++i) {
            tabLayout.addTab(
                    tabLayout.newTab().setCustomView(createTabView(context, tabIconsNormal[i], tabTitles[i]))
            );
        }

        // The listener is attached after the tabs, so any selection made while adding them goes
        // unreported; calling onTabSelected by hand applies the default tab's page, icon, colour
        // and toolbar title.
        tabLayout.addOnTabSelectedListener(tabSelectedListener);
        TabLayout.Tab tab = tabLayout.getTabAt(selectedTab);
        tab.select();
        tabSelectedListener.onTabSelected(tab);

        // Settings and post share clickListener; the toolbar binding passes 1 to
        // throttleClickWithCode and posts a ToolbarClickEvent on the default EventBus.
        subscriptions.add(RxHelper.throttleClick(settingButton, clickListener));
        subscriptions.add(RxHelper.throttleClickWithCode(toolbar, 1, toolbarClickListener));
        subscriptions.add(RxHelper.throttleClick(postButton, clickListener));

        return rootView;
    }

    /**
     * Each tab view keeps a TabHolder in its tag so the listener can change the icon and label
     * colour without looking the views up again.
     */
    private View createTabView(Context context, int imageId, int titleId) {
        TabHolder holder = new TabHolder();
        View view = View.inflate(context, R.layout.tab_item_main_layout, null);
        holder.icon = (ImageView)view.findViewById(R.id.ivTab);
        holder.icon.setImageResource(imageId);
        holder.label = (TextView)view.findViewById(R.id.tvTab);
        holder.label.setText(titleId);
        view.setTag(holder);
        return view;
    }

    /**
     * Reloads profile data only when the profile tab is the one selected.
     */
    public void refreshMyTab() {
        if (tabLayout.getSelectedTabPosition() == 2) {
            myFragment.refresh();
        }
    }

    private TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            final int position = tab.getPosition();
            TabHolder holder = (TabHolder)tab.getCustomView().getTag();
            holder.icon.setImageResource(tabIconsSelected[position]);
            holder.label.setTextColor(tabSelectedColor);

            toolbar.setTitle(tabTitles[position]);
            // Only the selected page view is attached at a time; the others stay built in pages.
            container.removeAllViews();
            container.addView(pages[position]);

            // Selecting the profile tab shows settings and reloads profile data every time; the
            // post button shows only on the activity tab.
            if (position == 2) {
                settingButton.setVisibility(View.VISIBLE);
                myFragment.refresh();
            } else {
                settingButton.setVisibility(View.GONE);
            }

            if (position == 1) {
                postButton.setVisibility(View.VISIBLE);
            } else {
                postButton.setVisibility(View.GONE);
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            // Restores the normal icon and gray label of the tab being left.
            final int position = tab.getPosition();
            TabHolder holder = (TabHolder)tab.getCustomView().getTag();
            holder.icon.setImageResource(tabIconsNormal[position]);
            holder.label.setTextColor(tabNormalColor);
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    };

    private static class TabHolder {
        ImageView icon;
        TextView label;
    }

    private Action1<View> toolbarClickListener = (view) -> EventBus.getDefault().post(new ToolbarClickEvent());

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // Codes 1001 and 1002 pass the picked path and tag JSON to the uploader, whose success
        // callback reloads the activity tab. Code 8888 goes to the selected page, discover or
        // activity, and is dropped while the profile tab is selected.
        switch (requestCode) {
            case 1001:
            case 1002:
                String headerLogo = data.getStringExtra("path");
                String tagJson = data.getStringExtra("tag_json");
                uploader.uploadJson(headerLogo, tagJson);
                break;

            case 8888:
                int currentIndex = tabLayout.getSelectedTabPosition();
                if (currentIndex == 0) {
                    discoverFragment.onActivityResult(requestCode, resultCode, data);
                } else if (currentIndex == 1) {
                    activityFragment.handleActivityResult(requestCode, resultCode, data);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Success reloads the activity page so the new upload shows; errors are ignored.
     */
    private OssUploader.UploadCallback uploadCallback = new OssUploader.UploadCallback() {
        @Override
        public void onSuccess(String out) {
            activityFragment.reload();
        }

        @Override
        public void onError(Throwable e) {
        }
    };

    private Action1<View> clickListener = view -> {
        final int id = view.getId();
        // Settings is handled here because the switch below has no case for it.
        if (id == R.id.tvSetting) {
            SecondaryActivity.startSettings(getActivity());
        }

        switch (id) {
            case R.id.ivPost:
                // The uploader and its path are set up on the first post click and reused after.
                if (uploader == null) {
                    uploader = new OssUploader(session, uploadCallback);
                    uploader.setUploadPath("/w/show/v1/upload?page=1");
                }
                showUploadDialog();
                break;

            case R.id.tvAlbum:
                // Both choices close the sheet before starting the image selector with
                // Integer.MAX_VALUE.
                dismissUploadDialog();
                ImageSelectorActivity.startEditTag(activity, Integer.MAX_VALUE);
                break;

            case R.id.tvCamera:
                dismissUploadDialog();
                ImageSelectorActivity.startAddTag(activity, Integer.MAX_VALUE);
                break;
        }
    };

    private void showUploadDialog() {
        // The sheet is built once, and its album and camera bindings are added only then, so later
        // opens don't bind them again.
        if (uploadDialog == null) {
            uploadDialog = new BottomSheetDialog(activity);
            uploadDialog.setCanceledOnTouchOutside(true);
            uploadDialog.setCancelable(true);
            final View view = LayoutInflater.from(activity).inflate(R.layout.avatar_bottom_sheet_layout, null);
            uploadDialog.setContentView(view);

            subscriptions.add(RxHelper.throttleClick(view.findViewById(R.id.tvAlbum), clickListener));
            subscriptions.add(RxHelper.throttleClick(view.findViewById(R.id.tvCamera), clickListener));
        }

        uploadDialog.show();
    }

    private void dismissUploadDialog() {
        // Only called from the sheet's own buttons, so uploadDialog exists by then.
        uploadDialog.dismiss();
    }

    /**
     * Releases every throttled click binding held here, including the upload sheet's; the
     * composite itself stays usable.
     */
    public void unsubscribe() {
        subscriptions.clear();
    }
}
