/*
 * Declares the one method through which user actions and their string parameters are reported.
 */
package cn.hz.ycqy.wonder;

import java.util.HashMap;

/**
 * Reports a user action to analytics.
 */
public interface EventTracker {
    void track(String event, String label, HashMap<String, String> params);
}
