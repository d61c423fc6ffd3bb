/*
 * Stand-in for the SAPI server (the real one cannot be had here), for trying the launcher.
 * POST /<serverPath>/rest/login checks the form fields username and password against the accounts
 * given at start: 200 with a new X-JSessionId header on a match, 401 otherwise.
 * GET (or HEAD) /<clientPath>/<file> serves the files of the client folder; anything else is 404.
 * Usage: java stubs/SapiServer.java <port> <serverPath> <clientPath> <clientDir> <user>:<password>...
 */
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SapiServer {

	public static void main(String[] args) throws IOException {
		final int port = Integer.parseInt(args[0]);
		final String loginPath = "/" + args[1] + "/rest/login";
		final String clientPath = "/" + args[2] + "/";
		final Path clientDir = Paths.get(args[3]).toAbsolutePath().normalize();
		final Map<String, String> accounts = new HashMap<>();
		for (int i = 4; i < args.length; i++) {
			String[] account = args[i].split(":", 2);
			accounts.put(account[0], account[1]);
		}

		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String method = exchange.getRequestMethod();
			if (path.equals(loginPath) && method.equals("POST")) {
				Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				String username = form.get("username");
				String password = accounts.get(username);
				if (password != null && password.equals(form.get("password"))) {
					String sessionId = UUID.randomUUID().toString();
					System.out.println("login of " + username + ", session id " + sessionId);
					exchange.getResponseHeaders().set("X-JSessionId", sessionId);
					send(exchange, 200, new byte[0]);
				} else {
					System.out.println("login of " + username + " refused");
					send(exchange, 401, new byte[0]);
				}
				return;
			}
			if (path.startsWith(clientPath) && (method.equals("GET") || method.equals("HEAD"))) {
				Path file = clientDir.resolve(path.substring(clientPath.length())).normalize();
				if (file.startsWith(clientDir) && Files.isRegularFile(file)) {
					send(exchange, 200, Files.readAllBytes(file));
					return;
				}
			}
			send(exchange, 404, new byte[0]);
		});
		server.start();
		System.out.println("SAPI server stand-in at http://localhost:" + port + "/, accounts " + accounts.keySet());
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			String[] nameValue = pair.split("=", 2);
			if (nameValue.length == 2) {
				form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
		if (exchange.getRequestMethod().equals("HEAD") || body.length == 0) {
			exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
			exchange.sendResponseHeaders(status, -1);
		} else {
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
		}
		exchange.close();
	}
}
