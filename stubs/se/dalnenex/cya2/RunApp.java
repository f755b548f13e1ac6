/*
 * The app's start here: stands in for the phone and the game's page, which can't be had. Under
 * Robolectric it starts the claim server's stand-in and points the app at it, grants the location
 * permission, launches MainActivity, calls the bridge that the WebView holds as the page would,
 * feeds each fix through LocationManager and prints what the page and the server receive.
 *   mvn -q test -Dtest=RunApp -Dtoken=TOKEN -Dfixes="lat,long;lat,long" [-DautoClaim=false]
 */
package se.dalnenex.cya2;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class RunApp {

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		ClaimServer server = new ClaimServer();
		CyaConnection.serverAddress = server.startAndGetAddress();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		ShadowWebView page = shadowOf(webView(activity));
		System.out.println("WebView loads: " + page.getLastLoadedUrl());
		JavaScriptLocationInterface bridge = (JavaScriptLocationInterface) page.getJavascriptInterface("Android");
		if (System.getProperty("token") != null) {
			bridge.setAuthToken(System.getProperty("token"));
		}
		bridge.setAutoClaim(Boolean.parseBoolean(System.getProperty("autoClaim", "true")));
		for (String fix : System.getProperty("fixes", "").split(";")) {
			if (!fix.isBlank()) {
				String[] latLong = fix.split(",");
				fix(activity, Double.parseDouble(latLong[0].trim()), Double.parseDouble(latLong[1].trim()));
				System.out.println("WebView loads: " + page.getLastLoadedUrl());
				System.out.println("hasPosition: " + bridge.hasPosition() + ", getPositionLat: " + bridge.getPositionLat()
						+ ", getPositionLong: " + bridge.getPositionLong());
			}
		}
		awaitIdle(activity);
		if (server.count("open") > 0) {
			server.await("ping", 1);
		}
		System.out.println("Leaving the app");
		controller.pause();
		if (server.count("open") > 0) {
			server.await("close", 1);
		}
		System.out.println("Claim server received:");
		synchronized (server.received) {
			server.received.forEach(message -> System.out.println("  " + message));
		}
		server.stop();
	}

	static WebView webView(MainActivity activity) {
		return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** A GPS fix, as the phone's LocationManager hands it to the app. */
	static void fix(MainActivity activity, double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the claimer has handled every claim and waits in take() for the next. */
	static void awaitIdle(MainActivity activity) throws InterruptedException {
		eventually(() -> activity.connection.claims.isEmpty() && Thread.getAllStackTraces().entrySet().stream().anyMatch(thread -> thread.getKey().getName().equals("Claimer")
				&& thread.getKey().getState() == Thread.State.WAITING
				&& Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getMethodName().equals("take"))));
	}

	/** Polls the condition for up to five seconds; returns whether it came true. */
	static boolean eventually(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
		return condition.getAsBoolean();
	}
}
