package panels;

import commons.FontSettings;
import commons.ThemeColor;

import gui.KavanaTextPane;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

/**
 * ISCII → Unicode. ISCII-91 Kannada text is pasted into the area or loaded from a file; ಪರಿವರ್ತಿಸು
 * converts it and inserts the Unicode text at the caret of the document. A pasted or loaded byte
 * stands in the area as the character of the same number (ISO-8859-1), so both ways reach the
 * converter as the original bytes.
 */
public class Panel_ISCII2UNICODE extends JPanel implements ActionListener {

	private static final long serialVersionUID = 1L;
	private JTextArea textAreaIscii;

	// ISCII-91 bytes 0xA1 to 0xFA in the Kannada script: the Unicode character for each, 0 where
	// the byte has none here. Vowels, consonants and signs follow the ISCII order; 0xD9 (INV),
	// 0xEF (ATR) and 0xF0 (EXT) are handled in convert.
	private static final char[] TABLE = {
			/* A1 */ '\u0C81', '\u0C82', '\u0C83', '\u0C85', '\u0C86', '\u0C87', '\u0C88', '\u0C89', '\u0C8A', '\u0C8B',
			/* AB */ '\u0C8E', '\u0C8F', '\u0C90', '\u0C8F', '\u0C92', '\u0C93', '\u0C94', '\u0C93',
			/* B3 ka */ '\u0C95', '\u0C96', '\u0C97', '\u0C98', '\u0C99', '\u0C9A', '\u0C9B', '\u0C9C', '\u0C9D', '\u0C9E',
			/* BD tta */ '\u0C9F', '\u0CA0', '\u0CA1', '\u0CA2', '\u0CA3', '\u0CA4', '\u0CA5', '\u0CA6', '\u0CA7', '\u0CA8',
			/* C7 nnna */ '\u0CA8', '\u0CAA', '\u0CAB', '\u0CAC', '\u0CAD', '\u0CAE', '\u0CAF', '\u0CAF', '\u0CB0', '\u0CB1',
			/* D1 la */ '\u0CB2', '\u0CB3', '\u0CDE', '\u0CB5', '\u0CB6', '\u0CB7', '\u0CB8', '\u0CB9', 0,
			/* DA aa sign */ '\u0CBE', '\u0CBF', '\u0CC0', '\u0CC1', '\u0CC2', '\u0CC3', '\u0CC6', '\u0CC7', '\u0CC8', '\u0CC7',
			/* E4 o sign */ '\u0CCA', '\u0CCB', '\u0CCC', '\u0CCB', '\u0CCD', '\u0CBC', '\u0964', 0, 0, 0, 0, 0, 0,
			/* F1 digits */ '\u0CE6', '\u0CE7', '\u0CE8', '\u0CE9', '\u0CEA', '\u0CEB', '\u0CEC', '\u0CED', '\u0CEE', '\u0CEF' };

	/**
	 * Create the panel.
	 */
	public Panel_ISCII2UNICODE() {
		final Font labelFont = new Font(FontSettings.defaultFontName, Font.PLAIN,
				(int) ((FontSettings.defaultFontSize * 96.0) / 72));
		setMinimumSize(new Dimension(250, 450));
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWeights = new double[] { 1.0, 0.0, 0.0 };
		gridBagLayout.rowWeights = new double[] { 0.0, 1.0, 0.0 };
		setLayout(gridBagLayout);
		setBackground(ThemeColor.getThemeColor());

		JLabel lblTitle = new JLabel("ISCII → ಯೂನಿಕೋಡ್");
		lblTitle.setFont(labelFont);
		lblTitle.setHorizontalAlignment(SwingConstants.LEFT);
		add(lblTitle, gbc(0, 0, 2));

		JButton btnCancel = new JButton("X");
		btnCancel.setToolTipText("ಮರೆ");
		btnCancel.setFont(labelFont);
		btnCancel.addActionListener(this);
		add(btnCancel, gbc(2, 0, 1));

		textAreaIscii = new JTextArea();
		textAreaIscii.setLineWrap(true);
		GridBagConstraints gbcArea = gbc(0, 1, 3);
		gbcArea.fill = GridBagConstraints.BOTH;
		add(new JScrollPane(textAreaIscii), gbcArea);

		JButton btnFile = new JButton("ಕಡತ");
		btnFile.setFont(labelFont);
		btnFile.addActionListener(this);
		add(btnFile, gbc(1, 2, 1));

		JButton btnConvert = new JButton("ಪರಿವರ್ತಿಸು");
		btnConvert.setFont(labelFont);
		btnConvert.addActionListener(this);
		add(btnConvert, gbc(2, 2, 1));
	}

