package gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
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
		KavanaTextPane pane = KavanaTextPane.getInstance();
		// A first start, with no Kavana folder yet: the frame's snapshot timer keeps the unsaved
		// text in its own recovery file (at 5 s rather than 60), then the program ends unsaved.
		File[] recovery = new File[1];
		SwingUtilities.invokeAndWait(() -> {
			KavanaFrame.getInstance();
			recovery[0] = pane.getRecoveryFile();
			pane.enableAutoRecovery(recovery[0], 5);
			pane.insertTextAtCaret("ಉಳಿಸದ ಕವನ");
		});
		for (int i = 0; i < 100 && !recovery[0].exists(); i++) {
			Thread.sleep(100);
		}
		SwingUtilities.invokeAndWait(() -> {
			pane.disableAutoRecovery();
			pane.setPlainText("");
		});
		assertEquals(dir.resolve("Kavana").resolve("recovery.xdk").toFile(), recovery[0]);
		assertTrue(recovery[0].length() > 0);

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
