/*
 * Hands the session id to one local client. run blocks until a single connection arrives on the
 * given server socket, writes the id as UTF-8 bytes with no delimiter, and closes the connection.
 * An accept timeout or I/O error is logged and the thread ends without sending.
 */
package cz.welrolin.launcher.common;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LauncherRunnable implements Runnable {

	private final static Logger LOG = LoggerFactory.getLogger(LauncherRunnable.class);

	private ServerSocket serverSocket;
	private String jSessionId;

	public LauncherRunnable(ServerSocket serverSocket, String jSessionId) {
		super();
		this.serverSocket = serverSocket;
		this.jSessionId = jSessionId;
	}

	@Override
	public void run() {
		Socket socket = null;
		OutputStream outputStream = null;
		try {
			LOG.info("listening at "+serverSocket.getInetAddress().getHostAddress()+":"+serverSocket.getLocalPort());
			// Serves only the first connection; no further client is accepted by this runnable.
			socket = serverSocket.accept();
			outputStream = socket.getOutputStream();
			outputStream.write(jSessionId.getBytes("utf-8"));
			outputStream.flush();
			LOG.info("sent info to the client");
		} catch (IOException e) {
			LOG.error(null, e);
		} finally {
			IOUtils.closeQuietly(outputStream);
			IOUtils.closeQuietly(socket);
		}
	}

}
