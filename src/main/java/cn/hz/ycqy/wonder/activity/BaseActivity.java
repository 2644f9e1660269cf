/*
 * Connects each screen to the shared pieces when it is created: the settings and API client
 * singletons, the ActivityStack, and a back-stack listener that keeps currentFragment in step with
 * the container. The screen is registered on the event bus only between onResume and onPause, so
 * events posted while it is paused are not delivered to it. Subclasses override
 * getFragmentContainer, onCurrentFragmentChanged and onFinish.
 */
package cn.hz.ycqy.wonder.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Toast;

import cn.hz.ycqy.wonder.ActivityStack;
import cn.hz.ycqy.wonder.R;
import cn.hz.ycqy.wonder.activity.launch.LaunchActivity;
import cn.hz.ycqy.wonder.event.DataErrorEvent;
import cn.hz.ycqy.wonder.fragment.BaseFragment;
import cn.hz.ycqy.wonder.network.ConfigStore;
import cn.hz.ycqy.wonder.network.RetrofitProvider;
import cn.hz.ycqy.wonder.network.RetrofitProviderImpl;
import cn.hz.ycqy.wonder.network.SharedPrefsConfig;

import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.subscriptions.CompositeSubscription;

/**
 * Base of the app's screens. It holds the settings, the API client and the screen's
 * subscriptions, shows String events as toasts while resumed, sends the user back to the launch
 * screen when the session is refused (DataErrorEvent), and shows fragments one at a time in
 * getFragmentContainer(), each later one on the back stack.
 */
public class BaseActivity extends RxAppCompatActivity {
    protected Context context;
    protected ConfigStore config;
    protected RetrofitProvider iRetrofit;
    protected CompositeSubscription compositeSubscription;
    protected Fragment currentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        config = SharedPrefsConfig.getInstance(getApplicationContext());
        iRetrofit = RetrofitProviderImpl.getInstance(config);
        compositeSubscription = new CompositeSubscription();
        ActivityStack.add(this);
        // Runs after every back-stack change, including Back pops, and reads the container again
        // so that currentFragment names what is shown.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            currentFragment = getSupportFragmentManager().findFragmentById(getFragmentContainer());
            if (currentFragment != null) {
                onCurrentFragmentChanged(currentFragment.getTag());
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unsubscribe, unlike clear, leaves the container closed, so it runs only here at the end
        // of the screen's life.
        compositeSubscription.unsubscribe();
        ActivityStack.remove(this);
    }

    public View getContentView() {
        return findViewById(android.R.id.content);
    }

    /**
     * Every resumed BaseActivity receives any String posted on the bus, so one post can show a
     * toast for each resumed screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDataError(DataErrorEvent event) {
        goReLogin(null);
    }

    /**
     * Signs the user out and shows the launch screen alone; message, when given, is shown first.
     */
    public void goReLogin(String message) {
        if (message != null) {
            toast(message);
        }
        // Session and token are cleared before the screens close, so nothing that runs while they
        // close still sees the old login. finishAll closes this screen too.
        config.setSession(null);
        config.setToken(null);
        ActivityStack.finishAll();
        LaunchActivity.start(this);
    }

    @Override
    public void finish() {
        // onFinish runs right after super.finish so that subclasses can call
        // overridePendingTransition at the point where it takes effect.
        super.finish();
        onFinish();
    }

    /**
     * Runs after finish(); screens set their exit animation here.
     */
    public void onFinish() {
    }

    /**
     * Going back tells the fragment it leaves.
     */
    @Override
    public void onBackPressed() {
        // The fragment is told before super pops the back stack or, when the stack is empty,
        // finishes the screen.
        if (currentFragment instanceof BaseFragment) {
            ((BaseFragment) currentFragment).onBackPressed();
        }
        super.onBackPressed();
    }

    /**
     * The default container is the content root; subclasses return their own layout's id.
     */
    public int getFragmentContainer() {
        return android.R.id.content;
    }

    /**
     * Called with the tag of the fragment now shown, also when going back to one.
     */
    public void onCurrentFragmentChanged(String tag) {
    }

    /**
     * Shows a fragment titled by titleRes (its tag), sliding in from the right.
     */
    public void replaceFragment(Class<? extends Fragment> fragmentClass, Bundle args, int titleRes) {
        replaceFragment(fragmentClass, args, getString(titleRes),
                R.anim.slide_in_from_right, R.anim.scale_out, R.anim.scale_in, R.anim.slide_out_to_right);
    }

    /**
     * Shows a fragment of fragmentClass with args under tag. The first one shown is the screen's
     * base; each later one goes on the back stack, so Back returns to the one before.
     */
    public void replaceFragment(Class<? extends Fragment> fragmentClass, Bundle args, String tag,
                                int enter, int exit, int popEnter, int popExit) {
        FragmentManager manager = getSupportFragmentManager();
        // A new instance is built each time, so the state of an earlier fragment of the same class
        // is not reused.
        Fragment fragment = Fragment.instantiate(this, fragmentClass.getName(), args);
        FragmentTransaction transaction = manager.beginTransaction()
                .setCustomAnimations(enter, exit, popEnter, popExit)
                .replace(getFragmentContainer(), fragment, tag);
        // The first fragment is not put on the back stack, so Back from it leaves the screen
        // instead of showing an empty container.
        if (currentFragment != null) {
            transaction.addToBackStack(tag);
        }
        transaction.commit();
        // Set directly because commit runs later and findFragmentById would not yet return the new
        // fragment.
        currentFragment = fragment;
        onCurrentFragmentChanged(tag);
    }
}
