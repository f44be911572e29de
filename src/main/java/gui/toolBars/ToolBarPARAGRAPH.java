/*
 * Builds a two-part formatting panel for the shared KavanaTextPane: a grid on top for list type,
 * list level, undo/redo and zoom, and a grid below for heading level, alignment, text color and
 * highlight color. Each control forwards its action to the text pane and then hands keyboard focus
 * back to it. Color and alignment actions go to the header or footer style while one of those is
 * being edited, and to the body selection or caret otherwise. Three caret listeners read the
 * pane's state back into the controls, and a shared flag stops the heading box from re-applying a
 * style during that read-back. Two static dialog helpers edit page size and margins in
 * millimetres.
 */
package gui.toolBars;

import commons.FontSettings;

import gui.KavanaTextPane;

import norriro.LanguageManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;

/**
 * A BorderLayout panel whose controls keep no formatting state of their own; every value is read
 * from or written to the text pane.
 */
public class ToolBarPARAGRAPH extends JPanel {
	private static final long serialVersionUID = 1L;
	/**
	 * Taken from KavanaTextPane.getInstance() in the constructor, so every listener below acts on
	 * that one editor instance.
	 */
	KavanaTextPane textpane;
	String currentFont;
	
	int fontSize = FontSettings.defaultFontSize;
	/**
	 * Both toolbars use GridBagLayout instead of JToolBar's default layout, so each control is
	 * placed by an explicit grid cell below.
	 */
	private JToolBar paragraphToolBar,  indentToolBar;
	/**
	 * Construction order matters: the toolbars are made first, then the controls, then each sync
	 * runnable is run once and registered as a caret listener, so the controls match the caret
	 * before the caret first moves.
	 */
	public ToolBarPARAGRAPH(String DefaultFont) {
		
		currentFont = DefaultFont;
		textpane = KavanaTextPane.getInstance();
		setName("ಸ್ವರೂಪ");
		setOpaque(true);
		setLayout(new BorderLayout());
		// UIManager.put changes look-and-feel defaults for the whole process, so these button
		// labels apply to every JOptionPane shown afterwards, including the two dialogs at the end
		// of this class.
		UIManager.put("OptionPane.yesButtonText", "ಸಂಗ್ರಹ");
		UIManager.put("OptionPane.okButtonText", "ಸಂಗ್ರಹ");
		UIManager.put("OptionPane.noButtonText", "ಬೇಡ");
		UIManager.put("OptionPane.cancelButtonText", "ರದ್ದು");
		
		indentToolBar = new JToolBar("ಜರುಗು");
		indentToolBar.setFloatable(false);
		indentToolBar.setRollover(true);
		indentToolBar.setOpaque(false);
		indentToolBar.setBorderPainted(false);
		indentToolBar.setLayout(new GridBagLayout());
		
		paragraphToolBar = new JToolBar("ಪರಿಚ್ಛೇದ");
		paragraphToolBar.setFloatable(false);
		paragraphToolBar.setRollover(true);
		paragraphToolBar.setOpaque(false);
		paragraphToolBar.setBorderPainted(false);
		paragraphToolBar.setLayout(new GridBagLayout());
		
		// Shared helper that routes character formatting to the header or footer
		// style while one of them is being edited.
		Consumer<UnaryOperator<KavanaTextPane.StyleInfo>> applyToHeaderFooter = mutator -> {
			boolean header = textpane.isEditingHeader();
			KavanaTextPane.StyleInfo current = header ? textpane.getHeaderStyle() : textpane.getFooterStyle();
			KavanaTextPane.StyleInfo updated = mutator.apply(current);
			if (header) {
				textpane.setHeaderStyle(updated);
			} else {
				textpane.setFooterStyle(updated);
			}
		};
		
		// Guards the toolbar controls from firing listeners while they are being
		// synced to the caret position (so a programmatic update never re-applies a style).
		boolean[] updatingFromCaret = new boolean[1];
		
		JButton color = new JButton("ಬ");
		color.setToolTipText("ಅಕ್ಷರಗಳ ಬಣ್ಣ");
		JPopupMenu colorMenu = new JPopupMenu();

		// colorNames, colorTags and colorSwatches are parallel arrays of 16 entries matched by
		// index; the loop is bounded by colorSwatches.length, so a color added to only one array
		// either goes unused or overruns the others.
		String[] colorNames  = { "Black", "DarkGray", "Gray", "White", "Red", "Orange", "Yellow", "Green", "Cyan", "Blue", "Purple", "Pink", "Brown", "DarkRed", "DarkGreen", "DarkBlue" };
		String[] colorTags = { "menu.color.Black", "menu.color.DarkGray", "menu.color.Gray", "menu.color.White", "menu.color.Red", "menu.color.Orange", "menu.color.Yellow", "menu.color.Green", "menu.color.Cyan", "menu.color.Blue", "menu.color.Purple", "menu.color.Pink", "menu.color.Brown", "menu.color.DarkRed", "menu.color.DarkGreen", "menu.color.DarkBlue" };
		// The English names are given to LanguageManager under the "array.color." prefix before
		// the menu items are built from them.
		LanguageManager.register(colorNames, "array.color.");
		
		Color[] colorSwatches = {
			Color.BLACK, Color.DARK_GRAY, Color.GRAY, Color.WHITE,
			new Color(220, 40, 40), new Color(255, 140, 0), new Color(230, 200, 20),
			new Color(50, 160, 60), new Color(0, 200, 200), new Color(40, 100, 220),
			new Color(140, 60, 200), new Color(230, 120, 170), new Color(140, 90, 50),
			new Color(140, 20, 20), new Color(20, 100, 30), new Color(20, 50, 140)
		};
		for (int i = 0; i < colorSwatches.length; i++) {
			// Each pass copies its own color into a final local, so each item's listener captures
			// that item's color and not the loop index.
			final Color c = colorSwatches[i];
			JMenuItem item = new JMenuItem(colorNames[i], swatchIcon(c));
			item.addActionListener(e -> {
				if (textpane.isEditingHeaderOrFooter()) {
					// Copies every field of the current StyleInfo and replaces only the text
					// color; the ten constructor arguments must stay in this order.
					applyToHeaderFooter.accept(s -> new KavanaTextPane.StyleInfo(s.bold, s.italic, s.underline, s.strikethrough, s.superscript, s.subscript, c, s.highlight, s.fontFamily, s.fontSize));
				} else {
					textpane.setColorOnSelectionOrCaret(c);
				}
				// Clicking a menu item takes focus away from the text pane, so focus is returned
				// to let typing go on.
				textpane.requestFocusInWindow();
			});
			colorMenu.add(item);
			LanguageManager.register(item, colorTags[i]);
		}
		// "More Colors..." opens the full Swing color chooser for any custom shade.
		colorMenu.addSeparator();
		JMenuItem moreColors = new JMenuItem("ಹೆಚ್ಚಿನ ಬಣ್ನಗಳು...");
		moreColors.setFont(FontSettings.defaultFont);
		moreColors.addActionListener(e -> {
			// The chooser opens on black whatever color sits at the caret; it returns null on
			// cancel, and then nothing is applied but focus is still returned.
			Color chosen = JColorChooser.showDialog(ToolBarPARAGRAPH.this, "ಅಕ್ಷರಗಳ ಬಣ್ಣ", Color.BLACK);
			if (chosen != null) {
				if (textpane.isEditingHeaderOrFooter()) {
					applyToHeaderFooter.accept(s -> new KavanaTextPane.StyleInfo(s.bold, s.italic, s.underline, s.strikethrough, s.superscript, s.subscript, chosen, s.highlight, s.fontFamily, s.fontSize));
				} else {
					textpane.setColorOnSelectionOrCaret(chosen);
				}
			}
			textpane.requestFocusInWindow();
		});
		colorMenu.add(moreColors);
		// A click pops the color menu directly below the button.
		color.addActionListener(e -> colorMenu.show(color, 0, color.getHeight()));

		// No text is set; the button shows only the icon that syncFontControlsToCaret gives it.
		JButton highlight = new JButton();
		highlight.setToolTipText("ಗುರುತು ಬಣ್ನ");
		JPopupMenu highlightMenu = new JPopupMenu();
		String[] swatchNames  = { "ಹಳದಿ", "ಹಸಿರು", "ಹಸಿರು ನೀಲಿ (CYAN)", "ಗುಲಾಬಿ", "ಕಿತ್ತಳೆ" };
		String[] swatchNameTags = { "menu.color.Yellow", "menu.color.Green", "menu.color.Cyan", "menu.color.Pink", "menu.color.Orange" };
		// Names, tags and colors are again parallel arrays matched by index, five entries each.
		Color[] swatchColors = { new Color(255, 255, 0), new Color(140, 255, 140), new Color(0, 255, 255), new Color(255, 175, 210), new Color(255, 190, 120) };
		for (int i = 0; i < swatchColors.length; i++) {
			final Color c = swatchColors[i];
			JMenuItem item = new JMenuItem(swatchNames[i], swatchIcon(c));
			item.addActionListener(e -> {
				if (textpane.isEditingHeaderOrFooter()) {
					// Same copy as for text color, but the highlight field is replaced and the
					// text color is kept.
					applyToHeaderFooter.accept(s -> new KavanaTextPane.StyleInfo(s.bold, s.italic, s.underline, s.strikethrough, s.superscript, s.subscript, s.color, c, s.fontFamily, s.fontSize));
				} else {
					textpane.setHighlightOrCellBackground(c);
				}
				textpane.requestFocusInWindow();
			});
			highlightMenu.add(item);
			LanguageManager.register(item, swatchNameTags[i]);
		}
		// "More Colors..." mirrors the font-color chooser for the highlight picker.
		highlightMenu.addSeparator();
		JMenuItem customHighlight = new JMenuItem("ಹೆಚ್ಚಿನ ಬಣ್ನಗಳು...");
		customHighlight.addActionListener(e -> {
			// Unlike the text-color chooser, this one opens on yellow.
			Color chosen = JColorChooser.showDialog(ToolBarPARAGRAPH.this, "ಗುರುತು ಬಣ್ನಗಳು", Color.YELLOW);
			if (chosen != null) {
				if (textpane.isEditingHeaderOrFooter()) {
					applyToHeaderFooter.accept(s -> new KavanaTextPane.StyleInfo(s.bold, s.italic, s.underline, s.strikethrough, s.superscript, s.subscript, s.color, chosen, s.fontFamily, s.fontSize));
				} else {
					textpane.setHighlightOrCellBackground(chosen);
				}
			}
			textpane.requestFocusInWindow();
		});
		highlightMenu.add(customHighlight);
		// "No highlight" entry that clears any existing highlight.
		JMenuItem noHighlight = new JMenuItem("ಬಣ್ಣ ರಹಿತ");
		noHighlight.addActionListener(e -> {
			if (textpane.isEditingHeaderOrFooter()) {
				// A null highlight in StyleInfo is what the sync code below shows as the "none"
				// icon; the body path passes null too.
				applyToHeaderFooter.accept(s -> new KavanaTextPane.StyleInfo(s.bold, s.italic, s.underline, s.strikethrough, s.superscript, s.subscript, s.color, null, s.fontFamily, s.fontSize));
			} else {
				textpane.setHighlightOrCellBackground(null);
			}
			textpane.requestFocusInWindow();
		});
		highlightMenu.add(noHighlight);
		// Single click opens the menu below the button.
		highlight.addActionListener(e -> highlightMenu.show(highlight, 0, highlight.getHeight()));

		// Heading level dropdown: index 0 is normal text, 1..5 are heading levels.
		// The labels are registered for localisation under the "array.heading." prefix.
		String[] headingLabels = { "ಸಾಮಾನ್ಯ ಪಠ್ಯ", "ಶೀರ್ಷಿಕೆ 1", "ಉಪಶೀರ್ಷಿಕೆ 2", "ಉಪಶೀರ್ಷಿಕೆ 3", "ಉಪಶೀರ್ಷಿಕೆ 4", "ಉಪಶೀರ್ಷಿಕೆ 5" };
		LanguageManager.register(headingLabels, "array.heading.");
		JComboBox<String> headingBox = new JComboBox<>(headingLabels);
		// When the language changes the model is rebuilt from headingLabels; the selected index is
		// read first and set again afterwards, because a new model starts on its own first item.
		LanguageManager.addListener(() -> { int sel = headingBox.getSelectedIndex(); headingBox.setModel(new DefaultComboBoxModel<>(headingLabels)); headingBox.setSelectedIndex(sel); });
		headingBox.setFont(FontSettings.defaultFont);
		headingBox.addActionListener(e -> {
			// Ignore the selection change fired while the box is being synced
			// from the caret; only act on a genuine user choice.
			if (updatingFromCaret[0]) return;
			// The combo index is passed on unchanged as the heading level, so index 0 is normal
			// text and indexes 1 to 5 are the heading levels.
			textpane.setHeadingLevel(headingBox.getSelectedIndex());
			textpane.requestFocusInWindow();
		});

		// Sync the font controls (heading, colors) to reflect the style under
		// the caret. Listeners are muted during the sync so the controls never
		// re-apply a style to the text.
		java.lang.Runnable syncFontControlsToCaret = () -> {
			// The style is read before the flag is raised; only the heading box needs muting,
			// since the color and highlight buttons have no listeners tied to their appearance.
			KavanaTextPane.StyleInfo style = textpane.getStyleAtCaret();
			// The flag is cleared in finally, so an exception in the heading read cannot leave the
			// heading box muted for good.
			updatingFromCaret[0] = true;
			try {
				// The heading level at the caret is used directly as the combo index.
				int headingLevel = textpane.getHeadingLevelAtCaret();
				// The level at the caret is used directly as the index; for example, a caret
				// inside a level-2 heading selects index 2. The comparison skips setting an index
				// that is already selected.
				if (headingBox.getSelectedIndex() != headingLevel) headingBox.setSelectedIndex(headingLevel);
			} finally {
				updatingFromCaret[0] = false;
			}
			// Preview the caret's text color on the color button.
			color.setForeground(style.color);
			// Show the caret's highlight as a swatch, or the "none" icon when
			// there is no highlight at the caret.
			highlight.setIcon(style.highlight != null ? swatchIcon(style.highlight) : noneIcon());
		};
		// Run once now so the controls show the state at the starting caret.
		syncFontControlsToCaret.run();
		// The dot and mark values are ignored; the runnable reads everything again from the text
		// pane.
		textpane.addCaretPositionListener((dot, mark) -> syncFontControlsToCaret.run());

		// In the ButtonGroup, selecting one toggle clears the others, and left alignment starts
		// out selected.
		ButtonGroup alignGroup = new ButtonGroup();
		JToggleButton alignLeft = new JToggleButton("|←", true);
		JToggleButton alignCenter = new JToggleButton("|↔|");
		JToggleButton alignRight = new JToggleButton("→|");
		JToggleButton alignJustify = new JToggleButton("☰");
		alignLeft.setToolTipText("ಎಡ ಹೊಂದಿಕೆ");
		alignCenter.setToolTipText("ಮಧ್ಯ ಹೊಂದಿಕೆ");
		alignRight.setToolTipText("ಬಲ ಹೊಂದಿಕೆ");
		alignJustify.setToolTipText("ಸಾಲುಸಮೀಕರಣ"); 
		alignGroup.add(alignLeft); alignGroup.add(alignCenter); alignGroup.add(alignRight); alignGroup.add(alignJustify);

		// Alignment acts on whatever header/footer region is being edited
		// during h/f edit, else on the body selection/caret.
		alignLeft.addActionListener(e -> {
			if (textpane.isEditingHeaderOrFooter()) {
				if (textpane.isEditingHeader()) textpane.setHeaderAlignment(KavanaTextPane.Paragraph.Alignment.LEFT);
				else textpane.setFooterAlignment(KavanaTextPane.Paragraph.Alignment.LEFT);
			} else {
				textpane.setAlignmentOnSelectionOrCaret(KavanaTextPane.Paragraph.Alignment.LEFT);
			}
			textpane.requestFocusInWindow();
		});
		alignCenter.addActionListener(e -> {
			if (textpane.isEditingHeaderOrFooter()) {
				if (textpane.isEditingHeader()) textpane.setHeaderAlignment(KavanaTextPane.Paragraph.Alignment.CENTER);
				else textpane.setFooterAlignment(KavanaTextPane.Paragraph.Alignment.CENTER);
			} else {
				textpane.setAlignmentOnSelectionOrCaret(KavanaTextPane.Paragraph.Alignment.CENTER);
			}
			textpane.requestFocusInWindow();
		});
		alignRight.addActionListener(e -> {
			if (textpane.isEditingHeaderOrFooter()) {
				if (textpane.isEditingHeader()) textpane.setHeaderAlignment(KavanaTextPane.Paragraph.Alignment.RIGHT);
				else textpane.setFooterAlignment(KavanaTextPane.Paragraph.Alignment.RIGHT);
			} else {
				textpane.setAlignmentOnSelectionOrCaret(KavanaTextPane.Paragraph.Alignment.RIGHT);
			}
			textpane.requestFocusInWindow();
		});
		// Justify only acts on the body, never on the header/footer.
		alignJustify.addActionListener(e -> {
			if (!textpane.isEditingHeaderOrFooter()) {
				textpane.setAlignmentOnSelectionOrCaret(KavanaTextPane.Paragraph.Alignment.JUSTIFY);
			}
			textpane.requestFocusInWindow();
		});

		// Sync the alignment buttons to the caret / region being edited.
		java.lang.Runnable syncAlignmentToCaret = () -> {
			// Alignment is read from the same region the buttons write to: header, footer, or the
			// paragraph at the caret.
			KavanaTextPane.Paragraph.Alignment alignment = textpane.isEditingHeaderOrFooter()
					? (textpane.isEditingHeader() ? textpane.getHeaderAlignment() : textpane.getFooterAlignment())
					: textpane.getParagraphAtCaret().alignment;
			switch (alignment) {
				case CENTER: alignCenter.setSelected(true); break;
				case RIGHT: alignRight.setSelected(true); break;
				case JUSTIFY: alignJustify.setSelected(true); break;
				// The default branch covers LEFT and any other alignment value.
				default: alignLeft.setSelected(true); break;
			}
		};
		syncAlignmentToCaret.run();
		// This is the second of three caret listeners; each runs its own sync independently of the
		// others.
		textpane.addCaretPositionListener((dot, mark) -> syncAlignmentToCaret.run());


		// The heading box spans six columns in row 0, over the six controls placed in columns 0 to
		// 5 of row 1.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(5, 0, 0, 5);
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 6;	
		paragraphToolBar.add(headingBox, gbc);
		
		// A new constraints object for each control resets every field to its default, so no
		// setting from the previous control carries over.
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		// A negative bottom inset lets each second-row control reach two pixels past the lower
		// edge of its cell.
		gbc.insets = new Insets(5, 0, -2, 5);
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.gridwidth = 1;
		paragraphToolBar.add(alignLeft, gbc);
		
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(5, 0, -2, 5);
		gbc.gridx = 1;
		gbc.gridy = 1;
		gbc.gridwidth = 1;
		paragraphToolBar.add(alignCenter, gbc);
		
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(5, 0, -2, 5);
		gbc.gridx = 2;
		gbc.gridy = 1;
		gbc.gridwidth = 1;
		paragraphToolBar.add(alignRight, gbc);
		
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(5, 0, -2, 5);
		gbc.gridx = 3;
		gbc.gridy = 1;
		gbc.gridwidth = 1;
		paragraphToolBar.add(alignJustify, gbc);
		
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(5, 0, -2, 5);
		gbc.gridx = 4;
		gbc.gridy = 1;
		gbc.gridwidth = 1;
		paragraphToolBar.add(color, gbc);
		
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(5, 0, -2, 5);
		gbc.gridx = 5;
		gbc.gridy = 1;
		gbc.gridwidth = 1;
		paragraphToolBar.add(highlight, gbc);


		paragraphToolBar.setAlignmentX(Component.LEFT_ALIGNMENT);
		// This grid goes in CENTER and the list/undo/zoom grid is added to NORTH later, so the
		// list/undo/zoom grid sits above it.
		add(paragraphToolBar, BorderLayout.CENTER);
		
		indentToolBar.setSize(getPreferredSize());
		
		JToggleButton bulletList = new JToggleButton("•");
		bulletList.setToolTipText("Bullet List");
		// The list, indent, undo, redo and zoom buttons are all given the same 30x30 preferred
		// size.
		bulletList.setPreferredSize(new Dimension(30, 30));
		JToggleButton numberedList = new JToggleButton("1.");
		numberedList.setToolTipText("Numbered List");
		numberedList.setPreferredSize(new Dimension(30, 30));
		JButton outdent = new JButton("←"); // left arrow
		outdent.setFont(new Font("Dialog", Font.BOLD, 11));
		outdent.setToolTipText("Decrease List Level (Shift+Tab)");
		outdent.setPreferredSize(new Dimension(30, 30));
		JButton indent = new JButton("→"); // right arrow
		indent.setFont(new Font("Dialog", Font.BOLD, 11));	
		indent.setToolTipText("Increase List Level (Tab)");
		indent.setPreferredSize(new Dimension(30, 30));

		// List and level actions act on the body only; while a header or footer is edited they
		// just return focus.
		bulletList.addActionListener(e -> { if (!textpane.isEditingHeaderOrFooter()) textpane.setListTypeOnSelectionOrCaret(KavanaTextPane.Paragraph.ListType.BULLET); textpane.requestFocusInWindow(); });
		numberedList.addActionListener(e -> { if (!textpane.isEditingHeaderOrFooter()) textpane.setListTypeOnSelectionOrCaret(KavanaTextPane.Paragraph.ListType.NUMBERED); textpane.requestFocusInWindow(); });
		// The level is changed by a delta: -1 for outdent, +1 for indent.
		outdent.addActionListener(e -> { if (!textpane.isEditingHeaderOrFooter()) textpane.indentListLevelOnSelectionOrCaret(-1); textpane.requestFocusInWindow(); });
		indent.addActionListener(e -> { if (!textpane.isEditingHeaderOrFooter()) textpane.indentListLevelOnSelectionOrCaret(1); textpane.requestFocusInWindow(); });

		// Keep the list-type toggles in sync with the paragraph under the caret (body only).
		java.lang.Runnable syncListButtonsToCaret = () -> {
			// While a header or footer is edited the type is forced to NONE, which clears both
			// toggles.
			KavanaTextPane.Paragraph.ListType t = textpane.isEditingHeaderOrFooter()
					? KavanaTextPane.Paragraph.ListType.NONE : textpane.getListTypeAtCaret();
			// The two list toggles are not in a ButtonGroup, so both can be off at once, as they
			// are for NONE.
			bulletList.setSelected(t == KavanaTextPane.Paragraph.ListType.BULLET);
			numberedList.setSelected(t == KavanaTextPane.Paragraph.ListType.NUMBERED);
		};
		syncListButtonsToCaret.run();
		textpane.addCaretPositionListener((dot, mark) -> syncListButtonsToCaret.run());
		
		// Grid of the top toolbar: column 0 holds bullet (row 0) and numbered (row 1), column 1
		// indent and outdent, column 2 undo and redo, column 3 zoom out and zoom in; weightx 1
		// shares extra width equally.
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(5, 0, 0, 5);
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.weightx = 1;
		gbc.weighty = 0;
		indentToolBar.add(bulletList, gbc);
		
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(5, 0, 0, 5);
		gbc.gridx = 1;
		gbc.gridy = 1;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.weightx = 1;
		gbc.weighty = 0;
		indentToolBar.add(outdent, gbc);
		
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(5, 0, 0, 5);
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.weightx = 1;
		gbc.weighty = 0;
		indentToolBar.add(numberedList, gbc);
		
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(5, 0, 0, 5);
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.weightx = 1;
		gbc.weighty = 0;
		indentToolBar.add(indent, gbc);

		JButton btnUndo = new JButton("↶");
		btnUndo.setToolTipText("ರದ್ದು");
		btnUndo.setFont(new Font("Dialog", Font.BOLD, 14));
		btnUndo.setMargin(new Insets(0, 0, 0, 0));
		// The enabled state starts from the pane's current undo state; the listener below keeps it
		// current.
		btnUndo.setEnabled(textpane.canUndo());
		btnUndo.setPreferredSize(new Dimension(30, 30));
		btnUndo.addActionListener(e -> { textpane.undo(); textpane.requestFocusInWindow(); });

		JButton btnRedo = new JButton("↷");
		btnRedo.setToolTipText("ಮರಳು");
		btnRedo.setFont(new Font("Dialog", Font.BOLD, 14));
		btnRedo.setMargin(new Insets(0, 0, 0, 0));
		btnRedo.setEnabled(textpane.canRedo());
		btnRedo.setPreferredSize(new Dimension(30, 30));
		btnRedo.addActionListener(e -> { textpane.redo(); textpane.requestFocusInWindow(); });

		// Keep the buttons' enabled state in sync with the undo/redo stacks.
		textpane.addUndoStateListener((canUndo, canRedo) -> {
			btnUndo.setEnabled(canUndo);
			btnRedo.setEnabled(canRedo);
		});

		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(5, 0, 0, 5);
		gbc.gridx = 2;
		gbc.gridy = 0;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.weightx = 1;
		gbc.weighty = 0;
		indentToolBar.add(btnUndo, gbc);

				gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(5, 0, 0, 5);
		gbc.gridx = 2;
		gbc.gridy = 1;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.weightx = 1;
		gbc.weighty = 0;
		indentToolBar.add(btnRedo, gbc);
		
		JButton zoomOut = new JButton("-");
		zoomOut.setToolTipText("Zoom-");
		zoomOut.setFont(new Font("Dialog", Font.BOLD, 11));
		zoomOut.setMargin(new Insets(0, 0, 0, 0));
		zoomOut.setOpaque(true);
		zoomOut.setPreferredSize(new Dimension(30, 30));
		JButton zoomIn = new JButton("+");
		zoomIn.setFont(new Font("Dialog", Font.BOLD, 11));
		zoomIn.setMargin(new Insets(0, 0, 0, 0));
		zoomIn.setToolTipText("Zoom+");
		zoomIn.setOpaque(true);
		zoomIn.setPreferredSize(new Dimension(30, 30));
		
		// Zoom is left to the text pane; these buttons only call it and return focus.
		zoomOut.addActionListener(e -> {textpane.zoomOut(); textpane.requestFocusInWindow();});	
		zoomIn.addActionListener(e -> {textpane.zoomIn(); textpane.requestFocusInWindow();});
		
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(5, 0, 0, 5);
		gbc.gridx = 3;
		gbc.gridy = 0;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.weightx = 1;
		gbc.weighty = 0;
		indentToolBar.add(zoomOut, gbc);
		
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(5, 0, 0, 5);
		gbc.gridx = 3;
		gbc.gridy = 1;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.weightx = 1;
		gbc.weighty = 0;
		indentToolBar.add(zoomIn, gbc);
		
		// Added to NORTH, above the paragraph grid in CENTER.
		add(indentToolBar, BorderLayout.NORTH);
		
		// Register the color button for localisation.
		LanguageManager.register(color, "button.Paragraph.color");
	}


