package textProcessor;

import gui.KavanaStatusBar;
import gui.KavanaTextPane;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.text.BadLocationException;

/**
 * The analyses the ವ್ಯಾಕರಣ, ಛಂದಸ್ಸು, ಅಲಂಕಾರ and ಸಂಗೀತ tools run on the shared text pane: on the
 * selection or, with none, on the whole document. Each reports on the status bar.
 */
public class KavanaAramba {

	// ===== ವ್ಯಾಕರಣ =====

	public void Sandisu() {
	}

	public void vibhajisu() throws BadLocationException {
	}

	public void tatsamaTadbhava() throws BadLocationException {
	}

	public void tadbhavaTatsama() throws BadLocationException {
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

	private static final char HALANT = '\u0CCD';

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
			} else if (c == 'U' || c == 'u') {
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

	public void Parivartane(String arohana, String avarohana) {
	}
}
