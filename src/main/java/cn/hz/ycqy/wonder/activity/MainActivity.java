package cn.hz.ycqy.wonder.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import cn.hz.ycqy.wonder.fragment.MainFragment;

/**
 * The main screen. It hosts the native tabs (MainFragment, a plain object, not a platform
 * fragment), hands them activity results and drops their subscriptions when it is destroyed.
 */
public class MainActivity extends BaseActivity {
    private MainFragment mainFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainFragment = new MainFragment(this, iRetrofit);
        mainFragment.loadTabColors();
        setContentView(mainFragment.createView((ViewGroup) getContentView()));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mainFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mainFragment.unsubscribe();
    }
}
