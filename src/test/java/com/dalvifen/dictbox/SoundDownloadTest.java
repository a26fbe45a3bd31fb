package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.dalvifen.dictbox.model.ItemInfo;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SoundDownloadTest {

    private static WorkInfo awaitSoundWork() throws Exception {
        for (int i = 0; i < 200; i++) {
            List<WorkInfo> infos = WorkManager.getInstance(DictBoxApp.getInstance())
                    .getWorkInfosForUniqueWork("DOWNLOAD_ONLINE_SOUND_WORK").get();
            if (!infos.isEmpty() && infos.get(0).getState().isFinished()) {
                return infos.get(0);
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        throw new AssertionError("sound work did not finish");
    }

    /**
     * The pronunciation is fetched from the configured URL template (__LANG__, __WORD__) into
     * FILES/sounds/<lang>/<word>; a word that would leave that folder is refused.
     */
    @Test
    public void soundIsDownloadedFromTheConfiguredServer() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                    + server.getAddress().getPort() + "/tts/__LANG__/__WORD__";
            DictBoxApp.putPreference(AppConstants.APP_CONFIG_KEY,
                    new JSONObject().put("general-sound-url-and-langs", new JSONObject().put("url", url)));

            SoundPlayer.getInstance().downloadSound("cat", "en", "true", false,
                    new ItemInfo("STOP_DOWNLOAD_ANIMATION", 1, "", false, "cat", "en", true), false);
            WorkInfo done = awaitSoundWork();
            File sound = new File(DictBoxApp.getFilesDirPath(), "sounds/en/cat");
            assertEquals(WorkInfo.State.SUCCEEDED, done.getState());
            assertEquals(sound.getAbsolutePath(), done.getOutputData().getString("SOUND_FILEPATH_KEY"));
            assertTrue(done.getOutputData().getBoolean("SOUND_PLAY_AFTER_KEY", false));
            assertEquals("/tts/en/cat", new String(Files.readAllBytes(sound.toPath()), StandardCharsets.UTF_8));

            SoundPlayer.getInstance().downloadSound("../cat", "en", "true", false,
                    new ItemInfo("STOP_DOWNLOAD_ANIMATION", 2, "", false, "../cat", "en", true), false);
            assertEquals(WorkInfo.State.FAILED, awaitSoundWork().getState());
        } finally {
            server.stop(0);
        }
    }
}
