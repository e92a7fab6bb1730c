/*
 * Starts UnixSocketServer under a per-process directory in /tmp and speaks raw HTTP/1.1 over its
 * Unix domain socket. It checks routing, the refresh callback, socket permissions and replacement
 * of a leftover file, and that stop and a failed bind leave no epoll event-loop threads behind.
 */
package net.ixralia.metrics.registry.sock;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.netflix.spectator.api.DefaultRegistry;
import com.netflix.spectator.api.Registry;

import java.io.IOException;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.Test;

class UnixSocketServerTest {
	// short, since a socket path is limited to about 100 characters
	private static final Path DIR = Path.of("/tmp", "bm-" + ProcessHandle.current().pid());

	static {
		// UnixSocketServer reads it when the class loads
		System.setProperty(UnixSocketServer.SOCKET_DIR_PROP, DIR.toString());
	}

	/**
	 * Reads to end of stream, so it returns only once the server closes the connection.
	 */
	private static String request(String product, String requestLine) throws IOException {
		try (SocketChannel ch = SocketChannel.open(UnixDomainSocketAddress.of(socket(product)))) {
			ch.write(ByteBuffer.wrap((requestLine + " HTTP/1.1\r\nHost: localhost\r\n\r\n").getBytes(UTF_8)));
			return new String(Channels.newInputStream(ch).readAllBytes(), UTF_8);
		}
	}

	/**
	 * The socket path the tests expect the server to bind for a product.
	 */
	private static Path socket(String product) {
		return DIR.resolve("metrics-" + product + ".sock");
	}

	/** Netty names the threads of an EpollEventLoopGroup after the class. */
	private static void assertEventLoopThreadsEnd() throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().startsWith("epollEventLoopGroup")) {
				// Each thread gets up to five seconds to finish before the test fails.
				t.join(5000);
				assertFalse(t.isAlive(), t.getName());
			}
		}
	}

	@Test
	void answersMetricsOnlyToGetMetrics() throws Exception {
		Registry reg = new DefaultRegistry();
		reg.counter("agent.requests").increment();
		// The callback sets agent_refreshed to 42; seeing it in the first response shows that
		// refresh runs before the snapshot is taken.
		UnixSocketServer server = new UnixSocketServer(reg, "routes",
				() -> reg.gauge(reg.createId("agent.refreshed")).set(42));
		server.start();
		try {
			String ok = request("routes", "GET /metrics");
			assertTrue(ok.startsWith("HTTP/1.1 200 OK\r\n"), ok);
			assertTrue(ok.contains("content-type: text/plain; version=0.0.4; charset=utf-8\r\n"), ok);
			// The body follows the blank line that ends the headers, with families sorted by name.
			assertTrue(ok.endsWith("\r\n\r\n# TYPE agent_refreshed gauge\nagent_refreshed 42\n"
					+ "# TYPE agent_requests_total counter\nagent_requests_total 1\n"), ok);
			// A wrong path gives 404; the right path with a wrong method gives 400.
			assertTrue(request("routes", "GET /other").startsWith("HTTP/1.1 404 Not Found\r\n"));
			assertTrue(request("routes", "POST /metrics").startsWith("HTTP/1.1 400 Bad Request\r\n"));
		} finally {
			server.stop();
		}
	}

	@Test
	void bindsOverALeftoverFileUntilStopped() throws Exception {
		// A regular file left at the socket path must not stop start from binding.
		Files.createDirectories(DIR);
		Files.writeString(socket("life"), "left over");
		UnixSocketServer server = new UnixSocketServer(new DefaultRegistry(), "life", null);
		server.start();
		// Group members may write and so connect; others lack write permission.
		assertEquals("rwxrwxr-x", PosixFilePermissions.toString(Files.getPosixFilePermissions(socket("life"))));
		assertTrue(request("life", "GET /metrics").startsWith("HTTP/1.1 200 OK\r\n"));

		server.stop();
		// After stop, connecting fails, so nothing listens on the path any more.
		assertThrows(IOException.class, () -> request("life", "GET /metrics"));
		assertEventLoopThreadsEnd();
	}

	@Test
	void failedBindEndsTheEventLoops() throws Exception {
		// a directory that is not empty is not removed, so bind finds the address in use
		Files.createDirectories(socket("busy").resolve("inside"));
		UnixSocketServer server = new UnixSocketServer(new DefaultRegistry(), "busy", null);
		// start reports the bind failure to the caller as an IOException.
		assertThrows(IOException.class, server::start);
		assertEventLoopThreadsEnd();
	}
}
