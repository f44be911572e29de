package gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The snapshot that auto-recovery keeps of unsaved text is offered at the next start. */
class AutoRecoveryTest {

	@TempDir
	static Path dir;

	@Test
	void keptDocumentIsOfferedAtStartAndYesLoadsIt() throws Exception {
		System.setProperty("kavana.config.dir", dir.toString());
		File recovery = Files.createDirectories(dir.resolve("Kavana")).resolve("recovery.xdk").toFile();
		KavanaTextPane pane = KavanaTextPane.getInstance();
		// One start: the unsaved text is kept by the snapshot timer, then the program ends unsaved.
		SwingUtilities.invokeAndWait(() -> {
			pane.enableAutoRecovery(recovery, 5);
			pane.insertTextAtCaret("ಉಳಿಸದ ಕವನ");
		});
		for (int i = 0; i < 100 && !recovery.exists(); i++) {
			Thread.sleep(100);
		}
		SwingUtilities.invokeAndWait(() -> {
			pane.disableAutoRecovery();
			pane.setPlainText("");
		});
		assertTrue(recovery.length() > 0);

		// The next start asks; Yes loads the kept text.
		KavanaFrame.main(new String[0]);
		JDialog dialog = null;
		for (int i = 0; i < 100 && dialog == null; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					dialog = (JDialog) w;
				}
			}
		}
		assertNotNull(dialog, "no question at start");
		JOptionPane question = (JOptionPane) dialog.getContentPane().getComponent(0);
		SwingUtilities.invokeAndWait(() -> question.setValue(JOptionPane.YES_OPTION));
		String[] text = { "" };
		for (int i = 0; i < 100 && text[0].isEmpty(); i++) {
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> text[0] = pane.getPlainText());
		}
		assertEquals("ಉಳಿಸದ ಕವನ", text[0]);
		SwingUtilities.invokeAndWait(pane::disableAutoRecovery);
	}
}
