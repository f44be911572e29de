/*
 * Builds a Swing panel for choosing a raaga through three linked combo boxes (chakra, raaga,
 * janya), showing its arohana and avarohana, playing them through MidiPlayer, and inserting a
 * summary block into the shared KavanaTextPane. The constructor lays out the controls, fills the
 * boxes from SangithaEntries one level at a time, and looks up the scales for the selected triple.
 * Changing a higher box refills the boxes below it and refreshes the scales. Two sliders hold the
 * base note and tempo in fields that the play button reads on a worker thread. The summary block
 * is framed by marker lines, and cleanRaaga removes a block by finding those same markers.
 */
package panels;

import commons.Custom;
import commons.FontSettings;
import commons.ThemeColor;

import gui.KavanaStatusBar;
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
import java.util.concurrent.TimeUnit;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.xml.sax.SAXException;

import player.MidiPlayer;

/**
 * The panel is its own listener for both button clicks and combo-box item events, and each handler
 * branches on the event source to decide what to do.
 */
public class PanelRaaga extends JPanel implements ActionListener, ItemListener {

	private static final long serialVersionUID = -575843435163538346L;

	private String[] kaalaList = { "೧ನೇ ಕಾಲ", "೨ನೇ ಕಾಲ", "೩ನೇ ಕಾಲ" };
	private String[] taalaList = { "ಧ್ರುವತಾಳ", "ಮಠ್ಯತಾಳ", "ರೂಪಕತಾಳ", "ಝಂಪೆತಾಳ", "ತ್ರಿಪುಟತಾಳ", "ಅಟತಾಳ",
			"ಏಕತಾಳ" };
	private String[] jaatiList = { "ತ್ರಿಶ್ರಜಾತಿ(೩)", "ಚತುರಶ್ರಜಾತಿ(೪)", "ಖಂಡಜಾತಿ(೫)", "ಮಿಶ್ರಜಾತಿ(೭)",
			"ಸಂಕೀರ್ಣಜಾತಿ(೯)" };
	private String[] moolaShruti = { "ಸ಼", "ಸ", "ಸಁ" };
	private String[] RaagaList = { "", "" };

	JButton btnSaramsha;
	JButton btnClose;
	/**
	 * This is the singleton pane that addRaaga inserts into. cleanRaaga works on whatever pane it
	 * is given instead of this one.
	 */
	KavanaTextPane textPane;
	int _aksharaCount;
	String _chandassuType;

	private JComboBox<String> cmbChakra;
	private JComboBox<String> cmbRaaga;
	private JComboBox<String> cmbJanya;
	/**
	 * Created in loadCombobox and then used for every later list and scale lookup, so
	 * itemStateChanged and setArohanaAvarohana depend on loadCombobox having run first.
	 */
	private SangithaEntries sEntries;
	private JTextField textFieldArohana;
	private JTextField textFieldAvarohana;
	private JButton btnNudita;
	private JSeparator separatorTop;
	private JSeparator SeparatorBottom;
	private JCheckBox cbxArohana;
	private JCheckBox cbxAvarohana;
	private JSlider ShrutiKaalaSlider;
	private JSlider ShrutiSlider;
	private JLabel lblShruti;
	private JLabel lblShrutiKaala;
	private String strDefaultFont;

	/**
	 * The base note handed to MidiPlayer. It starts at 60, and the slider limits it to 24..96 in
	 * steps of 12.
	 */
	private int ShrutiNote = 60;
	private int bpm = 80;
	/**
	 * Milliseconds per beat, derived from bpm: 60000 ms in a minute / 80 = 750 ms. The slider
	 * listener recomputes it whenever bpm changes.
	 */
	private int ShrutiKaala = 60000 / bpm;

