/*
 * Shows one status message at a time in a single label, built on first use. A call without a
 * colour resets the colour, so a coloured warning does not carry over into the next message.
 */
package gui;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import commons.FontSettings;

/** The status line at the bottom of the window; it can be reached before the window exists. */
public class KavanaStatusBar extends JPanel {

	private static KavanaStatusBar instance;

	private final JLabel statusPane = new JLabel("ಸಿದ್ಧ");
	private final Color defaultColor;

	public static synchronized KavanaStatusBar getInstance() {
		if (instance == null) {
			instance = new KavanaStatusBar();
		}
		return instance;
	}

	private KavanaStatusBar() {
		super(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(2, 8, 2, 8));
		statusPane.setFont(FontSettings.defaultFont);
		// Taken before any setStatusPane call can change the colour, so plain messages go back to
		// the label's starting foreground.
		defaultColor = statusPane.getForeground();
		add(statusPane, BorderLayout.CENTER);
	}

	public void setStatusPane(String text) {
		setStatusPane(text, defaultColor);
	}

	public void setStatusPane(String text, Color color) {
		statusPane.setForeground(color);
		statusPane.setText(text);
	}

}
