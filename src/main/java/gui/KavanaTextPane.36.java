package gui;
import java.awt.Rectangle;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.font.TextLayout;
import java.awt.print.Printable;
import java.text.AttributedString;
import javax.swing.JPanel;
import javax.swing.Scrollable;

/**
 * Single Swing panel that is its own key, input-method, mouse and wheel listener, and prints and
 * scrolls the document it edits.
 */
public class KavanaTextPane extends JPanel implements KeyListener, InputMethodListener, MouseListener, MouseMotionListener, MouseWheelListener, Printable, Scrollable {

    // ---- Page geometry ----
    private int PADDING_TOP = (int) (0.9645669291338583 * KavanaTextPane.DPI);
    /**
     * Truncated to int; at a DPI of 96 this is 96.
     */
    private int PADDING_LEFT = (int) (1.0 * KavanaTextPane.DPI);
    private int HEADER_HEIGHT;

    // ---- Model ----
    RichDocument document = new RichDocument();
    /**
     * caretChar counts UTF-16 code units of the paragraph, so a surrogate pair takes two
     * positions.
     */
    int caretLine = 0, caretChar = 0;
    TextStyle currentTypingStyle = TextStyle.defaultStyle();
    /**
     * -1 means no selection. The start is the anchor and the end follows the caret, so end may
     * precede start; callers order them via normalizedSelection().
     */
    int selStartLine = -1, selStartChar = -1, selEndLine = -1, selEndChar = -1;
    boolean selecting = false;
    private int selectedImageLine = -1;
    private boolean editingHeader = false;
    private boolean editingFooter = false;

    // ── Footnote editing state ────────────────────────────────────────────
    /** The footnoteId of the footnote currently being edited, or -1 if none. */
    private long editingFootnoteId = -1;

    // ---- Zooming ----
    private double zoomFactor = 1.0;

    /** Last paragraph index where typing was applied; editing keys reset it to -1. */
    int lastTypingLine = -1;

    // ---- Find/Replace ----
    private java.lang.Runnable findReplaceRequestHandler;

    /** When set, Backspace after a reph joiner removes the joiner together with the character before it. */
    private boolean initialRephGuard = false;

    // ======================== Page / Line model ========================

    final static class VisualLine {
        /**
         * Index of the paragraph this visual line belongs to; offsetInRealLine and length give its
         * slice of that paragraph.
         */
        int realLineIndex;
        final int offsetInRealLine, length;
        int height, ascent;
        int pageIndex, yOnPage;
        int refYOnPage = -1;
        boolean isLastLineOfParagraph;
        int columns = 1, columnIndex, columnX;
        boolean landscape;
        TextLayout layout;
        AttributedString attributedText;
        boolean hasBaselineShift;
        double contentWidth;
        int tableRowIndex = -1;

        VisualLine(int realLineIndex, int offsetInRealLine, int length) {
            this.realLineIndex = realLineIndex;
            this.offsetInRealLine = offsetInRealLine;
            this.length = length;
        }
    }

