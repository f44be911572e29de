/*
 * Tests that drive the shared editor pane singleton through its public methods, checking typing
 * and undo, saving and reloading in several formats, RTF paste, PDF export, footnotes, the ruler
 * and table captions. Each pane call runs on the Swing event thread through invokeAndWait.
 * Assertions run on the test thread after that call returns. Every test begins by replacing the
 * whole text with setPlainText, because the one pane and its state carry over from test to test.
 */
package gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.rtf.RTFEditorKit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The editor pane as the program uses it: the singleton, driven through its public methods. */
// A failed load or save opens a modal dialog; the timeout turns that into a failure, not a hang.
@Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class KavanaTextPaneTest {

    @TempDir
    static Path dir;

    static KavanaTextPane pane;

    @BeforeAll
    static void setUp() throws Exception {
        // Set before the singleton is first created, so any reading of kavana.config.dir during
        // creation finds the temporary folder and not the user's own settings.
        System.setProperty("kavana.config.dir", dir.resolve("config").toString());
        // The pane is created on the event thread, as Swing components must be; later tests reuse
        // this one instance.
        SwingUtilities.invokeAndWait(() -> pane = KavanaTextPane.getInstance());
    }

    static void onEdt(Runnable r) throws Exception {
        // Blocks until the runnable has run on the event thread, so an assertion placed after it
        // sees the finished edit.
        SwingUtilities.invokeAndWait(r);
    }

    @Test
    void typingThenUndoAndRedo() throws Exception {
        onEdt(() -> {
            pane.setPlainText("");
            // Characters go in one by one as KEY_TYPED events, the same path as the keyboard, with
            // no key code.
            for (char c : "ಕನ್ನಡ ನುಡಿ".toCharArray())
                pane.keyTyped(new KeyEvent(pane, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0,
                        KeyEvent.VK_UNDEFINED, c));
            // "ಕನ್ನಡ" is five chars (ಕ ನ ್ ನ ಡ), so offsets 0 to 5 select exactly the first word.
            pane.setSelection(0, 5);
            pane.toggleBoldOnSelectionOrCaret();
        });
        assertEquals("ಕನ್ನಡ ನುಡಿ", pane.getPlainText());
        assertTrue(pane.getStyleAt(0).bold);

        // The first undo removes only the bold and leaves the text as it was.
        onEdt(pane::undo);
        assertEquals("ಕನ್ನಡ ನುಡಿ", pane.getPlainText());
        assertFalse(pane.getStyleAt(0).bold);
        // One more undo empties the pane, so the whole typed run counts as a single undo step. Two
        // redos bring back the text and then the bold.
        onEdt(pane::undo);
        assertEquals("", pane.getPlainText());
        onEdt(pane::redo);
        onEdt(pane::redo);
        assertEquals("ಕನ್ನಡ ನುಡಿ", pane.getPlainText());
        assertTrue(pane.getStyleAt(0).bold);
    }

    /** A heading, a bold and an italic word, a comment and a cross-reference to the heading. */
    static void buildSample() throws Exception {
        onEdt(() -> {
            // The heading "ಶೀರ್ಷಿಕೆ" is 8 chars, and the newline at 8 puts the second paragraph at
            // 9. Then "ದಪ್ಪ" spans 9 to 13, "ಓರೆ" 14 to 17 and "ಸಾಮಾನ್ಯ" 18 to 25, with a trailing
            // space at 25, for a length of 26.
            pane.setPlainText("ಶೀರ್ಷಿಕೆ\nದಪ್ಪ ಓರೆ ಸಾಮಾನ್ಯ ");
            // With the caret in paragraph 0, the heading level applies to that paragraph.
            pane.setCaretOffset(0);
            pane.setHeadingLevel(1);
            pane.setSelection(9, 13);
            pane.setBoldOnSelectionOrCaret(true);
            pane.setSelection(14, 17);
            pane.setItalicOnSelectionOrCaret(true);
            pane.setSelection(18, 25);
            assertTrue(pane.addCommentOnSelection("ಒಳ್ಳೆಯ ಪದ"));
            // Offset 26 is the end of the text, after the trailing space, where the
            // cross-reference is inserted.
            pane.setCaretOffset(26);
            // The cross-reference points at the heading's paragraph id, not at its index.
            assertTrue(pane.insertCrossReferenceAtCaret(pane.getParagraphInfoByIndex(0).paragraphId));
        });
    }

    @ParameterizedTest
    @ValueSource(strings = { "xdk", "odt", "html", "rtf" })
    void savedDocumentReadsBackWithFormatting(String ext) throws Exception {
        buildSample();
        String text = pane.getPlainText();
        // Kept so it can be compared with the id of the reloaded heading.
        long headingId = pane.getParagraphInfoByIndex(0).paragraphId;
        File file = dir.resolve("sample." + ext).toFile();
        onEdt(() -> pane.saveToFile(file));
        // The text is cleared before loading, so the checks below can only pass on what was read
        // from the file.
        onEdt(() -> pane.setPlainText(""));
        onEdt(() -> pane.loadFromFile(file));

        assertEquals(text, pane.getPlainText());
        assertEquals(1, pane.getParagraphInfoByIndex(0).headingLevel);
        // Offset 0 is inside the heading.
        assertTrue(pane.getStyleAt(0).bold);
        assertTrue(pane.getStyleAt(9).bold);
        assertFalse(pane.getStyleAt(9).italic);
        assertTrue(pane.getStyleAt(14).italic);
        assertFalse(pane.getStyleAt(14).bold);
        assertFalse(pane.getStyleAt(18).bold || pane.getStyleAt(18).italic);
        // The paragraph ids come back, so the cross-reference still finds its heading.
        assertEquals(headingId, pane.getParagraphInfoByIndex(0).paragraphId);
        // An empty list means the cross-reference found its target by id after the reload.
        assertTrue(pane.getBrokenCrossReferences().isEmpty());
        if (!ext.equals("html")) {
            // HTML carries no comments.
            File comments = dir.resolve("comments.txt").toFile();
            // The comment export reads the reloaded document, so this checks that the comment and
            // the text it covers survived the save.
            pane.exportCommentsToText(comments);
            String exported = Files.readString(comments.toPath());
            assertTrue(exported.contains("Comment on: \"ಸಾಮಾನ್ಯ\""), exported);
            assertTrue(exported.contains("ಒಳ್ಳೆಯ ಪದ"), exported);
        }
    }

    @Test
    void plainTextKeepsOnlyTheText() throws Exception {
        buildSample();
        String text = pane.getPlainText();
        File file = dir.resolve("sample.txt").toFile();
        onEdt(() -> pane.saveToFile(file));
        onEdt(() -> pane.loadFromFile(file));
        assertEquals(text, pane.getPlainText());
        // Reloaded from .txt, the heading level is gone and the bold word is plain.
        assertEquals(0, pane.getParagraphInfoByIndex(0).headingLevel);
        assertFalse(pane.getStyleAt(9).bold);
    }

    /**
     * RTF as another copy of the program puts it on the clipboard: Swing's RTF writer, every
     * attribute set, so each run says "underline 0".
     */
    @Test
    void pastesRtf() throws Exception {
        // A document built here and written with Swing's own RTF writer stands for what another
        // copy of the program would put on the clipboard.
        DefaultStyledDocument doc = new DefaultStyledDocument();
        SimpleAttributeSet bold = new SimpleAttributeSet(), plain = new SimpleAttributeSet();
        StyleConstants.setBold(bold, true);
        StyleConstants.setUnderline(bold, false);
        StyleConstants.setUnderline(plain, false);
        doc.insertString(0, "ದಪ್ಪ", bold);
        // The braces are RTF group delimiters, so the writer must escape them and the paste must
        // return them as literal text.
        doc.insertString(doc.getLength(), " ಸಾಮಾನ್ಯ {x}", plain);
        ByteArrayOutputStream rtf = new ByteArrayOutputStream();
        new RTFEditorKit().write(rtf, doc, 0, doc.getLength());
        DataFlavor rtfFlavor = new DataFlavor("text/rtf");
        // Offers only text/rtf, so paste cannot fall back to a plain-text flavor.
        Transferable onlyRtf = new Transferable() {
            public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[] { rtfFlavor }; }
            public boolean isDataFlavorSupported(DataFlavor f) { return rtfFlavor.equals(f); }
            public Object getTransferData(DataFlavor f) throws UnsupportedFlavorException {
                if (!rtfFlavor.equals(f)) throw new UnsupportedFlavorException(f);
                // A fresh stream on each call, so the data can be read more than once.
                return new ByteArrayInputStream(rtf.toByteArray());
            }
        };
        onEdt(() -> {
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(onlyRtf, null);
            pane.setPlainText("ಮೊದಲು ");
            // "ಮೊದಲು " is 6 chars, so the paste lands at 6. Then "ದಪ್ಪ" spans 6 to 10 and
            // "ಸಾಮಾನ್ಯ" starts at 11.
            pane.setCaretOffset(6);
            pane.paste();
        });
        assertTrue(pane.getPlainText().startsWith("ಮೊದಲು ದಪ್ಪ ಸಾಮಾನ್ಯ {x}"), pane.getPlainText());
        assertTrue(pane.getStyleAt(6).bold);
        assertFalse(pane.getStyleAt(11).bold);
        // The explicit underline-off attributes must not turn into underlining.
        assertFalse(pane.getStyleAt(6).underline || pane.getStyleAt(11).underline);
    }

    @Test
    void pdfExportHoldsTheText() throws Exception {
        onEdt(() -> pane.setPlainText("Kavana PDF\nಕನ್ನಡ ಪಠ್ಯ"));
        File pdf = dir.resolve("out.pdf").toFile();
        boolean[] ok = new boolean[1];
        onEdt(() -> ok[0] = pane.saveAsPdf(pdf));
        assertTrue(ok[0]);
        // ISO-8859-1 maps every byte to one char, so the binary file decodes safely and its header
        // can be compared as text.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF-"));
        // Uses the external pdftotext tool to check that the Kannada text is really in the file,
        // not only in the drawing.
        Process p = new ProcessBuilder("pdftotext", "-enc", "UTF-8", pdf.getPath(), "-").start();
        // Standard output is read before waitFor, so a full pipe cannot stall the child process.
        String extracted = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertTrue(extracted.contains("Kavana PDF"), extracted);
        assertTrue(extracted.contains("ಕನ್ನಡ ಪಠ್ಯ"), extracted);
    }

    static void type(String text) {
        for (char c : text.toCharArray())
            pane.keyTyped(new KeyEvent(pane, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0,
                    KeyEvent.VK_UNDEFINED, c));
    }

    @Test
    void footnoteStaysAtPageFootAfterALaterLineIsEdited() throws Exception {
        long[] id = new long[1];
        onEdt(() -> {
            pane.setPlainText("ಮೊದಲ ಸಾಲು\nಎರಡನೆಯ ಸಾಲು\nಮೂರನೆಯ ಸಾಲು");
            // Paragraph 0 at offset 4, just after "ಮೊದಲ", its 4 chars.
            pane.setCaretPosition(0, 4);
            pane.insertFootnoteAtCaretAndEdit();
            type("ಅಡಿ");
            pane.exitFootnoteEditing();
            // Only one footnote exists, so the first key is its id.
            id[0] = pane.getDocument().footnoteBodies.keySet().iterator().next();
            pane.setCaretPosition(2, 0);
            // The edit is on the third line, after the footnote's line.
            type("ಹೊಸ ");
        });
        assertEquals("ಅಡಿ", pane.getFootnoteText(id[0]));
        // Entering the note finds it on its page's footnote band.
        onEdt(() -> assertTrue(pane.enterFootnoteEditing(id[0])));
        onEdt(pane::exitFootnoteEditing);
    }

    @Test
    void draggingTheRulersLeftMarkerSetsTheLeftMargin() throws Exception {
        onEdt(() -> {
            pane.setPlainText("ಅಂಚು");
            KavanaTextPane.Ruler ruler = new KavanaTextPane.Ruler(pane);
            int left = pane.getMarginLeft();
            double zoom = pane.getZoom();
            // Ruler pixels are logical units times the zoom. For example, page x 20, margin 72 and
            // zoom 1.5 give x = 138, and the drag ends at 198.
            int x = (int) Math.round((pane.getPageX(pane.getTopVisiblePageIndex()) + left) * zoom);
            int to = (int) Math.round(x + 40 * zoom);
            int down = MouseEvent.BUTTON1_DOWN_MASK, b1 = MouseEvent.BUTTON1;
            ruler.dispatchEvent(new MouseEvent(ruler, MouseEvent.MOUSE_PRESSED, 0, down, x, 5, 1, false, b1));
            ruler.dispatchEvent(new MouseEvent(ruler, MouseEvent.MOUSE_DRAGGED, 0, down, to, 5, 1, false, b1));
            ruler.dispatchEvent(new MouseEvent(ruler, MouseEvent.MOUSE_RELEASED, 0, 0, to, 5, 1, false, b1));
            // A 40·zoom pixel drag must move the margin by 40 logical units.
            assertEquals(left + 40, pane.getMarginLeft());
            // Restores the margin, because later tests share this pane.
            pane.setMarginLeft(left);
        });
    }

    @Test
    void captionInsertedFromACellTakesTypedText() throws Exception {
        onEdt(() -> {
            pane.setPlainText("");
            // After insertion into an empty document, the table is paragraph 1.
            pane.insertTableAtCaret(2, 2);
            // Click in the table's first cell.
            KavanaTextPane.ParagraphAnchor table = pane.getParagraphAnchor(1);
            // 10 units right of the left margin and halfway down the first line, which falls
            // inside the first cell.
            Point2D.Double p = pane.logicalToComponent(table.pageOriginX + pane.getMarginLeft() + 10,
                    table.lineTopY + table.firstLineHeight / 2);
            pane.mousePressed(new MouseEvent(pane, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK,
                    (int) p.x, (int) p.y, 1, false, MouseEvent.BUTTON1));
            assertTrue(pane.isEditingTableCell());
            // The notes bar's caption button.
            pane.insertOrFocusCaptionAfter(pane.getCaretPosition()[0]);
            type("ಕೋಷ್ಟಕ");
        });
        // The caption takes index 1 and the table moves to index 2, and the typed text went into
        // the caption, not into the cell.
        assertEquals("ಕೋಷ್ಟಕ", pane.getDocument().getParagraph(1).getPlainText());
        assertTrue(pane.getDocument().getParagraph(2).isTable());
    }
}
