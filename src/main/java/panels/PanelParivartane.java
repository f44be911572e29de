/*
 * Builds a Swing form where the user picks a chakra, then a raaga, then a janya from three chained
 * combo boxes. It shows that janya's arohana and avarohana in two editable text fields and passes
 * them on for conversion when the convert button is pressed. A SangithaEntries instance supplies
 * each box's list from the selections above it, and answers an XPath query for the two scales. The
 * constructor lays out the components first, then fills the boxes top down and loads the first
 * entry's scales. After that, an item event from a box refills only the boxes below it and reloads
 * the fields, with each refilled box's listeners detached so that filling it fires nothing. A
 * separate public method removes a marked raaga block from a given text pane.
 */
package panels;

import commons.FontSettings;
import commons.ThemeColor;

import gui.KavanaTextPane;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.xml.sax.SAXException;

import textProcessor.KavanaAramba;

/**
 * Panel to pick a raaga by chakra, mela and janya and convert its arohana and
 * avarohana
 */
public class PanelParivartane extends JPanel implements ActionListener, ItemListener {

	private static final long serialVersionUID = -575843435163538346L;
	private String[] kaalaList = { "೧ನೇ ಕಾಲ", "೨ನೇ ಕಾಲ", "೩ನೇ ಕಾಲ" };
	private String[] taalaList = { "ಧ್ರುವತಾಳ", "ಮಠ್ಯತಾಳ", "ರೂಪಕತಾಳ", "ಝಂಪೆತಾಳ", "ತ್ರಿಪುಟತಾಳ", "ಅಟತಾಳ", "ಏಕತಾಳ" };

	private String[] jaatiList = { "ತ್ರಿಶ್ರಜಾತಿ(೩)", "ಚತುರಶ್ರಜಾತಿ(೪)", "ಖಂಡಜಾತಿ(೫)", "ಮಿಶ್ರಜಾತಿ(೭)",
			"ಸಂಕೀರ್ಣಜಾತಿ(೯)" };

	private String[] moolaShruti = { "\u0cb8\u0cbc", "\u0cb8", "\u0cb8\u0c81" };

	JButton btnParivartane;
	JButton btnClose;

	/**
	 * Pane instance obtained once when the panel is created; inside cleanRaaga the parameter of
	 * the same name hides it.
	 */
	KavanaTextPane textPane = KavanaTextPane.getInstance();

	int _aksharaCount;
	String _chandassuType;

	private JComboBox<String> cmbChakra;
	private JComboBox<String> cmbRaaga;
	private JComboBox<String> cmbJanya;
	/**
	 * Created in loadCombobox; both listeners and setArohanaAvarohana read through it, so they
	 * rely on the constructor's loading having reached that line.
	 */
	private SangithaEntries sEntries;
	private JTextField textFieldArohana;
	private JTextField textFieldAvarohana;
	private JSeparator separatorTop;
	private String strDefaultFont;
	/**
	 * Button whose click the convert branch last handled, or null; actionPerformed flips it
	 * between the button and null on each delivered event.
	 */
	JButton _lastButtonPressed;

