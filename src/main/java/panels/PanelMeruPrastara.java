/*
 * Builds a right-hand panel that takes an akshara count from the spinner and, when the button is
 * pressed, prints every row of the meru from 0 up to that count, then the last row read out per
 * guru count and the total 2^n. The X button empties the layered pane that holds the panel.
 */
package panels;

import commons.FontSettings;
import commons.ThemeColor;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;

/**
 * Pingala's meru: for n aksharas, row n of the triangle tells how many of the 2^n laghu/guru
 * patterns have 0, 1, … n gurus. Each number is the sum of the two above it.
 */
public class PanelMeruPrastara extends JPanel {

	private static final long serialVersionUID = 1L;
	private JSpinner spinnerAksharagalu;
	private JTextArea textAreaMeru;

	public PanelMeruPrastara() {
		String defaultFont = FontSettings.defaultFontName;
		Font font = new Font(defaultFont, Font.PLAIN, (int) (FontSettings.defaultFontSize * 96.0 / 72.0));
		setMinimumSize(new Dimension(250, 450));
		setBackground(ThemeColor.getThemeColor());
		setLayout(new GridBagLayout());

		JLabel lblTitle = new JLabel("ಮೇರು ಪ್ರಸ್ತಾರ");
		lblTitle.setFont(font);
		add(lblTitle, gbc(0, 0, 2, GridBagConstraints.WEST));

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
		add(btnCancel, gbc(2, 0, 1, GridBagConstraints.EAST));

		JLabel lblAksharagalu = new JLabel("ಅಕ್ಷರಗಳು");
		lblAksharagalu.setFont(font);
		add(lblAksharagalu, gbc(0, 1, 1, GridBagConstraints.WEST));

		// Starts at 6, in steps of 1 from 1 to 26; at 26 the largest entry is C(26,13) =
		// 10,400,600, well inside a long.
		spinnerAksharagalu = new JSpinner(new SpinnerNumberModel(6, 1, 26, 1));
		spinnerAksharagalu.setFont(font);
		add(spinnerAksharagalu, gbc(1, 1, 1, GridBagConstraints.WEST));

		JButton btnLekka = new JButton("ಲೆಕ್ಕ");
		btnLekka.setFont(font);
		btnLekka.addActionListener(e -> meru());
		add(btnLekka, gbc(2, 1, 1, GridBagConstraints.EAST));

		textAreaMeru = new JTextArea();
		textAreaMeru.setEditable(false);
		textAreaMeru.setFont(font);
		GridBagConstraints gbc_textArea = gbc(0, 2, 3, GridBagConstraints.CENTER);
		gbc_textArea.fill = GridBagConstraints.BOTH;
		gbc_textArea.weightx = 1.0;
		gbc_textArea.weighty = 1.0;
		add(new JScrollPane(textAreaMeru), gbc_textArea);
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

	/** Writes rows 0 to n of the meru, then row n read out per guru count. */
	private void meru() {
		int n = (Integer) spinnerAksharagalu.getValue();
		StringBuilder meru = new StringBuilder();
		// Row 0 is the single 1; each pass of the loop below builds the next row from it.
		long[] saalu = {1};
		for (int r = 0; r <= n; r++) {
			if (r > 0) {
				long[] mundina = new long[r + 1];
				for (int k = 0; k <= r; k++) {
					// Places past either end count as 0. Example, row 2 {1, 2, 1} to row 3: 0+1=1,
					// 1+2=3, 2+1=3, 1+0=1.
					mundina[k] = (k > 0 ? saalu[k - 1] : 0) + (k < r ? saalu[k] : 0);
				}
				// After the loop saalu holds row n, which the per-guru lines below read.
				saalu = mundina;
			}
			meru.append(r).append(":");
			for (long s : saalu) {
				meru.append(' ').append(s);
			}
			meru.append('\n');
		}
		meru.append('\n');
		for (int k = 0; k <= n; k++) {
			meru.append(k).append(" ಗುರು: ").append(saalu[k]).append('\n');
		}
		// The total equals the sum of row n; for n = 3, 1+3+3+1 = 8 = 1 << 3.
		meru.append("ಒಟ್ಟು: ").append(1L << n);
		textAreaMeru.setText(meru.toString());
	}
}
