/*
 * Stand-in for the game's claim server, which is not rebuilt here: a WebSocket server on
 * 127.0.0.1 at a free port that keeps, in order, each open, text and close it sees, answers a
 * logon with a pong and sends nothing else.
 */
package se.dalnenex.cya2;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class ClaimServer extends WebSocketServer {
	public final List<String> received = Collections.synchronizedList(new ArrayList<>());
	private final CountDownLatch started = new CountDownLatch(1);

	public ClaimServer() {
		super(new InetSocketAddress("127.0.0.1", 0));
	}

	/** Starts listening and returns the address that the app connects to. */
	public String startAndGetAddress() throws InterruptedException {
		start();
		started.await();
		return "ws://127.0.0.1:" + getPort();
	}

	public int count(String part) {
		synchronized (received) {
			return (int) received.stream().filter(message -> message.contains(part)).count();
		}
	}

	/** Waits until at least times of the received entries contain part. */
	public boolean await(String part, int times) throws InterruptedException {
		return RunApp.eventually(() -> count(part) >= times);
	}

	@Override
	public void onStart() {
		started.countDown();
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
		received.add("open");
	}

	@Override
	public void onMessage(WebSocket conn, String message) {
		received.add(message);
		if (message.contains("logon")) {
			conn.send("{\"command\": \"pong\"}");
		}
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		received.add("close");
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
		received.add("error: " + ex);
	}
}
