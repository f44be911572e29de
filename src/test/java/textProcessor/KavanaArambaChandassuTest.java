/*
 * Runs the grouping, ಛಂದಸ್ಸು, ವೈದಿಕ, ಪ್ರಾಸ, ಅಲಂಕಾರ and cleaning analyses of KavanaAramba on the
 * shared KavanaTextPane. Each test compares the whole text afterwards, with the added lines
 * between ⟦ and ⟧, and then the status bar message. run sets the text and calls again, which runs
 * the analyses in order in one event-thread task, each with a new KavanaAramba. All tests share
 * the text pane singleton and a config directory set once.
 */
package textProcessor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import gui.KavanaStatusBar;
import gui.KavanaTextPane;

import java.nio.file.Path;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The ಛಂದಸ್ಸು and ಅಲಂಕಾರ analyses, run on the shared text pane as the toolbars run them. */
class KavanaArambaChandassuTest {

	/** Utpalamala: ಭ ರ ನ ಭ ಭ ರ ಲ ಗ, with long vowels for the gurus. */
	static final String UTPALA = "ಮಾಮರ ಕೋಗಿಲೇ ನಡುವೆ ಹಾಡುತ ಬಾನಲಿ ತೇಲುವಾಗಲೇ";
	/** The same with a short ಲೆ at the sixth akshara, which breaks the metre. */
	static final String BHANGA = "ಮಾಮರ ಕೋಗಿಲೆ ನಡುವೆ ಹಾಡುತ ಬಾನಲಿ ತೇಲುವಾಗಲೇ";

	@TempDir
	static Path config;
	static KavanaTextPane textPane;

	/**
	 * Lets references to KavanaAramba methods that throw BadLocationException be passed as
	 * analyses.
	 */
	interface Vishleshane {
		void run(KavanaAramba aramba) throws BadLocationException;
	}

	@BeforeAll
	static void setUp() throws Exception {
		System.setProperty("kavana.config.dir", config.toString());
		// The singleton is first fetched on the event thread.
		SwingUtilities.invokeAndWait(() -> textPane = KavanaTextPane.getInstance());
	}

	/** Sets the text, runs the analyses on the event thread, and returns the text after. */
	static String run(String text, Vishleshane... vishleshanegalu) throws Exception {
		SwingUtilities.invokeAndWait(() -> textPane.setPlainText(text));
		return again(vishleshanegalu);
	}

	static String again(Vishleshane... vishleshanegalu) throws Exception {
		// All analyses run in one task, so each sees the text the one before it left; a
		// BadLocationException comes back as IllegalStateException.
		SwingUtilities.invokeAndWait(() -> {
			try {
				for (Vishleshane v : vishleshanegalu) {
					v.run(new KavanaAramba());
				}
			} catch (BadLocationException e) {
				throw new IllegalStateException(e);
			}
		});
		return textPane.getPlainText();
	}

	static String status() {
		// The status bar's first component is taken to be its message label.
		return ((JLabel) KavanaStatusBar.getInstance().getComponent(0)).getText();
	}

	@Test
	void groupAksharaKeepsClustersSignsAndFinalConsonantsTogether() throws Exception {
		String text = "ಕನ್ನಡಂ ಸ್ವರ್ಗ, ಅನುಷ್ಟುಪ್ ಕಾರ್\u200Dಯ";
		String gurutu = "\n⟦ ಕ ನ್ನ ಡಂ ಸ್ವ ರ್ಗ ಅ ನು ಷ್ಟುಪ್ ಕಾ ರ್\u200Dಯ (10) ⟧";
		assertEquals(text + gurutu, run(text, KavanaAramba::GroupAkshara));
		assertEquals("ಪ್ರತ್ಯೇಕ: 1 ಸಾಲು", status());
		// The analysis line itself is not analysed again.
		assertEquals(text + gurutu + gurutu, again(KavanaAramba::GroupAkshara));
	}

