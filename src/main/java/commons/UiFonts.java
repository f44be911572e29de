package commons;

import java.awt.Font;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class UiFonts {

	/** Whether the face can show every character of the text. */
	public static boolean coversText(Font font, String text) {
		return font != null && text != null && font.canDisplayUpTo(text) == -1;
	}

	/** Sets the font only where the component's own font cannot show its text. */
	public static void applyWhereNeeded(JComponent c, Font font) {
		String text = c instanceof AbstractButton ? ((AbstractButton) c).getText()
				: c instanceof JLabel ? ((JLabel) c).getText() : null;
		if (text != null && !coversText(c.getFont(), text)) {
			c.setFont(font.deriveFont(c.getFont() != null ? c.getFont().getSize2D() : font.getSize2D()));
		}
	}
}
