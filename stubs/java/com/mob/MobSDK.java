// Plain stand-in for the Mob SDK's entry point (a sign-in service, not rebuilt): init only logs.
package com.mob;

import android.content.Context;
import android.util.Log;

public class MobSDK {

    /**
     * Only logs, unlike the Mob SDK, whose init sets the SDK up.
     */
    public static void init(Context context) {
        Log.i("MobSDK", "init");
    }
}
