/*
 * Builds a Swing formatting toolbar for the shared KavanaTextPane: seven style buttons in the
 * second grid row and editable font-family and size combo boxes in the first row. Every control
 * looks at where the caret is. In the header or footer it rebuilds that region's StyleInfo through
 * the applyToHeaderFooter helper, and in the body it calls the pane's selection-or-caret methods.
 * A caret listener copies the caret's family and size back into the combos, and the shared
 * updatingFromCaret flag stops those updates from being written back as style edits. Afterwards
 * each handler gives keyboard focus back to the text pane, except when a body reset has nothing
 * selected.
 */
package gui.toolBars;

import commons.Custom;
import commons.FontSettings;
import commons.UiFonts;

import gui.KavanaTextPane;

import norriro.LanguageManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.font.TextAttribute;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Text bar with font buttons and font selector
 * 
 *
 */
public class ToolBarFORMAT extends JPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * The shared editor instance. It is fetched once in the constructor, and every listener below
	 * reads and edits it.
	 */
	KavanaTextPane textpane;
	
	/**
	 * Family passed to the constructor. It sets the button glyph faces and the font combo's first
	 * selection.
	 */
	String currentFont;
	
	/**
	 * Point size for the button glyphs and for the custom font that is added to the family list.
	 */
	int fontSize = FontSettings.defaultFontSize;

	/**
	 * Family names shown in the font combo, in list order, ahead of the custom font entry.
	 */
	private String[] fonts;

	private JToolBar formattingToolBar;
	
	private JButton btnItalic;
	private JButton btnBold;
	private JButton btnUnderline;
	private JButton btnStrikethrough;
	private JButton btnSubScript;
	private JButton btnSuperScript;
	private JButton btnReset;
	
	private  final char btn_char_reset = '\u27F3';
	

	public ToolBarFORMAT(String defaultFont) {
		currentFont = defaultFont;
		textpane = KavanaTextPane.getInstance();

		// The panel's name and the toolbar title use the same string.
		setName("ಸ್ವರೂಪ");
		setOpaque(true);

		// Leave legacy fonts out of the family list.
		ToolbarFactory.setSkipLegacyFonts(true);
		fonts = ToolbarFactory.availableFontFamilies();

		
		formattingToolBar = new JToolBar("ಸ್ವರೂಪ");
		formattingToolBar.setFloatable(false);
		formattingToolBar.setRollover(true);
		formattingToolBar.setOpaque(false);
		formattingToolBar.setBorderPainted(false);
		// Grid layout: row 0 holds the font combo (columns 0 to 5) and the size combo (column 6).
		// Row 1 holds subscript, superscript, bold, italic, underline, strikethrough and reset in
		// columns 0 to 6, which differs from the order the buttons are built in.
		formattingToolBar.setLayout(new GridBagLayout());

		// While the caret is in the header or footer, formatting edits that
		// region's own style; rhs maps the current region style to the next one.
		Consumer<UnaryOperator<KavanaTextPane.StyleInfo>> applyToHeaderFooter =
			rhs -> {
				// The header check runs once. Any other header-or-footer state is treated as
				// footer, so callers must invoke this helper only after isEditingHeaderOrFooter is
				// true.
				boolean header = textpane.isEditingHeader();
				KavanaTextPane.StyleInfo current =
					header ? textpane.getHeaderStyle() : textpane.getFooterStyle();
				// StyleInfo is rebuilt whole from its ten fields. Each button's operator copies
				// nine of them unchanged and flips or replaces one.
				KavanaTextPane.StyleInfo updated = rhs.apply(current);
				if (header) {
					textpane.setHeaderStyle(updated);
				} else {
					textpane.setFooterStyle(updated);
				}
			};

		btnBold = new JButton("ದ"); //$NON-NLS-1$
		// The point size is scaled by 96/72, points to pixels at 96 DPI. For example, 12 becomes
		// (int)16.0 = 16. The cast truncates, so 11 gives 14.67 and then 14.
		btnBold.setFont(new Font(defaultFont, Font.BOLD, (int)(fontSize*96.0/72))); //$NON-NLS-1$
		btnBold.setToolTipText("ದಪ್ಪ ಅಕ್ಷರ");
		btnBold.setPreferredSize(new Dimension(30, 30));
		btnBold.setHorizontalAlignment(SwingConstants.CENTER);
		btnBold.setVerticalAlignment(SwingConstants.CENTER);
		// In the header or footer this flips the bold flag of that region's whole style. In the
		// body the pane toggles bold on the selection, or at the caret when nothing is selected.
		btnBold.addActionListener(e -> {
			if (textpane.isEditingHeaderOrFooter()) {
				applyToHeaderFooter.accept(s -> new KavanaTextPane.StyleInfo(
					!s.bold, s.italic, s.underline, s.strikethrough,
					s.superscript, s.subscript, s.color, s.highlight,
					s.fontFamily, s.fontSize));
			} else {
			textpane.toggleBoldOnSelectionOrCaret();
			}
			// Clicking a button takes focus away from the editor. Returning it here lets typing
			// continue at the caret.
			textpane.requestFocusInWindow();
		});
		GridBagConstraints gbc_btnBold = new GridBagConstraints();
		gbc_btnBold.fill = GridBagConstraints.BOTH;
		// The negative bottom inset of -2 lets each button reach 2 pixels past its cell, which
		// tightens the row against the panel edge.
		gbc_btnBold.insets = new Insets(5, 0, -2, 5);
		gbc_btnBold.gridx = 2;
		gbc_btnBold.gridy = 1;
		formattingToolBar.add(btnBold, gbc_btnBold);

		btnItalic = new JButton("ಓ"); //$NON-NLS-1$
		btnItalic.setToolTipText("ಓರೆ ಅಕ್ಷರ");
		btnItalic.setFont(new Font(defaultFont, Font.ITALIC, (int)(fontSize*96.0/72))); //$NON-NLS-1$
		btnItalic.setPreferredSize(new Dimension(30, 30));
		btnItalic.setHorizontalAlignment(SwingConstants.CENTER);
		btnItalic.setVerticalAlignment(SwingConstants.CENTER);
		btnItalic.addActionListener(e ->
		{
			if (textpane.isEditingHeaderOrFooter()) {
				applyToHeaderFooter.accept(s -> new KavanaTextPane.StyleInfo(
					s.bold, !s.italic, s.underline, s.strikethrough,
					s.superscript, s.subscript, s.color, s.highlight,
					s.fontFamily, s.fontSize));
			} else {
			textpane.toggleItalicOnSelectionOrCaret();
			}
			textpane.requestFocusInWindow();
		});
		GridBagConstraints gbc_btnItalic = new GridBagConstraints();
		gbc_btnItalic.fill = GridBagConstraints.BOTH;
		gbc_btnItalic.insets = new Insets(5, 0, -2, 5);
		gbc_btnItalic.gridx = 3;
		gbc_btnItalic.gridy = 1;
		formattingToolBar.add(btnItalic, gbc_btnItalic);

		 btnUnderline = new JButton("ಗೆ"); //$NON-NLS-1$
		 btnUnderline.setFont(new Font(defaultFont, Font.PLAIN, (int)(fontSize*96.0/72))); //$NON-NLS-1$
		 btnUnderline.setToolTipText("ಗೆರೆ ಅಕ್ಷರ");
		 btnUnderline.setPreferredSize(new Dimension(30, 30));
		 btnUnderline.setHorizontalAlignment(SwingConstants.CENTER);
		 btnUnderline.setVerticalAlignment(SwingConstants.CENTER);
		 Font fontul = btnUnderline.getFont();
		 // Create a map to store attributes
		@SuppressWarnings("unchecked")
		Map<TextAttribute, Object> attributes = (Map<TextAttribute, Object>) fontul.getAttributes();
		// Add the underline attribute
		attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
		// Set the font with the new attributes
		btnUnderline.setFont(fontul.deriveFont(attributes));
		btnUnderline.addActionListener(e ->
		{
			if (textpane.isEditingHeaderOrFooter()) {
				applyToHeaderFooter.accept(s -> new KavanaTextPane.StyleInfo(
					s.bold, s.italic, !s.underline, s.strikethrough,
					s.superscript, s.subscript, s.color, s.highlight,
					s.fontFamily, s.fontSize));
			} else {
			textpane.toggleUnderlineOnSelectionOrCaret();
			}
			textpane.requestFocusInWindow();
		});
		GridBagConstraints gbc_btnUnderLine = new GridBagConstraints();
		gbc_btnUnderLine.fill = GridBagConstraints.BOTH;
		gbc_btnUnderLine.insets = new Insets(5, 0, -2, 5);
		gbc_btnUnderLine.gridx = 4;
		gbc_btnUnderLine.gridy = 1;
		formattingToolBar.add(btnUnderline, gbc_btnUnderLine);

		 btnStrikethrough = new JButton("ಒ"); //$NON-NLS-1$
		 btnStrikethrough.setFont(new Font(defaultFont, Font.PLAIN, (int)(fontSize*96.0/72))); //$NON-NLS-1$
		 btnStrikethrough.setToolTipText("ಒಡೆ");
		 btnStrikethrough.setPreferredSize(new Dimension(30, 30));
		 btnStrikethrough.setHorizontalAlignment(SwingConstants.CENTER);
		 btnStrikethrough.setVerticalAlignment(SwingConstants.CENTER);
		 // fontul is reused. It now holds the strikethrough button's plain font, not the
		 // underlined one from above.
		 fontul = btnStrikethrough.getFont();
		// Create a map to store attributes
		@SuppressWarnings("unchecked")
		Map<TextAttribute, Object> strikeAttributes = (Map<TextAttribute, Object>) fontul.getAttributes();
		// Add the strikethrough attribute
		strikeAttributes.put(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
		// Set the font with the new attributes
		btnStrikethrough.setFont(fontul.deriveFont(strikeAttributes));
		btnStrikethrough.addActionListener(e ->
		{
			if (textpane.isEditingHeaderOrFooter()) {
				applyToHeaderFooter.accept(s -> new KavanaTextPane.StyleInfo(
					s.bold, s.italic, s.underline, !s.strikethrough,
					s.superscript, s.subscript, s.color, s.highlight,
					s.fontFamily, s.fontSize));
			} else {
			textpane.toggleStrikethroughOnSelectionOrCaret();
			}
			textpane.requestFocusInWindow();
		});
		GridBagConstraints gbc_btnStrikeThr = new GridBagConstraints();
		gbc_btnStrikeThr.fill = GridBagConstraints.BOTH;
		gbc_btnStrikeThr.insets = new Insets(5, 0, -2, 5);
		gbc_btnStrikeThr.gridx = 5;
		gbc_btnStrikeThr.gridy = 1;
		formattingToolBar.add(btnStrikethrough, gbc_btnStrikeThr);
		
		// Using HTML for sub-script and super-script buttons
		btnSubScript = new JButton("<HTML><div style='white-space:nowrap;'>X<sub>2</sub></HTML>"); //$NON-NLS-1$
        btnSubScript.setFont(new Font(defaultFont, Font.PLAIN, (int)(fontSize*96.0/72))); //$NON-NLS-1$
        btnSubScript.setToolTipText("ಅಧೋಲಿಪಿ");
        btnSubScript.setPreferredSize(new Dimension(30, 30));
        btnSubScript.setHorizontalAlignment(SwingConstants.CENTER);
        btnSubScript.setVerticalAlignment(SwingConstants.CENTER);
        btnSubScript.addActionListener(e -> {
            // Sub-script and super-script apply to the body only, not to a
            // header or footer.
            if (!textpane.isEditingHeaderOrFooter()) {
                textpane.toggleSubscriptOnSelectionOrCaret();
            }
            textpane.requestFocusInWindow();
        });
        GridBagConstraints gbc_btnSubScript = new GridBagConstraints();
		gbc_btnSubScript.fill = GridBagConstraints.BOTH;
		gbc_btnSubScript.insets = new Insets(5, 0, -2, 5);
		gbc_btnSubScript.gridx = 0;
		gbc_btnSubScript.gridy = 1;
		formattingToolBar.add(btnSubScript, gbc_btnSubScript);

        btnSuperScript = new JButton("<HTML><div style='white-space:nowrap;'>X<sup>2</sup></HTML>"); //$NON-NLS-1$
        btnSuperScript.setFont(new Font(defaultFont, Font.PLAIN, (int)(fontSize*96.0/72))); //$NON-NLS-1$
        btnSuperScript.setToolTipText("ಊರ್ಧ್ವಲಿಪಿ");
        btnSuperScript.setPreferredSize(new Dimension(30, 30));
        btnSuperScript.setHorizontalAlignment(SwingConstants.CENTER);
        btnSuperScript.setVerticalAlignment(SwingConstants.CENTER);
        btnSuperScript.addActionListener(e -> {
            if (!textpane.isEditingHeaderOrFooter()) {
                textpane.toggleSuperscriptOnSelectionOrCaret();
            }
            textpane.requestFocusInWindow();
        });
        GridBagConstraints gbc_btnSupScript = new GridBagConstraints();
		gbc_btnSupScript.fill = GridBagConstraints.BOTH;
		gbc_btnSupScript.insets = new Insets(5, 0, -2, 5);
		gbc_btnSupScript.gridx = 1;
		gbc_btnSupScript.gridy = 1;
		formattingToolBar.add(btnSuperScript, gbc_btnSupScript);
		
		

		// Adding translation register for the button labels
		LanguageManager.register(btnBold, "button.Format.bold");
		LanguageManager.register(btnItalic, "button.Format.italic");
		LanguageManager.register(btnUnderline, "button.Format.underline");
		LanguageManager.register(btnStrikethrough, "button.Format.strikethrough");
		
		
		

		btnReset = new JButton(Character.toString(btn_char_reset)); //$NON-NLS-1$
		// The reset glyph uses a fixed family instead of defaultFont, and the size is 4 points
		// larger. With fontSize 12 that is (12+4)*96/72 = 21 pixels.
		btnReset.setFont(new Font("DejaVu Sans", Font.PLAIN, (int)((fontSize+4)*96.0/72))); //$NON-NLS-1$
		btnReset.setToolTipText("ಮರಳುವಿಕೆ");
		btnReset.setPreferredSize(new Dimension(30, 30));
		btnReset.setHorizontalAlignment(SwingConstants.CENTER);
		btnReset.setVerticalAlignment(SwingConstants.CENTER);
		btnReset.addActionListener(e ->
		{
			if (textpane.isEditingHeaderOrFooter()) {
				// Reset the region's own formatting back to the plain default.
				applyToHeaderFooter.accept(s -> new KavanaTextPane.StyleInfo(
					false, false, false, false, false, false,
					Color.BLACK, null,
					FontSettings.defaultFontName, 12));
			} else {
			int selectionStart = textpane.getSelectionStartOffset();
			int selectionEnd = textpane.getSelectionEndOffset();
			// With an empty selection in the body, the handler returns before clearing anything.
			// Focus is not requested back in this case either.
			if (selectionStart==selectionEnd) {            
			     return;
			}
			textpane.clearFormattingOnSelectionOrCaret();
			}
			textpane.requestFocusInWindow();
		});
		GridBagConstraints gbc_btnReset = new GridBagConstraints();
		gbc_btnReset.fill = GridBagConstraints.BOTH;
		gbc_btnReset.insets = new Insets(5, 0, -2, 5);
		gbc_btnReset.gridx = 6;
		gbc_btnReset.gridy = 1;
		formattingToolBar.add(btnReset, gbc_btnReset);

		// Setting Font and size menus to fixed size to accommodate long font name
		// Guard flag: programmatic font/size widget updates (caret sync) must not
		// trigger the style-writing listeners below.
		final boolean[] updatingFromCaret = new boolean[] { false };

		// Editable, so a family that is not in the list can still be shown.
		JComboBox<String> cmbFonts = new JComboBox<>();
		cmbFonts.setPreferredSize(new Dimension(200, 25));
		// When the combo is editable, setSelectedItem accepts a family that is not among the
		// items, such as a caret style whose family was filtered out of the list.
		cmbFonts.setEditable(true);
		cmbFonts.setMaximumRowCount(20);
		// Typing in the combo completes inline to the first family that starts
		// with the typed text.
		enableAutoComplete(cmbFonts, () -> updatingFromCaret[0]);
		GridBagConstraints gbc_cmbFonts = new GridBagConstraints();
		gbc_cmbFonts.anchor = GridBagConstraints.NORTH;
		gbc_cmbFonts.fill = GridBagConstraints.HORIZONTAL;
		gbc_cmbFonts.insets = new Insets(0, 0, 0, 5);
		gbc_cmbFonts.gridx = 0;
		gbc_cmbFonts.gridy = 0;
		gbc_cmbFonts.gridwidth = 6;
		formattingToolBar.add(cmbFonts, gbc_cmbFonts);
		for (String font : fonts) {
			cmbFonts.addItem(font);			
		}
		// Add the custom font at the end of the picker.
		cmbFonts.addItem(Custom.get_customFont(fontSize).getFontName());
		// The selection is set before any listener is attached, so it changes no text.
		cmbFonts.setSelectedItem(currentFont);
		cmbFonts.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index,
					boolean isSelected, boolean cellHasFocus) {
				JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected,
						cellHasFocus);
				if (value instanceof String) {
					// Each list entry is drawn in a face chosen by nameFont, so names in scripts
					// the menu face lacks still show.
					label.setFont(nameFont((String) value, list.getFont(), KavanaTextPane.getInstance()));
				}
				return label;
			}
		});
		cmbFonts.addItemListener(e -> {
			if ((e.getStateChange() == ItemEvent.SELECTED) && (e.getItem() instanceof String)) {
				// Show the selected name in a face that can render it.
				Component field = cmbFonts.getEditor().getEditorComponent();
				String selected = (String) e.getItem();
				field.setFont(nameFont(selected, cmbFonts.getFont(), KavanaTextPane.getInstance()));
				return;
			}
		});
        cmbFonts.addActionListener(e ->
		{
			// Action events fired by the caret sync's setSelectedItem calls stop here, so
			// mirroring the caret style never writes it back onto the selection.
			if (updatingFromCaret[0]) return;
			// In an editable combo this can be raw typed text, and it is passed on even if no such
			// family exists in the list.
			String family = (String) cmbFonts.getSelectedItem();
			if (textpane.isEditingHeaderOrFooter()) {
				applyToHeaderFooter.accept(s -> new KavanaTextPane.StyleInfo(
					s.bold, s.italic, s.underline, s.strikethrough,
					s.superscript, s.subscript, s.color, s.highlight,
					family, s.fontSize));
			} else {
			textpane.setFontFamilyOnSelectionOrCaret(family);
			}
			textpane.requestFocusInWindow();			
		});
		// Fixed point sizes in ascending order. The combo is not editable, so other sizes cannot
		// be typed.
		JComboBox<Integer> cmbSize = new JComboBox<>();
		cmbSize.addItem(6);
		cmbSize.addItem(7);
		cmbSize.addItem(8);
		cmbSize.addItem(9);
		cmbSize.addItem(10);
		cmbSize.addItem(11);
		cmbSize.addItem(12);
		cmbSize.addItem(14);
		cmbSize.addItem(16);
		cmbSize.addItem(18);
		cmbSize.addItem(20);
		cmbSize.addItem(22);
		cmbSize.addItem(28);
		cmbSize.addItem(36);
		// Default size follows the Font Settings default text size.
		cmbSize.setSelectedItem(FontSettings.defaultTextFontSize);
		GridBagConstraints gbc_cmbSize = new GridBagConstraints();
		gbc_cmbSize.anchor = GridBagConstraints.NORTH;
		gbc_cmbSize.fill = GridBagConstraints.HORIZONTAL;
		gbc_cmbSize.insets = new Insets(0, 0, 0, 5);
		gbc_cmbSize.gridx = 6;
		gbc_cmbSize.gridy = 0;
		gbc_cmbSize.gridwidth = 1;
		formattingToolBar.add(cmbSize, gbc_cmbSize);
        cmbSize.addActionListener(e ->
		{
			if (updatingFromCaret[0]) return;
			try {
				// The selected item is converted through its text. A null selection becomes
				// "null", fails to parse, and is skipped by the catch, while focus still returns.
				int size = Integer.parseInt(String.valueOf(cmbSize.getSelectedItem()).trim());
				if (textpane.isEditingHeaderOrFooter()) {
					applyToHeaderFooter.accept(s -> new KavanaTextPane.StyleInfo(
						s.bold, s.italic, s.underline, s.strikethrough,
						s.superscript, s.subscript, s.color, s.highlight,
						s.fontFamily, size));
				} else {
				textpane.setFontSizeOnSelectionOrCaret(size);
				}
			} catch (NumberFormatException ex) {
				// ignore invalid input
			}
			textpane.requestFocusInWindow();			
		});

		// Mirror the style at the caret in the Font/Size boxes as the caret moves.
		Runnable syncFontControlsToCaret = () -> {
			// style.fontFamily must not be null, because equals is called on it directly.
			KavanaTextPane.StyleInfo style = textpane.getStyleAtCaret();
			// The flag is raised before any setSelectedItem call and cleared in finally, so a
			// failure cannot leave the action listeners disabled.
			updatingFromCaret[0] = true;
			try {
				if (!style.fontFamily.equals(cmbFonts.getSelectedItem())) {
					cmbFonts.setSelectedItem(style.fontFamily);
				}
				String sizeText = String.valueOf(style.fontSize);
				// Sizes are compared as text. A caret size of 13, which is not in the list, leaves
				// the selection unchanged, because the combo is not editable.
				if (!sizeText.equals(String.valueOf(cmbSize.getSelectedItem()))) {
					cmbSize.setSelectedItem(Integer.parseInt(sizeText));
				}
			} finally {
				updatingFromCaret[0] = false;
			}
		};
		// One run at construction makes the combos match the caret before the first move. After
		// that, every caret move triggers a run.
		syncFontControlsToCaret.run();
		textpane.addCaretPositionListener((dot, mark) -> syncFontControlsToCaret.run());

		add(formattingToolBar);
	}

	/**
	 * Face for naming a font family inside a menu: the family's own face when
	 * it covers the name, else the menu's face when it does, else the editor's
	 * fallback face when it does, else SansSerif when it does, else the menu's
	 * face unchanged. Coverage is checked with {@link UiFonts#coversText}.
	 */
	public static Font nameFont(String familyName, Font menuFont, KavanaTextPane editor) {
		// Every candidate font uses the menu font's size, so a replaced face keeps the row height
		// unchanged.
		int size = menuFont.getSize();
		Font own = new Font(familyName, Font.PLAIN, size);
		// Coverage is tested against the family name itself. A family whose name is written in a
		// script its own glyphs lack falls through to the next candidate.
		if (UiFonts.coversText(own, familyName)) {
			return own;
		}
		if (UiFonts.coversText(menuFont, familyName)) {
			return menuFont;
		}
		// A null editor, or an editor without a fallback family, skips this step and goes straight
		// to SansSerif.
		String fb = (editor == null) ? null : editor.getFallbackFontFamily();
		if (fb != null) {
			Font f = new Font(fb, Font.PLAIN, size);
			if (UiFonts.coversText(f, familyName)) {
				return f;
			}
		}
		Font sans = new Font(Font.SANS_SERIF, Font.PLAIN, size);
		return UiFonts.coversText(sans, familyName) ? sans : menuFont;
	}

	/**
	 * Make an editable combo complete typed text inline: after an insertion the
	 * editor text is extended to the first list entry that starts with it
	 * (case-insensitive), with the completed part selected. The completion runs
	 * on {@code invokeLater}, and is skipped while {@code suppressWhile} is true.
	 */
	private static void enableAutoComplete(JComboBox<String> comboBox, BooleanSupplier suppressWhile) {
		// setEditable must be true before the editor component is cast to JTextField. The cast
		// depends on the default editor that Swing installs.
		comboBox.setEditable(true);
		final JTextField editorField =
			(JTextField) comboBox.getEditor().getEditorComponent();
		editorField.getDocument().addDocumentListener(new DocumentListener() {
			// This flag is true while complete() calls setText. The insertion event that setText
			// fires then schedules no second completion.
			private boolean completing = false;

			@Override
			public void insertUpdate(DocumentEvent e) { scheduleCompletion(); }

			@Override
			public void removeUpdate(DocumentEvent e) { /* removal never completes */ }

			@Override
			public void changedUpdate(DocumentEvent e) { /* attribute-only, ignore */ }

			private void scheduleCompletion() {
				if (completing || suppressWhile.getAsBoolean()) return;
				// Completion is deferred because a Swing document must not be changed from inside
				// its own listener notification. It runs after the typed insert has finished.
				SwingUtilities.invokeLater(this::complete);
			}

			private void complete() {
				// The suppress check runs again because the caret sync may have started between
				// scheduling and running.
				if (suppressWhile.getAsBoolean()) return;
				String typed = editorField.getText();
				if (typed.isEmpty()) return;
				ComboBoxModel<String> model = comboBox.getModel();
				String match = null;
				// The scan uses model order, so the earliest prefix match wins. Typed "ar" matches
				// the first family starting with "Ar", "AR" or "ar".
				for (int i = 0; i < model.getSize(); i++) {
					String candidate = model.getElementAt(i);
					if (candidate != null
						&& candidate.regionMatches(true, 0, typed, 0, typed.length())) {
						match = candidate;
						break;
					}
				}
				// An exact match stops the loop. Otherwise the cycle of completing, then receiving
				// the insertion event from setText, would never settle.
				if ((match == null) || match.equals(typed)) return;
				completing = true;
				try {
					// The whole text is replaced with the candidate, so the typed prefix takes the
					// list entry's letter case.
					editorField.setText(match);
					// Only the added tail stays selected. With "ar" completed to "Arial", offsets
					// 2 to 5 ("ial") are selected, and the next keystroke replaces them.
					editorField.setSelectionStart(typed.length());
					editorField.setSelectionEnd(match.length());
				} finally {
					completing = false;
				}
			}
		});
	}
}
