package panels;

import commons.FontSettings;
import commons.ThemeColor;

import configuration.ConfigsKavana;

import gui.KavanaTextPane;
import gui.toolBars.ToolbarFactory;

import norriro.LanguageManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

/**
 * ಪ್ರಾಶಸ್ತ್ಯಗಳು: the settings the program reads (interface language, the document's default font
 * and size, the theme colour of the right-hand panels). ಉಳಿಸು saves them through ConfigsKavana and
 * applies them at once; applySavedFont applies the saved font again when the program starts.
 */
public class PanelSettings extends JPanel implements ActionListener {

	private static final long serialVersionUID = 1L;

	public static final String FONT_FAMILY = "DefaultFontFamily";
	public static final String FONT_SIZE = "DefaultFontSize";

	// The names the 🌐 menu sends, in its order; LanguageManager.setLanguage takes them as they are.
	private static final String[] LANGUAGES = { "ಕನ್ನಡ", "संस्कृत", "తెలుగు", "हिंदी", "മലയാളം", "मराठी", "বাংলা",
			"ગુજરાતી", "English" };

	private JComboBox<String> comboLanguage;
	private JComboBox<String> comboFont;
	private JSpinner spinnerSize;
	private JButton btnColor;
	private Color themeColor;

	/**
	 * Create the panel.
	 */
	public PanelSettings() {
		final String defaultFont = FontSettings.defaultFontName;
		final Font labelFont = new Font(defaultFont, Font.PLAIN, (int) ((FontSettings.defaultFontSize * 96.0) / 72));
		themeColor = ThemeColor.getThemeColor();
		Properties settings = new ConfigsKavana().getConfiguration();

		setMinimumSize(new Dimension(250, 450));
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWeights = new double[] { 0.0, 1.0, 0.0 };
		setLayout(gridBagLayout);
		setBackground(themeColor);

		JLabel lblTitle = new JLabel("ಪ್ರಾಶಸ್ತ್ಯಗಳು");
		lblTitle.setFont(labelFont);
		lblTitle.setHorizontalAlignment(SwingConstants.LEFT);
		add(lblTitle, gbc(0, 0, GridBagConstraints.WEST));

		JButton btnCancel = new JButton("X");
		btnCancel.setToolTipText("ಮರೆ");
		btnCancel.setFont(labelFont);
		btnCancel.addActionListener(this);
		add(btnCancel, gbc(2, 0, GridBagConstraints.EAST));

		comboLanguage = new JComboBox<>(LANGUAGES);
		comboLanguage.setSelectedItem(settings.getProperty("SelectedLanguage", "ಕನ್ನಡ"));
		addRow("ಭಾಷೆ", comboLanguage, 1, labelFont);

		comboFont = new JComboBox<>(ToolbarFactory.availableFontFamilies());
		comboFont.setSelectedItem(KavanaTextPane.getDefaultFontFamily());
		addRow("ಅಕ್ಷರಶೈಲಿ", comboFont, 2, labelFont);

		spinnerSize = new JSpinner(new SpinnerNumberModel(KavanaTextPane.getDefaultFontSize(), 6, 72, 1));
		addRow("ಗಾತ್ರ", spinnerSize, 3, labelFont);

		// The button shows the chosen colour; a click opens the colour chooser.
		btnColor = new JButton("ಬಣ್ಣ");
		btnColor.setFont(labelFont);
		btnColor.setBackground(themeColor);
		btnColor.addActionListener(this);
		addRow("ಹಿನ್ನೆಲೆ", btnColor, 4, labelFont);

		JButton btnSave = new JButton("ಉಳಿಸು");
		btnSave.setFont(labelFont);
		btnSave.addActionListener(this);
		add(btnSave, gbc(2, 5, GridBagConstraints.EAST));

		// Only the last row has weight, so the rows above stay at the top.
		GridBagConstraints filler = gbc(0, 6, GridBagConstraints.CENTER);
		filler.weighty = 1.0;
		add(Box.createVerticalGlue(), filler);
	}

	private void addRow(String label, JComponent field, int row, Font labelFont) {
		JLabel lbl = new JLabel(label);
		lbl.setFont(labelFont);
		add(lbl, gbc(0, row, GridBagConstraints.WEST));
		GridBagConstraints gbcField = gbc(1, row, GridBagConstraints.WEST);
		gbcField.gridwidth = 2;
		gbcField.fill = GridBagConstraints.HORIZONTAL;
		add(field, gbcField);
	}

	private static GridBagConstraints gbc(int x, int y, int anchor) {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = anchor;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.gridx = x;
		gbc.gridy = y;
		return gbc;
	}

	/**
	 * Applies the default font saved by this panel to the text pane. A setting that is missing or
	 * not a number leaves the pane's own default.
	 */
	public static void applySavedFont() {
		Properties settings = new ConfigsKavana().getConfiguration();
		String family = settings.getProperty(FONT_FAMILY);
		if (family != null) {
			KavanaTextPane.setDefaultFontFamily(family);
		}
		try {
			KavanaTextPane.setDefaultFontSize(Integer.parseInt(settings.getProperty(FONT_SIZE)));
		} catch (NumberFormatException e) {
			// no saved size
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		switch (e.getActionCommand()) {
		case "X": {
			// Same as the other panels: the direct parent is the right-hand layered pane, and all
			// its children go.
			JLayeredPane parentLayered = (JLayeredPane) getParent();
			parentLayered.removeAll();
			parentLayered.repaint();
			parentLayered.revalidate();
		}
			break;
		case "ಬಣ್ಣ": {
			Color chosen = JColorChooser.showDialog(this, "ಬಣ್ಣ", themeColor);
			// Cancel returns null and keeps the colour.
			if (chosen != null) {
				themeColor = chosen;
				btnColor.setBackground(chosen);
			}
		}
			break;
		case "ಉಳಿಸು":
			saveAndApply();
			break;
		}
	}

	/**
	 * Saves into a fresh copy of the settings, so keys other parts wrote meanwhile are kept, then
	 * applies: the language relabels the window, the font becomes the pane's default, and the
	 * colour is this panel's background and every panel's opened later.
	 */
	private void saveAndApply() {
		String language = (String) comboLanguage.getSelectedItem();
		String family = (String) comboFont.getSelectedItem();
		int size = (Integer) spinnerSize.getValue();
		ConfigsKavana configs = new ConfigsKavana();
		Properties settings = configs.getConfiguration();
		settings.setProperty("SelectedLanguage", language);
		settings.setProperty(FONT_FAMILY, family);
		settings.setProperty(FONT_SIZE, String.valueOf(size));
		settings.setProperty(ThemeColor.KEY,
				String.format("#%02x%02x%02x", themeColor.getRed(), themeColor.getGreen(), themeColor.getBlue()));
		configs.saveConfiguration(settings);

		LanguageManager.setLanguage(language);
		KavanaTextPane.setDefaultFontFamily(family);
		KavanaTextPane.setDefaultFontSize(size);
		setBackground(themeColor);
		repaint();
	}
}
