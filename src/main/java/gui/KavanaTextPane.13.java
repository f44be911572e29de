package gui;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.font.TextLayout;
import java.awt.print.Printable;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.AttributedString;
import java.text.BreakIterator;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.Timer;

public class KavanaTextPane extends JPanel implements KeyListener, InputMethodListener,
        MouseListener, MouseMotionListener, MouseWheelListener, Printable, Scrollable {

    // ── Page layout (pixels at DPI) ──────────────────────────────────────────────
    private int PAGE_WIDTH = (int) ((pageWidthMm / 25.4) * KavanaTextPane.DPI);
    /**
     * Millimetres are converted to inches, then scaled by DPI and truncated. For example, 210 mm
     * at 96 DPI gives 793 px.
     */
    private int PAGE_HEIGHT = (int) ((pageHeightMm / 25.4) * KavanaTextPane.DPI);
    private int PADDING_TOP = (int) ((0.9645669291338583) * KavanaTextPane.DPI);
    private int PADDING_BOTTOM = (int) (1.0 * KavanaTextPane.DPI);
    private int PADDING_LEFT = (int) (1.0 * KavanaTextPane.DPI);
    private int PADDING_RIGHT = (int) (1.0 * KavanaTextPane.DPI);

    // Header/footer zone heights
    private int HEADER_HEIGHT;
    private int FOOTER_HEIGHT;

    // ── Document ───────────────────────────────────────────────────────────────────
    RichDocument document = new RichDocument();

    // ── Layout state (pre-computed by relayout()) ──────────────────────────────────
    private final List<VisualLine> visualLines = new ArrayList<>();
    private int totalPages = 1;

    // ── Caret state ────────────────────────────────────────────────────────────────
    // realLineIndex + char offset within that real paragraph
    int caretLine = 0;
    int caretChar = 0;

    // Typing style (updated from caret position)
    TextStyle currentTypingStyle = TextStyle.defaultStyle();

    // ── Selection state ────────────────────────────────────────────────────────────
    int selStartLine = -1, selStartChar = -1;
    int selEndLine = -1, selEndChar = -1;
    boolean selecting = false;

    // ── Zoom state ─────────────────────────────────────────────────────────────────
    private double zoomFactor = 1.0;   // 1.0 = 100%

    private boolean changed = false;
    private String fileName;
    private final Deque<EditSnapshot> undoStack = new ArrayDeque<>();
    private final Deque<EditSnapshot> redoStack = new ArrayDeque<>();
    boolean suppressUndoSnapshot = false;
    int lastTypingLine = -1;
    // Extension state bytes waiting to be restored, keyed by extension id.
    private final Map<String, byte[]> pendingExtensionState = new HashMap<>();

    // Positions kept up to date by notifyInsert()/notifyDelete()
    private final List<WeakReference<TrackedPosition>> trackedPositions = new ArrayList<>();
    // Auto-recovery
    private File recoveryFile;
    private Timer recoveryTimer;

    //─────────────────────────────────────────────────────────────────────────────
    // VisualLine inner class
    //─────────────────────────────────────────────────────────────────────────────

    /** One row as drawn on screen or page. */
    static final class VisualLine {
        int realLineIndex;       // index into document.getParagraphs()
        /**
         * The row covers chars [offsetInRealLine, offsetInRealLine + length) of its paragraph.
         */
        final int offsetInRealLine;   // char offset within real paragraph where this row starts
        final int length;             // number of chars in this row
        int height;              // total pixel height of this row
        int ascent;              // baseline offset from top of this row
        int pageIndex;           // which page (0-based)
        int yOnPage;             // y position within the page
        boolean landscape;
        TextLayout layout;
        double contentWidth;          // cached at relayout time
        AttributedString attributedText; // cached at layout time
        boolean isLastLineOfParagraph;
        int columns = 1;         // 1=single, 2=two, 3=three
        int columnIndex;         // index of the current column
        int columnX;             // x0 of current column
        int refYOnPage     = -1;
        boolean hasBaselineShift = false;
        int tableRowIndex = -1;
        VisualLine(int realLineIndex, int offsetInRealLine, int length) {
            this.realLineIndex = realLineIndex;
            this.offsetInRealLine = offsetInRealLine;
            this.length = length;
        }
    }

    public static final class TrackedPosition {
        private volatile int offset;
        /**
         * The constructor is private, so every instance comes from createPosition() and is
         * therefore registered for tracking.
         */
        private TrackedPosition(int offset) { this.offset = offset; }
        public int getOffset() { return offset; }
    }

    public static final class ParagraphInfo {
        public final int lineIndex;
        /**
         * startOffset and endOffset are absolute offsets in the toAbsoluteOffset() scheme.
         */
        public final int startOffset;
        public final int endOffset;
        public final Paragraph.Alignment alignment;
        public final String text;
        public final int headingLevel;
        public final Paragraph.CaptionKind captionKind;
        public final long paragraphId;

        private ParagraphInfo(int lineIndex, int startOffset, int endOffset,
                              Paragraph.Alignment alignment, String text,
                              int headingLevel, Paragraph.CaptionKind captionKind, long paragraphId) {
            this.lineIndex = lineIndex;
            this.startOffset = startOffset;
            this.endOffset = endOffset;
            this.alignment = alignment;
            this.text = text;
            this.headingLevel = headingLevel;
            this.captionKind = captionKind;
            this.paragraphId = paragraphId;
        }
    }

    //─────────────────────────────────────────────────────────────────────────────
    // Helper: find the VisualLine that contains the current caret position
    //─────────────────────────────────────────────────────────────────────────────

    private VisualLine findVisualLineForCaret(int searchFirstIndex, int searchLastIndexExclusive) {
        // First pass: within the given range (e.g. the current page).
        int from = Math.max(0, searchFirstIndex);
        int to = Math.min(visualLines.size(), searchLastIndexExclusive);
        // The end bound is inclusive, so a caret at a row's last offset matches that row. At a
        // wrap point the offset is both the end of one row and the start of the next. The earlier
        // row in list order wins.
        for (int i = from; i < to; i++) {
            VisualLine vl = visualLines.get(i);
            if (vl.realLineIndex == caretLine
                    && caretChar >= vl.offsetInRealLine
                    && caretChar <= vl.offsetInRealLine + vl.length) {
                return vl;
            }
        }
        // Fallback: scan the whole document.
        VisualLine last = null;
        // Returns null only when there are no visual lines. Otherwise a caret that matches no row
        // is placed on the document's last row.
        for (VisualLine vl : visualLines) {
            if (vl.realLineIndex == caretLine
                    && caretChar >= vl.offsetInRealLine
                    && caretChar <= vl.offsetInRealLine + vl.length) {
                return vl;
            }
            last = vl;   // fallback to the document's last visual line
        }
        return last;
    }

    // ── Selection API ──────────────────────────────────────────────────────
    public boolean hasSelection() {
        // A selection whose two ends coincide counts as no selection, even while selecting is set.
        if (selecting && (selStartLine != selEndLine || selStartChar != selEndChar)) {
            return true;
        } else {
            return false;
        }
    }

    /** Selection start as {line, char}. Returns the caret position when there is no selection. */
    public int[] getSelectionStart() {
        if (!hasSelection()) {
            // A fresh array is returned on every call, so the caller may modify it.
            return new int[]{caretLine, caretChar};
        }
        int[] n = normalizedSelection();
        return new int[]{n[0], n[1]};
    }

    /** Selection end as {line, char}. Returns the caret position when there is no selection. */
    public int[] getSelectionEnd() {
        if (!hasSelection()) {
            return new int[]{caretLine, caretChar};
        }
        int[] n = normalizedSelection();
        return new int[]{n[2], n[3]};
    }

    /** Selection start as an absolute offset into getPlainText(). Returns the caret offset when there is no selection. */
    public int getSelectionStartOffset() {
        return toAbsoluteOffset(getSelectionStart());
    }

    /** Selection end as an absolute offset into getPlainText(). Returns the caret offset when there is no selection. */
    public int getSelectionEndOffset() {
        return toAbsoluteOffset(getSelectionEnd());
    }

    /**
     * Converts a {line, char} position to an absolute offset: every paragraph
     * before the given line contributes its text plus one separating newline.
     */
    int toAbsoluteOffset(int[] lineChar) {
        // With paragraphs "ab" and "cde", {1, 2} gives (2 + 1) + 2 = 5.
        int offset = 0;
        for (int i = 0; i < lineChar[0]; i++) {
            offset += document.getParagraph(i).length() + 1; // +1 for the newline after each paragraph
        }
        return offset + lineChar[1];
    }

    /** Returns the currently selected text, or an empty string when there is no selection. */
    public String getSelectedText() {
        if (!hasSelection()) {
            return "";
        }
        int[] n = normalizedSelection();
        // The positions are taken in start, end order. Paragraph breaks inside the range come out
        // as "\n", matching the absolute-offset scheme.
        int startLine = n[0], startChar = n[1], endLine = n[2], endChar = n[3];
        StringBuilder sb = new StringBuilder();
        for (int i = startLine; i <= endLine; i++) {
            String text = document.getParagraph(i).getPlainText();
            int from = (i == startLine) ? startChar : 0;
            int to = (i == endLine) ? endChar : text.length();
            sb.append(text, from, to);
            if (i != endLine) {
                sb.append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * Inverse of toAbsoluteOffset(): converts an absolute offset back to a
     * {line, char} pair.
     */
    int[] fromAbsoluteOffset(int offset) {
        // Uses the same one-character-per-paragraph-break rule as toAbsoluteOffset(). With "ab"
        // and "cde", offset 2 gives {0, 2}, the end of the first paragraph, because of the <=
        // test. Offset 3 gives {1, 0}. A negative offset would come back as a negative char index,
        // so callers pass Math.max(0, offset). There must be at least one paragraph.
        int remaining = offset;
        int lastLine = document.getParagraphCount() - 1;
        for (int i = 0; i <= lastLine; i++) {
            int len = document.getParagraph(i).length();
            if (remaining <= len) {
                return new int[]{i, remaining};
            }
            remaining -= (len + 1); // +1 for the newline that follows every paragraph
        }
        // Clamp to the very end of the document if the offset overshoots.
        return new int[]{lastLine, document.getParagraph(lastLine).length()};
    }

    /** Current caret position as {line, char}. */
    public int[] getCaretPosition() {
        return new int[]{caretLine, caretChar};
    }

    /** Current caret position as an absolute offset into getPlainText(). */
    public int getCaretOffset() {
        return toAbsoluteOffset(getCaretPosition());
    }

    /**
     * Returns the character formatting of the character at the given absolute
     * offset (see toAbsoluteOffset()). An offset at the very end of the document
     * reuses the style of the final character.
     */
    public StyleInfo getStyleAt(int offset) {
        int lastLine = document.getParagraphCount() - 1;
        int totalLength = toAbsoluteOffset(new int[]{lastLine, document.getParagraph(lastLine).length()});
        int probe = offset;
        // An offset at the very end has no character after it, so it reads the last one. probe > 0
        // keeps an empty document at offset 0 rather than -1.
        if (probe == totalLength && probe > 0) {
            probe--; // offset at the very end -> reuse the last character's style
        }
        int[] pos = fromAbsoluteOffset(Math.max(0, probe));
        Paragraph para = document.getParagraph(pos[0]);
        return new StyleInfo(para.styleAt(pos[1]));
    }

    /** Returns the character formatting at the caret offset (see getStyleAt()). */
    public StyleInfo getStyleAtCaret() {
        return getStyleAt(getCaretOffset());
    }

    /**
     * Dumps layout-level diagnostics: every layout constant, and the actual
     * Font/FontMetrics state of the first laid-out visual line, if any.
     */
    public String getLayoutDiagnostics() {
        StringBuilder sb = new StringBuilder();
        sb.append("PAGE_WIDTH: ").append(PAGE_WIDTH).append(" px\n");
        sb.append("PAGE_HEIGHT: ").append(PAGE_HEIGHT).append(" px\n");
        sb.append("TEXT_AREA_WIDTH: ").append(textAreaWidth()).append(" px\n");
        sb.append("PADDING_LEFT / PADDING_RIGHT: ").append(PADDING_LEFT).append(" / ").append(PADDING_RIGHT).append(" px\n");
        sb.append("PADDING top/bottom: ").append(PADDING_TOP).append(" / ").append(PADDING_BOTTOM).append(" px\n");
        sb.append("HEADER_HEIGHT / FOOTER_HEIGHT: ").append(HEADER_HEIGHT).append(" / ").append(FOOTER_HEIGHT).append(" px\n");
        sb.append("zoomFactor: ").append(zoomFactor).append("\n");
        sb.append("Total visual lines: ").append(visualLines.size()).append("\n");
        sb.append("Total pages: ").append(totalPages).append("\n");
        if (!visualLines.isEmpty()) {
            VisualLine first = visualLines.get(0);
            sb.append("First visual line: charLength=").append(first.length).append(" height=").append(first.height)
              .append(" ascent=").append(first.ascent).append(" contentWidth=").append(String.format("%.1f", first.contentWidth)).append(" px\n");
            // Report the Font selected for the first character.
            if (document.getParagraphCount() > 0) {
                Paragraph p0 = document.getParagraph(0);
                if (p0.length() > 0) {
                    Font actualFont = p0.styleAt(0).toFont();
                    sb.append("First char's actual Font: ").append(actualFont).append("\n");
                }
            }
        } else {
            sb.append("(document is empty - type or generate some text first for a meaningful comparison)\n");
        }
        // A reference point: FontMetrics of a plain Serif 12 font.
        FontMetrics fmRef = getFontMetrics(new Font("Serif", Font.PLAIN, 12));
        sb.append("Reference plain \"new Font(Serif, PLAIN, 12)\": height=").append(fmRef.getHeight())
          .append(" ascent=").append(fmRef.getAscent()).append(" px\n");
        return sb.toString();
    }

    /**
     * Replaces the character-level formatting (bold, italic, underline,
     * strikethrough, baseline shift, color, highlight, fontFamily, fontSize)
     * with the given values via applyStyleTransform().
     */
    public void setStyleOnSelectionOrCaret(StyleInfo info) {
        TextStyle.BaselineShift shift = info.superscript ? TextStyle.BaselineShift.SUPERSCRIPT
                : info.subscript ? TextStyle.BaselineShift.SUBSCRIPT
                : TextStyle.BaselineShift.NORMAL;
        // Superscript wins when both superscript and subscript are set. The previous style s is
        // ignored, so every attribute is replaced rather than merged.
        applyStyleTransform(s -> TextStyle.of(info.bold, info.italic, info.underline, info.strikethrough,
                shift, info.color, info.highlight, info.fontFamily, info.fontSize));
    }

    /**
     * Returns structural information about the paragraph containing the given
     * absolute offset (see toAbsoluteOffset()). An offset past the end of the
     * document is clamped to the very last paragraph.
     */
    public ParagraphInfo getParagraphAt(int offset) {
        int[] pos = fromAbsoluteOffset(Math.max(0, offset));
        return getParagraphInfoByIndex(pos[0]);
    }

    /** Returns the paragraph containing the current caret position. */
    public ParagraphInfo getParagraphAtCaret() {
        return getParagraphAt(getCaretOffset());
    }

    /**
     * Returns paragraph information for the paragraph at the given paragraph
     * index. An index past either end of the document is clamped.
     */
    public ParagraphInfo getParagraphInfoByIndex(int lineIndex) {
        int clamped = Math.max(0, Math.min(document.getParagraphCount() - 1, lineIndex));
        Paragraph para = document.getParagraph(clamped);
        int start = toAbsoluteOffset(new int[]{clamped, 0});
        // endOffset is exclusive and excludes the paragraph break.
        int end = start + para.length();
        return new ParagraphInfo(clamped, start, end, para.alignment, para.getPlainText(),
                para.headingLevel, para.captionKind, para.id);
    }

    /**
     * Variant for callers that already know the paragraph's start offset, so
     * it is not recomputed from the beginning of the document.
     * knownStartOffset must be the true absolute offset of paragraph lineIndex's
     * first character.
     */
    public ParagraphInfo getParagraphInfoByIndex(int lineIndex, int knownStartOffset) {
        int clamped = Math.max(0, Math.min(document.getParagraphCount() - 1, lineIndex));
        Paragraph para = document.getParagraph(clamped);
        // Nothing here checks knownStartOffset. A wrong value yields wrong offsets.
        int end = knownStartOffset + para.length();
        return new ParagraphInfo(clamped, knownStartOffset, end, para.alignment, para.getPlainText(),
                para.headingLevel, para.captionKind, para.id);
    }

    /**
     * Returns the single character at an absolute offset, or '\0' when the
     * offset is at or past the end of the document (including an empty document).
     */
    public char getCharAt(int offset) {
        int[] pos = fromAbsoluteOffset(Math.max(0, offset));
        int line = pos[0], ch = pos[1];
        Paragraph para = document.getParagraph(line);
        if (ch < para.length()) {
            return para.chars.get(ch).ch;
        }
        // The offset landed on the implicit newline at a paragraph's end —
        // report that as '\n' when there is another paragraph after this one.
        return (line < document.getParagraphCount() - 1) ? '\n' : '\0';
    }

    /**
     * Returns the absolute offset of the start of the word containing the
     * given offset, using java.text.BreakIterator's word boundary rules.
     * Returns 0 for an empty document.
     */
    public int getWordStart(int offset) {
        String text = getPlainText();
        int n = text.length();
        if (n == 0) return 0;
        // An offset at or past the end is pulled back to the last character, so it resolves to the
        // final word segment. The loop advances start to each boundary and returns the segment
        // [start, end) that contains pos.
        int pos = Math.max(0, Math.min(offset, n - 1));
        BreakIterator wb = BreakIterator.getWordInstance();
        wb.setText(text);
        int start = wb.first();
        for (int end = wb.next(); end != BreakIterator.DONE; start = end, end = wb.next()) {
            if (start <= pos && pos < end) {
                return start;
            }
        }
        return start;
    }

    /**
     * Returns the absolute offset of the end of the word containing the given
     * offset, using java.text.BreakIterator's word boundary rules. Returns 0
     * for an empty document.
     */
    public int getWordEnd(int offset) {
        String text = getPlainText();
        int n = text.length();
        if (n == 0) return 0;
        // Same clamping and segment search as getWordStart(), returning the segment's end
        // boundary.
        int pos = Math.max(0, Math.min(offset, n - 1));
        BreakIterator wb = BreakIterator.getWordInstance();
        wb.setText(text);
        int start = wb.first();
        for (int end = wb.next(); end != BreakIterator.DONE; start = end, end = wb.next()) {
            if (start <= pos && pos < end) {
                return end;
            }
        }
        return n;
    }

    /**
     * Returns length characters starting at the given absolute offset,
     * crossing paragraph boundaries when needed (the newline separating two
     * paragraphs counts as one character). The requested range is clamped
     * to the document. Returns an empty string when length <= 0.
     */
    public String getText(int offset, int length) {
        if (length <= 0) return "";
        int lastLine = document.getParagraphCount() - 1;
        int totalLength = toAbsoluteOffset(new int[]{lastLine, document.getParagraph(lastLine).length()});
        int start = Math.max(0, Math.min(offset, totalLength));
        // end never falls below start, so a huge length or an overshooting offset just stops at
        // the document end. For "ab" and "cde", getText(1, 3) spans absolute 1..4, which is {0,1}
        // to {1,1}, giving "b\nc".
        int end = Math.max(start, Math.min(offset + length, totalLength));
        if (start >= end) return "";
        int[] startPos = fromAbsoluteOffset(start);
        int[] endPos = fromAbsoluteOffset(end);
        int startLine = startPos[0], startChar = startPos[1];
        int endLine = endPos[0], endChar = endPos[1];
        if (startLine == endLine) {
            return document.getParagraph(startLine).getPlainText().substring(startChar, endChar);
        }
        StringBuilder sb = new StringBuilder();
        sb.append(document.getParagraph(startLine).getPlainText().substring(startChar));
        // Each paragraph boundary crossed contributes exactly one '\n', matching
        // toAbsoluteOffset().
        for (int i = startLine + 1; i <= endLine; i++) {
            sb.append('\n');
            String text = document.getParagraph(i).getPlainText();
            sb.append(i == endLine ? text.substring(0, endChar) : text);
        }
        return sb.toString();
    }

    /** Clamps a {line, char} position to valid document bounds. */
    private int[] clampPosition(int line, int ch) {
        int lastLine = document.getParagraphCount() - 1;
        int clampedLine = Math.max(0, Math.min(line, lastLine));
        // The char index is clamped against the length of the already clamped line.
        int clampedChar = Math.max(0, Math.min(ch, document.getParagraph(clampedLine).length()));
        return new int[]{clampedLine, clampedChar};
    }

    /**
     * Moves the caret to the given {line, char} position (clamped to valid
     * bounds) and clears any selection.
     */
    public void setCaretPosition(int line, int ch) {
        // The caret is updated before refreshTypingStyle(), which derives the typing style from
        // the caret position.
        int[] p = clampPosition(line, ch);
        caretLine = p[0];
        caretChar = p[1];
        clearSelection();
        refreshTypingStyle();
        ensureCaretVisible();
        repaint();
        fireCaretUpdate();
    }

    /** Moves the caret to the given absolute offset (see toAbsoluteOffset()). */
    public void setCaretOffset(int offset) {
        int[] pos = fromAbsoluteOffset(Math.max(0, offset));
        setCaretPosition(pos[0], pos[1]);
    }

    /**
     * Sets a selection spanning the two {line, char} positions (clamped to
     * valid bounds) and moves the caret to endLine/endChar.
     */
    public void setSelection(int startLine, int startChar, int endLine, int endChar) {
        int[] start = clampPosition(startLine, startChar);
        int[] end = clampPosition(endLine, endChar);
        selStartLine = start[0]; selStartChar = start[1];
        selEndLine = end[0]; selEndChar = end[1];
        // selecting is set only for a non-empty range. Start and end keep the order given, so a
        // backward range leaves the caret at its earlier end.
        selecting = (selStartLine != selEndLine || selStartChar != selEndChar);
        caretLine = selEndLine;
        caretChar = selEndChar;
        refreshTypingStyle();
        ensureCaretVisible();
        repaint();
        fireCaretUpdate();
    }

    /**
     * Sets a selection spanning the two absolute offsets and moves the caret
     * to endOffset.
     */
    public void setSelection(int startOffset, int endOffset) {
        int[] start = fromAbsoluteOffset(Math.max(0, startOffset));
        int[] end = fromAbsoluteOffset(Math.max(0, endOffset));
        setSelection(start[0], start[1], end[0], end[1]);
    }

    /**
     * Clears any active selection without moving the caret, then repaints and
     * fires a caret update so listeners can re-evaluate formatting state.
     */
    public void clearSelectionOnly() {
        clearSelection();
        repaint();
        fireCaretUpdate();
    }

    /**
     * Creates a position whose offset is maintained by notifyInsert()/
     * notifyDelete() as the document is edited. Tracked references are weak,
     * so this never prevents garbage collection of an unreferenced position.
     */
    public TrackedPosition createPosition(int offset) {
        // Only the lower end is clamped. An offset past the document end is stored as given.
        TrackedPosition p = new TrackedPosition(Math.max(0, offset));
        trackedPositions.add(new WeakReference<>(p));
        return p;
    }

    /**
     * A position exactly at the insertion point moves past the inserted text. A position at 5 with
     * 3 chars inserted at 5 becomes 8. References whose position was collected are removed as they
     * are found.
     */
    void notifyInsert(int atOffset, int length) {
        if (length <= 0) return;
        Iterator<WeakReference<TrackedPosition>> it = trackedPositions.iterator();
        while (it.hasNext()) {
            TrackedPosition p = it.next().get();
            if (p == null) { it.remove(); continue; }
            // Push positions at or after the insertion point.
            if (p.offset >= atOffset) p.offset += length;
        }
    }

    /**
     * Deleting [4, 7): a position at 9 becomes 6, one at 5 collapses to 4, and one at 4 stays.
     * Collected references are pruned while iterating.
     */
    private void notifyDelete(int fromOffset, int toOffsetExclusive) {
        int len = toOffsetExclusive - fromOffset;
        if (len <= 0) return;
        Iterator<WeakReference<TrackedPosition>> it = trackedPositions.iterator();
        while (it.hasNext()) {
            TrackedPosition p = it.next().get();
            if (p == null) { it.remove(); continue; }
            if (p.offset >= toOffsetExclusive) {
                // At or after the deleted range: shift back.
                p.offset -= len;
            } else if (p.offset > fromOffset) {
                // Strictly inside the deleted range: collapse to fromOffset.
                p.offset = fromOffset;
            }
            // else: at or before fromOffset -> unaffected.
        }
    }

    /**
     * Positions handed out earlier keep their last offset but are no longer adjusted by later
     * edits.
     */
    private void invalidateTrackedPositions() {
        trackedPositions.clear();
    }

    private void resetUndoAndDirtyState() {
        undoStack.clear();
        redoStack.clear();
        lastTypingLine = -1;
        setChanged(false);
        fireUndoStateChanged();
    }

    /** Marks the document as saved/clean and deletes the recovery data. */
    public void markSaved() {
        setChanged(false);
        clearRecoveryData();
    }

    // ── Auto-recovery ──────────────────────────────────────────────────────

    /** Enables periodic background snapshots of the document to the given recovery file. */
    public void enableAutoRecovery(File recoveryFile, int intervalSeconds) {
        this.recoveryFile = recoveryFile;
        if (recoveryTimer != null) recoveryTimer.stop();
        // The interval is at least 5 seconds, and Timer takes milliseconds. Any earlier timer is
        // stopped first so only one keeps firing.
        recoveryTimer = new Timer(Math.max(5, intervalSeconds) * 1000, e -> saveRecoverySnapshot());
        recoveryTimer.start();
    }

    /** Returns the recovery file, or null if recovery is not enabled. */
    public File getRecoveryFile() {
        return recoveryFile;
    }

    /** Stops auto-recovery snapshots. */
    public void disableAutoRecovery() {
        if (recoveryTimer != null) {
            recoveryTimer.stop();
            recoveryTimer = null;
        }
    }

    private void saveRecoverySnapshot() {
        // Snapshots are written only while there are unsaved changes. After markSaved() the file
        // is deleted and not rewritten until the next edit.
        if (recoveryFile == null || !changed) return; // nothing to save / nothing changed
        try {
            saveXdk(recoveryFile);
        } catch (IOException ignored) {
            // Recovery snapshots are best-effort; I/O failures are ignored.
        }
    }

    /** Returns true if an auto-recovery file exists and is non-empty. */
    public boolean hasRecoverableDocument() {
        // A zero-length file counts as no recoverable document.
        return recoveryFile != null && recoveryFile.exists() && recoveryFile.length() > 0;
    }

    /**
     * Restores the document from the auto-recovery file. Throws IOException if
     * no recovery file/content is available.
     */
    public void recoverDocument() throws IOException {
        if (!hasRecoverableDocument()) throw new IOException("No recoverable document available");
        // Emptied before loading so no extension state left from the previous document is still
        // waiting.
        pendingExtensionState.clear();
        loadXdk(recoveryFile);
        caretLine = 0;
        caretChar = 0;
        clearSelection();
        invalidateTrackedPositions();
        // This resets the dirty flag to clean, so setChanged(true) must come after it, or the
        // recovered text would look saved.
        resetUndoAndDirtyState();
        // The recovered content is not saved yet, so flag it as changed.
        setChanged(true);
        currentTypingStyle = TextStyle.defaultStyle();
        relayout();
        notifyExtensionsDocumentLoaded();
        ensureCaretVisible();
    }

    /** Deletes the auto-recovery file. */
    public void clearRecoveryData() {
        if (recoveryFile != null && recoveryFile.exists()) {
            recoveryFile.delete();
        }
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fName) {
        this.fileName = fName;
    }

    /**
     * toLineInclusive may be fromLine - 1 for an empty list. Anything lower makes the ArrayList
     * capacity negative, which throws IllegalArgumentException.
     */
    private List<Paragraph> copyParagraphRange(int fromLine, int toLineInclusive) {
        List<Paragraph> result = new ArrayList<>(toLineInclusive - fromLine + 1);
        for (int i = fromLine; i <= toLineInclusive; i++) {
            result.add(document.getParagraph(i).copy());
        }
        return result;
    }

    /** Records a snapshot of the entire document. */
    void pushUndoSnapshot() {
        pushUndoSnapshot(0, document.getParagraphCount() - 1);
    }

    /**
     * Records a snapshot of only the paragraphs in [fromLine, toLineInclusive],
     * along with the caret, the paragraph count, footnote bodies, comments and
     * extension states. Keeps at most 500 undo entries and clears the redo stack.
     */
    void pushUndoSnapshot(int fromLine, int toLineInclusive) {
        // While suppressed, nothing is recorded: no snapshot, no redo clearing, and the document
        // is not flagged as changed.
        if (suppressUndoSnapshot) return;
        // The paragraphs are copied as they are now, so this must be called before the edit is
        // made. The caret saved is the pre-edit caret.
        EditSnapshot snapshot = new EditSnapshot(
                copyParagraphRange(fromLine, toLineInclusive), caretLine, caretChar,
                fromLine, toLineInclusive, document.getParagraphCount(),
                document.copyFootnoteBodies(), document.copyComments());
        snapshot.extensionStates = captureExtensionStates();
        undoStack.push(snapshot);
        while (undoStack.size() > 500) undoStack.removeLast();
        redoStack.clear();
        setChanged(true); // edit changed document contents since last save
        fireUndoStateChanged();
    }

    public boolean canUndo() { return !undoStack.isEmpty(); }
    public boolean canRedo() { return !redoStack.isEmpty(); }

    public void undo() {
        if (undoStack.isEmpty()) return;
        exitCellEditMode();
        EditSnapshot toApply = undoStack.pop();
        // The snapshot's end line shifts by the change in paragraph count
        // since the snapshot was taken.
        int delta = document.getParagraphCount() - toApply.totalParagraphCountAtSnapshot;
        int currentToLine = toApply.toLineInclusive + delta;
        // The redo entry captures the current state of that same range before restoreSnapshot
        // overwrites it, so redo can reverse this undo exactly.
        EditSnapshot redoSnap = new EditSnapshot(
                copyParagraphRange(toApply.fromLine, currentToLine), caretLine, caretChar,
                toApply.fromLine, currentToLine, document.getParagraphCount(),
                document.copyFootnoteBodies(), document.copyComments());
        // Capture extension state before restoring.
        redoSnap.extensionStates = captureExtensionStates();
        redoStack.push(redoSnap);
        restoreSnapshot(toApply, currentToLine);
    }

    public void redo() {
        if (redoStack.isEmpty()) return;
        exitCellEditMode();
        EditSnapshot toApply = redoStack.pop();
        int delta = document.getParagraphCount() - toApply.totalParagraphCountAtSnapshot;
        // Same end-line adjustment as undo(), mirrored: the current state goes back onto the undo
        // stack before the redo entry is applied.
        int currentToLine = toApply.toLineInclusive + delta;
        EditSnapshot undoSnap = new EditSnapshot(
                copyParagraphRange(toApply.fromLine, currentToLine), caretLine, caretChar,
                toApply.fromLine, currentToLine, document.getParagraphCount(),
                document.copyFootnoteBodies(), document.copyComments());
        undoSnap.extensionStates = captureExtensionStates();
        undoStack.push(undoSnap);
        restoreSnapshot(toApply, currentToLine);
    }
}