    @Override
    public void keyPressed(KeyEvent e) {
        // Ignore bare modifier keys so that pressing Ctrl/Cmd/Alt/Shift alone
        // never moves the caret or deletes a selection.
        int _mod = e.getKeyCode();
        if (_mod == KeyEvent.VK_SHIFT || _mod == KeyEvent.VK_CONTROL
                || _mod == KeyEvent.VK_ALT || _mod == KeyEvent.VK_META) {
            return;
        }

        // Editing modes are checked in this order: header/footer, then footnote, then table cell.
        // The cell path returns without ensureCaretVisible(), repaint() or fireCaretUpdate() here.
        if (editingHeader || editingFooter) {
            handleHeaderFooterKeyPressed(e, e.isShiftDown(), e.isControlDown());
            fireCaretUpdate();
            return;
        }
        if (editingFootnoteId >= 0) {
            handleFootnoteKeyPressed(e, e.isShiftDown(), e.isControlDown());
            fireCaretUpdate();
            return;
        }
        if (isEditingCell()) {
            handleCellKeyPressed(e, e.isShiftDown(), e.isControlDown());
            return;
        }
        boolean _zShift = e.isShiftDown();
        boolean _zCtrl = e.isControlDown();
        // Track whether any movement key handled the caret position so we can
        // run refreshTypingStyle() once at the end (all branches converge here).
        boolean _zKbdNav = false;
        switch (e.getKeyCode()) {
            case KeyEvent.VK_B:
                if (e.isControlDown()) {
                    toggleBoldOnSelectionOrCaret();
                }
                break;
            case KeyEvent.VK_I:
                if (e.isControlDown()) {
                    toggleItalicOnSelectionOrCaret();
                }
                break;
            case KeyEvent.VK_U:
                if (e.isControlDown()) {
                    toggleUnderlineOnSelectionOrCaret();
                }
                break;
            // Ctrl+Shift+Space only clears formatting and never inserts the joiner; Ctrl+Alt+Space
            // does nothing.
            case KeyEvent.VK_SPACE:
                if (e.isControlDown() && e.isShiftDown()) {
                    clearFormattingOnSelectionOrCaret();
                    break;
                }
                // Ctrl+Space (without Alt): insert U+200C ZERO WIDTH NON-JOINER
                if (e.isControlDown() && !e.isAltDown()) {
                    insertTypedChar((char) 0x200C);
                }
                break;
            case KeyEvent.VK_C:
                if (e.isControlDown()) {
                    copy();
                }
                break;
            case KeyEvent.VK_V:
                if (e.isControlDown()) {
                    paste();
                }
                break;
            case KeyEvent.VK_A:
                if (e.isControlDown()) {
                    selectAll();
                }
                break;
            case KeyEvent.VK_Y:
                if (e.isControlDown()) {
                    redo();
                }
                break;
            case KeyEvent.VK_X:
                if (e.isControlDown()) {
                    cut();
                }
                break;
            // Ctrl+Shift+Z is a second redo binding beside Ctrl+Y.
            case KeyEvent.VK_Z:
                if (e.isControlDown()) {
                    if (e.isShiftDown()) {
                        redo();
                    } else {
                        undo();
                    }
                }
                break;
            case KeyEvent.VK_PLUS:
            // Ctrl with the key carrying '=' also zooms in, so no Shift is needed for '+'.
            case KeyEvent.VK_EQUALS:
            case KeyEvent.VK_ADD:
                if (e.isControlDown()) {
                    zoomIn();
                }
                break;
            case KeyEvent.VK_MINUS:
            case KeyEvent.VK_SUBTRACT:
                if (e.isControlDown()) {
                    zoomOut();
                }
                break;
            case KeyEvent.VK_0:
            case KeyEvent.VK_NUMPAD0:
                if (e.isControlDown()) {
                    resetZoom();
                }
                break;
            // Tab is handled with or without Ctrl; Shift is passed through.
            case KeyEvent.VK_TAB:
                handleTabKey(_zShift);
                break;
            case KeyEvent.VK_F:
                // With no handler registered, Ctrl+F does nothing.
                if (e.isControlDown() && findReplaceRequestHandler != null) {
                    findReplaceRequestHandler.run();
                }
                break;
            case KeyEvent.VK_LEFT:
                beginSelectionIfNeeded(_zShift);
                // Stepping left over a surrogate pair moves two units. Example: chars [a, H, L]
                // with caret 3 gives newCharLeft 2; chars[1] is high and chars[2] low, so the
                // caret lands on 1.
                if (caretChar > 0) {
                    int newCharLeft = caretChar - 1;
                    // The guard keeps get(newCharLeft - 1) at index 0 or above.
                    if (newCharLeft > 0) {
                        Paragraph ppLeft = document.getParagraph(caretLine);
                        if (Character.isHighSurrogate(ppLeft.chars.get(newCharLeft - 1).ch) &&
                            Character.isLowSurrogate(ppLeft.chars.get(newCharLeft).ch)) {
                            newCharLeft--; // step over the whole surrogate pair
                        }
                    }
                    caretChar = newCharLeft;
                } else if (caretLine > 0) {
                    caretLine--;
                    caretChar = document.getParagraph(caretLine).length();
                    // If landed on a section break marker, keep moving left
                    skipSectionBreakMarkers(false);
                }
                endSelectionUpdate(_zShift);
                _zKbdNav = true;
                break;
            case KeyEvent.VK_RIGHT:
                beginSelectionIfNeeded(_zShift);
                // Mirror of Left. Example: [H, L, b] with caret 0 gives 1; chars[0] high, chars[1]
                // low, so the caret lands on 2. The bound check keeps get(newCharRight) inside the
                // paragraph.
                if (caretChar < document.getParagraph(caretLine).length()) {
                    int newCharRight = caretChar + 1;
                    if (newCharRight < document.getParagraph(caretLine).length()) {
                        Paragraph ppRight = document.getParagraph(caretLine);
                        if (Character.isHighSurrogate(ppRight.chars.get(newCharRight - 1).ch) &&
                            Character.isLowSurrogate(ppRight.chars.get(newCharRight).ch)) {
                            newCharRight++; // skip low surrogate
                        }
                    }
                    caretChar = newCharRight;
                } else if (caretLine < document.getParagraphCount() - 1) {
                    caretLine++;
                    caretChar = 0;
                    // If landed on a section break marker, keep moving right
                    skipSectionBreakMarkers(true);
                }
                endSelectionUpdate(_zShift);
                _zKbdNav = true;
                break;
            case KeyEvent.VK_UP:
                beginSelectionIfNeeded(_zShift);
                // Up and Down move by paragraph, not by visual line, and keep the offset clamped
                // to the new paragraph's length.
                if (caretLine > 0) {
                    caretLine--;
                    caretChar = Math.min(caretChar, document.getParagraph(caretLine).length());
                    // If landed on a section break marker, keep moving up
                    skipSectionBreakMarkers(false);
                }
                endSelectionUpdate(_zShift);
                _zKbdNav = true;
                break;
            case KeyEvent.VK_DOWN:
                beginSelectionIfNeeded(_zShift);
                if (caretLine < document.getParagraphCount() - 1) {
                    caretLine++;
                    caretChar = Math.min(caretChar, document.getParagraph(caretLine).length());
                    // If landed on a section break marker, keep moving down
                    skipSectionBreakMarkers(true);
                }
                endSelectionUpdate(_zShift);
                _zKbdNav = true;
                break;
            // Home and End go to the start or end of the paragraph, not of the visual line; with
            // Ctrl, to the document's ends.
            case KeyEvent.VK_HOME:
                beginSelectionIfNeeded(_zShift);
                if (_zCtrl) {
                    caretLine = 0;
                    caretChar = 0;
                } else {
                    caretChar = 0;
                }
                endSelectionUpdate(_zShift);
                _zKbdNav = true;
                break;
            case KeyEvent.VK_END:
                beginSelectionIfNeeded(_zShift);
                if (_zCtrl) {
                    caretLine = document.getParagraphCount() - 1;
                    caretChar = document.getParagraph(caretLine).length();
                } else {
                    caretChar = document.getParagraph(caretLine).length();
                }
                endSelectionUpdate(_zShift);
                _zKbdNav = true;
                break;
            case KeyEvent.VK_ENTER:
                lastTypingLine = -1;
                if (e.isControlDown()) {
                    performPageBreakAtCaret();
                } else {
                    int linesFrom, linesTo;
                    boolean hadSel = hasSelection();
                    if (hadSel) {
                        int[] range = normalizedSelection();
                        linesFrom = range[0];
                        linesTo = range[2];
                        // The snapshot is taken before deleteSelection() so undo restores the
                        // deleted text as well as the split.
                        pushUndoSnapshot(linesFrom, linesTo);
                        deleteSelection();
                    } else {
                        linesFrom = linesTo = caretLine;
                        pushUndoSnapshot(linesFrom, linesTo);
                    }
                    // Offset is taken after the selection is gone and before the split, i.e. where
                    // the paragraph break goes; notifyInsert counts the break as one unit.
                    int insOffset = toAbsoluteOffset(new int[]{caretLine, caretChar});
                    Paragraph orig = document.getParagraph(caretLine);
                    boolean wasHeading = orig.headingLevel > 0;
                    Paragraph tail = orig.splitAt(caretChar);
                    // Only the new paragraph loses bold and gets the default size; the typing
                    // style is reset so text typed next matches it.
                    if (wasHeading) {
                        // Pressing Enter in a heading creates a body text paragraph:
                        // turn off bold and restore the default font size in the tail.
                        tail.applyStyle(0, tail.length(), s -> 
                            s.withBold(false).withFontSize(TextStyle.defaultFontSize));
                        currentTypingStyle = TextStyle.defaultStyle();
                    }
                    // ─── List continuation: Enter on an empty list item ends the list;
                    //     otherwise the new paragraph continues the list. ───
                    if (orig.listType != Paragraph.ListType.NONE) {
                        // Both halves empty means the list item was empty: its bullet is removed
                        // and the new paragraph is still inserted, without list formatting.
                        if (orig.length() == 0 && tail.length() == 0) {
                            // Empty list item → end list (remove bullet)
                            orig.listType = Paragraph.ListType.NONE;
                            // Do NOT inherit into tail
                        } else {
                            // Normal case: inherit list formatting into the new paragraph
                            tail.listType = orig.listType;
                            tail.listLevel = orig.listLevel;
                        }
                    }
                    // ─── End list continuation ───
                    document.insertParagraph(caretLine + 1, tail);
                    // relayoutRange gets the old span (linesFrom..linesTo) and the new span, the
                    // split paragraph plus the one after it.
                    int newFromLine = caretLine; caretLine++; caretChar = 0;
                    int newToLine = caretLine;
                    notifyInsert(insOffset, 1);
                    clearSelection();
                    relayoutRange(linesFrom, linesTo, newFromLine, newToLine);
                }
                break;
            case KeyEvent.VK_ESCAPE:
                // Escape only drops an image selection; a text selection stays.
                if (selectedImageLine >= 0) { selectedImageLine = -1; }
                break;
            case KeyEvent.VK_BACK_SPACE:
                lastTypingLine = -1;
                if (hasSelection()) {
                    int[] range = normalizedSelection();
                    int linesFrom = range[0], linesTo = range[2];
                    pushUndoSnapshot(linesFrom, linesTo);
                    deleteSelection();
                    // caretLine/caretChar already set by deleteSelection()
                    clearSelection();
                    relayoutRange(linesFrom, linesTo, caretLine, caretLine);
                    refreshCrossReferencesAndRelayoutIfNeeded();
                } else {
                    int linesFrom, linesTo;
                    // Caret is inside the paragraph: the order of checks decides the unit removed.
                    // A cross-reference run is removed whole, then a surrogate pair, then a reph
                    // joiner with its preceding character, else one code unit. Example: caret 5
                    // with run bounds [2,5] deletes three units, leaves the caret at 2 and reports
                    // notifyDelete(off, off + 3).
                    if (caretChar > 0) {
                        Paragraph p = document.getParagraph(caretLine);
                        int delFrom = caretChar - 1;
                        int delTo = caretChar;
                        int[] bounds = crossReferenceRunBoundsAt(caretLine, caretChar - 1);
                        if (bounds != null) {
                            delFrom = bounds[0];
                            delTo = bounds[1];
                        } else if (caretChar >= 2
                                && Character.isLowSurrogate(p.chars.get(caretChar - 1).ch)
                                && Character.isHighSurrogate(p.chars.get(caretChar - 2).ch)) {
                            // Surrogate pair: delete both code units as one
                            delFrom = caretChar - 2;
                        } else if (initialRephGuard && rephJoinerBeforeCaret(p.chars, caretChar)) {
                            // Reph joiner before the caret: delete it together with the preceding character.
                            delFrom = caretChar - 2;
                        }
                        linesFrom = linesTo = caretLine;
                        pushUndoSnapshot(linesFrom, linesTo);
                        // The absolute offset is taken before p.delete() so it still names the
                        // first removed position.
                        int delOffset = toAbsoluteOffset(new int[]{caretLine, delFrom});
                        p.delete(delFrom, delTo);
                        caretChar = delFrom;
                        notifyDelete(delOffset, delOffset + (delTo - delFrom));
                    } else if (caretLine > 0 && document.getParagraph(caretLine).isStructuralMarker()) {
                        // Backspace on structural marker paragraph → defer to skipSectionBreakMarkers
                        caretLine--;
                        caretChar = document.getParagraph(caretLine).length();
                        skipSectionBreakMarkers(false);
                        clearSelection();
                        ensureCaretVisible();
                        fireCaretUpdate();
                        repaint();
                        // This break leaves only the switch: no undo snapshot or relayout happens,
                        // but ensureCaretVisible(), repaint() and fireCaretUpdate() after the
                        // switch still run.
                        break; // skip relayout/refresh
                    } else if (caretLine > 0 && document.getParagraph(caretLine).pageBreakBefore) {
                        // Backspace at position 0 of a pageBreakBefore paragraph →
                        // remove the page-break attribute instead of merging.
                        linesFrom = linesTo = caretLine;
                        pushUndoSnapshot(linesFrom, linesTo);
                        document.getParagraph(caretLine).pageBreakBefore = false;
                    } else if (caretLine > 0 && document.getParagraph(caretLine).isCaption()
                            && (document.getParagraph(caretLine - 1).isImage()
                                || document.getParagraph(caretLine - 1).isTable())) {
                        // Caption paragraph at position 0: only delete if empty.
                        if (document.getParagraph(caretLine).length() != 0) {
                            // Non-empty caption → leave it unchanged
                            clearSelection();
                            ensureCaretVisible();
                            fireCaretUpdate();
                            repaint();
                            break;
                        }
                        linesFrom = caretLine - 1;
                        linesTo = caretLine;
                        pushUndoSnapshot(linesFrom, linesTo);
                        int delOffset = toAbsoluteOffset(new int[]{caretLine, 0});
                        document.removeParagraph(caretLine);
                        caretLine--;
                        caretChar = 0;
                        notifyDelete(delOffset, delOffset + 1);
                    } else if (caretLine > 0 && document.getParagraph(caretLine).isTableNote()
                            && document.getParagraph(caretLine - 1).isTable()) {
                        if (document.getParagraph(caretLine).length() != 0) {
                            clearSelection();
                            ensureCaretVisible();
                            fireCaretUpdate();
                            repaint();
                            break;
                        }
                        linesFrom = caretLine - 1;
                        linesTo = caretLine;
                        pushUndoSnapshot(linesFrom, linesTo);
                        int delOffset = toAbsoluteOffset(new int[]{caretLine, 0});
                        document.removeParagraph(caretLine);
                        caretLine--;
                        caretChar = 0;
                        notifyDelete(delOffset, delOffset + 1);
                    } else if (caretLine > 0 && (document.getParagraph(caretLine - 1).isImage()
                            || document.getParagraph(caretLine - 1).isTable())) {
                        linesFrom = caretLine - 1;
                        linesTo = caretLine;
                        pushUndoSnapshot(linesFrom, linesTo);
                        int delOffset = toAbsoluteOffset(new int[]{caretLine - 1, 0});
                        document.removeParagraph(caretLine - 1);
                        caretLine--;
                        caretChar = 0;
                        notifyDelete(delOffset, delOffset + 1);
                    } else if (caretLine > 0 && document.getParagraph(caretLine - 1).isStructuralMarker()) {
                        // Paragraph before is section break → move caret back instead of merging
                        caretLine--;
                        caretChar = document.getParagraph(caretLine).length();
                        skipSectionBreakMarkers(false);
                        clearSelection();
                        ensureCaretVisible();
                        fireCaretUpdate();
                        repaint();
                        break; // skip relayout/refresh
                    } else if (caretLine > 0) {
                        linesFrom = caretLine - 1;
                        linesTo = caretLine;
                        pushUndoSnapshot(linesFrom, linesTo);
                        Paragraph prev = document.getParagraph(caretLine - 1);
                        int prevLen = prev.length();
                        int delOffset = toAbsoluteOffset(new int[]{caretLine - 1, prevLen});
                        prev.append(document.getParagraph(caretLine));
                        document.removeParagraph(caretLine);
                        caretLine--;
                        caretChar = prevLen;
                        notifyDelete(delOffset, delOffset + 1);
                    } else {
                        linesFrom = linesTo = caretLine;
                        pushUndoSnapshot(linesFrom, linesTo);
                    }
                    clearSelection();
                    relayoutRange(linesFrom, linesTo, caretLine, caretLine);
                    refreshCrossReferencesAndRelayoutIfNeeded();
                }
                break;
            case KeyEvent.VK_DELETE:
                lastTypingLine = -1;
                if (hasSelection()) {
                    int[] range = normalizedSelection();
                    int linesFrom = range[0], linesTo = range[2];
                    pushUndoSnapshot(linesFrom, linesTo);
                    deleteSelection();
                    clearSelection();
                    relayoutRange(linesFrom, linesTo, caretLine, caretLine);
                    refreshCrossReferencesAndRelayoutIfNeeded();
                } else {
                    int linesFrom, linesTo;
                    int newLine = caretLine;
                    Paragraph p = document.getParagraph(caretLine);
                    if (caretChar < p.length()) {
                        int delFrom = caretChar;
                        int delTo = caretChar + 1;
                        int[] bounds = crossReferenceRunBoundsAt(caretLine, caretChar);
                        if (bounds != null) {
                            delFrom = bounds[0];
                            delTo = bounds[1];
                        } else if (Character.isHighSurrogate(p.chars.get(caretChar).ch)
                                && caretChar + 1 < p.length()
                                && Character.isLowSurrogate(p.chars.get(caretChar + 1).ch)) {
                            // Surrogate pair: delete both code units as one
                            delTo = caretChar + 2;
                        }
                        linesFrom = linesTo = caretLine;
                        pushUndoSnapshot(linesFrom, linesTo);
                        int delOffset = toAbsoluteOffset(new int[]{caretLine, delFrom});
                        p.delete(delFrom, delTo);
                        caretChar = delFrom; // keep caret where it was
                        notifyDelete(delOffset, delOffset + (delTo - delFrom));
                    } else if (caretLine < document.getParagraphCount() - 1 && document.getParagraph(caretLine).isCaption()
                            && (document.getParagraph(caretLine + 1).isImage()
                                || document.getParagraph(caretLine + 1).isTable())) {
                        // Caption paragraph with caret at its end: only delete if empty
                        if (document.getParagraph(caretLine).length() != 0) {
                            clearSelection();
                            ensureCaretVisible();
                            fireCaretUpdate();
                            repaint();
                            break;
                        }
                        linesFrom = caretLine;
                        linesTo = caretLine + 1;
                        pushUndoSnapshot(linesFrom, linesTo);
                        int delOffset = toAbsoluteOffset(new int[]{caretLine, 0});
                        document.removeParagraph(caretLine);
                        // caretLine unchanged (points to table/image now)
                        notifyDelete(delOffset, delOffset + 1);
                    } else if (caretLine < document.getParagraphCount() - 1 && (document.getParagraph(caretLine + 1).isImage()
                            || document.getParagraph(caretLine + 1).isTable())) {
                        // Next paragraph is an image or table → remove it.
                        linesFrom = caretLine;
                        linesTo = caretLine + 1;
                        pushUndoSnapshot(linesFrom, linesTo);
                        int delOffset = toAbsoluteOffset(new int[]{caretLine, caretChar});
                        document.removeParagraph(caretLine + 1);
                        // caretLine unchanged
                        notifyDelete(delOffset, delOffset + 1);
                    } else if (caretLine < document.getParagraphCount() - 1 && document.getParagraph(caretLine + 1).isStructuralMarker()) {
                        // Next paragraph is section break → move caret forward instead of merging
                        caretLine++;
                        caretChar = 0;
                        skipSectionBreakMarkers(true);
                        clearSelection();
                        ensureCaretVisible();
                        fireCaretUpdate();
                        repaint();
                        break; // skip relayout/refresh
                    } else if (caretLine < document.getParagraphCount() - 1 && document.getParagraph(caretLine + 1).pageBreakBefore) {
                        int nextLine = caretLine + 1;
                        linesFrom = linesTo = nextLine;
                        newLine = nextLine;
                        pushUndoSnapshot(caretLine + 1, caretLine + 1);
                        document.getParagraph(caretLine + 1).pageBreakBefore = false;
                    } else if (caretLine < document.getParagraphCount() - 1) {
                        linesFrom = caretLine;
                        linesTo = caretLine + 1;
                        pushUndoSnapshot(linesFrom, linesTo);
                        int delOffset = toAbsoluteOffset(new int[]{caretLine, caretChar});
                        p.append(document.getParagraph(caretLine + 1));
                        document.removeParagraph(caretLine + 1);
                        notifyDelete(delOffset, delOffset + 1);
                    } else {
                        linesFrom = linesTo = caretLine;
                        pushUndoSnapshot(linesFrom, linesTo);
                    }
                    clearSelection();
                    relayoutRange(linesFrom, linesTo, newLine, newLine);
                    refreshCrossReferencesAndRelayoutIfNeeded();
                }
                break;
            // ---- Page Up / Page Down ----
            case KeyEvent.VK_PAGE_DOWN:
            // The caret is located in unscaled page coordinates, moved by one viewport height
            // converted to content units, then hit-tested in scaled coordinates. Example: a 600 px
            // viewport at zoom 1.5 is 400 content units, so target y = caret y ± 400, hit-tested
            // at (y ± 400) * 1.5. With no visual line for the caret nothing moves.
            case KeyEvent.VK_PAGE_UP: {
                VisualLine vl = findVisualLineForCaret();
                if (vl != null) {
                    beginSelectionIfNeeded(_zShift);
                    // Compute caret's position in logical coordinates.
                    int caretPageY = pageYFor(vl.pageIndex)
                            + PADDING_TOP + HEADER_HEIGHT + vl.yOnPage + vl.ascent;
                    int caretX = pageXFor(vl.pageIndex)
                            + PADDING_LEFT
                            + headingTextExtraOffset(document.getParagraph(vl.realLineIndex), vl)
                            + listIndent(document.getParagraph(vl.realLineIndex))
                            + captionTextExtraOffset(document.getParagraph(vl.realLineIndex), vl)
                            + lineStartXOffset(vl);
                    // Convert to scaled coords for getCaretPositionFromMouse().
                    double scaledCaretX = (caretX + caretXInLine(vl, caretChar)) * zoomFactor
                            + centeringOffsetX();
                    // Target y = current y ± one viewport height.
                    Rectangle _pgvis = getVisibleRect();
                    // Math.max keeps the step at least one unit when the visible rectangle has
                    // zero height.
                    int _pgViewport = Math.max(1, _pgvis.height);
                    int _pgViewportContent = (int) Math.round(_pgViewport / zoomFactor);
                    int _pgSign = (e.getKeyCode() == KeyEvent.VK_PAGE_DOWN) ? +1 : -1;
                    int _pgDeltaY = _pgSign * _pgViewportContent;
                    int targetY = caretPageY + _pgDeltaY;
                    int targetScaledX = (int) Math.round(scaledCaretX);
                    int targetScaledY = (int) Math.round(targetY * zoomFactor);
                    int[] targetPos = getCaretPositionFromMouse(targetScaledX, targetScaledY);

                    // skip marker line when landing on one for PageUp/Down
                    targetPos = skipMarkerForClick(targetPos, _pgSign > 0);

                    caretLine = targetPos[0];
                    caretChar = targetPos[1];
                    endSelectionUpdate(_zShift);
                }
                _zKbdNav = true;
                break;
            }
            default:
                break;
        }
        // Only navigation refreshes the typing style from the text at the new caret; editing keys
        // keep the current one.
        if (_zKbdNav) { refreshTypingStyle(); }
        ensureCaretVisible();
        repaint();
        fireCaretUpdate();
    }

    /**
     * Selection handling before a navigation keypress.
     * <p>With Shift held and no active selection, anchors the selection at the
     * current caret position; without Shift, clears the selection.</p>
     */
    private void beginSelectionIfNeeded(boolean shift) {
        if (shift) {
            if (!selecting) { selStartLine = caretLine; selStartChar = caretChar; }
        } else {
            clearSelection();
        }
    }

    /** Update the selection endpoint to the current caret position (after caret move). */
    private void endSelectionUpdate(boolean shift) {
        if (shift) { selEndLine = caretLine; selEndChar = caretChar; selecting = true; }
    }


}
