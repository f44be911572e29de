/*
 * Writes ISCII-91 bytes to a temporary file, loads the file through the panel's modal file chooser
 * and checks the Unicode text that ಪರಿವರ್ತಿಸು puts in the shared text pane. all and button are
 * also used by PanelSettingsTest to find components by type or by label.
 */
package panels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gui.KavanaTextPane;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** ISCII-91 Kannada bytes loaded from a file come out as Unicode in the document. */
class Panel_ISCII2UNICODETest {

	/**
	 * Collects every descendant of c that is an instance of type, depth-first, into the given list
	 * and returns that same list; c itself is not checked.
	 */
	static <T> List<T> all(Container c, Class<T> type, List<T> into) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				into.add(type.cast(child));
			}
			if (child instanceof Container) {
				all((Container) child, type, into);
			}
		}
		return into;
	}

	/**
	 * Returns the first button in depth-first order whose text equals text, and fails with
	 * AssertionError when there is none.
	 */
	static AbstractButton button(Container c, String text) {
		for (AbstractButton b : all(c, AbstractButton.class, new ArrayList<>())) {
			if (text.equals(b.getText())) {
				return b;
			}
		}
		throw new AssertionError("no button " + text);
	}

	@Test
	void isciiFileIsInsertedAsUnicode() throws Exception {
		// Keeps this test's configuration in its own temporary directory.
		System.setProperty("kavana.config.dir", Files.createTempDirectory("kavana-iscii").toString());
		// ಶ್ರೀ ಕೊಡಗು ೠ ಕ್‍ಷ ೧೯ in ISCII-91: ಶ ್ ರ ೀ, ಕ ೊ ಡ ಗ ು, ೠ (ಋ + nukta), ಕ + soft halant ಷ, digits.
		byte[] iscii = { (byte) 0xD5, (byte) 0xE8, (byte) 0xCF, (byte) 0xDC, 0x20,
				(byte) 0xB3, (byte) 0xE4, (byte) 0xBF, (byte) 0xB5, (byte) 0xDD, 0x20,
				(byte) 0xAA, (byte) 0xE9, 0x20,
				(byte) 0xB3, (byte) 0xE8, (byte) 0xE9, (byte) 0xD6, 0x20,
				(byte) 0xF2, (byte) 0xFA };
		File file = File.createTempFile("sample", ".isc");
		Files.write(file.toPath(), iscii);

		KavanaTextPane pane = KavanaTextPane.getInstance();
		Panel_ISCII2UNICODE[] panel = new Panel_ISCII2UNICODE[1];
		SwingUtilities.invokeAndWait(() -> {
			pane.setPlainText("");
			panel[0] = new Panel_ISCII2UNICODE();
		});
		// ಕಡತ opens a modal chooser: pick the file from it once it shows.
		SwingUtilities.invokeLater(button(panel[0], "ಕಡತ")::doClick);
		JFileChooser chooser = null;
		// Every pass looks at all showing dialogs, so a dialog without a file chooser sets chooser
		// back to null; the loop gives up after about ten seconds.
		for (int i = 0; i < 100 && chooser == null; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					List<JFileChooser> found = all((JDialog) w, JFileChooser.class, new ArrayList<>());
					chooser = found.isEmpty() ? null : found.get(0);
				}
			}
		}
		JFileChooser fc = chooser;
		SwingUtilities.invokeAndWait(() -> {
			fc.setSelectedFile(file);
			// approveSelection closes the chooser with the file chosen, which lets the ಕಡತ click
			// queued above finish.
			fc.approveSelection();
		});
		SwingUtilities.invokeAndWait(button(panel[0], "ಪರಿವರ್ತಿಸು")::doClick);
		String[] text = new String[1];
		SwingUtilities.invokeAndWait(() -> text[0] = pane.getPlainText());
		assertEquals("ಶ್ರೀ ಕೊಡಗು ೠ ಕ್\u200Dಷ ೧೯", text[0]);
		// Reached only when the text matches; assertTrue also checks that the delete succeeded.
		assertTrue(file.delete());
	}
}
