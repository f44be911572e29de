package commons;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.InputStream;

import gui.KavanaTextPane;

/**
 * Loads the program's own font from /Resources on the classpath and registers it, so it can be
 * used by name. When the file is not there, a logical font stands in; it shows Kannada through
 * whatever installed font covers the script.
 */
public class Custom {

	private static final String CUSTOM_FONT_FILE = "KavanaSans-Regular.ttf";

	public static Font get_customFont(int size) {
		return get_customFont(size, CUSTOM_FONT_FILE);
	}

	/** Never throws and never returns null: FontSettings calls it from its static initializer. */
	public static Font get_customFont(int size, String fontFileName) {
		try (InputStream in = Custom.class.getResourceAsStream("/Resources/" + fontFileName)) {
			if (in != null) {
				Font font = Font.createFont(Font.TRUETYPE_FONT, in);
				GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(font);
				return font.deriveFont(Font.PLAIN, (float) size);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new Font(Font.SANS_SERIF, Font.PLAIN, size);
	}

	/** Puts the custom font on the selection, or on the caret for the next typed text. */
	public static void applyCustomFontAtCaret() {
		KavanaTextPane.getInstance().setFontFamilyOnSelectionOrCaret(get_customFont(12).getFontName());
	}
}
