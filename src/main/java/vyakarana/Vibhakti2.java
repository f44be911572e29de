package vyakarana;

import java.util.HashMap;

/**
 * Finds the case (ವಿಭಕ್ತಿ) of a Kannada noun from its suffix. A vowel-initial suffix is looked
 * for after the augments ನ ವ ಯ ದ (ರಾಮನನ್ನು, ಮರವನ್ನು, ಮನೆಯನ್ನು, ಮರದಲ್ಲಿ) and after a dropped
 * final ಉ (ಊರಲ್ಲಿ from ಊರು); the longest match wins.
 */
public class Vibhakti2 {

	/** ವಿಭಕ್ತಿ, ಪ್ರತ್ಯಯ, ಕಾರಕಾರ್ಥ. */
	private static final String[][] VIBHAKTI = {
			{"ಪ್ರಥಮಾ", "ಉ", "ಕರ್ತೃ"},
			{"ದ್ವಿತೀಯಾ", "ಅನ್ನು", "ಕರ್ಮ"},
			{"ತೃತೀಯಾ", "ಇಂದ", "ಕರಣ"},
			{"ಚತುರ್ಥೀ", "ಇಗೆ", "ಸಂಪ್ರದಾನ"},
			{"ಚತುರ್ಥೀ", "ಗೆ", "ಸಂಪ್ರದಾನ"},
			{"ಚತುರ್ಥೀ", "ಕ್ಕೆ", "ಸಂಪ್ರದಾನ"},
			{"ಪಂಚಮೀ", "ದೆಸೆಯಿಂದ", "ಅಪಾದಾನ"},
			{"ಷಷ್ಠೀ", "ಅ", "ಸಂಬಂಧ"},
			{"ಸಪ್ತಮೀ", "ಅಲ್ಲಿ", "ಅಧಿಕರಣ"},
			{"ಸಂಬೋಧನ", "ಏ", "ಸಂಬೋಧನೆ"},
	};
	private static final String SWARA = "ಅಆಇಈಉಊಋಎಏಐಒಓಔ";
	private static final String[] SWARA_CHIHNE = {"", "ಾ", "ಿ", "ೀ", "ು", "ೂ", "ೃ", "ೆ", "ೇ", "ೈ", "ೊ", "ೋ", "ೌ"};
	private static final String AAGAMA = "ನವಯದ";

	/**
	 * Returns ನಾಮಪದ, ವಿಭಕ್ತಿ, ಪ್ರತ್ಯಯ, ಕಾರಕಾರ್ಥ and ಮೂಲ, and ಆಗಮ when an augment was found. A
	 * word with no suffix is taken as ಪ್ರಥಮಾ with the suffix dropped.
	 */
	public HashMap<String, String> get_VibhakthiPratyaya(String pada) {
		String word = pada.trim();
		HashMap<String, String> result = new HashMap<>();
		result.put("ನಾಮಪದ", word);
		result.put("ವಿಭಕ್ತಿ", "ಪ್ರಥಮಾ");
		result.put("ಪ್ರತ್ಯಯ", "ಲೋಪ");
		result.put("ಕಾರಕಾರ್ಥ", "ಕರ್ತೃ");
		result.put("ಮೂಲ", word);
		int longest = 0;
		for (String[] row : VIBHAKTI) {
			int v = SWARA.indexOf(row[1].charAt(0));
			if (v < 0) {
				// A suffix that starts with a consonant is added as it is: ಮನೆಗೆ, ಮರಕ್ಕೆ.
				if (row[1].length() > longest && word.endsWith(row[1]) && word.length() > row[1].length()) {
					longest = row[1].length();
					put(result, row, word.substring(0, word.length() - row[1].length()).trim(), null);
				}
				continue;
			}
			String tail = SWARA_CHIHNE[v] + row[1].substring(1);
			for (char aagama : AAGAMA.toCharArray()) {
				String withAagama = aagama + tail;
				if (withAagama.length() > longest && word.endsWith(withAagama) && word.length() > withAagama.length()) {
					longest = withAagama.length();
					put(result, row, word.substring(0, word.length() - withAagama.length()), String.valueOf(aagama));
				}
			}
			// The stem's final ಉ dropped before the suffix: ಊರು + ಅಲ್ಲಿ = ಊರಲ್ಲಿ.
			int stemEnd = word.length() - tail.length();
			if (!tail.isEmpty() && tail.length() > longest && word.endsWith(tail) && stemEnd > 0
					&& word.charAt(stemEnd - 1) >= 'ಕ' && word.charAt(stemEnd - 1) <= 'ಹ') {
				longest = tail.length();
				put(result, row, word.substring(0, stemEnd) + "ು", null);
			}
		}
		return result;
	}

	private static void put(HashMap<String, String> result, String[] row, String moola, String aagama) {
		result.put("ವಿಭಕ್ತಿ", row[0]);
		result.put("ಪ್ರತ್ಯಯ", row[1]);
		result.put("ಕಾರಕಾರ್ಥ", row[2]);
		result.put("ಮೂಲ", moola);
		if (aagama == null) {
			result.remove("ಆಗಮ");
		} else {
			result.put("ಆಗಮ", aagama);
		}
	}
}
