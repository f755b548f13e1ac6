/*
 * Tests the claim connection end to end. Each test points CyaConnection at a local WebSocket
 * server, launches MainActivity with location permission, drives the page's bridge and simulated
 * GPS fixes, and checks the text the server receives. The server records opens, messages and
 * closes in order. The tests count those entries, and read the client's Websocket log to know when
 * it saw a close.
 */
package se.dalnenex.cya2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.java_websocket.WebSocket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.PrintStream;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class CyaConnectionTest {
	/**
	 * The exact logon text these tests expect for the token t0k, with the token unquoted.
	 */
	private static final String LOGON = "{command : \"logon\", token : t0k}";
	private ClaimServer server;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private JavaScriptLocationInterface bridge;

	@Before
	public void launch() throws Exception {
		server = new ClaimServer();
		// Set before the activity is built, so its connection targets this test's server. The
		// token is cleared so that none set earlier in the same JVM is in effect.
		CyaConnection.serverAddress = server.startAndGetAddress();
		CyaConnection.authToken = null;
		// Granting before setup means onCreate asks for nothing and onResume starts GPS updates.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		bridge = (JavaScriptLocationInterface) shadowOf(RunApp.webView(activity)).getJavascriptInterface("Android");
	}

	@After
	public void leave() throws Exception {
		// Pausing first stops location updates and the client's connection before the server goes
		// away. The log stream is reset to undo the hook that
		// keepsClaimingWhenServerClosesDuringAClaim installs.
		controller.pause();
		server.stop();
		ShadowLog.stream = null;
	}

	private static String claim(int x, int y) {
		return "{\"command\": \"claimlocation\", \"x\": " + x + ", \"y\": " + y + "}";
	}

	private List<String> claims() {
		// A stream over a synchronized list needs its lock held by hand.
		synchronized (server.received) {
			return server.received.stream().filter(message -> message.contains("claimlocation")).collect(Collectors.toList());
		}
	}

	/** Waits until the app has seen its connection close the given number of times. */
	private static boolean clientClosed(int times) throws InterruptedException {
		return RunApp.eventually(() -> ShadowLog.getLogsForTag("Websocket").stream().filter(log -> log.msg.startsWith("Closed")).count() == times);
	}

	@Test
	public void claimsEachNewCellAfterLogon() throws Exception {
		bridge.setAuthToken("t0k");
		bridge.setAutoClaim(true);
		RunApp.fix(activity, 59.32934, 18.06858);
		RunApp.fix(activity, 59.32951, 18.06899);
		RunApp.fix(activity, 59.3301, 18.0712);
		// As the expected values show, x is the latitude times 1000 rounded down and y the
		// longitude likewise. So 59.32951, 18.06899 gives 59329, 18068 again. Likewise, -74.0065
		// gives -74006.5, which rounds down to -74007, an odd value, hence -74008.
		RunApp.fix(activity, 40.7128, -74.0065);
		assertTrue(server.await("claimlocation", 3));
		// Odd y is folded onto the even one below, west of Greenwich too; the repeated cell is not sent.
		assertEquals(List.of(claim(59329, 18068), claim(59330, 18070), claim(40712, -74008)), claims());
		assertTrue(server.await(LOGON, 1));
	}

	@Test
	public void sendsNothingWithoutToken() throws Exception {
		bridge.setAutoClaim(true);
		RunApp.fix(activity, 59.32934, 18.06858);
		// Lets the claimer finish the token-less fix before a token exists. The single expected
		// claim shows that fix was dropped, not held for later.
		RunApp.awaitIdle(activity);
		bridge.setAuthToken("t0k");
		RunApp.fix(activity, 59.3301, 18.0712);
		assertTrue(server.await("claimlocation", 1));
		assertEquals(List.of(claim(59330, 18070)), claims());
		assertTrue(server.await(LOGON, 1));
	}

	@Test
	public void claimsOnlyWhileAutoClaimIsOn() throws Exception {
		bridge.setAuthToken("t0k");
		// Sent before autoClaim is on, so MainActivity never queues it. The fix 59.3312, 18.0735
		// is skipped the same way.
		RunApp.fix(activity, 59.32934, 18.06858);
		bridge.setAutoClaim(true);
		RunApp.fix(activity, 59.3301, 18.0712);
		bridge.setAutoClaim(false);
		RunApp.fix(activity, 59.3312, 18.0735);
		bridge.setAutoClaim(true);
		RunApp.fix(activity, 59.3325, 18.0751);
		assertTrue(server.await("claimlocation", 2));
		assertEquals(List.of(claim(59330, 18070), claim(59332, 18074)), claims());
	}

	@Test
	public void answersPongWithPing() throws Exception {
		bridge.setAuthToken("t0k");
		bridge.setAutoClaim(true);
		RunApp.fix(activity, 59.32934, 18.06858);
		assertTrue(server.await("{command : \"ping\"}", 1));
	}

	@Test
	public void closesOnLeavingAndConnectsAgain() throws Exception {
		bridge.setAuthToken("t0k");
		bridge.setAutoClaim(true);
		RunApp.fix(activity, 59.32934, 18.06858);
		assertTrue(server.await("claimlocation", 1) && server.await(LOGON, 1));
		// Pausing calls the connection's stop, which the server must see as a close.
		controller.pause();
		assertTrue(server.await("close", 1));
		assertTrue(clientClosed(1));

		// Back in the foreground, the first fix is claimed again, over a new connection.
		controller.resume();
		RunApp.fix(activity, 59.32934, 18.06858);
		assertTrue(server.await("claimlocation", 2) && server.await(LOGON, 2));
		assertEquals(2, server.count("open"));

		// A connection that the server closes is made again for the next new cell.
		server.getConnections().forEach(WebSocket::close);
		assertTrue(clientClosed(2));
		RunApp.fix(activity, 59.3301, 18.0712);
		assertTrue(server.await("claimlocation", 3));
		assertEquals(3, server.count("open"));
		assertTrue(server.await(LOGON, 3));
	}

	@Test
	public void keepsClaimingWhenServerClosesDuringAClaim() throws Exception {
		// The server closes the connection after the claimer has checked its socket, at the claim's log line.
		ShadowLog.stream = new PrintStream(System.out) {
			@Override
			public void println(String line) {
				super.println(line);
				try {
					// The hook runs inside the log call, so the logging thread waits here until
					// the client has seen the close. println cannot throw checked exceptions,
					// hence the wrap below.
					if (line.contains("CLAIMING X:59329") && server.await("open", 1)) {
						server.getConnections().forEach(WebSocket::close);
						clientClosed(1);
					}
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
			}
		};
		bridge.setAuthToken("t0k");
		bridge.setAutoClaim(true);
		RunApp.fix(activity, 59.32934, 18.06858);
		assertTrue(clientClosed(1));
		RunApp.fix(activity, 59.3301, 18.0712);
		// The second cell must still reach the server, over a second connection.
		assertTrue(server.await(claim(59330, 18070), 1));
		assertEquals(2, server.count("open"));
	}
}
