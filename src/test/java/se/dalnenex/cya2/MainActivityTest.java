/*
 * Checks that MainActivity, launched without location permission, asks for it, loads the web front
 * with JavaScript on and exposes the bridge. Once permission is granted, a GPS fix must reach both
 * the page and the bridge's getters.
 */
package se.dalnenex.cya2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void opensWebFrontAndHandsEachFixToThePage() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		// onCreate requests fine location, since nothing was granted before setup.
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		WebView webView = RunApp.webView(activity);
		ShadowWebView page = shadowOf(webView);
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertEquals(MainActivity.WEB_FRONT, page.getLastLoadedUrl());
		JavaScriptLocationInterface bridge = (JavaScriptLocationInterface) page.getJavascriptInterface("Android");
		// Before any fix, the bridge reports no position and zero coordinates.
		assertFalse(bridge.hasPosition());
		assertEquals(0.0, bridge.getPositionLat(), 0.0);
		assertEquals(0.0, bridge.getPositionLong(), 0.0);

		// The permission dialog pauses the activity; once granted, the updates start as it resumes.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		controller.pause().resume();
		RunApp.fix(activity, 59.32934, 18.06858);
		String url = page.getLastLoadedUrl();
		// The page learns of a fix through a loaded javascript: URL that calls
		// triggerLocationCallback with a JSON string. The substring drops that prefix and the
		// closing two characters ').
		String call = "javascript:triggerLocationCallback('";
		assertTrue(url, url.startsWith(call) && url.endsWith("')"));
		JSONObject position = new JSONObject(url.substring(call.length(), url.length() - 2));
		assertEquals(59.32934, position.getDouble("lat"), 0.0);
		assertEquals(18.06858, position.getDouble("long"), 0.0);
		assertTrue(bridge.hasPosition());
		assertEquals(59.32934, bridge.getPositionLat(), 0.0);
		assertEquals(18.06858, bridge.getPositionLong(), 0.0);
		// Stops the location updates and the connection that the resume started.
		controller.pause();
	}
}
