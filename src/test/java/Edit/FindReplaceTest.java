/*
 * Drives FindReplace against the shared KavanaTextPane singleton, which each test first fills key
 * by key from TYPED. Every pane call runs on the event thread through invokeAndWait; the tests
 * check where the selection lands, how single and bulk replacement change the plain text, and that
 * a missing or empty word changes nothing.
 */
package Edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.event.KeyEvent;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import gui.KavanaTextPane;

class FindReplaceTest {

	/**
	 * Three lines holding ಕವನ three times, at a line start, mid-line and at a line end, so finding
	 * can be followed through to the wrap.
	 */
	static final String TYPED = "ಕವನ ಒಂದು\nಎರಡು ಕವನ ಇಲ್ಲಿ\nಮೂರು ಕವನ";

	@TempDir
	static Path config;

	KavanaTextPane pane;

	@BeforeAll
	static void configDir() {
		System.setProperty("kavana.config.dir", config.toString());
	}

	/** Types the document into the pane key by key, Enter between lines, then puts the caret at 0. */
	@BeforeEach
	void type() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			pane = KavanaTextPane.getInstance();
			pane.newDocument();
			for (char c : TYPED.toCharArray()) {
				if (c == '\n') {
					pane.keyPressed(new KeyEvent(pane, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
				} else {
					pane.keyTyped(new KeyEvent(pane, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
				}
			}
			pane.setCaretOffset(0);
		});
		assertEquals(TYPED, pane.getPlainText());
	}

	void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	@Test
	void findSelectsEachMatchFromTheCaretOnAndWraps() throws Exception {
		// indexOf from 1 skips the match at offset 0 and so finds the second.
		int second = TYPED.indexOf("ಕವನ", 1), third = TYPED.lastIndexOf("ಕವನ");
		// Four finds from the caret at 0: the three matches in order, then the fourth wraps back
		// to 0.
		for (int expected : new int[] {0, second, third, 0}) {
			onEdt(() -> new FindReplace().find(pane, "ಕವನ"));
			assertEquals(expected, pane.getSelectionStartOffset());
			assertEquals("ಕವನ", pane.getSelectedText());
		}
		// After the caret is moved, the next find starts from the caret rather than from the last
		// selection.
		onEdt(() -> pane.setCaretOffset(TYPED.indexOf("ಎರಡು")));
		onEdt(() -> new FindReplace().find(pane, "ಕವನ"));
		assertEquals(second, pane.getSelectionStartOffset());
	}

	@Test
	void replaceChangesTheCurrentMatchThenTheNextAndReplaceAllTheRest() throws Exception {
		onEdt(() -> new FindReplace().find(pane, "ಕವನ"));
		onEdt(() -> new FindReplace().replace(pane, "ಕವನ", "ಹಾಡು"));
		assertEquals("ಹಾಡು ಒಂದು\nಎರಡು ಕವನ ಇಲ್ಲಿ\nಮೂರು ಕವನ", pane.getPlainText());
		onEdt(() -> new FindReplace().replace(pane, "ಕವನ", "ಪದ್ಯ"));
		assertEquals("ಹಾಡು ಒಂದು\nಎರಡು ಪದ್ಯ ಇಲ್ಲಿ\nಮೂರು ಕವನ", pane.getPlainText());
		// ಹಾಡು is turned back first, so the following replaceAll finds two ಕವನ, first and last,
		// while ಪದ್ಯ in the middle stays.
		onEdt(() -> new FindReplace().replaceAll(pane, "ಹಾಡು", "ಕವನ"));
		onEdt(() -> new FindReplace().replaceAll(pane, "ಕವನ", "ಗೀತೆ"));
		assertEquals("ಗೀತೆ ಒಂದು\nಎರಡು ಪದ್ಯ ಇಲ್ಲಿ\nಮೂರು ಗೀತೆ", pane.getPlainText());
		// An empty replacement deletes the word and keeps the space before it.
		onEdt(() -> new FindReplace().replaceAll(pane, "ಇಲ್ಲಿ", ""));
		assertEquals("ಗೀತೆ ಒಂದು\nಎರಡು ಪದ್ಯ \nಮೂರು ಗೀತೆ", pane.getPlainText());
	}

	@Test
	void anAbsentOrEmptyWordLeavesTheTextAndCaretAlone() throws Exception {
		onEdt(() -> pane.setCaretOffset(5));
		// Both a word not in the text and the empty word must leave caret 5 with no selection
		// after find, replace and replaceAll.
		for (String absent : new String[] {"ನಾಲ್ಕು", ""}) {
			onEdt(() -> {
				new FindReplace().find(pane, absent);
				new FindReplace().replace(pane, absent, "X");
				new FindReplace().replaceAll(pane, absent, "X");
			});
			assertEquals(TYPED, pane.getPlainText());
			assertFalse(pane.hasSelection());
			assertEquals(5, pane.getCaretOffset());
		}
	}
}
