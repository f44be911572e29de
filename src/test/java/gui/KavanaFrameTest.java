/*
 * Starts the whole program once, with English saved as its language and its settings folder in a
 * temporary directory, then runs file, export and OCR jobs on the event thread as the menus would.
 * The run helper posts a job with invokeLater and, from the test thread, waits for each modal
 * dialog it opens, answers it through a Consumer and checks that it closes, failing on any further
 * dialog. All tests share the one KavanaTextPane, so each sets the text it needs before acting,
 * and restore puts the language back to Kannada at the end.
 */
package gui;

import static org.junit.jupiter.api.Assertions.*;

import commons.FileHistory;
import commons.FontSettings;
import configuration.ConfigsKavana;
import norriro.LanguageManager;
import panels.PanelFind;
import textProcessor.InputOutput;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The program start and the file jobs, run on the event thread as the menus run them. */
class KavanaFrameTest {

	/**
	 * Static and shared by every test, because the program is started only once in start.
	 */
	@TempDir
	static Path dir;
	static KavanaTextPane pane;

	/**
	 * Lets a job throw checked exceptions, which Runnable cannot.
	 */
	interface Job {
		void run() throws Exception;
	}

	@BeforeAll
	static void start() throws Exception {
		// Set before the first ConfigsKavana call and before main, so the saved language and all
		// later settings and files land in the temporary folder.
		System.setProperty("kavana.config.dir", dir.toString());
		// OCR finds its language data already cached, so nothing is downloaded.
		Path tessdata = Files.createDirectories(dir.resolve("Kavana/tessdata"));
		// Files.copy throws if one of the three files is absent from that system folder, so this
		// class needs them installed.
		for (String lang : List.of("kan", "eng", "osd"))
			Files.copy(Path.of("/usr/share/tesseract-ocr/5/tessdata", lang + ".traineddata"), tessdata.resolve(lang + ".traineddata"));
		// Only SelectedLanguage is saved; startAppliesSavedLanguageAndLaysOutWindow checks that
		// the program took it up.
		Properties settings = new Properties();
		settings.setProperty("SelectedLanguage", "English");
		new ConfigsKavana().saveConfiguration(settings);
		KavanaFrame.main(new String[0]);
		// An empty invokeAndWait returns only after the event thread has run everything queued
		// before it, including what main queued.
		SwingUtilities.invokeAndWait(() -> {});
		pane = KavanaTextPane.getInstance();
	}

	@AfterAll
	static void restore() {
		// The recovery timer would otherwise keep writing into this class's temporary folder.
		pane.disableAutoRecovery();
		// Both the saved setting and the running language go back to ಕನ್ನಡ, so later test classes
		// do not start in English.
		new FontSettings().setSelectedLanguage("ಕನ್ನಡ");
		LanguageManager.setLanguage("ಕನ್ನಡ");
	}

	/** Runs the job on the event thread and answers, in turn, the modal dialogs it opens. */
	@SafeVarargs
	static void run(Job job, Consumer<JDialog>... answers) throws Exception {
		CompletableFuture<Void> done = new CompletableFuture<>();
		// invokeLater, not invokeAndWait: a modal dialog blocks the job inside the event thread,
		// and the test thread must stay free to answer it.
		SwingUtilities.invokeLater(() -> {
			try {
				job.run();
				done.complete(null);
			} catch (Throwable t) {
				done.completeExceptionally(t);
			}
		});
		for (Consumer<JDialog> answer : answers) {
			JDialog dialog = null;
			// Polls every 20 ms for up to 60 s; a job that ends before the dialog appears fails at
			// once, since no dialog can come any more.
			for (long end = System.currentTimeMillis() + 60_000; dialog == null; Thread.sleep(20)) {
				assertFalse(done.isDone() || System.currentTimeMillis() > end, "no dialog opened");
				dialog = showingDialog();
			}
			JDialog d = dialog;
			// The answer runs on the event thread, where Swing components must be touched.
			SwingUtilities.invokeAndWait(() -> answer.accept(d));
			// Waits for the dialog to close, so the next answer is not given to the same dialog.
			for (long end = System.currentTimeMillis() + 60_000; d.isShowing(); Thread.sleep(20))
				assertTrue(System.currentTimeMillis() < end, "dialog stayed open: " + labels(d));
		}
		// Once all answers are given, any further dialog before the job ends is unexpected: it is
		// disposed so the event thread is not left blocked, and the test fails with its labels;
		// the job gets up to 300 s.
		for (long end = System.currentTimeMillis() + 300_000; !done.isDone(); Thread.sleep(20)) {
			JDialog extra = showingDialog();
			if (extra != null || System.currentTimeMillis() > end) {
				String text = extra == null ? "timeout" : labels(extra);
				if (extra != null)
					SwingUtilities.invokeAndWait(extra::dispose);
				fail("unexpected: " + text);
			}
		}
		// Rethrows, wrapped in an ExecutionException, anything the job threw.
		done.get();
	}