	/** Returns a small filled-square icon of the given color for the color menus. */
	private static Icon swatchIcon(Color c) {
		// Draws a 12x12 ARGB image filled with the color and framed in gray; drawRect(0, 0, 11,
		// 11) covers pixels 0 to 11, so the frame sits on the image's outer edge.
		int s = 12;
		BufferedImage img = new BufferedImage(s, s, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = img.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(c);
		g2.fillRect(0, 0, s, s);
		g2.setColor(Color.GRAY);
		g2.drawRect(0, 0, s - 1, s - 1);
		// Disposing releases the Graphics2D only; the image it drew into is kept by the icon.
		g2.dispose();
		return new ImageIcon(img);
	}

	/**
	 * "No color" icon: a white swatch crossed by a red diagonal.
	 */
	private static Icon noneIcon() {
		// Same 12x12 white swatch and gray frame as swatchIcon, used when there is no highlight at
		// the caret.
		int s = 12;
		BufferedImage img = new BufferedImage(s, s, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = img.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(Color.WHITE);
		g2.fillRect(0, 0, s, s);
		g2.setColor(Color.GRAY);
		g2.drawRect(0, 0, s - 1, s - 1);
		g2.setColor(new Color(200, 60, 60));
		// The red line runs from (1, 10) to (10, 1), bottom-left to top-right, one pixel inside
		// the frame.
		g2.drawLine(1, s - 2, s - 2, 1);
		g2.dispose();
		return new ImageIcon(img);
	}
	
	/** Page-size dialog: pick a preset or enter a custom W×H in millimetres. */
	private static void showPageSizeDialog(KavanaTextPane editor) {
		// The combo lists every PageSize value and starts on the editor's current preset.
		KavanaTextPane.PageSize currentPreset = editor.getPageSizePreset();

		JComboBox<KavanaTextPane.PageSize> presetCombo = new JComboBox<>(KavanaTextPane.PageSize.values());
		presetCombo.setSelectedItem(currentPreset);

		// All four arguments are doubles, so the double constructor is chosen and getValue returns
		// a Double for the casts below; the range is 25 to 1200 mm in steps of 1, and a starting
		// value outside that range makes the constructor throw IllegalArgumentException.
		SpinnerNumberModel widthModel = new SpinnerNumberModel(editor.getPageWidthMm(), 25.0, 1200.0, 1.0);
		SpinnerNumberModel heightModel = new SpinnerNumberModel(editor.getPageHeightMm(), 25.0, 1200.0, 1.0);
		JSpinner widthSpinner = new JSpinner(widthModel);
		JSpinner heightSpinner = new JSpinner(heightModel);
		// The spinners are editable only when the preset is CUSTOM.
		widthSpinner.setEnabled(currentPreset == KavanaTextPane.PageSize.CUSTOM);
		heightSpinner.setEnabled(currentPreset == KavanaTextPane.PageSize.CUSTOM);

		presetCombo.addActionListener(e -> {
			KavanaTextPane.PageSize selected = (KavanaTextPane.PageSize) presetCombo.getSelectedItem();
			boolean custom = selected == KavanaTextPane.PageSize.CUSTOM;
			widthSpinner.setEnabled(custom);
			heightSpinner.setEnabled(custom);
			// Picking a fixed preset copies its millimetre size into the spinners, so a later
			// switch to CUSTOM starts from that size.
			if (!custom && selected != null) {
				widthModel.setValue(selected.widthMm);
				heightModel.setValue(selected.heightMm);
			}
		});

		JPanel form = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(4, 4, 4, 4);
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridx = 0; gbc.gridy = 0;
		JLabel lblPageSize = new JLabel("ಪುಟದ ಅಳತೆ:");
		lblPageSize.setFont(FontSettings.defaultFont);
		form.add(lblPageSize, gbc);
		gbc.gridx = 1; form.add(presetCombo, gbc);
		gbc = new GridBagConstraints();
		gbc.gridx = 0; gbc.gridy = 1;
		lblPageSize = new JLabel("ಅಗಲ (mm):");
		lblPageSize.setFont(FontSettings.defaultFont);
		form.add(lblPageSize, gbc);
		gbc.gridx = 1; form.add(widthSpinner, gbc);
		gbc = new GridBagConstraints();
		gbc.gridx = 0; gbc.gridy = 2;
		lblPageSize = new JLabel("ಎತ್ತರ (mm):");
		lblPageSize.setFont(FontSettings.defaultFont);
		form.add(lblPageSize, gbc);
		gbc.gridx = 1; form.add(heightSpinner, gbc);
		gbc = new GridBagConstraints();
		gbc.gridx = 0; gbc.gridy = 3; gbc.gridwidth = 2;
		JLabel hint = new JLabel("<html><i>ಅಂಚುಗಳು ಪುಟದ ಅಳತೆಗೆ ತಕ್ಕಂತೆ ಬದಲಾಗುವುವು.</i></html>");
		hint.setFont(hint.getFont().deriveFont(java.awt.Font.PLAIN, 11f));
		form.add(hint, gbc);

		// With a null parent, the dialog is owned by Swing's shared default frame.
		int result = JOptionPane.showConfirmDialog(null, form, "ಹಾಳೆಯ ಅಳತೆ", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		if (result == JOptionPane.OK_OPTION) {
			KavanaTextPane.PageSize selected = (KavanaTextPane.PageSize) presetCombo.getSelectedItem();
			// A null selection is handled like CUSTOM and uses the spinner values; any other
			// preset is passed as the enum itself.
			if (selected == null || selected == KavanaTextPane.PageSize.CUSTOM) {
				editor.setPageSize((Double) widthModel.getValue(), (Double) heightModel.getValue());
			} else {
				editor.setPageSize(selected);
			}
		}
	}

	/** Margins dialog: top/bottom/inner/outer margins in millimetres. */
	private static void showMarginsDialog(JFrame frame, KavanaTextPane editor) {
		// Convert pixels back to mm for display
		double topMm = editor.getMarginTop() * 25.4 / KavanaTextPane.DPI;
		// Each margin is converted from pixels to millimetres as pixels * 25.4 / DPI; for example,
		// with a DPI of 96, 96 pixels become 25.4 mm.
		double bottomMm = editor.getMarginBottom() * 25.4 / KavanaTextPane.DPI;
		double leftMm = editor.getMarginLeft() * 25.4 / KavanaTextPane.DPI;
		double rightMm = editor.getMarginRight() * 25.4 / KavanaTextPane.DPI;

		// Each margin ranges from 0 to 200 mm in steps of 1; a converted start value outside that
		// range makes the constructor throw.
		SpinnerNumberModel topModel = new SpinnerNumberModel(topMm, 0.0, 200.0, 1.0);
		SpinnerNumberModel bottomModel = new SpinnerNumberModel(bottomMm, 0.0, 200.0, 1.0);
		SpinnerNumberModel leftModel = new SpinnerNumberModel(leftMm, 0.0, 200.0, 1.0);
		SpinnerNumberModel rightModel = new SpinnerNumberModel(rightMm, 0.0, 200.0, 1.0);

		JSpinner topSpinner = new JSpinner(topModel);
		JSpinner bottomSpinner = new JSpinner(bottomModel);
		JSpinner leftSpinner = new JSpinner(leftModel);
		JSpinner rightSpinner = new JSpinner(rightModel);

		JPanel form = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(4, 4, 4, 4);
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridx = 0; gbc.gridy = 0;
		JLabel lblDescription = new JLabel("ಮೇಲಿನ ಅಂಚು (mm):");
		lblDescription.setFont(FontSettings.defaultFont);
		form.add(lblDescription, gbc);
		gbc.gridx = 1; form.add(topSpinner, gbc);
		gbc = new GridBagConstraints();
		gbc.gridx = 0; gbc.gridy = 1;
		lblDescription = new JLabel("ಕೆಳ ಅಂಚು (mm):");
		lblDescription.setFont(FontSettings.defaultFont);
		form.add(lblDescription, gbc);
		gbc.gridx = 1; form.add(bottomSpinner, gbc);
		gbc = new GridBagConstraints();
		gbc.gridx = 0; gbc.gridy = 2;
		lblDescription = new JLabel("ಒಳ ಅಂಚು (mm):");
		lblDescription.setFont(FontSettings.defaultFont);
		form.add(lblDescription, gbc);
		// Rows 2 and 3 hold the left and right margin spinners, which the method's doc calls the
		// inner and outer margins.
		gbc.gridx = 1; form.add(leftSpinner, gbc);
		gbc = new GridBagConstraints();
		gbc.gridx = 0; gbc.gridy = 3;
		lblDescription = new JLabel("ಹೊರ ಅಂಚು (mm):");
		lblDescription.setFont(FontSettings.defaultFont);
		form.add(lblDescription, gbc);
		gbc.gridx = 1; form.add(rightSpinner, gbc);
		gbc = new GridBagConstraints();
		gbc.gridx = 0; gbc.gridy = 4; gbc.gridwidth = 2;
		JLabel hint = new JLabel("<html><i>ಮೇಲಿನ/ಕೆಳಭಾಗದ ಅಂಚುಗಳು ಮೇಲ್ಶೀರ್ಷಿಕೆ/ಕೆಳಶೀರ್ಷಿಕೆಗಳ ಜಾಗವನ್ನು ಒಳಗೊಂಡಿರುವುದು.</i></html>");
		hint.setFont(hint.getFont().deriveFont(java.awt.Font.PLAIN, 11f));
		form.add(hint, gbc);

		// The dialog is parented to the given frame, and the margins change only when OK is
		// chosen.
		int result = JOptionPane.showConfirmDialog(frame, form, "ಪುಟದ ಅಂಚು", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		if (result == JOptionPane.OK_OPTION) {
			// Millimetres are converted to inches by dividing by 25.4 and then to pixels, so 25.4
			// mm is passed as 1 inch.
			editor.setMarginTop(KavanaTextPane.inchesToPixels((Double) topModel.getValue() / 25.4));
			editor.setMarginBottom(KavanaTextPane.inchesToPixels((Double) bottomModel.getValue() / 25.4));
			editor.setMarginLeft(KavanaTextPane.inchesToPixels((Double) leftModel.getValue() / 25.4));
			editor.setMarginRight(KavanaTextPane.inchesToPixels((Double) rightModel.getValue() / 25.4));
		}
	}

}
