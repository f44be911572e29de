/*
 * Builds the page-layout toolbar panel: seven buttons that insert images and tables, cycle header
 * and footer editing, toggle orientation, and open dialogs for page size, margins and page-number
 * style. Every action works on the single KavanaTextPane fetched in the constructor and returns
 * keyboard focus to it where it opens a chooser or dialog. Each dialog is a static method that
 * reads the editor's current settings into controls, shows a modal OK/Cancel JOptionPane, and
 * writes values back only when OK is pressed. The script dropdowns draw each entry through
 * ScriptCellRenderer and MixedFontLabel, so the sample digits can use a font chosen by
 * fontForDigits and cached in the static DIGIT_FONTS map. The header/footer button is kept in step
 * with the caret through a listener registered once per toolbar.
 */
package gui.toolBars;

import commons.FontSettings;
import commons.UiFonts;

import gui.KavanaFrame;
import gui.KavanaTextPane;
import gui.KavanaTextPane.PageNumberFormat;
import gui.KavanaTextPane.PageNumberPosition;
import gui.KavanaTextPane.PageNumberScript;
import gui.KavanaTextPane.PageSize;

import norriro.LanguageManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ItemEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;

public class ToolBarLAYOUT extends JPanel{
	private static final long serialVersionUID = 1L;

	/**
	 * Editor shared by every listener and dialog in this panel; set once in the constructor from
	 * KavanaTextPane.getInstance() and never replaced.
	 */
	KavanaTextPane textpane;
	String currentFont;
	int fontSize= FontSettings.defaultFontSize; 
	