	/**
	 * This is the default constructor
	 */
	public PanelParivartane() {
		// Layout must come first, because loadCombobox and setArohanaAvarohana fill the boxes and
		// fields created here. A SAXException, ParserConfigurationException or IOException from
		// loading is only printed, leaving the panel built with whatever was filled so far.
		initialise();
		try {
			loadCombobox();
			setArohanaAvarohana();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * This method initialises this
	 */
	private void initialise() {

		Color customBgColor = ThemeColor.getThemeColor();

		setSize(new Dimension(450, 600));

		strDefaultFont = FontSettings.defaultFontName;
		// Converts the point size to pixels at 96 per inch: 12 points gives 12 * 96 / 72 = 16,
		// while 10 points gives 13.33, truncated to 13 by the int cast.
		Font panelDefaultFont = new Font(strDefaultFont, Font.PLAIN,
				(int) (FontSettings.defaultFontSize * 96.0 / 72.0));
		// This key sits in the shared look-and-feel defaults, so it applies to every text field
		// the application gives a UI after this runs, not only to this panel's fields.
		UIManager.getLookAndFeelDefaults().put("TextField.font", panelDefaultFont);

		this.setBackground(customBgColor);
		GridBagLayout gridBagLayout = new GridBagLayout();
		// Arrays default to zero, so columns 0 and 9 get no minimum width, while columns 1 to 8
		// get at least 30 pixels each. Those eight columns are the span of the combo boxes and
		// text fields.
		int[] columnWidths = new int[10];
		columnWidths[1] = 30;
		columnWidths[2] = 30;
		columnWidths[3] = 30;
		columnWidths[4] = 30;
		columnWidths[5] = 30;
		columnWidths[6] = 30;
		columnWidths[7] = 30;
		columnWidths[8] = 30;
		gridBagLayout.columnWidths = columnWidths;
		// Likewise rows 1 to 15 get a minimum height of 30 and rows 0 and 16 get none; rows 2, 4,
		// 6 and 8 hold no component and act as spacing between the inputs.
		int[] rowHeights = new int[17];
		rowHeights[1] = 30;
		rowHeights[2] = 30;
		rowHeights[3] = 30;
		rowHeights[4] = 30;
		rowHeights[5] = 30;
		rowHeights[6] = 30;
		rowHeights[7] = 30;
		rowHeights[8] = 30;
		rowHeights[9] = 30;
		rowHeights[10] = 30;
		rowHeights[11] = 30;
		rowHeights[12] = 30;
		rowHeights[13] = 30;
		rowHeights[14] = 30;
		rowHeights[15] = 30;

		gridBagLayout.rowHeights = rowHeights;
		gridBagLayout.columnWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE };
		gridBagLayout.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
				0.0, 0.0, 0.0, 0.0 };
		setLayout(gridBagLayout);

		JLabel lblRaagagalu = new JLabel("ರಾಗಗಳು");
		lblRaagagalu.setFont(panelDefaultFont);
		GridBagConstraints gbc_lblRaagagalu = new GridBagConstraints();
		gbc_lblRaagagalu.gridwidth = 3;
		gbc_lblRaagagalu.insets = new Insets(0, 0, 5, 5);
		gbc_lblRaagagalu.gridx = 3;
		gbc_lblRaagagalu.gridy = 0;
		add(lblRaagagalu, gbc_lblRaagagalu);

		JLabel lblChakra = new JLabel("ಚಕ್ರ");
		lblChakra.setFont(panelDefaultFont);
		lblChakra.setHorizontalAlignment(SwingConstants.TRAILING);
		GridBagConstraints gbc_lblChakra = new GridBagConstraints();
		gbc_lblChakra.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblChakra.anchor = GridBagConstraints.WEST;
		gbc_lblChakra.insets = new Insets(0, 0, 5, 5);
		gbc_lblChakra.gridx = 0;
		gbc_lblChakra.gridy = 1;
		add(lblChakra, gbc_lblChakra);

		cmbChakra = new JComboBox<String>();
		cmbChakra.setFont(panelDefaultFont);
		GridBagConstraints gbc_chakra = new GridBagConstraints();
		gbc_chakra.gridwidth = 8;
		gbc_chakra.insets = new Insets(0, 0, 5, 5);
		gbc_chakra.fill = GridBagConstraints.BOTH;
		gbc_chakra.gridx = 1;
		gbc_chakra.gridy = 1;
		add(cmbChakra, gbc_chakra);
		// Registered before any items exist; updatecmbBoxItems takes it off while it fills the box
		// and puts it back afterwards.
		cmbChakra.addItemListener(this);

		JLabel lblRaaga = new JLabel("ಮೇಳ");
		lblRaaga.setHorizontalAlignment(SwingConstants.RIGHT);
		lblRaaga.setFont(panelDefaultFont);
		GridBagConstraints gbc_lblRaaga = new GridBagConstraints();
		gbc_lblRaaga.anchor = GridBagConstraints.WEST;
		gbc_lblRaaga.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblRaaga.insets = new Insets(0, 0, 5, 5);
		gbc_lblRaaga.gridx = 0;
		gbc_lblRaaga.gridy = 3;
		add(lblRaaga, gbc_lblRaaga);

		cmbRaaga = new JComboBox<String>();
		cmbRaaga.setFont(panelDefaultFont);
		GridBagConstraints gbc_cbRaaga = new GridBagConstraints();
		gbc_cbRaaga.gridwidth = 8;
		gbc_cbRaaga.insets = new Insets(0, 0, 5, 5);
		gbc_cbRaaga.fill = GridBagConstraints.BOTH;
		gbc_cbRaaga.gridx = 1;
		gbc_cbRaaga.gridy = 3;
		add(cmbRaaga, gbc_cbRaaga);
		cmbRaaga.addItemListener(this);

		JLabel lblJanya = new JLabel("ಜನ್ಯ");
		lblJanya.setHorizontalAlignment(SwingConstants.TRAILING);
		lblJanya.setFont(panelDefaultFont);
		GridBagConstraints gbc_lblJanya = new GridBagConstraints();
		gbc_lblJanya.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblJanya.anchor = GridBagConstraints.EAST;
		gbc_lblJanya.insets = new Insets(0, 0, 5, 5);
		gbc_lblJanya.gridx = 0;
		gbc_lblJanya.gridy = 5;
		add(lblJanya, gbc_lblJanya);

		cmbJanya = new JComboBox<String>();
		cmbJanya.setFont(panelDefaultFont);
		GridBagConstraints gbc_cbJanya = new GridBagConstraints();
		gbc_cbJanya.gridwidth = 8;
		gbc_cbJanya.insets = new Insets(0, 0, 5, 5);
		gbc_cbJanya.fill = GridBagConstraints.BOTH;
		gbc_cbJanya.gridx = 1;
		gbc_cbJanya.gridy = 5;
		add(cmbJanya, gbc_cbJanya);
		cmbJanya.addItemListener(this);

		JLabel lblArohana = new JLabel("ಆರೋಹಣ");
		lblArohana.setHorizontalAlignment(SwingConstants.TRAILING);
		lblArohana.setFont(panelDefaultFont);
		GridBagConstraints gbc_lblArohana = new GridBagConstraints();
		gbc_lblArohana.anchor = GridBagConstraints.EAST;
		gbc_lblArohana.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblArohana.insets = new Insets(0, 0, 5, 5);
		gbc_lblArohana.gridx = 0;
		gbc_lblArohana.gridy = 7;
		add(lblArohana, gbc_lblArohana);

		textFieldArohana = new JTextField();
		textFieldArohana.setFont(panelDefaultFont);
		GridBagConstraints gbc_textFieldArohana = new GridBagConstraints();
		gbc_textFieldArohana.gridwidth = 8;
		gbc_textFieldArohana.insets = new Insets(0, 0, 5, 5);
		gbc_textFieldArohana.fill = GridBagConstraints.BOTH;
		gbc_textFieldArohana.gridx = 1;
		gbc_textFieldArohana.gridy = 7;
		add(textFieldArohana, gbc_textFieldArohana);
		textFieldArohana.setColumns(10);

		JLabel lblAvarohana = new JLabel("ಅವರೋಹಣ");
		lblAvarohana.setHorizontalAlignment(SwingConstants.TRAILING);
		lblAvarohana.setFont(panelDefaultFont);
		GridBagConstraints gbc_lblAvarohana = new GridBagConstraints();
		gbc_lblAvarohana.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblAvarohana.insets = new Insets(0, 0, 5, 5);
		gbc_lblAvarohana.gridx = 0;
		gbc_lblAvarohana.gridy = 9;
		add(lblAvarohana, gbc_lblAvarohana);

		textFieldAvarohana = new JTextField();
		textFieldAvarohana.setFont(panelDefaultFont);
		GridBagConstraints gbc_textFieldAvarohana = new GridBagConstraints();
		gbc_textFieldAvarohana.gridwidth = 8;
		gbc_textFieldAvarohana.insets = new Insets(0, 0, 5, 5);
		gbc_textFieldAvarohana.fill = GridBagConstraints.BOTH;
		gbc_textFieldAvarohana.gridx = 1;
		gbc_textFieldAvarohana.gridy = 9;
		add(textFieldAvarohana, gbc_textFieldAvarohana);
		textFieldAvarohana.setColumns(10);

		separatorTop = new JSeparator();
		GridBagConstraints gbc_separatorTop = new GridBagConstraints();
		gbc_separatorTop.fill = GridBagConstraints.HORIZONTAL;
		gbc_separatorTop.gridwidth = 9;
		gbc_separatorTop.insets = new Insets(0, 0, 5, 5);
		gbc_separatorTop.gridx = 0;
		gbc_separatorTop.gridy = 10;
		add(separatorTop, gbc_separatorTop);

		btnParivartane = new JButton("ಪರಿವರ್ತನೆ");
		btnParivartane.addActionListener(this);
		btnParivartane.setFont(panelDefaultFont);
		GridBagConstraints gbc_btnParivartane = new GridBagConstraints();
		gbc_btnParivartane.insets = new Insets(0, 0, 5, 5);
		gbc_btnParivartane.gridwidth = 3;
		gbc_btnParivartane.gridx = 1;
		gbc_btnParivartane.gridy = 11;
		add(btnParivartane, gbc_btnParivartane);
		// The convert button now has this listener twice, so one click delivers two action events;
		// the toggle on _lastButtonPressed in actionPerformed lets only the first of each pair run
		// the conversion.
		btnParivartane.addActionListener(this);

		btnClose = new JButton("ಮರೆ");
		btnClose.setFont(panelDefaultFont);
		GridBagConstraints gbc_btnCancel = new GridBagConstraints();
		gbc_btnCancel.insets = new Insets(0, 0, 5, 0);
		gbc_btnCancel.gridwidth = 3;
		gbc_btnCancel.gridx = 7;
		gbc_btnCancel.gridy = 11;
		add(btnClose, gbc_btnCancel);
		btnClose.addActionListener(this);

		// Every row weight is zero, so this glue's weighty of 1.0 gives row 12 all the extra
		// vertical space and keeps rows 0 to 11 packed at the top.
		GridBagConstraints fillerTop = new GridBagConstraints();
		fillerTop.gridx = 0;
		fillerTop.gridy = 12;
		fillerTop.weighty = 1.0f;
		fillerTop.fill = GridBagConstraints.VERTICAL;

		this.add(Box.createVerticalGlue(), fillerTop);

	}

