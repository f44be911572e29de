/*
 * Builds a right-hand panel where the user writes ganas or laghu/guru marks; the button or Enter
 * runs vritta, which gets a laghu/guru string from KavanaAramba and writes that string, its ganas,
 * its akshara and maatra counts, its uddishta place out of all patterns of that length, and its
 * khyata name when KavanaAramba has one. The X button empties the layered pane that holds the
 * panel.
 */
package panels;

import commons.FontSettings;
import commons.ThemeColor;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigInteger;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import textProcessor.KavanaAramba;

/**
 * A new vritta from the ganas or the laghu/guru marks the user writes: its pattern, ganas,
 * akshara and maatra counts, its place (uddishta) in the prastara of that many aksharas, and
 * whether it is one of the khyata vrittas.
 */
public class PanelHosaVrittagalu extends JPanel {

	private static final long serialVersionUID = 1L;
	private JTextField textFieldGana;
	private JTextArea textAreaVritta;

	public PanelHosaVrittagalu() {
		String defaultFont = FontSettings.defaultFontName;
		// The size is turned from points to pixels at 96 DPI, so a default of 12 gives 16.
		Font font = new Font(defaultFont, Font.PLAIN, (int) (FontSettings.defaultFontSize * 96.0 / 72.0));
		setMinimumSize(new Dimension(250, 450));
		setBackground(ThemeColor.getThemeColor());
		setLayout(new GridBagLayout());

		JLabel lblTitle = new JLabel("ಹೊಸ ವೃತ್ತ");
		lblTitle.setFont(font);
		add(lblTitle, gbc(0, 0, 1, GridBagConstraints.WEST));

		JButton btnCancel = new JButton("X");
		btnCancel.setToolTipText("ಮರೆ");
		btnCancel.setFont(font);
		// The panel sits directly in the right-hand JLayeredPane; closing empties that pane.
		btnCancel.addActionListener(e -> {
			JLayeredPane parentLayered = (JLayeredPane) getParent();
			parentLayered.removeAll();
			parentLayered.repaint();
			parentLayered.revalidate();
		});
		add(btnCancel, gbc(1, 0, 1, GridBagConstraints.EAST));

		JLabel lblGana = new JLabel("ಗಣ ಅಥವಾ ಲಘು-ಗುರು (U —)");
		lblGana.setFont(font);
		add(lblGana, gbc(0, 1, 2, GridBagConstraints.WEST));

		textFieldGana = new JTextField();
		textFieldGana.setFont(font);
		GridBagConstraints gbc_textField = gbc(0, 2, 2, GridBagConstraints.WEST);
		gbc_textField.fill = GridBagConstraints.HORIZONTAL;
		add(textFieldGana, gbc_textField);

		JButton btnRachisu = new JButton("ರಚಿಸು");
		btnRachisu.setFont(font);
		btnRachisu.addActionListener(e -> vritta());
		// Enter in the field runs the same computation as the button.
		textFieldGana.addActionListener(e -> vritta());
		add(btnRachisu, gbc(1, 3, 1, GridBagConstraints.EAST));

		textAreaVritta = new JTextArea();
		textAreaVritta.setEditable(false);
		textAreaVritta.setLineWrap(true);
		textAreaVritta.setFont(font);
		GridBagConstraints gbc_textArea = gbc(0, 4, 2, GridBagConstraints.CENTER);
		gbc_textArea.fill = GridBagConstraints.BOTH;
		gbc_textArea.weightx = 1.0;
		gbc_textArea.weighty = 1.0;
		add(new JScrollPane(textAreaVritta), gbc_textArea);
	}

	private static GridBagConstraints gbc(int x, int y, int width, int anchor) {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = x;
		gbc.gridy = y;
		gbc.gridwidth = width;
		gbc.anchor = anchor;
		gbc.insets = new Insets(5, 5, 5, 5);
		return gbc;
	}

	private void vritta() {
		String laghuGuru = KavanaAramba.ganadindaLaghuGuru(textFieldGana.getText());
		// A null or empty result means nothing in the input was read as a gana or a mark, so a
		// hint is shown in its place.
		if (laghuGuru == null || laghuGuru.isEmpty()) {
			textAreaVritta.setText("ಗಣಗಳನ್ನು (ಯ ಮ ತ ರ ಜ ಭ ನ ಸ ಲ ಗ) ಅಥವಾ ಲಘು-ಗುರುಗಳನ್ನು (U —) ಬರೆಯಿರಿ");
			return;
		}
		// Pingala's uddishta: 1 plus 2^i for every laghu at place i from the left.
		BigInteger uddishta = BigInteger.ONE;
		// Starting at 1 makes the all-guru pattern place 1 and the all-laghu pattern place 2^n;
		// BigInteger keeps the shift exact past 63 aksharas, where a long would overflow.
		int maatre = 0;
		// Example, pattern laghu guru laghu: i=0 adds 1 (uddishta 2, maatre 1), i=1 adds nothing
		// (maatre 3), i=2 adds 4 (uddishta 6, maatre 4), shown as 6 / 8.
		for (int i = 0; i < laghuGuru.length(); i++) {
			if (laghuGuru.charAt(i) == KavanaAramba.LAGHU) {
				uddishta = uddishta.add(BigInteger.ONE.shiftLeft(i));
				maatre += 1;
			} else {
				maatre += 2;
			}
		}
		// A null name marks the pattern as a new vritta in the last output line.
		String hesaru = KavanaAramba.vrittaHesaru(laghuGuru);
		textAreaVritta.setText("ಲಘು-ಗುರು: " + laghuGuru
				+ "\nಗಣ: " + KavanaAramba.ganagalu(laghuGuru)
				+ "\nಅಕ್ಷರ: " + laghuGuru.length() + ", ಮಾತ್ರೆ: " + maatre
				+ "\nಉದ್ದಿಷ್ಟ: " + uddishta + " / " + BigInteger.ONE.shiftLeft(laghuGuru.length())
				+ "\n" + (hesaru == null ? "ಹೊಸ ವೃತ್ತ" : "ಖ್ಯಾತ ವೃತ್ತ: " + hesaru));
	}
}
