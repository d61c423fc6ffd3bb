/*
 * Entry point of the launcher: it shows a login dialog, records the chosen server and user in
 * launcher.xml in the application directory, downloads that server's getdown.txt into a per-server
 * folder, and starts Getdown in-process. The session id from login reaches the launched client
 * through a loopback server socket whose port is published as a system property. A background
 * LauncherRunnable serves the id, while an ExitSecurityManager holds back System.exit until that
 * thread ends or five minutes pass.
 */
package cz.welrolin.launcher.common;

import com.threerings.getdown.data.SysProps;
import com.threerings.getdown.launcher.GetdownApp;

import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.plaf.synth.SynthLookAndFeel;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.jdesktop.swingx.JXLoginPane;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {

	private final static Logger LOG = LoggerFactory.getLogger(Main.class);

	private final static boolean DEBUG = false;

	private final static String KEY__SAPI_LAUNCHER_PORT = "sapi.launcherPort";

	private final static String KEY__SAPI_LOGIN_BANNER = "sapi.loginBanner";

	private final static String KEY__LAUNCHER_SERVER_PATH = "launcher.serverPath";

	private final static String KEY__LAUNCHER_CLIENT_PATH = "launcher.clientPath";

	private final static long EXIT_TIMEOUT = 5 * 60 * 1000; // 5 minutes

	public static void main(String[] args) {
		LOG.info("launcher started");
		final Main main = new Main();
		try {
			SynthLookAndFeel laf = new SynthLookAndFeel();
			// The Synth theme is installed before any Swing component is created, so the login
			// pane picks it up.
			laf.load(Main.class.getResourceAsStream("/cz/welrolin/launcher/common/laf/modern/synth-laf.xml"), Main.class);
			UIManager.setLookAndFeel(laf);
			main.init(args);
		} catch (Exception e) {
			LOG.error(null, e);
			JOptionPane.showMessageDialog(null, e.toString());
		}
		LOG.info("launcher finished");
	}

	private void init(String[] args) throws IOException {
		final File launcherConfig = new File(SysProps.appDir(), "launcher.xml");
		final Launcher launcher = loadLauncherConfig(launcherConfig);
		LauncherJXLoginPane loginPane = new LauncherJXLoginPane() {
			private static final long serialVersionUID = 1L;

			@Override
			protected Image createLoginBanner() {
				// The banner path is resolved as a file in the application directory when that
				// directory is set, otherwise as a classpath resource; if neither yields an image,
				// the parent's default banner is used.
				final String loginBanner = Main.getProperty(KEY__SAPI_LOGIN_BANNER);
				if (loginBanner != null) {
					try {
						URL url = null;
						if (SysProps.appDir() != null) {
							File file = new File(SysProps.appDir(), loginBanner);
							if (file.exists()) {
								url = file.toURI().toURL();
							}
						} else {
							url = this.getClass().getResource(loginBanner);
						}
						if (url != null) {
							return createBanner(new ImageIcon(url), getBannerText());
						}
					} catch (IOException e) {
						Main.LOG.warn(e.toString());
					}
				}
				return super.createLoginBanner();
			}

		};

		loginPane.setUserName(launcher.lastUsername);

		// Servers come back sorted by last use, newest first.
		final List<String> servers = getServers(launcher);
		// The padding applies to the list handed to the pane, not to the stored configuration.
		fillServers(servers);
		loginPane.setServers(servers);
		final LauncherLoginService loginService = new LauncherLoginService(getProperty(KEY__LAUNCHER_SERVER_PATH));
		loginPane.setLoginService(loginService);

		// Blocks until the dialog closes; any status but SUCCEEDED, such as a cancel, ends the JVM
		// with code 1.
		JXLoginPane.Status status = JXLoginPane.showLoginDialog(null, loginPane);
		if (status != JXLoginPane.Status.SUCCEEDED) {
			LOG.info("unsuccesfull login, status code: " + status.name());
			System.exit(1);
		}

		LOG.info("succesfull login, status code: " + status.name());

		final String jSessionId = loginService.getJSessionId();
		final String server = loginService.getServer();

		updateLauncherConfig(launcher, server, loginPane.getUserName());
		writeLauncherConfig(launcher, launcherConfig);

		// create a serversocket for the client
		ServerSocket serverSocket = null;
		try {
			// Port 0 picks a free ephemeral port, the backlog is 1, and the socket binds only to
			// loopback, so only local processes can connect; the client learns the port from the
			// property set in launch.
			serverSocket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
			// Bounds the wait in accept to five minutes so the serving thread cannot block
			// forever.
			serverSocket.setSoTimeout((int) EXIT_TIMEOUT);
			// Each server gets its own folder, for example "localhost:8080/app" becomes
			// "localhost_8080_app".
			final File dir = new File(SysProps.appDir(), server.replaceAll("[^a-zA-Z0-9.]", "_"));
			download(loginService.getProtocol(), server, launcher, dir);
			final LauncherRunnable runnable = new LauncherRunnable(serverSocket, jSessionId);
			Thread thread = new Thread(runnable);
			thread.start();
			// Installed before launching so that a System.exit from Getdown first waits for the
			// session id to be served and the socket to close.
			System.setSecurityManager(new ExitSecurityManager(thread, serverSocket, EXIT_TIMEOUT));
			launch(args, dir, serverSocket.getLocalPort(), server, launcher);
			try {
				// If Getdown returns without exiting, the same five-minute limit bounds the wait
				// here.
				thread.join(EXIT_TIMEOUT);
			} catch (InterruptedException e) {
				// ignore 
			}
		} finally {
			IOUtils.closeQuietly(serverSocket);
		}

	}

	/**
	 * An empty list becomes two empty strings, a single entry gets one empty string after it, and
	 * longer lists are unchanged.
	 */
	private void fillServers(List<String> servers) {
		// pad the list to at least two entries
		if (servers.size() == 0) {
			servers.add("");
		}
		if (servers.size() == 1) {
			servers.add("");
		}
	}

	private void updateLauncherConfig(Launcher launcher, String server, String username) throws IOException {
		Map<String, Server> name2server = new HashMap<>();
		for (Server s : launcher.servers) {
			name2server.put(s.name, s);
		}
		// Matching is by exact name; a new name is appended, while an existing entry only gets its
		// timestamp refreshed.
		Server s = name2server.get(server);
		if (s == null) {
			s = new Server();
			s.name = server;
			launcher.servers.add(s);
		}
		s.lastUsed = new Date();
		launcher.lastUsername = username;
	}

	private List<String> getServers(Launcher launcher) {
		final List<String> servers = new ArrayList<>();
		Collections.sort(launcher.servers, new Comparator<Server>() {
			@Override
			public int compare(Server s1, Server s2) {
				// The reversed comparison puts the newest lastUsed first, and it reorders the
				// stored list itself, which writeLauncherConfig later saves in that order.
				return s2.lastUsed.compareTo(s1.lastUsed);
			}
		});
		for (Server server : launcher.servers) {
			servers.add(server.name);
		}
		return servers;
	}

	private void download(String protocol, String server, Launcher launcher, File dir) throws IOException {
		final StringBuilder sb = new StringBuilder();
		sb.append(protocol).append("://");
		sb.append(server).append('/');
		sb.append(getProperty(KEY__LAUNCHER_CLIENT_PATH)).append("/getdown.txt");
		LOG.info("downloading from " + sb.toString());
		URL url = new URL(sb.toString());
		File file = new File(dir, "getdown.txt");
		// Creates the per-server folder if needed and overwrites any earlier getdown.txt.
		FileUtils.copyURLToFile(url, file);
	}

	private void launch(String[] args, File dir, int launcherPort, String server, Launcher launcher) {
		// Points Getdown at the per-server folder through appdir and publishes the socket port as
		// app.sapi.launcherPort.
		System.setProperty("appdir", dir.getAbsolutePath());
		System.setProperty("app." + KEY__SAPI_LAUNCHER_PORT, String.valueOf(launcherPort));
		LOG.info("launching getdown...");
		// Runs Getdown in this JVM with the launcher's own arguments.
		GetdownApp.main(args);
	}

	private void writeLauncherConfig(Launcher launcher, File file) throws IOException {
		try {
			final Marshaller marshaller = XMLUtils.createMarshaller(Launcher.class);
			marshaller.marshal(launcher, file);
		} catch (JAXBException e) {
			throw new IOException(e);
		}
	}

	private Launcher loadLauncherConfig(File file) throws IOException {
		Launcher launcher = null;
		if (file.exists()) {
			try {
				final Unmarshaller unmarshaller = XMLUtils.createUnmarshaller(Launcher.class);
				launcher = (Launcher) unmarshaller.unmarshal(file);
			} catch (JAXBException e) {
				throw new IOException(e);
			}
		} else {
			launcher = new Launcher();
		}
		return launcher;
	}

	private static String getProperty(String key) {
		// A plain system property wins; otherwise the same key with a "jnlp." prefix is tried, and
		// null is returned when neither is set.
		String property = System.getProperty(key);
		if (property == null) {
			property = System.getProperty("jnlp." + key);
		}
		return property;
	}

	/**
	 * JAXB mapping of launcher.xml: a root element holding last-username, detect-servers, and a
	 * servers wrapper of server elements.
	 */
	@XmlRootElement
	private final static class Launcher {

		@XmlElement(name="last-username")
		private String lastUsername;

		@XmlElement(name="detect-servers")
		private boolean detectServers;

		@XmlElementWrapper(name="servers")
		@XmlElement(name="server")        
		private List<Server> servers = new ArrayList<>();

	}

	private final static class Server {

		/**
		 * Each server element carries the last-used time as an attribute and its name as text.
		 */
		@XmlAttribute(name="last-used")
		private Date lastUsed;

		@XmlValue
		private String name;

	}

}
