package panels;

import commons.FontSettings;
import commons.ThemeColor;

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

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * ತಾಳ (experimental): one of the seven suladi taalas in one of the five jaatis and three kaalas.
 * It shows the taala's angas, the aksharakaala count of one aavarta, the swaras that fill it in
 * the chosen kaala, and the beat pattern: ತ is a clap, ೨ ೩ … the finger counts of a laghu and ವೀ
 * the wave of a drutam.
 */
public class PanelTaala extends JPanel implements ActionListener, ItemListener {

	private static final long serialVersionUID = 1L;

	private String[] kaalaList = { "೧ನೇ ಕಾಲ", "೨ನೇ ಕಾಲ", "೩ನೇ ಕಾಲ" };
	private String[] taalaList = { "ಧ್ರುವತಾಳ", "ಮಠ್ಯತಾಳ", "ರೂಪಕತಾಳ", "ಝಂಪೆತಾಳ", "ತ್ರಿಪುಟತಾಳ", "ಅಟತಾಳ",
			"ಏಕತಾಳ" };
	private String[] jaatiList = { "ತ್ರಿಶ್ರಜಾತಿ(೩)", "ಚತುರಶ್ರಜಾತಿ(೪)", "ಖಂಡಜಾತಿ(೫)", "ಮಿಶ್ರಜಾತಿ(೭)",
			"ಸಂಕೀರ್ಣಜಾತಿ(೯)" };
	/**
	 * The angas of each taala, in taalaList's order: L a laghu (as many aksharakaalas as the
	 * jaati), D a drutam (2), A an anudrutam (1).
	 */
	private String[] angaList = { "LDLL", "LDL", "DL", "LAD", "LDD", "LLDD", "L" };
	private int[] jaatiLaghu = { 3, 4, 5, 7, 9 };
	/** Swaras to one aksharakaala in the first, second and third kaala. */
	private int[] kaalaSwara = { 1, 2, 4 };

	JComboBox<String> cmbTaala;
	JComboBox<String> cmbJaati;
	JComboBox<String> cmbKaala;
	JTextField textFieldAnga;
	JTextField textFieldAkshara;
	JTextField textFieldSwara;
	JTextField textFieldPettu;
	JButton btnClose;

	public PanelTaala() {
		initialise();
		// ತ್ರಿಪುಟ in ಚತುರಶ್ರ ಜಾತಿ, the aadi taala, to start with.
		cmbTaala.setSelectedIndex(4);
		cmbJaati.setSelectedIndex(1);
		showTaala();
	}

	private void initialise() {
		Color customBgColor = ThemeColor.getThemeColor();
		setSize(new Dimension(450, 600));
		String strDefaultFont = FontSettings.defaultFontName;
		Font panelDefaultFont = new Font(strDefaultFont, Font.PLAIN, (int) ((FontSettings.defaultFontSize) * 96.0 / 72.0));
		setBackground(customBgColor);

		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] { 0, 30, 30, 30, 30, 30, 30, 30, 30, 0 };
		setLayout(gridBagLayout);

		JLabel lblTaala = new JLabel("ತಾಳ");
		lblTaala.setFont(panelDefaultFont);
		GridBagConstraints gbc_lblTaala = new GridBagConstraints();
		gbc_lblTaala.gridwidth = 3;
		gbc_lblTaala.insets = new Insets(0, 0, 5, 5);
		gbc_lblTaala.gridx = 3;
		gbc_lblTaala.gridy = 0;
		add(lblTaala, gbc_lblTaala);

		cmbTaala = addCombo("ತಾಳ", taalaList, 1, panelDefaultFont);
		cmbJaati = addCombo("ಜಾತಿ", jaatiList, 2, panelDefaultFont);
		cmbKaala = addCombo("ಕಾಲ", kaalaList, 3, panelDefaultFont);

		JSeparator separatorTop = new JSeparator();
		GridBagConstraints gbc_separatorTop = new GridBagConstraints();
		gbc_separatorTop.fill = GridBagConstraints.HORIZONTAL;
		gbc_separatorTop.gridwidth = 9;
		gbc_separatorTop.insets = new Insets(0, 0, 5, 5);
		gbc_separatorTop.gridx = 0;
		gbc_separatorTop.gridy = 4;
		add(separatorTop, gbc_separatorTop);

		textFieldAnga = addField("ಅಂಗಗಳು", 5, panelDefaultFont);
		textFieldAkshara = addField("ಅಕ್ಷರಕಾಲ", 6, panelDefaultFont);
		textFieldSwara = addField("ಸ್ವರಗಳು", 7, panelDefaultFont);
		textFieldPettu = addField("ಪೆಟ್ಟು", 8, panelDefaultFont);

		btnClose = new JButton("ಮರೆ");
		btnClose.setFont(panelDefaultFont);
		GridBagConstraints gbc_btnCancel = new GridBagConstraints();
		gbc_btnCancel.insets = new Insets(0, 0, 0, 5);
		gbc_btnCancel.gridwidth = 3;
		gbc_btnCancel.gridx = 6;
		gbc_btnCancel.gridy = 9;
		add(btnClose, gbc_btnCancel);
		btnClose.addActionListener(this);