	/**
	 * This method fills the combo box items
	 * 
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 * @throws IOException
	 */
	private void loadCombobox() throws SAXException, ParserConfigurationException, IOException {

		// Each level's list is requested with the selections above it, so the boxes are filled
		// strictly top down, each from the first item of the box above.
		sEntries = new SangithaEntries();
		// levels: 1 = chakra, 2 = raaga, 3 = janya
		List<String> grpList = sEntries.getComboboxList(1, "", "");
		updatecmbBoxItems(cmbChakra, grpList);
		// Refilling an empty box already selects its first item, so this call fires nothing. An
		// empty list would make it throw IllegalArgumentException, which the constructor does not
		// catch.
		cmbChakra.setSelectedIndex(0);

		String selectedItemChakra = (String) cmbChakra.getSelectedItem();
		List<String> grpListRaaga = sEntries.getComboboxList(2, selectedItemChakra, "");
		updatecmbBoxItems(cmbRaaga, grpListRaaga);
		cmbRaaga.setSelectedIndex(0);

		String selectedItemRaaga = (String) cmbRaaga.getSelectedItem();
		List<String> grpListJanya = sEntries.getComboboxList(3, selectedItemChakra, selectedItemRaaga);
		updatecmbBoxItems(cmbJanya, grpListJanya);
		cmbJanya.setSelectedIndex(0);

	}