	/**
	 * The order matters: initialise creates the combo boxes and text fields that loadCombobox and
	 * setArohanaAvarohana fill.
	 */
	public PanelRaaga() {
		textPane = KavanaTextPane.getInstance();
		initialise();
		// On a parse or I/O failure, the stack trace is printed and the constructor returns
		// normally, leaving the boxes and fields with whatever had been filled so far.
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
	 * Builds the grid: labels go in column 0, and the inputs span columns 1 to 8, with one
	 * component row roughly every other grid row.
	 */
	private void initialise() {

		Color customBgColor = ThemeColor.getThemeColor();
		setSize(new Dimension(450, 600));
		strDefaultFont = FontSettings.defaultFontName;
		// Converts the configured point size to pixels at 96 per 72; for example, a 12-point
		// setting gives a 16-pixel font.
		Font panelDefaultFont = new Font(strDefaultFont, Font.PLAIN, (int) ((FontSettings.defaultFontSize) * 96.0 / 72.0));
		// This writes into the global look-and-feel defaults, so text fields created after this
		// line anywhere in the application use this font too.
		UIManager.getLookAndFeelDefaults().put("TextField.font", panelDefaultFont);

		setBackground(customBgColor);

		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] { 0, 30, 30, 30, 30, 30, 30, 30, 30, 0 };
		gridBagLayout.rowHeights = new int[] { 0, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 0 };
		gridBagLayout.columnWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE };
		gridBagLayout.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
				0.0, 0.0, 0.0, 0.0 };
		setLayout(gridBagLayout);

		// Row 0
		JLabel lblRaagagalu = new JLabel("ರಾಗಗಳು");
		lblRaagagalu.setFont(panelDefaultFont);
		GridBagConstraints gbc_lblRaagagalu = new GridBagConstraints();
		gbc_lblRaagagalu.gridwidth = 3;
		gbc_lblRaagagalu.insets = new Insets(0, 0, 5, 5);
		gbc_lblRaagagalu.gridx = 3;
		gbc_lblRaagagalu.gridy = 0;
		add(lblRaagagalu, gbc_lblRaagagalu);

		// Row 1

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

		// Registered here, but updatecmbBoxItems detaches this listener while it refills a box, so
		// refills do not re-enter itemStateChanged.
		cmbChakra.addItemListener(this);

		// Row 3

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

		// Row 5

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
		// Row 7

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
		// Read-only for the user. The text comes only from setArohanaAvarohana and is split into
		// notes when played.
		textFieldArohana.setEditable(false);
		GridBagConstraints gbc_textFieldArohana = new GridBagConstraints();
		gbc_textFieldArohana.gridwidth = 8;
		gbc_textFieldArohana.insets = new Insets(0, 0, 5, 5);
		gbc_textFieldArohana.fill = GridBagConstraints.BOTH;
		gbc_textFieldArohana.gridx = 1;
		gbc_textFieldArohana.gridy = 7;
		add(textFieldArohana, gbc_textFieldArohana);
		textFieldArohana.setColumns(10);

		// Row 9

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
		textFieldAvarohana.setEditable(false);
		GridBagConstraints gbc_textFieldAvarohana = new GridBagConstraints();
		gbc_textFieldAvarohana.gridwidth = 8;
		gbc_textFieldAvarohana.insets = new Insets(0, 0, 5, 5);
		gbc_textFieldAvarohana.fill = GridBagConstraints.BOTH;
		gbc_textFieldAvarohana.gridx = 1;
		gbc_textFieldAvarohana.gridy = 9;
		add(textFieldAvarohana, gbc_textFieldAvarohana);
		textFieldAvarohana.setColumns(10);

		// Row 10

		separatorTop = new JSeparator();
		GridBagConstraints gbc_separatorTop = new GridBagConstraints();
		gbc_separatorTop.fill = GridBagConstraints.HORIZONTAL;
		gbc_separatorTop.gridwidth = 9;
		gbc_separatorTop.insets = new Insets(0, 0, 5, 5);
		gbc_separatorTop.gridx = 0;
		gbc_separatorTop.gridy = 10;
		add(separatorTop, gbc_separatorTop);

		// Row 11
		cbxArohana = new JCheckBox("ಆರೋಹಣ");
		// Both checkboxes start selected, so by default a play runs the arohana pass, a pause,
		// then the avarohana pass.
		cbxArohana.setSelected(true);
		cbxArohana.setFont(panelDefaultFont);
		GridBagConstraints gbc_cbxArohana = new GridBagConstraints();
		gbc_cbxArohana.gridwidth = 4;
		gbc_cbxArohana.insets = new Insets(0, 0, 5, 5);
		gbc_cbxArohana.gridx = 0;
		gbc_cbxArohana.gridy = 11;
		add(cbxArohana, gbc_cbxArohana);

		cbxAvarohana = new JCheckBox("ಅವರೋಹಣ");
		cbxAvarohana.setSelected(true);
		cbxAvarohana.setFont(panelDefaultFont);
		GridBagConstraints gbc_cbxAvarohana = new GridBagConstraints();
		gbc_cbxAvarohana.gridwidth = 4;
		gbc_cbxAvarohana.insets = new Insets(0, 0, 5, 5);
		gbc_cbxAvarohana.gridx = 5;
		gbc_cbxAvarohana.gridy = 11;
		add(cbxAvarohana, gbc_cbxAvarohana);
		// Row 12

		lblShruti = new JLabel("ಶೃತಿ");
		lblShruti.setFont(panelDefaultFont);
		lblShruti.setHorizontalAlignment(SwingConstants.TRAILING);
		GridBagConstraints gbc_lblShruti = new GridBagConstraints();
		gbc_lblShruti.insets = new Insets(0, 0, 5, 5);
		gbc_lblShruti.gridx = 0;
		gbc_lblShruti.gridy = 12;
		add(lblShruti, gbc_lblShruti);
		ShrutiSlider = new JSlider();
		// With snap-to-ticks and major ticks every 12 from the minimum, the value can only be 24,
		// 36, 48, 60, 72, 84 or 96. The default 60 sits on a tick.
		ShrutiSlider.setMinimum(24);
		ShrutiSlider.setToolTipText("ಶೃತಿ");
		ShrutiSlider.setPaintLabels(true);
		ShrutiSlider.setSnapToTicks(true);
		ShrutiSlider.setPaintTicks(true);
		ShrutiSlider.setMajorTickSpacing(12);
		ShrutiSlider.setMaximum(96);
		ShrutiSlider.setValue(ShrutiNote);
		ShrutiSlider.setFont(new Font(strDefaultFont, Font.PLAIN, 8));

		ShrutiSlider.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// Updates the field only once the user lets go of the knob, not on every
				// intermediate drag value.
				if (!ShrutiSlider.getValueIsAdjusting()) {
					ShrutiNote = ShrutiSlider.getValue();

				}
			}
		});

		GridBagConstraints gbc_sliderShruti = new GridBagConstraints();
		gbc_sliderShruti.fill = GridBagConstraints.HORIZONTAL;
		gbc_sliderShruti.gridwidth = 8;
		gbc_sliderShruti.insets = new Insets(0, 0, 5, 5);
		gbc_sliderShruti.gridx = 1;
		gbc_sliderShruti.gridy = 12;
		add(ShrutiSlider, gbc_sliderShruti);

		// Row 13

		lblShrutiKaala = new JLabel("ಲಯ");
		lblShrutiKaala.setFont(panelDefaultFont);
		lblShrutiKaala.setHorizontalAlignment(SwingConstants.TRAILING);
		GridBagConstraints gbc_lblShrutiKaala = new GridBagConstraints();
		gbc_lblShrutiKaala.insets = new Insets(0, 0, 5, 5);
		gbc_lblShrutiKaala.gridx = 0;
		gbc_lblShrutiKaala.gridy = 13;
		add(lblShrutiKaala, gbc_lblShrutiKaala);
		ShrutiKaalaSlider = new JSlider();
		// With a minimum of 25, bpm is never zero, which keeps the 60000 / bpm division below
		// valid. Snapping to minor ticks of 5 limits bpm to multiples of 5 up to 300.
		ShrutiKaalaSlider.setMinimum(25);
		ShrutiKaalaSlider.setToolTipText("ಪೆಟ್ಟುಗಳು");
		ShrutiKaalaSlider.setMinorTickSpacing(5);
		ShrutiKaalaSlider.setPaintLabels(true);
		ShrutiKaalaSlider.setSnapToTicks(true);
		ShrutiKaalaSlider.setPaintTicks(true);
		ShrutiKaalaSlider.setMajorTickSpacing(25);
		ShrutiKaalaSlider.setMaximum(300);
		ShrutiKaalaSlider.setValue(bpm);
		ShrutiKaalaSlider.setFont(new Font(strDefaultFont, Font.PLAIN, 8));

		ShrutiKaalaSlider.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				if (!ShrutiKaalaSlider.getValueIsAdjusting()) {
					bpm = ShrutiKaalaSlider.getValue();
					// Integer division truncates: bpm 35 gives 1714 ms, bpm 300 gives 200 ms, and
					// bpm 25 gives 2400 ms.
					ShrutiKaala = 60000 / bpm;
				}
			}
		});

		GridBagConstraints gbc_slider = new GridBagConstraints();
		gbc_slider.fill = GridBagConstraints.HORIZONTAL;
		gbc_slider.gridwidth = 8;
		gbc_slider.insets = new Insets(0, 0, 5, 5);
		gbc_slider.gridx = 1;
		gbc_slider.gridy = 13;
		add(ShrutiKaalaSlider, gbc_slider);

		// Row 14

		btnNudita = new JButton("ನುಡಿ");

		GridBagConstraints gbc_btnNudita = new GridBagConstraints();
		gbc_btnNudita.gridwidth = 3;
		gbc_btnNudita.insets = new Insets(0, 0, 5, 5);
		gbc_btnNudita.gridx = 1;
		gbc_btnNudita.gridy = 14;
		add(btnNudita, gbc_btnNudita);
		btnNudita.addActionListener(this);

		// Row 15
		SeparatorBottom = new JSeparator();
		GridBagConstraints gbc_SeparatorBottom = new GridBagConstraints();
		gbc_SeparatorBottom.fill = GridBagConstraints.HORIZONTAL;
		gbc_SeparatorBottom.gridwidth = 9;
		gbc_SeparatorBottom.insets = new Insets(0, 0, 5, 5);
		gbc_SeparatorBottom.gridx = 0;
		gbc_SeparatorBottom.gridy = 15;
		add(SeparatorBottom, gbc_SeparatorBottom);

		// Row 16

		btnSaramsha = new JButton("ಸಾರಾಂಶ");
		btnSaramsha.addActionListener(this);
		btnSaramsha.setFont(panelDefaultFont);
		GridBagConstraints gbc_btnSaramsha = new GridBagConstraints();
		gbc_btnSaramsha.insets = new Insets(0, 0, 0, 5);
		gbc_btnSaramsha.gridwidth = 3;
		gbc_btnSaramsha.gridx = 1;
		gbc_btnSaramsha.gridy = 16;
		add(btnSaramsha, gbc_btnSaramsha);
		// This is the second registration of the panel on this button, so each click reaches
		// actionPerformed twice; the toggle on _lastButtonPressed there turns that pair of calls
		// into a single addRaaga.
		btnSaramsha.addActionListener(this);

		btnClose = new JButton("ಮರೆ");
		btnClose.setFont(panelDefaultFont);
		GridBagConstraints gbc_btnCancel = new GridBagConstraints();
		gbc_btnCancel.insets = new Insets(0, 0, 0, 5);
		gbc_btnCancel.gridwidth = 3;
		gbc_btnCancel.gridx = 6;
		gbc_btnCancel.gridy = 16;
		add(btnClose, gbc_btnCancel);
		// The close button's handler clears the layered pane that holds this panel.
		btnClose.addActionListener(this);

		// Add glue to push all components to the top
		GridBagConstraints filler = new GridBagConstraints();
		filler.gridx = 0;
		filler.gridy = 17;
		filler.weighty = 1.0;
		filler.fill = GridBagConstraints.VERTICAL;
		add(Box.createVerticalGlue(), filler);
	}

	/**
	 * Level 1 lists the chakras, level 2 the raagas under the chosen chakra, and level 3 the
	 * janyas under the chosen chakra and raaga. Each level reads what the previous box selected.
	 */
	private void loadCombobox() throws SAXException, ParserConfigurationException, IOException {
		sEntries = new SangithaEntries();
		List<String> grpList = sEntries.getComboboxList(1, "", "");
		updatecmbBoxItems(cmbChakra, grpList);
		// setSelectedIndex(0) needs at least one item, so this assumes every level returns a
		// non-empty list. Because the refill ran with listeners detached, no item event fires
		// here.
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
	 * Cascades a selection change downward: a chakra change refills both lower boxes, a raaga
	 * change refills only the janya box, and a janya change only refreshes the scales. Each branch
	 * ends by showing the scales for the new triple.
	 */
	@Override
	public void itemStateChanged(ItemEvent e) {

		if (e.getSource().equals(cmbChakra)) {

			String selectedItemChakra = (String) cmbChakra.getSelectedItem();
			List<String> grpListRaaga = sEntries.getComboboxList(2, selectedItemChakra, "");
			updatecmbBoxItems(cmbRaaga, grpListRaaga);
			cmbRaaga.setSelectedIndex(0);
			// Reads the list's first entry instead of the box; it is the same value, because the
			// box was just filled from this list and set to index 0.
			String selectedItemRaaga = grpListRaaga.get(0);

			List<String> grpListJanya = sEntries.getComboboxList(3, selectedItemChakra, selectedItemRaaga);
			updatecmbBoxItems(cmbJanya, grpListJanya);
			cmbJanya.setSelectedIndex(0);
			// The refilled box has already selected its first janya, so setSelectedIndex(0) fires no event.
			setArohanaAvarohana();

		} else if (e.getSource().equals(cmbRaaga)) {
			// Reads the chakra from its box, since only the raaga changed and the chakra still
			// holds its previous selection.
			String selectedItemChakra = (String) cmbChakra.getSelectedItem();
			String selectedItemRaaga = (String) cmbRaaga.getSelectedItem();
			List<String> grpListJanya = sEntries.getComboboxList(3, selectedItemChakra, selectedItemRaaga);
			updatecmbBoxItems(cmbJanya, grpListJanya);
			cmbJanya.setSelectedIndex(0);
			// Called explicitly, because the janya refill ran with listeners detached and so
			// triggers no event of its own.
			setArohanaAvarohana();

		} else if (e.getSource().equals(cmbJanya)) {
			setArohanaAvarohana();

		}

	}

	/**
	 * Holds the status of the most recent playback pass. Each pass overwrites it, on whichever
	 * thread ran that pass.
	 */
	boolean swaraStatus = false;
	/**
	 * The instrument label passed to every MidiPlayer this panel creates.
	 */
	private String instrIDText = "Instrument: MidiPlayer";
	/**
	 * Flips between the summary button and null on successive calls, so with two listener
	 * registrations the first call of each click runs addRaaga and the second clears the flag.
	 */
	JButton _lastButtonPressed;

	/**
	 * Plays one pass of notes and blocks until it ends, which is why actionPerformed calls it from
	 * a worker thread and not from the Swing event thread. The parameters shadow the fields of the
	 * same names, so the caller decides which values are used.
	 */
	public boolean SaraleNuditha(String[] notes, int ShrutiKaala, int ShrutiNote, int SwaraKaala)
			throws InterruptedException {

		MidiPlayer player = new MidiPlayer(notes, ShrutiKaala, ShrutiNote, SwaraKaala, instrIDText);

		Thread playerThread = new Thread(player);
		playerThread.start();
		try {
			// Waits for the player's run to finish before reading its status. If the wait is
			// interrupted, the trace is printed and the status is read without waiting further.
			playerThread.join();

		} catch (InterruptedException e) {

			e.printStackTrace();
		}
		// A false status is what the play handler reports on the status bar as an error in the
		// notes.
		swaraStatus = player.getStatus();
		return swaraStatus;

	}

	/**
	 * Builds an XPath that narrows from the selected chakra to its raaga to its janya by their
	 * Name attributes, with each name wrapped in single quotes. The result is expected to hold the
	 * arohana at index 0 and the avarohana at index 1.
	 */
	private void setArohanaAvarohana() {

		String strChakra = (String) cmbChakra.getSelectedItem();
		String strRaaga = (String) cmbRaaga.getSelectedItem();
		String strJanya = (String) cmbJanya.getSelectedItem();
		String strPath = "//Chakra[@Name='" + strChakra + "']" + "//Raaga[@Name='" + strRaaga + "']" + "//Janya[@Name='"
				+ strJanya + "']";
		try {
			List<String> strArohanaAvarohana = sEntries.getArohaAvarohana(strPath);
			textFieldArohana.setText(strArohanaAvarohana.get(0));
			textFieldAvarohana.setText(strArohanaAvarohana.get(1));
		} catch (XPathExpressionException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Detaches every item listener, replaces the items, then re-attaches the same listeners in
	 * their original order. Without this, removing items and adding the first one into an empty
	 * box would fire item events mid-refill.
	 */
	private void updatecmbBoxItems(JComboBox<String> cmbBox, List<String> itemList) {
		ItemListener[] listeners = cmbBox.getItemListeners();

		for (ItemListener listener : listeners) {
			cmbBox.removeItemListener(listener);
		}

		// Only clears the box when it holds something; on the first load from initialise the boxes
		// are empty.
		if (cmbBox.getItemCount() > 0)
			cmbBox.removeAllItems();

		for (String element : itemList) {
			cmbBox.addItem(element);
		}

		// The listeners are restored even when itemList is empty, but callers then call
		// setSelectedIndex(0), which needs at least one item.
		for (ItemListener listener : listeners) {
			cmbBox.addItemListener(listener);
		}

	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Prints how many action listeners the clicked button has: 2 for the summary button and 1
		// for the others.
		System.out.println("Count of listeners: " + ((JButton) e.getSource()).getActionListeners().length);
		if (e.getSource().equals(btnSaramsha)) {

			JButton buttonPressed = (JButton) e.getSource();
			// The first call of a click finds a different last button and runs addRaaga; the
			// second call finds the same button and resets the flag, ready for the next click.
			if (_lastButtonPressed != buttonPressed) {
				addRaaga(); // action performed once
				_lastButtonPressed = buttonPressed;
			} else
			{
				_lastButtonPressed = null; // action didn't happen

			}

		} else if (e.getSource().equals(btnClose)) {
			// Assumes the panel was added directly to a JLayeredPane; the cast fails otherwise.
			// removeAll takes this panel and any siblings off that pane.
			JLayeredPane parentLayered = (JLayeredPane) getParent();
			parentLayered.removeAll();
			parentLayered.repaint();
			parentLayered.revalidate();

		} else if (e.getSource().equals(btnNudita)) {
			// Playing waits for each pass and the pause between them, so it runs on its own thread
			// and the window stays live; the button is off until it ends.
			btnNudita.setEnabled(false);
			// Runs the arohana pass and then the avarohana pass, each only if its checkbox is
			// ticked. Each pass waits for SaraleNuditha to return before the next step.
			new Thread(() -> {
				try {
					if (cbxArohana.isSelected()) {
						String txtArohana = textFieldArohana.getText().trim();
						// Splits on single spaces, so two spaces in a row produce an empty note
						// string, and an empty field gives one empty string.
						String[] notes = txtArohana.split(" ");
						if (txtArohana != null) {
							swaraStatus = SaraleNuditha(notes, ShrutiKaala, ShrutiNote, 1);
							if (swaraStatus != true) {
								// The status bar is updated through invokeLater so the change
								// happens on the Swing event thread.
								SwingUtilities.invokeLater(
										() -> KavanaStatusBar.getInstance().setStatusPane("ಸ್ವರಗಳಲ್ಲಿ ದೋಷವಿದೆ"));
							}

						}
					}

					if (cbxAvarohana.isSelected()) {
						String txtAvarohana = textFieldAvarohana.getText().trim();
						String[] notes = txtAvarohana.split(" ");
						if (txtAvarohana != null) {
							// The one-second gap is inserted only when an arohana pass ran before,
							// so playing the avarohana alone starts at once.
							if (cbxArohana.isSelected()) {
								TimeUnit.MILLISECONDS.sleep(1000);
							}
							swaraStatus = SaraleNuditha(notes, ShrutiKaala, ShrutiNote, 1);

							if (swaraStatus != true) {
								SwingUtilities.invokeLater(
										() -> KavanaStatusBar.getInstance().setStatusPane("ಸ್ವರಗಳಲ್ಲಿ ದೋಷವಿದೆ"));
							}

						}
					}

				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				// Sits outside the try block, so the button is re-enabled after both passes
				// complete and also after an interruption.
				SwingUtilities.invokeLater(() -> btnNudita.setEnabled(true));
			}).start();
		}

	}

	/**
	 * Builds a seven-line block: the start marker, five "label :value" lines for chakra, raaga,
	 * janya, arohana and avarohana, and the end marker. Each line ends in a newline, and the block
	 * is inserted at the caret of the shared pane.
	 */
	private void addRaaga() {
		// These marker strings must match those in cleanRaaga character for character, since that
		// method finds a block only by them.
		String patterenStart = "===============ರಾಗ========================";
		String patterenEnd = "==============ರಾಗ ಮುಕ್ತಾಯ===================";
		textPane.getCaretOffset();

		String strChakra = (String) cmbChakra.getSelectedItem();
		String strRaaga = (String) cmbRaaga.getSelectedItem();
		String strJanya = (String) cmbJanya.getSelectedItem();
		String txtArohana = textFieldArohana.getText();
		String txtAvarohana = textFieldAvarohana.getText();

		StringBuilder buildString = new StringBuilder();
		buildString.append(patterenStart + "\n");
		buildString.append("ಚಕ್ರ\t\t" + " :" + strChakra + "\n");
		buildString.append("ಮೇಳ\t\t" + " :" + strRaaga + "\n");
		buildString.append("ಜನ್ಯ\t\t" + " :" + strJanya + "\n");
		buildString.append("ಆರೋಹಣ\t" + " :" + txtArohana + "\n");
		buildString.append("ಅವರೋಹಣ" + ":" + txtAvarohana + "\n");
		buildString.append(patterenEnd + "\n");

		// The custom font is applied at the caret before inserting, so the inserted text takes
		// that font.
		Custom.applyCustomFontAtCaret();
		textPane.insertTextAtCaret(buildString.toString());
	}

	/**
	 * Removes the first raaga block found at or after the caret. When the end of the document is
	 * reached without a start marker, the search restarts once from offset 0, so a block that
	 * lies before the caret is found too.
	 */
	public void cleanRaaga(JTextPane textPane) throws BadLocationException {
		// These must match the markers written by addRaaga.
		String patterenStart = "===============ರಾಗ========================";
		String patterenEnd = "==============ರಾಗ ಮುಕ್ತಾಯ===================";

		try {
			Document doc = textPane.getDocument();
			textPane.getText(0, doc.getLength());
			// The search for the start marker begins at the caret, not at the top of the document.
			int posStart = textPane.getCaretPosition();

			boolean foundStart = false;
			int findLengthStart = patterenStart.length() + 0;
			boolean wrapped = false;
			// If the marker cannot fit between the caret and the end, the search starts at offset
			// 0 at once and counts as already wrapped. For example, in a 100-character document, a
			// caret at 100 - n + 1 with a marker of length n is past that point.
			if (posStart + findLengthStart > doc.getLength()) {
				posStart = 0;
				wrapped = true;
			}
			// Compares a marker-length window at each offset in turn, stepping one character at a
			// time.
			while (posStart + findLengthStart <= doc.getLength()) {
				String match = doc.getText(posStart, findLengthStart);
				if (match.equals(patterenStart)) {
					foundStart = true;
					break;
				}
				posStart++;
				// Wraps back to 0 only once, so a document with no start marker ends the loop
				// after one pass from the caret and one full pass from the top.
				if (!wrapped && posStart + findLengthStart > doc.getLength()) {
					posStart = 0;
					wrapped = true;
				}
			}

			// The end search starts right after the start marker, so it finds the first end marker
			// following the matched start.
			int posEnd = posStart + findLengthStart;

			if (foundStart) {

				boolean foundEnd = false;
				int findLengthEnd = patterenEnd.length() + 0;
				// If no end marker follows, foundEnd stays false and the document is left as it
				// was.
				while (posEnd + findLengthEnd <= doc.getLength()) {
					String match = doc.getText(posEnd, findLengthEnd);
					if (match.equals(patterenEnd)) {
						foundEnd = true;
						break;
					}
					posEnd++;
				}

				if (foundEnd) {
					// Selects the block from the start of its start marker to the end of its end
					// marker. For example, with the start at 50 and the end marker at 200, the
					// selection runs to 200 plus the end-marker length.
					textPane.setSelectionStart(posStart);
					textPane.setSelectionEnd(posEnd + findLengthEnd);
					textPane.getCaret().setSelectionVisible(true);

					// Removes the whole block and the line break that addRaaga put after the end
					// marker.
					doc.remove(posStart, (posEnd - posStart) + findLengthEnd + 1);
				}

			}

		}

		catch (Exception e) {
			// Any failure, including a BadLocationException from getText or remove, is printed
			// here and does not reach the caller.
			e.printStackTrace();
		}

	}

}
