/*
 * Drives the notes-and-breaks tool bar and the shape panel as a user would, by clicking buttons
 * and dispatching key and mouse events straight to the singleton text pane. Pane work goes through
 * edt and call, which run it on the event thread and wait for it. One window is built for all
 * tests, with the pane moved into a fresh scroll pane, and each test starts from an empty document
 * loaded from a temporary file. Shapes are checked in a saved PDF by searching its text for the
 * move-to operator that moveTo computes from a pane point, and on screen by painting the pane into
 * an image.
 */
package gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import commons.FontSettings;

import gui.toolBars.ToolBarNOTESnBREAKS;

import norriro.LanguageManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The notes-and-breaks bar and the shape layer, driven through their buttons and the mouse. */
class NotesBreaksShapesTest {

	/**
	 * Shared by every test: it holds the config directory, blank.txt, shapes.xdk and out.pdf, and
	 * each test overwrites the same names.
	 */
	@TempDir
	static Path dir;

	static KavanaTextPane pane;
	static ShapePanel shapes;
	static ToolBarNOTESnBREAKS bar;
	/**
	 * The scroll pane the singleton sat in before this class took it, or null if it had none;
	 * giveBack needs it.
	 */
	static JScrollPane former;

	@BeforeAll
	static void window() throws Exception {
		// Set before any pane, bar or frame is made, so whatever reads it finds the temporary
		// directory.
		System.setProperty("kavana.config.dir", dir.toString());
		SwingUtilities.invokeAndWait(() -> {
			pane = KavanaTextPane.getInstance();
			// Looked up before wrapping, because new JScrollPane(pane) re-parents the pane and the
			// ancestor would then be the new scroll pane.
			former = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, pane);
			JScrollPane sp = new JScrollPane(pane);
			pane.setScrollPane(sp);
			shapes = new ShapePanel();
			// The bar gets the same scroll pane and the same shape panel that the tests draw on
			// and click.
			bar = new ToolBarNOTESnBREAKS(FontSettings.defaultFontName, sp, shapes);
			JFrame frame = new JFrame();
			frame.add(bar, BorderLayout.NORTH);
			frame.add(sp, BorderLayout.CENTER);
			// Shown with a fixed size so the pane is laid out; shade sizes its image from
			// pane.getWidth().
			frame.setSize(1400, 900);
			frame.setVisible(true);
		});
	}

	/** The pane is a singleton: give it back to the window's scroll pane it was taken from, if any. */
	@AfterAll
	static void giveBack() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			if (former != null) {
				former.setViewportView(pane);
				pane.setScrollPane(former);
			}
		});
	}

	@BeforeEach
	void blankDocument() throws Exception {
		File blank = dir.resolve("blank.txt").toFile();
		// The file is rewritten each time, so it is still empty when blankDocument is called in
		// the middle of a test to clear the document.
		Files.writeString(blank.toPath(), "");
		edt(() -> pane.loadFromFile(blank));
	}

	@Test
	void toolbarInsertsFootnotePageBreakSectionBreakAndComment() throws Exception {
		// Each newline becomes an Enter key press, so this gives paragraphs 0, 1 and 2.
		type("ಕವನ ಒಂದು\nಎರಡನೆಯ ಸಾಲು\nಮೂರನೆಯ ಸಾಲು");
		// Fetched once; later assertions read its fields directly after each event-thread call has
		// returned.
		KavanaTextPane.RichDocument doc = call(pane::getDocument);

		edt(() -> pane.setCaretPosition(0, 4));
		click("button.NotesBreaks.footnote");
		assertTrue(call(pane::isEditingFootnote));
		type("ಅಡಿ");
		// Leaves the footnote so that the caret moves and clicks that follow act on the body text.
		edt(pane::exitFootnoteEditing);
		assertEquals(1, doc.footnoteBodies.size());
		// The footnote map has exactly one entry here, so its first key is the new footnote.
		assertEquals("ಅಡಿ", pane.getFootnoteText(doc.footnoteBodies.keySet().iterator().next()));

		// Counted before the break, because a page break before paragraph 1 must add exactly one
		// page.
		int pages = call(pane::getTotalPages);
		edt(() -> pane.setCaretPosition(1, 0));
		click("button.NotesBreaks.pageBreak");
		assertTrue(doc.getParagraph(1).pageBreakBefore);
		assertEquals(pages + 1, call(pane::getTotalPages));

		// Offset 3 of paragraph 2 splits it: paragraph 2 keeps its first three chars, "ಮೂರ", and
		// the new paragraph 3 carries the SECTION break.
		edt(() -> pane.setCaretPosition(2, 3));
		click("button.NotesBreaks.sectionBreak");
		assertEquals(KavanaTextPane.Paragraph.SectionBreak.SECTION, doc.getParagraph(3).sectionBreak);
		assertEquals("ಮೂರ", doc.getParagraph(2).getPlainText());

		// Without a selection the comment button asks nothing and adds nothing.
		click("button.NotesBreaks.comment");
		assertTrue(doc.comments.isEmpty());
		// Selects the first three chars of paragraph 0, which the comment button needs.
		edt(() -> pane.setSelection(0, 0, 0, 3));
		// Queued with invokeLater rather than run with edt, since the click may not return while
		// its dialog is up; the test thread polls for the dialog instead.
		SwingUtilities.invokeLater(() -> button("button.NotesBreaks.comment").doClick());
		JDialog dialog = waitForDialog();
		edt(() -> {
			// The first text field and the first JButton found depth-first in the dialog are taken
			// as its input and its confirm button.
			find(dialog, JTextField.class).setText("ಪರಿಶೀಲಿಸಿ");
			find(dialog, javax.swing.JButton.class).doClick();
		});
		// An empty task flushes the event queue, so whatever the dialog's button queued has run
		// before the comment count is checked.
		edt(() -> { });
		assertEquals(1, doc.comments.size());
		assertEquals("ಪರಿಶೀಲಿಸಿ", doc.comments.values().iterator().next().entries.get(0).text);
	}

	@Test
	void drawnRectangleSurvivesPdfSaveReloadAndUndo() throws Exception {
		type("ಚಿತ್ರದ ಪುಟ");
		// caret[1] is the offset within the paragraph, compared after the drag.
		int[] caret = call(pane::getCaretPosition);
		// Both points are page pixels from page 0's corner, converted to pane coordinates by
		// onPage.
		Point a = onPage(120, 60), b = onPage(300, 160);
		drawWith("\u25AD", a, b);
		// The drag went to the shape, not to the text under it.
		assertFalse(call(pane::hasSelection));
		assertEquals(caret[1], call(pane::getCaretPosition)[1]);
		// On screen: the top edge, in the margin above the text, is drawn dark.
		Point edge = new Point((a.x + b.x) / 2, a.y);
		// A brightest channel under 128 means every channel is darker than mid-grey.
		assertTrue(call(() -> shade(edge)) < 128, "rectangle painted on the page");
		// The rectangle's path is expected to start with a move-to at corner a.
		String rect = moveTo(a);
		assertTrue(pdf().contains(rect), "rectangle in the page content");

		File xdk = dir.resolve("shapes.xdk").toFile();
		edt(() -> pane.saveToFile(xdk));
		blankDocument();
		// After clearing, the operator must be absent, so finding it again after the reload shows
		// it came from the saved file.
		assertFalse(pdf().contains(rect));
		edt(() -> pane.loadFromFile(xdk));
		assertTrue(pdf().contains(rect), "rectangle back after reload");

		// An ellipse drawn after it is undone, leaving the rectangle.
		drawWith("\u25EF", onPage(150, 300), onPage(250, 380));
		// An ellipse's outline starts at the middle of its right side.
		String ellipse = moveTo(onPage(250, 340));
		assertTrue(pdf().contains(ellipse));
		// One undo removes only the last drawn shape.
		edt(pane::undo);
		String after = pdf();
		assertFalse(after.contains(ellipse));
		assertTrue(after.contains(rect));
	}

	@Test
	void selectedShapeMovesAndIsDeletedUndoably() throws Exception {
		type("ಆಕೃತಿ");
		Point a = onPage(100, 100), b = onPage(200, 150);
		drawWith("\u2571", a, b);
		// With no shape picked, a press on the line grabs it and a drag moves it.
		Point mid = onPage(150, 125), to = onPage(190, 145);
		mouse(MouseEvent.MOUSE_PRESSED, mid, MouseEvent.BUTTON1_DOWN_MASK);
		mouse(MouseEvent.MOUSE_DRAGGED, to, MouseEvent.BUTTON1_DOWN_MASK);
		mouse(MouseEvent.MOUSE_RELEASED, to, 0);
		// The line's start point is expected to move by the same 40 and 20 pane pixels.
		String moved = moveTo(new Point(a.x + 40, a.y + 20));
		assertTrue(pdf().contains(moved));

		// The delete button acts on the line, which is still picked after the move.
		edt(() -> find(shapes, AbstractButton.class, "\u2715").doClick());
		assertFalse(pdf().contains(moved));
		// The first undo brings the line back at its moved place; the second undoes the move
		// itself.
		edt(pane::undo);
		assertTrue(pdf().contains(moved));
		edt(pane::undo);
		assertTrue(pdf().contains(moveTo(a)), "the move is undone too");
	}

	@Test
	void everyLanguageRelabelsTheBarAndTheShapePanel() throws Exception {
		// Registers the shape panel so that setLanguage relabels its buttons as well as the bar.
		edt(() -> LanguageManager.setShapePanel(shapes));
		try {
			for (String language : new String[] { "English", "हिंदी", "मराठी", "తెలుగు", "മലയാളം", "ગુજરાતી", "বাংলা", "संस्कृत", "ಕನ್ನಡ" }) {
				edt(() -> LanguageManager.setLanguage(language));
				// button looks the label up in the current language, so a non-null result shows
				// the bar was relabelled.
				assertNotNull(button("button.NotesBreaks.sectionBreak"), language);
				if (language.equals("English")) {
					assertEquals("Rectangle", find(shapes, AbstractButton.class, "\u25AD").getToolTipText());
				}
			}
			// The loop ends with Kannada, so the tooltip is now the Kannada word.
			assertEquals("ಆಯತ", find(shapes, AbstractButton.class, "\u25AD").getToolTipText());
		} finally {
			// Kannada is put back even on failure, since the other tests find buttons by Kannada
			// labels.
			edt(() -> LanguageManager.setLanguage("ಕನ್ನಡ"));
		}
	}

	// ── helpers ──────────────────────────────────────────────────────────

	/** Picks the shape button and drags from a to b on the pane. */
	private static void drawWith(String glyph, Point a, Point b) throws Exception {
		// The tool is picked before the press, so the drag draws rather than selects text.
		edt(() -> find(shapes, AbstractButton.class, glyph).doClick());
		mouse(MouseEvent.MOUSE_PRESSED, a, MouseEvent.BUTTON1_DOWN_MASK);
		// One drag at the midpoint and one at b, so the pane sees the pointer move before the
		// release.
		mouse(MouseEvent.MOUSE_DRAGGED, new Point((a.x + b.x) / 2, (a.y + b.y) / 2), MouseEvent.BUTTON1_DOWN_MASK);
		mouse(MouseEvent.MOUSE_DRAGGED, b, MouseEvent.BUTTON1_DOWN_MASK);
		mouse(MouseEvent.MOUSE_RELEASED, b, 0);
	}

	private static void mouse(int id, Point p, int modifiers) throws Exception {
		// Sent straight to the pane with click count 1 and BUTTON1, bypassing the real input
		// system.
		edt(() -> pane.dispatchEvent(new MouseEvent(pane, id, System.currentTimeMillis(), modifiers, p.x, p.y, 1,
				false, MouseEvent.BUTTON1)));
	}

	/** The pane point at (x, y) pixels from page 0's corner. */
	private static Point onPage(int x, int y) throws Exception {
		return call(() -> {
			Rectangle page = pane.getPageBounds(0);
			// Maps the page-space point to pane pixels and rounds each coordinate to the nearest
			// pixel.
			Point2D.Double c = pane.logicalToComponent(page.x + x, page.y + y);
			return new Point((int) Math.round(c.x), (int) Math.round(c.y));
		});
	}

	/** The PDF move-to operator for pane point p on page 0. */
	private static String moveTo(Point p) throws Exception {
		return call(() -> {
			// s turns pane pixels at DPI into PDF points at 72 per inch, and y is flipped because
			// PDF y grows upward: if DPI were 144, a point 144 right of and 100 below the corner
			// of a page 1100 high gives s 0.5 and "72.00 500.00 m\n".
			double s = 72.0 / KavanaTextPane.DPI;
			Rectangle page = pane.getPageBounds(0);
			Point2D.Double l = pane.componentToLogical(p.x, p.y);
			// Locale.ROOT keeps a dot as the decimal separator, matching the PDF text.
			return String.format(Locale.ROOT, "%.2f %.2f m\n", (l.x - page.x) * s,
					page.height * s - (l.y - page.y) * s);
		});
	}

	/** The brightest channel of the pane's pixel at p, as the pane paints itself. */
	private static int shade(Point p) {
		// Only p.y + 10 rows are drawn; the image clips the rest of the pane's painting.
		BufferedImage img = new BufferedImage(pane.getWidth(), p.y + 10, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		pane.paint(g);
		g.dispose();
		Color c = new Color(img.getRGB(p.x, p.y));
		// Taking the maximum means a pixel counts as dark only when all three channels are dark.
		return Math.max(c.getRed(), Math.max(c.getGreen(), c.getBlue()));
	}

	private static String pdf() throws Exception {
		File f = dir.resolve("out.pdf").toFile();
		// saveAsPdf must report success, and out.pdf is overwritten on every call.
		assertTrue(call(() -> pane.saveAsPdf(f)));
		// ISO-8859-1 maps each byte to one char, so binary streams survive and the ASCII operators
		// can be searched.
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
	}

	private static void type(String text) throws Exception {
		edt(() -> {
			for (char c : text.toCharArray()) {
				if (c == '\n') {
					// Enter is sent as KEY_PRESSED with VK_ENTER; every other char as KEY_TYPED
					// with VK_UNDEFINED.
					pane.dispatchEvent(new KeyEvent(pane, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
				} else {
					pane.dispatchEvent(new KeyEvent(pane, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
				}
			}
		});
	}

	private static void click(String key) throws Exception {
		edt(() -> button(key).doClick());
	}

	/** The bar's button whose label is the bundle's text for key. */
	private static AbstractButton button(String key) {
		return find(bar, AbstractButton.class, LanguageManager.get(key));
	}

	private static <T extends Component> T find(Container c, Class<T> type) {
		return find(c, type, null);
	}

	private static <T extends Component> T find(Container c, Class<T> type, String text) {
		for (Component child : c.getComponents()) {
			// With a text given, the child is cast to AbstractButton to compare labels; the search
			// is depth-first and the first match wins.
			if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText()))) {
				return type.cast(child);
			}
			if (child instanceof Container) {
				T found = find((Container) child, type, text);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static JDialog waitForDialog() throws Exception {
		// Polls 100 times at 50 ms, about five seconds, before failing.
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) return (JDialog) w;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog");
	}

	private static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	private static <T> T call(Callable<T> c) throws Exception {
		// The one-element array carries the result out of the lambda; a checked exception from the
		// callable is rethrown wrapped in RuntimeException.
		Object[] out = new Object[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				out[0] = c.call();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		@SuppressWarnings("unchecked")
		T t = (T) out[0];
		return t;
	}
}
