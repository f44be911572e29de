package gui.toolBars;

import commons.FontSettings;

import gui.KavanaTextPane;
import gui.ShapePanel;

import norriro.LanguageManager;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;

/**
 * Notes and breaks bar of the home tab. Row 0 holds the notes (footnote, chapter note, table
 * note, caption, cross-reference, comment) and the formatting-marks switch; row 1 the breaks
 * (page, section, column, blank page, their removal, and columns). The shape panel sits at the
 * end. Every button acts on the shared KavanaTextPane.
 */
public class ToolBarNOTESnBREAKS extends JPanel {
	private static final long serialVersionUID = 1L;

	KavanaTextPane textpane;

	String currentFont;

	int fontSize = FontSettings.defaultFontSize;

	/** The scroll pane the text pane scrolls in; the bar's dialogs open over it. */
	private JScrollPane scrollPane;

	private JToolBar notesToolBar;

	private Font buttonFont;

	public ToolBarNOTESnBREAKS(String defaultFont, JScrollPane scrollPane, ShapePanel shapePanel) {
		currentFont = defaultFont;
		this.scrollPane = scrollPane;
		textpane = KavanaTextPane.getInstance();

		setName("ಟಿಪ್ಪಣಿ ವಿರಾಮ");
		setOpaque(true);

		notesToolBar = new JToolBar("ಟಿಪ್ಪಣಿ ವಿರಾಮ");
		notesToolBar.setFloatable(false);
		notesToolBar.setRollover(true);
		notesToolBar.setOpaque(false);
		notesToolBar.setBorderPainted(false);
		// Five rows, so the bar fits beside the other home-tab bars in a 1600 px window: the notes
		// in rows 0 and 1, the breaks in rows 2 to 4, and the shape panel after the last break.
		notesToolBar.setLayout(new GridBagLayout());

		// Points to pixels at 96 DPI, as on the other home-tab bars: 12 pt gives 16 px.
		buttonFont = new Font(defaultFont, Font.PLAIN, (int) (fontSize * 96.0 / 72));

		addButton("ಅಡಿಟಿಪ್ಪಣಿ", "ಅಡಿಟಿಪ್ಪಣಿ ಸೇರಿಸು", "button.NotesBreaks.footnote", 1, 0,
				() -> textpane.insertFootnoteAtCaretAndEdit());
		addButton("ಅಧ್ಯಾಯ ಟಿಪ್ಪಣಿ", "ಅಧ್ಯಾಯದ ಕೊನೆಯ ಟಿಪ್ಪಣಿ", "button.NotesBreaks.chapterNote", 0, 0,
				() -> textpane.insertChapterNoteAtCaret());
		// Only while a table cell is being edited; elsewhere the pane does nothing.
		addButton("ಕೋಷ್ಟಕ ಟಿಪ್ಪಣಿ", "ಕೋಷ್ಟಕದ ಕೆಳಗಿನ ಟಿಪ್ಪಣಿ", "button.NotesBreaks.tableNote", 0, 1,
				() -> textpane.insertTableNoteAtCellCaret());
		// For the image or table at the caret: a figure caption goes below, a table caption above.
		addButton("ಅಡಿಬರಹ", "ಚಿತ್ರ/ಕೋಷ್ಟಕ ಶೀರ್ಷಿಕೆ", "button.NotesBreaks.caption", 2, 0,
				() -> textpane.insertOrFocusCaptionAfter(textpane.getCaretPosition()[0]));
		addButton("ಅಡ್ಡ ಉಲ್ಲೇಖ", "ಶೀರ್ಷಿಕೆಗೆ ಉಲ್ಲೇಖ", "button.NotesBreaks.crossReference", 1, 1,
				this::insertCrossReference);
		addButton("ಟಿಪ್ಪಣಿ", "ಆಯ್ದ ಪಠ್ಯಕ್ಕೆ ಟಿಪ್ಪಣಿ", "button.NotesBreaks.comment", 2, 1, this::addComment);
		addButton("¶", "ರಚನಾ ಚಿಹ್ನೆಗಳು", "button.NotesBreaks.formattingMarks", 3, 0,
				() -> textpane.toggleFormattingMarks());

		addButton("ಪುಟ ವಿರಾಮ", "ಪುಟ ವಿರಾಮ", "button.NotesBreaks.pageBreak", 1, 2,
				() -> textpane.insertPageBreakAtCaret());
		addButton("ವಿಭಾಗ ವಿರಾಮ", "ವಿಭಾಗ ವಿರಾಮ", "button.NotesBreaks.sectionBreak", 0, 2,
				() -> textpane.insertSectionBreakAtCaret());
		addButton("ಕಂಬ ವಿರಾಮ", "ಕಂಬ ಸಾಲಿನ ವಿರಾಮ", "button.NotesBreaks.columnBreak", 2, 2,
				() -> textpane.insertColumnBreakAtCaret());

		// A blank page, upright or in landscape, picked from a menu below the button.
		JPopupMenu blankPageMenu = new JPopupMenu();
		JMenuItem portrait = new JMenuItem("ಉದ್ದ");
		portrait.addActionListener(e -> {
			textpane.insertBlankPageAtCaret(false);
			textpane.requestFocusInWindow();
		});
		JMenuItem landscape = new JMenuItem("ಅಡ್ಡ");
		landscape.addActionListener(e -> {
			textpane.insertBlankPageAtCaret(true);
			textpane.requestFocusInWindow();
		});
		blankPageMenu.add(portrait);
		blankPageMenu.add(landscape);
		LanguageManager.register(portrait, "menu.NotesBreaks.blankPortrait");
		LanguageManager.register(landscape, "menu.NotesBreaks.blankLandscape");
		JButton btnBlankPage = addButton("ಖಾಲಿ ಪುಟ", "ಖಾಲಿ ಪುಟ ಸೇರಿಸು", "button.NotesBreaks.blankPage", 1, 3, null);
		btnBlankPage.addActionListener(e -> blankPageMenu.show(btnBlankPage, 0, btnBlankPage.getHeight()));

		// Each removes the next break at or after the caret.
		addButton("ಪುಟ ವಿರಾಮ ತೆಗೆ", "ಮುಂದಿನ ಪುಟ ವಿರಾಮ ತೆಗೆ", "button.NotesBreaks.deletePageBreak", 0, 3,
				() -> textpane.deletePageBreakNearCaret());
		addButton("ವಿಭಾಗ ವಿರಾಮ ತೆಗೆ", "ಮುಂದಿನ ವಿಭಾಗ ವಿರಾಮ ತೆಗೆ", "button.NotesBreaks.deleteSectionBreak", 0, 4,
				() -> textpane.deleteSectionBreakNearCaret());
		addButton("ಕಂಬಗಳು", "ಆಯ್ದ ಪರಿಚ್ಛೇದಗಳ ಕಂಬ ಸಾಲುಗಳು", "button.NotesBreaks.columns", 2, 3, this::setColumns);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(5, 5, 0, 5);
		gbc.gridx = 1;
		gbc.gridy = 4;
		gbc.gridwidth = 3;
		notesToolBar.add(shapePanel, gbc);

		add(notesToolBar);
	}

