/*
 * Builds request bodies: a chainable JSONObject wrapper that serializes to a JSON body, plus a
 * helper that wraps a file.
 */
package cn.hz.ycqy.wonder.http;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class ParamsBuilder {
    public static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=UTF-8");
    private static final MediaType FORM_TYPE = MediaType.parse("application/x-www-form-urlencoded");
    private static final MediaType MULTIPART_TYPE = MediaType.parse("MultipartFile");
    private JSONObject params = new JSONObject();

    public RequestBody build() {
        return RequestBody.create(JSON_TYPE, params.toString());
    }

    /**
     * A key put twice keeps the later value. A JSONException is printed and skipped, so the chain
     * continues without that entry.
     */
    public ParamsBuilder put(String key, Object value) {
        try {
            params.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public static RequestBody fileRequestBody(String path) {
        // The file is not read here; its bytes are streamed when the body is written.
        File file = new File(path);
        return RequestBody.create(MULTIPART_TYPE, file);
    }
}
