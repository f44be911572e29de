package textProcessor;

import gui.KavanaTextPane;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public final class PdfImporter {

	/**
	 * Horizontal extent of one word, in the same units as its source's line geometry.
	 */
	private record WordSpan(double xMin, double xMax, String text) {}

	/**
	 * Which pre-trained language-data variant to download from the
	 * tesseract-ocr/tessdata_* repositories: {@code FAST} (the default)
	 * uses tessdata_fast, {@code BEST} uses tessdata_best.
	 */
	public enum TessdataVariant { FAST, BEST }

	/**
	 * How several language names joined with {@code "+"} (e.g.
	 * {@code "eng+kan"}) are handed to Tesseract.
	 *
	 * <p>{@link #COMBINED} passes the whole string to one {@code tesseract}
	 * invocation. {@link #PER_LANGUAGE_BEST} (the default) instead runs a
	 * full-page OCR pass separately for each language code and keeps
	 * whichever result has the highest average confidence (ties broken by
	 * word count).
	 */
	public enum MultiLanguageStrategy { COMBINED, PER_LANGUAGE_BEST }

	/**
	 * Geometry of one recognized line on a page: its position within the
	 * Tesseract block/paragraph/line hierarchy ({@code block}, {@code par},
	 * {@code line}), plus its vertical extent ({@code top} to
	 * {@code top + height}). Used to decide where genuine paragraph breaks
	 * most likely belong (see {@link #stabilizedGap}).
	 */
	private record LineGeom(int block, int par, int line, double top, double height) {}

	/** A run of lines detected as a table, with its optional caption line and cell grid. */
	private record TableRegion(int startLine, int endLineExclusive, int captionLineIndex, String captionText,
			String[][] cells) {}

	/** Result of Tesseract's OSD pass: the script name it reported and its confidence. */
	private record ScriptDetection(String script, double confidence) {}

	/**
	 * avgConfidence is -1 and wordCount 0 when no word had a usable confidence; medianLineHeight
	 * is 0 when there were no lines.
	 */
	private record OcrResult(String text, double avgConfidence, int wordCount, double medianLineHeight) {}

	public interface ProgressListener {
		/**
		 * wasImagePage is true when the page went through OCR rather than the text layer.
		 */
		void onPageImported(int pageNumber, int totalPages, boolean wasImagePage);
	}

	/**
	 * A structured block produced during layout-aware text extraction —
	 * either an ordinary paragraph or heading, or a detected table. Tables
	 * need grid structure rather than prose reflow, and headings need to
	 * stay recognizable as discrete units so
	 * {@link #reflowIntoStructuredParagraphs} can parse them back out into
	 * the right element.
	 */
	private interface PageElement {}
	/**
	 * headingLevel is 0 for prose and 1 to 5 for headings.
	 */
	record ReflowedParagraph(String text, int headingLevel) implements PageElement {}
	record DetectedTable(String[][] cells, String captionText) implements PageElement {}

	/** Private-use code points used as in-band markers in extracted text:
	 *  a deliberate (preserved) line break, the start/end of a low-confidence
	 *  word, and the delimiters of heading and table markers (see
	 *  {@link #appendTableMarker} and {@link #reflowIntoStructuredParagraphs}). */
	private static final char DELIBERATE_BREAK_MARKER = '\u2028';
	private static final char LOW_CONFIDENCE_START = '\uE000';
	private static final char LOW_CONFIDENCE_END = '\uE001';
	/** {@link #HEADING_START} is followed by a single digit (the heading level, 1–5);
	 *  {@link #HEADING_END} closes the span. */
	private static final char HEADING_START = '\uE010';
	private static final char HEADING_END = '\uE016';

	private static final char TABLE_START = '\uE020';
	private static final char TABLE_END = '\uE021';
	private static final char TABLE_ROW_SEP = '\uE022';
	private static final char TABLE_CELL_SEP = '\uE023';
	/**
	 * Separates the optional caption from the cell grid, since a caption's
	 * own text is arbitrary and could otherwise contain
	 * {@link #TABLE_ROW_SEP}/{@link #TABLE_CELL_SEP} — the first occurrence
	 * of this character is what splits the two sections. Inserted
	 * unconditionally even when there is no caption, to keep parsing uniform.
	 */
	private static final char TABLE_CAPTION_SEP = '\uE024';

	private PdfImporter() {}

	/**
	 * Knobs for {@link #importPdf} and {@link #importImage}.
	 */
	public static final class Options {
		public boolean preservePageBreaks = false;
		public int ocrDpi = 300;
		/**
		 * Name of the Tesseract language pack(s) to OCR with — multiple
		 * languages can be joined by {@code "+"} (e.g. {@code "eng+hin"});
		 * see {@link MultiLanguageStrategy} for how they are used.
		 */
		public String ocrLanguage = "eng";
		/**
		 * Whether each page's script is detected first (see
		 * {@link #detectScript}) and the matching language pack from
		 * {@link #DEFAULT_SCRIPT_TO_LANGUAGE} or
		 * {@link #scriptToLanguageOverrides} added for that page.
		 */
		public boolean autoDetectLanguage = true;
		public Map<String, String> scriptToLanguageOverrides = new LinkedHashMap<>();
		public int minCharsForTextPage = 10;
		public boolean forceOcrAllPages = false;
		public boolean detectIncompleteTextExtraction = true;
		public int incompleteExtractionMinExtraWords = 5;
		public double incompleteExtractionRatio = 1.5;
		public double minOcrConfidenceToOverrideExtractedText = 50.0;
		public double maxOrphanedCombiningMarkFraction = 0.05;
		public int minOrphanedCombiningMarkWords = 3;
		public double minOcrConfidenceWithoutOrphanedMarkEvidence = 90.0;
		public double ocrParagraphGapMultiplier = 1.6;
		public boolean useBboxTextExtraction = true;
		public boolean preserveLineBreaks = false;
		public double deliberateBreakSpaceFraction = 0.3;
		public double verseRunMajorityThreshold = 0.5;
		public boolean detectHeadings = true;
		/**
		 * Must be in descending order with at most five entries. Level n applies when a line is at
		 * least headingHeightRatios[n-1] times the body height, and the marker format holds only
		 * levels 1 to 5.
		 */
		public double[] headingHeightRatios = {2.2, 1.9, 1.6, 1.4, 1.25};
		public int maxHeadingLineChars = 80;
		public double maxHeadingLineFraction = 0.3;
		public boolean detectTables = true;
		public int minTableRows = 3;
		public int minTableRowWords = 2;
		public int maxTableColumns = 10;
		public double tableGutterConsistency = 0.85;
		public double minColumnFillRatio = 0.7;
		public boolean highlightLowConfidenceText = false;
		public double lowConfidenceThreshold = 65.0;
		public Color lowConfidenceHighlightColor = new Color(255, 255, 150);
		public boolean flagLowConfidenceForeignScriptWords = true;
		public boolean flagForeignScriptLinesInParagraph = true;
		public int maxForeignLineWords = 4;
		public int minOtherLineWordsForForeignLineExclusion = 5;
		public boolean preprocessOcrImages = false;
		public boolean deskewImages = true;
		public boolean enhanceContrast = false;
		public boolean suppressColoredInk = true;
		public int coloredInkChromaThreshold = 18;
		public boolean despeckleImages = true;
		public int maxSpeckleSizePx = 8;
		public int speckleIsolationGapPx = 40;
		public int speckleBinarizationThreshold = 180;
		public boolean autoUpscaleSmallText = true;
		public double minCharHeightPx = 30.0;
		public double maxUpscaleFactor = 3.0;
		public boolean insertImageWhenOcrEmpty = true;
		public long perPageTimeoutSeconds = 120L;
		public MultiLanguageStrategy multiLanguageStrategy = MultiLanguageStrategy.PER_LANGUAGE_BEST;
		public boolean autoDownloadLanguages = true;
		public Path tessdataCacheDir = Path.of(System.getProperty("user.home"), ".pdfimporter", "tessdata");
		public Path scratchDir = Path.of(System.getProperty("user.home"), ".pdfimporter", "scratch");
		public boolean restrictToKnownLanguages = true;
		public Path knownLanguagesFile = Path.of(System.getProperty("user.home"), ".pdfimporter", "known-languages.txt");
		public String setupInstructionsResource = "/pdf-import-setup.html";
		public TessdataVariant tessdataVariant = TessdataVariant.FAST;
	}

	/** Languages written to a newly created known-languages file. */
	private static final List<String> DEFAULT_KNOWN_LANGUAGES = List.of("eng", "kan", "hin");

	/**
	 * Lists each unapproved language code once, in first-seen order.
	 */
	public static final class UnknownLanguageException extends IOException {
		private static final long serialVersionUID = 1L;
		public final List<String> languages;

		UnknownLanguageException(List<String> languages, String message) {
			super(message);
			this.languages = List.copyOf(languages);
		}
	}

	public static final class MissingDependencyException extends IOException {
		private static final long serialVersionUID = 1L;

		public MissingDependencyException(String message) {
			super(message);
		}
	}

	public static final class LanguageDataException extends IOException {
		private static final long serialVersionUID = 1L;
		public final String language;
		/**
		 * True when the download failed because the host couldn't be reached, rather than because
		 * of a bad code or other error.
		 */
		public final boolean networkUnavailable;

		LanguageDataException(String language, boolean networkUnavailable, String message, Throwable cause) {
			super(message, cause);
			this.language = language;
			this.networkUnavailable = networkUnavailable;
		}
	}

	// =====================================================================
	// Entry point
	// =====================================================================

	/**
	 * Imports {@code pdfFile} into {@code editor} one page at a time, using
	 * default {@link Options}.
	 */
	public static void importPdf(File pdfFile, KavanaTextPane editor) throws IOException, InterruptedException {
		importPdf(pdfFile, editor, new Options(), null);
	}

	public static void importPdf(File pdfFile, KavanaTextPane editor, Options options) throws IOException, InterruptedException {
		importPdf(pdfFile, editor, options, null);
	}

	/**
	 * Imports {@code pdfFile} into {@code editor} one page at a time.
	 *
	 * @param progress optional per-page progress callback (may be null),
	 *                 invoked after each page is inserted
	 * @throws IOException if a required external tool or language pack
	 *                 is missing, the PDF can't be read, or a page can't
	 *                 be rasterized/OCR'd at all
	 */
	public static void importPdf(File pdfFile, KavanaTextPane editor, Options options, ProgressListener progress) throws IOException, InterruptedException {
		if (options == null) options = new Options();
		checkDependencies(options);
		ensureLanguagesAvailable(options);
		if (!pdfFile.isFile()) throw new IOException("Not a file: " + pdfFile);

		final int total = pageCount(pdfFile);
		Files.createDirectories(options.scratchDir);
		// A fresh directory per import, removed in the outer finally, so page images don't outlive
		// the call even when a page throws.
		Path scratchDir = Files.createTempDirectory(options.scratchDir, "pdfimport");
		try {
			for (int page = 1; page <= total; page++) {
				// applyAutoDetectedLanguage may change the language and
				// strategy for this page only; both are restored after
				// every page.
				String savedOcrLanguage = options.ocrLanguage;
				MultiLanguageStrategy savedStrategy = options.multiLanguageStrategy;
				try {
					BufferedImage pageImage = null;
					if (options.autoDetectLanguage) {
						// Detect the page's script and add the matching
						// language pack (downloading it if needed).
						pageImage = rasterizePage(pdfFile, page, options, scratchDir);
						if (pageImage != null) applyAutoDetectedLanguage(pageImage, options);
					}

					// With forceOcrAllPages set, the text layer is never read and every page goes
					// through OCR.
					String directText = options.forceOcrAllPages ? "" : extractPageText(pdfFile, page, options);
					boolean treatAsTextPage = !options.forceOcrAllPages && countNonWhitespace(directText) >= options.minCharsForTextPage;
					boolean hadTextButFlaggedIncomplete = false;
					boolean sawOrphanedMarkEvidence = false;
					if (treatAsTextPage && options.detectIncompleteTextExtraction) {
						if (pageImage == null) pageImage = rasterizePage(pdfFile, page, options, scratchDir);
						if (pageImage != null && isExtractionIncomplete(pageImage, directText, options)) {
							treatAsTextPage = false;
							hadTextButFlaggedIncomplete = true;
							// Orphaned-mark evidence lowers the confidence OCR needs to replace
							// the text layer.
							sawOrphanedMarkEvidence = hasOrphanedCombiningMarkEvidence(directText, options);
						}
					}
					boolean wasImagePage;
					if (treatAsTextPage) {
						wasImagePage = false;
						insertReflowedText(editor, directText, options);
					} else {
						// The page took the OCR path, so it counts as an image page whether OCR
						// text, the page image or nothing was inserted.
						wasImagePage = true;
						if (pageImage == null) pageImage = rasterizePage(pdfFile, page, options, scratchDir);
						OcrResult result = (pageImage == null) ? null : ocrImageWithConfidence(pageImage, options);
						// A page whose text-layer extraction was flagged as
						// incomplete falls back to the extracted text when
						// OCR's average confidence stays below the required
						// bar. A page flagged only by the word-count
						// comparison (no orphaned-combining-mark evidence)
						// needs a higher OCR confidence before OCR gets to
						// overrule the text layer — see
						// minOcrConfidenceWithoutOrphanedMarkEvidence.
						double requiredOcrConfidenceToOverride = sawOrphanedMarkEvidence
						    ? options.minOcrConfidenceToOverrideExtractedText
						    : options.minOcrConfidenceWithoutOrphanedMarkEvidence;
						if (hadTextButFlaggedIncomplete && result != null && result.avgConfidence() < requiredOcrConfidenceToOverride) {
							// OCR wasn't confident enough, so the flagged-but-present text layer
							// is used and the page reports as a text page.
							wasImagePage = false;
							insertReflowedText(editor, directText, options);
						} else {
						String ocrText = (result == null) ? "" : result.text();
						if (countNonWhitespace(ocrText) > 0) {
							insertReflowedText(editor, ocrText, options);
						} else if (options.insertImageWhenOcrEmpty && pageImage != null) {
							editor.insertImageAtCaret(pageImage);
						}
						// else: nothing to insert — skip this page entirely.
						}
					}
					// Separators go only between pages, never after the last one.
					if (options.preservePageBreaks && page < total) {
						editor.insertBlankPageAtCaret(false);
					} else if (page < total) {
						// Without preserved page breaks, pages are separated
						// by the same blank line ordinary paragraphs use.
						editor.insertTextAtCaret("\n\n");
					}
					if (progress != null) progress.onPageImported(page, total, wasImagePage);
				} finally {
					options.ocrLanguage = savedOcrLanguage;
					options.multiLanguageStrategy = savedStrategy;
				}
			}
		} finally {
			deleteRecursively(scratchDir);
		}
	}

	/**
	 * Judges from a page's rendered image and its extracted text layer
	 * whether that extraction looks incomplete. Either of two signals flags
	 * the page: orphaned combining marks in the extracted text (see
	 * {@link #hasOrphanedCombiningMarkEvidence}), or an OCR word count (see
	 * {@link #quickWordCount}) that exceeds the extracted word count by at
	 * least {@link Options#incompleteExtractionMinExtraWords} words and
	 * {@link Options#incompleteExtractionRatio} times.
	 */
	private static boolean isExtractionIncomplete(BufferedImage pageImage, String extractedText, Options options) throws IOException, InterruptedException {
		// The text-only check runs first, so the OCR word count is computed only when it finds
		// nothing.
		if (hasOrphanedCombiningMarkEvidence(extractedText, options)) return true;
		int extractedWordCount = countWords(extractedText);
		int visualWordCount = quickWordCount(pageImage, options);
		int extraWords = visualWordCount - extractedWordCount;
		// For example, 10 extracted words against 20 seen by OCR gives 10 extra and 20 ≥ 15, so
		// the page is flagged. 100 against 110 isn't, because 110 < 150.
		return extraWords >= options.incompleteExtractionMinExtraWords
			&& visualWordCount >= extractedWordCount * options.incompleteExtractionRatio;
	}

	/**
	 * True if enough of the extracted "words" begin with a combining mark
	 * (see {@link #countOrphanedCombiningMarkWords}) — both an absolute
	 * minimum and a fraction of all words — which indicates the text layer
	 * split marks away from their base characters.
	 */
	private static boolean hasOrphanedCombiningMarkEvidence(String extractedText, Options options) {
		int extractedWordCount = countWords(extractedText);
		int orphanedMarkWords = countOrphanedCombiningMarkWords(extractedText);
		// For example, 3 orphaned words out of 60 meets both the minimum of 3 and the 0.05
		// fraction.
		return orphanedMarkWords >= options.minOrphanedCombiningMarkWords && extractedWordCount > 0
			&& (double) orphanedMarkWords / extractedWordCount >= options.maxOrphanedCombiningMarkFraction;
	}

	private static int countWords(String text) {
		if (text == null || text.isBlank()) return 0;
		// Trimming first stops leading whitespace from yielding an empty first token.
		return text.trim().split("\\s+").length;
	}

	/**
	 * Counts whitespace-separated "words" in {@code text} that begin with a
	 * Unicode combining mark (non-spacing, enclosing or spacing combining)
	 * — see {@link #hasOrphanedCombiningMarkEvidence}. A mark properly
	 * attached to a base character stays in that character's word, so such
	 * a token is evidence of misattachment.
	 */
	private static int countOrphanedCombiningMarkWords(String text) {
		if (text == null || text.isBlank()) return 0;
		int count = 0;
		for (String word : text.trim().split("\\s+")) {
			if (word.isEmpty()) continue;
			int type = Character.getType(word.codePointAt(0));
			if (type == Character.NON_SPACING_MARK
			    || type == Character.ENCLOSING_MARK
			    || type == Character.COMBINING_SPACING_MARK) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Counts how many words Tesseract finds on {@code pageImage} using only
	 * the first configured language — used by {@link #isExtractionIncomplete}
	 * when {@link #hasOrphanedCombiningMarkEvidence} found nothing.
	 */
	private static int quickWordCount(BufferedImage pageImage, Options options) throws IOException, InterruptedException {
	    // Runs one pass with only the first language; preprocessing and the upscale retry still
	    // apply, as for a full OCR pass.
	    String lang = options.ocrLanguage.split("\\+")[0];
	    OcrResult r = ocrWithConfidence(pageImage, lang, options);
	    return r.wordCount();
	}

	/**
	 * Imports a single image file (anything {@link javax.imageio.ImageIO}
	 * can read) via OCR, like a page of a scanned PDF: recognized text when
	 * OCR finds any, an inline image otherwise (subject to
	 * {@link Options#insertImageWhenOcrEmpty}). Requires {@code tesseract}
	 * but not {@code pdftotext} or {@code pdftoppm}.
	 */
	public static void importImage(File imageFile, KavanaTextPane editor) throws IOException, InterruptedException {
		importImage(imageFile, editor, new Options(), null);
	}

	public static void importImage(File imageFile, KavanaTextPane editor, Options options) throws IOException, InterruptedException {
		importImage(imageFile, editor, options, null);
	}

	public static void importImage(File imageFile, KavanaTextPane editor, Options options, ProgressListener progress) throws IOException, InterruptedException {
		if (options == null) options = new Options();
		checkOcrDependencies(options);
		ensureLanguagesAvailable(options);
		if (!imageFile.isFile()) throw new IOException("Not a file: " + imageFile);
		BufferedImage image = ImageIO.read(imageFile);
		if (image == null) throw new IOException("Not a readable image file (unsupported or corrupt format): " + imageFile);
		String ocrText = ocrImage(image, options);
		if (countNonWhitespace(ocrText) > 0) {
			insertReflowedText(editor, ocrText, options);
		} else if (options.insertImageWhenOcrEmpty) {
			editor.insertImageAtCaret(image);
		}
		// An image import always reports a single OCR page.
		if (progress != null) progress.onPageImported(1, 1, true);
	}

	/**
	 * Verifies that every external tool PDF import needs can be run, showing
	 * the setup instructions once per session if any is missing. With
	 * automatic language downloads turned off, also checks that each
	 * configured language is listed by {@code tesseract --list-langs}.
	 */
	public static void checkDependencies(Options options) throws IOException, InterruptedException {
		List<String> missing = new ArrayList<>();
		for (String tool : new String[] {"pdfinfo", "pdftotext", "pdftoppm", "tesseract"}) {
			if (!isOnPath(tool)) missing.add(tool);
		}
		if (!missing.isEmpty()) {
			// compareAndSet opens the instructions page at most once per JVM, even when several
			// threads check at once.
			if (setupInstructionsShownThisSession.compareAndSet(false, true)) showSetupInstructions(options);
			throw new MissingDependencyException("Missing required tool(s) on PATH: " + String.join(", ", missing)
				+ ". Install:\n  macOS (Homebrew):    brew install poppler tesseract\n  Debian/Ubuntu:       apt install poppler-utils tesseract-ocr\n  Windows (PowerShell): winget install --id UB-Mannheim.TesseractOCR -e\n                        winget install --id oschwartz10612.Poppler -e\n  (winget ships with Windows 10 1809+/Windows 11; it's the closest PowerShell equivalent to apt/brew - no separate installer needed first.)");
		}
		if (options != null && !options.autoDownloadLanguages) {
			// Without automatic downloads, OCR runs without --tessdata-dir, so the check uses
			// Tesseract's own language listing too.
			Set<String> installed = installedLanguages(options);
			for (String lang : options.ocrLanguage.split("\\+")) {
				if (!installed.contains(lang)) {
					throw new MissingDependencyException("Tesseract language pack '" + lang
						+ "' isn't installed (checked 'tesseract --list-langs') and options.autoDownloadLanguages is false. Either set autoDownloadLanguages = true (the default) to fetch it automatically, or install it yourself, e.g. Debian/Ubuntu: 'apt install tesseract-ocr-"
						+ lang + "'.");
				}
			}
		}
	}

	private static final AtomicBoolean setupInstructionsShownThisSession = new AtomicBoolean(false);

	/** Language codes listed by {@code tesseract --list-langs}, one per output line. */
	private static Set<String> installedLanguages(Options options) throws IOException, InterruptedException {
		Set<String> installed = new HashSet<>();
		String langs = runProcess(options.perPageTimeoutSeconds, toolCommand("tesseract"), "--list-langs");
		for (String line : langs.split("\\R")) installed.add(line.strip());
		return installed;
	}

	/** Like {@link #checkDependencies}, but only for {@code tesseract} (image import). */
	public static void checkOcrDependencies(Options options) throws IOException {
		if (isOnPath("tesseract")) return;
		if (setupInstructionsShownThisSession.compareAndSet(false, true)) showSetupInstructions(options);
		throw new MissingDependencyException("Missing required tool: tesseract. Install:\n  macOS (Homebrew):    brew install tesseract\n  Debian/Ubuntu:       apt install tesseract-ocr\n  Windows (PowerShell): winget install --id UB-Mannheim.TesseractOCR -e\n  (winget ships with Windows 10 1809+/Windows 11; it's the closest PowerShell equivalent to apt/brew - no separate installer needed first.)");
	}

	/**
	 * Copies the bundled setup-instructions page to a temporary file and
	 * opens it in the desktop browser. Returns whether that succeeded.
	 */
	public static boolean showSetupInstructions(Options options) {
		Options effective = (options == null) ? new Options() : options;
		String resource = effective.setupInstructionsResource;
		if (resource == null) return false;
		try {
			// Headless or browserless environments return false instead of failing the caller.
			if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) return false;
			try (InputStream in = PdfImporter.class.getResourceAsStream(resource)) {
				if (in == null) return false;
				Files.createDirectories(effective.scratchDir);
				Path tempHtml = Files.createTempFile(effective.scratchDir, "pdf-import-setup", ".html");
				tempHtml.toFile().deleteOnExit();
				Files.copy(in, tempHtml, StandardCopyOption.REPLACE_EXISTING);
				Desktop.getDesktop().browse(tempHtml.toUri());
				return true;
			}
		} catch (Exception e) {
			return false;
		}
	}

	/** Downloads every configured language that isn't cached yet (when automatic downloads are on). */
	public static void ensureLanguagesAvailable(Options options) throws IOException {
		if (options == null || !options.autoDownloadLanguages) return;
		String[] langs = options.ocrLanguage.split("\\+");
		// Every language is approved before any download starts, so one unknown code stops all
		// downloads.
		assertLanguagesKnown(langs, options);
		for (String lang : langs) downloadLanguage(lang, options);
	}

	public static void downloadLanguage(String lang, Options options) throws IOException {
		if (options == null || !options.autoDownloadLanguages) return;
		assertLanguagesKnown(new String[] {lang}, options);
		Files.createDirectories(options.tessdataCacheDir);
		if (isLanguageCached(lang, options)) return;
		Path target = options.tessdataCacheDir.resolve(lang + ".traineddata");
		downloadLanguageData(lang, target, options.tessdataVariant);
	}

	public static boolean isLanguageCached(String lang, Options options) {
		Path target = options.tessdataCacheDir.resolve(lang + ".traineddata");
		try {
			// A zero-length file counts as not cached and is downloaded again.
			return Files.exists(target) && Files.size(target) > 0L;
		} catch (IOException e) {
			return false;
		}
	}

	/** Maps the script names reported by Tesseract's OSD mode to the
	 *  default language pack used for that script. */
	private static final Map<String, String> DEFAULT_SCRIPT_TO_LANGUAGE = buildDefaultScriptToLanguage();

	private static Map<String, String> buildDefaultScriptToLanguage()
	{
		Map<String, String> m = new LinkedHashMap<>();
		m.put("Arabic", "ara");
		m.put("Armenian", "hye");
		m.put("Bengali", "ben");
		m.put("Cherokee", "chr");
		m.put("Cyrillic", "rus");
		m.put("Devanagari", "hin");
		m.put("Ethiopic", "amh");
		m.put("Georgian", "kat");
		m.put("Greek", "ell");
		m.put("Gujarati", "guj");
		m.put("Gurmukhi", "pan");
		m.put("Han", "chi_sim");
		m.put("Hangul", "kor");
		m.put("Hebrew", "heb");
		m.put("Japanese", "jpn");
		m.put("Kannada", "kan");
		m.put("Khmer", "khm");
		m.put("Lao", "lao");
		m.put("Malayalam", "mal");
		m.put("Myanmar", "mya");
		m.put("Oriya", "ori");
		m.put("Sinhala", "sin");
		m.put("Syriac", "syr");
		m.put("Tamil", "tam");
		m.put("Telugu", "tel");
		m.put("Thaana", "div");
		m.put("Thai", "tha");
		m.put("Tibetan", "bod");
		m.put("Vietnamese", "vie");
		return Collections.unmodifiableMap(m);
	}

	/**
	 * Called per page (see {@link #importPdf}): runs {@link #detectScript}
	 * and, if the script maps to a language pack (via
	 * {@link Options#scriptToLanguageOverrides} first, then
	 * {@link #DEFAULT_SCRIPT_TO_LANGUAGE}) that isn't already configured,
	 * downloads it, prepends it to {@link Options#ocrLanguage} and switches
	 * {@link Options#multiLanguageStrategy} to
	 * {@link MultiLanguageStrategy#COMBINED}. The caller restores both
	 * afterward. A failed download leaves the options unchanged.
	 */
	private static void applyAutoDetectedLanguage(BufferedImage pageImage, Options options) {
	    ScriptDetection det = detectScript(pageImage, options);
	    if (det == null) return;
	    
	    String scriptName = det.script();
	    String fromOverrides = options.scriptToLanguageOverrides.get(scriptName);
	    String langName = (fromOverrides != null) ? fromOverrides : DEFAULT_SCRIPT_TO_LANGUAGE.get(scriptName);
	    if (langName == null) return;
	    
	    List<String> existing = new ArrayList<>(List.of(options.ocrLanguage.split("\\+")));
	    // An already configured language leaves both the language string and the strategy as they
	    // are.
	    if (existing.contains(langName)) return;
	    
	    try {
	        downloadLanguage(langName, options);
	        if (!options.autoDownloadLanguages && !installedLanguages(options).contains(langName)) return;
	        List<String> newLangs = new ArrayList<>();
	        // The detected language is listed first, and the COMBINED strategy then runs it
	        // together with the configured ones in one pass.
	        newLangs.add(langName);
	        newLangs.addAll(existing);
	        options.ocrLanguage = String.join("+", newLangs);
	        options.multiLanguageStrategy = MultiLanguageStrategy.COMBINED;
	    } catch (IOException e) {
	        return;
	    } catch (InterruptedException e) {
	        Thread.currentThread().interrupt();
	        return;
	    }
	}

	/**
	 * Runs Tesseract's orientation-and-script detection ({@code --psm 0 -l osd})
	 * on the page image. Returns {@code null} on any failure or when no
	 * script was reported.
	 */
	private static ScriptDetection detectScript(BufferedImage pageImage, Options options) {
		try {
			ensureOsdAvailable(options);
			Files.createDirectories(options.scratchDir);
			Path tmp = Files.createTempFile(options.scratchDir, "osd", ".png");
			try {
				ImageIO.write(pageImage, "png", tmp.toFile());
				List<String> cmd = new ArrayList<>(List.of(toolCommand("tesseract"), tmp.toString(), "stdout", "--psm", "0", "-l", "osd"));
				if (options.autoDownloadLanguages) {
					cmd.add("--tessdata-dir");
					cmd.add(options.tessdataCacheDir.toString());
				}
				String output = runProcess(options.perPageTimeoutSeconds, cmd.toArray(new String[0]));
				return parseOsdOutput(output);
			} finally {
				Files.deleteIfExists(tmp);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		} catch (Exception e) {
			return null;
		}
	}

	/** Downloads the OSD model when automatic downloads are on and it isn't cached yet. */
	private static void ensureOsdAvailable(Options options) throws IOException {
		if (options == null || !options.autoDownloadLanguages) return;
		Files.createDirectories(options.tessdataCacheDir);
		if (isLanguageCached("osd", options)) return;
		Path target = options.tessdataCacheDir.resolve("osd.traineddata");
		downloadLanguageData("osd", target, options.tessdataVariant);
	}

	private static ScriptDetection parseOsdOutput(String output) {
		String script = null;
		double confidence = 0.0;
		for (String line : output.split("\n")) {
			String trimmed = line.strip();
			// "Script confidence:" doesn't start with "Script:", so the two lines are told apart.
			// If a key repeats, the last value wins.
			if (trimmed.startsWith("Script:")) {
				script = trimmed.substring("Script:".length()).strip();
			} else if (trimmed.startsWith("Script confidence:")) {
				try {
					confidence = Double.parseDouble(trimmed.substring("Script confidence:".length()).strip());
				} catch (NumberFormatException e) {
					// keep the previous value
				}
			}
		}
		return (script == null) ? null : new ScriptDetection(script, confidence);
	}

	/**
	 * Reads the approved language codes from {@link Options#knownLanguagesFile},
	 * creating it with {@link #DEFAULT_KNOWN_LANGUAGES} first if it doesn't exist.
	 */
	public static List<String> loadKnownLanguages(Options options) throws IOException {
		Path file = options.knownLanguagesFile;
		if (!Files.exists(file)) {
			if (file.getParent() != null) Files.createDirectories(file.getParent());
			StringBuilder seed = new StringBuilder();
			seed.append("# Tesseract OCR language codes this application is allowed to download and use.\n");
			seed.append("# One code per line. '#' starts a comment; blank lines are ignored.\n");
			seed.append("# Full list of valid codes: https://github.com/tesseract-ocr/tessdata_fast\n");
			seed.append('\n');
			for (String lang : DEFAULT_KNOWN_LANGUAGES) seed.append(lang).append('\n');
			Files.writeString(file, seed.toString());
		}
		List<String> known = new ArrayList<>();
		for (String rawLine : Files.readAllLines(file)) {
			String line = rawLine.strip();
			if (!line.isEmpty() && !line.startsWith("#")) known.add(line);
		}
		return known;
	}

	/** Throws {@link UnknownLanguageException} if any of {@code langs} isn't in the approved list. */
	public static void assertLanguagesKnown(String[] langs, Options options) throws IOException {
		if (options == null || !options.restrictToKnownLanguages) return;
		List<String> known = loadKnownLanguages(options);
		List<String> unknown = new ArrayList<>();
		for (String lang : langs) {
			// Each unknown code is reported once, in first-seen order.
			if (!known.contains(lang) && !unknown.contains(lang)) unknown.add(lang);
		}
		if (!unknown.isEmpty()) {
			throw new UnknownLanguageException(unknown,
				"OCR cannot be performed: language" + (unknown.size() > 1 ? "s " : " ")
				+ String.join(", ", unknown) + (unknown.size() > 1 ? " aren't" : " isn't")
				+ " in the approved language list. Add " + (unknown.size() > 1 ? "them" : "it")
				+ " (one Tesseract language code per line) to " + options.knownLanguagesFile
				+ ", then try again.");
		}
	}

	/**
	 * Downloads {@code lang}'s traineddata into a temporary file next to
	 * {@code target}, then moves it into place atomically.
	 */
	private static void downloadLanguageData(String lang, Path target, TessdataVariant variant) throws IOException {
		String repo = (variant == TessdataVariant.BEST) ? "tessdata_best" : "tessdata_fast";
		String url = "https://raw.githubusercontent.com/tesseract-ocr/" + repo + "/main/" + lang + ".traineddata";
		// The partial file sits in the target's own directory so the atomic move stays on one
		// filesystem, and readers never see a half-written traineddata file.
		Path partial = Files.createTempFile(target.getParent(), "download", ".part");
		try {
			URL u = URI.create(url).toURL();
			try (InputStream in = u.openStream()) {
				Files.copy(in, partial, StandardCopyOption.REPLACE_EXISTING);
			}
			Files.move(partial, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (UnknownHostException | ConnectException | NoRouteToHostException | SocketTimeoutException | SSLException e) {
			Files.deleteIfExists(partial);
			throw new LanguageDataException(lang, true,
				"OCR cannot be performed: the '" + lang
				+ "' language training data isn't available locally yet, and it couldn't be downloaded because there's no internet connection available right now. Connect to the internet and try again, or install the language data manually beforehand.",
				e);
		} catch (FileNotFoundException e) {
			Files.deleteIfExists(partial);
			throw new LanguageDataException(lang, false,
				"OCR cannot be performed: '" + lang
				+ "' isn't a recognized Tesseract language code (no such file at " + url
				+ "). Check the code - see https://github.com/tesseract-ocr/" + repo
				+ " for the full list of valid ones.", e);
		} catch (IOException e) {
			Files.deleteIfExists(partial);
			throw new LanguageDataException(lang, false,
				"OCR cannot be performed: downloading the '" + lang + "' language training data failed ("
				+ e.getMessage() + ").", e);
		}
	}

	// =====================================================================
	// Page rendering / text extraction
	// =====================================================================

	private static final Pattern PAGES_PATTERN = Pattern.compile("(?m)^Pages:\\s+(\\d+)\\s*$");

	private static int pageCount(File pdfFile) throws IOException, InterruptedException {
		String info = runProcess(30L, toolCommand("pdfinfo"), pdfFile.getAbsolutePath());
		Matcher m = PAGES_PATTERN.matcher(info);
		if (!m.find()) throw new IOException("Could not determine page count from pdfinfo output for " + pdfFile);
		// PAGES_PATTERN needs a "Pages:" line holding only a number.
		return Integer.parseInt(m.group(1));
	}

	/** Layout-aware extraction when enabled, falling back to plain {@code pdftotext} output on any failure. */
	private static String extractPageText(File pdfFile, int page, Options options) throws IOException, InterruptedException {
		if (options.useBboxTextExtraction) {
			try {
				String bboxText = extractPageTextViaBbox(pdfFile, page, options);
				if (bboxText != null) return bboxText;
			} catch (InterruptedException e) {
				throw e;
			} catch (Exception e) {
				// fall back to plain extraction
			}
		}
		return extractPageTextPlain(pdfFile, page, options);
	}

	private static String extractPageTextPlain(File pdfFile, int page, Options options) throws IOException, InterruptedException {
		return runProcess(options.perPageTimeoutSeconds, toolCommand("pdftotext"), "-f", String.valueOf(page), "-l",
			String.valueOf(page), "-enc", "UTF-8", pdfFile.getAbsolutePath(), "-");
	}

	/**
	 * Extracts a page's text from {@code pdftotext -bbox-layout} output,
	 * using line geometry to place paragraph breaks, deliberate line breaks,
	 * heading markers and table markers. Returns {@code null} if the page
	 * has no lines.
	 */
	private static String extractPageTextViaBbox(File pdfFile, int page, Options options) throws Exception {
		String xml = runProcess(options.perPageTimeoutSeconds, toolCommand("pdftotext"), "-bbox-layout", "-f",
			String.valueOf(page), "-l", String.valueOf(page), pdfFile.getAbsolutePath(), "-");
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Turning off external DTD and entity loading keeps parsing to the string itself. A parser
		// lacking one of these features throws, and extractPageText then falls back to plain
		// output.
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setXIncludeAware(false);
		dbf.setExpandEntityReferences(false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(new InputSource(new StringReader(xml)));
		NodeList blockNodes = doc.getElementsByTagName("block");

		List<LineGeom> lineGeoms = new ArrayList<>();
		List<String> lineTexts = new ArrayList<>();
		List<Double> lineRightEdges = new ArrayList<>();
		List<Double> lineLeftEdges = new ArrayList<>();
		List<Double> lineFirstWordWidths = new ArrayList<>();
		List<List<WordSpan>> lineWordSpans = new ArrayList<>();
		int lineIndex = 0;
		for (int b = 0; b < blockNodes.getLength(); b++) {
			NodeList lineNodes = ((Element) blockNodes.item(b)).getElementsByTagName("line");
			for (int l = 0; l < lineNodes.getLength(); l++) {
				Element lineEl = (Element) lineNodes.item(l);
				double yMin = Double.parseDouble(lineEl.getAttribute("yMin"));
				double yMax = Double.parseDouble(lineEl.getAttribute("yMax"));
				double xMin = Double.parseDouble(lineEl.getAttribute("xMin"));
				double xMax = Double.parseDouble(lineEl.getAttribute("xMax"));
				NodeList wordNodes = lineEl.getElementsByTagName("word");
				StringBuilder lineText = new StringBuilder();
				List<WordSpan> wordSpans = new ArrayList<>();
				double firstWordWidth = 0.0;
				for (int w = 0; w < wordNodes.getLength(); w++) {
					Element wordEl = (Element) wordNodes.item(w);
					double wordXMin = Double.parseDouble(wordEl.getAttribute("xMin"));
					double wordXMax = Double.parseDouble(wordEl.getAttribute("xMax"));
					String wordText = wordEl.getTextContent();
					if (w == 0) firstWordWidth = wordXMax - wordXMin;
					else lineText.append(' ');
					lineText.append(wordText);
					wordSpans.add(new WordSpan(wordXMin, wordXMax, wordText));
				}
				// Lines without words get no entry, so they never count toward medians, headings
				// or tables.
				if (lineText.length() == 0) continue;
				// All lines share block 0, so per-block medians cover the whole page.
				lineGeoms.add(new LineGeom(0, 0, lineIndex, yMin, yMax - yMin));
				lineTexts.add(lineText.toString());
				lineRightEdges.add(xMax);
				lineLeftEdges.add(xMin);
				lineFirstWordWidths.add(firstWordWidth);
				lineWordSpans.add(wordSpans);
				lineIndex++;
			}
		}
		if (lineGeoms.isEmpty()) return null;

		Map<Integer, Double> medianHeightByBlock = computeMedianLineHeights(lineGeoms);
		Double typicalGap = computeTypicalLineGap(lineGeoms, medianHeightByBlock);
		double pageWidth = Double.parseDouble(((Element) doc.getElementsByTagName("page").item(0)).getAttribute("width"));
		double pageMargin = estimateRightMargin(pageWidth, lineLeftEdges);
		int n = lineGeoms.size();
		// All lines are in block 0, so this is the median height over the whole page.
		double typicalBodyHeight = medianHeightByBlock.getOrDefault(0, 0.0);

		int[] headingLevels = new int[n];
		for (int i = 0; i < n; i++) {
			headingLevels[i] = detectHeadingLevel(lineTexts.get(i), lineGeoms.get(i).height(), typicalBodyHeight, options);
		}
		suppressHeadingsIfImplausiblyFrequent(headingLevels, options);

		List<TableRegion> tableRegions = detectTableRegions(lineGeoms, lineWordSpans, lineTexts, headingLevels, typicalBodyHeight, options);
		Map<Integer, TableRegion> regionByStart = new HashMap<>();
		boolean[] consumedByTable = new boolean[n];
		for (TableRegion region : tableRegions) {
			regionByStart.put(region.startLine(), region);
			if (region.captionLineIndex() >= 0) consumedByTable[region.captionLineIndex()] = true;
			for (int r = region.startLine(); r < region.endLineExclusive(); r++) consumedByTable[r] = true;
		}

		boolean[] paragraphBreak = new boolean[n];
		boolean[] rawDeliberate = new boolean[n];
		for (int i = 1; i < n; i++) {
			// Table starts, the line after a table, and headings always
			// begin a new paragraph.
			if (regionByStart.containsKey(i) || (consumedByTable[i - 1] && !consumedByTable[i])) {
				paragraphBreak[i] = true;
			} else if (headingLevels[i] > 0 || headingLevels[i - 1] > 0) {
				paragraphBreak[i] = true;
			} else {
				paragraphBreak[i] = looksLikeMissedParagraphBreak(lineGeoms.get(i - 1), lineGeoms.get(i), typicalGap,
					options.ocrParagraphGapMultiplier, medianHeightByBlock);
			}
			if (!paragraphBreak[i]) {
				double spaceBuffer = medianHeightByBlock.getOrDefault(0, 0.0) * options.deliberateBreakSpaceFraction;
				rawDeliberate[i] = looksLikeDeliberateLineBreak(lineRightEdges.get(i - 1), lineFirstWordWidths.get(i),
					pageMargin, spaceBuffer);
			}
		}
		boolean[] deliberate = applyRunLevelMajorityOverride(paragraphBreak, rawDeliberate, options.verseRunMajorityThreshold);

		StringBuilder text = new StringBuilder();
		int i = 0;
		while (i < n) {
			// Caption lines and table rows after the first emit nothing, not even a separator. The
			// table start line emits the whole marker.
			if (consumedByTable[i] && !regionByStart.containsKey(i)) {
				i++;
				continue;
			}
			if (i > 0) {
				if (paragraphBreak[i]) text.append("\n\n");
				else text.append(deliberate[i] ? DELIBERATE_BREAK_MARKER : '\n');
			}
			TableRegion region = regionByStart.get(i);
			if (region != null) {
				appendTableMarker(text, region);
				// Jumps past the table's rows; the next line starts a paragraph because
				// consumedByTable flips there.
				i = region.endLineExclusive();
				continue;
			}
			if (headingLevels[i] > 0) {
				// The level is written as one character '0' + level. Levels must stay within 1 to
				// 5 for reflowIntoStructuredParagraphs to read them back.
				text.append(HEADING_START).append((char) ('0' + headingLevels[i])).append(lineTexts.get(i)).append(HEADING_END);
			} else {
				text.append(lineTexts.get(i));
			}
			i++;
		}
		return text.toString();
	}

	private static BufferedImage rasterizePage(File pdfFile, int page, Options options, Path scratchDir) throws IOException, InterruptedException {
		String prefix = scratchDir.resolve("page" + page).toString();
		runProcess(options.perPageTimeoutSeconds, toolCommand("pdftoppm"), "-png", "-r", String.valueOf(options.ocrDpi),
			"-f", String.valueOf(page), "-l", String.valueOf(page), pdfFile.getAbsolutePath(), prefix);
		// The '-' after the page number keeps page 3 from matching page 30's file. Images of
		// earlier pages stay in the scratch directory until the import ends.
		File[] matches = scratchDir.toFile().listFiles((dir, name) -> name.startsWith("page" + page + "-") && name.endsWith(".png"));
		// No output file gives null, which callers treat as "no page image".
		if (matches == null || matches.length == 0) return null;
		return ImageIO.read(matches[0]);
	}

	// =====================================================================
	// OCR
	// =====================================================================

	private static String ocrImage(BufferedImage image, Options options) throws IOException, InterruptedException {
		return ocrImageWithConfidence(image, options).text();
	}

	/**
	 * OCRs {@code image} with {@link Options#ocrLanguage}: one combined pass,
	 * or — for several languages under
	 * {@link MultiLanguageStrategy#PER_LANGUAGE_BEST} — one pass per
	 * language, keeping the most confident result.
	 */
	private static OcrResult ocrImageWithConfidence(BufferedImage image, Options options) throws IOException, InterruptedException {
		String[] langs = options.ocrLanguage.split("\\+");
		// A single language always gets one pass, whatever the strategy.
		if (langs.length > 1 && options.multiLanguageStrategy != MultiLanguageStrategy.COMBINED) {
			OcrResult best = null;
			for (String lang : langs) {
				OcrResult result = ocrWithConfidence(image, lang, options);
				// Ties on confidence go to the larger word count; full ties keep the earlier
				// language.
				if (best == null || result.avgConfidence() > best.avgConfidence()
					|| (result.avgConfidence() == best.avgConfidence() && result.wordCount() > best.wordCount())) {
					best = result;
				}
			}
			return (best == null) ? new OcrResult("", -1.0, 0, 0.0) : best;
		}
		return ocrWithConfidence(image, options.ocrLanguage, options);
	}

	/**
	 * Optionally preprocesses the image, runs OCR, and — when the median
	 * line height is below {@link Options#minCharHeightPx} — retries on an
	 * upscaled copy, keeping the retry only if it is more confident.
	 */
	private static OcrResult ocrWithConfidence(BufferedImage image, String languageString, Options options) throws IOException, InterruptedException {
		BufferedImage prepared = image;
		if (options.preprocessOcrImages) {
			if (options.suppressColoredInk) prepared = suppressColoredInk(prepared, options);
			if (options.despeckleImages) prepared = despeckleImage(prepared, options);
			if (options.deskewImages) {
				double angle = detectSkewAngle(prepared);
				// The detector steps in 0.25° increments, so any non-zero angle it returns passes
				// this threshold.
				if (Math.abs(angle) >= 0.1) prepared = rotateImage(prepared, angle, true);
			}
			if (options.enhanceContrast) prepared = enhanceContrast(prepared);
		}
		OcrResult result = ocrWithConfidenceOnce(prepared, languageString, options);
		// A median height of 0 means no lines were found, so there is nothing to rescale.
		if (options.preprocessOcrImages && options.autoUpscaleSmallText && result.medianLineHeight() > 0.0
			&& result.medianLineHeight() < options.minCharHeightPx) {
			// For example, a median of 12 px with a 30 px target gives 2.5, while a median of 8 px
			// gives 3.75, capped to 3.0.
			double scale = Math.min(options.maxUpscaleFactor, options.minCharHeightPx / result.medianLineHeight());
			// Scales within 5% of 1 are skipped as not worth a second OCR run.
			if (scale > 1.05) {
				BufferedImage upscaled = upscaleImage(prepared, scale);
				OcrResult retry = ocrWithConfidenceOnce(upscaled, languageString, options);
				// The retry replaces the first result only when it is strictly more confident.
				if (retry.avgConfidence() > result.avgConfidence()) result = retry;
			}
		}
		return result;
	}

	private static OcrResult ocrWithConfidenceOnce(BufferedImage image, String languageString, Options options) throws IOException, InterruptedException {
		Files.createDirectories(options.scratchDir);
		Path tmp = Files.createTempFile(options.scratchDir, "ocr", ".png");
		try {
			ImageIO.write(image, "png", tmp.toFile());
			List<String> cmd = new ArrayList<>(List.of(toolCommand("tesseract"), tmp.toString(), "stdout", "-l",
				languageString, "-c", "tessedit_create_tsv=1"));
			// The cache directory is passed only when languages are auto-downloaded, since that is
			// where they are stored; otherwise Tesseract's default data directory applies.
			if (options.autoDownloadLanguages) {
				cmd.add("--tessdata-dir");
				cmd.add(options.tessdataCacheDir.toString());
			}
			String tsv = runProcess(options.perPageTimeoutSeconds, cmd.toArray(new String[0]));
			return parseTsv(tsv, options);
		} finally {
			Files.deleteIfExists(tmp);
		}
	}

	/**
	 * Turns Tesseract's TSV output into text using its block/paragraph/line
	 * numbering and line geometry: paragraph breaks, deliberate line breaks,
	 * heading and table markers, and (when
	 * {@link Options#highlightLowConfidenceText} is on) words wrapped in
	 * {@link #LOW_CONFIDENCE_START}/{@link #LOW_CONFIDENCE_END} when their
	 * confidence is low or they were flagged as a foreign script. Also
	 * returns the average word confidence, the number of words counted and
	 * the median line height.
	 */
	private static OcrResult parseTsv(String tsv, Options options) {
		String[] rows = tsv.split("\n", -1);
		List<LineGeom> lineGeoms = new ArrayList<>();
		List<String[]> wordRows = new ArrayList<>();
		Map<String, Double> rightEdgeByLineKey = new HashMap<>();
		Map<String, Double> leftEdgeByLineKey = new HashMap<>();
		Map<String, Double> firstWordWidthByLineKey = new HashMap<>();
		double pageWidth = 0.0;
		// Row 0 is the TSV header.
		for (int i = 1; i < rows.length; i++) {
			String row = rows[i];
			if (row.isBlank()) continue;
			String[] cols = row.split("\t", -1);
			// Tesseract TSV columns: 0 level, 2 block, 3 paragraph, 4 line, 6 left, 7 top, 8
			// width, 9 height, 10 confidence, 11 text. Shorter rows can't be read.
			if (cols.length < 12) continue;
			int level;
			try {
				level = Integer.parseInt(cols[0]);
			} catch (NumberFormatException e) {
				continue;
			}
			// Level 1 is the page row, level 4 a line and level 5 a word. Word rows with empty
			// text are ignored.
			if (level == 1) {
				try {
					pageWidth = Double.parseDouble(cols[8]);
				} catch (NumberFormatException e) {
					// leave page width unknown
				}
			} else if (level == 4) {
				try {
					lineGeoms.add(new LineGeom(Integer.parseInt(cols[2]), Integer.parseInt(cols[3]),
						Integer.parseInt(cols[4]), Double.parseDouble(cols[7]), Double.parseDouble(cols[9])));
					// A line is identified by "block:par:line"; every map in this method uses that
					// same key format.
					String lineKey = cols[2] + ":" + cols[3] + ":" + cols[4];
					leftEdgeByLineKey.put(lineKey, Double.parseDouble(cols[6]));
				} catch (NumberFormatException e) {
					// skip malformed line row
				}
			} else if (level == 5 && !cols[11].isEmpty()) {
				wordRows.add(cols);
				try {
					String lineKey = cols[2] + ":" + cols[3] + ":" + cols[4];
					double left = Double.parseDouble(cols[6]);
					double width = Double.parseDouble(cols[8]);
					// The first word row seen for a line gives its first-word width; its right
					// edge is the largest left + width of its words.
					firstWordWidthByLineKey.putIfAbsent(lineKey, width);
					rightEdgeByLineKey.merge(lineKey, left + width, Math::max);
				} catch (NumberFormatException e) {
					// skip geometry of malformed word row
				}
			}
		}

		// Line boxes are replaced before the medians and gaps below are computed, so all later
		// geometry uses the word-based extents.
		lineGeoms = applyRobustLineGeometry(lineGeoms, wordRows, options);
		Map<Integer, Double> medianHeightByBlock = computeMedianLineHeights(lineGeoms);
		Double typicalGap = computeTypicalLineGap(lineGeoms, medianHeightByBlock);
		Map<String, Integer> lineIndexByKey = new HashMap<>();
		for (int i = 0; i < lineGeoms.size(); i++) {
			LineGeom lg = lineGeoms.get(i);
			lineIndexByKey.put(lg.block() + ":" + lg.par() + ":" + lg.line(), i);
		}

		Map<String, StringBuilder> lineTextByKey = new LinkedHashMap<>();
		Map<String, List<WordSpan>> wordSpansByLineKey = new LinkedHashMap<>();
		for (String[] cols : wordRows) {
			String lineKey = cols[2] + ":" + cols[3] + ":" + cols[4];
			StringBuilder sb = lineTextByKey.computeIfAbsent(lineKey, k -> new StringBuilder());
			if (sb.length() > 0) sb.append(' ');
			sb.append(cols[11]);
			try {
				double wordLeft = Double.parseDouble(cols[6]);
				double wordWidth = Double.parseDouble(cols[8]);
				wordSpansByLineKey.computeIfAbsent(lineKey, k -> new ArrayList<>())
					.add(new WordSpan(wordLeft, wordLeft + wordWidth, cols[11]));
			} catch (NumberFormatException e) {
				// word keeps its text but gets no span
			}
		}

		double typicalBodyHeight = computeOverallMedianHeight(lineGeoms);
		int[] headingLevels = new int[lineGeoms.size()];
		List<String> lineTextsByIndex = new ArrayList<>();
		List<List<WordSpan>> lineWordSpansByIndex = new ArrayList<>();
		for (int i = 0; i < lineGeoms.size(); i++) {
			LineGeom lg = lineGeoms.get(i);
			String key = lg.block() + ":" + lg.par() + ":" + lg.line();
			StringBuilder lineTextSb = lineTextByKey.get(key);
			String lineText = (lineTextSb == null) ? "" : lineTextSb.toString();
			headingLevels[i] = detectHeadingLevel(lineText, lg.height(), typicalBodyHeight, options);
			lineTextsByIndex.add(lineText);
			lineWordSpansByIndex.add(wordSpansByLineKey.getOrDefault(key, List.of()));
		}
		suppressHeadingsIfImplausiblyFrequent(headingLevels, options);

		List<TableRegion> tableRegions = detectTableRegions(lineGeoms, lineWordSpansByIndex, lineTextsByIndex,
			headingLevels, typicalBodyHeight, options);
		Map<Integer, TableRegion> regionByStart = new HashMap<>();
		boolean[] consumedByTable = new boolean[lineGeoms.size()];
		for (TableRegion region : tableRegions) {
			regionByStart.put(region.startLine(), region);
			if (region.captionLineIndex() >= 0) consumedByTable[region.captionLineIndex()] = true;
			for (int r = region.startLine(); r < region.endLineExclusive(); r++) consumedByTable[r] = true;
		}

		// Falls back to the rightmost word edge when the page row gave no width.
		double pageMargin = (pageWidth > 0.0)
			? estimateRightMargin(pageWidth, new ArrayList<>(leftEdgeByLineKey.values()))
			: rightEdgeByLineKey.values().stream().mapToDouble(Double::doubleValue).max().orElse(0.0);
		int n = lineGeoms.size();
		boolean[] paragraphBreak = new boolean[n];
		boolean[] rawDeliberate = new boolean[n];
		for (int i = 1; i < n; i++) {
			LineGeom prev = lineGeoms.get(i - 1);
			LineGeom curr = lineGeoms.get(i);
			if (regionByStart.containsKey(i) || (consumedByTable[i - 1] && !consumedByTable[i])) {
				paragraphBreak[i] = true;
			} else if (headingLevels[i] > 0 || headingLevels[i - 1] > 0) {
				paragraphBreak[i] = true;
			} else {
				paragraphBreak[i] = looksLikeMissedParagraphBreak(prev, curr, typicalGap,
					options.ocrParagraphGapMultiplier, medianHeightByBlock);
			}
			if (!paragraphBreak[i]) {
				String prevKey = prev.block() + ":" + prev.par() + ":" + prev.line();
				String currKey = curr.block() + ":" + curr.par() + ":" + curr.line();
				Double prevRightEdge = rightEdgeByLineKey.get(prevKey);
				Double currFirstWordWidth = firstWordWidthByLineKey.get(currKey);
				Double lineHeight = medianHeightByBlock.get(curr.block());
				rawDeliberate[i] = prevRightEdge != null && currFirstWordWidth != null && lineHeight != null
					&& looksLikeDeliberateLineBreak(prevRightEdge, currFirstWordWidth, pageMargin,
					lineHeight * options.deliberateBreakSpaceFraction);
			}
		}
		boolean[] deliberate = applyRunLevelMajorityOverride(paragraphBreak, rawDeliberate, options.verseRunMajorityThreshold);

		// Flag words whose script differs from their line's (or paragraph's) majority script.
		boolean[] flagWord = new boolean[wordRows.size()];
		Set<String> flaggedLineKeys = new HashSet<>();
		if (options.flagLowConfidenceForeignScriptWords || options.flagForeignScriptLinesInParagraph) {
			// Script tallies use only confidently recognized words.
			Map<String, Map<Character.UnicodeScript, Integer>> lineScriptCounts = new HashMap<>();
			Map<String, Map<Integer, Map<Character.UnicodeScript, Integer>>> paragraphLineScripts = new HashMap<>();
			Map<String, Map<Integer, Integer>> paragraphLineWordCounts = new HashMap<>();
			for (String[] cols : wordRows) {
				double confidence;
				try {
					confidence = Double.parseDouble(cols[10]);
				} catch (NumberFormatException e) {
					continue;
				}
				// Script tallies use only words at or above lowConfidenceThreshold, so misread
				// words don't shift a line's majority.
				if (confidence < options.lowConfidenceThreshold) continue;
				Character.UnicodeScript script = dominantWordScript(cols[11]);
				String lineKey = cols[2] + ":" + cols[3] + ":" + cols[4];
				if (script != null) {
					lineScriptCounts.computeIfAbsent(lineKey, k -> new HashMap<>()).merge(script, 1, Integer::sum);
				}
				String parKey = cols[2] + ":" + cols[3];
				int lineNum;
				try {
					lineNum = Integer.parseInt(cols[4]);
				} catch (NumberFormatException e) {
					continue;
				}
				paragraphLineWordCounts.computeIfAbsent(parKey, k -> new HashMap<>()).merge(lineNum, 1, Integer::sum);
				if (script != null) {
					paragraphLineScripts.computeIfAbsent(parKey, k -> new HashMap<>())
						.computeIfAbsent(lineNum, k -> new HashMap<>()).merge(script, 1, Integer::sum);
				}
			}
			Map<String, Character.UnicodeScript> majorityScriptByLineKey = new HashMap<>();
			for (Map.Entry<String, Map<Character.UnicodeScript, Integer>> e : lineScriptCounts.entrySet()) {
				majorityScriptByLineKey.put(e.getKey(), maxKey(e.getValue()));
			}
			if (options.flagForeignScriptLinesInParagraph) {
				// A short single-script line whose script differs from the
				// majority of the paragraph's other lines is flagged whole.
				for (Map.Entry<String, Map<Integer, Map<Character.UnicodeScript, Integer>>> e : paragraphLineScripts.entrySet()) {
					String parKey = e.getKey();
					Map<Integer, Map<Character.UnicodeScript, Integer>> byLine = e.getValue();
					// A paragraph needs at least two lines with scripted words before any one line
					// can be compared with the rest.
					if (byLine.size() < 2) continue;
					Map<Integer, Integer> wordCounts = paragraphLineWordCounts.get(parKey);
					for (Map.Entry<Integer, Map<Character.UnicodeScript, Integer>> le : byLine.entrySet()) {
						int lineNum = le.getKey();
						Map<Character.UnicodeScript, Integer> candidateTally = le.getValue();
						// Only a line whose confident words all share one script can be flagged as
						// a whole.
						if (candidateTally.size() != 1) continue;
						int lineWordCount = wordCounts.getOrDefault(lineNum, 0);
						// The count includes confident words with no script, such as numbers.
						// Lines with more than maxForeignLineWords are never flagged as foreign.
						if (lineWordCount == 0 || lineWordCount > options.maxForeignLineWords) continue;
						Character.UnicodeScript candidateScript = candidateTally.keySet().iterator().next();
						Map<Character.UnicodeScript, Integer> otherTally = new HashMap<>();
						int otherTotal = 0;
						for (Map.Entry<Integer, Map<Character.UnicodeScript, Integer>> other : byLine.entrySet()) {
							if (other.getKey().equals(lineNum)) continue;
							for (Map.Entry<Character.UnicodeScript, Integer> se : other.getValue().entrySet()) {
								otherTally.merge(se.getKey(), se.getValue(), Integer::sum);
								otherTotal += se.getValue();
							}
						}
						// The other lines must supply enough scripted words for their majority to
						// mean anything.
						if (otherTotal < options.minOtherLineWordsForForeignLineExclusion) continue;
						Character.UnicodeScript otherMajority = maxKey(otherTally);
						if (otherMajority != null && otherMajority != candidateScript) {
							// Built as "block:par:line", the same format as the lineKey checked
							// below, so the flag reaches every word of that line.
							flaggedLineKeys.add(parKey + ":" + lineNum);
						}
					}
				}
			}
			for (int wi = 0; wi < wordRows.size(); wi++) {
				String[] cols = wordRows.get(wi);
				String lineKey = cols[2] + ":" + cols[3] + ":" + cols[4];
				if (flaggedLineKeys.contains(lineKey)) {
					flagWord[wi] = true;
				} else if (options.flagLowConfidenceForeignScriptWords) {
					double confidence;
					try {
						confidence = Double.parseDouble(cols[10]);
					} catch (NumberFormatException e) {
						continue;
					}
					// Word-level flagging only considers low-confidence words; confident words
					// keep their text as recognised.
					if (confidence >= options.lowConfidenceThreshold) continue;
					Character.UnicodeScript lineMajority = majorityScriptByLineKey.get(lineKey);
					// No majority, because the line has no confident scripted words or its top
					// scripts tie, means no word-level flag.
					if (lineMajority == null) continue;
					Character.UnicodeScript wordScript = dominantWordScript(cols[11]);
					if (wordScript != null && wordScript != lineMajority) flagWord[wi] = true;
				}
			}
		}

		StringBuilder text = new StringBuilder();
		double confidenceSum = 0.0;
		int confidenceCount = 0;
		int prevBlockNum = -1;
		int prevParNum = -1;
		int prevLineNum = -1;
		boolean firstWord = true;
		boolean insideHeading = false;
		boolean skippingConsumedLine = false;
		for (int wi = 0; wi < wordRows.size(); wi++) {
			String[] cols = wordRows.get(wi);
			double confidence;
			try {
				confidence = Double.parseDouble(cols[10]);
			} catch (NumberFormatException e) {
				continue;
			}
			String word = cols[11];
			int blockNum = Integer.parseInt(cols[2]);
			int parNum = Integer.parseInt(cols[3]);
			int lineNum = Integer.parseInt(cols[4]);
			boolean lineChanged = firstWord || blockNum != prevBlockNum || parNum != prevParNum || lineNum != prevLineNum;
			if (lineChanged) {
				Integer lineIdx = lineIndexByKey.get(blockNum + ":" + parNum + ":" + lineNum);
				TableRegion region = (lineIdx != null) ? regionByStart.get(lineIdx) : null;
				// A table's first line closes any open heading, writes the separator (always
				// "\n\n", since table starts are paragraph breaks) and then the whole table
				// marker. The words of this line and of the following consumed lines are dropped.
				if (region != null) {
					if (insideHeading) {
						text.append(HEADING_END);
						insideHeading = false;
					}
					if (!firstWord) {
						if (paragraphBreak[lineIdx]) text.append("\n\n");
						else if (deliberate[lineIdx]) text.append(DELIBERATE_BREAK_MARKER);
						else text.append('\n');
					}
					appendTableMarker(text, region);
					skippingConsumedLine = true;
				} else if (lineIdx != null && consumedByTable[lineIdx]) {
					skippingConsumedLine = true;
				} else {
					skippingConsumedLine = false;
					if (insideHeading) {
						text.append(HEADING_END);
						insideHeading = false;
					}
					if (!firstWord) {
						// lineIdx is null when a word's line had no parsable level-4 row; such a
						// line gets a plain newline and is never a heading.
						if (lineIdx != null && paragraphBreak[lineIdx]) text.append("\n\n");
						else if (lineIdx != null && deliberate[lineIdx]) text.append(DELIBERATE_BREAK_MARKER);
						else text.append('\n');
					}
					int headingLevel = (lineIdx != null) ? headingLevels[lineIdx] : 0;
					if (headingLevel > 0) {
						// The heading span opens here and closes when the next line starts, or
						// after the loop, so the marker encloses exactly one line.
						text.append(HEADING_START).append((char) ('0' + headingLevel));
						insideHeading = true;
					}
				}
			} else if (!skippingConsumedLine) {
				text.append(' ');
			}
			if (!skippingConsumedLine) {
				// Negative confidences are left out of both the average and the word count.
				if (confidence >= 0.0) {
					confidenceSum += confidence;
					confidenceCount++;
				}
				// Highlighting covers low-confidence words and foreign-script flagged words alike,
				// but only words with a non-negative confidence.
				boolean lowConfidence = options.highlightLowConfidenceText && confidence >= 0.0
					&& (confidence < options.lowConfidenceThreshold || flagWord[wi]);
				if (lowConfidence) text.append(LOW_CONFIDENCE_START);
				text.append(word);
				if (lowConfidence) text.append(LOW_CONFIDENCE_END);
			}
			prevBlockNum = blockNum;
			prevParNum = parNum;
			prevLineNum = lineNum;
			firstWord = false;
		}
		if (insideHeading) text.append(HEADING_END);
		// -1 signals that no word had a usable confidence. Callers compare it against thresholds,
		// so such a result never overrides extracted text.
		double avgConfidence = (confidenceCount > 0) ? confidenceSum / confidenceCount : -1.0;
		double overallMedianHeight = computeOverallMedianHeight(lineGeoms);
		return new OcrResult(text.toString(), avgConfidence, confidenceCount, overallMedianHeight);
	}

	private static double computeOverallMedianHeight(List<LineGeom> lineGeoms) {
		if (lineGeoms.isEmpty()) return 0.0;
		List<Double> heights = new ArrayList<>();
		for (LineGeom lg : lineGeoms) heights.add(lg.height());
		Collections.sort(heights);
		// The upper middle for even sizes; for example, heights [10, 12, 14, 20] give 14. An empty
		// list gives 0.
		return heights.get(heights.size() / 2);
	}

	// =====================================================================
	// Image preprocessing
	// =====================================================================

	/** Tries angles from -5 to 5 degrees on a downsampled copy and returns the
	 *  one whose rows have the greatest darkness variance (text lines aligned). */
	private static double detectSkewAngle(BufferedImage image) {
		// Works on a copy of at most 500 px per side, because each of the 41 candidate angles
		// needs a full rotation.
		BufferedImage small = downsampleForAnalysis(image, 500);
		double bestAngle = 0.0;
		// Starting below any possible variance means the first angle always sets a baseline. Ties
		// keep the earlier, more negative angle.
		double bestScore = -1.0;
		// 0.25 is exact in binary, so the loop reaches 5.0 exactly and tests 41 angles.
		for (double angle = -5.0; angle <= 5.0; angle += 0.25) {
			double score = rowDarknessVariance(rotateImage(small, angle, false));
			if (score > bestScore) {
				bestScore = score;
				bestAngle = angle;
			}
		}
		return bestAngle;
	}

	private static double rowDarknessVariance(BufferedImage image) {
		int w = image.getWidth();
		int h = image.getHeight();
		double[] rowSums = new double[h];
		for (int y = 0; y < h; y++) {
			double sum = 0.0;
			for (int x = 0; x < w; x++) {
				int rgb = image.getRGB(x, y);
				// 765 is 3 × 255, so white scores 0 and pure black scores 765.
				int darkness = 765 - (((rgb >> 16) & 0xff) + ((rgb >> 8) & 0xff) + (rgb & 0xff));
				sum += darkness;
			}
			rowSums[y] = sum;
		}
		double mean = 0.0;
		for (double v : rowSums) mean += v;
		mean /= Math.max(1, h);
		double variance = 0.0;
		for (double v : rowSums) variance += (v - mean) * (v - mean);
		return variance / Math.max(1, h);
	}

	/** Rotates about the centre onto a white canvas large enough to hold the whole result. */
	private static BufferedImage rotateImage(BufferedImage image, double angleDegrees, boolean highQuality) {
		double rad = Math.toRadians(angleDegrees);
		int w = image.getWidth();
		int h = image.getHeight();
		double sin = Math.abs(Math.sin(rad));
		double cos = Math.abs(Math.cos(rad));
		// For example, 1000×1400 rotated by 5° needs about 1118×1481 to hold every corner.
		int newW = (int) Math.floor(w * cos + h * sin);
		int newH = (int) Math.floor(h * cos + w * sin);
		BufferedImage result = new BufferedImage(Math.max(1, newW), Math.max(1, newH), BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = result.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
			highQuality ? RenderingHints.VALUE_INTERPOLATION_BICUBIC : RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.setColor(Color.WHITE);
		// TYPE_INT_RGB starts black, and uncovered corners left black would read as ink.
		g2.fillRect(0, 0, newW, newH);
		// Shifts the origin so that rotation about the original centre lands in the middle of the
		// larger canvas.
		g2.translate((newW - w) / 2.0, (newH - h) / 2.0);
		g2.rotate(rad, w / 2.0, h / 2.0);
		g2.drawImage(image, 0, 0, null);
		g2.dispose();
		return result;
	}

	private static BufferedImage downsampleForAnalysis(BufferedImage image, int maxDimension) {
		int w = image.getWidth();
		int h = image.getHeight();
		if (Math.max(w, h) <= maxDimension) return image;
		// For example, 2000×4000 scales by 0.125 to 250×500. Images already within the limit are
		// returned as they are.
		double scale = (double) maxDimension / Math.max(w, h);
		int newW = Math.max(1, (int) (w * scale));
		int newH = Math.max(1, (int) (h * scale));
		BufferedImage result = new BufferedImage(newW, newH, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = result.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.drawImage(image, 0, 0, newW, newH, null);
		g2.dispose();
		return result;
	}

	private static BufferedImage upscaleImage(BufferedImage image, double scale) {
		int newW = Math.max(1, (int) Math.round(image.getWidth() * scale));
		int newH = Math.max(1, (int) Math.round(image.getHeight() * scale));
		BufferedImage result = new BufferedImage(newW, newH, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = result.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2.drawImage(image, 0, 0, newW, newH, null);
		g2.dispose();
		return result;
	}

	/** Converts to grayscale and stretches the levels between the 1% darkest and 1% lightest pixels. */
	private static BufferedImage enhanceContrast(BufferedImage image) {
		int w = image.getWidth();
		int h = image.getHeight();
		int[][] gray = new int[h][w];
		int[] histogram = new int[256];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int rgb = image.getRGB(x, y);
				// BT.601 luma weights.
				int g = (int) Math.round(0.299 * ((rgb >> 16) & 0xff) + 0.587 * ((rgb >> 8) & 0xff) + 0.114 * (rgb & 0xff));
				gray[y][x] = g;
				histogram[g]++;
			}
		}
		int total = w * h;
		// For example, a 1000×1000 image clips 10,000 pixels at each end of the histogram.
		int cutoff = (int) (total * 0.01);
		int lowVal = 0;
		int highVal = 255;
		int cumulative = 0;
		for (int v = 0; v < 256; v++) {
			cumulative += histogram[v];
			if (cumulative > cutoff) {
				lowVal = v;
				break;
			}
		}
		cumulative = 0;
		for (int v = 255; v >= 0; v--) {
			cumulative += histogram[v];
			if (cumulative > cutoff) {
				highVal = v;
				break;
			}
		}
		// A near-uniform image would give a zero or negative range, so it is returned unchanged.
		if (highVal <= lowVal) return image;
		double range = highVal - lowVal;
		BufferedImage result = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int stretched = (int) Math.round(Math.max(0.0, Math.min(255.0, (gray[y][x] - lowVal) / range * 255.0)));
				result.setRGB(x, y, (stretched << 16) | (stretched << 8) | stretched);
			}
		}
		return result;
	}

	/** Turns strongly coloured pixels (chroma at or above the threshold) white. */
	private static BufferedImage suppressColoredInk(BufferedImage image, Options options) {
		int w = image.getWidth();
		int h = image.getHeight();
		int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
		for (int i = 0; i < pixels.length; i++) {
			int rgb = pixels[i];
			int r = (rgb >> 16) & 0xff;
			int g = (rgb >> 8) & 0xff;
			int b = rgb & 0xff;
			// Grey pixels have a chroma near 0. For example, (200, 30, 30) has chroma 170 and
			// turns white, while (20, 20, 25) has chroma 5 and stays.
			int chroma = Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b));
			if (chroma >= options.coloredInkChromaThreshold) pixels[i] = 0xFFFFFF;
		}
		BufferedImage result = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		result.setRGB(0, 0, w, h, pixels, 0, w);
		return result;
	}

	/**
	 * Whitens small ink components that have no other component within
	 * {@link Options#speckleIsolationGapPx}, using a spatial grid to find
	 * neighbours.
	 */
	private static BufferedImage despeckleImage(BufferedImage image, Options options) {
		int w = image.getWidth();
		int h = image.getHeight();
		int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
		boolean[] ink = new boolean[pixels.length];
		for (int i = 0; i < pixels.length; i++) {
			int rgb = pixels[i];
			int gray = (int) Math.round(0.299 * ((rgb >> 16) & 0xff) + 0.587 * ((rgb >> 8) & 0xff) + 0.114 * (rgb & 0xff));
			ink[i] = gray < options.speckleBinarizationThreshold;
		}
		List<int[]> components = labelConnectedComponents(ink, w, h);
		// With fewer than two components there is no neighbour to test against, and the input
		// image itself is returned unchanged.
		if (components.size() < 2) return image;
		int gap = Math.max(1, options.speckleIsolationGapPx);
		Map<Long, List<int[]>> grid = new HashMap<>();
		for (int[] box : components) {
			for (long cellKey : cellKeysForBox(box, gap)) {
				grid.computeIfAbsent(cellKey, k -> new ArrayList<>()).add(box);
			}
		}
		for (int[] box : components) {
			int width = box[2] - box[0] + 1;
			int height = box[3] - box[1] + 1;
			// A component is a speckle candidate only if both its width and its height are at most
			// maxSpeckleSizePx; anything larger is kept whatever its surroundings.
			if (width > options.maxSpeckleSizePx || height > options.maxSpeckleSizePx) continue;
			boolean isolated = true;
			search:
			for (long cellKey : cellKeysForBox(box, gap)) {
				for (int[] other : grid.getOrDefault(cellKey, List.of())) {
					// Compares by identity, because each component owns a distinct box array and
					// may be registered in several grid cells. A box at edge distance 0 (touching
					// or overlapping) is never isolated.
					if (other != box && boxEdgeDistance(box, other) <= gap) {
						isolated = false;
						break search;
					}
				}
			}
			if (!isolated) continue;
			for (int y = box[1]; y <= box[3]; y++) {
				for (int x = box[0]; x <= box[2]; x++) {
					int idx = y * w + x;
					// Only ink pixels inside the box are whitened. An isolated box cannot overlap
					// another component's box, because overlap means edge distance 0, so only this
					// speckle's pixels change.
					if (ink[idx]) pixels[idx] = 0xFFFFFF;
				}
			}
		}
		BufferedImage result = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		result.setRGB(0, 0, w, h, pixels, 0, w);
		return result;
	}

	/** Grid-cell keys (x in the high 32 bits, y in the low) covering {@code box} grown by {@code gap}. */
	private static List<Long> cellKeysForBox(int[] box, int gap) {
		// floorDiv rounds toward negative infinity, so a box near the image edge grown by gap
		// lands in cell -1 rather than 0. For example, floorDiv(5 - 40, 40) is -1, where integer
		// division would give 0.
		int minCellX = Math.floorDiv(box[0] - gap, gap);
		int maxCellX = Math.floorDiv(box[2] + gap, gap);
		int minCellY = Math.floorDiv(box[1] - gap, gap);
		int maxCellY = Math.floorDiv(box[3] + gap, gap);
		List<Long> keys = new ArrayList<>();
		for (int cx = minCellX; cx <= maxCellX; cx++) {
			for (int cy = minCellY; cy <= maxCellY; cy++) {
				// Masking cy to its low 32 bits keeps a negative cy from sign-extending and
				// flipping the cx half of the key, so every (cx, cy) pair maps to a distinct key.
				keys.add(((long) cx << 32) ^ (cy & 0xffffffffL));
			}
		}
		return keys;
	}

	/**
	 * Returns 0 when the boxes touch or overlap. For example, boxes 3 apart horizontally and 4
	 * apart vertically are 5 apart.
	 */
	private static double boxEdgeDistance(int[] a, int[] b) {
		int dx = Math.max(0, Math.max(a[0] - b[2], b[0] - a[2]));
		int dy = Math.max(0, Math.max(a[1] - b[3], b[1] - a[3]));
		return Math.sqrt((double) dx * dx + (double) dy * dy);
	}

	/**
	 * Two-pass 8-connected component labelling with union-find; returns each
	 * component's bounding box as {@code {minX, minY, maxX, maxY}}.
	 */
	private static List<int[]> labelConnectedComponents(boolean[] ink, int width, int height) {
		int[] labels = new int[ink.length];
		// Labels start at 1 and 0 means background, so parent[0] is never used. The initial size
		// is only a guess; the array doubles at need when a new label runs past its end.
		int[] parent = new int[ink.length / 4 + 16];
		int nextLabel = 0;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int idx = y * width + x;
				if (!ink[idx]) continue;
				int west = (x > 0) ? labels[idx - 1] : 0;
				int nw = (x > 0 && y > 0) ? labels[idx - width - 1] : 0;
				int north = (y > 0) ? labels[idx - width] : 0;
				int ne = (x < width - 1 && y > 0) ? labels[idx - width + 1] : 0;
				int best = 0;
				// Picks the smallest non-zero label among the already-visited neighbours (W, NW,
				// N, NE in raster order), which together give 8-connectivity.
				for (int cand : new int[] {west, nw, north, ne}) {
					if (cand != 0 && (best == 0 || cand < best)) best = cand;
				}
				if (best == 0) {
					nextLabel++;
					if (nextLabel >= parent.length) parent = Arrays.copyOf(parent, parent.length * 2);
					parent[nextLabel] = nextLabel;
					labels[idx] = nextLabel;
				} else {
					labels[idx] = best;
					for (int cand : new int[] {west, nw, north, ne}) {
						// Every labelled neighbour is merged with best, so two runs that meet
						// under this pixel end up in one component after the second pass.
						if (cand != 0) parent = unionLabels(parent, best, cand);
					}
				}
			}
		}
		Map<Integer, int[]> boxByRoot = new HashMap<>();
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int idx = y * width + x;
				if (labels[idx] == 0) continue;
				int root = findRoot(parent, labels[idx]);
				int[] box = boxByRoot.get(root);
				if (box == null) {
					boxByRoot.put(root, new int[] {x, y, x, y});
				} else {
					box[0] = Math.min(box[0], x);
					box[1] = Math.min(box[1], y);
					box[2] = Math.max(box[2], x);
					box[3] = Math.max(box[3], y);
				}
			}
		}
		return new ArrayList<>(boxByRoot.values());
	}

	private static int findRoot(int[] parent, int label) {
		while (parent[label] != label) {
			// Path halving: each visited label is pointed at its grandparent, which keeps later
			// lookups short.
			parent[label] = parent[parent[label]];
			label = parent[label];
		}
		return label;
	}

	private static int[] unionLabels(int[] parent, int a, int b) {
		int rootA = findRoot(parent, a);
		int rootB = findRoot(parent, b);
		// The smaller root always becomes the parent, so a component's root is its lowest label.
		if (rootA != rootB) parent[Math.max(rootA, rootB)] = Math.min(rootA, rootB);
		return parent;
	}

	// =====================================================================
	// Line-break and paragraph heuristics
	// =====================================================================

	/** Right text edge, assuming the right margin mirrors the leftmost line start. */
	private static double estimateRightMargin(double pageWidth, List<Double> lineLeftEdges) {
		double leftMargin = lineLeftEdges.stream().mapToDouble(Double::doubleValue).min().orElse(0.0);
		// For example, page width 612 with the leftmost line at 72 gives a text edge of 540. With
		// no lines, the whole page width is used.
		return pageWidth - leftMargin;
	}

	/**
	 * Within each run of lines between paragraph breaks, marks every line
	 * break as deliberate if at least {@code majorityThreshold} of that run's
	 * breaks looked deliberate, and none otherwise.
	 */
	private static boolean[] applyRunLevelMajorityOverride(boolean[] paragraphBreakBeforeLine, boolean[] rawDeliberate, double majorityThreshold) {
		int n = paragraphBreakBeforeLine.length;
		boolean[] result = new boolean[n];
		int runStart = 0;
		// i runs to n inclusive so the final run is closed too. A run's breaks belong to lines
		// runStart+1 to i-1, since the line at runStart follows a paragraph break or is the first
		// line.
		for (int i = 1; i <= n; i++) {
			boolean runEndsHere = i == n || paragraphBreakBeforeLine[i];
			if (!runEndsHere) continue;
			int total = 0;
			int deliberateCount = 0;
			for (int j = runStart + 1; j < i; j++) {
				total++;
				if (rawDeliberate[j]) deliberateCount++;
			}
			// For example, 3 deliberate breaks out of 5 with threshold 0.5 gives 3 ≥ 2.5, so all 5
			// are kept. A single-line run has no breaks and stays false.
			boolean runIsVerseLike = total > 0 && deliberateCount >= total * majorityThreshold;
			for (int j = runStart + 1; j < i; j++) result[j] = runIsVerseLike;
			runStart = i;
		}
		return result;
	}

	/** A break is deliberate if the next line's first word would have fit on the current line. */
	private static boolean looksLikeDeliberateLineBreak(double currentLineRightEdge, double nextLineFirstWordWidth, double pageMargin, double spaceBuffer) {
		// For example, margin 540, previous right edge 400, first word 60 wide and buffer 3.6: the
		// 140 units free exceed 63.6, so the break counts as deliberate.
		double availableSpace = pageMargin - currentLineRightEdge;
		return availableSpace > nextLineFirstWordWidth + spaceBuffer;
	}

	private static Map<Integer, Double> computeMedianLineHeights(List<LineGeom> lineGeoms) {
		Map<Integer, List<Double>> heightsByBlock = new HashMap<>();
		for (LineGeom lg : lineGeoms) {
			heightsByBlock.computeIfAbsent(lg.block(), k -> new ArrayList<>()).add(lg.height());
		}
		Map<Integer, Double> medianByBlock = new HashMap<>();
		for (Map.Entry<Integer, List<Double>> entry : heightsByBlock.entrySet()) {
			List<Double> heights = new ArrayList<>(entry.getValue());
			Collections.sort(heights);
			// Same upper-middle median as computeOverallMedianHeight, computed per block.
			medianByBlock.put(entry.getKey(), heights.get(heights.size() / 2));
		}
		return medianByBlock;
	}

	/**
	 * Per line key, the vertical extent {@code {top, height}} spanned by its
	 * words — from confidently recognized words only when the line has any,
	 * otherwise from all its words.
	 */
	private static Map<String, double[]> computeRobustLineBoxes(List<String[]> wordRows, Options options) {
		Map<String, Double> minTopConfident = new HashMap<>();
		Map<String, Double> maxBottomConfident = new HashMap<>();
		Map<String, Double> minTopAny = new HashMap<>();
		Map<String, Double> maxBottomAny = new HashMap<>();
		for (String[] cols : wordRows) {
			String key = cols[2] + ":" + cols[3] + ":" + cols[4];
			double top;
			double height;
			double confidence;
			try {
				top = Double.parseDouble(cols[7]);
				height = Double.parseDouble(cols[9]);
				confidence = Double.parseDouble(cols[10]);
			} catch (NumberFormatException e) {
				continue;
			}
			double bottom = top + height;
			minTopAny.merge(key, top, Math::min);
			maxBottomAny.merge(key, bottom, Math::max);
			// Low-confidence words, whose boxes can be stray marks or noise, are left out of a
			// line's extent when the line also has confident words.
			if (confidence >= options.lowConfidenceThreshold) {
				minTopConfident.merge(key, top, Math::min);
				maxBottomConfident.merge(key, bottom, Math::max);
			}
		}
		Map<String, double[]> result = new HashMap<>(minTopAny.size());
		for (String key : minTopAny.keySet()) {
			// Top and bottom both come from the confident words whenever the line has any.
			// maxBottomConfident always holds a key that minTopConfident holds, so the two never
			// mix sources.
			double top = minTopConfident.containsKey(key) ? minTopConfident.get(key) : minTopAny.get(key);
			double bottom = minTopConfident.containsKey(key) ? maxBottomConfident.get(key) : maxBottomAny.get(key);
			result.put(key, new double[] {top, bottom - top});
		}
		return result;
	}

	/** Replaces each line's geometry with its word-based box from {@link #computeRobustLineBoxes}, where available. */
	private static List<LineGeom> applyRobustLineGeometry(List<LineGeom> lineGeoms, List<String[]> wordRows, Options options) {
		Map<String, double[]> robustBoxByKey = computeRobustLineBoxes(wordRows, options);
		List<LineGeom> corrected = new ArrayList<>(lineGeoms.size());
		for (LineGeom lg : lineGeoms) {
			String key = lg.block() + ":" + lg.par() + ":" + lg.line();
			double[] box = robustBoxByKey.get(key);
			corrected.add((box == null) ? lg : new LineGeom(lg.block(), lg.par(), lg.line(), box[0], box[1]));
		}
		return corrected;
	}

	/** The single script of a word's letters (ignoring common/inherited), or {@code null} if none or mixed. */
	private static Character.UnicodeScript dominantWordScript(String word) {
		Character.UnicodeScript result = null;
		for (int i = 0; i < word.length(); i++) {
			char c = word.charAt(i);
			if (!Character.isLetter(c)) continue;
			Character.UnicodeScript script = Character.UnicodeScript.of(c);
			// Letters of COMMON or INHERITED script are shared across scripts and don't decide a
			// word's script.
			if (script == Character.UnicodeScript.COMMON || script == Character.UnicodeScript.INHERITED) continue;
			if (result == null) result = script;
			else if (result != script) return null;
		}
		return result;
	}

	/** The key with the highest count, or {@code null} on a tie for the highest. */
	private static <K> K maxKey(Map<K, Integer> counts) {
		K best = null;
		int bestCount = -1;
		boolean tied = false;
		for (Map.Entry<K, Integer> e : counts.entrySet()) {
			if (e.getValue() > bestCount) {
				best = e.getKey();
				bestCount = e.getValue();
				tied = false;
			} else if (e.getValue() == bestCount) {
				// tied is reset whenever a later count is strictly higher, so only a tie at the
				// final maximum counts.
				tied = true;
			}
		}
		// Also null for an empty map. For example, {LATIN=3, DEVANAGARI=3} gives null, so a tied
		// line or paragraph never flags anything.
		return tied ? null : best;
	}

	/** Gap between two lines, measured from the previous line's top plus its block's median height. */
	private static double stabilizedGap(LineGeom prev, LineGeom curr, Map<Integer, Double> medianHeightByBlock) {
		Double medianHeight = medianHeightByBlock.get(prev.block());
		double referenceHeight = (medianHeight != null) ? medianHeight : prev.height();
		// For example, prev top 100, median height 20 and curr top 130 give a gap of 10. Using the
		// block median instead of prev's own height keeps one tall line from shrinking the gap.
		return curr.top() - (prev.top() + referenceHeight);
	}

	/** Median of the non-negative gaps between consecutive lines, or {@code null} if there are none. */
	private static Double computeTypicalLineGap(List<LineGeom> lineGeoms, Map<Integer, Double> medianHeightByBlock) {
		List<Double> gaps = new ArrayList<>();
		for (int i = 1; i < lineGeoms.size(); i++) {
			double gap = stabilizedGap(lineGeoms.get(i - 1), lineGeoms.get(i), medianHeightByBlock);
			// Negative gaps, from overlapping lines or lines out of vertical order, are left out
			// of the median.
			if (!(gap < 0.0)) gaps.add(gap);
		}
		if (gaps.isEmpty()) return null;
		Collections.sort(gaps);
		return gaps.get(gaps.size() / 2);
	}

	private static boolean looksLikeMissedParagraphBreak(LineGeom prevLine, LineGeom currLine, Double typicalGap, double gapMultiplier, Map<Integer, Double> medianHeightByBlock) {
		// With no typical gap, or one that is zero or negative, no line is judged a paragraph
		// break from spacing alone.
		if (prevLine == null || currLine == null || typicalGap == null || typicalGap <= 0.0) return false;
		double actualGap = stabilizedGap(prevLine, currLine, medianHeightByBlock);
		// For example, a typical gap of 10 with multiplier 1.6 marks a break only when the gap
		// exceeds 16.
		return actualGap > typicalGap * gapMultiplier;
	}

	// =====================================================================
	// External tools
	// =====================================================================

	/**
	 * Directories to search, per OS, when a tool doesn't run as a bare
	 * command name (see {@link #resolveTool}): Homebrew's directories on
	 * macOS; the Tesseract installer directories and the bin directories of
	 * winget's Poppler package on Windows; common bin directories elsewhere.
	 */
	private static String[] fallbackToolDirsForOs()
	{
	    String osName = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
	    if (osName.contains("mac"))
	        return new String[] {"/opt/homebrew/bin", "/opt/homebrew/sbin", "/usr/local/bin", "/usr/local/sbin"};
	    if (osName.contains("win"))
	    {
	        List<String> dirs = new ArrayList<>();
	        dirs.add("C:\\Program Files\\Tesseract-OCR");
	        String localAppData = System.getenv("LOCALAPPDATA");
	        if (localAppData != null)
	        {
	            dirs.add(localAppData + "\\Programs\\Tesseract-OCR");
	            dirs.addAll(findWingetPackageBinDirs(localAppData, "oschwartz10612.Poppler"));
	        }
	        return dirs.toArray(new String[0]);
	    }
	    // Linux, and anything else POSIX-shaped not otherwise handled above.
	    return new String[] {"/usr/bin", "/usr/local/bin", "/snap/bin"};
	}

	/**
	 * Finds {@code bin} directories (up to four levels deep) under winget's
	 * per-package install directories whose names start with
	 * {@code packageIdPrefix} — those directory names carry an
	 * unpredictable suffix, so they can't be a fixed path.
	 */
	private static List<String> findWingetPackageBinDirs(String localAppData, String packageIdPrefix)
	{
		List<String> binDirs = new ArrayList<>();
		File packagesRoot = new File(localAppData, "Microsoft\\WinGet\\Packages");
		// Matched case-insensitively, since Windows directory names are.
		File[] packageDirs = packagesRoot.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).startsWith(packageIdPrefix.toLowerCase(Locale.ROOT)));
		if (packageDirs == null) return binDirs;
		for (File packageDir : packageDirs)
			findBinDirsRecursive(packageDir, 4, binDirs);
		return binDirs;
	}

	private static void findBinDirsRecursive(File dir, int depthRemaining, List<String> results)
	{
		if (depthRemaining <= 0 || !dir.isDirectory()) return;
		File[] children = dir.listFiles();
		if (children == null) return;
		for (File child : children)
		{
			if (!child.isDirectory()) continue;
			// Searching stops at a bin directory instead of descending into it.
			if ("bin".equalsIgnoreCase(child.getName()))
				results.add(child.getAbsolutePath());
			else
				findBinDirsRecursive(child, depthRemaining - 1, results);
		}
	}

	/** Cache of tool name to the command that was found to run it. */
	private static final Map<String, String> resolvedToolPaths = new java.util.concurrent.ConcurrentHashMap<>();

	private static List<String> candidateFilenames(String tool, boolean isWindows) {
		if (!isWindows) return List.of(tool);
		// On Windows the .exe name is tried first.
		return List.of(tool + ".exe", tool);
	}

	/**
	 * Returns a command that runs {@code tool}: the bare name if that works,
	 * otherwise the absolute path of the first working executable in
	 * {@link #fallbackToolDirsForOs}, or {@code null} if none works.
	 * Successful results are cached.
	 */
	private static String resolveTool(String tool)
	{
	    // Only successes are cached, so a tool installed later is found on the next check.
	    String cached = resolvedToolPaths.get(tool);
	    if (cached != null) return cached;

	    if (probe(tool))
	    {
	        resolvedToolPaths.put(tool, tool);
	        return tool;
	    }

	    boolean isWindows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
	    for (String dir : fallbackToolDirsForOs())
	    {
	        for (String candidateName : candidateFilenames(tool, isWindows))
	        {
	            File candidate = new File(dir, candidateName);
	            // Checking the file first avoids starting a process for paths that can't run.
	            if (candidate.isFile() && candidate.canExecute() && probe(candidate.getAbsolutePath()))
	            {
	                String absolutePath = candidate.getAbsolutePath();
	                resolvedToolPaths.put(tool, absolutePath);
	                return absolutePath;
	            }
	        }
	    }
	    return null;
	}

	/**
	 * Returns a working command string for {@code tool} as resolved by
	 * {@link #resolveTool}, or the bare name unchanged if nothing was found,
	 * so the failure surfaces when the command is actually run.
	 */
	private static String toolCommand(String tool)
	{
		String resolved = resolveTool(tool);
		return (resolved != null) ? resolved : tool;
	}

	/** Returns true if running {@code pathOrBareCommand} with {@code -v}
	 *  starts and exits successfully within {@link #runProcess}'s timeout. */
	private static boolean probe(String pathOrBareCommand)
	{
		try
		{
			// A tool counts as present only if "-v" exits with status 0 within 10 seconds.
			runProcess(10, pathOrBareCommand, "-v");
            return true;
        } catch (IOException e) {
            // Not installed/not on PATH — expected for any given tool on a
            // given machine, not an error condition.
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        return false;
	}

	/**
	 * Returns whether {@code tool} (a binary name, without {@code .exe}) can
	 * currently be run — on the {@code PATH} or in one of
	 * {@link #fallbackToolDirsForOs} (see {@link #resolveTool}).
	 */
	private static boolean isOnPath(String tool)
	{
		if (resolveTool(tool) != null) return true;
		return false;
	}

	/**
	 * Runs {@code command} and returns its stdout, decoded as UTF-8.
	 *
	 * @param command the program to run, either a bare command name
	 *                (resolved via the system {@code PATH}) or an absolute
	 *                path, followed by its arguments
	 * @throws IOException if the command can't be started, times out, or exits
	 *                     nonzero (the message then includes its stderr)
	 */
	private static String runProcess(long timeoutSeconds, String... command) throws IOException, InterruptedException
	{
		ProcessBuilder pb = new ProcessBuilder(command);
		// stderr is read separately so it stays out of the parsed stdout and can be appended to
		// the failure message.
		pb.redirectErrorStream(false);
		Process process = pb.start();

		// Drain stdout/stderr on separate threads while we wait, so a
		// full pipe buffer can't deadlock the child process against us.
		StreamGobbler stdout = new StreamGobbler(process.getInputStream());
		StreamGobbler stderr = new StreamGobbler(process.getErrorStream());
		Thread stdoutThread = new Thread(stdout, "pdfimport-stdout");
		Thread stderrThread = new Thread(stderr, "pdfimport-stderr");
		stdoutThread.start();
		stderrThread.start();

		boolean finished;
		try
		{
			finished = process.waitFor(timeoutSeconds, TimeUnit.SECONDS);
		}
		catch (InterruptedException e)
		{
			process.destroyForcibly();
			throw e;
		}
		if (!finished)
		{
			// On timeout the child is killed and the reader threads are left to finish when its
			// pipes close.
			process.destroyForcibly();
			throw new IOException("Timed out after " + timeoutSeconds + "s running: " + String.join(" ", command));
		}
		// Joining after exit ensures all output has been read before it is returned.
		stdoutThread.join();
		stderrThread.join();

		if (process.exitValue() != 0)
			throw new IOException("Command failed (exit " + process.exitValue() + "): " + String.join(" ", command) + (stderr.text().isEmpty() ? "" : "\n" + stderr.text()));
		return stdout.text();
	}

	/** Drains an {@link InputStream} to completion in a background thread,
	 *  accumulating everything in memory for the caller to read back once
	 *  the stream has finished — a child process that fills its
	 *  stdout/stderr pipe buffer without being read from would otherwise
	 *  block. Only used internally by {@link #runProcess}. */
	private static final class StreamGobbler implements Runnable {
		private final InputStream in;
		private final java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();

		StreamGobbler(InputStream in) { this.in = in; }

		@Override public void run() {
			byte[] buf = new byte[8192];
			try {
				int n;
				while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
			} catch (IOException ignored) {
			}
		}

		/**
		 * Both pdftotext (run with -enc UTF-8) and Tesseract output are decoded as UTF-8.
		 */
		String text() { return out.toString(java.nio.charset.StandardCharsets.UTF_8); }
	}

	/** Counts {@code s}'s characters that aren't whitespace — used to decide
	 *  whether a page's directly-extracted text is "enough" to trust, per
	 *  {@link Options#minCharsForTextPage}. */
	private static int countNonWhitespace(String s) {
		if (s == null) return 0;
		int n = 0;
		// Counts UTF-16 chars, so a character outside the BMP counts twice.
		for (int i = 0; i < s.length(); i++) if (!Character.isWhitespace(s.charAt(i))) n++;
		return n;
	}

	// =====================================================================
	// Headings and tables
	// =====================================================================

	/** Classifies {@code lineText} as a heading level (1 = largest, up to
	 *  {@code options.headingHeightRatios.length}) or 0 (not a heading) by
	 *  how {@code lineHeight} compares to {@code typicalBodyHeight} (the
	 *  median line height on the same page). Only non-empty lines of at most
	 *  {@link Options#maxHeadingLineChars} characters can be headings. */
	private static int detectHeadingLevel(String lineText, double lineHeight, double typicalBodyHeight, Options options) {
	    if (!options.detectHeadings || typicalBodyHeight <= 0 || lineHeight <= 0) return 0;
	    String trimmed = (lineText == null) ? "" : lineText.strip();
	    if (trimmed.isEmpty() || trimmed.length() > options.maxHeadingLineChars) return 0;
	    double ratio = lineHeight / typicalBodyHeight;
	    double[] thresholds = options.headingHeightRatios;
	    // Checked from level 1 down, so the largest ratio met wins. For example, body height 10
	    // and line height 17 give a ratio of 1.7, which misses 2.2 and 1.9 and meets 1.6, so the
	    // line is level 3.
	    for (int level = 1; level <= thresholds.length; level++) {
	        if (ratio >= thresholds[level - 1]) return level;
	    }
	    return 0;
	}

	/** Clears (sets to 0) every heading classification on this page if
	 *  more than {@code options.maxHeadingLineFraction} of its lines
	 *  classified as a heading — genuine headings are rare relative to the
	 *  overall line count. */
	private static void suppressHeadingsIfImplausiblyFrequent(int[] headingLevels, Options options) {
	    int total = headingLevels.length;
	    if (total == 0) return;
	    int headings = 0;
	    for (int level : headingLevels) if (level > 0) headings++;
	    if (headings == 0) return;
	    // For example, 4 heading lines out of 10 is 0.4, above the default 0.3, so every heading
	    // on the page is cleared.
	    if ((double) headings / total > options.maxHeadingLineFraction) {
	        for (int i = 0; i < total; i++) headingLevels[i] = 0;
	    }
	}

	/** Matches a line that labels itself as a table caption ("Table 1",
	 *  "TABLE II", etc.) — see {@link #detectTableRegions}. */
	private static final Pattern TABLE_CAPTION_PATTERN = Pattern.compile("(?i)^\\s*table\\b");

	/**
	 * Scans a page's lines in order for runs of consecutive non-heading
	 * lines, each with at least {@link Options#minTableRowWords} words. A run
	 * becomes a table if it is at least {@link Options#minTableRows} long,
	 * has between 2 and {@link Options#maxTableColumns} columns separated by
	 * consistent gutters ({@link #findColumnBoundaries}), and every column is
	 * well filled ({@link #columnsAreWellFilled}). A caption line ("Table
	 * N...") directly before an accepted run is absorbed as its caption.
	 */
	private static List<TableRegion> detectTableRegions(
	    List<LineGeom> lineGeoms,
	    List<List<WordSpan>> lineWordSpans,
	    List<String> lineTexts,
	    int[] headingLevels,
	    double typicalBodyHeight,
	    Options options) {

	    List<TableRegion> regions = new ArrayList<>();
	    if (!options.detectTables) return regions;
	    int n = lineGeoms.size();
	    boolean[] consumed = new boolean[n];

	    int i = 0;
	    while (i < n) {
	        // A run can't start on a caption-like line, but the growth loop below doesn't test for
	        // captions, so one can sit inside a run.
	        if (consumed[i] || headingLevels[i] > 0 || lineWordSpans.get(i).size() < options.minTableRowWords
	            || TABLE_CAPTION_PATTERN.matcher(lineTexts.get(i)).find()) {
	            i++;
	            continue;
	        }
	        // Grow the longest run of consecutive qualifying body-text lines.
	        int runStart = i;
	        while (i < n && !consumed[i] && headingLevels[i] == 0
	            && lineWordSpans.get(i).size() >= options.minTableRowWords) i++;
	        int runEnd = i;
	        // i has already moved past the short run, so those lines are never tried as the start
	        // of another run.
	        if (runEnd - runStart < options.minTableRows) continue;

	        List<Double> boundaries = findColumnBoundaries(lineWordSpans, runStart, runEnd, typicalBodyHeight, options);
	        int columnCount = boundaries.size() + 1;
	        // No boundary means a single column, which isn't treated as a table.
	        if (boundaries.isEmpty() || columnCount > options.maxTableColumns) continue;

	        // A genuine table needs every column reasonably densely filled,
	        // not just one dominant column beside a sparse margin column.
	        String[][] cells = buildCellGrid(lineWordSpans, runStart, runEnd, boundaries);
	        if (!columnsAreWellFilled(cells, options)) continue;

	        // Absorb an immediately-preceding "Table N..." caption line, if present.
	        int captionLineIndex = -1;
	        String captionText = null;
	        int candidateCaptionLine = runStart - 1;
	        // Only the line directly above the run can be its caption, and only if an earlier
	        // table hasn't already claimed it.
	        if (candidateCaptionLine >= 0 && !consumed[candidateCaptionLine]
	            && TABLE_CAPTION_PATTERN.matcher(lineTexts.get(candidateCaptionLine)).find()) {
	            captionLineIndex = candidateCaptionLine;
	            captionText = lineTexts.get(candidateCaptionLine).strip();
	            consumed[captionLineIndex] = true;
	        }

	        for (int r = runStart; r < runEnd; r++) consumed[r] = true;
	        regions.add(new TableRegion(runStart, runEnd, captionLineIndex, captionText, cells));
	    }
	    return regions;
	}

	/**
	 * Splits the run's horizontal extent into 200 bins and counts, per bin,
	 * how many rows have a word over it. Stretches of bins left uncovered by
	 * enough rows (per {@link Options#tableGutterConsistency}) and at least
	 * half a body-line height wide are gutters; their midpoints are returned
	 * as column boundaries, excluding gutters too close to either edge.
	 */
	private static List<Double> findColumnBoundaries(List<List<WordSpan>> lineWordSpans, int runStart, int runEnd, double typicalBodyHeight, Options options) {
	    double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
	    for (int r = runStart; r < runEnd; r++) {
	        for (WordSpan w : lineWordSpans.get(r)) {
	            minX = Math.min(minX, w.xMin());
	            maxX = Math.max(maxX, w.xMax());
	        }
	    }
	    if (maxX <= minX) return Collections.emptyList();

	    final int binCount = 200;
	    // The run's horizontal extent is divided into 200 equal bins; for example, an extent of
	    // 400 units gives bins 2 units wide.
	    double binWidth = (maxX - minX) / binCount;
	    int rowCount = runEnd - runStart;
	    int[] coveredRowCount = new int[binCount];
	    for (int r = runStart; r < runEnd; r++) {
	        boolean[] rowCoverage = new boolean[binCount];
	        for (WordSpan w : lineWordSpans.get(r)) {
	            int b0 = (int) Math.floor((w.xMin() - minX) / binWidth);
	            int b1 = (int) Math.floor((w.xMax() - minX) / binWidth);
	            // Indices are clamped because a word ending exactly at maxX gives b1 = 200, one
	            // past the last bin.
	            for (int b = Math.max(0, b0); b <= Math.min(binCount - 1, b1); b++) rowCoverage[b] = true;
	        }
	        for (int b = 0; b < binCount; b++) if (rowCoverage[b]) coveredRowCount[b]++;
	    }

	    double minGutterWidth = Math.max(binWidth, typicalBodyHeight * 0.5);
	    // For example, with a body height of 12 and 2-unit bins, the gutter must be at least 6
	    // units, which is 3 bins.
	    int minGutterBins = Math.max(1, (int) Math.round(minGutterWidth / binWidth));
	    List<Double> boundaries = new ArrayList<>();
	    int gutterStart = -1;
	    // Runs one step past the last bin so that a gutter reaching the right edge is still closed
	    // and measured.
	    for (int b = 0; b <= binCount; b++) {
	        // A bin is gutter if few enough rows cover it. With 10 rows and consistency 0.85, at
	        // most one row may cross it.
	        boolean isGutter = (b < binCount) && (coveredRowCount[b] <= rowCount * (1.0 - options.tableGutterConsistency));
	        if (isGutter) {
	            if (gutterStart < 0) gutterStart = b;
	        } else if (gutterStart >= 0) {
	            int gutterEnd = b;
	            if (gutterEnd - gutterStart >= minGutterBins) {
	                // Midpoint of the gutter. For example, bins 50 to 56 with minX 100 and
	                // binWidth 2 give 100 + 53 × 2 = 206.
	                double midX = minX + ((gutterStart + gutterEnd) / 2.0) * binWidth;
	                // Gutters within minGutterWidth of either edge come from ragged line ends, not
	                // column breaks, and are dropped.
	                if (midX - minX >= minGutterWidth && maxX - midX >= minGutterWidth)
	                    boundaries.add(midX);
	            }
	            gutterStart = -1;
	        }
	    }
	    return boundaries;
	    }

	private static String[][] buildCellGrid(List<List<WordSpan>> lineWordSpans, int runStart, int runEnd, List<Double> boundaries) {
	    int rowCount = runEnd - runStart;
	    int colCount = boundaries.size() + 1;
	    String[][] cells = new String[rowCount][colCount];
	    for (int r = 0; r < rowCount; r++) {
	        StringBuilder[] cols = new StringBuilder[colCount];
	        for (int c = 0; c < colCount; c++) cols[c] = new StringBuilder();
	        for (WordSpan w : lineWordSpans.get(runStart + r)) {
	            int col = 0;
	            while (col < boundaries.size() && w.xMin() >= boundaries.get(col)) col++;
	            if (cols[col].length() > 0) cols[col].append(' ');
	            cols[col].append(w.text());
	        }
	        for (int c = 0; c < colCount; c++) cells[r][c] = cols[c].toString();
	    }
	    return cells;
	}

	/** Returns true only if every column of {@code cells} has a non-empty
	 *  cell in at least {@link Options#minColumnFillRatio} of its rows. This
	 *  rejects e.g. a body paragraph beside a much shorter marginal block,
	 *  where the gap between them would otherwise look like a column break. */
	private static boolean columnsAreWellFilled(String[][] cells, Options options) {
	    int rowCount = cells.length;
	    if (rowCount == 0) return false;
	    int colCount = cells[0].length;
	    for (int c = 0; c < colCount; c++) {
	        int filled = 0;
	        for (int r = 0; r < rowCount; r++) {
	            if (cells[r][c] != null && !cells[r][c].isEmpty()) filled++;
	        }
	        // For example, with 5 rows and a ratio of 0.7, a column needs 4 filled cells, because
	        // 3 of 5 is only 0.6.
	        if ((double) filled / rowCount < options.minColumnFillRatio) return false;
	    }
	    return true;
	}

	private static void appendTableMarker(StringBuilder text, TableRegion region) {
	    String[][] cells = region.cells();
	    int rowCount = cells.length;
	    // An empty grid is written as 0:0, which parseTableMarker rejects, so it never comes back
	    // as a table.
	    int colCount = (rowCount == 0) ? 0 : cells[0].length;
	    // Layout is rows ":" cols ":" caption TABLE_CAPTION_SEP, then rows separated by
	    // TABLE_ROW_SEP and cells by TABLE_CELL_SEP. parseTableMarker depends on this exact order.
	    text.append(TABLE_START).append(rowCount).append(':').append(colCount).append(':');
	    if (region.captionText() != null) text.append(region.captionText());
	    text.append(TABLE_CAPTION_SEP);
	    for (int r = 0; r < rowCount; r++) {
	        if (r > 0) text.append(TABLE_ROW_SEP);
	        for (int c = 0; c < colCount; c++) {
	            if (c > 0) text.append(TABLE_CELL_SEP);
	            text.append(cells[r][c]);
	        }
	    }
	    text.append(TABLE_END);
	}

	/**
	 * Parses a block (as produced by {@link #appendTableMarker}) back into a
	 * structured {@link DetectedTable}, or returns {@code null} if the block
	 * doesn't parse cleanly.
	 */
	private static DetectedTable parseTableMarker(String block) {
	    // Strip markers: format is TABLE_START + rows + ":" + cols + ":" + captionText + TABLE_CAPTION_SEP + grid...
	    String inner = block.substring(1, block.length() - 1);
	    // Only the first two colons are read, and both sit in the numeric header, so colons in the
	    // caption don't disturb parsing.
	    int firstColon = inner.indexOf(':');
	    if (firstColon < 0) return null;
	    int secondColon = inner.indexOf(':', firstColon + 1);
	    if (secondColon < 0) return null;
	    int rows, cols;
	    try {
	        rows = Integer.parseInt(inner.substring(0, firstColon));
	        cols = Integer.parseInt(inner.substring(firstColon + 1, secondColon));
	    } catch (NumberFormatException e) {
	        return null;
	    }
	    if (rows <= 0 || cols <= 0) return null;

	    String rest = inner.substring(secondColon + 1);
	    int captionSepIdx = rest.indexOf(TABLE_CAPTION_SEP);
	    if (captionSepIdx < 0) return null;
	    String captionText = rest.substring(0, captionSepIdx);
	    String gridPart = rest.substring(captionSepIdx + 1);

	    // The separators are private-use characters with no regex meaning, so split treats them
	    // literally. The -1 limit keeps trailing empty cells.
	    String[] rowParts = gridPart.split(String.valueOf(TABLE_ROW_SEP), -1);
	    String[][] cells = new String[rows][cols];
	    for (int r = 0; r < rows; r++) {
	        // Rows or cells missing from the grid text are filled with "", so every cell of the
	        // rows×cols grid is non-null.
	        String[] cellParts = (r < rowParts.length) ? rowParts[r].split(String.valueOf(TABLE_CELL_SEP), -1) : new String[0];
	        for (int c = 0; c < cols; c++) {
	            cells[r][c] = (c < cellParts.length) ? cellParts[c] : "";
	        }
	    }
	    return new DetectedTable(cells, captionText.isEmpty() ? null : captionText);
	}

	// =====================================================================
	// Reflow and insertion
	// =====================================================================

	/**
	 * Splits extracted text into blocks at blank lines and turns each into a
	 * {@link DetectedTable} (table marker), a heading {@link ReflowedParagraph}
	 * (heading marker), or an ordinary paragraph whose lines are joined —
	 * with spaces, rejoining hyphenated words, unless line breaks are
	 * preserved or the break was marked deliberate.
	 */
	static List<PageElement> reflowIntoStructuredParagraphs(String rawText, boolean preserveLineBreaks) {
	    String normalized = rawText.replace("\r\n", "\n").replace("\r", "\n");
	    // This splits at blank lines, including lines holding only spaces or tabs. \s here is
	    // ASCII-only, so DELIBERATE_BREAK_MARKER never ends a block.
	    String[] blocks = normalized.split("\n\\s*\n+");
	    List<PageElement> paragraphs = new ArrayList<>();
	    Pattern lineSplitter = Pattern.compile("[\n" + DELIBERATE_BREAK_MARKER + "]");

	    for (String block : blocks) {
	        String strippedBlock = block.strip();
	        // Length 2 or more ensures the start and end markers are two different characters.
	        if (strippedBlock.length() >= 2 && strippedBlock.charAt(0) == TABLE_START
	            && strippedBlock.charAt(strippedBlock.length() - 1) == TABLE_END) {
	            DetectedTable table = parseTableMarker(strippedBlock);
	            if (table != null) {
	                paragraphs.add(table);
	                continue;
	            }
	        }
	        
	        // Heading marker check — exactly HEADING_START + one digit (1..5)
	        // + text + HEADING_END, at the very start/end of the block.
	        if (strippedBlock.length() >= 3 && strippedBlock.charAt(0) == HEADING_START
	            && strippedBlock.charAt(strippedBlock.length() - 1) == HEADING_END
	            && Character.isDigit(strippedBlock.charAt(1))) {
	            int level = strippedBlock.charAt(1) - '0';
	            String headingText = strippedBlock.substring(2, strippedBlock.length() - 1).strip();
	            if (level >= 1 && level <= 5 && !headingText.isEmpty()) {
	                paragraphs.add(new ReflowedParagraph(headingText, level));
	                continue;
	            }
	        }

	        // Ordinary prose block: split into lines, remembering which
	        // separator (plain newline or deliberate break) preceded each.
	        Matcher m = lineSplitter.matcher(block);
	        List<String> lines = new ArrayList<>();
	        List<Character> separatorBeforeNext = new ArrayList<>();
	        int lastEnd = 0;
	        while (m.find()) {
	            lines.add(block.substring(lastEnd, m.start()));
	            separatorBeforeNext.add(block.charAt(m.start()));
	            lastEnd = m.end();
	        }
	        lines.add(block.substring(lastEnd));

	        StringBuilder para = new StringBuilder();
	        for (int lineIndex = 0; lineIndex < lines.size(); lineIndex++) {
	            String line = lines.get(lineIndex).strip();
	            if (line.isEmpty()) continue;
	            if (para.length() == 0) {
	                para.append(line);
	                continue;
	            }
	            // Uses the separator found directly before this line. A deliberate break therefore
	            // keeps its newline even under default reflow, and a skipped empty line between
	            // them doesn't count.
	            boolean forcedPreserve = (lineIndex > 0) && (separatorBeforeNext.get(lineIndex - 1) == DELIBERATE_BREAK_MARKER);
	            if (preserveLineBreaks || forcedPreserve) {
	                para.append('\n').append(line);
	            } else {
	                char last = para.charAt(para.length() - 1);
	                // Rejoins a word hyphenated across lines only when the next line starts in
	                // lower case. For example, "inter-" + "national" becomes "international", but
	                // "Jean-" + "Paul" keeps the hyphen and gains a space.
	                if (last == '-' && Character.isLowerCase(line.charAt(0))) {
	                    para.setLength(para.length() - 1);
	                } else {
	                    para.append(' ');
	                }
	                para.append(line);
	            }
	        }
	        if (para.length() > 0) {
	            paragraphs.add(new ReflowedParagraph(para.toString(), 0));
	        }
	    }
	    return paragraphs;
	}

	/** Plain-text form of {@link #reflowIntoStructuredParagraphs}: elements
	 *  separated by blank lines, tables as tab-separated rows below their caption. */
	static String reflowIntoParagraphs(String rawText, boolean preserveLineBreaks) {
	    StringBuilder joined = new StringBuilder();
	    for (PageElement e : reflowIntoStructuredParagraphs(rawText, preserveLineBreaks)) {
	        if (joined.length() > 0) joined.append("\n\n");
	        if (e instanceof ReflowedParagraph p) {
	            joined.append(p.text());
	        } else if (e instanceof DetectedTable t) {
	            // A caption, if present, is its own line directly above the grid.
	            if (t.captionText != null && !t.captionText.isBlank()) {
	                joined.append(t.captionText).append('\n');
	            }
	            String[][] cells = t.cells;
	            for (int r = 0; r < cells.length; r++) {
	                if (r > 0) joined.append('\n');
	                String[] row = cells[r];
	                for (int c = 0; c < row.length; c++) {
	                    if (c > 0) joined.append('\t');
	                    joined.append(row[c] == null ? "" : row[c]);
	                }
	            }
	        }
	    }
	    return joined.toString();
	}

	/** Inserts one paragraph, inserting each inline
	 *  {@link #LOW_CONFIDENCE_START}/{@link #LOW_CONFIDENCE_END}-delimited
	 *  span separately with {@link Options#lowConfidenceHighlightColor} as
	 *  its background — otherwise a plain {@code insertTextAtCaret} call. */
	private static void insertParagraphText(KavanaTextPane editor, String text, Options options) {
	    if (text.isEmpty()) return;
	    // Fast path — no low-confidence markers at all.
	    if (text.indexOf(LOW_CONFIDENCE_START) < 0) {
	        editor.insertTextAtCaret(text);
	        return;
	    }
	    int i = 0;
	    while (i < text.length()) {
	        int start = text.indexOf(LOW_CONFIDENCE_START, i);
	        if (start < 0) {
	            editor.insertTextAtCaret(text.substring(i));
	            break;
	        }
	        if (start > i) editor.insertTextAtCaret(text.substring(i, start));
	        // A start marker with no end marker drops the marker and inserts the rest without
	        // highlighting.
	        int end = text.indexOf(LOW_CONFIDENCE_END, start + 1);
	        if (end < 0) {
	            editor.insertTextAtCaret(text.substring(start + 1));
	            break;
	        }
	        String word = text.substring(start + 1, end);
	        // The highlight copies the caret's style and changes only its background colour.
	        KavanaTextPane.StyleInfo current = editor.getStyleAtCaret();
	        KavanaTextPane.StyleInfo highlighted = new KavanaTextPane.StyleInfo(
	            current.bold, current.italic, current.underline, current.strikethrough,
	            current.superscript, current.subscript, current.color, options.lowConfidenceHighlightColor,
	            current.fontFamily, current.fontSize);
	        editor.insertTextAtCaret(word, highlighted);
	        i = end + 1;
	    }
	}

	/** Inserts the accumulated plain paragraphs at the caret in one call and clears the batch. */
	private static void flushPlainBatch(KavanaTextPane editor, StringBuilder plainBatch) {
	    if (plainBatch.length() == 0) return;
	    editor.insertTextAtCaret(plainBatch.toString());
	    plainBatch.setLength(0);
	}

	/** Inserts a table at the caret, followed by its caption if it has one. */
	private static void insertDetectedTable(KavanaTextPane editor, DetectedTable table, Options options) {
	    editor.insertTableAtCaret(table.cells());
	    if (table.captionText() != null && !table.captionText().isBlank()) {
	        int tableParagraphIndex = editor.getParagraphAtCaret().lineIndex - 1;
	        editor.insertOrFocusCaptionAfter(tableParagraphIndex);
	        editor.insertTextAtCaret(table.captionText());
	    }
	}

	/** Reflows {@code rawText} and inserts it; consecutive plain paragraphs
	 *  are batched into one insertion, headings, highlighted paragraphs and
	 *  tables get their own. */
	private static void insertReflowedText(KavanaTextPane editor, String rawText, Options options) {
	    List<PageElement> elements = reflowIntoStructuredParagraphs(rawText, options.preserveLineBreaks);
	    int n = elements.size();
	    if (n == 0) return;
	    StringBuilder plainBatch = new StringBuilder();
	    for (int i = 0; i < n; i++) {
	    	PageElement e = elements.get(i);
	    	if (e instanceof ReflowedParagraph p) {
	    		// Headings are inserted alone so setHeadingLevel runs right after their text.
	    		// Highlighted paragraphs need per-span styling.
	    		boolean needsOwnCall = p.headingLevel() > 0 || p.text().indexOf(LOW_CONFIDENCE_START) >= 0;
	    		if (!needsOwnCall) {
	    			if (plainBatch.length() > 0) plainBatch.append("\n\n");
	    			plainBatch.append(p.text());
	    		} else {
	    			if (plainBatch.length() > 0) {
	    				flushPlainBatch(editor, plainBatch);
	    				editor.insertTextAtCaret("\n\n");
	    			}
	    			insertParagraphText(editor, p.text(), options);
	    			if (p.headingLevel() > 0) editor.setHeadingLevel(p.headingLevel());
	    		}
	    		// Own-call paragraphs are followed by a separator unless last, and batched ones
	    		// are separated on flush. This leaves exactly one "\n\n" between elements and none
	    		// after the last.
	    		if (i < n - 1 && needsOwnCall) {
	    			editor.insertTextAtCaret("\n\n");
	    		}
	    	} else if (e instanceof DetectedTable t) {
	    		if (plainBatch.length() > 0) {
	    			flushPlainBatch(editor, plainBatch);
	    			editor.insertTextAtCaret("\n\n");
	    		}
	    		insertDetectedTable(editor, t, options);
	    		if (i < n - 1) editor.insertTextAtCaret("\n\n");
	    	}
	    }
	    if (plainBatch.length() > 0) {
	    	flushPlainBatch(editor, plainBatch);
	    }
	}

	private static void deleteRecursively(Path dir) {
		try {
			if (!Files.exists(dir)) return;
			try (Stream<Path> walk = Files.walk(dir)) {
				// Reverse order deletes each directory's contents before the directory itself.
				walk.sorted(java.util.Comparator.reverseOrder()).forEach(p -> {
					try { Files.delete(p); } catch (IOException ignored) {}
				});
			}
		} catch (IOException ignored) {
			/* best-effort cleanup of temp files */
		}
	}
}
