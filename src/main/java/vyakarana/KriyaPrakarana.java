package vyakarana;

import java.util.HashMap;
import java.util.Map;

/**
 * Verb analysis: a finite Kannada verb is root + tense suffix + person-number-gender suffix
 * (ಮಾಡು + ಉತ್ತ + ಆನೆ = ಮಾಡುತ್ತಾನೆ). The longest suffix in the tables below that ends the word
 * decides the fields; the root gets back the ು the tense suffix absorbed, or loses the ಯ a root
 * in ಇ or ಎ takes before it (ಕುಡಿಯುತ್ತಾನೆ from ಕುಡಿ). The past in ದ goes only on the stems of
 * DA_DHAATU, which give the root (ಹೋದನು from ಹೋಗು).
 */
public class KriyaPrakarana {

	private static final String[] KEYS = {"ಕ್ರಿಯಾಪದ", "ಧಾತು", "ಕಾಲ", "ಪುರುಷ", "ವಚನ", "ಲಿಂಗ", "ಪ್ರತ್ಯಯ"};

	/** Tense: written form, shown form, name, and which ending table follows it (0 or 1). */
	private static final String[][] KAALA = {
			{"ುತ್ತ", "ಉತ್ತ", "ವರ್ತಮಾನ ಕಾಲ", "0"},
			{"ಿದ", "ಇದ", "ಭೂತ ಕಾಲ", "1"},
			{"ದ", "ದ", "ಭೂತ ಕಾಲ", "1"},
			{"ುವ", "ಉವ", "ಭವಿಷ್ಯತ್ ಕಾಲ", "1"},
	};
	/** The irregular stems the past in ದ goes on, and their roots. */
	private static final Map<String, String> DA_DHAATU = Map.of("ಹೋ", "ಹೋಗು", "ಬಂ", "ಬರು", "ಆ", "ಆಗು", "ತಿಂ", "ತಿನ್ನು", "ಇದ್", "ಇರು");
	/** Endings: written form, shown form, person, number, gender. Table 0 follows ಉತ್ತ. */
	private static final String[][][] AAKHYAATA = {{
			{"ಾನೆ", "ಆನೆ", "ಪ್ರಥಮ ಪುರುಷ", "ಏಕವಚನ", "ಪುಲ್ಲಿಂಗ"},
			{"ಾಳೆ", "ಆಳೆ", "ಪ್ರಥಮ ಪುರುಷ", "ಏಕವಚನ", "ಸ್ತ್ರೀಲಿಂಗ"},
			{"ದೆ", "ಅದೆ", "ಪ್ರಥಮ ಪುರುಷ", "ಏಕವಚನ", "ನಪುಂಸಕಲಿಂಗ"},
			{"ಾರೆ", "ಆರೆ", "ಪ್ರಥಮ ಪುರುಷ", "ಬಹುವಚನ", "ಪುಲ್ಲಿಂಗ, ಸ್ತ್ರೀಲಿಂಗ"},
			{"ವೆ", "ಅವೆ", "ಪ್ರಥಮ ಪುರುಷ", "ಬಹುವಚನ", "ನಪುಂಸಕಲಿಂಗ"},
			{"ೀಯೆ", "ಈಯೆ", "ಮಧ್ಯಮ ಪುರುಷ", "ಏಕವಚನ", "ಲಿಂಗಭೇದವಿಲ್ಲ"},
			{"ೀಯ", "ಈಯ", "ಮಧ್ಯಮ ಪುರುಷ", "ಏಕವಚನ", "ಲಿಂಗಭೇದವಿಲ್ಲ"},
			{"ೀರಿ", "ಈರಿ", "ಮಧ್ಯಮ ಪುರುಷ", "ಬಹುವಚನ", "ಲಿಂಗಭೇದವಿಲ್ಲ"},
			{"ೇನೆ", "ಏನೆ", "ಉತ್ತಮ ಪುರುಷ", "ಏಕವಚನ", "ಲಿಂಗಭೇದವಿಲ್ಲ"},
			{"ೇವೆ", "ಏವೆ", "ಉತ್ತಮ ಪುರುಷ", "ಬಹುವಚನ", "ಲಿಂಗಭೇದವಿಲ್ಲ"},
	}, {
			{"ನು", "ಅನು", "ಪ್ರಥಮ ಪುರುಷ", "ಏಕವಚನ", "ಪುಲ್ಲಿಂಗ"},
			{"ಳು", "ಅಳು", "ಪ್ರಥಮ ಪುರುಷ", "ಏಕವಚನ", "ಸ್ತ್ರೀಲಿಂಗ"},
			{"ರು", "ಅರು", "ಪ್ರಥಮ ಪುರುಷ", "ಬಹುವಚನ", "ಪುಲ್ಲಿಂಗ, ಸ್ತ್ರೀಲಿಂಗ"},
			{"ವು", "ಅವು", "ಪ್ರಥಮ ಪುರುಷ", "ಬಹುವಚನ", "ನಪುಂಸಕಲಿಂಗ"},
			{"ೆ", "ಎ", "ಮಧ್ಯಮ ಪುರುಷ", "ಏಕವಚನ", "ಲಿಂಗಭೇದವಿಲ್ಲ"},
			{"ಿರಿ", "ಇರಿ", "ಮಧ್ಯಮ ಪುರುಷ", "ಬಹುವಚನ", "ಲಿಂಗಭೇದವಿಲ್ಲ"},
			{"ೆನು", "ಎನು", "ಉತ್ತಮ ಪುರುಷ", "ಏಕವಚನ", "ಲಿಂಗಭೇದವಿಲ್ಲ"},
			{"ೆವು", "ಎವು", "ಉತ್ತಮ ಪುರುಷ", "ಬಹುವಚನ", "ಲಿಂಗಭೇದವಿಲ್ಲ"},
	}};
	/** Third person singular neuter forms that the tables do not build: ಮಾಡಿತು, ಮಾಡುವುದು. */
	private static final String[][] VISHESHA = {
			{"ಿತು", "ಇತು", "ಭೂತ ಕಾಲ"},
			{"ುವುದು", "ಉವುದು", "ಭವಿಷ್ಯತ್ ಕಾಲ"},
	};

