/*
 * Exercises the login client, the HTTP retry rule and proxy detection. A fresh loopback server is
 * started before each test and stopped after it. Its login handler reads the whole form body and
 * answers 401, or 200 with an X-JSessionId header, or 200 with no header. The login test feeds
 * LauncherLoginService each of these answers plus two addresses that cannot be reached, and checks
 * that only a 200 carrying a session id counts as success.
 */
package cz.welrolin.launcher.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.protocol.BasicHttpContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class LauncherLoginServiceTest {

	private HttpServer server;

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port and the loopback address keeps the server local,
		// so the real address must be read back later from getAddress.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/sapi/rest/login", exchange -> {
			final String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			int status = 401;
			// The comparison is exact, so the service must send the username field first and the
			// password field second, with no other fields.
			if (form.equals("username=bob&password=secret")) {
				exchange.getResponseHeaders().set("X-JSessionId", "session-1");
				status = 200;
			} else if (form.equals("username=bob&password=nosession")) {
				status = 200;
			}
			// A length of -1 sends the status with no response body.
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void authenticateAcceptsOnlyA200WithASessionId() {
		final String address = "localhost:" + server.getAddress().getPort();
		// The path "sapi" matches the first segment of the server's context, so the requests land
		// on /sapi/rest/login.
		final LauncherLoginService service = new LauncherLoginService("sapi");
		assertTrue(service.authenticate("bob", "secret".toCharArray(), address));
		assertEquals("session-1", service.getJSessionId());
		assertEquals(address, service.getServer());
		assertEquals("http", service.getProtocol());

		assertFalse(service.authenticate("bob", "wrong".toCharArray(), address));
		// Here the status is 200 but the header is missing, which must still fail.
		assertFalse(service.authenticate("bob", "nosession".toCharArray(), address));
		assertFalse(service.authenticate("bob", "secret".toCharArray(), ""));
		// A name under the reserved .example domain gives no reachable server; after this attempt
		// the protocol reads https, where after the local success it read http.
		assertFalse(service.authenticate("bob", "secret".toCharArray(), "sapi.example:8080"));
		assertEquals("https", service.getProtocol());
	}

	@Test
	public void retryHandlerRetriesTimeoutsWithinTheRetryCount() throws Exception {
		final HttpRequestRetryHandler handler = new LauncherHttpClient(new URI("http://localhost/")).getHttpRequestRetryHandler();
		// An empty context is enough, and the asserts place the limit between 2 and 3 executions
		// for both timeout types.
		assertTrue(handler.retryRequest(new SocketTimeoutException(), 1, new BasicHttpContext()));
		assertTrue(handler.retryRequest(new ConnectTimeoutException(), 2, new BasicHttpContext()));
		assertFalse(handler.retryRequest(new SocketTimeoutException(), 3, new BasicHttpContext()));
	}

	@Test
	public void detectProxyFollowsTheJavaProxySettings() throws Exception {
		// on Linux the desktop's proxy setting is asked first and wins; elsewhere Java's settings count
		final String osName = System.getProperty("os.name");
		final ProxySelector defaultSelector = ProxySelector.getDefault();
		final URI uri = new URI("http://sapi.example/sapi");
		try {
			// A non-Linux name sends detectProxy down the Java-settings path, so the result does
			// not hang on this machine's desktop setup.
			System.setProperty("os.name", "SunOS");
			assertNull(ProxyUtils.detectProxy(uri));
			System.setProperty("http.proxyHost", "localhost");
			System.setProperty("http.proxyPort", "3128");
			// HttpHost equality needs the same host and port, so the port property must be parsed
			// as 3128.
			assertEquals(new HttpHost("localhost", 3128), ProxyUtils.detectProxy(uri));
		} finally {
			// The properties are JVM-wide, so they are cleared or restored even when an assert
			// fails, and later tests then see the starting values.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			System.setProperty("os.name", osName);
			ProxySelector.setDefault(defaultSelector);
		}
	}
}
