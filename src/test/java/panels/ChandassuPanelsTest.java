/*
 * Opens each ಛಂದಸ್ಸು panel in the shared right-hand pane, drives its controls on the Swing event
 * thread and checks the text it shows; the last test drives the two toolbars against the shared
 * text pane instead. edt runs each test body through invokeAndWait, open puts the panel alone in
 * the pane, find and click walk the component tree depth-first, and close clicks the panel's X and
 * expects the pane to be empty again. The config directory property is set once, before any test,
 * to a JUnit temporary folder.
 */
package panels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import commons.FontSettings;

import gui.KavanaTextPane;
import gui.LayeredPaneRight;
import gui.toolBars.ToolBarALANKARA;
import gui.toolBars.ToolBarCHANDASSU;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The ಛಂದಸ್ಸು panels, opened in the right-hand pane as the toolbar opens them. */
class ChandassuPanelsTest {

	@TempDir
	static Path config;

	@BeforeAll
	static void setUp() {
		System.setProperty("kavana.config.dir", config.toString());
	}

	/**
	 * Runs the task on the event thread and waits for it; the result crosses back to the test
	 * thread through the AtomicReference, and a checked exception from the task comes back wrapped
	 * in IllegalStateException.
	 */
	static <T> T edt(Callable<T> task) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(task.call());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		return result.get();
	}

	/** Puts the panel alone in the right pane and lays it out. */
	static <T extends Container> T open(T panel) {
		LayeredPaneRight pane = LayeredPaneRight.getInstance();
		// Clearing the pane first makes the panel its only child, which close relies on when it
		// expects zero components after X.
		pane.removeAll();
		// A fixed size gives doLayout real bounds to lay the panel out in.
		pane.setSize(400, 700);
		pane.add(panel);
		pane.doLayout();
		return panel;
	}

	/**
	 * Returns the first match in depth-first order, or null. A non-null text is compared with the
	 * button text through a cast to AbstractButton, so it may only be given when type is a button
	 * type; with null text the first component of that type wins.
	 */
	@SuppressWarnings("unchecked")
	static <T extends Component> T find(Container c, Class<T> type, String text) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText()))) {
				return (T) child;
			}
			if (child instanceof Container) {
				T found = find((Container) child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Clicks the button with this action command. */
	static void click(Container c, String command) {
		// Searches depth-first for a button whose action command equals command and clicks it;
		// when none matches nothing is clicked.
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton && command.equals(((AbstractButton) child).getActionCommand())) {
				((AbstractButton) child).doClick();
				return;
			} else if (child instanceof Container) {
				click((Container) child, command);
			}
		}
	}

	static void close(Container panel) {
		// The panel must have a button labelled X, and once it is clicked the right pane must hold
		// no component.
		find(panel, AbstractButton.class, "X").doClick();
		assertEquals(0, LayeredPaneRight.getInstance().getComponentCount());
	}

	@Test
	void meruCountsPatternsByGurus() throws Exception {
		String meru = edt(() -> {
			PanelMeruPrastara panel = open(new PanelMeruPrastara());
			find(panel, JSpinner.class, null).setValue(4);
			find(panel, AbstractButton.class, "ಲೆಕ್ಕ").doClick();
			String text = find(panel, JTextArea.class, null).getText();
			close(panel);
			return text;
		});
		// With four aksharas the row holds the binomial counts 1 4 6 4 1, so 6 patterns have 2
		// gurus, and all rows add up to 16 = 2^4.
		assertTrue(meru.contains("4: 1 4 6 4 1\n"), meru);
		assertTrue(meru.contains("2 ಗುರು: 6\n"), meru);
		assertTrue(meru.endsWith("ಒಟ್ಟು: 16"), meru);
	}

	@Test
	void hosaVrittaReadsGanasOrMarks() throws Exception {
		String[] vritta = edt(() -> {
			PanelHosaVrittagalu panel = open(new PanelHosaVrittagalu());
			JTextField field = find(panel, JTextField.class, null);
			JTextArea area = find(panel, JTextArea.class, null);
			AbstractButton rachisu = find(panel, AbstractButton.class, "ರಚಿಸು");
			// The eight gana names of ಉತ್ಪಲಮಾಲೆ give 20 aksharas; with 2 matras a guru and 1 a
			// laghu, 28 matras means 8 gurus and 12 laghus, and 1048576 is 2^20, the count of all
			// patterns of that length.
			field.setText("ಭ ರ ನ ಭ ಭ ರ ಲ ಗ");
			rachisu.doClick();
			String khyata = area.getText();
			// Marks instead of names: the space is ignored, as the expected ಲಘು-ಗುರು: U—U— shows,
			// giving ಜ then ಗ, 1+2+1+2 = 6 matras, and 16 = 2^4 for four aksharas.
			field.setText("U—U —");
			rachisu.doClick();
			String hosa = area.getText();
			// Text that is neither gana names nor marks gets a message instead of an analysis.
			field.setText("abc");
			rachisu.doClick();
			String tappu = area.getText();
			close(panel);
			return new String[] {khyata, hosa, tappu};
		});
		assertTrue(vritta[0].contains("ಅಕ್ಷರ: 20, ಮಾತ್ರೆ: 28\nಉದ್ದಿಷ್ಟ: 355799 / 1048576\nಖ್ಯಾತ ವೃತ್ತ: ಉತ್ಪಲಮಾಲೆ"), vritta[0]);
		assertEquals("ಲಘು-ಗುರು: U—U—\nಗಣ: ಜ ಗ\nಅಕ್ಷರ: 4, ಮಾತ್ರೆ: 6\nಉದ್ದಿಷ್ಟ: 6 / 16\nಹೊಸ ವೃತ್ತ", vritta[1]);
		assertTrue(vritta[2].startsWith("ಗಣಗಳನ್ನು"), vritta[2]);
	}

	@Test
	void swarachitaChecksTheComposedRuleAgainstTheLines() throws Exception {
		String phalita = edt(() -> {
			// Three non-empty lines with a blank one between: the first ends in a short ಲ, the
			// second has a short ಲೆ at the sixth akshara, and the third is a single word.
			KavanaTextPane.getInstance().setPlainText("ಮಾಮರ ಕೋಗಿಲೇ ನಡುವೆ ಹಾಡುತ ಬಾನಲಿ ತೇಲುವಾಗಲ\n\nಮಾಮರ ಕೋಗಿಲೆ ನಡುವೆ ಹಾಡುತ ಬಾನಲಿ ತೇಲುವಾಗಲೇ\nಮಾಮರ");
			SwarachitaChandassu panel = open(new SwarachitaChandassu());
			// Each gana button appends its name to the rule field, as the assertion below checks.
			for (String gana : new String[] {"ಭ", "ರ", "ನ", "ಭ", "ಭ", "ರ", "ಲ", "ಗ"}) {
				find(panel, AbstractButton.class, gana).doClick();
			}
			assertEquals("ಭರನಭಭರಲಗ", find(panel, JTextField.class, null).getText());
			find(panel, AbstractButton.class, "ಪರೀಕ್ಷೆ").doClick();
			String text = find(panel, JTextArea.class, null).getText();
			close(panel);
			return text;
		});
		assertEquals("1. —UU—U—UUU—UU—UU—U—UU ✓\n2. —UU—UUUUU—UU—UU—U—U— ✗ ಅಕ್ಷರ 6\n3. —UU ✗ 3 ಅಕ್ಷರ, ನಿಯಮ 20\n"
				+ "1 / 3 ಸಾಲು ನಿಯಮಕ್ಕೆ ಸರಿ", phalita);
	}

	@Test
	void uddhistaPratyayaShowsTheRangeOfTheChosenMetre() throws Exception {
		String shown = edt(() -> {
			PanelUddhistaPratyaya panel = open(new PanelUddhistaPratyaya());
			// Selecting index 1 fills the fields at once, with no button click.
			find(panel, JComboBox.class, null).setSelectedIndex(1);
			String fields = "";
			// Only the panel's direct children are read, in the order the panel holds them.
			for (Component c : panel.getComponents()) {
				fields += c instanceof JTextField ? ((JTextField) c).getText() + " " : "";
			}
			return fields;
		});
		// ಅಕ್ಷರಗಳು, ಕನಿಷ್ಠ, ಗರಿಷ್ಠ
		assertEquals("4 1 16 ", shown);
	}

	@Test
	void toolbarsRunTheAnalysesAndOpenThePanels() throws Exception {
		// Buttons are found by their action commands, so these strings must match the ones the
		// toolbars set.
		String utpala = "ಮಾಮರ ಕೋಗಿಲೇ ನಡುವೆ ಹಾಡುತ ಬಾನಲಿ ತೇಲುವಾಗಲೇ";
		KavanaTextPane textPane = KavanaTextPane.getInstance();
		String[] texts = edt(() -> {
			textPane.setPlainText(utpala);
			ToolBarCHANDASSU chandassu = new ToolBarCHANDASSU(FontSettings.defaultFontName);
			ToolBarALANKARA alankara = new ToolBarALANKARA(FontSettings.defaultFontName);
			click(chandassu, "ಪ್ರಸ್ತಾರ");
			click(alankara, "ಅಲಂಕಾರ");
			// The ಅಲಂಕಾರ line ends up above the ಛಂದಸ್ಸು line although it is added second, as the
			// expected text shows.
			String analysed = textPane.getPlainText();
			// Cleaning comes before the mark is placed, so the mark lands after the bare verse.
			click(chandassu, "ಸ್ವಚ್ಛ");
			String cleaned = textPane.getPlainText();
			textPane.setCaretOffset(utpala.length());
			find(chandassu, AbstractButton.class, "\ue005").doClick();
			String svarita = textPane.getPlainText();
			click(chandassu, "ಸ್ವರಚನೆ");
			// After each panel-opening click, component 0 of the right pane is expected to be the
			// panel that click opened.
			String swarachane = LayeredPaneRight.getInstance().getComponent(0).getClass().getSimpleName();
			click(chandassu, "ಮೇರು ಪ್ರಸ್ತಾರ");
			String meru = LayeredPaneRight.getInstance().getComponent(0).getClass().getSimpleName();
			return new String[] {analysed, cleaned, swarachane, meru, svarita};
		});
		assertEquals(utpala + "\n⟦ ಅನುಪ್ರಾಸ: ಲ (4) ⟧\n⟦ —UU —U— UUU —UU —UU —U— U — | ಭ ರ ನ ಭ ಭ ರ ಲ ಗ | 20 ಅಕ್ಷರ, 28 ಮಾತ್ರೆ | ಉತ್ಪಲಮಾಲೆ ⟧",
				texts[0]);
		assertEquals(utpala, texts[1]);
		assertEquals("SwarachitaChandassu", texts[2]);
		assertEquals("PanelMeruPrastara", texts[3]);
		// The svarita button puts its mark at the caret, with no space before it.
		assertEquals(utpala + "\ue005", texts[4]);
	}
}
