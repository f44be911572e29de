/*
 * Runs the spell-check flow on the singleton pane: the F7 step (a SpellCheckPopup, then
 * underlining) done twice, a right-click on a marked word to take its first suggestion, and the F3
 * step that clears the marks. Marks are read as search-highlight colours over character ranges and
 * compared to Marker_Kaagunita.MARK.
 */
package kagunita;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gui.KavanaFrame;
import gui.KavanaTextPane;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** F7, a right-click on a marked word, and F3, as the ವ್ಯಾಕರಣ menu runs them. */
class SpellCheckPopupTest {

	@TempDir
	static Path dir;

	@Test
	void unknownWordsAreMarkedCorrectedAndCleared() throws Exception {
		// Set inside the test, before the pane and frame singletons are first obtained here.
		System.setProperty("kavana.config.dir", dir.toString());
		String text = "ನಾನು ಕನ್ನಡದ ಪುಸ್ತ್ಕ ತಂದು ಮನಗೆ ಹೋಗುತ್ತೇನೆ";
		KavanaTextPane pane = KavanaTextPane.getInstance();
		SwingUtilities.invokeAndWait(() -> {
			KavanaFrame.getInstance().setVisible(true);
			pane.setPlainText(text);
			// The menu's F7: the popup, then the marks; a second F7 does the same again.
			for (int i = 0; i < 2; i++) {
				new SpellCheckPopup();
				new Marker_Kaagunita().underlineWord();
			}
		});
		int misspelt = text.indexOf("ಪುಸ್ತ್ಕ");
		int mane = text.indexOf("ಮನಗೆ");
		// "ಪುಸ್ತ್ಕ" is seven chars and "ಮನಗೆ" four, so each range covers the whole word.
		assertEquals(Marker_Kaagunita.MARK, pane.getSearchHighlightColorAt(misspelt, misspelt + 7));
		assertEquals(Marker_Kaagunita.MARK, pane.getSearchHighlightColorAt(mane, mane + 4));
		for (String known : new String[]{"ನಾನು", "ಕನ್ನಡದ", "ತಂದು", "ಹೋಗುತ್ತೇನೆ"})
			assertNull(pane.getSearchHighlightColorAt(text.indexOf(known), text.indexOf(known) + known.length()), known);

		List<JMenuItem> offered = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			// Two chars into the marked word, so the caret lands inside it.
			rightClickAt(pane, misspelt + 2);
			MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
			// Once the popup shows, it is the first element of the selected menu path, and its
			// sub-elements are the suggestions.
			for (MenuElement item : ((JPopupMenu) path[0]).getSubElements())
				offered.add((JMenuItem) item);
		});
		assertEquals("ಪುಸ್ತಕ", offered.get(0).getText());
		SwingUtilities.invokeAndWait(() -> offered.get(0).doClick());
		// The document is checked again: the other word keeps its mark at its new place.
		assertEquals("ನಾನು ಕನ್ನಡದ ಪುಸ್ತಕ ತಂದು ಮನಗೆ ಹೋಗುತ್ತೇನೆ", pane.getPlainText());
		assertNull(pane.getSearchHighlightColorAt(misspelt, misspelt + 6));
		// The correction "ಪುಸ್ತಕ" is six chars, one fewer than the word it replaced, so "ಮನಗೆ" now
		// starts one char earlier.
		assertEquals(Marker_Kaagunita.MARK, pane.getSearchHighlightColorAt(mane - 1, mane + 3));

		// F3
		SwingUtilities.invokeAndWait(() -> new Marker_Kaagunita().removeUnderLines());
		assertNull(pane.getSearchHighlightColorAt(0, text.length()));
		assertEquals("ನಾನು ಕನ್ನಡದ ಪುಸ್ತಕ ತಂದು ಮನಗೆ ಹೋಗುತ್ತೇನೆ", pane.getPlainText());
	}

	/** Finds, with left clicks along the first line, a point whose caret lands at the offset, and right-clicks there. */
	static void rightClickAt(KavanaTextPane pane, int offset) {
		// Scans every 4th row and every 2nd column; a left press and release moves the caret, and
		// the first point where the caret equals offset gets a right press flagged as the popup
		// trigger.
		for (int y = 0; y < pane.getHeight(); y += 4)
			for (int x = 0; x < pane.getWidth(); x += 2) {
				mouse(pane, MouseEvent.MOUSE_PRESSED, x, y, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1, false);
				mouse(pane, MouseEvent.MOUSE_RELEASED, x, y, 0, MouseEvent.BUTTON1, false);
				if (pane.getCaretOffset() == offset) {
					mouse(pane, MouseEvent.MOUSE_PRESSED, x, y, InputEvent.BUTTON3_DOWN_MASK, MouseEvent.BUTTON3, true);
					return;
				}
			}
		throw new AssertionError("no point for offset " + offset);
	}

	static void mouse(KavanaTextPane pane, int id, int x, int y, int modifiers, int button, boolean popup) {
		pane.dispatchEvent(new MouseEvent(pane, id, System.currentTimeMillis(), modifiers, x, y, 1, popup, button));
	}
}