		// Only this row has vertical weight, so it takes the spare height and keeps the rest at
		// the top.
		GridBagConstraints filler = new GridBagConstraints();
		filler.gridx = 0;
		filler.gridy = 10;
		filler.weighty = 1.0;
		filler.fill = GridBagConstraints.VERTICAL;
		add(Box.createVerticalGlue(), filler);
	}

	/** A label in column 0 and a combo box of the items across the rest of the row. */
	private JComboBox<String> addCombo(String label, String[] items, int row, Font font) {
		JLabel lbl = new JLabel(label);
		lbl.setFont(font);
		lbl.setHorizontalAlignment(SwingConstants.TRAILING);
		GridBagConstraints gbc_lbl = new GridBagConstraints();
		gbc_lbl.fill = GridBagConstraints.HORIZONTAL;
		gbc_lbl.insets = new Insets(0, 0, 5, 5);
		gbc_lbl.gridx = 0;
		gbc_lbl.gridy = row;
		add(lbl, gbc_lbl);

		JComboBox<String> cmb = new JComboBox<String>(items);
		cmb.setFont(font);
		GridBagConstraints gbc_cmb = new GridBagConstraints();
		gbc_cmb.gridwidth = 8;
		gbc_cmb.insets = new Insets(0, 0, 5, 5);
		gbc_cmb.fill = GridBagConstraints.BOTH;
		gbc_cmb.gridx = 1;
		gbc_cmb.gridy = row;
		add(cmb, gbc_cmb);
		cmb.addItemListener(this);
		return cmb;
	}

	/** A label in column 0 and a read-only field across the rest of the row. */
	private JTextField addField(String label, int row, Font font) {
		JLabel lbl = new JLabel(label);
		lbl.setFont(font);
		lbl.setHorizontalAlignment(SwingConstants.TRAILING);
		GridBagConstraints gbc_lbl = new GridBagConstraints();
		gbc_lbl.fill = GridBagConstraints.HORIZONTAL;
		gbc_lbl.insets = new Insets(0, 0, 5, 5);
		gbc_lbl.gridx = 0;
		gbc_lbl.gridy = row;
		add(lbl, gbc_lbl);

		JTextField field = new JTextField();
		field.setFont(font);
		field.setEditable(false);
		GridBagConstraints gbc_field = new GridBagConstraints();
		gbc_field.gridwidth = 8;
		gbc_field.insets = new Insets(0, 0, 5, 5);
		gbc_field.fill = GridBagConstraints.BOTH;
		gbc_field.gridx = 1;
		gbc_field.gridy = row;
		add(field, gbc_field);
		field.setColumns(10);
		return field;
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		if (e.getStateChange() == ItemEvent.SELECTED) {
			showTaala();
		}
	}

	/** Fills the four fields from the chosen taala, jaati and kaala. */
	private void showTaala() {
		String angas = angaList[cmbTaala.getSelectedIndex()];
		int laghu = jaatiLaghu[cmbJaati.getSelectedIndex()];

		StringBuilder anga = new StringBuilder();
		StringBuilder pettu = new StringBuilder();
		int akshara = 0;
		for (char c : angas.toCharArray()) {
			if (anga.length() > 0) {
				anga.append(" ");
				pettu.append(" | ");
			}
			if (c == 'L') {
				anga.append("ಲಘು(" + kannadaNumber(laghu) + ")");
				pettu.append("ತ");
				for (int i = 2; i <= laghu; i++) {
					pettu.append(" " + kannadaNumber(i));
				}
				akshara += laghu;
			} else if (c == 'D') {
				anga.append("ದ್ರುತ");
				pettu.append("ತ ವೀ");
				akshara += 2;
			} else {
				anga.append("ಅನುದ್ರುತ");
				pettu.append("ತ");
				akshara += 1;
			}
		}
		textFieldAnga.setText(anga.toString());
		textFieldAkshara.setText(kannadaNumber(akshara));
		textFieldSwara.setText(kannadaNumber(akshara * kaalaSwara[cmbKaala.getSelectedIndex()]));
		textFieldPettu.setText(pettu.toString());
	}

	/** The number in Kannada digits, as the lists above write them. */
	private String kannadaNumber(int number) {
		StringBuilder digits = new StringBuilder();
		for (char c : Integer.toString(number).toCharArray()) {
			digits.append((char) ('೦' + (c - '0')));
		}
		return digits.toString();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource().equals(btnClose)) {
			// As in the other panels: the parent must be a JLayeredPane, and every child of it
			// is removed.
			JLayeredPane parentLayered = (JLayeredPane) getParent();
			parentLayered.removeAll();
			parentLayered.repaint();
			parentLayered.revalidate();
		}
	}
}
