/*
 * Checks the session handover: LauncherRunnable serves the id to the first client on the socket
 * and closes the connection, and ExitSecurityManager.checkExit afterwards leaves the runnable's
 * thread finished and the socket closed.
 */
package cz.welrolin.launcher.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class LauncherRunnableTest {

	@Test
	public void sessionIdIsHandedOverBeforeTheExitGoesOn() throws Exception {
		final ServerSocket serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		final Thread thread = new Thread(new LauncherRunnable(serverSocket, "session-1"));
		thread.start();
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), serverSocket.getLocalPort());
				InputStream in = socket.getInputStream()) {
			// readAllBytes returns only once the runnable closes its end, so the whole stream must
			// equal the id.
			assertEquals("session-1", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		new ExitSecurityManager(thread, serverSocket, 60000L).checkExit(0);
		// These checks run right after checkExit returns, so the thread must have ended and the
		// socket been closed by then.
		assertFalse(thread.isAlive());
		assertTrue(serverSocket.isClosed());
	}
}
