/*
 * Changes language, font family, font size and theme colour in the settings panel, saves them, and
 * checks that they are in the saved configuration, in effect at once, and in effect again after
 * KavanaFrame.main runs. Components are found with the helpers of Panel_ISCII2UNICODETest. The
 * modal colour chooser is opened with invokeLater and found by polling the open windows from the
 * test thread. restore puts the language and default fonts back for the test classes that share
 * this JVM.
 */
package panels;

import static org.junit.jupiter.api.Assertions.assertEquals;

import commons.FontSettings;
import commons.ThemeColor;

import configuration.ConfigsKavana;

import gui.KavanaFrame;
import gui.KavanaTextPane;

import norriro.LanguageManager;

import java.awt.Color;
import java.awt.Window;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** ಪ್ರಾಶಸ್ತ್ಯಗಳು: the settings chosen are saved, applied at once, and applied again at the next start. */
class PanelSettingsTest {

	/**
	 * Runs after all tests of the class, so later test classes see ಕನ್ನಡ and Serif 12 again.
	 */
	@AfterAll
	static void restore() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			new FontSettings().setSelectedLanguage("ಕನ್ನಡ");
			LanguageManager.setLanguage("ಕನ್ನಡ");
			KavanaTextPane.setDefaultFontFamily("Serif");
			KavanaTextPane.setDefaultFontSize(12);
		});
	}

	@SuppressWarnings("rawtypes")
	@Test
	void settingsAreSavedAppliedAndAppliedAfterRestart() throws Exception {
		// A fresh config directory for this run, so the saved values asserted below can only come
		// from this test's ಉಳಿಸು.
		System.setProperty("kavana.config.dir", Files.createTempDirectory("kavana-settings").toString());
		PanelSettings[] panel = new PanelSettings[1];
		SwingUtilities.invokeAndWait(() -> {
			panel[0] = new PanelSettings();
			List<JComboBox> combos = Panel_ISCII2UNICODETest.all(panel[0], JComboBox.class, new ArrayList<>());
			// The test takes the first combo to be the language and the second the font family.
			combos.get(0).setSelectedItem("English");
			combos.get(1).setSelectedItem("Monospaced");
			Panel_ISCII2UNICODETest.all(panel[0], JSpinner.class, new ArrayList<>()).get(0).setValue(15);
		});
		// ಬಣ್ಣ opens the modal colour chooser: choose in it and press its OK.
		SwingUtilities.invokeLater(Panel_ISCII2UNICODETest.button(panel[0], "ಬಣ್ಣ")::doClick);
		// 0x12, 0x34 and 0x56 are expected back under ThemeColor.KEY as #123456.
		Color chosen = new Color(0x12, 0x34, 0x56);
		JDialog dialog = null;
		// Polls every 100 ms for about ten seconds; if no dialog shows, dialog stays null and the
		// next event-thread step fails.
		for (int i = 0; i < 100 && dialog == null; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					dialog = (JDialog) w;
				}
			}
		}
		JDialog chooserDialog = dialog;
		SwingUtilities.invokeAndWait(() -> {
			Panel_ISCII2UNICODETest.all(chooserDialog, JColorChooser.class, new ArrayList<>()).get(0).setColor(chosen);
			for (AbstractButton b : Panel_ISCII2UNICODETest.all(chooserDialog, AbstractButton.class, new ArrayList<>())) {
				// The chooser's OK button is found by its action command, not its label.
				if ("OK".equals(b.getActionCommand())) {
					b.doClick();
				}
			}
		});
		SwingUtilities.invokeAndWait(Panel_ISCII2UNICODETest.button(panel[0], "ಉಳಿಸು")::doClick);

		// Reads the properties back from the config directory set above.
		Properties saved = new ConfigsKavana().getConfiguration();
		assertEquals("English", saved.getProperty("SelectedLanguage"));
		assertEquals("#123456", saved.getProperty(ThemeColor.KEY));
		assertEquals(chosen, panel[0].getBackground());
		assertApplied(chosen);

		// A restart: the running state goes back to the defaults, then the program's start applies the
		// saved settings.
		SwingUtilities.invokeAndWait(() -> {
			// Puts the running state back to the defaults, so that passing assertApplied again can
			// only come from main applying the saved file.
			LanguageManager.setLanguage("ಕನ್ನಡ");
			KavanaTextPane.setDefaultFontFamily("Serif");
			KavanaTextPane.setDefaultFontSize(12);
		});
		KavanaFrame.main(new String[0]);
		// The empty task returns only after the event-thread work that main queued ahead of it has
		// run.
		SwingUtilities.invokeAndWait(() -> {});
		assertApplied(chosen);
		SwingUtilities.invokeAndWait(() -> {
			// A newly built panel must start on the saved choices, not on the defaults.
			List<JComboBox> combos = Panel_ISCII2UNICODETest.all(new PanelSettings(), JComboBox.class, new ArrayList<>());
			assertEquals("English", combos.get(0).getSelectedItem());
			assertEquals("Monospaced", combos.get(1).getSelectedItem());
		});
	}

	private static void assertApplied(Color chosen) {
		assertEquals("File", LanguageManager.get("menu.file"));
		assertEquals("Monospaced", KavanaTextPane.getDefaultFontFamily());
		assertEquals(15, KavanaTextPane.getDefaultFontSize());
		assertEquals(chosen, ThemeColor.getThemeColor());
	}
}