	static JDialog showingDialog() {
		// Returns the first showing JDialog in Window.getWindows order, or null when none shows.
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isShowing())
				return (JDialog) w;
		return null;
	}

	/**
	 * Depth-first search that checks c itself before its children and returns the first match of
	 * the type, or null.
	 */
	static <T> T find(Component c, Class<T> type) {
		if (type.isInstance(c))
			return type.cast(c);
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				T found = find(child, type);
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * Joins the text of every JLabel under c, each followed by a space, for messages and content
	 * checks.
	 */
	static String labels(Component c) {
		StringBuilder sb = new StringBuilder(c instanceof JLabel ? ((JLabel) c).getText() + " " : "");
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				sb.append(labels(child));
		return sb.toString();
	}

	/**
	 * Answers a file dialog as a user would: sets the file and approves it.
	 */
	static Consumer<JDialog> choose(File f) {
		return d -> {
			JFileChooser chooser = find(d, JFileChooser.class);
			chooser.setSelectedFile(f);
			chooser.approveSelection();
		};
	}

	static final Consumer<JDialog> CANCEL = d -> find(d, JFileChooser.class).cancelSelection();

	/**
	 * Setting the JOptionPane's value answers the question and closes its dialog.
	 */
	static Consumer<JDialog> answer(int option) {
		return d -> find(d, JOptionPane.class).setValue(option);
	}

	/** Sets the pane's text on the event thread; dirty leaves it unsaved. */
	static void document(String text, String fileName, boolean dirty) throws Exception {
		// With dirty true, one ! is typed at the caret so the pane counts as changed; the tests
		// expect it in front, as in !ಕವನ.
		SwingUtilities.invokeAndWait(() -> {
			pane.setPlainText(text);
			pane.setFileName(fileName);
			if (dirty)
				pane.insertTextAtCaret("!");
		});
	}

	static String text() throws Exception {
		AtomicReference<String> t = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> t.set(pane.getPlainText()));
		return t.get();
	}

	static String recent() {
		// The newest recent file, read again from the settings folder.
		return new FileHistory().readHistory().getFirst();
	}

	@Test
	void startAppliesSavedLanguageAndLaysOutWindow() throws Exception {
		KavanaFrame frame = KavanaFrame.getInstance();
		assertTrue(frame.isShowing());
		// assertSame: the default font must be the EnglishFont object itself once English was the
		// saved language.
		assertSame(FontSettings.EnglishFont, FontSettings.defaultFont);
		Properties english = new Properties();
		// Compares with the English bundle file itself, so the check does not depend on the menu
		// wording.
		english.loadFromXML(getClass().getResourceAsStream("/language_en_GB.xml"));
		assertEquals(english.getProperty("menu.file"), LanguageManager.get("menu.file"));
		JScrollPane sp = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, pane);
		assertTrue(sp.getColumnHeader().getView() instanceof KavanaTextPane.Ruler);
		assertTrue(sp.getRowHeader().getView() instanceof KavanaTextPane.VerticalRuler);
		for (Component c : List.of(sp, NavigationPane.getInstance(), LayeredPaneRight.getInstance(), KavanaStatusBar.getInstance()))
			assertTrue(SwingUtilities.isDescendingFrom(c, frame) && c.isShowing());
		assertNotNull(frame.getIconImage());
	}

	@Test
	void aboutBoxShowsNameAndVersionOverFrame() throws Exception {
		AtomicReference<String> shown = new AtomicReference<>();
		// The About box is modal, so its labels are read and it is closed inside the answer.
		run(() -> new AboutBox(KavanaFrame.getInstance()).setVisible(true), d -> {
			assertSame(KavanaFrame.getInstance(), d.getOwner());
			shown.set(labels(d));
			d.dispose();
		});
		assertTrue(shown.get().contains("Kavana") && shown.get().contains("1.0"), shown.get());
	}

	/**
	 * The pane's handler opens PanelFindReplace; the menu bar's ಶೋಧನೆ accelerator, also Ctrl+F,
	 * runs after it (the pane leaves the key unconsumed), so the right pane ends with PanelFind.
	 */
	@Test
	void ctrlFOpensFindInRightPane() throws Exception {
		// dispatchEvent sends the key press through the pane's listeners and bindings and on to
		// the menu bar, as a real Ctrl+F would.
		SwingUtilities.invokeAndWait(() -> pane.dispatchEvent(new KeyEvent(pane, KeyEvent.KEY_PRESSED,
				System.currentTimeMillis(), InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_F, 'f')));
		assertTrue(LayeredPaneRight.getInstance().getComponent(0) instanceof PanelFind);
	}

	@Test
	void newAndCloseAskBeforeDiscardingUnsavedText() throws Exception {
		File f = dir.resolve("close.txt").toFile();
		document("ಕವನ", f.getPath(), true);
		// Cancel keeps the text with its typed !; No discards it and leaves an empty file name.
		run(() -> new InputOutput().addNewDocument(), answer(JOptionPane.CANCEL_OPTION));
		assertEquals("!ಕವನ", text());
		run(() -> new InputOutput().addNewDocument(), answer(JOptionPane.NO_OPTION));
		assertEquals("", text());
		assertEquals("", pane.getFileName());

		document("ಕವನ", f.getPath(), true);
		// Yes saves to the file name before closing; after close the file name is null, unlike the
		// empty name after a new document.
		run(() -> new InputOutput().closeFile(), answer(JOptionPane.YES_OPTION));
		assertEquals("!ಕವನ", Files.readString(f.toPath()).strip());
		assertEquals("", text());
		assertNull(pane.getFileName());
	}

	@Test
	void openReadsEachFormatAndRemembersIt() throws Exception {
		// Each format is written by the pane and read back through the open job, and both lines
		// must survive the round trip.
		for (String ext : List.of("xdk", "odt", "rtf", "html", "txt")) {
			File f = dir.resolve("open." + ext).toFile();
			document("ಕವನ " + ext + "\nಎರಡನೆ ಸಾಲು", null, false);
			SwingUtilities.invokeAndWait(() -> pane.saveToFile(f));
			document("", null, false);
			run(() -> new InputOutput().loadFile(), choose(f));
			assertEquals("ಕವನ " + ext + "\nಎರಡನೆ ಸಾಲು", text(), ext);
			// The opened file's absolute path becomes the newest recent file.
			assertEquals(f.getAbsolutePath(), recent());
		}
		// A document without headings shows the verse tree, one with headings the headings list.
		SwingUtilities.invokeAndWait(() -> {});
		assertEquals("ಪದ್ಯ", NavigationPane.getInstance().getActiveSourceName());
		// The tree's first entry is the first line of the last file opened, the txt one.
		assertEquals("ಕವನ txt", KavanaTree.getInstance().getModel().getChild(KavanaTree.getInstance().getModel().getRoot(), 0).toString());
		File headed = dir.resolve("headed.xdk").toFile();
		SwingUtilities.invokeAndWait(() -> {
			pane.setPlainText("ಶೀರ್ಷಿಕೆ\nಕವನ");
			// setHeadingLevel(1) makes the caret's line a heading; opening a file with one
			// switches the navigation pane to the headings list.
			pane.setHeadingLevel(1);
			pane.saveToFile(headed);
		});
		run(() -> new InputOutput().loadFile(headed.getPath()));
		SwingUtilities.invokeAndWait(() -> {});
		assertSame(NavigationPane.HEADINGS_SOURCE, NavigationPane.getInstance().getActiveSource());
	}

	@Test
	void largeDocumentIsEstimatedAndCanBeDeclined() throws Exception {
		File f = dir.resolve("large.txt").toFile();
		// 100 lines against at most one recommended page, so the open job asks before loading and
		// gives its estimate of approximately 2 pages.
		Files.write(f.toPath(), java.util.Collections.nCopies(100, "ಸಾಲು"));
		document("ಹಳೆಯದು", null, false);
		InputOutput io = new InputOutput();
		io.setMaxRecommendedPages(1);
		AtomicReference<String> message = new AtomicReference<>();
		run(io::loadFile, choose(f), d -> {
			message.set(labels(d));
			find(d, JOptionPane.class).setValue(JOptionPane.NO_OPTION);
		});
		assertTrue(message.get().contains("approximately 2 pages"), message.get());
		// After No, opening again and cancelling the file dialog still leaves the old text
		// untouched.
		run(io::loadFile, CANCEL);
		assertEquals("ಹಳೆಯದು", text());
	}

	@Test
	void saveAsAppendsExtensionAndSaveRewrites() throws Exception {
		// An empty file name counts as none, so save opens the save-as dialog.
		document("ಕವನ", "", true);
		File notes = dir.resolve("notes").toFile();
		run(() -> new InputOutput().save(), d -> {
			JFileChooser chooser = find(d, JFileChooser.class);
			// Picks the *.txt filter, so notes typed without an extension is saved as notes.txt.
			chooser.setFileFilter(Arrays.stream(chooser.getChoosableFileFilters())
					.filter(ff -> ff.getDescription().contains("*.txt")).findFirst().get());
			chooser.setSelectedFile(notes);
			chooser.approveSelection();
		});
		Path saved = dir.resolve("notes.txt");
		assertEquals("!ಕವನ", Files.readString(saved).strip());
		assertEquals(saved.toString(), pane.getFileName());
		assertEquals(saved.toString(), recent());
		assertFalse(pane.isDirty());

		// With a file name now set, save writes straight to it and opens no dialog; run fails if
		// one appears.
		SwingUtilities.invokeAndWait(() -> pane.insertTextAtCaret("?"));
		run(() -> new InputOutput().save());
		assertEquals("!?ಕವನ", Files.readString(saved).strip());

		// Without a file name, save asks for one; cancelling writes nothing.
		document("ಹೊಸ", null, true);
		run(() -> new InputOutput().save(), CANCEL);
		assertNull(pane.getFileName());
		assertTrue(pane.isDirty());
		assertEquals(saved.toString(), recent());

		// Saving as over an existing file asks first; No leaves the file as it was.
		document("ಹೊಸ", saved.toString(), true);
		// Two answers in turn: the file dialog picks the existing file, then No to replacing it.
		run(() -> new InputOutput().saveToFileDialog(), choose(saved.toFile()), answer(JOptionPane.NO_OPTION));
		assertEquals("!?ಕವನ", Files.readString(saved).strip());
	}

	static int pdfPages(Path pdf) throws Exception {
		// Runs the pdfinfo tool, which must be installed on the machine running the tests.
		Process p = new ProcessBuilder("pdfinfo", pdf.toString()).start();
		String info = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		// (?s) lets .* cross lines, so the whole output reduces to the digits after Pages:, for
		// example 2 from a line Pages: 2.
		return Integer.parseInt(info.replaceAll("(?s).*Pages:\\s*(\\d+).*", "$1"));
	}

	@Test
	void pdfContentsListTheHeadingsWhileTheVerseTabShows() throws Exception {
		File verse = dir.resolve("verse.xdk").toFile();
		SwingUtilities.invokeAndWait(() -> {
			pane.setPlainText("One\nಕವನ\nTwo");
			pane.saveToFile(verse);
		});
		run(() -> new InputOutput().loadFile(verse.getPath()));
		SwingUtilities.invokeAndWait(() -> {});
		assertEquals("ಪದ್ಯ", NavigationPane.getInstance().getActiveSourceName());
		SwingUtilities.invokeAndWait(() -> {
			// The first and third lines, One and Two, become headings while the verse tab, not the
			// headings list, is showing.
			pane.setCaretPosition(0, 0);
			pane.setHeadingLevel(1);
			pane.setCaretPosition(2, 0);
			pane.setHeadingLevel(1);
		});
		Path toc = dir.resolve("verse.pdf");
		run(() -> new InputOutput().saveToPDFwithTOC(), choose(toc.toFile()));
		// pdftotext -l 1 reads only page 1, where the contents list must name both headings.
		Process p = new ProcessBuilder("pdftotext", "-l", "1", toc.toString(), "-").start();
		String contents = new String(p.getInputStream().readAllBytes());
		assertTrue(contents.contains("One") && contents.contains("Two"), contents);
	}

	@Test
	void exportsPdfAndPdfWithContents() throws Exception {
		File source = dir.resolve("book.xdk").toFile();
		SwingUtilities.invokeAndWait(() -> {
			pane.setPlainText("ಶೀರ್ಷಿಕೆ\nಕವನ Kavana");
			pane.setHeadingLevel(1);
			pane.saveToFile(source);
		});
		run(() -> new InputOutput().loadFile(source.getPath()));
		run(() -> new InputOutput().saveToPDF(), choose(dir.resolve("plain").toFile()));
		Path plain = dir.resolve("plain.pdf");
		// One heading and one line fit on one page; the contents version adds a page, giving 2.
		assertEquals(1, pdfPages(plain));
		long size = Files.size(plain);
		// Choosing the same file again asks about replacing it, and No must leave its size as it
		// was.
		run(() -> new InputOutput().saveToPDF(), choose(plain.toFile()), answer(JOptionPane.NO_OPTION));
		assertEquals(size, Files.size(plain));

		Path toc = dir.resolve("toc.pdf");
		run(() -> new InputOutput().saveToPDFwithTOC(), choose(toc.toFile()));
		assertEquals(2, pdfPages(toc));
		String status = find(KavanaStatusBar.getInstance(), JLabel.class).getText();
		// The status bar reports the export; the check needs only " 1 " and the file name in its
		// text.
		assertTrue(status.contains(" 1 ") && status.contains("toc.pdf"), status);
		// A name typed without .pdf gets it, so the same file is asked about before it is replaced.
		run(() -> new InputOutput().saveToPDFwithTOC(), choose(dir.resolve("toc").toFile()), answer(JOptionPane.NO_OPTION));
		assertFalse(Files.exists(dir.resolve("toc")));
	}

	@Test
	void ocrImportsImageAndPdfAtCaret() throws Exception {
		// A white picture with one Kannada and one English line drawn large and smoothed, for the
		// OCR job to read back.
		BufferedImage img = new BufferedImage(1400, 400, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		g.setColor(Color.BLACK);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setFont(new Font("Lohit Kannada", Font.PLAIN, 64));
		g.drawString("ಹಸಿರು ಮರ ಕವನ", 60, 130);
		g.setFont(new Font(Font.SERIF, Font.PLAIN, 64));
		g.drawString("Kannada poem", 60, 290);
		g.dispose();
		File png = dir.resolve("scan.png").toFile();
		ImageIO.write(img, "png", png);

		document("ಮೊದಲು\nಕೊನೆ", null, false);
		// Offset 5 is the end of ಮೊದಲು, before the line break, so recognised text goes between the
		// two lines.
		SwingUtilities.invokeAndWait(() -> pane.setCaretOffset(5));
		// Cancelling the file dialog leaves the text unchanged.
		run(() -> new InputOutput().readPDFFile(), CANCEL);
		assertEquals("ಮೊದಲು\nಕೊನೆ", text());
		run(() -> new InputOutput().readPDFFile(), choose(png));
		String t = text();
		assertTrue(t.startsWith("ಮೊದಲು") && t.endsWith("ಕೊನೆ") && t.contains("ಹಸಿರು ಮರ ಕವನ") && t.contains("Kannada poem"), t);

		// A scanned page: the same picture in a PDF made by the program's own export.
		File pdf = dir.resolve("scan.pdf").toFile();
		SwingUtilities.invokeAndWait(() -> {
			pane.setPlainText("");
			pane.insertImageAtCaret(img);
			pane.saveAsPdf(pdf);
			pane.setPlainText("");
		});
		run(() -> new InputOutput().readPDFFile(), choose(pdf));
		t = text();
		assertTrue(t.contains("ಹಸಿರು ಮರ ಕವನ") && t.contains("Kannada poem"), t);

		// An upper-case extension is still read as a PDF.
		Path upper = Files.copy(pdf.toPath(), dir.resolve("SCAN.PDF"));
		SwingUtilities.invokeAndWait(() -> pane.setPlainText(""));
		run(() -> new InputOutput().readPDFFile(), choose(upper.toFile()));
		assertTrue(text().contains("Kannada poem"), text());
	}
}
