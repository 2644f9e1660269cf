package cn.hz.ycqy.wonder;

import static cn.hz.ycqy.wonder.Screens.until;

import cn.hz.ycqy.wonder.network.ConfigStore;
import cn.hz.ycqy.wonder.network.SharedPrefsConfig;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The main screen keeps the notify socket to stubs/server open while it lives.
 */
@RunWith(RobolectricTestRunner.class)
public class NotifySocketTest {

    @Test
    public void pushAndHeartbeatMakeTheAppFetchNotifications() throws Exception {
        Screens.settings("{\"heartbeat\":1}");
        U3dScreenTest.main(false);
        ConfigStore config = SharedPrefsConfig.peekInstance();
        int sysVer = systemMessage("New badge");
        until(() -> config.getServerVersion() == sysVer);
        // a heartbeat tells the server which versions the app holds; it answers that more are new
        config.setServerVersion(sysVer - 1);
        until(() -> config.getServerVersion() == sysVer);
        U3dScreenTest.main.pause().stop().destroy();
        Screens.settings("{\"heartbeat\":30}");
    }

    /**
     * Adds a system message (POST /admin/notify), which the server pushes; returns its sysVer.
     */
    private static int systemMessage(String message) throws Exception {
        String reply = Screens.admin("/admin/notify", "{\"message\":\"" + message + "\",\"icon\":\"\"}");
        return new JsonParser().parse(reply).getAsJsonObject().getAsJsonObject("result").get("sysVer").getAsInt();
    }
}