	/**
	 * Capture the changed item state in the chakra, raaga or janya box and
	 * reload the dependent boxes or the arohana and avarohana accordingly
	 *
	 * @param e
	 */
	@Override
	public void itemStateChanged(final ItemEvent e) {

		// getStateChange is not checked, so the DESELECTED and SELECTED events of one change both
		// run a branch. Each run reads the boxes' current selections rather than the event's item.
		if (e.getSource().equals(cmbChakra)) {

			String selectedItemChakra = (String) cmbChakra.getSelectedItem();
			List<String> grpListRaaga = sEntries.getComboboxList(2, selectedItemChakra, "");
			updatecmbBoxItems(cmbRaaga, grpListRaaga);
			cmbRaaga.setSelectedIndex(0);

			// The first raaga is taken from the list itself, the same item the refilled box now
			// shows; an empty list makes get(0) throw IndexOutOfBoundsException.
			String selectedItemRaaga = grpListRaaga.get(0);
			List<String> grpListJanya = sEntries.getComboboxList(3, selectedItemChakra, selectedItemRaaga);
			updatecmbBoxItems(cmbJanya, grpListJanya);
			cmbJanya.setSelectedIndex(0);
			// The refilled box has already selected its first janya, so setSelectedIndex(0) fires no event.
			setArohanaAvarohana();
		}

		else if (e.getSource().equals(cmbRaaga)) {

			// Only the raaga changed, so the chakra is read from its box, the janya box is
			// refilled for that pair, and the scales of its first entry are loaded.
			String selectedItemChakra = (String) cmbChakra.getSelectedItem();
			String selectedItemRaaga = (String) cmbRaaga.getSelectedItem();
			List<String> grpListJanya = sEntries.getComboboxList(3, selectedItemChakra, selectedItemRaaga);
			updatecmbBoxItems(cmbJanya, grpListJanya);
			cmbJanya.setSelectedIndex(0);
			setArohanaAvarohana();
		} else if (e.getSource().equals(cmbJanya)) {
			// A janya change needs no refill, only a reload of the two fields.
			setArohanaAvarohana();
		}

	}

