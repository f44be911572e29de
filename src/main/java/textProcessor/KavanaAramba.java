package textProcessor;

import gui.KavanaStatusBar;
import gui.KavanaTextPane;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.BadLocationException;

/**
 * The analyses the ವ್ಯಾಕರಣ, ಛಂದಸ್ಸು, ಅಲಂಕಾರ and ಸಂಗೀತ tools run on the shared text pane: on the
 * selection or, with none, on the whole document. Each reports on the status bar.
 */
public class KavanaAramba {

	// ===== ವ್ಯಾಕರಣ =====
	// The sandhi tools work on the selection only; the tatsama/tadbhava tools on the selection or,
	// with none, on the whole document.

	/** Vowels in the order of SWARA_CHIHNE, their signs after a consonant (ಅ has none). */
	private static final String SWARA = "ಅಆಇಈಉಊಋಎಏಐಒಓಔ";
	private static final String[] SWARA_CHIHNE = {"", "ಾ", "ಿ", "ೀ", "ು", "ೂ", "ೃ", "ೆ", "ೇ", "ೈ", "ೊ", "ೋ", "ೌ"};
	private static final char HALANT = '್';

	/** Vowel-initial Kannada words and case suffixes: before them the Kannada sandhis apply. */
	private static final Set<String> KANNADA_PADA = new HashSet<>(Arrays.asList(
			"ಉ", "ಅನ್ನು", "ಇಂದ", "ಅ", "ಅಲ್ಲಿ", "ಇಲ್ಲ", "ಅಲ್ಲ", "ಒಂದು", "ಅಣ್ಣ", "ಅಕ್ಕ", "ಎಲ್ಲ", "ಇದೆ", "ಉಂಟು"));
	/** The case suffixes among them. */
	private static final Set<String> VIBHAKTI = new HashSet<>(Arrays.asList("ಉ", "ಅನ್ನು", "ಇಂದ", "ಅ", "ಅಲ್ಲಿ"));

	/** Letters Sanskrit does not have (short ಎ/ಒ, ಳ): a word with one takes only Kannada sandhi. */
	private static final Pattern KANNADA_MATRA = Pattern.compile(".*[ಎಒೆೊಳೞಱ].*");
	/** Aspirates, sibilants, ಋ and visarga mark a Sanskrit word, before which ಕ ತ ಪ stay. */
	private static final Pattern SAMSKRTA_AKSHARA = Pattern.compile(".*[ಖಘಛಝಠಢಥಧಫಭಶಷಋೃಃ].*");
	/** A two-akshara word with a short first syllable, like ಗುರು or ಮಗು: after it ಉ takes ವ, not lopa. */
	private static final Pattern LAGHU_DVYAKSHARA = Pattern.compile("[ಅಇಉಋಎಒಕ-ಹ][ಿುೃೆೊ]?[ಕ-ಹ][ಿುೃೆೊ]?");
	private static final Pattern PADA = Pattern.compile("[\\u0C80-\\u0CFF\\u200C\\u200D]+");

	/** Word pairs from /tatsama_tadbhava.txt, read on first use: tatsama to tadbhava and back. */
	private static Map<String, String> tatsamaToTadbhava;
	private static Map<String, String> tadbhavaToTatsama;

	/** ಸಂಧಿ: joins the selected words, separated by spaces or "+", into one word. */
	public void Sandisu() {
		KavanaTextPane textPane = KavanaTextPane.getInstance();
		String selected = textPane.getSelectedText();
		if (selected == null || selected.trim().isEmpty()) {
			KavanaStatusBar.getInstance().setStatusPane("ಪದಗಳನ್ನು ಆಯ್ಕೆ ಮಾಡಿ ಮುಂದುವರೆಸಿ.");
			return;
		}
		String[] words = selected.trim().split("[\\s+]+");
		String joined = words[0];
		List<String> names = new ArrayList<>();
		for (int i = 1; i < words.length; i++) {
			String[] sandhi = sandhi(joined, words[i]);
			joined = sandhi[0];
			names.add(sandhi[1] == null ? "ಸಂಧಿ ಕಾರ್ಯವಿಲ್ಲ" : sandhi[1]);
		}
		// Only the words are replaced; spaces around them in the selection stay.
		int from = textPane.getSelectionStartOffset() + selected.length() - selected.stripLeading().length();
		int to = textPane.getSelectionStartOffset() + selected.stripTrailing().length();
		textPane.replaceText(from, to, joined);
		textPane.setSelection(from, from + joined.length());
		KavanaStatusBar.getInstance().setStatusPane(names.isEmpty() ? "ಸಂಧಿ ಕಾರ್ಯವಿಲ್ಲ" : String.join(", ", names));
	}

