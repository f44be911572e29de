/*
 * Points the update check at an HTTP server on the loopback address, runs
 * UpdateChecker.checkForUpdates as the menu does, and reads the message of the dialog it shows.
 * serve starts a server that answers one path with a version and a newline, and saves that address
 * under UpdateChecker.URL_KEY in a temporary config directory. check queues the call on the event
 * thread with invokeLater, because a modal dialog keeps it from returning. closeDialog then polls
 * the windows from the test thread until a dialog shows or the call returns.
 */
package updates;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import configuration.ConfigsKavana;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The update check against a loopback server standing in for the update address. */
class UpdateCheckerTest {

	@BeforeAll
	static void configDir() throws Exception {
		System.setProperty("kavana.config.dir", Files.createTempDirectory("kavana-upd").toString());
	}

	/** Serves the given version on a free loopback port and points the UpdateURL setting at it. */
	private static HttpServer serve(String version) throws Exception {
		// Port 0 takes a free port, which is read back below to build the address.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/kavana/version.txt", ex -> {
			byte[] body = (version + "\n").getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		ConfigsKavana configs = new ConfigsKavana();
		Properties p = configs.getConfiguration();
		p.setProperty(UpdateChecker.URL_KEY,
				"http://127.0.0.1:" + server.getAddress().getPort() + "/kavana/version.txt");
		// Saved to the configuration, where the check is expected to read the address.
		configs.saveConfiguration(p);
		return server;
	}

	/** Runs the check as the menu does, on the event thread, and returns the dialog's message (null: none). */
	static String check(boolean showAlways) throws Exception {
		AtomicBoolean returned = new AtomicBoolean();
		// invokeLater, not invokeAndWait: a modal dialog blocks the call until it is closed, and
		// it is the test thread that closes it.
		SwingUtilities.invokeLater(() -> {
			try {
				UpdateChecker.checkForUpdates(showAlways);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			// Set only once checkForUpdates returns, so it stays false while a dialog is open; if
			// the call throws it is never set, and closeDialog ends in AssertionError.
			returned.set(true);
		});
		return closeDialog(returned);
	}

	/** Waits for a showing dialog, reads its option pane's message and closes it; null once done is set first. */
	static String closeDialog(AtomicBoolean done) throws Exception {
		// Up to 150 rounds 100 ms apart, about fifteen seconds; the windows are checked before
		// done, so a dialog shown just before the call returns is still read.
		for (int i = 0; i < 150; i++) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					JOptionPane pane = find((JDialog) w);
					String message = String.valueOf(pane.getMessage());
					// Disposing on the event thread closes the modal dialog and lets the queued
					// check return.
					SwingUtilities.invokeAndWait(w::dispose);
					return message;
				}
			}
			if (done.get()) {
				return null;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog and the check did not return");
	}

	/**
	 * Depth-first search for the first JOptionPane; null when there is none.
	 */
	private static JOptionPane find(Container c) {
		for (Component child : c.getComponents()) {
			if (child instanceof JOptionPane) {
				return (JOptionPane) child;
			}
			if (child instanceof Container) {
				JOptionPane found = find((Container) child);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	void newerVersionIsReported() throws Exception {
		// 1.10 is expected to be newer than the running version.
		HttpServer server = serve("1.10");
		try {
			String message = check(true);
			assertTrue(message.contains("1.10") && message.contains("ಲಭ್ಯವಿದೆ"), message);
		} finally {
			server.stop(0);
		}
	}

	@Test
	void sameVersionIsReportedOnlyWhenAsked() throws Exception {
		// Serving AboutBox.VERSION itself makes the two versions equal.
		HttpServer server = serve(gui.AboutBox.VERSION);
		try {
			String message = check(true);
			assertTrue(message.contains("ಇತ್ತೀಚಿನದು"), message);
			// Without showAlways an up-to-date result shows no dialog, so check returns null.
			assertNull(check(false));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void unreachableServerIsReported() throws Exception {
		HttpServer server = serve("9.9");
		// Stopping the server at once leaves the saved address pointing at a closed port.
		server.stop(0);
		String message = check(true);
		assertTrue(message.contains("ಸಿಗಲಿಲ್ಲ"), message);
	}

	@Test
	void malformedAddressIsThrown() throws Exception {
		ConfigsKavana configs = new ConfigsKavana();
		Properties p = configs.getConfiguration();
		p.setProperty(UpdateChecker.URL_KEY, "no-scheme/version.txt");
		configs.saveConfiguration(p);
		try {
			// Called directly on the test thread, so the MalformedURLException reaches the caller
			// instead of becoming a dialog.
			UpdateChecker.checkForUpdates(true);
			throw new AssertionError("no MalformedURLException");
		} catch (java.net.MalformedURLException expected) {
			// the menu prints it
		}
	}
}