	/**
	 * Sets Aarohana Avarohana for given raagaa
	 */
	private void setArohanaAvarohana() {

		String strChakra = (String) cmbChakra.getSelectedItem();
		String strRaaga = (String) cmbRaaga.getSelectedItem();
		String strJanya = (String) cmbJanya.getSelectedItem();

		// Each descendant step searches inside the node matched before it; for chakra A, raaga B
		// and janya C the path is //Chakra[@Name='A']//Raaga[@Name='B']//Janya[@Name='C']. The
		// names go into single-quoted literals exactly as the boxes hold them.
		String strPath = "//Chakra[@Name='" + strChakra + "']" + "//Raaga[@Name='" + strRaaga + "']" + "//Janya[@Name='"
				+ strJanya + "']";
		try {
			// Index 0 is taken as the arohana and index 1 as the avarohana; a list with fewer than
			// two entries throws IndexOutOfBoundsException here, which is not caught. An
			// XPathExpressionException is printed and leaves both fields unchanged.
			List<String> strArohanaAvarohana = sEntries.getArohaAvarohana(strPath);
			textFieldArohana.setText(strArohanaAvarohana.get(0));
			textFieldAvarohana.setText(strArohanaAvarohana.get(1));
		} catch (XPathExpressionException e1) {
			e1.printStackTrace();
		}

	}

	/**
	 * Updates the combo box for the items, with its item listeners detached
	 * meanwhile
	 */
	private void updatecmbBoxItems(final JComboBox<String> cmbBox, final List<String> itemList) {

		// Listeners are copied out first so that the same ones go back on in the same order after
		// the refill. While they are off, the selection changes caused by removing and adding
		// items do not reach itemStateChanged, which would otherwise re-enter this panel's refill
		// logic mid-update.
		ItemListener[] listeners = cmbBox.getItemListeners();

		for (ItemListener listener : listeners) {
			cmbBox.removeItemListener(listener);
		}

		if (cmbBox.getItemCount() > 0) {
			cmbBox.removeAllItems();
		}

		// Items are added in list order, so index 0 is the list's first entry, which the callers
		// then select.
		for (String element : itemList) {
			cmbBox.addItem(element);
		}

		for (ItemListener listener : listeners) {
			cmbBox.addItemListener(listener);
		}

	}

