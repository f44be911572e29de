package vyakarana;

import gui.KavanaStatusBar;
import gui.KavanaTextPane;
import gui.LayeredPaneRight;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import panels.PanelKriyaPrakarana;

/**
 * Sentence analysis: the form (ರೂಪನಿಷ್ಪತ್ತಿ) of each word, taken as a verb when KriyaPrakarana
 * finds a verb suffix on it, otherwise as a noun.
 */
public class Vakya {

	private static final Pattern PADA = Pattern.compile("[\\u0C80-\\u0CFF\\u200C\\u200D]+");

	/** One line a word: the word, root or stem + suffixes, and what they mark. */
	public String analyseVakya(String vakya) {
		KriyaPrakarana kriya = new KriyaPrakarana();
		NaamaPrakarana naama = new NaamaPrakarana();
		StringBuilder text = new StringBuilder();
		Matcher m = PADA.matcher(vakya);
		while (m.find()) {
			HashMap<String, String> k = kriya.kriyaPrakaranaVishleshane(m.group());
			if (k.containsKey("ಕಾಲ")) {
				text.append(String.format("%s\t: ಕ್ರಿಯಾಪದ, %s + %s (%s, %s, %s, %s)\n", m.group(), k.get("ಧಾತು"),
						k.get("ಪ್ರತ್ಯಯ"), k.get("ಕಾಲ"), k.get("ಪುರುಷ"), k.get("ವಚನ"), k.get("ಲಿಂಗ")));
			} else {
				HashMap<String, String> n = naama.check_ನಾಮಪ್ರಕರಣ(m.group());
				text.append(String.format("%s\t: ನಾಮಪದ, %s + %s (%s ವಿಭಕ್ತಿ, %s, %s, %s)\n", m.group(), n.get("ಮೂಲ"),
						n.get("ಪ್ರತ್ಯಯ"), n.get("ವಿಭಕ್ತಿ"), n.get("ಕಾರಕಾರ್ಥ"), n.get("ವಚನ"), n.get("ಲಿಂಗ")));
			}
		}
		return text.toString();
	}

	/** Analyses the selected sentence and shows it in the right-hand pane. */
	public void processVakya() {
		String vakya = KavanaTextPane.getInstance().getSelectedText();
		if (vakya == null || vakya.trim().isEmpty()) {
			KavanaStatusBar.getInstance().setStatusPane("ವಾಕ್ಯವನ್ನು ಆಯ್ಕೆ ಮಾಡಿ ಮುಂದುವರೆಸಿ.");
			return;
		}
		PanelKriyaPrakarana panel = new PanelKriyaPrakarana("ವಾಕ್ಯ", "ವಾಕ್ಯ ವಿಶ್ಲೇಷಣೆ");
		panel.setTextAreaKriyaPada(analyseVakya(vakya));
		LayeredPaneRight layeredPane = LayeredPaneRight.getInstance();
		layeredPane.removeAll();
		layeredPane.add(panel);
		layeredPane.repaint();
		layeredPane.revalidate();
	}
}
