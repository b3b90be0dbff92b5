package com.miritix.kennyrogers;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** A small HTTP server on this machine's loopback address for the tests' remote tracks and pages. */
final class TestServer implements AutoCloseable {
	private final HttpServer server;
	/** The User-Agent of the last request served. */
	volatile String lastUserAgent;

	/** Port 0 takes an ephemeral port. */
	TestServer(int port) throws IOException {
		// Bound to the loopback address only; a backlog of 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.start();
	}

	/** Answers GET {@code path} with {@code status}, {@code contentType} and {@code body}, sent {@code delayMs} apart in chunks when delayMs > 0. */
	TestServer serve(String path, final int status, final String contentType, final byte[] body, final long delayMs) {
		server.createContext(path, exchange -> {
			lastUserAgent = exchange.getRequestHeaders().getFirst("User-Agent");
			exchange.getResponseHeaders().set("Content-Type", contentType);
			// The length is announced up front; for an empty body HttpServer takes 0 as chunked
			// with no data.
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				// Slow mode writes 1024 bytes then sleeps, also after the last chunk: 3000 bytes
				// at delayMs 100 is three writes and about 300 ms.
				int chunk = delayMs > 0 ? 1024 : body.length;
				for (int offset = 0; offset < body.length; offset += chunk) {
					out.write(body, offset, Math.min(chunk, body.length - offset));
					out.flush();
					if (delayMs > 0) {
						Thread.sleep(delayMs);
					}
				}
			} catch (IOException | InterruptedException e) {
				// the client went away
			}
		});
		return this;
	}

	TestServer serve(String path, String contentType, byte[] body) {
		return serve(path, 200, contentType, body, 0);
	}

	/** Serves a small podcast feed at the address the app ships, http://localhost:8000/podcast.xml. */
	static TestServer podcast() throws IOException {
		String feed = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Show</title>"
				+ "<item><title>Episode One</title><enclosure url=\"http://localhost:8000/1.mp3\"/></item>"
				+ "<item><title>Episode Two</title><enclosure url=\"http://localhost:8000/2.mp3\"/></item></channel></rss>";
		// The port is fixed, so a second podcast server while one is open fails to bind.
		return new TestServer(8000).serve("/podcast.xml", "application/rss+xml", feed.getBytes(StandardCharsets.UTF_8));
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
