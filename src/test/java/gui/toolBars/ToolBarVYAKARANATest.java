/*
 * Tests the grammar tool bar against the shared text pane: each test sets plain text and a
 * selection, clicks a bar button found by its action command, and reads back the pane text, the
 * status bar's first label or the text area placed in the right-hand layered pane. Before anything
 * is built, the config directory points at a temporary folder, then the frame singleton, the bar
 * and the pane are obtained in that order. Covers sandhi joining and splitting, the
 * tatsama-tadbhava swap from both the menu action and the bar, verb, noun, case and sentence
 * analysis, and the prompts shown when nothing is selected.
 */
package gui.toolBars;

import static org.junit.jupiter.api.Assertions.assertEquals;

import commons.FontSettings;
import gui.KavanaFrame;
import gui.KavanaStatusBar;
import gui.KavanaTextPane;
import gui.LayeredPaneRight;
import textProcessor.KavanaAramba;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The ವ್ಯಾಕರಣ tab's buttons on the shared text pane, and the menu's ತದ್ಬವ. */
class ToolBarVYAKARANATest {

	@TempDir
	static Path dir;
	static ToolBarVYAKARANA bar;
	static KavanaTextPane pane;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("kavana.config.dir", dir.toString());
		SwingUtilities.invokeAndWait(() -> {
			// Called for the singleton it creates; the frame itself is not kept.
			KavanaFrame.getInstance();
			bar = new ToolBarVYAKARANA(FontSettings.defaultFontName);
			pane = KavanaTextPane.getInstance();
		});
	}

	/** Sets the text, selects [from, to) (nothing when equal) and clears the right pane. */
	static void type(String text, int from, int to) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			pane.setPlainText(text);
			pane.setSelection(from, to);
			// Emptied so result finds only the text area of the next click, and the no-selection
			// test can expect zero components.
			LayeredPaneRight.getInstance().removeAll();
		});
	}

	static void click(String command) throws Exception {
		SwingUtilities.invokeAndWait(() -> find(bar, AbstractButton.class, command).doClick());
	}

	static <T extends Component> T find(Component c, Class<T> type, String command) {
		// Matches on getActionCommand rather than the label; with a null command the first
		// component of the type is returned.
		if (type.isInstance(c) && (command == null || command.equals(((AbstractButton) c).getActionCommand())))
			return type.cast(c);
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				T found = find(child, type, command);
				if (found != null)
					return found;
			}
		return null;
	}

	static JLabel status() {
		// The first JLabel found depth-first in the status bar is read as its message.
		return find(KavanaStatusBar.getInstance(), JLabel.class, null);
	}

	static String result() {
		return find(LayeredPaneRight.getInstance(), JTextArea.class, null).getText();
	}

	@ParameterizedTest
	@CsvSource({
		"ದೇವ, ಆಲಯ, ದೇವಾಲಯ, ಸವರ್ಣದೀರ್ಘ ಸಂಧಿ",
		"ಸೂರ್ಯ, ಉದಯ, ಸೂರ್ಯೋದಯ, ಗುಣ ಸಂಧಿ",
		"ಏಕ, ಏಕ, ಏಕೈಕ, ವೃದ್ಧಿ ಸಂಧಿ",
		"ಇತಿ, ಆದಿ, ಇತ್ಯಾದಿ, ಯಣ್ ಸಂಧಿ",
		"ವಿದ್ಯಾ, ಆಲಯ, ವಿದ್ಯಾಲಯ, ಸವರ್ಣದೀರ್ಘ ಸಂಧಿ",
		"ಮನು, ಅಂತರ, ಮನ್ವಂತರ, ಯಣ್ ಸಂಧಿ",
		"ಮನೆ, ಅನ್ನು, ಮನೆಯನ್ನು, ಯಕಾರಾಗಮ ಸಂಧಿ",
		"ಗುರು, ಅನ್ನು, ಗುರುವನ್ನು, ವಕಾರಾಗಮ ಸಂಧಿ",
		"ಊರು, ಅಲ್ಲಿ, ಊರಲ್ಲಿ, ಲೋಪ ಸಂಧಿ",
		"ಮಳೆ, ಕಾಲ, ಮಳೆಗಾಲ, ಆದೇಶ ಸಂಧಿ"})
	void sandhiJoinsAndVistaraSplitsBack(String first, String second, String joined, String name) throws Exception {
		// For "ದೇವ" and "ಆಲಯ" the text is "ಇದು ದೇವ ಆಲಯ."; from 4 skips "ಇದು " (four chars) and
		// length - 1 leaves out the full stop, so only the two words are selected.
		String text = "ಇದು " + first + " " + second + ".";
		type(text, 4, text.length() - 1);
		click("ಸಂಧಿ");
		assertEquals("ಇದು " + joined + ".", pane.getPlainText());
		assertEquals(name, status().getText());
		// Splitting gives back both words, joined by " + ", and shows the same sandhi name.
		click("ವಿಸ್ತಾರ");
		assertEquals("ಇದು " + first + " + " + second + ".", pane.getPlainText());
		assertEquals(name, status().getText());
	}

	@Test
	void tatsamaAndTadbhavaSwapBothWays() throws Exception {
		// from equal to to, so there is no selection.
		type("ಪಕ್ಷಿಯ ಮುಖ, ಪಕ್ಷಿ ಮತ್ತು ಆಕಾಶ", 0, 0);
		SwingUtilities.invokeAndWait(() -> {
			try {
				// The menu's action is called directly, not through the bar.
				new KavanaAramba().tatsamaTadbhava();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// With no selection every word with a pair changes; an inflected form does not.
		assertEquals("ಪಕ್ಷಿಯ ಮೊಗ, ಹಕ್ಕಿ ಮತ್ತು ಆಗಸ", pane.getPlainText());
		assertEquals("ತದ್ಭವ ರೂಪಕ್ಕೆ ಬದಲಾದ ಪದಗಳು: 3", status().getText());
		// 0 to 17 covers "ಪಕ್ಷಿಯ ಮೊಗ, ಹಕ್ಕಿ", so the bar click turns those two words back while
		// "ಆಗಸ", outside the selection, stays.
		SwingUtilities.invokeAndWait(() -> pane.setSelection(0, 17));
		click("ತತ್ಸಮ ತದ್ಭವ");
		assertEquals("ಪಕ್ಷಿಯ ಮುಖ, ಪಕ್ಷಿ ಮತ್ತು ಆಗಸ", pane.getPlainText());
	}

	@Test
	void verbNounCaseAndSentenceAreAnalysed() throws Exception {
		type("ಮಾಡುತ್ತಾನೆ", 0, 10);
		click("ಕ್ರಿಯಾಪದ");
		// Each result line is a field name, two tabs, ": " and a value, in a fixed order.
		assertEquals("ಕ್ರಿಯಾಪದ\t\t: ಮಾಡುತ್ತಾನೆ\nಧಾತು\t\t: ಮಾಡು\nಕಾಲ\t\t: ವರ್ತಮಾನ ಕಾಲ\nಪುರುಷ\t\t: ಪ್ರಥಮ ಪುರುಷ\n"
				+ "ವಚನ\t\t: ಏಕವಚನ\nಲಿಂಗ\t\t: ಪುಲ್ಲಿಂಗ\nಪ್ರತ್ಯಯ\t\t: ಉತ್ತ + ಆನೆ\n", result());
		type("ಹೋದನು", 0, 5);
		click("ಕ್ರಿಯಾಪದ");
		assertEquals("ಕ್ರಿಯಾಪದ\t\t: ಹೋದನು\nಧಾತು\t\t: ಹೋಗು\nಕಾಲ\t\t: ಭೂತ ಕಾಲ\nಪುರುಷ\t\t: ಪ್ರಥಮ ಪುರುಷ\n"
				+ "ವಚನ\t\t: ಏಕವಚನ\nಲಿಂಗ\t\t: ಪುಲ್ಲಿಂಗ\nಪ್ರತ್ಯಯ\t\t: ದ + ಅನು\n", result());

		type("ಮನೆಯನ್ನು", 0, 8);
		click("ನಾಮಪದ");
		assertEquals("ನಾಮಪದ\t\t: ಮನೆಯನ್ನು\nಮೂಲ\t\t: ಮನೆ\nವಿಭಕ್ತಿ\t\t: ದ್ವಿತೀಯಾ\nಪ್ರತ್ಯಯ\t\t: ಅನ್ನು\n"
				+ "ಕಾರಕಾರ್ಥ\t\t: ಕರ್ಮ\nವಚನ\t\t: ಏಕವಚನ\nಲಿಂಗ\t\t: ನಪುಂಸಕಲಿಂಗ\n", result());

		type("ರಾಮನಿಗೆ", 0, 7);
		click("ವಿಭಕ್ತಿ");
		// The case button lists its fields in a different order from the noun button.
		assertEquals("ನಾಮಪದ\t\t: ರಾಮನಿಗೆ\nವಿಭಕ್ತಿ\t\t: ಚತುರ್ಥೀ\nಪ್ರತ್ಯಯ\t\t: ಇಗೆ\nಕಾರಕಾರ್ಥ\t\t: ಸಂಪ್ರದಾನ\nಮೂಲ\t\t: ರಾಮ\n",
				result());

		String vakya = "ಅವಳು ಊರಲ್ಲಿ ಹಾಲನ್ನು ಕುಡಿಯುತ್ತಾಳೆ.";
		type(vakya, 0, vakya.length());
		click("ವಾಕ್ಯ");
		// Sentence analysis gives one line per word, with a single tab after the word.
		assertEquals("ಅವಳು\t: ನಾಮಪದ, ಅವಳು + ಉ (ಪ್ರಥಮಾ ವಿಭಕ್ತಿ, ಕರ್ತೃ, ಏಕವಚನ, ಸ್ತ್ರೀಲಿಂಗ)\n"
				+ "ಊರಲ್ಲಿ\t: ನಾಮಪದ, ಊರು + ಅಲ್ಲಿ (ಸಪ್ತಮೀ ವಿಭಕ್ತಿ, ಅಧಿಕರಣ, ಏಕವಚನ, ನಪುಂಸಕಲಿಂಗ)\n"
				+ "ಹಾಲನ್ನು\t: ನಾಮಪದ, ಹಾಲು + ಅನ್ನು (ದ್ವಿತೀಯಾ ವಿಭಕ್ತಿ, ಕರ್ಮ, ಏಕವಚನ, ನಪುಂಸಕಲಿಂಗ)\n"
				+ "ಕುಡಿಯುತ್ತಾಳೆ\t: ಕ್ರಿಯಾಪದ, ಕುಡಿ + ಉತ್ತ + ಆಳೆ (ವರ್ತಮಾನ ಕಾಲ, ಪ್ರಥಮ ಪುರುಷ, ಏಕವಚನ, ಸ್ತ್ರೀಲಿಂಗ)\n", result());

		vakya = "ಹಕ್ಕಿಗಳು ಮರಗಳಲ್ಲಿ ಹಾಡಿದವು";
		type(vakya, 0, vakya.length());
		click("ರೂಪನಿಷ್ಪತ್ತಿ");
		assertEquals("ಹಕ್ಕಿಗಳು\t: ನಾಮಪದ, ಹಕ್ಕಿ + ಉ (ಪ್ರಥಮಾ ವಿಭಕ್ತಿ, ಕರ್ತೃ, ಬಹುವಚನ, ನಪುಂಸಕಲಿಂಗ)\n"
				+ "ಮರಗಳಲ್ಲಿ\t: ನಾಮಪದ, ಮರ + ಅಲ್ಲಿ (ಸಪ್ತಮೀ ವಿಭಕ್ತಿ, ಅಧಿಕರಣ, ಬಹುವಚನ, ನಪುಂಸಕಲಿಂಗ)\n"
				+ "ಹಾಡಿದವು\t: ಕ್ರಿಯಾಪದ, ಹಾಡು + ಇದ + ಅವು (ಭೂತ ಕಾಲ, ಪ್ರಥಮ ಪುರುಷ, ಬಹುವಚನ, ನಪುಂಸಕಲಿಂಗ)\n", result());
	}

	@ParameterizedTest
	@CsvSource({
		"ಕ್ರಿಯಾಪದ, ಕ್ರಿಯಾಪದವನ್ನು ಆಯ್ಕೆ ಮಾಡಿ ಮುಂದುವರೆಸಿ., false",
		"ನಾಮಪದ, ನಾಮಪದವನ್ನು ಆಯ್ಕೆ ಮಾಡಿ ಮುಂದುವರೆಸಿ., false",
		"ವಿಭಕ್ತಿ, ನಾಮಪದವನ್ನು ಆಯ್ಕೆ ಮಾಡಿ ಮುಂದುವರೆಸಿ., false",
		"ವಾಕ್ಯ, ವಾಕ್ಯವನ್ನು ಆಯ್ಕೆ ಮಾಡಿ ಮುಂದುವರೆಸಿ., false",
		"ರೂಪನಿಷ್ಪತ್ತಿ, ವಾಕ್ಯವನ್ನು ಆಯ್ಕೆ ಮಾಡಿ ಮುಂದುವರೆಸಿ., true",
		"ಸಂಧಿ, ಪದಗಳನ್ನು ಆಯ್ಕೆ ಮಾಡಿ ಮುಂದುವರೆಸಿ., false",
		"ವಿಸ್ತಾರ, ಪದವನ್ನು ಆಯ್ಕೆ ಮಾಡಿ ಮುಂದುವರೆಸಿ., false"})
	void noSelectionPromptsOnTheStatusBar(String command, String prompt, boolean red) throws Exception {
		// Caret at offset 3 with an empty selection.
		type("ರಾಮನು ಮನೆಗೆ ಬಂದನು", 3, 3);
		click(command);
		assertEquals(prompt, status().getText());
		// Of these prompts only the one from ರೂಪನಿಷ್ಪತ್ತಿ is shown in red.
		assertEquals(red, Color.RED.equals(status().getForeground()));
		// Nothing is added to the right pane and the text is left unchanged.
		assertEquals(0, LayeredPaneRight.getInstance().getComponentCount());
		assertEquals("ರಾಮನು ಮನೆಗೆ ಬಂದನು", pane.getPlainText());
	}
}
