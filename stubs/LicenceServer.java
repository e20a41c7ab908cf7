/*
 * Stand-in for the licence server that Register posts to (http://android.vendor.example/register.php),
 * which can't be had here. A small HTTP server on this machine that answers every request with a
 * refusal: status 200 and "rc=40001", of which Register drops the first three characters. It never
 * registers anyone. stubs/hosts points android.vendor.example at 127.0.0.1.
 * Start it on port 80 (as root): java -cp target/test-classes stubs.LicenceServer
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenceServer {

	private final HttpServer server;
	private volatile String lastRequest;

	public LicenceServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			lastRequest = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + body;
			byte[] answer = "rc=40001".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
	}

	/** The last request as "METHOD path body", or null before the first one. */
	public String lastRequest() {
		return lastRequest;
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		new LicenceServer(80);
		System.out.println("Licence server stand-in on 127.0.0.1:80, refusing every registration.");
	}
}
