package gui.toolBars;

import java.awt.GraphicsEnvironment;
import java.util.Arrays;

public class ToolbarFactory {

	private static boolean skipLegacyFonts;

	/** Leave legacy fonts out of the family list. */
	public static void setSkipLegacyFonts(boolean skip) {
		skipLegacyFonts = skip;
	}

	/**
	 * The installed font families. Legacy fonts are taken to be those that can show neither Latin
	 * nor Unicode Kannada text (symbol faces); glyph-mapped faces cannot be told apart by coverage.
	 */
	public static String[] availableFontFamilies() {
		String[] families = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
		if (!skipLegacyFonts) {
			return families;
		}
		return Arrays.stream(families)
				.filter(f -> { java.awt.Font font = new java.awt.Font(f, java.awt.Font.PLAIN, 12);
					return font.canDisplay('a') || font.canDisplay('\u0C95'); })
				.toArray(String[]::new);
	}
}