	private JToolBar LayoutToolBar;
	JButton btn_Images;
	JButton btnSizeSelection;
	JButton btnMargin;
	JButton btnTable;
	JButton btnPageNumberFormat; 
	JToggleButton btnHeader_Footer;
	/**
	 * Guards the caret listener in editHeaderFooter so it is added on the first click only;
	 * without it every click would stack another listener that runs the same sync.
	 */
	private boolean headerFooterCaretListenerAdded;
	/** Cache of {@link #fontForDigits} results, keyed by digits, size and style. */
	private static final java.util.Map<String, Font> DIGIT_FONTS =
			new java.util.HashMap<String, Font>();

	
	/**
	 * Creates and wires all seven buttons, registers them with LanguageManager, then places them
	 * in the toolbar; the button fields must be assigned before the listeners run, which holds
	 * because listeners only fire after construction.
	 */
	public ToolBarLAYOUT(String defaultFont) {
		currentFont=defaultFont;
		textpane= KavanaTextPane.getInstance();
		
		setName("ಸ್ವರೂಪ");
		setOpaque(true);
		Font selectedFont= FontSettings.defaultFont;
		
		// These UIManager keys are global, so they change the button text of every JOptionPane
		// created later in the application, including the OK/Cancel dialogs opened from this
		// toolbar.
		UIManager.put("OptionPane.yesButtonText", "ಸಂಗ್ರಹ"); // Save
		UIManager.put("OptionPane.okButtonText", "ಸಂಗ್ರಹ");
		UIManager.put("OptionPane.noButtonText", "ಬೇಡ");
		UIManager.put("OptionPane.cancelButtonText", "ರದ್ದು"); // Cancel
		
		// Images at 32 px
		int imgSize = 32;
		// Reused as a scratch holder for each icon read below.
		Image img = null;
		
		btn_Images= new JButton("ಚಿತ್ರ");
		btn_Images.setToolTipText("ಚಿತ್ರಗಳ ಆಮದು");
		btn_Images.setFont(selectedFont);
		
		
		// Each icon is scaled to 32x32 and the caption is placed under it; if reading the resource
		// throws IOException the trace is printed and the button keeps its text without an icon.
		try {
			img = ImageIO.read(getClass().getResource("/Resources/ImportImage.png"));
			Image newimg = img.getScaledInstance(imgSize, imgSize,  java.awt.Image.SCALE_SMOOTH);
			btn_Images.setIcon(new ImageIcon(newimg));
			btn_Images.setVerticalTextPosition(SwingConstants.BOTTOM);
			btn_Images.setHorizontalTextPosition(SwingConstants.CENTER);
			
			} catch (IOException e1) {
				e1.printStackTrace();
		}
		
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(5, 0, 0, 5);
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.gridheight = 2;
		gbc.weightx = 1;
		gbc.weighty = 0;
		// Lets the user pick a file filtered to png, jpg, jpeg, gif and bmp, and inserts it at the
		// caret; the "All Files" choice remains available next to the added filter.
		btn_Images.addActionListener(e -> {
			
			JFileChooser chooser = new JFileChooser();
			FileNameExtensionFilter imageFilter = new FileNameExtensionFilter(
					"Image Files (*.png, *.jpg, *.jpeg, *.gif, *.bmp)",
					"png", "jpg", "jpeg", "gif", "bmp");
			chooser.addChoosableFileFilter(imageFilter);
			chooser.setFileFilter(imageFilter);
			// The editor is the dialog parent, so the chooser opens over it; Cancel or closing the
			// chooser skips insertion.
			if (chooser.showOpenDialog(textpane) == JFileChooser.APPROVE_OPTION) {
				File f = chooser.getSelectedFile();
				try {
					// A false return means the file was read but not taken as an image; an
					// IOException means reading failed. Both cases only show a message and leave
					// the document unchanged.
					if (!textpane.insertImageAtCaret(f)) {
						JOptionPane.showMessageDialog(textpane,
								"Not a recognized image file: " + f.getName());
					}
				} catch (IOException ex) {
					JOptionPane.showMessageDialog(textpane,
							"Failed to read image: " + ex.getMessage());
				}
			}
			// Runs whether or not a file was inserted, so typing can resume in the editor right
			// after the chooser closes.
			textpane.requestFocusInWindow();
		});
		
		btnHeader_Footer= new JToggleButton("ಅಡಿ ಮುಡಿ");
		btnHeader_Footer.setToolTipText("ಶೀರ್ಷಿಕೆ ಅಡಿಬರಹ");
		btnHeader_Footer.setFont(selectedFont);
		
		
		try {
			img = ImageIO.read(getClass().getResource("/Resources/HeaderFooter.png"));
			Image newimg = img.getScaledInstance(imgSize, imgSize,  java.awt.Image.SCALE_SMOOTH);
			btnHeader_Footer.setIcon(new ImageIcon(newimg));
			btnHeader_Footer.setVerticalTextPosition(SwingConstants.BOTTOM);
			btnHeader_Footer.setHorizontalTextPosition(SwingConstants.CENTER);
			
			} catch (IOException e1) {
				e1.printStackTrace();
		}
		
		gbc = new GridBagConstraints();
				
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(5, 0, 0, 5);
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.gridheight = 2;
		gbc.weightx = 1;
		gbc.weighty = 0;
		// Each click moves one step through the header, footer and body cycle; see
		// editHeaderFooter.
		btnHeader_Footer.addActionListener(e -> editHeaderFooter(textpane));

		btnSizeSelection= new JButton("ಅಳತೆ");
		btnSizeSelection.setToolTipText("ಪುಟದ ಅಳತೆ");
		btnSizeSelection.setFont(selectedFont);
			
		try {
			img = ImageIO.read(getClass().getResource("/Resources/PageSetting.png"));
			Image newimg = img.getScaledInstance(imgSize, imgSize,  java.awt.Image.SCALE_SMOOTH);
			btnSizeSelection.setIcon(new ImageIcon(newimg));
			btnSizeSelection.setVerticalTextPosition(SwingConstants.BOTTOM);
			btnSizeSelection.setHorizontalTextPosition(SwingConstants.CENTER);
			
			} catch (IOException e1) {
				e1.printStackTrace();
		}
		
		gbc = new GridBagConstraints();
				
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(5, 0, 0, 5);
		gbc.gridx = 2;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.gridheight = 2;
		gbc.weightx = 1;
		gbc.weighty = 0;
		btnSizeSelection.addActionListener(e -> showPageSizeDialog(textpane));
		
		btnMargin= new JButton("ಅಂಚು");
		btnMargin.setToolTipText("ಪುಟದ ಅಂಚು");
		btnMargin.setFont(selectedFont);
		
		try {
			img = ImageIO.read(getClass().getResource("/Resources/MarginSetting.png"));
			Image newimg = img.getScaledInstance(imgSize, imgSize,  java.awt.Image.SCALE_SMOOTH);
			btnMargin.setIcon(new ImageIcon(newimg));
			btnMargin.setVerticalTextPosition(SwingConstants.BOTTOM);
			btnMargin.setHorizontalTextPosition(SwingConstants.CENTER);
			
			} catch (IOException e1) {
				e1.printStackTrace();
		}
		
		gbc = new GridBagConstraints();
				
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(5, 0, 0, 5);
		gbc.gridx = 3;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.gridheight = 2;
		gbc.weightx = 1;
		gbc.weighty = 0;
		// The frame singleton is the dialog parent, so the margins dialog opens centred over the
		// main window.
		btnMargin.addActionListener(e -> showMarginsDialog(KavanaFrame.getInstance(), textpane));
		
		JButton btnOrientation= new JButton("ವಿನ್ಯಾಸ");
		btnOrientation.setToolTipText("ಪುಟದ ವಿನ್ಯಾಸ");
		btnOrientation.setFont(selectedFont);
		
		try {
			img = ImageIO.read(getClass().getResource("/Resources/OrientationSetting.png"));
			Image newimg = img.getScaledInstance(imgSize, imgSize,  java.awt.Image.SCALE_SMOOTH);
			btnOrientation.setIcon(new ImageIcon(newimg));
			btnOrientation.setVerticalTextPosition(SwingConstants.BOTTOM);
			btnOrientation.setHorizontalTextPosition(SwingConstants.CENTER);
			
			} catch (IOException e1) {
				e1.printStackTrace();
		}
		
		gbc = new GridBagConstraints();
				
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(5, 0, 0, 5);
		gbc.gridx = 4;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.gridheight = 2;
		gbc.weightx = 1;
		gbc.weighty = 0;
		// Acts at once with no dialog; each click flips the orientation at the caret position.
		btnOrientation.addActionListener(e -> textpane.toggleLandscapeAtCaret());

		btnTable= new JButton("ಕೋಷ್ಟಕ");
		btnTable.setToolTipText("ಕೋಷ್ಟಕ");
		btnTable.setFont(selectedFont);
		
		try {
			img = ImageIO.read(getClass().getResource("/Resources/InsertTables.png"));
			Image newimg = img.getScaledInstance(imgSize, imgSize,  java.awt.Image.SCALE_SMOOTH);
			btnTable.setIcon(new ImageIcon(newimg));
			btnTable.setVerticalTextPosition(SwingConstants.BOTTOM);
			btnTable.setHorizontalTextPosition(SwingConstants.CENTER);
			
			} catch (IOException e1) {
				e1.printStackTrace();
		}
		
		gbc = new GridBagConstraints();
				
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(5, 0, 0, 5);
		gbc.gridx = 5;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.gridheight = 2;
		gbc.weightx = 1;
		gbc.weighty = 0;
		// Asks for a row and column count and inserts a table of that size at the caret.
		btnTable.addActionListener(e -> {
			// Rows start at 3 and range 1 to 50, columns start at 3 and range 1 to 20, both in
			// steps of 1, so the values passed to insertTableAtCaret stay inside these bounds.
			SpinnerNumberModel rowsModel = new SpinnerNumberModel(3, 1, 50, 1);
			SpinnerNumberModel colsModel = new SpinnerNumberModel(3, 1, 20, 1);
			JSpinner rowsSpinner = new JSpinner(rowsModel);
			JSpinner colsSpinner = new JSpinner(colsModel);
			JPanel form = new JPanel(new java.awt.GridBagLayout());
			GridBagConstraints gbc5 = new GridBagConstraints();
			gbc5.insets = new Insets(4, 4, 4, 4);
			gbc5.anchor = GridBagConstraints.WEST;
			gbc5.gridx = 0; gbc5.gridy = 0; JLabel lblRow = new JLabel("ಸಾಲುಗಳು:"); lblRow.setFont(FontSettings.defaultFont);
					form.add(lblRow, gbc5);
			gbc5.gridx = 1; form.add(rowsSpinner, gbc5);
			gbc5.gridx = 0; gbc5.gridy = 1; JLabel lblColumn = new JLabel("ಕಂಬ ಸಾಲುಗಳು:"); lblColumn.setFont(FontSettings.defaultFont);
					form.add(lblColumn, gbc5);
			gbc5.gridx = 1; form.add(colsSpinner, gbc5);
			int result = JOptionPane.showConfirmDialog(KavanaFrame.getInstance(), form,
					"ಕೋಷ್ಟಕ ಸೇರ್ಪಡೆ", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
			// Only OK inserts; Cancel and closing the window return other codes and leave the
			// document untouched.
			if (result == JOptionPane.OK_OPTION) {
				// The casts hold because both models were built from int values, so getValue
				// returns Integer.
				int rows = (Integer) rowsModel.getValue();
				int cols = (Integer) colsModel.getValue();
				textpane.insertTableAtCaret(rows, cols);
			}
			textpane.requestFocusInWindow();
		});
		
		btnPageNumberFormat= new JButton("ಸಂಖ್ಯಾ ಶೈಲಿ");
		btnPageNumberFormat.setToolTipText("ಸಂಖ್ಯಾ ಶೈಲಿ");
		btnPageNumberFormat.setFont(selectedFont);
			
		try {
			img = ImageIO.read(getClass().getResource("/Resources/PageNumberSettings.png"));
			Image newimg = img.getScaledInstance(imgSize, imgSize,  java.awt.Image.SCALE_SMOOTH);
			btnPageNumberFormat.setIcon(new ImageIcon(newimg));
			btnPageNumberFormat.setVerticalTextPosition(SwingConstants.BOTTOM);
			btnPageNumberFormat.setHorizontalTextPosition(SwingConstants.CENTER);
			
			} catch (IOException e1) {
				e1.printStackTrace();
		}
		
		gbc = new GridBagConstraints();
				
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(5, 0, 0, 5);
		gbc.gridx = 6;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.gridheight = 2;
		gbc.weightx = 1;
		gbc.weighty = 0;
		// Opens the page-number dialog with no onApplied callback.
		btnPageNumberFormat.addActionListener(e -> changePageNumberDialog(KavanaFrame.getInstance(), textpane));
		
		LayoutToolBar= new JToolBar("ವಿನ್ಯಾಸ");
		
		// A non-floatable toolbar cannot be dragged out of the panel; rollover highlights buttons
		// under the mouse.
		LayoutToolBar.setFloatable(false);
		LayoutToolBar.setRollover(true);
		LayoutToolBar.setOpaque(false);
		LayoutToolBar.setBorderPainted(false);
		LayoutToolBar.setFloatable(false); 
		LayoutToolBar.setRollover(true);
		LayoutToolBar.setOpaque(false);
		LayoutToolBar.setBorderPainted(false);
		
		
		// Each button is registered under a text key; the table and image buttons use Insert keys
		// while the rest use Layout keys.
		LanguageManager.register(btnOrientation, "button.Layout.orientation");
		LanguageManager.register(btnHeader_Footer, "button.Layout.headerFooter");
		LanguageManager.register(btnMargin, "button.Layout.margin");
		LanguageManager.register(btnSizeSelection, "button.Layout.size");
		LanguageManager.register(btnPageNumberFormat, "button.Layout.pageNumberFormat");
		LanguageManager.register(btnTable, "button.Insert.table");
		LanguageManager.register(btn_Images, "button.Insert.image");
		
		// Adding order sets the left-to-right order of the buttons; a 5x15 separator follows each
		// one, including the last.
		LayoutToolBar.add(btn_Images);
		LayoutToolBar.addSeparator(new Dimension(5, 15));
		LayoutToolBar.add(btnHeader_Footer);
		LayoutToolBar.addSeparator(new Dimension(5, 15));
		LayoutToolBar.add(btnSizeSelection);
		LayoutToolBar.addSeparator(new Dimension(5, 15));
		LayoutToolBar.add(btnMargin);
		LayoutToolBar.addSeparator(new Dimension(5, 15));
		LayoutToolBar.add(btnOrientation);
		LayoutToolBar.addSeparator(new Dimension(5, 15));
		LayoutToolBar.add(btnTable);
		LayoutToolBar.addSeparator(new Dimension(5, 15));
		LayoutToolBar.add(btnPageNumberFormat);
		LayoutToolBar.addSeparator(new Dimension(5, 15));
		
		add(LayoutToolBar, BorderLayout.NORTH);
	}
	
	/** Small solid-color swatch. */
	private static Icon swatchIcon(Color c) {
		// Paints a 12x12 ARGB square filled with the given colour and outlined in gray.
		int size = 12;
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = img.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(c);
		g2.fillRect(0, 0, size, size);
		g2.setColor(Color.GRAY);
		// drawRect covers width+1 pixels, so size-1 (11) keeps the outline on pixels 0 to 11
		// inside the 12-pixel image.
		g2.drawRect(0, 0, size - 1, size - 1);
		g2.dispose();
		return new ImageIcon(img);
	}

	/** White swatch with a red diagonal, marking "no colour". */
	private static Icon noneIcon() {
		// Same 12x12 white square and gray outline as swatchIcon, with a red stroke added on top.
		int size = 12;
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = img.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(Color.WHITE);
		g2.fillRect(0, 0, size, size);
		g2.setColor(Color.GRAY);
		g2.drawRect(0, 0, size - 1, size - 1);
		g2.setColor(new Color(200, 60, 60));
		// Runs from (1, 10) to (10, 1), bottom-left to top-right, staying one pixel inside the
		// outline.
		g2.drawLine(1, size - 2, size - 2, 1);
		g2.dispose();
		return new ImageIcon(img);
	}
	
	
	
	
	/**
	 * Three-state header and footer toggle.  Each click advances one step
	 * through the cycle: if nothing is currently being edited it enters the
	 * header; while editing the header it moves to the footer; while editing
	 * the footer it steps back to body text.
	 *
	 * After each change the toolbutton is synced from the caret so it always
	 * reflects the current region.
	 */
	private void editHeaderFooter(KavanaTextPane editor) {
		// Checks header before footer, so a click always advances exactly one step: body to
		// header, header to footer, footer to body.
		if (editor.isEditingHeader()) {
			editor.enterFooterEditing();
		} else if (editor.isEditingFooter()) {
			editor.exitHeaderFooterEditing();
		} else {
			editor.enterHeaderEditing();
		}
		// Returns focus to the editor so the caret is live in the region just entered.
		editor.requestFocusInWindow();
		// Sync the toggle button from the caret position.
		final Runnable syncHeaderFooterButtonToCaret = () -> {
			btnHeader_Footer.setSelected(editor.isEditingHeaderOrFooter());
			if (editor.isEditingHeader()) {
				btnHeader_Footer.setToolTipText("Editing the header - click to switch to the footer");
			} else if (editor.isEditingFooter()) { 
				btnHeader_Footer.setToolTipText("Editing the footer - click to return to the body");
			} else {
				btnHeader_Footer.setToolTipText("Switch to editing the header (click again to move to the footer, once more to return to the body)");
			}
		};
		// Syncs right away so the button reflects the new region without waiting for a caret move.
		syncHeaderFooterButtonToCaret.run();
		if (!headerFooterCaretListenerAdded) {
			headerFooterCaretListenerAdded = true;
			// The listener keeps the button correct when the caret moves into or out of a header
			// or footer by keyboard or mouse; it holds the Runnable from the first call, which
			// refers to the same button and editor as later ones.
			editor.addCaretPositionListener((dot, mark) -> syncHeaderFooterButtonToCaret.run());
		}
	}
	
	
	/**
	 * Plain toolbar entry point; delegates with a null callback.
	 */
	private static void changePageNumberDialog(JFrame frame, KavanaTextPane editor) {
		changePageNumberDialog(frame, editor, null);
	}

	/**
	 * @param onApplied when non-null, invoked (on the dialog's OK path) after the
	 *        settings are applied.  Null for the plain toolbar dialog.
	 */
	private static void changePageNumberDialog(JFrame frame, KavanaTextPane editor, Runnable onApplied) {

		// Prefilled with the stored prefix, 25 columns wide.
		JTextField prefixField = new JTextField(editor.getPageNumberPrefix(), 25);
		Font selectedFont = FontSettings.defaultFont;		
				
		JButton pageNumberColorBtn = new JButton("ಬ");
		// One-element array so the chooser lambda can replace the colour; a cancelled chooser
		// returns null and the previous colour is kept.
		Color[] pageNumberColor = { editor.getPageNumberColor() };
		pageNumberColorBtn.setForeground(pageNumberColor[0]);
		pageNumberColorBtn.addActionListener(e -> {
			Color picked = JColorChooser.showDialog(frame, "ಪುಟ ಸಂಖ್ಯೆಯ ಬಣ್ಣ", pageNumberColor[0]);
			if (picked != null) {
				pageNumberColor[0] = picked;
				pageNumberColorBtn.setForeground(picked);
			}
		});
		
		JComboBox<PageNumberPosition> positionCombo = new JComboBox<>(PageNumberPosition.values());
		positionCombo.setSelectedItem(editor.getPageNumberPosition());
		positionCombo.setFont(FontSettings.defaultFont);

		positionCombo.setRenderer(new DefaultListCellRenderer() {
			@Override
			public java.awt.Component getListCellRendererComponent(JList<?> list, Object value, int index,
					boolean isSelected, boolean cellHasFocus) {
				
				// super sets colours, border and the default text from value; the branches below
				// only replace text and font.
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				
				// Only HEADER_RIGHT and FOOTER_RIGHT get custom labels; any other position keeps
				// the default text that super set from the value.
				if (value == PageNumberPosition.HEADER_RIGHT) {
					setText("ಮುಡಿ (ಬಲ-ಮೇಲಂಚು)");
					setFont(FontSettings.defaultFont);				
				} else if (value == PageNumberPosition.FOOTER_RIGHT) {
					setText("ಅಡಿ (ಬಲ-ಕೆಳಂಚು)"); 
					setFont(FontSettings.defaultFont);		
				}
				return this;
			}
		});
		
		JComboBox<PageNumberFormat> formatCombo = new JComboBox<>(PageNumberFormat.values());
		formatCombo.setSelectedItem(editor.getPageNumberFormat());
		formatCombo.setRenderer(new DefaultListCellRenderer() {
			@Override
			public java.awt.Component getListCellRendererComponent(JList<?> list, Object value, int index,
					boolean isSelected, boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				// Replaces the default text with a readable label, e.g. ROMAN_LOWER shows "Roman
				// numerals (i, ii, iii)".
				if (value instanceof PageNumberFormat) {
					setText(pageNumberFormatLabel((PageNumberFormat) value));
				}
				return this;
			}
		});
		// Enabled only while DECIMAL is selected, both at open and through the listener below; its
		// value is still written on OK even when the combo is disabled.
		JComboBox<PageNumberScript> languageCombo = new JComboBox<>(PageNumberScript.values());
		languageCombo.setSelectedItem(editor.getPageNumberScript());
		// Row count equals the number of scripts, so the whole list shows without a scrollbar.
		languageCombo.setMaximumRowCount(PageNumberScript.values().length);
		languageCombo.setEnabled(editor.getPageNumberFormat() == PageNumberFormat.DECIMAL);
		languageCombo.setRenderer(new ScriptCellRenderer(editor));
		
		// A selection change fires a DESELECTED event for the old item and a SELECTED event for
		// the new one; reacting to SELECTED alone updates the language combo once per change.
		formatCombo.addItemListener(e -> {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				languageCombo.setEnabled(formatCombo.getSelectedItem() == PageNumberFormat.DECIMAL);
			}
		});

		JCheckBox chapterPageNumberingCheck =  new JCheckBox("ಪುಟ ಸಂಖ್ಯೆಗೆ ಶೀರ್ಷೀಕೆಯ ಸಂಖ್ಯೆ ಸೇರ್ಪಡೆ", editor.isChapterPageNumbering());
		chapterPageNumberingCheck.setFont(FontSettings.defaultFont);
		
		// Two-column form: labels in column 0 and controls in column 1. No component uses row 2,
		// and GridBagLayout gives an empty row no height.
		JPanel form = new JPanel(new GridBagLayout());
		java.awt.GridBagConstraints gbc = new java.awt.GridBagConstraints();
		gbc.insets = new java.awt.Insets(4, 4, 4, 4);
		gbc.anchor = java.awt.GridBagConstraints.WEST;
		
		gbc.gridx = 0; gbc.gridy = 0; JLabel lblPosition = new JLabel("ಪುಟ ಸಂಖ್ಯೆಯ ಸ್ಥಾನ:") ; lblPosition.setFont( selectedFont);
				form.add(lblPosition, gbc);
		gbc.gridx = 1;                form.add(positionCombo, gbc);		
		gbc.gridx = 0; gbc.gridy = 1; JLabel lblStyle = new JLabel("ಪುಟ ಸಂಖ್ಯೆಯ ಶೈಲಿ:"); lblStyle.setFont( selectedFont);
				form.add(lblStyle, gbc);				gbc.gridx = 1;                 form.add(formatCombo, gbc);

		gbc.gridx = 0; gbc.gridy = 3; JLabel lblLanguage = new JLabel("ಪುಟ ಸಂಖ್ಯೆಯ ಭಾಷೆ:") ; lblLanguage.setFont( selectedFont);
				form.add(lblLanguage, gbc);
		gbc.gridx = 1;					  form.add(languageCombo, gbc);
				
		gbc.gridx = 0; gbc.gridy = 4; JLabel lblPagePrefix = new JLabel("ಪುಟ ಸಂಖ್ಯೆಯ ಪೂರ್ವಪ್ರತ್ಯಯ:") ; lblPagePrefix.setFont( selectedFont);
				form.add(lblPagePrefix, gbc);
		gbc.gridx = 1;					  form.add(prefixField, gbc);
		
		gbc.gridx = 0; gbc.gridy = 5; gbc.gridwidth = 1;
		JLabel lblPageNumberColor = new JLabel("ಪುಟ ಸಂಖ್ಯೆಯ ಬಣ್ಣ..."); lblPageNumberColor.setFont( selectedFont); 
			    form.add(lblPageNumberColor, gbc); 
		gbc.gridx = 1; gbc.gridy = 5; gbc.gridwidth = 1; 
				form.add(pageNumberColorBtn, gbc);
		
		gbc.gridwidth = 1;
		// Spans both columns; gridwidth is put back to 1 right after so the following rows are
		// single-cell again.
		gbc.gridx = 0; gbc.gridy = 6; gbc.gridwidth=2; 		form.add(chapterPageNumberingCheck, gbc);
		
		gbc.gridwidth = 1;
		JComboBox<PageNumberScript> headingScriptCombo = new JComboBox<>(PageNumberScript.values());
		headingScriptCombo.setSelectedItem(editor.getHeadingNumberScript());
		headingScriptCombo.setMaximumRowCount(PageNumberScript.values().length);
		// Heading and caption combos draw the same way as the page-number language combo, with the
		// digit sample in a covering font.
		headingScriptCombo.setRenderer(new ScriptCellRenderer(editor));
				
		JComboBox<PageNumberScript> captionScriptCombo = new JComboBox<>(PageNumberScript.values());
		captionScriptCombo.setSelectedItem(editor.getCaptionNumberScript());
		// Shares one renderer with the heading combo; this works because a JList draws one cell at
		// a time from the returned component.
		captionScriptCombo.setRenderer(headingScriptCombo.getRenderer());
		
		final String strDefaultLanguage = "ಶೀರ್ಷಿಕೆಗೆ ಪೂರ್ವ ನಿರ್ಧಾರಿತ ಭಾಷೆಯಾಗಿ ಬಳಕೆ";
		// Starts checked when the heading script equals its default and is not WESTERN_ARABIC, or
		// the same holds for the caption script. Example: heading KANNADA with default KANNADA
		// gives checked; both at WESTERN_ARABIC gives unchecked.
		JCheckBox headingForNewCheck = new JCheckBox(strDefaultLanguage, 
				(editor.getDefaultHeadingNumberScript() == editor.getHeadingNumberScript() &&
				 editor.getHeadingNumberScript() != PageNumberScript.WESTERN_ARABIC)		||
				(editor.getDefaultCaptionNumberScript() == editor.getCaptionNumberScript() &&
				 editor.getCaptionNumberScript() != PageNumberScript.WESTERN_ARABIC) );
	
		headingForNewCheck.setFont( selectedFont);
		// Snapshot of the starting state, so OK can tell a box the user has just cleared from one
		// that was never checked.
		boolean defaultForNewDoc = headingForNewCheck.isSelected();
		
		gbc.gridwidth = 1; 
		gbc.gridy = 7; gbc.gridx = 0; JLabel lblheadingScriptCombo = new JLabel("ಶೀರ್ಷಿಕೆ ಸಂಖ್ಯೆಯ ಭಾಷೆ"); lblheadingScriptCombo.setFont( selectedFont);
										form.add(lblheadingScriptCombo, gbc); 
		gbc.gridx = 1; 					form.add(headingScriptCombo, gbc);
		gbc.gridwidth = 1;
		gbc.gridy = 8; gbc.gridx = 0; JLabel lblcaptionScriptCombo = new JLabel("ಚಿತ್ರ/ಕೋಷ್ಟಕ ಶೀರ್ಷಿಕೆ ಸಂಖ್ಯೆಯ ಭಾಷೆ"); lblcaptionScriptCombo.setFont( selectedFont);	
										form.add(lblcaptionScriptCombo, gbc);
		gbc.gridx = 1;				   form.add(captionScriptCombo, gbc);
		gbc.gridx = 0; gbc.gridy = 9; gbc.gridwidth = 2;
		
		form.add(headingForNewCheck, gbc);

		gbc.gridx = 0; gbc.gridy = 10; gbc.gridwidth = 2;
		// Italic HTML hint in the last row spanning both columns; the br tag breaks it into two
		// lines.
		JLabel hint = new JLabel(
			"<html><i>"
		   +"ಕೆಳಶೀರ್ಷಿಕೆಯ ಪಠ್ಯ ಹಾಗೂ ಪೂರ್ವಪ್ರತ್ಯಯಗಳು ಪುಟ ಸಂಖ್ಯೆಯ ಮೊದಲು ಬರುವುದು " 
		   +" - ಉದಾ.. "
		   + "\"ಗೌಪ್ಯ\"" 
		   + " + \"ಪುಟ \"" 
		   + " → \"ಗೌಪ್ಯ ಪುಟ 5\". ಪುಟದ ಸಂಖ್ಯೆ ಮತ್ತು <br>"
		   +"ಕೆಳಶೀರ್ಷಿಕೆಯ ಪಠ್ಯದ ನಡುವೆ ಅಂತರವನ್ನು ಕಾಪಾಡಲಾಗುವುದು. "
		   +"ಪುಟದ ಸಂಖ್ಯೆಯ ಬಣ್ಣ ಕೆಳಶೀರ್ಷಿಕೆಯ ಪಠ್ಯದಿಂದ ವಿಭಿನ್ನವಾಗಿರಿಸಬಹುದು."
		   +"</i></html>"
		);
		// Keeps the hint's family but sets a plain 11pt size.
		hint.setFont(hint.getFont().deriveFont(Font.PLAIN, 11f));
		form.add(hint, gbc);

		// The dialog blocks until closed; every value read below comes from the controls at that
		// moment.
		int result = JOptionPane.showConfirmDialog(frame, form, "ಪುಟ ಸಂಖ್ಯೆಯ ಶೈಲಿ", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		
		if (result == JOptionPane.OK_OPTION) {
			// One space is appended to whatever was typed, so "Page" is stored as "Page " and an
			// empty field is stored as a single space.
			editor.setPageNumberPrefix(prefixField.getText() + " ");
			editor.setPageNumberColor(pageNumberColor[0]);
			// The casts hold because each combo was built from that enum's values().
			editor.setPageNumberPosition((PageNumberPosition) positionCombo.getSelectedItem());
			editor.setPageNumberScript ((PageNumberScript) languageCombo.getSelectedItem());
			editor.setPageNumberFormat ((PageNumberFormat) formatCombo.getSelectedItem());
			editor.setChapterPageNumbering(chapterPageNumberingCheck.isSelected());
			PageNumberScript headingScript = (PageNumberScript) headingScriptCombo.getSelectedItem();
			PageNumberScript captionScript = (PageNumberScript) captionScriptCombo.getSelectedItem();
			editor.setHeadingNumberScript (headingScript);
			editor.setCaptionNumberScript(captionScript);
			// Three outcomes: checked sets both defaults to the chosen scripts; cleared after
			// starting checked resets both defaults to WESTERN_ARABIC; never checked leaves the
			// defaults as they were.
			if (headingForNewCheck.isSelected()) {
				editor.setDefaultHeadingNumberScript(headingScript);
				editor.setDefaultCaptionNumberScript(captionScript);
			} else if (defaultForNewDoc) {
				editor.setDefaultHeadingNumberScript(PageNumberScript.WESTERN_ARABIC);
				editor.setDefaultCaptionNumberScript(PageNumberScript.WESTERN_ARABIC);
			}
			// Runs only on the OK path, after every setter above has been called.
			if (onApplied != null) onApplied.run();
		}
		
	}
	
	/** Splits a "Name (digits)" label into its three segments so each can be
	 *  drawn in a different font: the name in the UI font, the digits in a
	 *  script font, the closing bracket back in the UI font. */
	private static String[] splitScriptLabel(String full) {
		// Uses the first '(' and the last ')', so the middle segment may itself contain brackets.
		// Example: "Kannada (೧೨೩)" becomes "Kannada (", "೧೨೩" and ")".
		int open = full.indexOf('('), close = full.lastIndexOf(')');
		// No '(' or a ')' placed before it returns the whole text as the head with empty digits
		// and tail, e.g. "a)b(" stays in one piece.
		if (open < 0 || close < open) return new String[] { full, "", "" };
		return new String[] {
			full.substring(0, open + 1),        // "Kannada ("
			full.substring(open + 1, close),    // "१२३"
			full.substring(close)               // ")"
		};
	}

	/** Picks a font that covers the sample digits, in the label's style and
	 *  size: the editor's fallback family first, then any installed family.
	 *  Falls back to the base font when none covers them. Results are cached
	 *  in DIGIT_FONTS. */
	private static Font fontForDigits(String digits, Font base, KavanaTextPane editor) {
		// Empty digits need no special font; this also covers labels that had no brackets.
		if (digits.isEmpty()) return base;
		// Base-covered results return before the cache, so they are never stored in DIGIT_FONTS.
		if (UiFonts.coversText(base, digits)) return base; // digits fine as-is

		// Key combines digits, point size and style, e.g. "१२३|12|0" for plain 12pt; the base
		// family is not part of the key, so two bases of equal size and style share an entry.
		String key = digits + "|" + base.getSize() + "|" + base.getStyle();
		Font cached = DIGIT_FONTS.get(key);            // probe only on a miss —
		if (cached != null) return cached;             // no per-paint font scan

		Font found = null;
		// 1. the editor's fallback family first.
		String fb = editor == null ? null : editor.getFallbackFontFamily();
		if (fb != null) {
			Font f = new Font(fb, base.getStyle(), base.getSize());
			if (UiFonts.coversText(f, digits)) found = f;
		}
		// 2. otherwise any installed family with the glyphs.
		if (found == null)
			for (String fam : ToolbarFactory.availableFontFamilies()) {
				Font f = new Font(fam, base.getStyle(), base.getSize());
				if (UiFonts.coversText(f, digits)) { found = f; break; }
			}
		// The base font is cached too, so later paints of a label with no covering font skip the
		// scan.
		if (found == null) found = base; // no covering font — keep the base font
		DIGIT_FONTS.put(key, found);
		return found;
	}

	/**
	 * Renders each dropdown cell as a MixedFontLabel: head and tail in the list's font, digit
	 * sample in the font fontForDigits returns.
	 */
	private static final class ScriptCellRenderer implements javax.swing.ListCellRenderer<Object> {
		private final KavanaTextPane editor;
		/**
		 * One label per renderer is reused for every cell, so each call must reset every property
		 * it depends on.
		 */
		private final MixedFontLabel label = new MixedFontLabel();

		ScriptCellRenderer(KavanaTextPane editor) { this.editor = editor; }

		@Override
		public java.awt.Component getListCellRendererComponent(JList<?> list, Object value, int index,
				boolean isSelected, boolean cellHasFocus) {
			// Non-script values, null included, are shown through String.valueOf, so null shows as
			// "null" with no digit segment.
			String full = value instanceof PageNumberScript
					? pageNumberScriptLabel((PageNumberScript) value) : String.valueOf(value);
			String[] parts = splitScriptLabel(full);
			// The list font is set first because the label measures and paints head and tail in
			// it.
			label.setFont(list.getFont());
			label.set(parts[0], parts[1], parts[2], fontForDigits(parts[1], list.getFont(), editor));
			// The painted text comes from the three segments; the full text is set as well so the
			// label still reports it as its text.
			label.setText(full); // also feeds accessibility
			label.setOpaque(true);
			// Opaque with selection colours so highlighted rows paint their own background.
			label.setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
			label.setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
			// Mirrors the list state so paintComponent picks the disabled colour when the combo is
			// disabled.
			label.setEnabled(list.isEnabled());
			return label;
		}
	}

	/** A label whose digit segment is drawn in a different font. Advance
	 *  widths are measured per segment. */
	private static final class MixedFontLabel extends javax.swing.JLabel {
		private static final long serialVersionUID = 1L;
		/**
		 * Empty defaults mean a label painted before set draws nothing rather than failing on
		 * null.
		 */
		private String head = "", digits = "", tail = "";
		/**
		 * Null until set is called; size and paint then fall back to the label font.
		 */
		private Font digitFont;

		void set(String head, String digits, String tail, Font digitFont) {
			this.head = head; this.digits = digits; this.tail = tail; this.digitFont = digitFont;
		}

		/**
		 * Sums the three segment widths, each in its own font, plus 6 px padding. Example: head
		 * 60, digits 20, tail 5 gives 91 px wide; height is the taller font's line height plus 2.
		 */
		@Override public java.awt.Dimension getPreferredSize() {
			java.awt.FontMetrics a = getFontMetrics(getFont());
			java.awt.FontMetrics b = getFontMetrics(digitFont != null ? digitFont : getFont());
			int w = a.stringWidth(head) + b.stringWidth(digits)
					+ a.stringWidth(tail) + 6; // padding
			int h = Math.max(a.getHeight(), b.getHeight()) + 2;
			return new java.awt.Dimension(w, h);
		}

		@Override protected void paintComponent(java.awt.Graphics g) {
			// Paints on a copy of the Graphics so the hints and fonts set here do not leak to
			// other painting; the copy is disposed in finally even if drawing throws.
			java.awt.Graphics2D g2 = (java.awt.Graphics2D) g.create();
			try {
				// Applies the desktop's text-rendering hints when the toolkit provides them as a
				// Map, so the label's text looks like other text on the platform.
				Object hints = java.awt.Toolkit.getDefaultToolkit()
						.getDesktopProperty("awt.font.desktophints");
				if (hints instanceof java.util.Map)
					g2.addRenderingHints((java.util.Map<?, ?>) hints);
				// Fills the background only when opaque; the renderer always sets opaque so
				// selection colour shows.
				if (isOpaque()) {
					g2.setColor(getBackground());
					g2.fillRect(0, 0, getWidth(), getHeight());
				}
				g2.setColor(isEnabled() ? getForeground()
						: javax.swing.UIManager.getColor("Label.disabledForeground"));

				// Falls back to the label font when no digit font was set, so all three segments
				// then share one font.
				Font f1 = getFont(), f2 = digitFont != null ? digitFont : f1;
				java.awt.FontMetrics m1 = g2.getFontMetrics(f1), m2 = g2.getFontMetrics(f2);
				int asc = Math.max(m1.getAscent(), m2.getAscent());
				int desc = Math.max(m1.getDescent(), m2.getDescent());
				// Centres the combined ascent and descent and sets the shared baseline. Example:
				// height 20, ascent 12, descent 4 gives (20 - 16) / 2 + 12 = 14.
				int y = (getHeight() - (asc + desc)) / 2 + asc; // vertically centred

				// Starts 3 px in, half of the 6 px padding counted in getPreferredSize; each
				// segment starts where the previous one's width ends, measured in its own font.
				int x = 3; // left padding
				g2.setFont(f1); g2.drawString(head, x, y); x += m1.stringWidth(head);
				g2.setFont(f2); g2.drawString(digits, x, y); x += m2.stringWidth(digits);
				g2.setFont(f1); g2.drawString(tail, x, y);
			} finally {
				g2.dispose();
			}
		}
	}

	/** Language-named entry for the page-number script dropdown, with a
	 *  native-script sample of the digits. */
	private static String pageNumberScriptLabel(PageNumberScript script) {
		// The text in brackets is the digit sample that splitScriptLabel isolates and
		// fontForDigits finds a font for.
		switch (script) {
			case KANNADA:               return "Kannada (೧೨೩)";
			case DEVANAGARI:            return "Devanagari (१२३)";
			case BENGALI:               return "Bengali (১২৩)";
			case TELUGU:                return "Telugu (౧౨౩)";
			case ARABIC_INDIC:          return "Arabic-Indic (١٢٣)";
			case EXTENDED_ARABIC_INDIC: return "Persian/Urdu (۱۲۳)";
			case GUJARATI:              return "Gujarati (૧૨૩)";
			case GURMUKHI:              return "Punjabi/Gurmukhi (੧੨੩)";
			case ODIA:                  return "Odia (୧୨୩)";
			case TAMIL:                 return "Tamil (௧௨௩)";
			case MALAYALAM:             return "Malayalam (൧൨൩)";
			// WESTERN_ARABIC and any value not listed share this label.
			case WESTERN_ARABIC:
			default:                    return "Western Arabic (1 2 3)";
		}
	}

	/** Readable label for the page-numbering style dropdown. */
	private static String pageNumberFormatLabel(PageNumberFormat format) {
		switch (format) {
			case ROMAN_LOWER: return "Roman numerals (i, ii, iii)";
			case ROMAN_UPPER: return "Roman numerals (I, II, III)";
			case ALPHA_LOWER: return "Letters (a, b, c)";
			case ALPHA_UPPER: return "Letters (A, B, C)";
			// DECIMAL and any value not listed share this label.
			case DECIMAL:
			default:          return "Numbers (1, 2, 3)";
		}
	}

	/**
	 * Page-size chooser with the common sizes.
	 * Picking a preset fills the spin values; CUSTOM leaves the spinners
	 * live for a hand-entered size.  All in millimetres.
	 */
	private static void showPageSizeDialog(KavanaTextPane editor) {
		// Builds the preset combo and two millimetre spinners, keeps them in step while the dialog
		// is open, and applies either the preset or the custom size on OK.
		PageSize currentPreset = editor.getPageSizePreset();
		Font selectedFont = FontSettings.defaultFont;

		JComboBox<PageSize> presetCombo = new JComboBox<>(PageSize.values());
		presetCombo.setSelectedItem(currentPreset);
		// Range 25 to 1200 mm in 1 mm steps; SpinnerNumberModel throws IllegalArgumentException if
		// the editor's current width or height lies outside that range.
		SpinnerNumberModel widthModel  = new SpinnerNumberModel(editor.getPageWidthMm(),  25.0, 1200.0, 1.0);
		SpinnerNumberModel heightModel = new SpinnerNumberModel(editor.getPageHeightMm(), 25.0, 1200.0, 1.0);
		JSpinner widthSpinner  = new JSpinner(widthModel);
		JSpinner heightSpinner = new JSpinner(heightModel);

		// The spinners can be edited only when the current preset is CUSTOM; for other presets
		// they just display the size.
		widthSpinner.setEnabled(currentPreset == PageSize.CUSTOM);
		heightSpinner.setEnabled(currentPreset == PageSize.CUSTOM);

		presetCombo.addActionListener(e -> {
			PageSize selected = (PageSize) presetCombo.getSelectedItem();
			boolean custom = (selected == PageSize.CUSTOM);
			widthSpinner.setEnabled(custom);
			heightSpinner.setEnabled(custom);
			// Choosing a preset copies its size into the spinners; choosing CUSTOM keeps whatever
			// values are shown so the user can edit from there.
			if (!custom && selected != null) {
				widthModel.setValue(selected.widthMm);
				heightModel.setValue(selected.heightMm);
			}
		});

		JPanel form = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(4, 4, 4, 4);
		gbc.anchor = GridBagConstraints.WEST;

		gbc.gridx = 0; gbc.gridy = 0; JLabel lblPageSize = new JLabel("ಪುಟದ ಅಳತೆ:"); lblPageSize.setFont( selectedFont);
				form.add(lblPageSize, gbc);
		gbc.gridx = 1; form.add(presetCombo, gbc);

		// A fresh constraints object resets insets and anchor, so rows 1 to 3 use the GridBag
		// defaults: no insets, centred.
		gbc = new GridBagConstraints();
		gbc.gridx = 0; gbc.gridy = 1;lblPageSize = new JLabel("ಅಗಲ (mm):");lblPageSize.setFont( selectedFont);
				form.add(lblPageSize, gbc);
		gbc.gridx = 1; form.add(widthSpinner, gbc);

		gbc = new GridBagConstraints();
		gbc.gridx = 0; gbc.gridy = 2; lblPageSize = new JLabel("ಎತ್ತರ (mm):"); lblPageSize.setFont( selectedFont);	
				form.add(lblPageSize, gbc);
		gbc.gridx = 1; form.add(heightSpinner, gbc);

		gbc = new GridBagConstraints();
		gbc.gridx = 0; gbc.gridy = 3; gbc.gridwidth = 2;
		JLabel hint = new JLabel(
			"<html><i>ಅಂಚುಗಳು ಪುಟದ ಅಳತೆಗೆ ತಕ್ಕಂತೆ ಬದಲಾಗುವುವು.</i></html>");
		hint.setFont(hint.getFont().deriveFont(Font.PLAIN, 11f));
		form.add(hint, gbc);

		// No parent is given, so the dialog is not tied to the main frame.
		int result = JOptionPane.showConfirmDialog(null, form, "ಹಾಳೆಯ ಅಳತೆ",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);

		if (result == JOptionPane.OK_OPTION) {
			PageSize selected = (PageSize) presetCombo.getSelectedItem();
			// A null or CUSTOM selection applies the spinner values; the Double casts hold because
			// both models were built from double values.
			if (selected == null || selected == PageSize.CUSTOM) {
				editor.setPageSize(((Double) widthModel.getValue()).doubleValue(),
						((Double) heightModel.getValue()).doubleValue());
			} else {
				// Presets are applied as the enum value itself, so the editor receives the preset
				// rather than only its dimensions.
				editor.setPageSize(selected);
			}
		}
	}

	/**
	 * Simple dialog: Top, Bottom, Left and Right margin dialog.
	 */
	
	private static void showMarginsDialog(JFrame frame, KavanaTextPane editor) {
		// Margins are stored in pixels and converted to millimetres as pixels * 25.4 / DPI; for
		// example, with a DPI of 96, 96 px becomes 25.4 mm.
		double topMm    = editor.getMarginTop()    * 25.4 / KavanaTextPane.DPI;
		double bottomMm = editor.getMarginBottom() * 25.4 / KavanaTextPane.DPI;
		double leftMm   = editor.getMarginLeft()   * 25.4 / KavanaTextPane.DPI;
		double rightMm  = editor.getMarginRight()  * 25.4 / KavanaTextPane.DPI;
		Font selectedFont = FontSettings.defaultFont;

		// Margins range 0 to 200 mm in 1 mm steps; a current margin outside that range makes the
		// model constructor throw IllegalArgumentException.
		SpinnerNumberModel topModel    = new SpinnerNumberModel(topMm,    0.0, 200.0, 1.0);
		SpinnerNumberModel bottomModel = new SpinnerNumberModel(bottomMm, 0.0, 200.0, 1.0);
		SpinnerNumberModel leftModel   = new SpinnerNumberModel(leftMm,   0.0, 200.0, 1.0);
		SpinnerNumberModel rightModel  = new SpinnerNumberModel(rightMm,  0.0, 200.0, 1.0);

		JSpinner topSpinner    = new JSpinner(topModel);
		JSpinner bottomSpinner = new JSpinner(bottomModel);
		JSpinner leftSpinner   = new JSpinner(leftModel);
		JSpinner rightSpinner  = new JSpinner(rightModel);

		// Four label and spinner rows for top, bottom, left and right, with an italic hint
		// spanning both columns below them.
		JPanel form = new JPanel(new GridBagLayout());
		
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(4, 4, 4, 4);
		gbc.anchor = GridBagConstraints.WEST;
		
		gbc.gridx = 0;  gbc.gridy = 0; JLabel lblDescription = new JLabel("ಮೇಲಿನ ಅಂಚು (mm):"); lblDescription.setFont(selectedFont);
					form.add(lblDescription, gbc);
		gbc.gridx = 1;					  form.add(topSpinner, gbc);
		
		gbc = new GridBagConstraints();
		gbc.gridx = 0;  gbc.gridy = 1; lblDescription = new JLabel("ಕೆಳ ಅಂಚು (mm):"); lblDescription.setFont(selectedFont);
					form.add(lblDescription, gbc);
		gbc.gridx = 1;					  form.add(bottomSpinner, gbc);
		
		gbc = new GridBagConstraints();
		gbc.gridx = 0;  gbc.gridy = 2; lblDescription = new JLabel("ಒಳ ಅಂಚು (mm):"); lblDescription.setFont(selectedFont);
					form.add(lblDescription, gbc);
		gbc.gridx = 1;					  form.add(leftSpinner, gbc);
		
		gbc = new GridBagConstraints();
		gbc.gridx = 0;  gbc.gridy = 3; lblDescription = new JLabel("ಹೊರ ಅಂಚು (mm):"); lblDescription.setFont(selectedFont);
					form.add(lblDescription, gbc);
		gbc.gridx = 1;   				  form.add(rightSpinner, gbc);
		
		gbc = new GridBagConstraints();
		gbc.gridx = 0; gbc.gridy = 4; gbc.gridwidth = 2;
		JLabel hint = new JLabel(
			"<html><i>ಮೇಲಿನ/ಕೆಳಭಾಗದ ಅಂಚುಗಳು ಮೇಲ್ಶೀರ್ಷಿಕೆ/ಕೆಳಶೀರ್ಷಿಕೆಗಳ "
		  + "ಜಾಗವನ್ನು ಒಳಗೊಂಡಿರುವುದು.</i></html>");
		hint.setFont(hint.getFont().deriveFont(Font.PLAIN, 11f));
		form.add(hint, gbc);
		
		

		int result = JOptionPane.showConfirmDialog(frame, form, "ಪುಟದ ಅಂಚು",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);

		if (result == JOptionPane.OK_OPTION) {
			// Converts back as mm / 25.4 to inches, then inchesToPixels; for example, 25.4 mm
			// becomes 1 inch before scaling to pixels.
			editor.setMarginTop   (KavanaTextPane.inchesToPixels(topModel.getNumber().doubleValue()    / 25.4));
			editor.setMarginBottom(KavanaTextPane.inchesToPixels(bottomModel.getNumber().doubleValue() / 25.4));
			editor.setMarginLeft  (KavanaTextPane.inchesToPixels(leftModel.getNumber().doubleValue()   / 25.4));
			editor.setMarginRight (KavanaTextPane.inchesToPixels(rightModel.getNumber().doubleValue()  / 25.4));
		}
	}
}
