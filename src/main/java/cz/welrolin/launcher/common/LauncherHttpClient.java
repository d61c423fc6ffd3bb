/*
 * Builds an Apache HttpClient set up for the launcher. It uses 10-second socket and connect
 * timeouts, an optional proxy found by ProxyUtils for the target URI, a small pooled connection
 * manager for http and https, and a retry handler that also retries timeouts. The constructor
 * creates the pool right away, and destroy shuts it down.
 */
package cz.welrolin.launcher.common;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LauncherHttpClient extends DefaultHttpClient {
	
	private static Logger log = LoggerFactory.getLogger(LauncherHttpClient.class);

	private long socketSoTimeout = 10000L;
	
	private long connectionTimeout = 10000L;
	
	private int maxTotalConnections = 5;
	
	private int maxConnectionsPerRoute = 5; 
	
	private int ttl = 15000; 
	
	/**
	 * This value goes to the retry handler, so with 2 a request gets at most three attempts in
	 * total.
	 */
	private int requestRetryCount = 2; // first attempt + 2 retries
	
	public LauncherHttpClient(URI uri) {
		super();
		
		// The timeouts are stored as long fields but the parameters take int, hence the casts;
		// 10000 ms fits easily.
		getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, (int)socketSoTimeout);
		getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, (int)connectionTimeout);
		
		// A null result means a direct connection, so the default proxy is left unset.
		final HttpHost proxyHttpHost = ProxyUtils.detectProxy(uri);
		if (proxyHttpHost!=null) {
			getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxyHttpHost);
		}

		// Called only for its effect: it makes the base class build the pool through
		// createClientConnectionManager now rather than on the first request.
		getConnectionManager();
	}
	
	/** Release the pooledConnection Manager */
	public void destroy() {
		getConnectionManager().shutdown();
	}

	@Override
	protected ClientConnectionManager createClientConnectionManager() {
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(
				new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
		try {
			// If the SSL factory cannot be set up, the failure is only logged and the pool serves
			// plain http alone.
			registry.register(new Scheme("https", 443, SSLSocketFactory.getSocketFactory()));
		} catch (Exception e) {
			log.warn(null, e);
		}
		
		// Pooled connections live at most ttl (15 s), and the pool allows five connections overall
		// and five per route.
		PoolingClientConnectionManager connectionManager = new PoolingClientConnectionManager(registry, ttl, TimeUnit.MILLISECONDS);

		connectionManager.setMaxTotal(maxTotalConnections);
		connectionManager.setDefaultMaxPerRoute(maxConnectionsPerRoute);
		return connectionManager;
	}

	@Override
	protected HttpRequestRetryHandler createHttpRequestRetryHandler() {
		return new SapiHttpRequestRetryHandler(requestRetryCount, false);
	}

	/**
	 *  custom retry logic
	 */
	private static final class SapiHttpRequestRetryHandler extends DefaultHttpRequestRetryHandler {

		public SapiHttpRequestRetryHandler(int retryCount,
				boolean requestSentRetryEnabled) {
			super(retryCount, requestSentRetryEnabled);
		}

		@Override
		public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
			boolean handled = super.retryRequest(exception, executionCount, context);
			if (handled)
				return handled;

			// Reached only when the base handler declined. Trace with retry count 2: a timeout on
			// attempt 1 or 2 returns true, while a timeout on attempt 3 has executionCount 3 and
			// returns false.
			if (executionCount > getRetryCount()) {
				// Do not retry if over max retry count
				return false;
			}
			if (exception instanceof ConnectTimeoutException) {
				return true;
			}
			if (exception instanceof SocketTimeoutException) {
				return true;
			}

			// Any other IOException is not retried here.
			return false;
		}
	}		
}
