package cn.hz.ycqy.wonder;

import static cn.hz.ycqy.wonder.CameraScanTest.await;

import cn.hz.ycqy.wonder.network.ConfigStore;
import cn.hz.ycqy.wonder.network.SharedPrefsConfig;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Job 6: the main screen keeps the notify socket to stubs/server open while it lives.
 */
@RunWith(RobolectricTestRunner.class)
public class NotifySocketTest {

    @Test
    public void pushAndHeartbeatMakeTheAppFetchNotifications() throws Exception {
        TestServer.start();
        admin("settings", "{\"heartbeat\":1}");
        ActivityController<?> main = CameraScanTest.startMain();
        ConfigStore config = SharedPrefsConfig.peekInstance();
        int sysVer = admin("notify", "{\"message\":\"New badge\",\"icon\":\"\"}")
                .getAsJsonObject("result").get("sysVer").getAsInt();
        await(() -> config.getServerVersion() == sysVer);
        // a heartbeat tells the server which versions the app holds; it answers that more are new
        config.setServerVersion(sysVer - 1);
        await(() -> config.getServerVersion() == sysVer);
        main.pause().stop().destroy();
        admin("settings", "{\"heartbeat\":30}");
    }

    private static JsonObject admin(String path, String json) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:17081/admin/" + path).openConnection();
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStreamReader in = new InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8)) {
            return new JsonParser().parse(in).getAsJsonObject();
        }
    }
}
