/*
 * Exercises the GameService methods the engine calls. These cover resource loading and listing,
 * settings and device answers, HTTP requests, outside links, migration of old saves, and process
 * exit. Each test launches the game first and works on its service. Private methods are invoked
 * through engineCall, which finds them by name with one String parameter per argument.
 */
package com.dalbelio.doodleeverything;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.dalbelio.engine.Engine;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class GameServiceTest {

    /** Calls a private method the engine reaches through JNI. */
    private static Object engineCall(GameService service, String name, String... args) throws Exception {
        // Every parameter is typed String, so only all-String signatures can be found. With no
        // arguments it finds the no-argument method, as convertOldSaveDD needs.
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method method = GameService.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(service, (Object[]) args);
    }

    /**
     * Decodes with the platform default charset; the contents compared are plain ASCII.
     */
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void resourcesComeFromAssetsAndFilesDirectory() throws Exception {
        GameService service = GameHarness.launch().service;
        File files = new File(service.getApplicationInfo().dataDir, "files");
        Files.write(new File(files, "save.json.amr").toPath(), "{}".getBytes());
        // The engine passes files-directory paths without their leading slash, as Android resolves them from /.
        String dir = files.getPath().substring(1);
        // Three requests with ids 1 to 3: an asset, a files-directory save, and an asset that does
        // not exist.
        service.loadResource("splash/splash_layout.xml", 1);
        service.loadResource(dir + "/save.json", 2);
        service.loadResource("splash/missing.png", 3);
        List<Engine.Call> answers = Engine.calls("loadResourceCallback");
        assertTrue(answers.get(0).toString().contains("<splash width=\"1366\""));
        // The save stored as save.json.amr is found when asked for as save.json. The last value is
        // 2 for the two-character content "{}" and 0 for the missing asset, whose content is
        // empty.
        assertEquals("[loadResourceCallback(2, {}, 2), loadResourceCallback(3, , 0)]", answers.subList(1, 3).toString());
        // Both listings are JSON arrays of names, for assets and the files directory alike. The
        // files listing shows the stored .amr name.
        assertEquals("[\"splash_layout.xml\"]", engineCall(service, "listDir", "splash"));
        assertEquals("[\"save.json.amr\"]", engineCall(service, "listDir", dir));
        assertTrue(new File(service.getApkFileName()).isFile());
    }

    @Test
    @Config(qualifiers = "fr-rFR-large")
    public void settingsAndDeviceAnswers() throws Exception {
        GameService service = GameHarness.launch().service;
        // Six answers joined by spaces so one assertion covers them all. The double space comes
        // from no_such_key answering an empty string.
        assertEquals("doodledevil_hd GOOGLE TABLET 64  pay", service.getGameID() + " " + service.getStore() + " "
                + service.getPlatform() + " " + service.getResourceValue("need_available_ram") + " "
                + service.getResourceValue("no_such_key") + " " + service.getVersionType());
        service.setVersionType("free");
        assertEquals("free", service.getVersionType());
        service.setSharedPreferences("level", "7");
        assertEquals("7", service.getSharedPreferences("level"));
        // An empty value removes the key, so reading it back gives null rather than "".
        service.setSharedPreferences("level", "");
        assertNull(service.getSharedPreferences("level"));

        shadowOf(service.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager phone = service.getSystemService(TelephonyManager.class);
        shadowOf(phone).setDeviceId("356938035643809");
        shadowOf(phone).setSimSerialNumber("8901260");
        Settings.Secure.putString(service.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // The expected UDID is a UUID with the ANDROID_ID hash as its high half. Its low half
        // holds the device id hash in the upper 32 bits and the SIM serial hash in the lower.
        // Because the int is sign-extended before the OR, a negative SIM hash would also set the
        // upper bits. The UDID is the MD5 of that UUID's string, in unsigned hex without leading
        // zeros.
        UUID device = new UUID("9774d56d682e549c".hashCode(), ((long) "356938035643809".hashCode() << 32) | "8901260".hashCode());
        byte[] md5 = MessageDigest.getInstance("MD5").digest(device.toString().getBytes());
        assertEquals(new BigInteger(1, md5).toString(16), service.getUDID());
        assertEquals("FR", service.getRegion());
        // The device's French comes first and English follows.
        assertTrue(service.getSystemLocalizationList().matches("FR .* EN .*"));
        assertEquals("1.0", service.getVersion());
        // The large screen qualifier is what makes this a tablet.
        assertTrue(service.isTablet());

        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // With argument 0, 32 MB available must ask for a flush and 128 MB must not, so the
        // cut-off lies between the two.
        memory.availMem = 32L << 20;
        shadowOf(service.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        assertTrue(service.isFlushMemory(0));
        memory.availMem = 128L << 20;
        assertFalse(service.isFlushMemory(0));
    }

    @Test
    public void httpRequestsAnswerCodeAndBase64Body() throws Exception {
        // A local server on a free port echoes the method, URI, Content-Type, X-Game, Host and
        // body, with status 201.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Headers headers = exchange.getRequestHeaders();
            byte[] reply = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + headers.getFirst("Content-Type")
                    + " " + headers.getFirst("X-Game") + " " + headers.getFirst("Host") + " "
                    + new String(exchange.getRequestBody().readAllBytes())).getBytes();
            exchange.sendResponseHeaders(201, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        String host = "127.0.0.1:" + server.getAddress().getPort();
        GameService service = GameHarness.launch().service;
        JSONObject request = new JSONObject().put("protocol", "http://").put("host", host).put("url", "/score?id=1")
                .put("headers", new JSONObject().put("X-Game", "dd"));
        try {
            // The answer is JSON holding the status code and the response body in Base64.
            JSONObject get = new JSONObject(service.httpSubmitRequest(request.toString()));
            assertEquals(201, get.getInt("code"));
            // With no method or body set, the request goes as GET with Content-Type text/plain and
            // an empty body, which is the trailing space. The X-Game header from the JSON is sent.
            assertEquals("GET /score?id=1 text/plain dd " + host + " ", new String(Base64.getDecoder().decode(get.getString("body"))));
            // Method 2 gives POST, and the body is sent decoded from Base64. Replacing the headers
            // drops X-Game, so the server echoes null for it.
            request.put("method", 2).put("body", Base64.getEncoder().encodeToString("level=3".getBytes()))
                    .put("headers", new JSONObject().put("Content-Type", "application/x-www-form-urlencoded"));
            JSONObject post = new JSONObject(service.httpSubmitRequest(request.toString()));
            assertEquals("POST /score?id=1 application/x-www-form-urlencoded null " + host + " level=3",
                    new String(Base64.getDecoder().decode(post.getString("body"))));
        } finally {
            server.stop(0);
        }
        // With the server stopped the request fails, and the answer is an empty string.
        assertEquals("", service.httpSubmitRequest(request.toString()));
    }

    @Test
    public void outsideLinksStartActivities() {
        GameService service = GameHarness.launch().service;
        ShadowApplication android = shadowOf(RuntimeEnvironment.getApplication());
        service.openBrowserWithUrl("http://www.example.com/news");
        assertEquals("http://www.example.com/news", android.getNextStartedActivity().getDataString());
        // JSON with store nook opens that store's details action, with the ean as the
        // product_details_ean extra.
        service.openBrowserWithUrl("{\"store\":\"nook\",\"ean\":\"2940147\"}");
        Intent nook = android.getNextStartedActivity();
        assertEquals("com.bn.sdk.shop.details 2940147", nook.getAction() + " " + nook.getStringExtra("product_details_ean"));
        service.rateGame();
        assertEquals("market://details?id=" + service.getPackageName(), android.getNextStartedActivity().getDataString());
        service.sendMail("support@example.com", "Help", "Text");
        // The mail Intent travels inside the started Intent's EXTRA_INTENT, so it is unwrapped
        // before its extras are read.
        Intent mail = android.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] {"support@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Help Text", mail.getStringExtra(Intent.EXTRA_SUBJECT) + " " + mail.getStringExtra(Intent.EXTRA_TEXT));

        // Without a store app the store's web page opens in the browser.
        android.checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + service.getPackageName()));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.android.browser";
        shadowOf(service.getPackageManager()).addResolveInfoForIntent(web, browser);
        service.rateGame();
        assertEquals(web.getDataString(), android.getNextStartedActivity().getDataString());
    }

    @Test
    public void oldSavesMigrateOnceIntoOldGameFiles() throws Exception {
        GameService service = GameHarness.launch().service;
        File old = new File("/data/data/com.dalbelio.doodledevil/files");
        File created = old;
        // Climbs to the topmost directory that mkdirs will create, so cleanup removes only what
        // this test made. If old already exists, made stays false and nothing is deleted.
        while (!created.getParentFile().exists()) {
            created = created.getParentFile();
        }
        boolean made = old.mkdirs();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(service);
        // Old settings: two element lists of 2 and 1 entries, plus the config values to convert.
        settings.edit().putBoolean("save_config", true).putInt("sound", 0).putInt("hint_timeout", 3)
                .putInt("extra_hints", 4).putInt("episode", 1).putInt("tap_points", 25).putInt("launch", 1)
                .putInt("found_elements_save.txt_el_count", 2).putString("found_elements_save.txt_element_0", "Fire")
                .putString("found_elements_save.txt_element_1", "Sin").putInt("found_elements_save_q1.txt_el_count", 1)
                .putString("found_elements_save_q1.txt_element_0", "Water").commit();
        try {
            engineCall(service, "convertOldSaveDD");
            assertEquals("Fire\nSin\n", read(new File(old, "found_elements_save.txt")));
            assertEquals("Water\n", read(new File(old, "found_elements_save_q1.txt")));
            String config = read(new File(old, "config.txt"));
            // Stored episode 1 becomes both max_episode and episode 2, extra_hints 4 becomes
            // hint_num, time is any number, and other lines may come before launch.
            assertTrue(config, config.matches("sound 0\nmusic 1\nvoice 1\ntime \\d+\nlast_recharge 0\nlast_reset 0\n"
                    + "hint_timeout 3\nhint_num 4\nmax_episode 2\nepisode 2\ntap 25\n(.*\n)*launch 1\n"));
            // The migration empties the default preferences, so no old keys remain to be converted
            // again.
            assertTrue(settings.getAll().isEmpty());
        } finally {
            if (made) {
                // Deepest paths first, so each directory is already empty when it is deleted.
                Files.walk(created.toPath()).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
    }

    @Test
    public void exitGameAndCrashEndTheProcess() throws Exception {
        GameHarness.launch().service.exitGame();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // Cleared so the next check sees only a kill caused by the crash.
        ShadowProcess.clearKilledProcesses();
        // An uncaught exception on any other thread must also end the process after launch.
        Thread crash = new Thread(() -> {
            throw new IllegalStateException("crash");
        });
        crash.start();
        crash.join();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
