/*
 * Hosts the game's web page in a WebView and feeds it GPS fixes while the activity is in the
 * foreground. onCreate loads the page and exposes the bridge to the page's scripts. onResume
 * starts the connection and the location updates, and onPause removes both. Each fix goes to the
 * bridge, and also to the connection as a claim when the bridge's autoClaim flag is set.
 */
package se.dalnenex.cya2;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.webkit.WebView;

public class MainActivity extends Activity implements LocationListener {
	public static final String WEB_FRONT = "https://claims.example/";
	CyaConnection connection = new CyaConnection();
	private JavaScriptLocationInterface locationInterface;
	private LocationManager locationManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		locationInterface = new JavaScriptLocationInterface(this, webView);
		// Scripts on the page reach the bridge as the global object Android.
		webView.addJavascriptInterface(locationInterface, "Android");
		setContentView(webView);
		webView.loadUrl(WEB_FRONT);
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// The permission dialog pauses the activity, so onResume starts the updates once it is granted.
		if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		connection.start();
		if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			// Zero time and distance thresholds deliver every fix. Without the permission, no
			// updates start until a later resume finds it granted.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		}
	}

	@Override
	protected void onPause() {
		locationManager.removeUpdates(this);
		connection.stop();
		super.onPause();
	}

	@Override
	public void onLocationChanged(Location location) {
		// Every fix reaches the page, but only fixes that arrive while autoClaim is on are queued
		// as claims.
		locationInterface.setNewLocation(location);
		if (locationInterface.autoClaim) {
			connection.addClaim(location);
		}
	}
}
