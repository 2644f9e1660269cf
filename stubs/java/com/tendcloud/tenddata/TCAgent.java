// Plain stand-in for the TalkingData analytics agent (not rebuilt): logs each event.
package com.tendcloud.tenddata;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class TCAgent {

    /**
     * Only logs; TalkingData records and uploads events.
     */
    public static void onEvent(Context context, String eventId) {
        Log.i("TCAgent", eventId);
    }

    public static void onEvent(Context context, String eventId, String label, Map<String, String> params) {
        Log.i("TCAgent", eventId + " " + label + " " + params);
    }
}
