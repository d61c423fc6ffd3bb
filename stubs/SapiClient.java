/*
 * Stand-in for the SAPI client that Getdown starts (the real one cannot be had here).
 * It collects the session id from the launcher at 127.0.0.1:<sapi.launcherPort>, prints it
 * and writes it to session.txt in its working folder.
 */
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class SapiClient {

	public static void main(String[] args) throws IOException {
		final int port = Integer.parseInt(System.getProperty("sapi.launcherPort"));
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port); InputStream in = socket.getInputStream()) {
			final String sessionId = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			System.out.println("SAPI client stand-in got session id " + sessionId);
			Files.write(Paths.get("session.txt"), sessionId.getBytes(StandardCharsets.UTF_8));
		}
	}
}
