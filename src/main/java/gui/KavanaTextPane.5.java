package gui;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.print.Printable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;

public class KavanaTextPane extends JPanel
        implements KeyListener, InputMethodListener, MouseListener,
                   MouseMotionListener, MouseWheelListener, Printable, Scrollable {

    /**
     * Every pixel size below derives from this value. At 96 DPI, A4 is (int) 793.7 = 793 by (int)
     * 1122.5 = 1122 px.
     */
    public static final int DPI = Toolkit.getDefaultToolkit().getScreenResolution();

    // Page dimensions and margins — fields so they can be updated live via setPageSize() / setMargin*().
    // Defaults are A4 at the screen resolution.
    private double pageWidthMm = 210.0, pageHeightMm = 297.0;
    private int    PAGE_WIDTH         = (int)(pageWidthMm  / 25.4 * DPI);
    private int    PAGE_HEIGHT        = (int)(pageHeightMm / 25.4 * DPI);
    /**
     * Margin defaults are inches times DPI, truncated to whole pixels. At 96 DPI the bottom, left
     * and right margins are 96 px.
     */
    private int    PADDING_TOP        = (int)(0.9645669291338583 * DPI);
    private int    PADDING_BOTTOM     = (int)(1.0 * DPI);
    private int    PADDING_LEFT       = (int)(1.0 * DPI);
    private int    PADDING_RIGHT      = (int)(1.0 * DPI);

    // Number of newspaper-style columns the body text wraps into. 1 = normal single column;
    // 2-6 = multi-column. The gap between adjacent columns is configurable independently.
    private int    columnCount        = 1;
    /**
     * Rounded rather than truncated. At 96 DPI the gap is 48 px.
     */
    private int    columnGapPx        = (int) Math.round(DPI * 0.5);   // 0.5" default

    RichDocument   document           = new RichDocument();

    // Caret position: (line, character index within line)
    int caretLine                     = 0;
    /**
     * caretChar runs from 0 to the paragraph's length, where length means the end of the
     * paragraph.
     */
    int caretChar                     = 0;
    // Style applied to newly typed characters.
    TextStyle      currentTypingStyle = TextStyle.defaultStyle();

    /**
     * May be null. Code using it checks first.
     */
    private JScrollPane scrollPane;

    // Zoom factor (1.0 = 100%).
    private double zoomFactor         = 1.0;
    private double lineSpacingMultiplier = 1.15;
    /**
     * Runs during field initialisation in declaration order, so any field it reads that is
     * declared later still holds its default value.
     */
    private int    paragraphSpacingAfter = scaledFontSize(8); // px of extra gap after each paragraph
    // Line of the current typing run, or -1 when no typing run is open.
    int lastTypingLine      = -1;

    // Pending ODT shape import, handed to the extensions once: [0] and [1] are byte arrays,
    // [2] is the list of owning paragraph ids.
    private Object[] pendingOdtShapeImport;

    /** Canvas-embedded extensions. Empty when none are registered. */
    private final List<CanvasExtension> extensions = new ArrayList<>();

    /** Saved extension state keyed by extension name, applied when the extension is added
     *  or when a document is loaded. */
    private final Map<String, byte[]> pendingExtensionState = new HashMap<>();

    /** Standard page-size presets. CUSTOM is reported when the current page size matches
     *  no preset. */
    public enum PageSize {
        A4     (210.0, 297.0),
        A5     (148.0, 210.0),
        LETTER (215.9, 279.4),
        LEGAL  (215.9, 355.6),
        CUSTOM (-1, -1);

        public final double widthMm;
        public final double heightMm;
        PageSize(double widthMm, double heightMm) {
            this.widthMm = widthMm;
            this.heightMm = heightMm;
        }
    }

    /** Inserts a blank page at the caret. With {@code landscape}, the blank page is enclosed
     *  by a LANDSCAPE_START marker and a LANDSCAPE_END marker; otherwise the text after the
     *  caret starts on a new page. */
    public void insertBlankPageAtCaret(boolean landscape) {
        int oldFromLine, oldToLine;
        if (hasSelection()) {
            int[] sel = normalizedSelection();
            oldFromLine = sel[0];
            oldToLine = sel[2];
        } else {
            oldFromLine = oldToLine = caretLine;
        }
        // The snapshot spans the whole selection before deleteSelection runs, so undo restores the
        // deleted text too.
        pushUndoSnapshot(oldFromLine, oldToLine);
        // Closes the current typing run.
        lastTypingLine = -1;
        if (hasSelection()) deleteSelection();

        // Taken after the selection is deleted, so the offset names the caret's final position.
        int insertOffset = toAbsoluteOffset(new int[]{ caretLine, caretChar });
        int insertStartLine = caretLine;
        Paragraph current = document.getParagraph(caretLine);
        Paragraph tail = current.splitAt(caretChar);

        // Resulting layout:
        //   [current, cut at caretChar]
        //   [page marker (LANDSCAPE_START when landscape)]
        //   [blank content paragraph]
        //   [LANDSCAPE_END marker (landscape only)]
        //   [tail]
        Paragraph pageMarker = new Paragraph();
        pageMarker.pageBreakBefore = true;
        pageMarker.blankPageMarker = true;
        if (landscape) {
            pageMarker.sectionBreak = Paragraph.SectionBreak.LANDSCAPE_START;
        }

        Paragraph blankContent = new Paragraph();
        document.insertParagraph(caretLine + 1, pageMarker);
        document.insertParagraph(caretLine + 2, blankContent);
        int afterBlankContent = caretLine + 3;
        if (landscape) {
            Paragraph endMarker = new Paragraph();
            endMarker.pageBreakBefore = true;
            endMarker.sectionBreak = Paragraph.SectionBreak.LANDSCAPE_END;
            document.insertParagraph(afterBlankContent, endMarker);
            afterBlankContent++;
        } else {
            // The tail starts the page after the blank one.
            tail.pageBreakBefore = true;
        }
        document.insertParagraph(afterBlankContent, tail);

        // Position the caret at the blank page's content line, start of line.
        caretLine = insertStartLine + 2;
        caretChar = 0;
        notifyInsert(insertOffset, 1);
        clearSelection();
        // A full relayout, because the inserted page markers move every following page.
        relayout();
        ensureCaretVisible();
        fireCaretUpdate();
        repaint();
    }

    /** Inserts a page break at the caret. At the start of a paragraph, or at the end of one
     *  that has a successor, the existing paragraph boundary is flagged instead of splitting. */
    private void performPageBreakAtCaret() {
        lastTypingLine = -1;
        boolean hadSelection = hasSelection();
        if (!hadSelection) {
            Paragraph atCaret = document.getParagraph(caretLine);
            // Only without a selection. At column 0 the current paragraph is flagged, so no empty
            // paragraph is created and the line count stays the same.
            if (caretChar == 0) {
                pushUndoSnapshot(caretLine, caretLine);
                atCaret.pageBreakBefore = true;
                clearSelection();
                relayoutRange(caretLine, caretLine, caretLine, caretLine);
                return;
            }
            // At the end of the last paragraph there is no successor to flag. That case falls
            // through and splits, producing an empty tail that starts the new page.
            if (caretChar == atCaret.length() && caretLine + 1 < document.getParagraphCount()) {
                int flaggedLine = caretLine + 1;
                pushUndoSnapshot(flaggedLine, flaggedLine);
                document.getParagraph(flaggedLine).pageBreakBefore = true;
                caretLine = flaggedLine;
                caretChar = 0;
                clearSelection();
                relayoutRange(flaggedLine, flaggedLine, flaggedLine, flaggedLine);
                return;
            }
        }

        int oldFromLine, oldToLine;
        if (hadSelection) {
            int[] sel = normalizedSelection();
            oldFromLine = sel[0];
            oldToLine   = sel[2];
            pushUndoSnapshot(oldFromLine, oldToLine);
            deleteSelection();
        } else {
            oldFromLine = oldToLine = caretLine;
            pushUndoSnapshot(oldFromLine, oldToLine);
        }

        int insOffset = toAbsoluteOffset(new int[]{ caretLine, caretChar });
        Paragraph current = document.getParagraph(caretLine);
        boolean wasHeading = current.headingLevel > 0;
        Paragraph tail = current.splitAt(caretChar);
        if (wasHeading) {
            // The split-off part does not keep the heading formatting.
            tail.applyStyle(0, tail.length(), s -> s.withBold(false).withFontSize(TextStyle.defaultFontSize));
            currentTypingStyle = TextStyle.defaultStyle();
        }
        if (current.listType != Paragraph.ListType.NONE) {
            // Both halves empty means the caret was on an empty list item. The break then ends the
            // list instead of continuing it.
            if (current.length() == 0 && tail.length() == 0) {
                // Empty list item: end the list.
                current.listType = Paragraph.ListType.NONE;
            } else {
                tail.listType  = current.listType;
                tail.listLevel = current.listLevel;
            }
        }
        tail.pageBreakBefore = true;
        document.insertParagraph(caretLine + 1, tail);

        int newFromLine = caretLine;
        caretLine++;
        caretChar = 0;
        int newToLine = caretLine;

        notifyInsert(insOffset, 1);
        clearSelection();
        // Old and new ranges differ because the split added one paragraph. Only those lines are
        // laid out again.
        relayoutRange(oldFromLine, oldToLine, newFromLine, newToLine);
    }

    /** Inserts a manual page break at the caret. */
    public void insertPageBreakAtCaret() {
        // The worker neither scrolls nor repaints. This wrapper does both after it.
        performPageBreakAtCaret();
        ensureCaretVisible();
        fireCaretUpdate();
        repaint();
    }

    /** Delete the next manual page break at or after the caret. Returns true on hit. */
    public boolean deletePageBreakNearCaret() {
        int count = document.getParagraphCount();
        for (int i = caretLine; i < count; i++) {
            Paragraph p = document.getParagraph(i);
            // Structural markers keep their page break; only plain manual breaks are removed.
            if (p.pageBreakBefore && !p.isStructuralMarker()) {
                lastTypingLine = -1;
                pushUndoSnapshot(i, i);
                p.pageBreakBefore = false;
                caretLine = i;
                caretChar = 0;
                clearSelection();
                relayoutRange(i, i, i, i);
                ensureCaretVisible();
                fireCaretUpdate();
                repaint();
                return true;
            }
        }
        return false;
    }

    /**
     * Inserts a SECTION break at the caret: splits the paragraph at caretChar and places a
     * section marker between the two parts. The caret lands at the start of the part after
     * the marker.
     */
    public void insertSectionBreakAtCaret() {
        int oldFromLine, oldToLine;
        if (hasSelection()) {
            int[] sel = normalizedSelection();
            oldFromLine = sel[0];
            oldToLine   = sel[2];
        } else {
            oldFromLine = oldToLine = caretLine;
        }
        pushUndoSnapshot(oldFromLine, oldToLine);
        lastTypingLine = -1;
        if (hasSelection()) deleteSelection();

        int insertOffset = toAbsoluteOffset(new int[]{ caretLine, caretChar });
        int insertLine = caretLine;
        Paragraph current = document.getParagraph(caretLine);
        Paragraph tail = current.splitAt(caretChar);

        Paragraph sectionMarker = new Paragraph();
        // The marker starts a page, so each section begins on a fresh page.
        sectionMarker.pageBreakBefore = true;
        sectionMarker.sectionBreak = Paragraph.SectionBreak.SECTION;

        // [current ends the old section] -> [SECTION BREAK] -> [tail opens the next section]
        document.insertParagraph(insertLine + 1, sectionMarker);
        document.insertParagraph(insertLine + 2, tail);
        caretLine = insertLine + 2;
        caretChar = 0;
        notifyInsert(insertOffset, 1);
        clearSelection();
        relayout();
        ensureCaretVisible();
        fireCaretUpdate();
        repaint();
    }

    /** Deletes the next SECTION break at or after the caret (symmetric with
     *  deletePageBreakNearCaret). Returns true on hit. */
    public boolean deleteSectionBreakNearCaret() {
        int count = document.getParagraphCount();
        for (int i = caretLine; i < count; i++) {
            Paragraph p = document.getParagraph(i);
            if (p.sectionBreak == Paragraph.SectionBreak.SECTION) {
                pushUndoSnapshot(i, i);
                lastTypingLine = -1;
                // The offset is taken before removal, while index i still names the marker.
                int offset = toAbsoluteOffset(new int[]{ i, 0 });
                document.removeParagraph(i);
                notifyDelete(offset, offset + 1);
                // Removing the last paragraph moves the caret to the new last one. The outer max
                // keeps the line at 0 if the document becomes empty.
                caretLine = Math.max(0, Math.min(i, document.getParagraphCount() - 1));
                caretChar = 0;
                clearSelection();
                relayout();
                ensureCaretVisible();
                fireCaretUpdate();
                repaint();
                return true;
            }
        }
        return false;
    }

    /** Returns the current zoom factor (1.0 = 100%). */
    public double getZoom() { return zoomFactor; }

    /** Sets the zoom factor, clamped to 25 % – 400 %. */
    public void setZoom(double factor) {
        double clamped = Math.max(0.25, Math.min(4.0, factor));
        // An unchanged (clamped) value returns without revalidating or firing a zoom event.
        if (clamped == zoomFactor) return;
        zoomFactor = clamped;
        revalidate();
        repaint();
        if (scrollPane != null) {
            scrollPane.revalidate();
            scrollPane.repaint();
            // Scroll back to the left edge after the new size has been applied.
            SwingUtilities.invokeLater(() -> {
                JViewport vp = scrollPane.getViewport();
                if (vp != null) {
                    Point pos = vp.getViewPosition();
                    if (pos.x != 0)
                        vp.setViewPosition(new Point(0, pos.y));
                }
            });
        }
        fireZoomChanged();
    }

    /** Steps the zoom factor up/down by 15 %. Clamping is handled by setZoom. */
    public void zoomIn()  { setZoom(zoomFactor * 1.15); }
    /**
     * Example: from 1.0, zoomIn gives 1.15. From 3.9 it gives 4.485, clamped to 4.0. From 0.27,
     * zoomOut gives about 0.235, clamped to 0.25.
     */
    public void zoomOut() { setZoom(zoomFactor / 1.15); }
    public void resetZoom() { setZoom(1.0); }

    /** Line-spacing multiplier applied to every line's height (clamped to 0.5 – 3.0). */
    public double getLineSpacingMultiplier() { return lineSpacingMultiplier; }
    public void setLineSpacingMultiplier(double multiplier) {
        double clamped = Math.max(0.5, Math.min(3.0, multiplier));
        if (clamped == lineSpacingMultiplier) return;
        lineSpacingMultiplier = clamped;
        relayout();
    }

    /** Extra pixels inserted after each paragraph. */
    public int getParagraphSpacingAfter() { return paragraphSpacingAfter; }
    public void setParagraphSpacingAfter(int pixels) {
        int clamped = Math.max(0, pixels);
        if (clamped == paragraphSpacingAfter) return;
        paragraphSpacingAfter = clamped;
        relayout();
    }

    /** Current page size in millimetres. */
    public double getPageWidthMm()  { return pageWidthMm; }
    public double getPageHeightMm() { return pageHeightMm; }
    /** Current page size in pixels at zoom = 1.0. */
    public int getPageWidth()  { return PAGE_WIDTH; }
    public int getPageHeight() { return PAGE_HEIGHT; }

    /** Returns the pixel width for the given page index (0-based). */
    public int getPageWidth(int pageIndex) { return pageWidthFor(pageIndex); }

    /** Returns the index of the currently visible page. */
    public int getCurrentVisiblePageIndex() { return currentVisiblePageIndex(); }

    /** The current page size as a {@link PageSize} preset, or CUSTOM if it doesn't match any. */
    public PageSize getPageSizePreset() {
        for (PageSize preset : PageSize.values()) {
            // CUSTOM is skipped because its -1 sizes never describe a page. A 0.5 mm tolerance
            // absorbs rounding, so 216 x 279 mm reports LETTER.
            if (preset != PageSize.CUSTOM
                    && Math.abs(preset.widthMm - pageWidthMm) < 0.5
                    && Math.abs(preset.heightMm - pageHeightMm) < 0.5) {
                return preset;
            }
        }
        return PageSize.CUSTOM;
    }
    public void setPageSize(PageSize preset) {
        // CUSTOM has no size of its own, so it is ignored, as is null.
        if (preset == null || preset == PageSize.CUSTOM) return;
        setPageSize(preset.widthMm, preset.heightMm);
    }
    public void setPageSize(double widthMm, double heightMm) {
        if (widthMm <= 0 || heightMm <= 0) return;
        pageWidthMm  = widthMm;
        pageHeightMm = heightMm;
        PAGE_WIDTH   = (int)(pageWidthMm  / 25.4 * DPI);
        PAGE_HEIGHT  = (int)(pageHeightMm / 25.4 * DPI);
        // Re-apply margins against the new size in case they no longer fit.
        setMarginLeft(PADDING_LEFT);
        setMarginRight(PADDING_RIGHT);
        setMarginTop(PADDING_TOP);
        setMarginBottom(PADDING_BOTTOM);
        relayout();
        firePageSizeChanged();
    }

    /** Left margin in pixels. */
    public int getMarginLeft() { return PADDING_LEFT; }
    /** Sets the left margin in pixels, clamped to >= 0 and small enough to leave 15 % of the
     *  page width for the body area next to the right margin. */
    public void setMarginLeft(int pixels) {
        // The body area must keep 15 % of the page width. Example at 96 DPI on A4: width 793,
        // right margin 96, 15 % truncates to 118, so the left margin is at most 793 - 96 - 118 =
        // 579. If that bound is negative, the margin becomes 0.
        int clamped = Math.max(0, Math.min(PAGE_WIDTH - PADDING_RIGHT - (int)(PAGE_WIDTH * 0.15), pixels));
        if (clamped == PADDING_LEFT) return;
        PADDING_LEFT = clamped;
        relayout();
    }
    /** Right margin in pixels. */
    public int getMarginRight() { return PADDING_RIGHT; }
    /** Sets the right margin in pixels, clamped to >= 0 and small enough to leave 15 % of the
     *  page width for the body area next to the left margin. */
    public void setMarginRight(int pixels) {
        int clamped = Math.max(0, Math.min(PAGE_WIDTH - PADDING_LEFT - (int)(PAGE_WIDTH * 0.15), pixels));
        if (clamped == PADDING_RIGHT) return;
        PADDING_RIGHT = clamped;
        relayout();
    }

    /** Number of columns the body text wraps into. 1 = normal single column; 2-6 = multi-column. */
    public int getColumnCount() { return columnCount; }
    /** Sets the document-wide column count (1-6 columns) and clears every per-paragraph
     *  {@code Paragraph.columnCount} override. Returns early only if the count is unchanged
     *  and no override had to be cleared. */
    public void setColumnCount(int columns) {
        int clamped = Math.max(1, Math.min(6, columns));
        boolean clearedOverride = false;
        for (int i = 0; i < document.getParagraphCount(); i++) {
            Paragraph p = document.getParagraph(i);
            // Overrides are cleared before the early-return test, so calling with the current
            // count still resets per-paragraph counts.
            if (p.columnCount != 0) { p.columnCount = 0; clearedOverride = true; }
        }
        if (clamped == columnCount && !clearedOverride) return;
        columnCount = clamped;
        setChanged(true);
        relayout();
    }
    /** Gap between adjacent columns, in pixels. */
    public int getColumnGap() { return columnGapPx; }
    /** Sets the inter-column gap, clamped so that six columns each stay at least
     *  scaledFontSize(40) wide. */
    public void setColumnGap(int pixels) {
        // Sized for the worst case of six columns and five gaps, whatever the current count.
        // Example: a 600 px text area with scaledFontSize(40) = 50 allows at most (600 - 300) / 5
        // = 60 px. A negative result becomes 0.
        int widest = Math.max(0, (textAreaWidth() - scaledFontSize(40) * 6) / Math.max(1, 5));
        int clamped = Math.max(0, Math.min(widest, pixels));
        if (clamped == columnGapPx) return;
        columnGapPx = clamped;
        setChanged(true);
        relayout();
    }
    /** Column gap in millimetres. */
    public double getColumnGapMm() { return (double) columnGapPx / DPI * 25.4; }
    public void setColumnGapMm(double mm) {
        setColumnGap((int) Math.round(mm / 25.4 * DPI));
    }

    /** Effective column count of the paragraph at the caret. */
    public int getColumnCountAtCaret() { return columnCountOf(caretLine); }

    /** Sets the column count (1-6) for the selected paragraphs, or the caret paragraph. */
    public void setColumnCountForSelection(int columns) {
        int n = Math.max(1, Math.min(6, columns));
        int a, b;
        if (hasSelection()) {
            int[] sel = normalizedSelection();
            a = sel[0];
            b = sel[2];
        } else {
            a = b = caretLine;
        }
        int last = document.getParagraphCount() - 1;
        if (a < 0 || a > last) return;
        b = Math.max(a, Math.min(b, last));
        // Refreshed before columnCountOf is read, so the inherited and following counts come from
        // the layout as it was before this edit.
        refreshColumnCountCache();
        // The column count in effect just before the range. The first paragraph inherits the
        // document-wide count. An override equal to this value would be redundant, so it is stored
        // as 0 (inherit).
        int inheritedAtA = a > 0 ? columnCountOf(a - 1) : columnCount;
        // Captured before any override changes. When the range ends at the last paragraph it is
        // set to n, so nothing after the range gets pinned.
        int effectiveAfter = b + 1 <= last ? columnCountOf(b + 1) : n;
        // The undo range reaches one paragraph past the selection because that paragraph may
        // receive a pinned override.
        int undoTo = Math.min(last, b + 1);
        pushUndoSnapshot(a, undoTo);
        lastTypingLine = -1;
        // The first paragraph carries the override only if it differs from the inherited count.
        document.getParagraph(a).columnCount = n == inheritedAtA ? 0 : n;
        // Overrides inside the range are cleared so these paragraphs inherit the count set on
        // paragraph a.
        for (int i = a + 1; i <= b; i++) {
            document.getParagraph(i).columnCount = 0;
        }
        // Keep the paragraph after the range at the count it had before.
        if (b + 1 <= last) {
            Paragraph after = document.getParagraph(b + 1);
            if (after.columnCount == 0 && effectiveAfter != n) {
                // Pins the following paragraph to its old count so the new override does not spill
                // past the range. Example: document count 1, paragraphs 3-5 set to 2; paragraph 6
                // had no override, so it gets 1.
                after.columnCount = effectiveAfter;
            }
        }
        relayout();
        ensureCaretVisible();
        fireCaretUpdate();
    }

    /** Inserts a column break at the caret. At the start of a paragraph, or at the end of one
     *  followed by a text paragraph, the existing boundary's column break is toggled instead
     *  of splitting. Does nothing on image, table or marker paragraphs without a selection. */
    public void insertColumnBreakAtCaret() {
        lastTypingLine = -1;
        Paragraph atCaret = document.getParagraph(caretLine);
        if (!hasSelection() && (atCaret.isImage() || atCaret.isTable() || atCaret.isStructuralMarker())) return;
        if (!hasSelection()) {
            if (caretChar == 0) {
                pushUndoSnapshot(caretLine, caretLine);
                // Toggles rather than sets, so inserting a column break on an already flagged
                // boundary removes it.
                atCaret.columnBreakBefore = !atCaret.columnBreakBefore;
                relayoutRange(caretLine, caretLine, caretLine, caretLine);
                ensureCaretVisible();
                fireCaretUpdate();
                return;
            }
            // Falls through to a split when the next paragraph is an image, table or marker,
            // because those never take the flag.
            if (caretChar == atCaret.length() && caretLine + 1 < document.getParagraphCount()) {
                Paragraph next = document.getParagraph(caretLine + 1);
                if (!next.isImage() && !next.isTable() && !next.isStructuralMarker()) {
                    int flagged = caretLine + 1;
                    pushUndoSnapshot(flagged, flagged);
                    next.columnBreakBefore = !next.columnBreakBefore;
                    caretLine = flagged;
                    caretChar = 0;
                    clearSelection();
                    relayoutRange(flagged, flagged, flagged, flagged);
                    ensureCaretVisible();
                    fireCaretUpdate();
                    return;
                }
            }
        }

        int oldFromLine, oldToLine;
        if (hasSelection()) {
            int[] sel = normalizedSelection();
            oldFromLine = sel[0];
            oldToLine   = sel[2];
            pushUndoSnapshot(oldFromLine, oldToLine);
            deleteSelection();
        } else {
            oldFromLine = oldToLine = caretLine;
            pushUndoSnapshot(oldFromLine, oldToLine);
        }

        int insOffset = toAbsoluteOffset(new int[]{ caretLine, caretChar });
        Paragraph current = document.getParagraph(caretLine);
        boolean wasHeading = current.headingLevel > 0;
        Paragraph tail = current.splitAt(caretChar);
        tail.alignment = current.alignment;
        if (wasHeading) {
            // The split-off part does not keep the heading formatting.
            tail.applyStyle(0, tail.length(), st -> st.withBold(false).withFontSize(TextStyle.defaultFontSize));
            currentTypingStyle = TextStyle.defaultStyle();
        }
        // Unlike a page break, an empty list item is not ended here. The tail always continues the
        // list.
        if (current.listType != Paragraph.ListType.NONE) {
            tail.listType  = current.listType;
            tail.listLevel = current.listLevel;
        }
        tail.columnBreakBefore = true;
        document.insertParagraph(caretLine + 1, tail);

        int newFromLine = caretLine;
        caretLine++;
        caretChar = 0;
        int newToLine = caretLine;

        notifyInsert(insOffset, 1);
        clearSelection();
        relayoutRange(oldFromLine, oldToLine, newFromLine, newToLine);
        ensureCaretVisible();
        fireCaretUpdate();
    }

    /** Collects the ODT shape XML that the extensions contribute for a paragraph, or null
     *  when none contributes any. */
    private String odtShapesFor(long paragraphId, StringBuilder automaticStyles) {
        if (extensions.isEmpty()) return null;
        StringBuilder sb = null;
        for (CanvasExtension ext : extensions) {
            String xml = ext.odtParagraphShapes(paragraphId, automaticStyles);
            if (xml != null && !xml.isEmpty()) {
                if (sb == null) sb = new StringBuilder();
                sb.append(xml);
            }
        }
        return sb == null ? null : sb.toString();
    }

    /** Hands the pending ODT shape import to every extension, once. */
    private void deliverOdtShapeImport() {
        Object[] pending = pendingOdtShapeImport;
        // Cleared before the extension check. With no extensions registered, the import is
        // dropped, not kept for later.
        pendingOdtShapeImport = null;
        if (pending == null || extensions.isEmpty()) return;
        @SuppressWarnings("unchecked")
        List<Long> owners = (List<Long>) pending[2];
        // Iterates a copy, so an extension may add or remove extensions from inside its callback
        // without a ConcurrentModificationException.
        for (CanvasExtension ext : new ArrayList<>(extensions)) {
            ext.odtImportShapes((byte[]) pending[0], (byte[]) pending[1], owners);
        }
    }

    /** Registers an extension and applies any saved state stored under its name. */
    public void addExtension(CanvasExtension ext) {
        // Duplicates (by equals) are ignored, so an extension is never called twice per event.
        if (ext == null || extensions.contains(ext)) return;
        extensions.add(ext);
        // The stored state stays in the map until a document load, so removing and re-adding an
        // extension applies it again.
        byte[] state = pendingExtensionState.get(ext.getExtensionName());
        if (state != null) ext.loadState(state);
    }

    public void removeExtension(CanvasExtension ext) {
        extensions.remove(ext);
    }

    private void notifyExtensionsLayoutChanged() {
        if (extensions.isEmpty()) return;
        for (CanvasExtension ext : new ArrayList<>(extensions)) {
            ext.layoutChanged();
        }
    }

    /** Passes each extension its saved state (null when none was stored), then drops the
     *  pending states and announces a layout change. */
    private void notifyExtensionsDocumentLoaded() {
        // With no extensions registered, the pending states are kept, and addExtension applies
        // them later by name.
        if (extensions.isEmpty()) return;
        for (CanvasExtension ext : new ArrayList<>(extensions)) {
            // Extensions with no stored state receive null, so they reset instead of keeping state
            // from the previous document.
            ext.loadState(pendingExtensionState.get(ext.getExtensionName()));
        }
        pendingExtensionState.clear();
        notifyExtensionsLayoutChanged();
    }

    /** Undo states of all extensions keyed by extension name, or null without extensions. */
    private Map<String, Object> captureExtensionStates() {
        if (extensions.isEmpty()) return null;
        Map<String, Object> m = new HashMap<>();
        for (CanvasExtension ext : extensions) {
            m.put(ext.getExtensionName(), ext.captureUndoState());
        }
        return m;
    }

    private void restoreExtensionStates(Map<String, Object> states) {
        if (states == null || extensions.isEmpty()) return;
        for (CanvasExtension ext : new ArrayList<>(extensions)) {
            String name = ext.getExtensionName();
            // Names missing from the snapshot are skipped, so an extension added after the capture
            // keeps its current state.
            if (states.containsKey(name)) ext.restoreUndoState(states.get(name));
        }
    }

    /** Lets every extension paint on a page, in page coordinates clipped to the page. */
    private void paintExtensionsOnPage(Graphics2D g2, int pageIndex, int pageX, int pageY) {
        if (extensions.isEmpty()) return;
        Graphics2D pg = (Graphics2D) g2.create();
        try {
            pg.translate(pageX, pageY);
            pg.clipRect(0, 0, pageWidthFor(pageIndex), pageHeightFor(pageIndex));
            for (CanvasExtension ext : extensions) {
                // Each extension gets its own copy of the graphics, so transforms, clips and
                // colours it sets do not reach the next extension. The finally block disposes the
                // copy even when paintPage throws.
                Graphics2D eg = (Graphics2D) pg.create();
                try {
                    ext.paintPage(eg, pageIndex);
                } finally {
                    eg.dispose();
                }
            }
        } finally {
            pg.dispose();
        }
    }

    /** Records an undo snapshot at the caret line before an extension edits. */
    public void beginExtensionEdit() {
        // Clamped into the paragraph range. For an empty document the line becomes 0.
        int line = Math.max(0, Math.min(caretLine, document.getParagraphCount() - 1));
        pushUndoSnapshot(line, line);
        lastTypingLine = -1;
    }

    public int getParagraphIndexCount() { return document.getParagraphCount(); }

    /** Id of the paragraph at the given index, or -1 when the index is out of range. */
    public long getParagraphId(int paragraphIndex) {
        if (paragraphIndex >= 0 && paragraphIndex < document.getParagraphCount()) {
            return document.getParagraph(paragraphIndex).id;
        }
        // -1 marks an out-of-range index.
        return -1L;
    }
}
