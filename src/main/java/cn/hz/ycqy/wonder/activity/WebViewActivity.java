/*
 * Opens one url in a WebViewFragment and passes every activity result on to that fragment. This
 * lets the fragment's file chooser receive the picked file.
 */
package cn.hz.ycqy.wonder.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.hz.ycqy.wonder.fragment.WebViewFragment;

/**
 * Shows one web page full screen in a WebViewFragment, and hands it the result of the file
 * chooser the page opens.
 */
public class WebViewActivity extends BaseActivity {

    public static void start(Activity activity, String url) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("url", url);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("url");
        Bundle args = new Bundle();
        args.putString("url", url);
        // The url goes both into the fragment's arguments and as the third argument of
        // replaceFragment.
        replaceFragment(WebViewFragment.class, args, url, 0, 0, 0, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded to currentFragment, whatever its request code.
        currentFragment.onActivityResult(requestCode, resultCode, data);
    }
}
