package gui;
import java.awt.event.InputMethodEvent;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.im.InputMethodRequests;
import java.awt.print.Printable;
import java.text.AttributedCharacterIterator;
import java.text.CharacterIterator;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JPanel;
import javax.swing.Scrollable;

public class KavanaTextPane extends JPanel
        implements KeyListener, InputMethodListener, MouseListener, MouseMotionListener, MouseWheelListener, Printable, Scrollable {

    // ─── Header / Footer ─────────────────────────────────────────────────
    private String headerText = "";
    private String footerText = "";

    // ─── Document and caret ──────────────────────────────────────────────
    RichDocument document = new RichDocument();
    int caretLine = 0;
    int caretChar = 0;
    TextStyle currentTypingStyle = TextStyle.defaultStyle();

    private boolean editingHeader = false;
    private boolean editingFooter = false;
    private int hfCaretPos = 0;
    private int hfSelAnchor = -1;      // <0 = no selection

    // Footnote body editing
    private long editingFootnoteId = -1;
    private int footnoteCaretPos = 0;
    private int footnoteSelAnchor = -1;     // <0 = no selection

    // ─── Table cell editing ───────────────────────────────────────────────
    private int tableEditLine = -1;   // line index of the table paragraph being edited
    private int tableEditRow = -1;     // current row in that table
    private int tableEditCol = -1;     // current column in that table
    private int cellParaIndex = 0;     // current paragraph index inside the cell
    private int cellChar = 0;     // caret position within the current cell paragraph

    // Cell sub-selection — paragraph-based anchor
    private int cellSelAnchorParaIndex = -1;   // −1 = no selection
    private int cellSelAnchorChar = -1;

    // Block (rectangular) cell selection
    // blockSelAnchorRow/Col is the fixed anchor cell; tableEditRow/Col is the moving end
    private int blockSelAnchorRow = -1;   // −1 = no block selection
    private int blockSelAnchorCol = -1;

    private boolean changed = false;
    // ─── Typing-burst undo grouping ───────────────────────────────────────
    private long lastTypingEditTime = 0;    // ms of last single-char typing edit
    int lastTypingLine = -1;           // caret line after last typing edit (package-accessible)
    private int lastTypingChar = -1;         // caret char after last typing edit
    // ─── IME composing text ───────────────────────────────
    private int imeComposingLine   = -1;
    private int imeComposingStart  = -1;
    private int imeComposingLength = 0;

    // ─── Initial Repha (reph) join guard ──────────────────────────────────
    // When on, a zero-width joiner (U+200D) is inserted automatically after a
    // word-initial Kannada or Odia repha (ra + virama + consonant). When off,
    // no zero-width joiner is inserted automatically.
    private boolean initialRephGuard = false;

    @Override
    public void keyTyped(KeyEvent e) {
        char c = e.getKeyChar();
        // Ctrl without Alt is a shortcut and types nothing; Ctrl+Alt is let through because AltGr
        // combinations arrive that way on some platforms.
        if (e.isControlDown() && !e.isAltDown()) return;
        // Control chars such as backspace, enter and tab never insert text here.
        if (Character.isISOControl(c)) return;
        if (isEditingCell()) {
            handleCellCharTyped(c);
            return;
        }
        if (editingHeader || editingFooter) {
            insertHeaderFooterChar(c);
            return;
        }
        if (editingFootnoteId >= 0) {
            insertFootnoteChar(c);
            return;
        }
        insertTypedChar(c);
    }

    /** Inserts a character into the header or footer text, replacing any selection. */
    private void insertHeaderFooterChar(char c) {
        String text = editingHeader ? headerText : footerText;
        int start, end;
        if (hfSelAnchor >= 0 && hfSelAnchor != hfCaretPos) {
            start = Math.min(hfSelAnchor, hfCaretPos);
            end = Math.max(hfSelAnchor, hfCaretPos);
        } else {
            start = end = hfCaretPos;
        }
        // Example: text "abcd" with anchor 3 and caret 1 gives "a" + c + "d" and caret 2.
        hfSetText(text.substring(0, start) + c + text.substring(end));
        hfCaretPos = start + 1;
        repaint();
    }

    /** Inserts a character into the footnote body being edited; line breaks are ignored. */
    private void insertFootnoteChar(char c) {
        // Needed even though keyTyped drops control chars: committed IME text reaches this method
        // without that filter.
        if (c == '\n' || c == '\r') return;
        List<StyledChar> body = document.footnoteBodies.get(editingFootnoteId);
        // The footnote no longer exists, so footnote editing ends.
        if (body == null) {
            editingFootnoteId = -1;
            return;
        }
        if (footnoteSelAnchor >= 0 && footnoteSelAnchor != footnoteCaretPos) {
            footnoteDeleteSelection();
        }
        // Footnote bodies are two points smaller than the default, at least 6
        TextStyle bodyStyle = TextStyle.defaultStyle().withFontSize(Math.max(6, TextStyle.defaultFontSize - 2));
        int pos = Math.max(0, Math.min(footnoteCaretPos, body.size()));
        body.add(pos, new StyledChar(c, bodyStyle));
        footnoteCaretPos = pos + 1;
        setChanged(true);
        relayout();
        repaint();
    }

    private void footnoteDeleteSelection() {
        List<StyledChar> body = document.footnoteBodies.get(editingFootnoteId);
        if (body == null || footnoteSelAnchor < 0) return;
        int start = Math.max(0, Math.min(footnoteSelAnchor, footnoteCaretPos));
        int end = Math.min(body.size(), Math.max(footnoteSelAnchor, footnoteCaretPos));
        if (end > start) {
            body.subList(start, end).clear();
            setChanged(true);
        }
        // The caret moves to the selection start and the anchor clears even when the clamped range
        // is empty.
        footnoteCaretPos = start;
        footnoteSelAnchor = -1;
    }

    public boolean isInitialRephGuard() {
        return initialRephGuard;
    }

    public void setInitialRephGuard(boolean on) {
        this.initialRephGuard = on;
    }

    private static boolean isKannadaConsonantChar(char c) {
        return (c >= 0x0C95 && c <= 0x0CB9) || c == 0x0CDE;
    }

    private static boolean isOdiaConsonantChar(char c) {
        return (c >= 0x0B15 && c <= 0x0B39) || c == 0x0B5C || c == 0x0B5D || c == 0x0B5F || c == 0x0B71;
    }

    /**
     * True if the three chars form an initial repha:
     * ra + virama + consonant, in Kannada or in Odia.
     */
    private static boolean isInitialRephTriple(char c0, char c1, char c2) {
        if (c0 == 0x0CB0)
            return c1 == 0x0CCD && isKannadaConsonantChar(c2);
        if (c0 == 0x0B30)
            return c1 == 0x0B4D && isOdiaConsonantChar(c2);
        return false;
    }

    /** Word chars: joiners, letters, digits and marks. */
    private static boolean isKannadaWordChar(char c) {
        // Joiners count as word chars so an inserted or existing joiner never splits a word. The
        // same test is used for Odia text.
        if (c == 0x200D || c == 0x200C) return true;
        if (Character.isLetterOrDigit(c)) return true;
        int t = Character.getType(c);
        return t == Character.NON_SPACING_MARK || t == Character.COMBINING_SPACING_MARK
                || t == Character.ENCLOSING_MARK;
    }

    /** Start of the word segment ending at pos. */
    private static int kannadaWordStart(List<StyledChar> chars, int pos) {
        int ws = Math.max(0, Math.min(pos, chars.size()));
        while (ws > 0 && isKannadaWordChar(chars.get(ws - 1).ch)) ws--;
        return ws;
    }

    /** Index where a joiner must be inserted after an initial repha starting at ws, or -1. */
    private static int rephJoinerInsertIndex(List<StyledChar> chars, int ws) {
        // Needs at least three chars from ws. If the joiner is already there, the char at ws + 2
        // is the joiner rather than a consonant, so the triple fails and a second joiner is never
        // added.
        if (ws + 2 >= chars.size()) return -1;
        return isInitialRephTriple(chars.get(ws).ch, chars.get(ws + 1).ch, chars.get(ws + 2).ch)
                ? ws + 2 : -1;
    }

    /** Index of an existing joiner right after an initial repha starting at ws, or -1. */
    private static int rephJoinerRemoveIndex(List<StyledChar> chars, int ws) {
        // Needs at least four chars from ws: ra, virama, joiner and consonant.
        if (ws + 3 >= chars.size()) return -1;
        if (chars.get(ws + 2).ch != 0x200D) return -1;
        return isInitialRephTriple(chars.get(ws).ch, chars.get(ws + 1).ch, chars.get(ws + 3).ch)
                ? ws + 2 : -1;
    }

    /**
     * True when the four chars before the caret are a repha with its joiner
     * followed by a consonant, and that repha starts a word.
     */
    private static boolean rephJoinerBeforeCaret(List<StyledChar> chars, int caret) {
        // The four chars before the caret must be ra, virama, joiner, consonant. The ra must open
        // the paragraph or follow a non-word char.
        if (caret < 4 || caret > chars.size()) return false;
        if (chars.get(caret - 2).ch != 0x200D) return false;
        if (!isInitialRephTriple(chars.get(caret - 4).ch, chars.get(caret - 3).ch, chars.get(caret - 1).ch)) return false;
        return caret - 4 == 0 || !isKannadaWordChar(chars.get(caret - 5).ch);
    }

    @FunctionalInterface
    private interface JoinerChange {
        void changed(int idx, boolean inserted);
    }

    /**
     * Adds or removes the joiner after the initial repha of every word
     * overlapping [from, to] in the paragraph. Returns the count of changes.
     * When dry, nothing is changed and only the count is returned; otherwise
     * cb is told each insert/remove so callers can fix offsets/caret.
     */
    private static int changeRephJoiners(Paragraph p, int from, int to,
                                         boolean add, boolean dry, JoinerChange cb) {
        List<StyledChar> chars = p.chars;
        int count = 0;
        int end = to;
        // Scanning starts at the start of the word containing from, so a word that begins before
        // the range is still checked. Only a word's first three chars are tested, so each word
        // gets at most one change.
        int pos = kannadaWordStart(chars, from);
        // pos <= end includes a word that starts exactly at to. This is how a caret-only range
        // (from == to) reaches the word under the caret.
        while (pos < chars.size() && pos <= end) {
            if (!isKannadaWordChar(chars.get(pos).ch)) { pos++; continue; }
            int ws = pos;
            int we = pos;
            while (we < chars.size() && isKannadaWordChar(chars.get(we).ch)) we++;
            int idx = add ? rephJoinerInsertIndex(chars, ws) : rephJoinerRemoveIndex(chars, ws);
            if (idx >= 0) {
                count++;
                if (!dry) {
                    if (add) {
                        // The joiner takes the style of the consonant it now precedes. end and we
                        // shift with the edit so the scan still stops on the same character and
                        // resumes after the same word.
                        chars.add(idx, new StyledChar('\u200D', chars.get(idx).style));
                        end++;
                        we++;
                    } else {
                        chars.remove(idx);
                        end--;
                        we--;
                    }
                    if (cb != null) cb.changed(idx, add);
                }
            }
            pos = we;
        }
        return count;
    }

    /** Characters that can form an initial repha and so trigger the guard. */
    private static boolean isRephGuardTrigger(char c) {
        return c == 0x0CB0 || c == 0x0CCD || isKannadaConsonantChar(c)
                || c == 0x0B30 || c == 0x0B4D || isOdiaConsonantChar(c);
    }

    /** Live guard during typing: when a repha-sequence character is typed,
     *  adds the joiner to the word at the caret if it starts with an initial
     *  repha, and shifts the caret accordingly. */
    private void guardRephAfterTypedChar(Paragraph p, int line, char typed) {
        if (!initialRephGuard || !isRephGuardTrigger(typed)) return;
        // caretChar - 1 is the char just typed; only the word containing it is scanned.
        changeRephJoiners(p, caretChar - 1, caretChar, true, false, (idx, inserted) -> {
            notifyInsert(toAbsoluteOffset(new int[]{line, idx}), 1);
            if (caretChar >= idx) caretChar++;
        });
    }

    /** Guard after an insert into document lines: adds the joiner to every
     * initial-repha word from (startLine, startChar) up to the caret. */
    private void guardRephAfterInsert(int startLine, int startChar) {
        if (!initialRephGuard) return;
        for (int line = startLine; line <= caretLine && line < document.getParagraphCount(); line++) {
            Paragraph p = document.getParagraph(line);
            if (p.isImage() || p.isTable() || p.isStructuralMarker()) continue;
            final int ln = line;
            int from = (line == startLine) ? startChar : 0;
            int to = (line == caretLine) ? caretChar : p.length();
            changeRephJoiners(p, from, to, true, false, (idx, inserted) -> {
                notifyInsert(toAbsoluteOffset(new int[]{ln, idx}), 1);
                // Only the caret line's caret can move; joiners on earlier lines do not change
                // caretChar.
                if (ln == caretLine && caretChar >= idx) caretChar++;
            });
        }
    }

    /**
     * Adds the joiner after initial rephas, either in the whole document
     * (every paragraph and table cell) or in the selection / word at the caret.
     * Returns the number of joiners added.
     */
    public int addJoinerAfterInitialRepha(boolean wholeDocument) {
        return changeInitialRephaJoiners(true, wholeDocument);
    }

    public int removeJoinerAfterInitialRepha(boolean wholeDocument) {
        return changeInitialRephaJoiners(false, wholeDocument);
    }

    private int changeInitialRephaJoiners(boolean add, boolean wholeDocument) {
        // Joiners are never changed while a header, footer or footnote is being edited; the result
        // is 0.
        if (editingHeader || editingFooter || editingFootnoteId >= 0) return 0;
        List<RephTarget> targets = new ArrayList<>();
        if (wholeDocument) {
            for (int i = 0; i < document.getParagraphCount(); i++) {
                Paragraph p = document.getParagraph(i);
                if (p.isImage() || p.isStructuralMarker()) continue;
                if (p.isTable()) {
                    for (TableRow row : p.table.rows)
                        for (TableCell cell : row.cells)
                            for (Paragraph cp : cell.paragraphs)
                                targets.add(new RephTarget(cp, i, 0, cp.length(), true));
                } else {
                    targets.add(new RephTarget(p, i, 0, p.length(), false));
                }
            }
        } else if (isEditingCell()) {
            TableCell cell = activeCell();
            if (hasCellSelection()) {
                int[] n = normalizedCellSelection();
                for (int pi = n[0]; pi <= n[2]; pi++) {
                    Paragraph cp = cell.paragraphs.get(pi);
                    targets.add(new RephTarget(cp, tableEditLine, pi == n[0] ? n[1] : 0,
                            pi == n[2] ? n[3] : cp.length(), true));
                }
            } else {
                // With only a caret, the word at the caret in the current cell paragraph is the
                // target.
                targets.add(new RephTarget(cell.paragraphs.get(cellParaIndex), tableEditLine,
                        cellChar, cellChar, true));
            }
        } else if (hasSelection()) {
            int[] n = normalizedSelection();
            for (int li = n[0]; li <= n[2]; li++) {
                Paragraph p = document.getParagraph(li);
                if (p.isImage() || p.isTable() || p.isStructuralMarker()) continue;
                targets.add(new RephTarget(p, li,
                        li == n[0] ? n[1] : 0, li == n[2] ? n[3] : p.length(), false));
            }
        } else {
            Paragraph p = document.getParagraph(caretLine);
            if (p.isImage() || p.isTable() || p.isStructuralMarker()) return 0;
            targets.add(new RephTarget(p, caretLine, caretChar, caretChar, false));
        }
        if (targets.isEmpty()) return 0;
        // A dry run over the same targets comes first, so no undo snapshot is pushed and nothing
        // is relaid out when there is nothing to change. The real pass must use identical ranges
        // to match this count.
        int expected = 0;
        for (RephTarget t : targets)
            expected += changeRephJoiners(t.p, t.from, t.to, add, true, null);
        if (expected == 0) return 0;
        // The undo snapshot spans the first to the last line touched by any target.
        int firstLine = Integer.MAX_VALUE;
        int lastLine = -1;
        for (RephTarget t : targets) {
            firstLine = Math.min(firstLine, t.line);
            lastLine = Math.max(lastLine, t.line);
        }
        pushUndoSnapshot(firstLine, lastLine);
        // This breaks any typing burst, so the next typed char starts its own undo step instead of
        // merging with this change.
        lastTypingLine = -1;
        int changed = 0;
        for (RephTarget t : targets) {
            final RephTarget tt = t;
            // Caret shifts differ by direction: an inserted joiner at idx pushes a caret sitting
            // at idx to the right, while a removed one only moves a caret that was strictly after
            // it. Example: removal at idx 2 moves caret 3 to 2 and leaves caret 2 alone. This
            // local count shadows the field changed.
            changed += changeRephJoiners(t.p, t.from, t.to, add, false, (idx, inserted) -> {
                int delta = inserted ? 1 : -1;
                // Cell text gets no insert or delete notifications; only the caret of the active
                // cell paragraph is adjusted.
                if (tt.inCell) {
                    if (isEditingCell() && tt.p == activeCell().paragraphs.get(cellParaIndex)
                            && (inserted ? cellChar >= idx : cellChar > idx)) {
                        cellChar += delta;
                    }
                } else {
                    notifyInsertOrDelete(tt.line, idx, inserted);
                    if (tt.line == caretLine && (inserted ? caretChar >= idx : caretChar > idx))
                        caretChar += delta;
                }
            });
        }
        if (isEditingCell()) {
            // Collapses the cell selection onto the caret, since the selected ranges may have
            // shifted.
            cellSelAnchorParaIndex = cellParaIndex;
            cellSelAnchorChar = cellChar;
        } else {
            clearSelection();
        }
        relayout();
        refreshCrossReferencesAndRelayoutIfNeeded();
        ensureCaretVisible();
        repaint();
        fireCaretUpdate();
        return changed;
    }

    /** One paragraph range to scan, with its document line and whether
     * the paragraph lies inside a table cell. */
    private static final class RephTarget {
        final Paragraph p;
        final int line;
        final int from;
        final int to;
        final boolean inCell;

        RephTarget(Paragraph p, int line, int from, int to, boolean inCell) {
            this.p = p;
            this.line = line;
            this.from = from;
            this.to = to;
            this.inCell = inCell;
        }
    }


    private void notifyInsertOrDelete(int line, int idx, boolean inserted) {
        int abs = toAbsoluteOffset(new int[]{line, idx});
        // For a removal the offset is taken after the char is gone, which is where it stood.
        if (inserted) notifyInsert(abs, 1);
        else notifyDelete(abs, abs + 1);
    }

    /**
     * Inserts a typed character at the caret, replacing any selection.
     * Consecutive typing at the same place is grouped into one undo step.
     */
    private void insertTypedChar(char c) {
        if (!hasSelection() && (document.getParagraph(caretLine).isImage() || document.getParagraph(caretLine).isTable()
                || document.getParagraph(caretLine).isStructuralMarker())) return;
        long now = System.currentTimeMillis();
        int oldFromLine, oldToLine;
        if (hasSelection()) {
            int[] n = normalizedSelection();
            oldFromLine = n[0];
            oldToLine = n[2];
            pushUndoSnapshot(oldFromLine, oldToLine);      // group selection replacement
            deleteSelection();
        } else {
            oldFromLine = oldToLine = caretLine;
            // Typing continues one undo step only within 700 ms and at the exact caret position
            // left by the previous typed char. Example: a second key 650 ms later at that position
            // merges; 750 ms later starts a new step.
            boolean continuingBurst = (now - lastTypingEditTime <= 700)
                    && caretLine == lastTypingLine && caretChar == lastTypingChar;
            if (!continuingBurst) {
                pushUndoSnapshot(oldFromLine, oldToLine);          // start a new typing burst
            }
        }
        // The offset is taken before the insert, so it is where the new char lands.
        int insOffset = toAbsoluteOffset(new int[]{caretLine, caretChar});
        Paragraph typingParagraph = document.getParagraph(caretLine);
        // Checked again because deleting a selection can leave the caret on an image, table or
        // marker paragraph. Without a selection such paragraphs are rejected up front.
        if (!typingParagraph.isImage() && !typingParagraph.isTable() && !typingParagraph.isStructuralMarker()) {
            typingParagraph.insert(caretChar, c, currentTypingStyle);
            caretChar++;
            notifyInsert(insOffset, 1);
            // The guard runs after the typed char is reported, so a joiner's notification comes
            // second. The caret it shifts is then recorded as lastTypingChar, which keeps the
            // burst going.
            guardRephAfterTypedChar(typingParagraph, caretLine, c);
            lastTypingEditTime = now;
            lastTypingLine = caretLine;
            lastTypingChar = caretChar;
            relayoutRange(oldFromLine, oldToLine, caretLine, caretLine);
            ensureCaretVisible();
            repaint();
            fireCaretUpdate();
        }
    }

    @Override
    public void keyReleased(KeyEvent e) {
    }

    // ─── InputMethodListener ──────────────────────────────────────────────

    /**
     * Handles text from the input method. The committed part is inserted
     * immediately; in the document body an in-progress composition is shown
     * as an underlined preview that the next IME event replaces in full.
     */
    @Override
    public void inputMethodTextChanged(InputMethodEvent event) {
        AttributedCharacterIterator text = event.getText();
        int committedCount = event.getCommittedCharacterCount();
        // Every IME event fully replaces the previous preview. Removing it first also puts the
        // caret back where the preview began, so committed text lands there.
        removeComposingRunIfAny();        // always clear any previous preview first
        if (text == null) {
            // No text: only the previous preview is removed.
            event.consume();
            repaint();
            return;
        }
        StringBuilder full = new StringBuilder();
        for (char c = text.first(); c != CharacterIterator.DONE; c = text.next()) {
            full.append(c);
        }
        // Clamped so a committed count beyond the text length takes all of it as committed.
        int splitAt = Math.max(0, Math.min(committedCount, full.length()));
        String committedPart = full.substring(0, splitAt);
        String composingPart = full.substring(splitAt);
        if (isEditingCell()) {
            for (int i = 0; i < committedPart.length(); i++) handleCellCharTyped(committedPart.charAt(i));
        } else if (editingHeader || editingFooter) {
            for (int i = 0; i < committedPart.length(); i++) insertHeaderFooterChar(committedPart.charAt(i));
        } else if (editingFootnoteId >= 0) {
            for (int i = 0; i < committedPart.length(); i++) insertFootnoteChar(committedPart.charAt(i));
        } else {
            // Each committed char goes through normal typing, so burst undo grouping and the repha
            // guard apply.
            for (int i = 0; i < committedPart.length(); i++) insertTypedChar(committedPart.charAt(i));
            // A composing preview is shown only in the document body; in cells, header, footer and
            // footnotes only committed text appears.
            if (!composingPart.isEmpty()) insertComposingPreview(composingPart);
        }
        event.consume();
    }

    @Override
    public void caretPositionChanged(InputMethodEvent event) {
        // Consumed without moving the document caret.
        event.consume();
    }

    /**
     * Deletes any previously shown (uncommitted) composition text from its line
     * so a fresh preview can be drawn in its place.
     */
    private void removeComposingRunIfAny() {
        // A length of 0 means no preview exists.
        if (imeComposingLength <= 0) {
            imeComposingLine = -1;
            imeComposingStart = -1;
            return;
        }
        if (imeComposingLine >= 0 && imeComposingLine < document.getParagraphCount()) {
            Paragraph p = document.getParagraph(imeComposingLine);
            int end = Math.min(p.length(), imeComposingStart + imeComposingLength);
            int start = Math.min(p.length(), Math.max(0, imeComposingStart));
            if (start < end) {
                // The preview is removed without an undo snapshot or change notification, just as
                // it was inserted, so it never counts as an edit.
                p.delete(start, end);
                // The caret is reset only when it is on the preview's line.
                if (caretLine == imeComposingLine) caretChar = start;
                relayoutRange(imeComposingLine, imeComposingLine, imeComposingLine, imeComposingLine);
            }
        }
        imeComposingLine = -1;
        imeComposingStart = -1;
        imeComposingLength = 0;
    }


    /**
     * Inserts an in-progress (uncommitted) composition as underlined text at
     * the caret and remembers its position so it can be removed again.
     */
    private void insertComposingPreview(String composing) {
        if (document.getParagraph(caretLine).isImage() || document.getParagraph(caretLine).isTable() || document.getParagraph(caretLine).isStructuralMarker())
            return;
        Paragraph p = document.getParagraph(caretLine);
        TextStyle composingStyle = currentTypingStyle.withUnderline(true);
        imeComposingLine = caretLine;
        // The start is recorded before the insert so removal deletes exactly the composed chars.
        imeComposingStart = caretChar;
        p.insert(caretChar, composing, composingStyle);
        caretChar += composing.length();
        imeComposingLength = composing.length();
        relayoutRange(caretLine, caretLine, caretLine, caretLine);
        ensureCaretVisible();
        repaint();
        fireCaretUpdate();
    }

    @Override
    public InputMethodRequests getInputMethodRequests() {
        return inputMethodRequestsImpl;
    }

    // ─── Table cell helpers ───────────────────────────────────────────────

    private boolean isEditingCell() {
        return tableEditLine >= 0;
    }

    private TableCell activeCell() {
        // Valid only while a cell is being edited with row and column inside the table.
        return document.getParagraph(tableEditLine).table.rows.get(tableEditRow).cells.get(tableEditCol);
    }

    /**
     * Resets every cell caret, cell selection and block selection field together so no stale
     * anchor survives.
     */
    private void exitCellEditMode() {
        tableEditLine = -1;
        tableEditRow = -1;
        tableEditCol = -1;
        cellParaIndex = 0;
        cellChar = 0;
        cellSelAnchorParaIndex = -1;
        cellSelAnchorChar = -1;
        blockSelAnchorRow = -1;
        blockSelAnchorCol = -1;
    }

    private boolean hasBlockCellSelection() {
        // An anchor on the current cell counts as no block selection.
        return isEditingCell() && blockSelAnchorRow >= 0
                && (blockSelAnchorRow != tableEditRow || blockSelAnchorCol != tableEditCol);
    }

    /**
     * Returns [minRow, minCol, maxRow, maxCol] of the block cell selection rectangle.
     */
    private int[] normalizedBlockCellSelection() {
        // Example: anchor (3,1) and current cell (1,4) give [1, 1, 3, 4].
        int minRow = Math.min(blockSelAnchorRow, tableEditRow), maxRow = Math.max(blockSelAnchorRow, tableEditRow);
        int minCol = Math.min(blockSelAnchorCol, tableEditCol), maxCol = Math.max(blockSelAnchorCol, tableEditCol);
        return new int[]{minRow, minCol, maxRow, maxCol};
    }

    private String getSelectedBlockCellText() {
        int[] n = normalizedBlockCellSelection();
        int minRow = n[0], minCol = n[1], maxRow = n[2], maxCol = n[3];
        TableData table = document.getParagraph(tableEditLine).table;
        StringBuilder sb = new StringBuilder();
        for (int r = minRow; r <= maxRow; r++) {
            // Rows are separated by newlines and columns by tabs. A row with fewer cells still
            // gets its tabs, with empty fields. Example: a 2×2 block gives "a\tb\nc\td".
            if (r > minRow) sb.append('\n');
            for (int c = minCol; c <= maxCol; c++) {
                if (c > minCol) sb.append('\t');
                if (c < table.rows.get(r).cells.size())
                    sb.append(table.rows.get(r).cells.get(c).getPlainText());
            }
        }
        return sb.toString();
    }

    /**
     * A single table row: an ordered list of cells.
     */
    public static final class TableRow {
        List<TableCell> cells = new ArrayList<>();

        TableRow() {
        }

        TableRow(int columnCount) {
            for (int c = 0; c < columnCount; c++) cells.add(new TableCell());
        }

        TableRow copy() {
            TableRow r = new TableRow();
            for (TableCell c : cells) r.cells.add(c.copy());
            return r;
        }

        TableRow copyForPaste() {
            TableRow r = new TableRow();
            for (TableCell c : cells) r.cells.add(c.copyForPaste());
            return r;
        }
    }

    /**
     * A single character together with its style, cross-reference target and comment.
     */
    static final class StyledChar {
        char ch;
        TextStyle style;
        /**
         * Null when the char has no cross-reference target or comment.
         */
        Long crossRefTargetId;
        Long commentId;

        StyledChar(char ch, TextStyle style) {
            this.ch = ch;
            this.style = style;
        }
    }
}
