package textProcessor;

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

	/**
	 * Rewrites the swaras of the selection (or, with none, of the document) into the raaga whose
	 * arohana and avarohana are given: a swara reached by a rising step takes its variant from the
	 * arohana, one reached by a falling step from the avarohana, and one the chosen line lacks from
	 * the other line. A repeated swara keeps the direction before it; the first takes the direction
	 * of the first step. Words that are not swaras, and swaras the raaga has in neither line, stay
	 * as they are.
	 */
	public void Parivartane(String arohana, String avarohana) {
		gui.KavanaTextPane textPane = gui.KavanaTextPane.getInstance();
		int start = textPane.hasSelection() ? textPane.getSelectionStartOffset() : 0;
		int end = textPane.hasSelection() ? textPane.getSelectionEndOffset() : textPane.getPlainText().length();
		String text = textPane.getText(start, end - start);

		java.util.Map<Integer, String> aroVariant = swaraVariants(arohana);
		java.util.Map<Integer, String> avaVariant = swaraVariants(avarohana);

		// Words and the whitespace between them alternate; only the words are looked at.
		String[] parts = text.split("(?<=\\s)(?=\\S)|(?<=\\S)(?=\\s)");
		java.util.List<Integer> swaraParts = new java.util.ArrayList<Integer>();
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
		while (!java.util.Arrays.asList(SWARA_AKSHARA[degree]).contains(akshara)) {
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
	private static java.util.Map<Integer, String> swaraVariants(String line) {
		java.util.Map<Integer, String> variants = new java.util.HashMap<Integer, String>();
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
