/*
 * Holds a latitude and longitude, plus the JSON sent when no location is known.
 */
package cn.hz.ycqy.wonder.bean;

import org.json.JSONObject;

public class LocationBean {
    public double lat;
    public double lng;

    /** The location sent when none is known: an empty object. */
    public static JSONObject getEmpty() {
        return new JSONObject();
    }
}