	@Test
	void addChandassuMarksLaghuGuruGanasAndVritta() throws Exception {
		String niyamagalu = "ಕನ್ನಡಂ ಸ್ವರ್ಗ ಅನುಷ್ಟುಪ್";
		// In the third line ಕ, ಸ್ವ and ನು are guru before a conjunct, ಡಂ by its anusvara and
		// ಷ್ಟುಪ್ by its final consonant: 5 × 2 + 3 × 1 = 13 matras; in the BHANGA line the short
		// ಲೆ turns one guru into a laghu, so 28 drops to 27.
		assertEquals(UTPALA + "\n⟦ —UU —U— UUU —UU —UU —U— U — | ಭ ರ ನ ಭ ಭ ರ ಲ ಗ | 20 ಅಕ್ಷರ, 28 ಮಾತ್ರೆ | ಉತ್ಪಲಮಾಲೆ ⟧\n"
				+ BHANGA + "\n⟦ —UU —UU UUU —UU —UU —U— U — | ಭ ಭ ನ ಭ ಭ ರ ಲ ಗ | 20 ಅಕ್ಷರ, 27 ಮಾತ್ರೆ | ಛಂದೋಭಂಗ: ಉತ್ಪಲಮಾಲೆ, ಅಕ್ಷರ 6 ⟧\n"
				// A conjunct next, an anusvara and a final consonant make guru.
				+ niyamagalu + "\n⟦ —U— —UU — — | ರ ಭ ಗ ಗ | 8 ಅಕ್ಷರ, 13 ಮಾತ್ರೆ ⟧",
				run(UTPALA + "\n" + BHANGA + "\n" + niyamagalu, KavanaAramba::AddChandassu));
		// The status counts the analysed lines and names the metre found.
		assertEquals("ಪ್ರಸ್ತಾರ: 3 ಸಾಲು, ಉತ್ಪಲಮಾಲೆ", status());

		// The last akshara of a pada may be laghu; with a selection only its lines are analysed.
		String laghuAntya = UTPALA.substring(0, UTPALA.length() - 1) + "\n" + BHANGA;
		SwingUtilities.invokeAndWait(() -> {
			textPane.setPlainText(laghuAntya);
			// Offsets 2 to 5 lie inside the first line, so the BHANGA line gets no analysis; the
			// laghu last akshara still reads as ಉತ್ಪಲಮಾಲೆ, with 27 matras.
			textPane.setSelection(2, 5);
		});
		assertEquals(UTPALA.substring(0, UTPALA.length() - 1)
				+ "\n⟦ —UU —U— UUU —UU —UU —U— U U | ಭ ರ ನ ಭ ಭ ರ ಲ ಲ | 20 ಅಕ್ಷರ, 27 ಮಾತ್ರೆ | ಉತ್ಪಲಮಾಲೆ ⟧\n" + BHANGA,
				again(KavanaAramba::AddChandassu));
	}

	@Test
	void addChandassuVaidikaCountsPadasAndNamesTheMetre() throws Exception {
		// Each line of a stanza is a pada, and a blank line starts the next stanza; each stanza
		// gets one analysis line after it.
		String gayatri = "ಸವಿತಾ ದೇವ ಬೆಳಗು\nನಮ್ಮ ಮನದ ಕತ್ತಲೆ\nಕಳೆದು ಬೆಳಕ ತೋರು";
		String anushtubh = gayatri + "\nಎಲ್ಲರ ಕಾಯುತಿರು";
		// 8 + 8 + 8 = 24 is named ಗಾಯತ್ರಿ and 8 + 8 + 8 + 7 = 31 ನಿಚೃತ್ ಅನುಷ್ಟುಪ, as the expected
		// text shows.
		assertEquals(gayatri + "\n⟦ ಪಾದ 8 + 8 + 8 = 24 ಅಕ್ಷರ | ಗಾಯತ್ರಿ ⟧\n\n"
				+ anushtubh + "\n⟦ ಪಾದ 8 + 8 + 8 + 7 = 31 ಅಕ್ಷರ | ನಿಚೃತ್ ಅನುಷ್ಟುಪ ⟧",
				run(gayatri + "\n\n" + anushtubh, KavanaAramba::AddChandassuVaidika));
		assertEquals("ವೈದಿಕ ಪ್ರಸ್ತಾರ: ಗಾಯತ್ರಿ, ನಿಚೃತ್ ಅನುಷ್ಟುಪ", status());
	}