	/**
	 * Implementation of interface for the components
	 * 
	 * @param e
	 */
	@Override
	public void actionPerformed(final ActionEvent e) {

		if (e.getSource().equals(btnParivartane)) {
			JButton buttonPressed = (JButton) e.getSource();
			// On the first event of a click the recorded button differs, so the conversion runs
			// and the button is recorded. On the second event it matches, so the record is cleared
			// for the next click.
			if (_lastButtonPressed != buttonPressed) {
				// A new KavanaAramba is made for each conversion and gets the field texts as they
				// stand, including any edits typed over the loaded scales.
				KavanaAramba vishleshane = new KavanaAramba();
				String strArohana = textFieldArohana.getText();
				String strAvarohana = textFieldAvarohana.getText();
				vishleshane.Parivartane(strArohana, strAvarohana);
				_lastButtonPressed = buttonPressed;
			}

			else {
				_lastButtonPressed = null;
			}

		} else if (e.getSource().equals(btnClose)) {
			// The panel's direct parent must be a JLayeredPane, or the cast throws
			// ClassCastException. removeAll takes away every child of that pane, not only this
			// panel, and the repaint and revalidate refresh the emptied area.
			JLayeredPane parentLayered = (JLayeredPane) getParent();
			parentLayered.removeAll();
			parentLayered.repaint();
			parentLayered.revalidate();
		}

	}

	/**
	 * This method checks for the pattern entered in the Raaga panel and deletes
	 * those
	 *
	 */
	public void cleanRaaga(JTextPane textPane) throws BadLocationException {

		// Both markers are matched character for character, including the runs of '=' around their
		// text, and the removed block runs from the first through the second.
		final String patterenStart = "===============\u0cb0\u0cbe\u0c97========================";
		final String patterenEnd = "==============\u0cb0\u0cbe\u0c97 \u0cae\u0cc1\u0c95\u0ccd\u0ca4\u0cbe\u0caf===================";

		try {
			Document doc = textPane.getDocument();
			textPane.getText(0, doc.getLength());

			int posStart = textPane.getCaretPosition();
			boolean foundStart = false;
			int findLengthStart = patterenStart.length();
			String match;
			boolean wrapped = false;

			// The search starts at the caret. It wraps once to the start of the document when the
			// end is reached without a match, so a marker that lies before the caret is also found.
			if (posStart + findLengthStart > doc.getLength()) {
				posStart = 0;
				wrapped = true;
			}

			// Each pass reads one window of the marker's length and slides it by one character.
			// After the wrap the scan runs from 0 to the end again, so with no match the loop
			// stops once the window passes the end a second time. That leaves foundStart false and
			// removes nothing.
			while (posStart + findLengthStart <= doc.getLength()) {
				match = doc.getText(posStart, findLengthStart);
				if (match.equals(patterenStart)) {
					foundStart = true;
					break;
				}
				posStart++;
				if (!wrapped && posStart + findLengthStart > doc.getLength()) {
					posStart = 0;
					wrapped = true;
				}
			}

			// The end marker is sought only forward from just past the start marker, with no wrap,
			// so an end marker lying before the start marker is never matched.
			int posEnd = posStart + findLengthStart;
			boolean foundEnd = false;
			if (foundStart) {
				int findLengthEnd = patterenEnd.length();
				while (posEnd + findLengthEnd <= doc.getLength()) {
					match = doc.getText(posEnd, findLengthEnd);
					if (match.equals(patterenEnd)) {
						foundEnd = true;
						break;
					}
					posEnd++;
				}

				// If the end marker is the document's last text, the extra character requested
				// lies past the end, so remove throws BadLocationException after the block has
				// already been selected.
				if (foundEnd) {
					textPane.setSelectionStart(posStart);
					textPane.setSelectionEnd(posEnd + findLengthEnd);
					textPane.getCaret().setSelectionVisible(true);
					// The removal starts at the start marker and ends one character past the end
					// marker, with the line break that ends the block. For example, with posStart
					// 10, posEnd 50 and an end marker of 40 characters, it removes 81 characters
					// from offset 10 through offset 90.
					doc.remove(posStart, (posEnd - posStart) + findLengthEnd + 1);
				}

			}

			return;
		} catch (Exception e) {
			// Every exception, including BadLocationException from the reads or the removal, is
			// printed here, so in the shown code none reaches the caller.
			e.printStackTrace();
		}

	}

}
