package gui;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.awt.print.Printable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import javax.imageio.ImageIO;
import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.text.html.parser.ParserDelegator;

public class KavanaTextPane extends JPanel implements KeyListener, InputMethodListener, MouseListener,
        MouseMotionListener, MouseWheelListener, Printable, Scrollable {

    /**
     * Whether the document holds cross-references.
     */
    private boolean hasCrossReferences = false;

    RichDocument document = new RichDocument();

    // =====================================================================
    // Mutable editor state
    // =====================================================================

    int caretLine = 0;
    int caretChar = 0;
    TextStyle currentTypingStyle = TextStyle.defaultStyle();
    /**
     * Paragraph index where the last incremental-typing undo entry was pushed, or -1 to reset.
     */
    int lastTypingLine = -1;

    private final List<CanvasExtension> extensions = new ArrayList<>();

    // =====================================================================
    // Clipboard
    // =====================================================================

    /**
     * DataFlavor for exchanging paragraph lists between panes.
     */
    private static final DataFlavor PARAGRAPHS_FLAVOR;

    // =====================================================================
    // Public data types
    // =====================================================================

    public static final class TableRow {
        List<TableCell> cells = new ArrayList<>();

        TableRow() {
        }

        /**
         * A columnCount of zero or less gives a row with no cells.
         */
        TableRow(int columnCount) {
            for (int c = 0; c < columnCount; c++) {
                cells.add(new TableCell());
            }
        }

        TableRow copy() {
            TableRow r = new TableRow();
            for (TableCell c : cells) r.cells.add(c.copy());
            return r;
        }

        /**
         * Each cell goes through its copyForPaste, whereas copy uses the cells' copy.
         */
        TableRow copyForPaste() {
            TableRow r = new TableRow();
            for (TableCell c : cells) r.cells.add(c.copyForPaste());
            return r;
        }
    }

    // =====================================================================
    // Internal char record — holds style AND optional cross-reference target
    // =====================================================================

    static final class StyledChar {
        char ch;
        TextStyle style;
        /**
         * Target of the cross-reference this char belongs to, or null.
         */
        Long crossRefTargetId;
        /**
         * Comment this char belongs to, or null.
         */
        Long commentId;

        StyledChar(char ch, TextStyle style) {
            this.ch = ch;
            this.style = style;
        }
    }

    // =====================================================================
    // Paragraph operations
    // =====================================================================

    /**
     * Returns a copy of an image/table block paragraph carrying only its alignment and its image or table.
     */
    private static Paragraph copyBlockParagraph(Paragraph src) {
        Paragraph p = new Paragraph();
        p.alignment = src.alignment;
        p.image = src.image;
        p.imageDisplayWidth = src.imageDisplayWidth;
        p.imageDisplayHeight = src.imageDisplayHeight;
        // The image reference is shared with the source, while the table goes through
        // copyForPaste. Text, heading level and other attributes are not carried over.
        if (src.isTable()) p.table = src.table.copyForPaste();
        return p;
    }

    /**
     * Splices a clipboard paragraph list into the document at the caret as a single multi-paragraph
     * edit.
     *
     * <ol>
     *   <li>A block paragraph (image/table) becomes its own block paragraph;</li>
     *   <li>the first text paragraph, if it comes before any block, is appended to the paragraph at
     *       the caret;</li>
     *   <li>every other source text paragraph becomes a fresh paragraph carrying the source's
     *       alignment, heading level, page break and caption kind.</li>
     * </ol>
     *
     * The text after the caret is appended to the last inserted text paragraph.
     */
    private void insertParagraphsAtCaret(List<Paragraph> paragraphs) {
        if (paragraphs == null || paragraphs.isEmpty()) return;

        int oldFromLine, oldToLine;
        if (hasSelection()) {
            int[] n = normalizedSelection();
            oldFromLine = n[0]; oldToLine = n[2];
        } else {
            oldFromLine = oldToLine = caretLine;
        }
        // The snapshot is taken before the selection is deleted and covers the selected lines, so
        // undo restores the replaced text. Resetting lastTypingLine stops the next keystroke from
        // merging into this undo entry.
        pushUndoSnapshot(oldFromLine, oldToLine);
        lastTypingLine = -1;
        if (hasSelection()) deleteSelection();

        // This is measured after the selection is deleted, so it is the offset where the new
        // content starts.
        int insertOffset = toAbsoluteOffset(new int[]{caretLine, caretChar});
        // Each boundary between source paragraphs counts as one offset unit, like the "\n" in a
        // plain-text insert. For example, ["ab", "cde"] gives 1 + 2 + 3 = 6, the same as
        // "ab\ncde".length().
        int insertedTextLength = paragraphs.size() - 1;
        for (Paragraph p : paragraphs) insertedTextLength += p.length();

        int insertStartLine = caretLine;
        Paragraph current = document.getParagraph(caretLine);
        // After the split, current holds only the text before the caret. The returned tail is
        // re-attached after the last inserted content.
        Paragraph tail = current.splitAt(caretChar);

        // The run being built for consecutive text paragraphs. Starts inside the current paragraph.
        Paragraph textRun = current;
        // True while the run is the caret paragraph itself, which is already in the document and
        // must never be inserted again. Once false, the run is a fresh paragraph and has to be
        // inserted explicitly.
        boolean textRunIsCurrent = true;

        int insertAt = caretLine + 1;
        final int srcCount = paragraphs.size();
        for (int ps = 0; ps < srcCount; ps++) {
            Paragraph src = paragraphs.get(ps);
            boolean isLastSrc = ps == srcCount - 1;

            if (isBlockContent(src)) {
                // Block (image/table): emitted as its own paragraph. Terminate any pending text run.
                if (!textRunIsCurrent) document.insertParagraph(insertAt++, textRun);
                Paragraph block = copyBlockParagraph(src);
                document.insertParagraph(insertAt++, block);
                textRun = new Paragraph();
                textRunIsCurrent = false;
                continue;
            }

            // Text paragraph appends into the current run, keeping style and cross-reference targets.
            for (int c = 0; c < src.length(); c++) {
                StyledChar sc = src.chars.get(c);
                textRun.insert(textRun.length(), sc.ch, sc.style);
                if (sc.crossRefTargetId != null) {
                    // insert copies only the char and its style, so the cross-reference target is
                    // set again on the char just appended. The flag makes the later
                    // cross-reference refresh run.
                    textRun.chars.get(textRun.length() - 1).crossRefTargetId = sc.crossRefTargetId;
                    hasCrossReferences = true;
                }
            }

            // The caret paragraph keeps its own attributes; only fresh runs take the source
            // paragraph's attributes.
            if (!textRunIsCurrent) {
                // The run is a fresh paragraph: stamp it with the source's paragraph attributes.
                textRun.alignment = src.alignment;
                textRun.headingLevel = src.headingLevel;
                textRun.pageBreakBefore = src.pageBreakBefore;
                textRun.captionKind = src.captionKind;
            }

            // The run for the last source stays open so the tail can be appended to it below.
            if (!isLastSrc) {
                // More source paragraphs follow → terminate the run paragraph.
                if (!textRunIsCurrent) document.insertParagraph(insertAt++, textRun);
                textRun = new Paragraph();
                textRunIsCurrent = false;
            }
        }

        // The run stays the caret paragraph only when exactly one text paragraph was pasted. Any
        // block, and any source paragraph before the last, replaces the run with a fresh one.
        if (textRunIsCurrent) {
            // Merge into the current paragraph in place: the current paragraph keeps the caret, the
            // inserted run + the caret-side tail are appended after it.
            int insertedLen = textRun.length();
            textRun.append(tail);
            // insertedLen includes the text that was before the caret, so the caret lands right
            // after the pasted text. For example, "ab|cd" pasting "XY" gives "abXYcd" with the
            // caret at 4.
            caretChar = insertedLen;
            caretLine = insertStartLine;
        } else {
            // Last paragraph was a block (or run is fresh): append the tail after it as its own
            // paragraph, landing the caret at the end of the last inserted paragraph (run).
            textRun.append(tail);
            document.insertParagraph(insertAt++, textRun);
            // The caret sits between the pasted text and the re-attached tail. If the last source
            // was a block, the run is the empty paragraph started after it, so the tail becomes
            // its own paragraph after the block with the caret at 0.
            caretChar = textRun.length() - tail.length();
            // insertAt was already advanced past the run, so insertAt - 1 is the run's index.
            caretLine = insertAt - 1;
        }

        notifyInsert(insertOffset, insertedTextLength);
        clearSelection();
        relayoutRange(oldFromLine, oldToLine, insertStartLine, caretLine);
        refreshCrossReferencesAndRelayoutIfNeeded();
        ensureCaretVisible();
        fireCaretUpdate();
    }

    private byte[] readClipboardBytes(Object clipboardData) throws IOException {
        if (clipboardData instanceof InputStream inputStream) {
            // try-with-resources closes the stream once it has been read.
            try (inputStream) {
                return inputStream.readAllBytes();
            }
        }
        // A byte array is returned as-is; a String is encoded as UTF-8. Anything else, including
        // null, raises IOException.
        if (clipboardData instanceof byte[] rtfBytes) return rtfBytes;
        if (clipboardData instanceof String rtfText) return rtfText.getBytes(StandardCharsets.UTF_8);
        throw new IOException("Unexpected clipboard data type for RTF: "
                + (clipboardData == null ? "null" : clipboardData.getClass()));
    }

    // =====================================================================
    // HTML fragment extraction
    // =====================================================================

    /**
     * Returns the HTML fragment between the StartFragment/EndFragment comment markers
     * when present; otherwise the whole string.
     */
    private String extractHtmlFragment(String html) {
        int start = html.indexOf("<!--StartFragment-->");
        int end = html.indexOf("<!--EndFragment-->");
        // Both markers are needed, with the end after the start. Otherwise the whole string is
        // returned.
        if (start >= 0 && end > start) {
            return html.substring(start + "<!--StartFragment-->".length(), end);
        }
        return html;
    }

    // =====================================================================
    // Paste from clipboard
    //
    // Preference order:
    //   0. Extension interceptors
    //   1. Custom paragraph flavor (full fidelity)
    //   2. Image flavor
    //   3. text/html flavor — only when it contains a table
    //   4. text/rtf flavor
    //   5. Plain text
    // =====================================================================

    private void pasteClipboard() {
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();

        // 0. Extension interceptors
        for (CanvasExtension ext : new ArrayList<>(extensions)) {
            try {
                if (ext.pasteFromClipboard(clipboard)) return;
            } catch (RuntimeException ex) { /* ignore */ }
        }

        // 1. Full-fidelity paragraph clipboard
        if (PARAGRAPHS_FLAVOR != null && clipboard.isDataFlavorAvailable(PARAGRAPHS_FLAVOR)) {
            try {
                Object data = clipboard.getData(PARAGRAPHS_FLAVOR);
                if (data instanceof List<?> rawList) {
                    List<Paragraph> pasted = new ArrayList<>();
                    for (Object o : rawList) {
                        // Elements that are not Paragraphs are skipped. If none remain, the paste
                        // falls through to the next flavor.
                        if (o instanceof Paragraph bp) pasted.add(bp.copyForPaste());
                    }
                    if (!pasted.isEmpty()) {
                        insertParagraphsAtCaret(pasted);
                        return;
                    }
                }
            } catch (Exception ignored) { /* fall through */ }
        }

        // 2. OS-level image flavor
        if (clipboard.isDataFlavorAvailable(DataFlavor.imageFlavor)) {
            try {
                Object imgData = clipboard.getData(DataFlavor.imageFlavor);
                if (imgData instanceof Image awtImg) {
                    BufferedImage bufImg = toBufferedImage(awtImg);
                    if (bufImg != null) {
                        insertImageAtCaret(bufImg);
                        return;
                    }
                }
            } catch (Exception ignored) { /* fall through */ }
        }

        // 3. HTML flavor
        DataFlavor htmlFlavor;
        try {
            // With no representation class given, DataFlavor defaults to InputStream. This is why
            // readClipboardBytes accepts streams.
            htmlFlavor = new DataFlavor("text/html");
        } catch (ClassNotFoundException e) {
            htmlFlavor = null;
        }
        if (htmlFlavor != null && clipboard.isDataFlavorAvailable(htmlFlavor)) {
            try {
                Object data = clipboard.getData(htmlFlavor);
                byte[] bytes = readClipboardBytes(data);
                // The bytes are always decoded as UTF-8, whatever charset the clipboard declares.
                String html = new String(bytes, StandardCharsets.UTF_8);

                // Fast check: does it actually contain a table?
                if (html.toLowerCase(Locale.ROOT).contains("<table")) {
                    String fragment = extractHtmlFragment(html);
                    HtmlImportCallback callback = new HtmlImportCallback();
                    new ParserDelegator()
                            .parse(new StringReader(fragment), callback, true);
                    callback.finish();
                    List<Paragraph> pasted = callback.result.getParagraphs();
                    // Text paragraphs that are only whitespace are dropped; images and tables are
                    // always kept.
                    pasted.removeIf(p -> !p.isImage()
                            && !p.isTable()
                            && p.getPlainText().trim().isEmpty());
                    if (!pasted.isEmpty()) {
                        insertParagraphsAtCaret(pasted);
                        if (callback.foundAnyXref) {
                            hasCrossReferences = true;
                            refreshCrossReferences();
                        }
                        return;
                    }
                }
            } catch (Exception ignored) { /* fall through */ }
        }

        // 4. RTF flavor
        DataFlavor rtfFlavor;
        try {
            rtfFlavor = new DataFlavor("text/rtf");
        } catch (ClassNotFoundException e) {
            rtfFlavor = null;
        }
        if (rtfFlavor != null && clipboard.isDataFlavorAvailable(rtfFlavor)) {
            try {
                byte[] rtfBytes = readClipboardBytes(clipboard.getData(rtfFlavor));
                List<Paragraph> pasted = rtfBytesToParagraphs(rtfBytes);
                // An empty or null result leaves the document unchanged but still ends the paste,
                // so plain text is not tried.
                insertParagraphsAtCaret(pasted);
                return;
            } catch (Exception ignored) { /* fall through */ }
        }

        // 5. Plain text fallback
        try {
            // A missing or non-String payload throws and is printed. Null data is ignored by
            // insertTextAtCaret.
            String data = (String) clipboard.getData(DataFlavor.stringFlavor);
            if (data != null) {
                // Normalise any CR or CRLF line endings to LF — ensures Windows line endings
                // cannot survive into document text and inflate character offsets.
                data = data.replace("\r\n", "\n").replace('\r', '\n');
            }
            insertTextAtCaret(data);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void cut() {
        performCut();
    }

    public void copy() {
        copySelection();
    }

    public void paste() {
        pasteClipboard();
    }

    public void insertTextAtCaret(String text) {
        if (text == null || text.isEmpty()) return;
        // With no selection, text aimed at an image, table or structural-marker paragraph is
        // dropped. With a selection, deleteSelection moves the caret first, so the check is
        // skipped.
        if (!hasSelection()
                && (document.getParagraph(caretLine).isImage()
                || document.getParagraph(caretLine).isTable()
                || document.getParagraph(caretLine).isStructuralMarker())) {
            return;
        }

        int oldFromLine, oldToLine;
        if (hasSelection()) {
            int[] n = normalizedSelection();
            oldFromLine = n[0]; oldToLine = n[2];
        } else {
            oldFromLine = oldToLine = caretLine;
        }
        pushUndoSnapshot(oldFromLine, oldToLine);
        lastTypingLine = -1;
        if (hasSelection()) deleteSelection();

        int insertOffset = toAbsoluteOffset(new int[]{caretLine, caretChar});
        int insertStartLine = caretLine, insertStartChar = caretChar;

        // A limit of -1 keeps trailing empty strings, so "a\n" yields ["a", ""] and creates a new
        // empty paragraph after the caret.
        String[] linesToInsert = text.split("\n", -1);
        Paragraph current = document.getParagraph(caretLine);
        Paragraph tail = current.splitAt(caretChar);

        current.insert(current.length(), linesToInsert[0], currentTypingStyle);
        if (linesToInsert.length == 1) {
            int insertedLen = current.length();
            current.append(tail);
            caretChar = insertedLen;
        } else {
            int insertAt = caretLine + 1;
            for (int i = 1; i < linesToInsert.length; i++) {
                document.insertParagraph(insertAt++, new Paragraph(linesToInsert[i], currentTypingStyle));
            }
            Paragraph lastNew = document.getParagraph(insertAt - 1);
            // The caret is set before the tail is appended, so it sits at the end of the inserted
            // text and not at the end of the paragraph.
            caretChar = lastNew.length();
            lastNew.append(tail);
            caretLine = insertAt - 1;
        }

        // Each "\n" counts as one unit, matching one paragraph boundary.
        notifyInsert(insertOffset, text.length());
        guardRephAfterInsert(insertStartLine, insertStartChar);
        clearSelection();
        relayoutRange(oldFromLine, oldToLine, insertStartLine, caretLine);
        ensureCaretVisible();
        fireCaretUpdate();
    }

    /**
     * Variant of {@link #insertTextAtCaret(String)} that applies the given style instead of the
     * pane's current typing style.
     */
    public void insertTextAtCaret(String text, StyleInfo style) {
        if (text == null || text.isEmpty()) return;
        if (!hasSelection()
                && (document.getParagraph(caretLine).isImage()
                || document.getParagraph(caretLine).isTable()
                || document.getParagraph(caretLine).isStructuralMarker())) {
            return;
        }

        int oldFromLine, oldToLine;
        if (hasSelection()) {
            int[] n = normalizedSelection();
            oldFromLine = n[0]; oldToLine = n[2];
        } else {
            oldFromLine = oldToLine = caretLine;
        }
        pushUndoSnapshot(oldFromLine, oldToLine);
        lastTypingLine = -1;
        if (hasSelection()) deleteSelection();

        // Fold the separate superscript/subscript booleans in StyleInfo into the single
        // BaselineShift enum on TextStyle.
        TextStyle.BaselineShift shift = style.superscript ? TextStyle.BaselineShift.SUPERSCRIPT
                : style.subscript ? TextStyle.BaselineShift.SUBSCRIPT
                : TextStyle.BaselineShift.NORMAL;
        TextStyle insertStyle = TextStyle.of(
                style.bold, style.italic, style.underline, style.strikethrough,
                shift, style.color, style.highlight,
                style.fontFamily, style.fontSize);

        int insertOffset = toAbsoluteOffset(new int[]{caretLine, caretChar});
        int insertStartLine = caretLine, insertStartChar = caretChar;

        String[] linesToInsert = text.split("\n", -1);
        Paragraph current = document.getParagraph(caretLine);
        Paragraph tail = current.splitAt(caretChar);

        current.insert(current.length(), linesToInsert[0], insertStyle);
        if (linesToInsert.length == 1) {
            int insertedLen = current.length();
            current.append(tail);
            caretChar = insertedLen;
        } else {
            int insertAt = caretLine + 1;
            for (int i = 1; i < linesToInsert.length; i++) {
                document.insertParagraph(insertAt++, new Paragraph(linesToInsert[i], insertStyle));
            }
            Paragraph lastNew = document.getParagraph(insertAt - 1);
            caretChar = lastNew.length();
            lastNew.append(tail);
            caretLine = insertAt - 1;
        }

        notifyInsert(insertOffset, text.length());
        guardRephAfterInsert(insertStartLine, insertStartChar);
        clearSelection();
        relayoutRange(oldFromLine, oldToLine, insertStartLine, caretLine);
        ensureCaretVisible();
        fireCaretUpdate();
    }

    // =====================================================================
    // Image insertion
    // =====================================================================

    /**
     * Inserts {@code image} at the caret, at the image's natural width clamped to the column width.
     */
    public void insertImageAtCaret(BufferedImage image) {
        if (image == null) return;
        insertImageAtCaret(image, image.getWidth());
    }

    /**
     * Inserts {@code image} at the caret, scaled to {@code desiredWidthPx} (clamped to the column width and
     * aspect-preserved).
     */
    public void insertImageAtCaret(BufferedImage image, int desiredWidthPx) {
        // Zero dimensions are rejected; the width is the divisor in the aspect ratio below.
        if (image == null || image.getWidth() <= 0 || image.getHeight() <= 0) return;

        int oldFromLine, oldToLine;
        if (hasSelection()) {
            int[] n = normalizedSelection();
            oldFromLine = n[0]; oldToLine = n[2];
        } else {
            oldFromLine = oldToLine = caretLine;
        }
        pushUndoSnapshot(oldFromLine, oldToLine);
        lastTypingLine = -1;
        if (hasSelection()) deleteSelection();

        // Column width is the upper bound.
        Paragraph placeholder = new Paragraph();
        int maxWidth = paragraphMaxWidth(placeholder, caretLine);
        // A non-positive desiredWidthPx means the natural width. Either way, the result is clamped
        // to the column width.
        int w = Math.min(desiredWidthPx > 0 ? desiredWidthPx : image.getWidth(), maxWidth);
        if (w <= 0) w = maxWidth;
        // Height keeps the aspect ratio and is at least 1. For example, 800×600 at w = 400 gives
        // 300, and 1000×3 at w = 100 gives 0.3, which rounds to 0 and becomes 1.
        int h = Math.max(1, Math.round(w * ((float) image.getHeight() / (float) image.getWidth())));

        Paragraph imageParagraph = new Paragraph(image, w, h);

        int insertOffset = toAbsoluteOffset(new int[]{caretLine, caretChar});
        int insertStartLine = caretLine;
        Paragraph current = document.getParagraph(caretLine);
        Paragraph tail = current.splitAt(caretChar);
        // The image goes right after the caret line and the tail after it, so the text before the
        // caret stays on caretLine. The caret lands at the start of the tail.
        document.insertParagraph(caretLine + 1, imageParagraph);
        document.insertParagraph(caretLine + 2, tail);
        caretLine += 2;
        caretChar = 0;

        // The image paragraph counts as one offset unit.
        notifyInsert(insertOffset, 1);
        clearSelection();
        relayoutRange(oldFromLine, oldToLine, insertStartLine, caretLine);
        refreshCrossReferencesAndRelayoutIfNeeded();
        ensureCaretVisible();
        fireCaretUpdate();
    }

    /**
     * Loads an image from {@code file} and inserts it at the caret.
     */
    public boolean insertImageAtCaret(File file) throws IOException {
        BufferedImage img = ImageIO.read(file);
        // ImageIO.read returns null when no installed reader can decode the file; that case is
        // reported as false.
        if (img == null) return false;
        insertImageAtCaret(img);
        return true;
    }

    // =====================================================================
    // Table insertion
    // =====================================================================

    /**
     * Inserts a new {@code rowCount} × {@code colCount} table as a block paragraph at the caret (empty
     * cells). Ignored if either dimension is non-positive.
     */
    public void insertTableAtCaret(int rowCount, int colCount) {
        insertTableAtCaretCore(rowCount, colCount, null);
    }

    /**
     * Inserts a table at the caret shaped to {@code cells}: one row per array element and one column per cell
     * in the widest row. Every cell is filled with its text; shorter rows are padded with empty cells. A
     * {@code null} or {@code 0 × 0} input is ignored.
     */
    public void insertTableAtCaret(String[][] cells) {
        if (cells == null || cells.length == 0) return;
        int rowCount = cells.length;
        int colCount = 0;
        // A null row counts as zero width but still adds an empty table row. If every row is null
        // or empty, nothing is inserted.
        for (String[] row : cells) colCount = Math.max(colCount, row == null ? 0 : row.length);
        if (colCount == 0) return;
        insertTableAtCaretCore(rowCount, colCount, cells);
    }

    /**
     * Shared caret-insert path behind {@link #insertTableAtCaret(int, int)} and
     * {@link #insertTableAtCaret(String[][])}. Builds a {@code rowCount × colCount} {@link TableData} spanning
     * the text width at the caret; when {@code cellText} is non-null each cell is filled with its content
     * (newlines preserved as separate paragraphs). Mirrors {@link #insertImageAtCaret(BufferedImage)}'s
     * structure: split the host paragraph at the caret, splice [table paragraph, tail] after the caret line,
     * place the caret at the start of the tail, and record an undo snapshot.
     */
    private void insertTableAtCaretCore(int rowCount, int colCount, String[][] cellText) {
        if (rowCount <= 0 || colCount <= 0) return;

        int oldFromLine, oldToLine;
        if (hasSelection()) {
            int[] n = normalizedSelection();
            oldFromLine = n[0]; oldToLine = n[2];
        } else {
            oldFromLine = oldToLine = caretLine;
        }
        pushUndoSnapshot(oldFromLine, oldToLine);
        lastTypingLine = -1;
        if (hasSelection()) deleteSelection();

        Paragraph placeholder = new Paragraph();
        int maxWidth = paragraphMaxWidth(placeholder, caretLine);
        // The width is kept at 1 or more even when the measured width is not positive.
        TableData table = new TableData(rowCount, colCount, Math.max(1, maxWidth));
        if (cellText != null) populateTableCellText(table, cellText);
        Paragraph tableParagraph = new Paragraph(table);

        int insertOffset = toAbsoluteOffset(new int[]{caretLine, caretChar});
        int insertStartLine = caretLine;
        Paragraph current = document.getParagraph(caretLine);
        Paragraph tail = current.splitAt(caretChar);
        document.insertParagraph(caretLine + 1, tableParagraph);
        document.insertParagraph(caretLine + 2, tail);
        caretLine += 2;
        caretChar = 0;

        notifyInsert(insertOffset, 1);
        clearSelection();
        relayoutRange(oldFromLine, oldToLine, insertStartLine, caretLine);
        refreshCrossReferencesAndRelayoutIfNeeded();
        ensureCaretVisible();
        fireCaretUpdate();
    }

    /**
     * Fills a new table's cells from {@code cellText}. Non-empty text is written into each cell's first
     * paragraph and any newline-separated lines after the first become additional cell paragraphs.
     * Rows/columns beyond {@code cellText}'s shape are left empty.
     */
    private void populateTableCellText(TableData table, String[][] cellText) {
        for (int r = 0; r < table.rowCount(); r++) {
            String[] rowText = (r < cellText.length) ? cellText[r] : null;
            TableRow row = table.rows.get(r);
            for (int c = 0; c < row.cells.size(); c++) {
                // Cells with no matching text, or with empty text, stay empty.
                String text = (rowText != null && c < rowText.length) ? rowText[c] : null;
                if (text == null || text.isEmpty()) continue;
                TableCell cell = row.cells.get(c);
                String[] lines = text.split("\n", -1);
                // Each new cell is expected to start with one paragraph; the first line goes into
                // it and later lines become further paragraphs. Text uses the current typing
                // style.
                cell.paragraphs.get(0).insert(0, lines[0], currentTypingStyle);
                for (int i = 1; i < lines.length; i++) {
                    cell.paragraphs.add(new Paragraph(lines[i], currentTypingStyle));
                }
            }
        }
    }

    /**
     * Ensures the image or table paragraph at {@code paraIndex} has an adjacent caption paragraph and moves the
     * caret into it: a figure caption is placed BELOW an image, a table caption ABOVE a table. If a caption of the
     * right kind already sits in place it is reused and focused; otherwise one is inserted. No-op for a
     * non-image/table paragraph.
     */
    public void insertOrFocusCaptionAfter(int paraIndex) {
        if (paraIndex < 0 || paraIndex >= document.getParagraphCount()) return;
        Paragraph target = document.getParagraph(paraIndex);
        Paragraph.CaptionKind kind = target.isImage() ? Paragraph.CaptionKind.FIGURE
                : target.isTable() ? Paragraph.CaptionKind.TABLE : Paragraph.CaptionKind.NONE;
        if (kind == Paragraph.CaptionKind.NONE) return;

        // A table caption sits ABOVE its table; a figure caption sits BELOW its image.
        boolean above = (kind == Paragraph.CaptionKind.TABLE);
        // A table caption is looked for above the table, a figure caption below the image.
        int existingIdx = above ? paraIndex - 1 : paraIndex + 1;
        if (existingIdx >= 0 && existingIdx < document.getParagraphCount()
                && document.getParagraph(existingIdx).captionKind == kind) {
            // Reusing an existing caption is not an edit, so no undo snapshot is pushed. The caret
            // goes to the end of the caption.
            caretLine = existingIdx;
            caretChar = document.getParagraph(existingIdx).length();
            clearSelection();
            ensureCaretVisible();
            repaint();
            fireCaretUpdate();
            return;
        }

        pushUndoSnapshot(paraIndex, paraIndex);
        lastTypingLine = -1;
        Paragraph caption = new Paragraph();
        caption.captionKind = kind;
        // Inserting at paraIndex pushes the table down one line; a figure caption goes after the
        // image.
        int insertIdx = above ? paraIndex : paraIndex + 1;
        // The offset is computed before the caption is inserted.
        int insertOffset = toAbsoluteOffset(new int[]{insertIdx, 0});
        document.insertParagraph(insertIdx, caption);
        caretLine = insertIdx;
        caretChar = 0;

        notifyInsert(insertOffset, 1);
        clearSelection();
        // The new range paraIndex to paraIndex + 1 covers both the caption and its target in
        // either placement.
        relayoutRange(paraIndex, paraIndex, paraIndex, paraIndex + 1);
        refreshCrossReferencesAndRelayoutIfNeeded();
        ensureCaretVisible();
        fireCaretUpdate();
    }

}
