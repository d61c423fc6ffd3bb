/*
 * Installed as the JVM security manager so that System.exit is held back rather than immediate:
 * checkExit waits up to the given timeout for a worker thread, closes the server socket, then
 * returns normally so the exit proceeds. Every other permission check does nothing.
 */
package cz.welrolin.launcher.common;

import java.net.ServerSocket;
import java.security.Permission;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExitSecurityManager extends SecurityManager {

	private final static Logger LOG = LoggerFactory.getLogger(ExitSecurityManager.class);

	private Thread thread;
	private ServerSocket serverSocket;
	private long exitTimeout;

	public ExitSecurityManager(Thread thread, ServerSocket serverSocket, long exitTimeout) {
		super();
		this.thread = thread;
		this.serverSocket = serverSocket;
		this.exitTimeout = exitTimeout;
	}

	@Override
	public void checkExit(int status) {
		LOG.info("getdown exited...");
		try {
			// With a timeout of zero, join waits without any limit.
			thread.join(exitTimeout);
		} catch (InterruptedException e) {
			// ignore
		}
		IOUtils.closeQuietly(serverSocket);
		LOG.info("... and so do we ...");
		LOG.info("launcher finished");
	}

	@Override
	public void checkPermission(Permission perm) {
		// there is no need to check permissions
	}

	@Override
	public void checkPermission(Permission perm, Object context) {
		// there is no need to check permissions
	}

}
