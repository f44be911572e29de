/*
 * Builds a modal dialog: the name in bold at twice the default font size, the version line below
 * it, and a button that disposes the dialog. The constructor only lays the dialog out and centres
 * it on the owner; the caller must show it.
 */
package gui;

import commons.FontSettings;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/** The program's name and version, in a dialog owned by the main window. */
public class AboutBox extends JDialog {

	private static final long serialVersionUID = 1L;
	public static final String VERSION = "1.0";

	public AboutBox(JFrame owner) {
		super(owner, "ಪರಿಚಯ", true);
		JLabel name = new JLabel("ಕವನ (Kavana)", SwingConstants.CENTER);
		name.setFont(FontSettings.defaultFont.deriveFont(Font.BOLD, FontSettings.defaultFont.getSize2D() * 2));
		JLabel version = new JLabel("ಆವೃತ್ತಿ " + VERSION, SwingConstants.CENTER);
		version.setFont(FontSettings.defaultFont);
		JButton close = new JButton("ಸರಿ");
		close.setFont(FontSettings.defaultFont);
		close.addActionListener(e -> dispose());

		JPanel text = new JPanel(new GridLayout(2, 1, 0, 8));
		text.setBorder(BorderFactory.createEmptyBorder(20, 40, 10, 40));
		text.add(name);
		text.add(version);
		JPanel buttons = new JPanel();
		buttons.add(close);
		add(text, BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
		// pack sizes the dialog to its labels before setLocationRelativeTo centres it, since the
		// centring uses that size.
		pack();
		setLocationRelativeTo(owner);
	}
}
