/*
 * Queues locations from callers and, on a daemon worker thread, turns each into a grid cell and
 * sends it over a WebSocket as a claim command, skipping a cell equal to the last one sent. The
 * socket is opened lazily once an auth token is set, and it logs on when the connection opens. The
 * disconnect listener clears the shared socket field so that the next claim reconnects. start and
 * stop toggle the worker, and interrupting the worker closes the socket.
 */
package se.dalnenex.cya2;

import android.location.Location;
import android.util.Log;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class CyaConnection implements Runnable {
	public LinkedBlockingQueue<Location> claims = new LinkedBlockingQueue<>();
	public static String authToken;
	public static String serverAddress = "wss://api.claims.example:443";
	private AtomicBoolean isStarted = new AtomicBoolean(false);
	private int lastClaimedX;
	private int lastClaimedY;
	private Thread worker;
	private volatile WebSocket mWebSocketClient;

	public void start() {
		// getAndSet turns repeated start calls into no-ops. The last cell is reset to a value that
		// no coordinate times 1000 can reach, so the first claim after each start is sent if a
		// socket is open.
		if (!isStarted.getAndSet(true)) {
			lastClaimedX = Integer.MIN_VALUE;
			lastClaimedY = Integer.MIN_VALUE;
			worker = new Thread(this);
			worker.setName("Claimer");
			worker.setDaemon(true);
			worker.start();
		}
	}

	public void stop() {
		// Interrupting the worker ends its blocking take, and run then disconnects the socket;
		// join waits for that before the thread reference is dropped.
		if (isStarted.getAndSet(false)) {
			worker.interrupt();
			try {
				worker.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			worker = null;
		}
	}

	public void addClaim(Location location) {
		claims.add(location);
	}

	private void sendClaim(Location location) {
		// The listener thread nulls the field on close, so the socket is read once.
		WebSocket client = mWebSocketClient;
		if (client != null) {
			// Example: latitude 59.3293 gives x 59329; longitude 18.0697 gives 18069, which then
			// becomes y 18068. Because this is floor rather than truncation, -0.5 maps to -1.
			int x = (int) Math.floor(location.getLatitude() * 1000.0);
			int y = (int) Math.floor(location.getLongitude() * 1000.0);
			// We collapse 2 squares on Y axis together; floorMod folds a negative odd y downwards too
			y = y - Math.floorMod(y, 2);

			// The last cell changes only when a claim is actually sent, so a claim dropped for
			// lack of a socket doesn't hide the same cell later.
			if (!(lastClaimedX == x && lastClaimedY == y)) {
				lastClaimedX = x;
				lastClaimedY = y;
				Log.i("MainActivity", "CLAIMING X:" + x + " Y:" + y);
				client.sendText("{\"command\": \"claimlocation\", \"x\": " + x + ", \"y\": " + y + "}");
			}
		}
	}

	/**
	 * Returns true when a socket already exists or connect succeeds, and false without a token or
	 * on failure; run ignores the result.
	 */
	private boolean connectWebSocketIfNeeded() {
		if (mWebSocketClient != null)
			return true;

		if (authToken == null || authToken.isEmpty())
			return false;

		try {
			mWebSocketClient = new WebSocketFactory()
					.createSocket(serverAddress);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		mWebSocketClient.addListener(new WebSocketAdapter() {
			@Override
			public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
				super.onConnected(websocket, headers);
				Log.i("Websocket", "Opened");
				mWebSocketClient.sendText("{command : \"logon\", token : " + authToken + "}");
			}

			@Override
			public void onTextMessage(WebSocket websocket, String text) {
				// Any message containing "pong" is answered with a ping, so once the server starts
				// the exchange it keeps going.
				if (text != null && text.contains("\"pong\"")) {
					websocket.sendText("{command : \"ping\"}");
				}
				Log.i("Websocket", "MSG:" + text);
			}

			@Override
			public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
				super.onDisconnected(websocket, serverCloseFrame, clientCloseFrame, closedByServer);
				// Clearing the field here is what lets the next claim create a fresh socket.
				mWebSocketClient = null;
				Log.i("Websocket", "Closed ");
			}
		});
		try {
			mWebSocketClient.connect();

			return true;
		} catch (Exception e) {
			// A connection failure occurred.
			mWebSocketClient = null;
			Log.e("Websocket", "Error " + e.getMessage());
			return false;
		}
	}

	private void stopWebSocket() {
		WebSocket client = mWebSocketClient;
		if (client != null) {
			client.disconnect();
			mWebSocketClient = null;
		}
	}

	@Override
	public void run() {
		try {
			Log.i("MainActivity", "Started claimer");
			while (true) {
				Location location = claims.take();
				// Connection is tried for each claim taken, so after a failure or close the next
				// claim connects again; without a connection the claim is discarded.
				connectWebSocketIfNeeded();
				sendClaim(location);
			}
		} catch (InterruptedException e) {
			Log.i("MainActivity", "Stopping claimer");
			stopWebSocket();
		}
	}
}