	/**
	 * Returns ಕ್ರಿಯಾಪದ and, when a suffix is found, ಧಾತು, ಕಾಲ, ಪುರುಷ, ವಚನ, ಲಿಂಗ and ಪ್ರತ್ಯಯ.
	 */
	public HashMap<String, String> kriyaPrakaranaVishleshane(String kriyaPada) {
		String word = kriyaPada.trim();
		HashMap<String, String> result = new HashMap<>();
		result.put("ಕ್ರಿಯಾಪದ", word);
		String best = "";
		for (String[] kaala : KAALA) {
			for (String[] aakhyaata : AAKHYAATA[Integer.parseInt(kaala[3])]) {
				String suffix = kaala[0] + aakhyaata[0];
				if (suffix.length() > best.length() && word.endsWith(suffix) && word.length() > suffix.length()
						&& (!kaala[1].equals("ದ") || DA_DHAATU.containsKey(word.substring(0, word.length() - suffix.length())))) {
					best = suffix;
					put(result, word, suffix, kaala[2], kaala[1] + " + " + aakhyaata[1], aakhyaata);
				}
			}
		}
		for (String[] vishesha : VISHESHA) {
			if (vishesha[0].length() > best.length() && word.endsWith(vishesha[0]) && word.length() > vishesha[0].length()) {
				best = vishesha[0];
				put(result, word, vishesha[0], vishesha[2], vishesha[1],
						new String[]{null, null, "ಪ್ರಥಮ ಪುರುಷ", "ಏಕವಚನ", "ನಪುಂಸಕಲಿಂಗ"});
			}
		}
		return result;
	}

	private static void put(HashMap<String, String> result, String word, String suffix, String kaala,
			String pratyaya, String[] aakhyaata) {
		String stem = word.substring(0, word.length() - suffix.length());
		String dhaatu = DA_DHAATU.getOrDefault(stem,
				stem.endsWith("ಿಯ") || stem.endsWith("ೆಯ") ? stem.substring(0, stem.length() - 1) : stem + "ು");
		result.put("ಧಾತು", dhaatu);
		result.put("ಕಾಲ", kaala);
		result.put("ಪುರುಷ", aakhyaata[2]);
		result.put("ವಚನ", aakhyaata[3]);
		result.put("ಲಿಂಗ", aakhyaata[4]);
		result.put("ಪ್ರತ್ಯಯ", pratyaya);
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
