package gui;

import java.util.Locale;

import javax.swing.JPanel;

/** The shape layer on the pages (issue 8 fills it in). */
public class ShapePanel extends JPanel {

	public void setLanguage(Locale locale) {
	}
}
