/*
 * Serialises one Item as a one-element list. Both builders reuse a single static instance while
 * holding sync, so concurrent callers never see each other's list contents. Gson skips static
 * fields by default, so only list appears in the output.
 */
package cn.hz.ycqy.wonder.bean;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class UnityDataBean {
    public static @Expose(serialize = false, deserialize = false)
    final String TYPE_JSON = "json";
    public static @Expose(serialize = false, deserialize = false)
    final String TYPE_IMAGE = "image";
    public static @Expose(serialize = false, deserialize = false)
    final String TYPE_HOME = "home";

    public static @Expose(serialize = false, deserialize = false)
    Object sync = new Object();
    private static @Expose(serialize = false, deserialize = false)
    UnityDataBean temp;
    public List<Item> list;

    /**
     * obj is serialised and wrapped as {"result":...}; because result is a String field, that text
     * is then embedded as an escaped string, not as a nested object.
     */
    public static String createDataJSON(Item item, Object obj) {
        synchronized (sync) {
            if (temp == null) {
                temp = new UnityDataBean();
                temp.list = new ArrayList<Item>();
            } else {
                // Clearing instead of reallocating still yields exactly one item per call.
                temp.list.clear();
            }
            temp.list.add(item);
            item.result = "{\"result\":" + new Gson().toJson(obj) + "}";
            return new Gson().toJson(temp);
        }
    }

    /**
     * The caller's json is stored in result verbatim, with no wrapping.
     */
    public static String createImageJSON(Item item, String json) {
        synchronized (sync) {
            if (temp == null) {
                temp = new UnityDataBean();
                temp.list = new ArrayList<Item>();
            } else {
                temp.list.clear();
            }
            temp.list.add(item);
            item.result = json;
            return new Gson().toJson(temp);
        }
    }

    public static class Item {
        public int id;
        public String result;
        public String type;
        public String url;
    }

}
