/*
 * Authenticates a user for the SwingX login pane by posting the name and password as a form to the
 * server's /rest/login endpoint. On success it keeps the session id from the X-JSessionId response
 * header, along with the server and protocol used, for the caller to read through the getters.
 */
package cz.welrolin.launcher.common;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.jdesktop.swingx.auth.LoginService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LauncherLoginService extends LoginService {

	private final static Logger LOG = LoggerFactory.getLogger(LauncherLoginService.class);
	
	private String serverPath;
	private String server;
	private String jSessionId;
	private String protocol;

	public LauncherLoginService(String serverPath) {
		super();
		this.serverPath = serverPath;
	}

	public String getProtocol() {
		return protocol;
	}
	
	@Override
	public boolean authenticate(String name, char[] password, String server) {
		this.server = server;
		HttpResponse response = null;
		try {
			final StringBuilder sb = new StringBuilder();
			// Plain http is used only for a local address with an explicit port:
			// "localhost:8080/app" gives http, while "localhost" alone or any other host gives
			// https.
			this.protocol = server.matches("(localhost|127\\.0\\.0\\.1)[:]\\d+.*") ? "http":"https";
			sb.append(this.protocol).append("://").append(server).append('/').append(this.serverPath);
			String urlPrefix = sb.toString();
			
			HttpClient httpClient = createHttpClient(urlPrefix);
			
			final String url = urlPrefix + "/rest/login";
			HttpPost request = new HttpPost(url);
			final BasicHttpParams params = new BasicHttpParams();
			List<NameValuePair> postParameters = new ArrayList<>();
			postParameters.add(new BasicNameValuePair("username", name));
			// A null password is sent as an empty value rather than left out.
			postParameters.add(new BasicNameValuePair("password", password!=null ? String.valueOf(password) : ""));
			request.setEntity(new UrlEncodedFormEntity(postParameters));    
	        request.setParams(params);
	        
	        response = httpClient.execute(request);
	        // Only status 200 counts as success; any other status fails the login.
	        if (HttpStatus.SC_OK != response.getStatusLine().getStatusCode()) {
	        	return false;
	        }
	        final Header sessionHeader = response.getFirstHeader("X-JSessionId");
	        // A 200 without the session header still fails, so jSessionId is assigned only on a
	        // successful login.
	        if (sessionHeader == null) {
	        	return false;
	        }
	        this.jSessionId = sessionHeader.getValue();
	        return true;
		} catch (Exception e) {
			LOG.error(null, e);
			return false;
		}
	}
	
	private HttpClient createHttpClient(String url) throws IOException {
		try {
			final URI uri = new URI(url);
			// A new client, and with it a new connection pool, is built for each attempt.
			return new LauncherHttpClient(uri);
		} catch (URISyntaxException e) {
			throw new IOException(e);
		}
	}

	public String getJSessionId() {
		return jSessionId;
	}

	public String getServer() {
		return server;
	}
	
}
