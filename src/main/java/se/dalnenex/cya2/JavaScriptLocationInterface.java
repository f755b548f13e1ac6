/*
 * Links a WebView page to the app: setNewLocation pushes each fix into the page through
 * triggerLocationCallback. The JavaScript-exposed methods let the page read the stored position,
 * pass the auth token that CyaConnection uses, and switch autoClaim.
 */
package se.dalnenex.cya2;

import android.app.Activity;
import android.location.Location;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class JavaScriptLocationInterface {

	public static final String TAG = "JavaScriptInterface";
	/**
	 * These offsets are added by the position getters only, not to the pushed location; 0.0 leaves
	 * positions unchanged.
	 */
	double extraX = 0.0;
	double extraY = 0.0;
	public boolean autoClaim = false;
	Activity activity;
	WebView webView;
	private Location lastLocation;

	public JavaScriptLocationInterface(Activity activity, WebView webView) {
		this.activity = activity;
		this.webView = webView;
	}

	public void setNewLocation(Location location) {
		this.lastLocation = location;
		try {
			// A null location throws here and is only logged, and hasPosition then reports false.
			webView.loadUrl("javascript:triggerLocationCallback(" + "'{\"lat\":" + lastLocation.getLatitude() + ", \"long\":" + lastLocation.getLongitude() + "}')");
		} catch(Exception e) {
			Log.e(TAG, "Failed to send new location to web-front");
		}
	}

	@JavascriptInterface
	public boolean hasPosition() {
		return (lastLocation != null);
	}

	@JavascriptInterface
	public void setAuthToken(String token) {
		CyaConnection.authToken = token;
		Log.i(TAG, "Got authToken");
	}

	@JavascriptInterface
	public double getPositionLat() {
		// The field is read once because setNewLocation may replace it from another thread; with
		// no fix this returns 0.0, so check hasPosition first.
		Location location = lastLocation;
		if (location == null)
			return 0.0;
		return location.getLatitude() + extraX;
	}

	@JavascriptInterface
	public double getPositionLong() {
		Location location = lastLocation;
		if (location == null)
			return 0.0;
		return location.getLongitude() + extraY;
	}

	@JavascriptInterface
	public void setAutoClaim(boolean autoClaim) {
		Log.i(TAG, "AUTOCLAIM: " + autoClaim);
		this.autoClaim = autoClaim;
	}
}