	@Test
	void addPrasaComparesTheSecondAksharasConsonant() throws Exception {
		// The second aksharas are compared by their consonant alone, so ನಿ matches ನ; ಜಗದ in place
		// of ಜನರ gives ಗ and breaks the ಪ್ರಾಸ.
		String sari = "ಮನದ ಮಾತು ಹೇಳು\nವನಿತೆ ಹೂವ ಮುಡಿದು\nಜನರ ಮನವ ಸೆಳೆದು\nದಿನವು ಬೆಳಗಿತು";
		String bhanga = sari.replace("ಜನರ", "ಜಗದ");
		assertEquals(sari + "\n⟦ ದ್ವಿತೀಯಾಕ್ಷರ: ನ, ನಿ, ನ, ನ | ಪ್ರಾಸ ಸರಿ: ನ ⟧\n\n"
				+ bhanga + "\n⟦ ದ್ವಿತೀಯಾಕ್ಷರ: ನ, ನಿ, ಗ, ನ | ಪ್ರಾಸ ಭಂಗ ⟧",
				run(sari + "\n\n" + bhanga, KavanaAramba::AddPrasa));
		assertEquals("ಪ್ರಾಸ ಸರಿ: ನ, ಪ್ರಾಸ ಭಂಗ", status());
	}

	@Test
	void addAlankaraFindsAnuprasaAndYamaka() throws Exception {
		String text = "ಕರಿಯ ಕರಿಮಣಿ ಕಪ್ಪು\nಮನೆಯ ಹೊರಗೆ ನಿಂತು";
		// Only the line with a finding gets an analysis line; ಕರಿ repeats, hence the ಯಮಕ.
		assertEquals("ಕರಿಯ ಕರಿಮಣಿ ಕಪ್ಪು\n⟦ ಅನುಪ್ರಾಸ: ಕ (3) | ಯಮಕ: ಕರಿ ⟧\nಮನೆಯ ಹೊರಗೆ ನಿಂತು",
				run(text, KavanaAramba::AddAlankara));
		assertEquals("ಅಲಂಕಾರ: 1 ಸಾಲು", status());
		// With nothing found the text stays unchanged and the status says so.
		assertEquals("ಮನೆಯ ಹೊರಗೆ ನಿಂತು", run("ಮನೆಯ ಹೊರಗೆ ನಿಂತು", KavanaAramba::AddAlankara));
		assertEquals("ಅಲಂಕಾರ ಕಂಡುಬಂದಿಲ್ಲ", status());
	}

	@Test
	void cleanAndUndoRestoreTheUsersText() throws Exception {
		// Leading, blank and trailing newlines are included, so the check also proves that
		// cleaning keeps them.
		String text = "\n" + UTPALA + "\n" + BHANGA + "\n\nಕರಿಯ ಕರಿಮಣಿ ಕಪ್ಪು\nಮನೆಯ ಹೊರಗೆ ನಿಂತು\n";
		String analysed = run(text, KavanaAramba::GroupAkshara, KavanaAramba::AddChandassu,
				KavanaAramba::AddChandassuVaidika, KavanaAramba::AddPrasa, KavanaAramba::AddAlankara);
		// Every added line starts with ⟦, so this count must equal the number cleaning reports as
		// removed.
		long gurutugalu = analysed.lines().filter(l -> l.startsWith("⟦")).count();
		assertEquals(text, again(KavanaAramba::cleanVishleshane));
		assertEquals("ಸ್ವಚ್ಛ: " + gurutugalu + " ಸಾಲು ತೆಗೆದಿದೆ", status());

		run(UTPALA, KavanaAramba::AddChandassu);
		// A single undo takes back the whole AddChandassu edit.
		SwingUtilities.invokeAndWait(textPane::undo);
		assertEquals(UTPALA, textPane.getPlainText());
	}

	@Test
	void analysesOnAnEmptyDocumentChangeNothing() throws Exception {
		Vishleshane[] all = {KavanaAramba::GroupAkshara, KavanaAramba::AddChandassu, KavanaAramba::AddChandassuVaidika,
				KavanaAramba::AddPrasa, KavanaAramba::AddAlankara, KavanaAramba::cleanVishleshane};
		for (Vishleshane v : all) {
			// On empty text no analysis leaves an undoable edit behind.
			assertEquals("", run("", v));
			assertFalse(textPane.canUndo());
		}
		// Text with no Kannada letters is left as it is, with a status message instead.
		assertEquals(" \n12, abc", run(" \n12, abc", KavanaAramba::AddChandassu));
		assertEquals("ವಿಶ್ಲೇಷಿಸಲು ಪಠ್ಯವಿಲ್ಲ", status());
	}
}