	/** ವಿಸ್ತಾರ: splits each joined word of the selection into its two words, naming the sandhi. */
	public void vibhajisu() throws BadLocationException {
		KavanaTextPane textPane = KavanaTextPane.getInstance();
		if (textPane.getSelectedText() == null || textPane.getSelectedText().trim().isEmpty()) {
			KavanaStatusBar.getInstance().setStatusPane("ಪದವನ್ನು ಆಯ್ಕೆ ಮಾಡಿ ಮುಂದುವರೆಸಿ.");
			return;
		}
		List<String> names = new ArrayList<>();
		replaceWords(word -> {
			String[] split = vibhaga(word);
			if (split == null) {
				return null;
			}
			names.add(split[2]);
			return split[0] + " + " + split[1];
		});
		KavanaStatusBar.getInstance().setStatusPane(names.isEmpty() ? "ಸಂಧಿ ಕಂಡುಬಂದಿಲ್ಲ" : String.join(", ", names));
	}

	/** ತದ್ಭವ: replaces each tatsama word that has a pair with its tadbhava. */
	public void tatsamaTadbhava() throws BadLocationException {
		readJodi();
		int count = replaceWords(tatsamaToTadbhava::get);
		KavanaStatusBar.getInstance().setStatusPane("ತದ್ಭವ ರೂಪಕ್ಕೆ ಬದಲಾದ ಪದಗಳು: " + count);
	}

	/** ತತ್ಸಮ: replaces each tadbhava word that has a pair with its tatsama. */
	public void tadbhavaTatsama() throws BadLocationException {
		readJodi();
		int count = replaceWords(tadbhavaToTatsama::get);
		KavanaStatusBar.getInstance().setStatusPane("ತತ್ಸಮ ರೂಪಕ್ಕೆ ಬದಲಾದ ಪದಗಳು: " + count);
	}

	/**
	 * Replaces each Kannada word of the selection, or of the whole document when nothing is
	 * selected, by what the function gives for it (null leaves it). The changed selection stays
	 * selected. Returns the number of words replaced.
	 */
	private int replaceWords(Function<String, String> change) {
		KavanaTextPane textPane = KavanaTextPane.getInstance();
		boolean selection = textPane.hasSelection();
		int start = selection ? textPane.getSelectionStartOffset() : 0;
		String text = selection ? textPane.getSelectedText() : textPane.getPlainText();
		List<int[]> spans = new ArrayList<>();
		List<String> replacements = new ArrayList<>();
		Matcher m = PADA.matcher(text);
		while (m.find()) {
			String replacement = change.apply(m.group());
			if (replacement != null) {
				spans.add(new int[]{m.start(), m.end()});
				replacements.add(replacement);
			}
		}
		int growth = 0;
		// From the last word back, so the earlier offsets still hold.
		for (int i = spans.size() - 1; i >= 0; i--) {
			textPane.replaceText(start + spans.get(i)[0], start + spans.get(i)[1], replacements.get(i));
			growth += replacements.get(i).length() - (spans.get(i)[1] - spans.get(i)[0]);
		}
		if (selection) {
			textPane.setSelection(start, start + text.length() + growth);
		}
		return spans.size();
	}

