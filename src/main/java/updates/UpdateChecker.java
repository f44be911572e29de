package updates;

import gui.AboutBox;

import configuration.ConfigsKavana;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import javax.swing.JOptionPane;

/**
 * ಹೊಸ ಆವೃತ್ತಿ: asks the update address kept in the settings (key UpdateURL) for the latest
 * version, a plain text file holding a version such as 1.1, and compares it with AboutBox.VERSION.
 */
public class UpdateChecker {

	public static final String URL_KEY = "UpdateURL";
	// The update server stand-in in stubs/update-server serves this address on this machine.
	public static final String DEFAULT_URL = "http://localhost:8765/kavana/version.txt";

	/**
	 * Reports a newer version in a dialog. With showAlways true it also says so when this version
	 * is the latest or the address cannot be reached; with false those cases stay silent.
	 * A malformed address is thrown to the caller before anything is fetched.
	 */
	public static void checkForUpdates(boolean showAlways) throws MalformedURLException {
		String address = new ConfigsKavana().getConfiguration().getProperty(URL_KEY, DEFAULT_URL);
		URL url = new URL(address);
		String latest;
		try {
			URLConnection connection = url.openConnection();
			// Short timeouts: the check runs on the event thread from the menu.
			connection.setConnectTimeout(3000);
			connection.setReadTimeout(3000);
			try (InputStream in = connection.getInputStream()) {
				latest = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
			}
		} catch (IOException e) {
			if (showAlways) {
				JOptionPane.showMessageDialog(null, "ಹೊಸ ಆವೃತ್ತಿಯ ಮಾಹಿತಿ ಸಿಗಲಿಲ್ಲ: " + address, "ಹೊಸ ಆವೃತ್ತಿ",
						JOptionPane.WARNING_MESSAGE);
			}
			return;
		}
		if (compareVersions(latest, AboutBox.VERSION) > 0) {
			JOptionPane.showMessageDialog(null, "ಹೊಸ ಆವೃತ್ತಿ " + latest + " ಲಭ್ಯವಿದೆ. ಈಗಿನ ಆವೃತ್ತಿ " + AboutBox.VERSION + ".",
					"ಹೊಸ ಆವೃತ್ತಿ", JOptionPane.INFORMATION_MESSAGE);
		} else if (showAlways) {
			JOptionPane.showMessageDialog(null, "ಈಗಿನ ಆವೃತ್ತಿ " + AboutBox.VERSION + " ಇತ್ತೀಚಿನದು.", "ಹೊಸ ಆವೃತ್ತಿ",
					JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/** Compares dotted versions part by part as numbers; a missing or non-numeric part counts as 0. */
	private static int compareVersions(String a, String b) {
		String[] pa = a.split("\\.");
		String[] pb = b.split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			int d = Integer.compare(part(pa, i), part(pb, i));
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	private static int part(String[] parts, int i) {
		try {
			return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
