package Edit;

import java.util.ArrayList;
import java.util.List;

import gui.KavanaTextPane;

/**
 * Find and replace over the text pane. It keeps no state: a search starts at the end of the
 * selection (or at the caret) and goes on from the start of the document when it reaches the end.
 * An empty search text does nothing.
 */
public class FindReplace {

	/** Selects the next match and scrolls it into view; without a match nothing changes. */
	public void find(KavanaTextPane textPane, String findText) {
		int at = next(textPane, findText);
		if (at >= 0) textPane.setSelection(at, at + findText.length());
	}

	/**
	 * Replaces the selected match, or else the next one, and leaves the caret after the new text,
	 * so the next click replaces the match after it.
	 */
	public void replace(KavanaTextPane textPane, String findText, String replaceText) {
		int at = !findText.isEmpty() && findText.equals(textPane.getSelectedText())
				? textPane.getSelectionStartOffset() : next(textPane, findText);
		if (at < 0) return;
		textPane.replaceText(at, at + findText.length(), replaceText);
		textPane.setCaretOffset(at + replaceText.length());
	}

	/** Replaces every match, left to right; the pane is edited from the last one back. */
	public void replaceAll(KavanaTextPane textPane, String findText, String replaceText) {
		if (findText.isEmpty()) return;
		String text = textPane.getPlainText();
		List<Integer> matches = new ArrayList<>();
		for (int at = text.indexOf(findText); at >= 0; at = text.indexOf(findText, at + findText.length())) {
			matches.add(at);
		}
		for (int i = matches.size() - 1; i >= 0; i--) {
			textPane.replaceText(matches.get(i), matches.get(i) + findText.length(), replaceText);
		}
	}

	/** The offset of the next match after the selection or caret, wrapping once; -1 if none. */
	private int next(KavanaTextPane textPane, String findText) {
		if (findText.isEmpty()) return -1;
		String text = textPane.getPlainText();
		int at = text.indexOf(findText, textPane.getSelectionEndOffset());
		return at >= 0 ? at : text.indexOf(findText);
	}
}