	private static GridBagConstraints gbc(int x, int y, int width) {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.gridx = x;
		gbc.gridy = y;
		gbc.gridwidth = width;
		gbc.anchor = GridBagConstraints.WEST;
		return gbc;
	}

	/**
	 * Converts ISCII-91 Kannada text, given as one character per byte, to Unicode. Bytes below 0x80
	 * are ASCII. Nukta (0xE9) after some letters makes the letter the standard pairs it with (ಌ ೡ
	 * ೠ, their signs, avagraha); after virama it makes a soft halant (ZWJ), and a doubled virama an
	 * explicit one (ZWNJ). ATR and EXT take the next byte with them; INV and unassigned bytes give
	 * nothing.
	 */
	static String convert(String iscii) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < iscii.length(); i++) {
			int b = iscii.charAt(i) & 0xFF;
			int next = i + 1 < iscii.length() ? iscii.charAt(i + 1) & 0xFF : -1;
			if (b < 0x80) {
				out.append((char) b);
				continue;
			}
			if (b == 0xEF || b == 0xF0) {
				i++;
				continue;
			}
			String pair = null;
			if (next == 0xE9) {
				switch (b) {
				case 0xA6: pair = "\u0C8C"; break;
				case 0xA7: pair = "\u0CE1"; break;
				case 0xAA: pair = "\u0CE0"; break;
				case 0xDB: pair = "\u0CE2"; break;
				case 0xDC: pair = "\u0CE3"; break;
				case 0xDF: pair = "\u0CC4"; break;
				case 0xEA: pair = "\u0CBD"; break;
				case 0xE8: pair = "\u0CCD\u200D"; break;
				}
			} else if (b == 0xE8 && next == 0xE8) {
				pair = "\u0CCD\u200C";
			}
			if (pair != null) {
				out.append(pair);
				i++;
				continue;
			}
			if (b >= 0xA1 && b <= 0xFA && TABLE[b - 0xA1] != 0) {
				out.append(TABLE[b - 0xA1]);
				// YYA (0xCE) and NNNA (0xC7) are their base letters with nukta.
				if (b == 0xCE || b == 0xC7) {
					out.append('\u0CBC');
				}
			}
		}
		return out.toString();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		switch (e.getActionCommand()) {
		case "X": {
			// Same as the other panels: the direct parent is the right-hand layered pane.
			JLayeredPane parentLayered = (JLayeredPane) getParent();
			parentLayered.removeAll();
			parentLayered.repaint();
			parentLayered.revalidate();
		}
			break;
		case "ಕಡತ": {
			JFileChooser chooser = new JFileChooser();
			if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
				try {
					byte[] bytes = Files.readAllBytes(chooser.getSelectedFile().toPath());
					textAreaIscii.setText(new String(bytes, StandardCharsets.ISO_8859_1));
				} catch (IOException ex) {
					JOptionPane.showMessageDialog(this, "**Error: " + ex.getMessage());
				}
			}
		}
			break;
		case "ಪರಿವರ್ತಿಸು":
			KavanaTextPane.getInstance().insertTextAtCaret(convert(textAreaIscii.getText()));
			break;
		}
	}
}