	private static synchronized void readJodi() {
		if (tatsamaToTadbhava != null) {
			return;
		}
		tatsamaToTadbhava = new HashMap<>();
		tadbhavaToTatsama = new HashMap<>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				KavanaAramba.class.getResourceAsStream("/tatsama_tadbhava.txt"), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				String[] pair = line.trim().split("\\s+");
				if (pair.length == 2 && !line.startsWith("#")) {
					tatsamaToTadbhava.putIfAbsent(pair[0], pair[1]);
					tadbhavaToTatsama.putIfAbsent(pair[1], pair[0]);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static boolean isVyanjana(char c) {
		return c >= 'ಕ' && c <= 'ಹ' || c == 'ೞ';
	}

	/** Index in SWARA of the vowel a word ends with (a bare consonant ends in ಅ), or -1. */
	private static int antyaSwara(String word) {
		char last = word.charAt(word.length() - 1);
		if (isVyanjana(last)) {
			return 0;
		}
		if (SWARA.indexOf(last) >= 0) {
			return SWARA.indexOf(last);
		}
		return Arrays.asList(SWARA_CHIHNE).indexOf(String.valueOf(last));
	}

	/** The word without its final vowel, or with vowel v put on the end of such a body. */
	private static String swaraSahita(String body, int v) {
		if (body.isEmpty() || !isVyanjana(body.charAt(body.length() - 1))) {
			return body + SWARA.charAt(v);
		}
		return body + SWARA_CHIHNE[v];
	}

	private static int aksharas(String word) {
		int count = 0;
		for (int i = 0; i < word.length(); i++) {
			char c = word.charAt(i);
			if (SWARA.indexOf(c) >= 0 || isVyanjana(c) && (i == 0 || word.charAt(i - 1) != HALANT)) {
				count++;
			}
		}
		return count;
	}

	private static boolean isSamskrta(String word) {
		readJodi();
		return tatsamaToTadbhava.containsKey(word) || SAMSKRTA_AKSHARA.matcher(word).matches();
	}

	/**
	 * Joins two words and names the sandhi (null when none applies). Before a vowel, Sanskrit
	 * sandhi (savarna-deergha, guna, vriddhi, yan) joins words without Kannada letters ending in
	 * ಅ ಆ ಇ ಈ ಉ ಊ ಋ; otherwise, or before a Kannada word or case suffix, Kannada agama (ಯ, ವ, ದ)
	 * or lopa. Before ಕ ತ ಪ of a word that is not Sanskrit, those become ಗ ದ ಬ (adesha).
	 */
	private static String[] sandhi(String first, String second) {
		int v1 = antyaSwara(first);
		int v2 = SWARA.indexOf(second.charAt(0));
		if (v1 < 0) {
			return new String[]{first + second, null};
		}
		String body = isVyanjana(first.charAt(first.length() - 1)) ? first : first.substring(0, first.length() - 1);
		if (v2 < 0) {
			int k = "ಕತಪ".indexOf(second.charAt(0));
			if (k >= 0 && !isSamskrta(second)) {
				return new String[]{first + "ಗದಬ".charAt(k) + second.substring(1), "ಆದೇಶ ಸಂಧಿ"};
			}
			return new String[]{first + second, null};
		}
		String rest = second.substring(1);
		boolean kannada = KANNADA_PADA.contains(second) || v1 > 6
				|| KANNADA_MATRA.matcher(first).matches() || KANNADA_MATRA.matcher(second).matches();
		// ಅ ಆ, ಇ ಈ, ಉ ಊ and ಋ are the four classes of like vowels.
		int c1 = v1 == 6 ? 3 : v1 / 2;
		int c2 = v2 == 6 ? 3 : v2 < 6 ? v2 / 2 : -1;
		if (!kannada) {
			if (c1 == c2 && c1 < 3) {
				return new String[]{swaraSahita(body, 2 * c1 + 1) + rest, "ಸವರ್ಣದೀರ್ಘ ಸಂಧಿ"};
			}
			if (c1 == 0 && c2 > 0) {
				String guna = c2 == 1 ? SWARA_CHIHNE[8] : c2 == 2 ? SWARA_CHIHNE[11] : "ರ್";
				return new String[]{body + guna + rest, "ಗುಣ ಸಂಧಿ"};
			}
			if (c1 == 0) {
				return new String[]{body + (v2 < 10 ? SWARA_CHIHNE[9] : SWARA_CHIHNE[12]) + rest, "ವೃದ್ಧಿ ಸಂಧಿ"};
			}
			if (!body.isEmpty()) {
				return new String[]{body + HALANT + "ಯವರ".charAt(c1 - 1) + SWARA_CHIHNE[v2] + rest, "ಯಣ್ ಸಂಧಿ"};
			}
		}
		char agama = 0;
		if (v1 == 4) {
			agama = LAGHU_DVYAKSHARA.matcher(first).matches() ? 'ವ' : 0;
		} else if (v1 == 0) {
			agama = second.equals("ಅನ್ನು") || second.equals("ಉ") ? 'ವ' : VIBHAKTI.contains(second) ? 'ದ' : 0;
		} else if (v1 == 7) {
			agama = VIBHAKTI.contains(second) ? 'ಯ' : 0;
		} else {
			agama = "ಆಇಈಏಐ".indexOf(SWARA.charAt(v1)) >= 0 ? 'ಯ' : 'ವ';
		}
		if (agama != 0) {
			return new String[]{first + agama + SWARA_CHIHNE[v2] + rest, agama + "ಕಾರಾಗಮ ಸಂಧಿ"};
		}
		return new String[]{swaraSahita(body, v2) + rest, "ಲೋಪ ಸಂಧಿ"};
	}

	/** The order of the kinds of split within an akshara; agama, first, is any of the three. */
	private static final List<String> PREFERENCE = Arrays.asList(
			"", "ಗುಣ ಸಂಧಿ", "ವೃದ್ಧಿ ಸಂಧಿ", "ಯಣ್ ಸಂಧಿ", "ಸವರ್ಣದೀರ್ಘ ಸಂಧಿ", "ಲೋಪ ಸಂಧಿ", "ಆದೇಶ ಸಂಧಿ");
	/** Vowel orders tried when a split must guess the first word's last vowel and the second's first. */
	private static final String MODALA_KRAMA = "ಉಅಇಎಆಈಊಋಏಐಒಓಔ";
	private static final String ERADANE_KRAMA = "ಆಇಉಅಈಊಋಎಏಐಒಓಔ";

	/**
	 * Splits a word into {first, second, sandhi name}, or null. Every way the sandhis could have
	 * made the word is tried and kept only when sandhi() joins it back to the same word; a Kannada
	 * vowel sandhi must end in a word of KANNADA_PADA, and a Sanskrit one or adesha needs two
	 * words of two aksharas or more. Of several splits the one at the leftmost akshara is taken,
	 * and within an akshara the kind first in PREFERENCE.
	 */
	private static String[] vibhaga(String word) {
		String[] best = null;
		int bestKey = Integer.MAX_VALUE;
		for (int q = 1; q < word.length(); q++) {
			String left = word.substring(0, q);
			char prev = word.charAt(q - 1);
			char here = word.charAt(q);
			List<String[]> pairs = new ArrayList<>();
			if (isVyanjana(prev) && here != HALANT) {
				// A vowel sign (or none, for ಅ) where the two vowels merged.
				int sign = Arrays.asList(SWARA_CHIHNE).indexOf(String.valueOf(here)) > 0 ? 1 : 0;
				for (char a : MODALA_KRAMA.toCharArray()) {
					for (char b : ERADANE_KRAMA.toCharArray()) {
						pairs.add(new String[]{swaraSahita(left, SWARA.indexOf(a)), b + word.substring(q + sign)});
					}
					if (word.startsWith("ರ್", q) && q + 2 < word.length()) {
						pairs.add(new String[]{swaraSahita(left, SWARA.indexOf(a)), "ಋ" + word.substring(q + 2)});
					}
				}
			}
			if (isVyanjana(prev) && here == HALANT && q + 2 < word.length() && "ಯವರ".indexOf(word.charAt(q + 1)) >= 0) {
				// ಯ ವ ರ of yan.
				int sign = Arrays.asList(SWARA_CHIHNE).indexOf(String.valueOf(word.charAt(q + 2))) > 0 ? 1 : 0;
				for (char a : MODALA_KRAMA.toCharArray()) {
					for (char b : ERADANE_KRAMA.toCharArray()) {
						pairs.add(new String[]{swaraSahita(left, SWARA.indexOf(a)), b + word.substring(q + 2 + sign)});
					}
				}
			}
			if (prev != HALANT && (q + 1 == word.length() || word.charAt(q + 1) != HALANT)) {
				if ("ಯವದ".indexOf(here) >= 0) {
					int sign = q + 1 < word.length() && Arrays.asList(SWARA_CHIHNE).indexOf(String.valueOf(word.charAt(q + 1))) > 0 ? 1 : 0;
					for (char b : ERADANE_KRAMA.toCharArray()) {
						pairs.add(new String[]{left, b + word.substring(q + 1 + sign)});
					}
				}
				if ("ಗದಬ".indexOf(here) >= 0) {
					pairs.add(new String[]{left, "ಕತಪ".charAt("ಗದಬ".indexOf(here)) + word.substring(q + 1)});
				}
			}
			for (String[] pair : pairs) {
				String[] joined = sandhi(pair[0], pair[1]);
				if (joined[1] == null || !joined[0].equals(word)) {
					continue;
				}
				int rank = joined[1].endsWith("ಕಾರಾಗಮ ಸಂಧಿ") ? 0 : PREFERENCE.indexOf(joined[1]);
				boolean fits = rank == 0 || joined[1].equals("ಲೋಪ ಸಂಧಿ") ? KANNADA_PADA.contains(pair[1])
						: aksharas(pair[0]) > 1 && aksharas(pair[1]) > 1;
				int key = aksharas(left) * PREFERENCE.size() + rank;
				if (fits && key < bestKey) {
					bestKey = key;
					best = new String[]{pair[0], pair[1], joined[1]};
				}
			}
		}
		return best;
	}

	// ===== ಛಂದಸ್ಸು ಮತ್ತು ಅಲಂಕಾರ =====

	public void GroupAkshara() throws BadLocationException {
	}

	public void AddChandassu() throws BadLocationException {
	}

	public void AddChandassuVaidika() throws BadLocationException {
	}

	public void AddPrasa() throws BadLocationException {
	}

	public void AddAlankara() throws BadLocationException {
	}

	public void cleanVishleshane() throws BadLocationException {
	}

	// ===== ಸಂಗೀತ =====

	public void Parivartane(String arohana, String avarohana) {
	}
}
