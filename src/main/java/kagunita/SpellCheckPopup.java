package kagunita;

import gui.KavanaTextPane;

import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Right-click on a word Marker_Kaagunita marked offers aspell's suggestions; the one chosen
 * replaces the word and the document is checked again. Other right-clicks get the pane's own
 * menu. The hook is installed once, however often this is created.
 */
public class SpellCheckPopup {

	private static boolean installed;

	public SpellCheckPopup() {
		if (installed) {
			return;
		}
		installed = true;
		KavanaTextPane.getInstance().setContextMenuInterceptor(this::offerSuggestions);
	}

	private boolean offerSuggestions(MouseEvent e, int wordStart, int wordEnd, String word) {
		KavanaTextPane textPane = KavanaTextPane.getInstance();
		if (!Marker_Kaagunita.MARK.equals(textPane.getSearchHighlightColorAt(wordStart, wordEnd))) {
			return false;
		}
		List<String> suggestions;
		try {
			suggestions = Marker_Kaagunita.suggestions(word);
		} catch (IOException | InterruptedException ex) {
			ex.printStackTrace();
			return false;
		}
		if (suggestions.isEmpty()) {
			return false;
		}
		JPopupMenu menu = new JPopupMenu();
		for (String suggestion : suggestions) {
			JMenuItem item = new JMenuItem(suggestion);
			item.addActionListener(a -> {
				textPane.replaceText(wordStart, wordEnd, suggestion);
				new Marker_Kaagunita().underlineWord();
			});
			menu.add(item);
		}
		menu.show(e.getComponent(), e.getX(), e.getY());
		return true;
	}
}
