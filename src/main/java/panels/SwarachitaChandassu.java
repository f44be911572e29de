package panels;

import commons.FontSettings;
import commons.ThemeColor;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import textProcessor.KavanaAramba;

/**
 * A metre rule the user composes from ganas (or laghu/guru marks), checked against the selected
 * lines of the document, or all lines with no selection. The frame sizes this panel to the whole
 * right-hand pane.
 */
public class SwarachitaChandassu extends JPanel {

	private static final long serialVersionUID = 1L;
	private JTextField textFieldNiyama;
	private JTextArea textAreaPhalita;

	public SwarachitaChandassu() {
		String defaultFont = FontSettings.defaultFontName;
		Font font = new Font(defaultFont, Font.PLAIN, (int) (FontSettings.defaultFontSize * 96.0 / 72.0));
		setMinimumSize(new Dimension(250, 450));
		setBackground(ThemeColor.getThemeColor());
		setLayout(new GridBagLayout());

		JLabel lblTitle = new JLabel("ಸ್ವರಚನೆ");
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

		JLabel lblNiyama = new JLabel("ನಿಯಮ: ಗಣ ಅಥವಾ ಲಘು-ಗುರು (U —)");
		lblNiyama.setFont(font);
		add(lblNiyama, gbc(0, 1, 2, GridBagConstraints.WEST));

		textFieldNiyama = new JTextField();
		textFieldNiyama.setFont(font);
		GridBagConstraints gbc_textField = gbc(0, 2, 2, GridBagConstraints.WEST);
		gbc_textField.fill = GridBagConstraints.HORIZONTAL;
		add(textFieldNiyama, gbc_textField);

		// One button per gana, and laghu and guru, adds it to the end of the rule; two rows of five
		// fit the right-hand pane.
		JPanel ganaPanel = new JPanel(new GridLayout(2, 5, 2, 2));
		ganaPanel.setOpaque(false);
		for (String gana : new String[] {"ಯ", "ಮ", "ತ", "ರ", "ಜ", "ಭ", "ನ", "ಸ", "ಲ", "ಗ"}) {
			JButton btnGana = new JButton(gana);
			btnGana.setFont(font);
			btnGana.addActionListener(e -> textFieldNiyama.setText(textFieldNiyama.getText() + gana));
			ganaPanel.add(btnGana);
		}
		GridBagConstraints gbc_gana = gbc(0, 3, 2, GridBagConstraints.WEST);
		gbc_gana.fill = GridBagConstraints.HORIZONTAL;
		add(ganaPanel, gbc_gana);

		JButton btnPareekshe = new JButton("ಪರೀಕ್ಷೆ");
		btnPareekshe.setFont(font);
		btnPareekshe.addActionListener(e -> pareekshe());
		add(btnPareekshe, gbc(1, 4, 1, GridBagConstraints.EAST));

		textAreaPhalita = new JTextArea();
		textAreaPhalita.setEditable(false);
		textAreaPhalita.setFont(font);
		GridBagConstraints gbc_textArea = gbc(0, 5, 2, GridBagConstraints.CENTER);
		gbc_textArea.fill = GridBagConstraints.BOTH;
		gbc_textArea.weightx = 1.0;
		gbc_textArea.weighty = 1.0;
		add(new JScrollPane(textAreaPhalita), gbc_textArea);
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

	/**
	 * For each line: its laghu/guru marks and ✓, or ✗ with the aksharas (from 1) that break the
	 * rule. As in the prastara, a laghu at the end of a line counts as guru.
	 */
	private void pareekshe() {
		String niyama = KavanaAramba.ganadindaLaghuGuru(textFieldNiyama.getText());
		if (niyama == null || niyama.isEmpty()) {
			textAreaPhalita.setText("ಗಣಗಳನ್ನು (ಯ ಮ ತ ರ ಜ ಭ ನ ಸ ಲ ಗ) ಅಥವಾ ಲಘು-ಗುರುಗಳನ್ನು (U —) ಬರೆಯಿರಿ");
			return;
		}
		List<String> saalugalu = KavanaAramba.aaykeyaSaalugalu();
		if (saalugalu.isEmpty()) {
			textAreaPhalita.setText("ಪರೀಕ್ಷಿಸಲು ಸಾಲುಗಳಿಲ್ಲ");
			return;
		}
		StringBuilder phalita = new StringBuilder();
		int sari = 0;
		for (int s = 0; s < saalugalu.size(); s++) {
			String laghuGuru = KavanaAramba.laghuGuru(KavanaAramba.aksharagalu(saalugalu.get(s)));
			phalita.append(s + 1).append(". ").append(laghuGuru).append(' ');
			if (laghuGuru.length() != niyama.length()) {
				phalita.append("✗ ").append(laghuGuru.length()).append(" ಅಕ್ಷರ, ನಿಯಮ ").append(niyama.length()).append('\n');
				continue;
			}
			List<String> bhangagalu = new ArrayList<>();
			for (int i = 0; i < niyama.length(); i++) {
				boolean paadaantya = i == niyama.length() - 1 && niyama.charAt(i) == KavanaAramba.GURU;
				if (laghuGuru.charAt(i) != niyama.charAt(i) && !paadaantya) {
					bhangagalu.add(String.valueOf(i + 1));
				}
			}
			if (bhangagalu.isEmpty()) {
				phalita.append("✓\n");
				sari++;
			} else {
				phalita.append("✗ ಅಕ್ಷರ ").append(String.join(", ", bhangagalu)).append('\n');
			}
		}
		phalita.append(sari).append(" / ").append(saalugalu.size()).append(" ಸಾಲು ನಿಯಮಕ್ಕೆ ಸರಿ");
		textAreaPhalita.setText(phalita.toString());
	}
}
