/*
 * Runs the launcher end to end. It writes a remembered user and server into launcher.xml, puts a
 * banner image in a temporary app folder, and points Main at these through system properties. A
 * server is started that accepts every login. Main runs on its own thread while the test polls for
 * its windows, checks the login pane, enters a new user and address, and clicks Login on the event
 * thread. The client download then fails, so the test expects an error dialog, dismisses it, waits
 * for Main to end, and checks that launcher.xml now holds the new user and both servers.
 */
package cz.welrolin.launcher.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class MainTest {

	@Rule
	public TemporaryFolder appDir = new TemporaryFolder();

	@Test
	public void loginIsRememberedAndAFailedDownloadIsReported() throws Exception {
		Files.write(appDir.newFile("launcher.xml").toPath(), ("<launcher><last-username>alice</last-username><servers>"
				+ "<server last-used=\"2026-01-01T10:00:00Z\">remembered.example:8080</server></servers></launcher>")
				.getBytes(StandardCharsets.UTF_8));
		// The width of 123 only marks this image, so a later check can prove the pane loaded this
		// banner.
		ImageIO.write(new BufferedImage(123, 40, BufferedImage.TYPE_INT_RGB), "png", appDir.newFile("banner.png"));
		System.setProperty("appdir", appDir.getRoot().getPath());
		System.setProperty("sapi.loginBanner", "banner.png");
		System.setProperty("jnlp.launcher.serverPath", "sapi");
		// "sapi" matches the login context below and "client" must show up in the path of the
		// failed download.
		System.setProperty("launcher.clientPath", "client");

		// a SAPI server that lets everybody in and has no client: getdown.txt is a 404
		final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/sapi/rest/login", exchange -> {
			exchange.getResponseHeaders().set("X-JSessionId", "session-1");
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		final String address = "localhost:" + server.getAddress().getPort();
		// Main gets its own thread so this thread stays free to poll for windows and drive them.
		final Thread main = new Thread(() -> Main.main(new String[0]));
		try {
			main.start();
			final LauncherJXLoginPane pane = find(LauncherJXLoginPane.class, null);
			// Swing is touched only on the event thread; an assertion failing inside surfaces as
			// an InvocationTargetException, which still fails the test.
			SwingUtilities.invokeAndWait(() -> {
				// The pane is expected to list the server from launcher.xml and then an empty
				// entry.
				assertEquals(Arrays.asList("remembered.example:8080", ""), pane.getServers());
				assertEquals("alice", pane.getUserName());
				assertEquals(123, pane.getBanner().getWidth(null));
				pane.setUserName("bob");
				pane.setPassword("secret".toCharArray());
				final JComboBox<?> servers = find(pane, JComboBox.class, null);
				// It must be editable, because the local address is not in the list.
				assertTrue(servers.isEditable());
				servers.setSelectedItem(address);
				// The button is searched in the whole window, not just the pane, and matched by
				// its text.
				find(SwingUtilities.getWindowAncestor(pane), AbstractButton.class, "Login").doClick();
			});

			// The dialog opens only after the login and the download attempt, so this polls again.
			final JOptionPane error = find(JOptionPane.class, null);
			assertTrue(String.valueOf(error.getMessage()), String.valueOf(error.getMessage()).contains("/client/getdown.txt"));
			// Setting a value closes the option pane's dialog, which lets Main go on and end.
			SwingUtilities.invokeAndWait(() -> error.setValue(JOptionPane.OK_OPTION));
			main.join(10000);
			// join returns after 10 s even if Main still runs, so a hang shows up here.
			assertFalse(main.isAlive());
		} finally {
			server.stop(0);
		}

		final String launcherXml = new String(Files.readAllBytes(new File(appDir.getRoot(), "launcher.xml").toPath()), StandardCharsets.UTF_8);
		assertTrue(launcherXml, launcherXml.contains("<last-username>bob</last-username>"));
		// The quote before the closing angle bracket means a server element with an attribute: the
		// old server is kept and the new address added.
		assertTrue(launcherXml, launcherXml.contains("\">remembered.example:8080</server>"));
		assertTrue(launcherXml, launcherXml.contains("\">" + address + "</server>"));
	}

	/** waits up to 10 seconds for a showing window to hold such a component */
	private static <T extends Component> T find(Class<T> type, String text) throws InterruptedException {
		// 100 passes of 100 ms give the 10 s; the window list is read again on each pass so that
		// newly opened dialogs are found, and hidden windows are skipped.
		for (int i = 0; i < 100; i++) {
			for (Window window : Window.getWindows()) {
				final T found = window.isShowing() ? find(window, type, text) : null;
				if (found != null) {
					return found;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no " + type.getSimpleName() + " shown");
	}

	private static <T extends Component> T find(Component component, Class<T> type, String text) {
		// When a text is given, the component is cast to AbstractButton, so a text works only with
		// button types; the search is depth-first and checks a component before its children.
		if (type.isInstance(component) && (text == null || text.equals(((AbstractButton) component).getText()))) {
			return type.cast(component);
		}
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				final T found = find(child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
