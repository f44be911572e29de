package vyakarana;

import java.util.HashMap;

/**
 * Noun analysis: the case from Vibhakti2, then the number (ಗಳು marks the plural) and the gender,
 * which Kannada shows only through the augment (ನ for masculine names, ದ and ಕ್ಕೆ for things)
 * and a few feminine endings (ಹುಡುಗಿ, ಗೆಳತಿ, ಅವಳು).
 */
public class NaamaPrakarana {

	private static final String[] KEYS = {"ನಾಮಪದ", "ಮೂಲ", "ವಿಭಕ್ತಿ", "ಪ್ರತ್ಯಯ", "ಕಾರಕಾರ್ಥ", "ವಚನ", "ಲಿಂಗ"};

	public HashMap<String, String> check_ನಾಮಪ್ರಕರಣ(String pada) {
		HashMap<String, String> result = new Vibhakti2().get_VibhakthiPratyaya(pada);
		String moola = result.get("ಮೂಲ");
		boolean bahu = moola.endsWith("ಗಳು") && moola.length() > 3;
		if (bahu) {
			moola = moola.substring(0, moola.length() - 3);
			result.put("ಮೂಲ", moola);
		}
		result.put("ವಚನ", bahu ? "ಬಹುವಚನ" : "ಏಕವಚನ");
		String aagama = result.getOrDefault("ಆಗಮ", "");
		String linga;
		if (aagama.equals("ನ")) {
			linga = "ಪುಲ್ಲಿಂಗ";
		} else if (moola.endsWith("ಗಿ") || moola.endsWith("ತಿ") || moola.endsWith("ಳು")) {
			linga = "ಸ್ತ್ರೀಲಿಂಗ";
		} else {
			linga = "ನಪುಂಸಕಲಿಂಗ";
		}
		result.put("ಲಿಂಗ", linga);
		return result;
	}

	/** One "key : value" line a field, in a fixed order; a missing field shows as "-". */
	public String Convert_HashMapToString(HashMap<String, String> map) {
		StringBuilder text = new StringBuilder();
		for (String key : KEYS) {
			text.append(String.format("%s\t\t: %s\n", key, map.getOrDefault(key, "-")));
		}
		return text.toString();
	}
}
