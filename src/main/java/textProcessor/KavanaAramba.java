package textProcessor;

import gui.KavanaStatusBar;
import gui.KavanaTextPane;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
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
	 * and within an akshara one whose first word is a tatsama of /tatsama_tadbhava.txt (ವಿದ್ಯಾ by
	 * ವಿದ್ಯೆ, its form in ಎ), then the kind first in PREFERENCE.
	 */
	private static String[] vibhaga(String word) {
		readJodi();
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
				int key = aksharas(left) * PREFERENCE.size()
						+ (tatsamaToTadbhava.containsKey(pair[0].replaceAll("ಾ$", "ೆ")) ? 0 : rank);
				if (fits && key < bestKey) {
					bestKey = key;
					best = new String[]{pair[0], pair[1], joined[1]};
				}
			}
		}
		return best;
	}

	// ===== ಛಂದಸ್ಸು ಮತ್ತು ಅಲಂಕಾರ =====

	/**
	 * Writes the aksharas of every line on a line of its own below it, with their count.
	 */
	public void GroupAkshara() throws BadLocationException {
		List<List<Saalu>> padyagalu = padyagalu();
		List<Gurutu> gurutugalu = new ArrayList<>();
		int saalugalu = 0;
		for (List<Saalu> padya : padyagalu) {
			for (Saalu saalu : padya) {
				List<String> aksharagalu = aksharagalu(saalu.paatha());
				gurutugalu.add(new Gurutu(saalu.antya(), String.join(" ", aksharagalu) + " (" + aksharagalu.size() + ")"));
				saalugalu++;
			}
		}
		bare(padyagalu, gurutugalu, "ಪ್ರತ್ಯೇಕ: " + saalugalu + " ಸಾಲು");
	}

	/**
	 * Below every line: the laghu (U) or guru (—) of each akshara, grouped in ganas, the ganas,
	 * the akshara and maatra counts, and the vritta the line is in or the aksharas that break the
	 * nearest one.
	 */
	public void AddChandassu() throws BadLocationException {
		List<List<Saalu>> padyagalu = padyagalu();
		List<Gurutu> gurutugalu = new ArrayList<>();
		List<String> vrittagalu = new ArrayList<>();
		int saalugalu = 0;
		for (List<Saalu> padya : padyagalu) {
			for (Saalu saalu : padya) {
				String laghuGuru = laghuGuru(aksharagalu(saalu.paatha()));
				int maatre = 0;
				for (char c : laghuGuru.toCharArray()) {
					maatre += c == GURU ? 2 : 1;
				}
				String gurutu = gunpu(laghuGuru) + " | " + ganagalu(laghuGuru) + " | "
						+ laghuGuru.length() + " ಅಕ್ಷರ, " + maatre + " ಮಾತ್ರೆ";
				// The last akshara of a pada counts as guru.
				String paadaantya = laghuGuru.substring(0, laghuGuru.length() - 1) + GURU;
				String vritta = vrittaHesaru(paadaantya);
				if (vritta != null) {
					gurutu += " | " + vritta;
					if (!vrittagalu.contains(vritta)) {
						vrittagalu.add(vritta);
					}
				} else {
					String bhanga = chandoBhanga(paadaantya);
					if (bhanga != null) {
						gurutu += " | " + bhanga;
					}
				}
				gurutugalu.add(new Gurutu(saalu.antya(), gurutu));
				saalugalu++;
			}
		}
		bare(padyagalu, gurutugalu, "ಪ್ರಸ್ತಾರ: " + saalugalu + " ಸಾಲು" + (vrittagalu.isEmpty() ? "" : ", " + String.join(", ", vrittagalu)));
	}

	/**
	 * Below every stanza (lines up to a blank line): the aksharas of each pada (line), their sum
	 * and the Vedic metre that sum names.
	 */
	public void AddChandassuVaidika() throws BadLocationException {
		List<List<Saalu>> padyagalu = padyagalu();
		List<Gurutu> gurutugalu = new ArrayList<>();
		List<String> hesarugalu = new ArrayList<>();
		for (List<Saalu> padya : padyagalu) {
			List<String> paadagalu = new ArrayList<>();
			int ottu = 0;
			for (Saalu saalu : padya) {
				int sankhye = aksharagalu(saalu.paatha()).size();
				paadagalu.add(String.valueOf(sankhye));
				ottu += sankhye;
			}
			String hesaru = vaidikaHesaru(ottu);
			hesarugalu.add(hesaru == null ? String.valueOf(ottu) : hesaru);
			gurutugalu.add(new Gurutu(padya.get(padya.size() - 1).antya(), "ಪಾದ " + String.join(" + ", paadagalu)
					+ " = " + ottu + " ಅಕ್ಷರ" + (hesaru == null ? "" : " | " + hesaru)));
		}
		bare(padyagalu, gurutugalu, "ವೈದಿಕ ಪ್ರಸ್ತಾರ: " + String.join(", ", hesarugalu));
	}

	/**
	 * Below every stanza: the second akshara of each line and whether its consonant, the prasa,
	 * is the same in all of them.
	 */
	public void AddPrasa() throws BadLocationException {
		List<List<Saalu>> padyagalu = padyagalu();
		List<Gurutu> gurutugalu = new ArrayList<>();
		List<String> phalitagalu = new ArrayList<>();
		for (List<Saalu> padya : padyagalu) {
			List<String> dviteeyagalu = new ArrayList<>();
			List<String> praasagalu = new ArrayList<>();
			for (Saalu saalu : padya) {
				List<String> aksharagalu = aksharagalu(saalu.paatha());
				String dviteeya = aksharagalu.size() > 1 ? aksharagalu.get(1) : "";
				dviteeyagalu.add(dviteeya.isEmpty() ? "-" : dviteeya);
				praasagalu.add(praasaVyanjana(dviteeya));
			}
			String modalu = praasagalu.get(0);
			boolean sari = !modalu.isEmpty();
			for (String praasa : praasagalu) {
				sari &= praasa.equals(modalu);
			}
			String phalita = sari ? "ಪ್ರಾಸ ಸರಿ: " + modalu : "ಪ್ರಾಸ ಭಂಗ";
			phalitagalu.add(phalita);
			gurutugalu.add(new Gurutu(padya.get(padya.size() - 1).antya(),
					"ದ್ವಿತೀಯಾಕ್ಷರ: " + String.join(", ", dviteeyagalu) + " | " + phalita));
		}
		bare(padyagalu, gurutugalu, String.join(", ", phalitagalu));
	}

	/**
	 * Below every line that has them: anuprasa, a consonant that begins three or more of its
	 * aksharas, and yamaka, a group of two or more aksharas that begins two of its words.
	 */
	public void AddAlankara() throws BadLocationException {
		List<List<Saalu>> padyagalu = padyagalu();
		List<Gurutu> gurutugalu = new ArrayList<>();
		for (List<Saalu> padya : padyagalu) {
			for (Saalu saalu : padya) {
				List<String> aksharagalu = new ArrayList<>();
				List<Integer> padaAadigalu = new ArrayList<>();
				for (String pada : saalu.paatha().split("\\s+")) {
					List<String> padaAksharagalu = aksharagalu(pada);
					if (!padaAksharagalu.isEmpty()) {
						padaAadigalu.add(aksharagalu.size());
						aksharagalu.addAll(padaAksharagalu);
					}
				}
				List<String> alankaragalu = new ArrayList<>();
				Map<Character, Integer> vyanjanagalu = new LinkedHashMap<>();
				for (String akshara : aksharagalu) {
					if (vyanjana(akshara.charAt(0))) {
						vyanjanagalu.merge(akshara.charAt(0), 1, Integer::sum);
					}
				}
				for (Map.Entry<Character, Integer> e : vyanjanagalu.entrySet()) {
					if (e.getValue() >= 3) {
						alankaragalu.add("ಅನುಪ್ರಾಸ: " + e.getKey() + " (" + e.getValue() + ")");
					}
				}
				String yamaka = yamaka(aksharagalu, padaAadigalu);
				if (yamaka != null) {
					alankaragalu.add("ಯಮಕ: " + yamaka);
				}
				if (!alankaragalu.isEmpty()) {
					gurutugalu.add(new Gurutu(saalu.antya(), String.join(" | ", alankaragalu)));
				}
			}
		}
		bare(padyagalu, gurutugalu, gurutugalu.isEmpty() ? "ಅಲಂಕಾರ ಕಂಡುಬಂದಿಲ್ಲ" : "ಅಲಂಕಾರ: " + gurutugalu.size() + " ಸಾಲು");
	}

	/**
	 * Takes out every line the analyses above wrote, in the whole document, with the line break
	 * before it, so the user's lines are left as they were.
	 */
	public void cleanVishleshane() throws BadLocationException {
		KavanaTextPane textPane = KavanaTextPane.getInstance();
		String paatha = textPane.getPlainText();
		int tegedavu = 0;
		// From the last line up, so the offsets of the lines still to visit do not move.
		int antya = paatha.length();
		while (antya >= 0) {
			int aarambha = paatha.lastIndexOf('\n', antya - 1) + 1;
			if (gurutu(paatha.substring(aarambha, antya))) {
				if (aarambha > 0) {
					textPane.removeText(aarambha - 1, antya - aarambha + 1);
				} else {
					textPane.removeText(0, antya + 1);
				}
				tegedavu++;
			}
			antya = aarambha - 1;
		}
		KavanaStatusBar.getInstance().setStatusPane("ಸ್ವಚ್ಛ: " + tegedavu + " ಸಾಲು ತೆಗೆದಿದೆ");
	}

	/** The marks of a laghu and a guru akshara. */
	public static final char LAGHU = 'U';
	public static final char GURU = '—';

	/**
	 * An analysis line stands on a line of its own between these two marks, so that
	 * cleanVishleshane can tell it from the user's text.
	 */
	private static final String GURUTU_AADI = "⟦ ";
	private static final String GURUTU_ANTYA = " ⟧";

	/** The ganas of three aksharas, ಯ ಮ ತ ರ ಜ ಭ ನ ಸ, then ಲ and ಗ for one. */
	private static final String GANA = "ಯಮತರಜಭನಸಲಗ";
	private static final String[] GANA_LAGHU_GURU = {"U——", "———", "——U", "—U—", "U—U", "—UU", "UUU", "UU—", "U", "—"};

	/** The six khyata karnataka vrittas, by their ganas. */
	private static final String[] VRITTA = {"ಉತ್ಪಲಮಾಲೆ", "ಚಂಪಕಮಾಲೆ", "ಶಾರ್ದೂಲವಿಕ್ರೀಡಿತ", "ಮತ್ತೇಭವಿಕ್ರೀಡಿತ", "ಸ್ರಗ್ಧರೆ", "ಮಹಾಸ್ರಗ್ಧರೆ"};
	private static final String[] VRITTA_GANA = {"ಭರನಭಭರಲಗ", "ನಜಭಜಜಜರ", "ಮಸಜಸತತಗ", "ಸಭರನಮಯಲಗ", "ಮರಭನಯಯಯ", "ಸತತನಸರರಗ"};
	private static final String[] VRITTA_LAGHU_GURU = new String[VRITTA.length];

	static {
		for (int v = 0; v < VRITTA.length; v++) {
			VRITTA_LAGHU_GURU[v] = ganadindaLaghuGuru(VRITTA_GANA[v]);
		}
	}

	/** The Vedic metres of 24, 28, … 48 aksharas. */
	private static final String[] VAIDIKA = {"ಗಾಯತ್ರಿ", "ಉಷ್ಣಿಕೆ", "ಅನುಷ್ಟುಪ", "ಬೃಹತಿ", "ಪಙ್ಕ್ತಿ", "ತ್ರಿಷ್ಟುಪ್", "ಜಗತಿ"};

	/** One line of the document: its text and the offset of its end. */
	private record Saalu(String paatha, int antya) {
	}

	/** An analysis line to go below the line that ends at antya. */
	private record Gurutu(int antya, String paatha) {
	}

	/**
	 * The lines the selection touches or, with none, all lines, in stanzas: a line without
	 * aksharas ends a stanza, and analysis lines are passed over.
	 */
	private static List<List<Saalu>> padyagalu() {
		KavanaTextPane textPane = KavanaTextPane.getInstance();
		String paatha = textPane.getPlainText();
		int modalu = 0;
		int kone = paatha.length();
		if (textPane.hasSelection()) {
			modalu = textPane.getSelectionStartOffset();
			kone = textPane.getSelectionEndOffset();
			// A selection that ends at the start of a line leaves that line out.
			if (kone > modalu && paatha.charAt(kone - 1) == '\n') {
				kone--;
			}
		}
		List<List<Saalu>> padyagalu = new ArrayList<>();
		List<Saalu> padya = new ArrayList<>();
		int aarambha = paatha.lastIndexOf('\n', modalu - 1) + 1;
		while (aarambha <= kone) {
			int antya = paatha.indexOf('\n', aarambha);
			if (antya < 0) {
				antya = paatha.length();
			}
			String saalu = paatha.substring(aarambha, antya);
			if (!gurutu(saalu)) {
				if (!aksharagalu(saalu).isEmpty()) {
					padya.add(new Saalu(saalu, antya));
				} else if (!padya.isEmpty()) {
					padyagalu.add(padya);
					padya = new ArrayList<>();
				}
			}
			aarambha = antya + 1;
		}
		if (!padya.isEmpty()) {
			padyagalu.add(padya);
		}
		return padyagalu;
	}

	/**
	 * The lines with aksharas that the selection touches or, with none, all of them, without the
	 * analysis lines.
	 */
	public static List<String> aaykeyaSaalugalu() {
		List<String> saalugalu = new ArrayList<>();
		for (List<Saalu> padya : padyagalu()) {
			for (Saalu saalu : padya) {
				saalugalu.add(saalu.paatha());
			}
		}
		return saalugalu;
	}

	/**
	 * Writes each analysis line below its line, from the last up so the earlier offsets stay
	 * right, and shows the result on the status bar. With no lines to analyse the document is left
	 * alone.
	 */
	private static void bare(List<List<Saalu>> padyagalu, List<Gurutu> gurutugalu, String varadi) {
		KavanaTextPane textPane = KavanaTextPane.getInstance();
		for (int i = gurutugalu.size() - 1; i >= 0; i--) {
			Gurutu gurutu = gurutugalu.get(i);
			textPane.insertTextAt(gurutu.antya(), "\n" + GURUTU_AADI + gurutu.paatha() + GURUTU_ANTYA);
		}
		KavanaStatusBar.getInstance().setStatusPane(padyagalu.isEmpty() ? "ವಿಶ್ಲೇಷಿಸಲು ಪಠ್ಯವಿಲ್ಲ" : varadi);
	}

	private static boolean gurutu(String saalu) {
		return saalu.startsWith(GURUTU_AADI.trim()) && saalu.endsWith(GURUTU_ANTYA.trim());
	}

	private static boolean vyanjana(char c) {
		return (c >= '\u0C95' && c <= '\u0CB9') || c == '\u0CDE';
	}

	private static boolean svara(char c) {
		return (c >= '\u0C85' && c <= '\u0C94') || c == '\u0CE0' || c == '\u0CE1';
	}

	/** Vowel signs, virama, anusvara, visarga, accents and the joiners ZWJ and ZWNJ. */
	private static boolean chihne(char c) {
		int type = Character.getType(c);
		return type == Character.NON_SPACING_MARK || type == Character.COMBINING_SPACING_MARK
				|| type == Character.ENCLOSING_MARK || type == Character.FORMAT;
	}

	/** Whether the text ends in a virama, joiners after it aside. */
	private static boolean halanta(CharSequence paatha) {
		int i = paatha.length() - 1;
		while (i >= 0 && Character.getType(paatha.charAt(i)) == Character.FORMAT) {
			i--;
		}
		return i >= 0 && paatha.charAt(i) == HALANT;
	}

	/**
	 * Splits the text into aksharas: a vowel, or consonants joined by virama, with their vowel
	 * sign, anusvara, visarga and joiners. A consonant with a virama that ends a word goes with
	 * the akshara before it. Anything else is passed over.
	 */
	public static List<String> aksharagalu(String paatha) {
		List<String> aksharagalu = new ArrayList<>();
		boolean padaAadi = true;
		int i = 0;
		while (i < paatha.length()) {
			char c = paatha.charAt(i);
			if (!vyanjana(c) && !svara(c)) {
				padaAadi = true;
				i++;
				continue;
			}
			int aarambha = i++;
			while (true) {
				while (i < paatha.length() && chihne(paatha.charAt(i))) {
					i++;
				}
				if (vyanjana(c) && i < paatha.length() && vyanjana(paatha.charAt(i))
						&& halanta(paatha.subSequence(aarambha, i))) {
					i++;
				} else {
					break;
				}
			}
			String akshara = paatha.substring(aarambha, i);
			if (!padaAadi && halanta(akshara)) {
				int hinde = aksharagalu.size() - 1;
				aksharagalu.set(hinde, aksharagalu.get(hinde) + akshara);
			} else {
				aksharagalu.add(akshara);
			}
			padaAadi = false;
		}
		return aksharagalu;
	}

	/**
	 * LAGHU or GURU for each akshara. An akshara is guru with a long vowel, an anusvara or
	 * visarga, a final consonant, or when the next akshara begins with a conjunct.
	 */
	public static String laghuGuru(List<String> aksharagalu) {
		StringBuilder laghuGuru = new StringBuilder();
		for (int i = 0; i < aksharagalu.size(); i++) {
			String akshara = Normalizer.normalize(aksharagalu.get(i), Normalizer.Form.NFC);
			boolean guru = halanta(akshara) || (i + 1 < aksharagalu.size() && samyukta(aksharagalu.get(i + 1)));
			for (char c : akshara.toCharArray()) {
				guru |= "ಆಈಊೠೡಏಐಓಔಾೀೂೄೇೈೋೌೣೕೖಂಃ".indexOf(c) >= 0;
			}
			laghuGuru.append(guru ? GURU : LAGHU);
		}
		return laghuGuru.toString();
	}

	/** Whether the akshara begins with consonants joined by virama. */
	private static boolean samyukta(String akshara) {
		for (int i = 1; i < akshara.length(); i++) {
			if (vyanjana(akshara.charAt(i))) {
				return halanta(akshara.substring(0, i));
			}
			if (!chihne(akshara.charAt(i))) {
				break;
			}
		}
		return false;
	}

	/** The consonants an akshara begins with, without virama at the end; "" for a vowel. */
	private static String praasaVyanjana(String akshara) {
		StringBuilder vyanjana = new StringBuilder();
		for (char c : akshara.toCharArray()) {
			if (vyanjana(c) || c == HALANT) {
				vyanjana.append(c);
			} else if (Character.getType(c) != Character.FORMAT) {
				break;
			}
		}
		while (vyanjana.length() > 0 && vyanjana.charAt(vyanjana.length() - 1) == HALANT) {
			vyanjana.setLength(vyanjana.length() - 1);
		}
		return vyanjana.toString();
	}

	/** The laghu/guru marks in groups of three, as the ganas take them. */
	private static String gunpu(String laghuGuru) {
		StringBuilder gunpu = new StringBuilder();
		for (int i = 0; i < laghuGuru.length(); i += 3) {
			if (i + 3 <= laghuGuru.length()) {
				gunpu.append(laghuGuru, i, i + 3).append(' ');
			} else {
				for (char c : laghuGuru.substring(i).toCharArray()) {
					gunpu.append(c).append(' ');
				}
			}
		}
		return gunpu.toString().trim();
	}

	/** The ganas of a laghu/guru pattern, three aksharas each, the rest as ಲ and ಗ. */
	public static String ganagalu(String laghuGuru) {
		StringBuilder ganagalu = new StringBuilder();
		for (String gunpu : gunpu(laghuGuru).split(" ")) {
			for (int g = 0; g < GANA_LAGHU_GURU.length; g++) {
				if (GANA_LAGHU_GURU[g].equals(gunpu)) {
					ganagalu.append(GANA.charAt(g)).append(' ');
				}
			}
		}
		return ganagalu.toString().trim();
	}

	/**
	 * The laghu/guru pattern of a rule written in ganas (ಯ ಮ ತ ರ ಜ ಭ ನ ಸ ಲ ಗ) or in marks (U
	 * for laghu, — or - for guru); spaces and | are passed over. Null for anything else.
	 */
	public static String ganadindaLaghuGuru(String niyama) {
		StringBuilder laghuGuru = new StringBuilder();
		for (char c : niyama.toCharArray()) {
			int g = GANA.indexOf(c);
			if (g >= 0) {
				laghuGuru.append(GANA_LAGHU_GURU[g]);
			} else if (c == LAGHU || c == 'u') {
				laghuGuru.append(LAGHU);
			} else if (c == GURU || c == '-') {
				laghuGuru.append(GURU);
			} else if (!Character.isWhitespace(c) && c != '|') {
				return null;
			}
		}
		return laghuGuru.toString();
	}

	/** The khyata karnataka vritta of a laghu/guru pattern, or null. */
	public static String vrittaHesaru(String laghuGuru) {
		for (int v = 0; v < VRITTA.length; v++) {
			if (VRITTA_LAGHU_GURU[v].equals(laghuGuru)) {
				return VRITTA[v];
			}
		}
		return null;
	}

	/**
	 * For a line as long as a khyata vritta that misses it by at most three aksharas: the
	 * nearest vritta and the aksharas (from 1) that break it. Null otherwise.
	 */
	private static String chandoBhanga(String laghuGuru) {
		String phalita = null;
		int kadime = 4;
		for (int v = 0; v < VRITTA.length; v++) {
			String vritta = VRITTA_LAGHU_GURU[v];
			if (vritta.length() != laghuGuru.length()) {
				continue;
			}
			List<String> bhangagalu = new ArrayList<>();
			for (int i = 0; i < vritta.length(); i++) {
				if (vritta.charAt(i) != laghuGuru.charAt(i)) {
					bhangagalu.add(String.valueOf(i + 1));
				}
			}
			if (bhangagalu.size() < kadime) {
				kadime = bhangagalu.size();
				phalita = "ಛಂದೋಭಂಗ: " + VRITTA[v] + ", ಅಕ್ಷರ " + String.join(", ", bhangagalu);
			}
		}
		return phalita;
	}

	/** The Vedic metre of so many aksharas; one short is nichrit, one over is bhurik. */
	private static String vaidikaHesaru(int ottu) {
		for (int k = 0; k < VAIDIKA.length; k++) {
			int aksharagalu = 24 + 4 * k;
			if (ottu == aksharagalu) {
				return VAIDIKA[k];
			} else if (ottu == aksharagalu - 1) {
				return "ನಿಚೃತ್ " + VAIDIKA[k];
			} else if (ottu == aksharagalu + 1) {
				return "ಭುರಿಕ್ " + VAIDIKA[k];
			}
		}
		return null;
	}

	/**
	 * The longest group of two or more aksharas that begins two words of the line without
	 * overlapping, or null.
	 */
	private static String yamaka(List<String> aksharagalu, List<Integer> padaAadigalu) {
		for (int uddha = aksharagalu.size() / 2; uddha >= 2; uddha--) {
			for (int i : padaAadigalu) {
				for (int j : padaAadigalu) {
					if (j >= i + uddha && j + uddha <= aksharagalu.size()
							&& aksharagalu.subList(i, i + uddha).equals(aksharagalu.subList(j, j + uddha))) {
						return String.join("", aksharagalu.subList(i, i + uddha));
					}
				}
			}
		}
		return null;
	}

	// ===== ಸಂಗೀತ =====

	/**
	 * Rewrites the swaras of the selection (or, with none, of the document) into the raaga whose
	 * arohana and avarohana are given: a swara reached by a rising step takes its variant from the
	 * arohana, one reached by a falling step from the avarohana, and one the chosen line lacks from
	 * the other line. A repeated swara keeps the direction before it; the first takes the direction
	 * of the first step. Words that are not swaras, and swaras the raaga has in neither line, stay
	 * as they are.
	 */
	public void Parivartane(String arohana, String avarohana) {
		KavanaTextPane textPane = KavanaTextPane.getInstance();
		int start = textPane.hasSelection() ? textPane.getSelectionStartOffset() : 0;
		int end = textPane.hasSelection() ? textPane.getSelectionEndOffset() : textPane.getPlainText().length();
		String text = textPane.getText(start, end - start);

		Map<Integer, String> aroVariant = swaraVariants(arohana);
		Map<Integer, String> avaVariant = swaraVariants(avarohana);

		// Words and the whitespace between them alternate; only the words are looked at.
		String[] parts = text.split("(?<=\\s)(?=\\S)|(?<=\\S)(?=\\s)");
		List<Integer> swaraParts = new ArrayList<>();
		for (int i = 0; i < parts.length; i++) {
			if (swaraPosition(parts[i]) != null) {
				swaraParts.add(i);
			}
		}
		boolean rising = true;
		for (int k = 1; k < swaraParts.size(); k++) {
			int step = swaraPosition(parts[swaraParts.get(k)]) - swaraPosition(parts[swaraParts.get(k - 1)]);
			if (step != 0) {
				rising = step > 0;
				break;
			}
		}
		for (int k = 0; k < swaraParts.size(); k++) {
			String swara = parts[swaraParts.get(k)];
			if (k > 0) {
				int step = swaraPosition(swara) - swaraPosition(parts[swaraParts.get(k - 1)]);
				if (step != 0) {
					rising = step > 0;
				}
			}
			int degree = Math.floorMod(swaraPosition(swara), 7);
			String variant = rising ? aroVariant.get(degree) : avaVariant.get(degree);
			if (variant == null) {
				variant = rising ? avaVariant.get(degree) : aroVariant.get(degree);
			}
			if (variant != null) {
				String akshara = swaraAkshara(swara);
				String marks = swara.substring(akshara.length()).replaceAll("\\p{Nd}", "");
				parts[swaraParts.get(k)] = akshara + variant + marks;
			}
		}
		String converted = String.join("", parts);
		if (!converted.equals(text)) {
			textPane.replaceText(start, end, converted);
		}
	}

	/** The swaras in the notation's order; ರೀ, ನೀ and the ಾ forms are the long (two-kaala) ones. */
	private static final String[][] SWARA_AKSHARA = { { "ಸಾ", "ಸ" }, { "ರೀ", "ರಿ" }, { "ಗಾ", "ಗ" }, { "ಮಾ", "ಮ" },
			{ "ಪಾ", "ಪ" }, { "ದಾ", "ದ" }, { "ನೀ", "ನಿ" } };

	/** The written swara letter(s) the word starts with, or null. */
	private static String swaraAkshara(String word) {
		for (String[] forms : SWARA_AKSHARA) {
			for (String form : forms) {
				if (word.startsWith(form)) {
					return form;
				}
			}
		}
		return null;
	}

	/**
	 * The height of a swara word, 7 to an octave (madhya ಸ is 0, taara ಸ 7, mandra ನಿ -1), or null
	 * when the word is not one swara: letters, a variant digit and the notation's private-use
	 * marks (U+E000 taara, U+E001 atitaara, U+E002 mandra, U+E003 anumandra, the rest gamakas).
	 */
	private static Integer swaraPosition(String word) {
		String akshara = swaraAkshara(word);
		if (akshara == null) {
			return null;
		}
		int degree = 0;
		while (!Arrays.asList(SWARA_AKSHARA[degree]).contains(akshara)) {
			degree++;
		}
		int octave = 0;
		for (char c : word.substring(akshara.length()).toCharArray()) {
			if (c >= '\uE000' && c <= '\uE003') {
				octave += new int[] { 1, 2, -1, -2 }[c - '\uE000'];
			} else if (!Character.isDigit(c) && !(c >= '\uE004' && c <= '\uF8FF') && c != '\\' && c != '/') {
				return null;
			}
		}
		return degree + 7 * octave;
	}

	/** The variant digit each swara degree has in an arohana or avarohana line. */
	private static Map<Integer, String> swaraVariants(String line) {
		Map<Integer, String> variants = new HashMap<>();
		for (String swara : line.trim().split("\\s+")) {
			if (swaraPosition(swara) != null) {
				String akshara = swaraAkshara(swara);
				variants.put(Math.floorMod(swaraPosition(swara), 7),
						swara.substring(akshara.length()).replaceAll("\\P{Nd}", ""));
			}
		}
		return variants;
	}
}