	/**
	 * Adds a button at (gridx, gridy), registered under key for its label. A null action leaves
	 * the listener to the caller; otherwise focus goes back to the pane after it runs.
	 */
	private JButton addButton(String text, String toolTip, String key, int gridx, int gridy, Runnable action) {
		JButton button = new JButton(text);
		button.setFont(buttonFont);
		button.setToolTipText(toolTip);
		button.setMargin(new Insets(0, 3, 0, 3));
		if (action != null) {
			button.addActionListener(e -> {
				action.run();
				textpane.requestFocusInWindow();
			});
		}
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(5, 0, -2, 5);
		gbc.gridx = gridx;
		gbc.gridy = gridy;
		notesToolBar.add(button, gbc);
		LanguageManager.register(button, key);
		return button;
	}

	/** Offers the headings and captions that can be referred to, then inserts the chosen one. */
	private void insertCrossReference() {
		List<KavanaTextPane.CrossRefTarget> targets = textpane.getCrossReferenceTargets();
		if (targets.isEmpty()) {
			JOptionPane.showMessageDialog(scrollPane, textpane.getLabels().relinkNoTargets());
			return;
		}
		JList<KavanaTextPane.CrossRefTarget> list = new JList<>(targets.toArray(new KavanaTextPane.CrossRefTarget[0]));
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setSelectedIndex(0);
		int r = JOptionPane.showConfirmDialog(scrollPane, new JScrollPane(list), "ಅಡ್ಡ ಉಲ್ಲೇಖ",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		if (r == JOptionPane.OK_OPTION && list.getSelectedValue() != null) {
			textpane.insertCrossReferenceAtCaret(list.getSelectedValue().paragraphId);
		}
	}

	/** Asks for the comment on the selected text; without a selection there is nothing to hang it on. */
	private void addComment() {
		if (!textpane.hasSelection()) {
			return;
		}
		String text = JOptionPane.showInputDialog(scrollPane, textpane.getLabels().addCommentBalloonTitle());
		if (text != null) {
			textpane.addCommentOnSelection(text);
		}
	}

	/** Asks for 1 to 6 columns for the selected paragraphs, or the caret's paragraph. */
	private void setColumns() {
		JSpinner columns = new JSpinner(new SpinnerNumberModel(textpane.getColumnCountAtCaret(), 1, 6, 1));
		int r = JOptionPane.showConfirmDialog(scrollPane, columns, "ಕಂಬ ಸಾಲುಗಳು",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		if (r == JOptionPane.OK_OPTION) {
			textpane.setColumnCountForSelection((Integer) columns.getValue());
		}
	}
}
