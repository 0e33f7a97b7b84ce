/*
 * Tests FullScreenAdActivity against a local HttpServer, which serves a 4x2 PNG for any .png path,
 * "{}" otherwise, and 404 for paths under /missing, counting hits per path. Each ad is opened from
 * an intent carrying an Offer, a Config and an orientation. The ad view, id 1, is built only after
 * an accelerometer reading, which tilt() sends through the sensor shadow. Images load off the main
 * thread, so waitFor() idles the main looper until a condition holds. idleFor() advances
 * Robolectric's clock to reach the timed close button and the closing time. Outcomes are read from
 * the listener's reports, the hit counts and the views.
 */
package com.lanrania.sdk.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanrania.sdk.data.Config;
import com.lanrania.sdk.data.Interstitial;
import com.lanrania.sdk.data.Offer;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class FullScreenAdActivityTest {

	/**
	 * Both collections are written from the server's or loader's threads and read on the test
	 * thread, hence the concurrent types.
	 */
	private final Map<String, Integer> hits = new ConcurrentHashMap<>();
	private final List<String> reports = new CopyOnWriteArrayList<>();
	private HttpServer server;
	private String base;
	private ActivityController<FullScreenAdActivity> controller;
	private FullScreenAdActivity activity;

	@Before
	public void setUp() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// The image is 4 wide and 2 high, so a bitmap width of 2 shows it was rotated.
		Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		// Port 0 lets the system pick a free port; base is built from the one actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			hits.merge(path, 1, Integer::sum);
			byte[] body = path.endsWith(".png") ? png.toByteArray() : "{}".getBytes();
			if (path.startsWith("/missing")) {
				// A length of -1 sends headers only, with no body.
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// The listener is set statically on the activity class, so it hears every activity a test
		// opens, including a second one in the same test.
		FullScreenAdActivity.setOnInterstitialActionListener(new FullScreenAdActivity.OnInterstitialActionListener() {
			public void onInterstitialFailed(String message) {
				reports.add("failed " + message);
			}

			public void onInterstitialEnd() {
				reports.add("end");
			}
		});
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
		// Without a registered accelerometer no reading could reach the activity, and the ad view
		// would never be built.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private ImageView launch(String image, int width, int height, Config config, int orientation) {
		open(image, width, height, config, orientation);
		// An upright reading, 9.8 along y, is the tilt the diagonal test shows is needed before
		// the ad view exists.
		return tilt(0, 9.8f);
	}

	private void open(String image, int width, int height, Config config, int orientation) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FullScreenAdActivity.class)
				.putExtra(FullScreenAdActivity.PARCEL_OFFER, new Offer("http://landing.example/ad",
						new Interstitial(base + image, base + "/impression", width, height)))
				.putExtra(FullScreenAdActivity.PARCEL_CONFIG, config)
				.putExtra(FullScreenAdActivity.ORIENTATION, orientation);
		// setup() takes the activity through create, start, resume and visible.
		controller = Robolectric.buildActivity(FullScreenAdActivity.class, intent).setup();
		activity = controller.get();
		// No ad view yet: it waits for the first sensor reading.
		assertNull(activity.findViewById(1));
	}

	private ImageView tilt(float x, float y) {
		SensorManager sensors = activity.getSystemService(SensorManager.class);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] {x, y, 0}).build());
		// Null while the activity has not built the ad view.
		return activity.findViewById(1);
	}

	private ImageView showAd(Config config) {
		ImageView ad = launch("/ad.png", 320, 480, config, Configuration.ORIENTATION_PORTRAIT);
		waitFor(() -> ad.getDrawable() != null);
		return ad;
	}

	private Config config(long closingTime, boolean showX) {
		// Only closingTime and showX vary between tests; the close image, the "portrait" lock and
		// the other values are fixed.
		return new Config(closingTime, showX, base + "/close.png", "portrait", false, 30, 30);
	}

	private int px(int dp) {
		// Layout sizes are compared in pixels, so dp values are scaled by the same display
		// density.
		return (int) (dp * activity.getResources().getDisplayMetrics().density);
	}

	private void waitFor(BooleanSupplier condition) {
		// Wall-clock deadline of 10 s; each pass sleeps 5 ms, then runs what the loader posted to
		// the main looper.
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			LockSupport.parkNanos(5_000_000);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void assertEnded() {
		assertTrue(activity.isFinishing());
		// The rest of the lifecycle is run before checking that exactly one end, and no failure,
		// was reported.
		controller.pause().stop().destroy();
		assertEquals(List.of("end"), reports);
	}

	@Test
	public void showsAdAndCloseButtonEndsIt() {
		ImageView ad = launch("/ad.png", 320, 480, config(0, true), Configuration.ORIENTATION_PORTRAIT);
		// The close button is the ad's second sibling in the same parent.
		ImageView close = (ImageView) ((ViewGroup) ad.getParent()).getChildAt(1);
		// Hidden and disabled until its own image has loaded.
		assertEquals(View.INVISIBLE, close.getVisibility());
		assertFalse(close.isEnabled());
		waitFor(() -> close.getDrawable() != null);
		assertEquals(4, ((BitmapDrawable) ad.getDrawable()).getBitmap().getWidth());
		// A portrait ad in a portrait lock keeps the offer's 320 dp width.
		assertEquals(px(320), ad.getLayoutParams().width);
		assertEquals(View.VISIBLE, close.getVisibility());
		assertTrue(close.isEnabled());
		waitFor(() -> hits.containsKey("/impression"));
		// A further second on the clock shows that nothing is fetched twice: one image hit and one
		// impression.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1, (int) hits.get("/ad.png"));
		assertEquals(1, (int) hits.get("/impression"));
		assertFalse(activity.isFinishing());
		close.performClick();
		assertEnded();
	}

	@Test
	public void closingTimeEndsItAndNoCloseButtonWithoutShowX() {
		ImageView ad = showAd(config(2500, false));
		View close = ((ViewGroup) ad.getParent()).getChildAt(1);
		// One second into a 2.5 s closing time with showX false: the close view is visible but
		// stays disabled, and its image is never fetched.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.VISIBLE, close.getVisibility());
		assertFalse(close.isEnabled());
		assertFalse(activity.isFinishing());
		// At 3 s the closing time has passed and the activity has finished.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(hits.get("/close.png"));
		assertEnded();
	}

	@Test
	public void tapOpensClickUrlOnceAndEndsIt() {
		ImageView ad = showAd(config(0, false));
		// The second tap must not start another browser intent.
		ad.performClick();
		ad.performClick();
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://landing.example/ad", browser.getDataString());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEnded();
	}

	@Test
	public void failingImageReportsFailureThenCloseButtonOrClosingTimeEndsIt() {
		ImageView ad = launch("/missing.png", 320, 480, config(3000, true), Configuration.ORIENTATION_PORTRAIT);
		View close = ((ViewGroup) ad.getParent()).getChildAt(1);
		waitFor(() -> !reports.isEmpty());
		// The failure message carries the HTTP status, 404.
		assertTrue(reports.get(0), reports.get(0).startsWith("failed ") && reports.get(0).contains("404"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// After a failed load there is no picture and no impression, while showX makes the close
		// button usable at once.
		assertNull(ad.getDrawable());
		assertNull(hits.get("/impression"));
		assertEquals(View.VISIBLE, close.getVisibility());
		assertTrue(close.isEnabled());
		assertFalse(activity.isFinishing());
		// Cleared so assertEnded sees only the end report.
		reports.clear();
		close.performClick();
		assertEnded();

		reports.clear();
		// The same failure without showX: only the 3 s closing time can end it.
		launch("/missing.png", 320, 480, config(3000, false), Configuration.ORIENTATION_PORTRAIT);
		waitFor(() -> !reports.isEmpty());
		reports.clear();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEnded();
	}

	@Test
	public void landscapeAdInPortraitLockIsSwappedAndRotated() {
		Config landscape = new Config(0, false, base + "/close.png", "landscape", false, 30, 30);
		// A 480x320 ad in a portrait lock is laid out as 320x480 dp, and its bitmap is turned, so
		// the 4x2 test image comes back 2 wide.
		ImageView ad = launch("/ad.png", 480, 320, landscape, Configuration.ORIENTATION_PORTRAIT);
		assertEquals(px(320), ad.getLayoutParams().width);
		assertEquals(px(480), ad.getLayoutParams().height);
		waitFor(() -> ad.getDrawable() != null);
		assertEquals(2, ((BitmapDrawable) ad.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void diagonalFirstTiltLeavesTheAdToTheNextTilt() {
		open("/ad.png", 320, 480, config(0, false), Configuration.ORIENTATION_PORTRAIT);
		// A 6,6 reading is diagonal, so the ad view is not built yet.
		assertNull(tilt(6, 6));
		ImageView ad = tilt(0, 9.8f);
		waitFor(() -> ad.getDrawable() != null);
	}
}
