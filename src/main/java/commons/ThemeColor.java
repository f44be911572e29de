package commons;

import java.awt.Color;

import configuration.ConfigsKavana;

/** The background of the right-pane panels, kept in the settings as ThemeColor (#rrggbb). */
public class ThemeColor {

	public static final String KEY = "ThemeColor";
	public static final Color DEFAULT = new Color(0xE6, 0xEE, 0xF7);

	public static Color getThemeColor() {
		String value = new ConfigsKavana().getConfiguration().getProperty(KEY);
		try {
			return value == null ? DEFAULT : Color.decode(value);
		} catch (NumberFormatException e) {
			return DEFAULT;
		}
	}
}
