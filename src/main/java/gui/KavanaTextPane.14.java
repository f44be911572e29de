package gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.font.TextLayout;
import java.awt.print.Printable;
import java.io.File;
import java.io.IOException;
import java.text.AttributedString;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class KavanaTextPane extends JPanel implements KeyListener, InputMethodListener,
        MouseListener, MouseMotionListener, MouseWheelListener, Printable, Scrollable {


    /** True when the document contains characters linked to a cross-reference
     *  target; {@link #drawCrossReferenceMarks} does nothing otherwise. */
    private boolean hasCrossReferences = false;

    /**
     * Target ids whose cross-references are drawn with the broken zigzag underline.
     */
    private final java.util.Set<Long> brokenXrefTargets =
            new java.util.HashSet<>();

    /**
     * -1 means nothing is hovered. Otherwise hoverXrefStart and hoverXrefEnd give an end-exclusive
     * character range on that line.
     */
    private int hoverXrefLine = -1;
    private int hoverXrefStart;
    private int hoverXrefEnd;

     RichDocument document = new RichDocument();
     int caretLine = 0;
     int caretChar = 0;

    /** Selection anchor (where selection started). -1 = no selection. */
     int selStartLine = -1;
     /**
      * The anchor isn't normalized and can come after selEnd. Use normalizedSelection() for
      * ordered bounds.
      */
     int selStartChar = -1;
    /** Selection end (== caret while selecting/extending). */
     int selEndLine = -1;
     int selEndChar = -1;
     boolean selecting = false;

    /** -1 = no line recorded yet. */
     int lastTypingLine = -1;

    private final List<UndoStateListener> undoStateListeners = new ArrayList<>();

    /**
     * Puts back the paragraphs, footnotes, comment threads and extension state saved in a
     * snapshot. The document must be restored before the caret is clamped, because the caret's
     * bounds come from the restored paragraphs.
     */
    private void restoreSnapshot(EditSnapshot snap, int oldToLineInclusive) {
        List<Paragraph> paragraphs = document.getParagraphs();
        // Replace the edited region with the saved paragraphs.
        paragraphs.subList(snap.fromLine, oldToLineInclusive + 1).clear();
        paragraphs.addAll(snap.fromLine, snap.savedParagraphs);
        document.footnoteBodies.clear();
        document.footnoteBodies.putAll(snap.savedFootnoteBodies);
        document.comments.clear();
        document.comments.putAll(snap.savedComments);
        restoreExtensionStates(snap.extensionStates);

        int lastLine = document.getParagraphCount() - 1;
        // caretLine is clamped first because the caretChar bound below is read from that line's
        // restored length.
        caretLine = Math.max(0, Math.min(snap.caretLine, lastLine));
        caretChar = Math.max(0, Math.min(snap.caretChar, document.getParagraph(caretLine).length()));

        clearSelection();
        invalidateTrackedPositions();
        setChanged(true);
        // Forces the next keystroke to be treated as a fresh edit rather than a continuation of
        // typing on a line that may no longer match.
        lastTypingLine = -1;
        // Relayout needs both ranges: the old one says which visual lines to drop, and the new one
        // says which paragraphs to lay out again.
        relayoutRange(snap.fromLine, oldToLineInclusive, snap.fromLine, snap.toLineInclusive);
        // The restored text may add or remove cross-reference links, so the cross-reference state
        // is refreshed after the relayout above.
        refreshCrossReferencesAndRelayoutIfNeeded();
        ensureCaretVisible();
        fireUndoStateChanged();
        fireCaretUpdate();
    }

    /** Receives the enabled state of undo and redo whenever it may have changed. */
    public interface UndoStateListener {
        void onUndoStateChanged(boolean canUndo, boolean canRedo);
    }

    public void addUndoStateListener(UndoStateListener l) { undoStateListeners.add(l); }
    public void removeUndoStateListener(UndoStateListener l) { undoStateListeners.remove(l); }

    private void fireUndoStateChanged() {
        // Computed once, so every listener in this pass receives the same pair.
        boolean u = canUndo();
        boolean r = canRedo();
        for (UndoStateListener l : undoStateListeners) {
            l.onUndoStateChanged(u, r);
        }
    }

    /** Author name stamped onto comments and replies created from this pane. */
    private String commentAuthor = defaultCommentAuthor();

    /** Observer list for caret/selection changes (see {@link #fireCaretUpdate}). */
    private final List<CaretPositionListener> caretPositionListeners = new ArrayList<>();

    /** Programmatic highlights over character ranges (see {@link #addSearchHighlight}). */
    private final List<SearchHighlight> searchHighlights = new ArrayList<>();

    /** Hover marker over a cross-reference run (see {@link #drawCrossReferenceMarks}). */
    private static final Color CROSS_REFERENCE_HOVER_COLOR = new Color(128, 128, 128, 80);

    /** Zigzag underline color for a cross-reference whose target is broken
     *  (see {@link #drawCrossReferenceMarks}). */
    private static final Color BROKEN_REFERENCE_COLOR = new Color(0xD3, 0x2F, 0x2F);

    private static final Color COMMENT_UNRESOLVED_TINT = new Color(0xFF, 0xE8, 0x99);
    private static final Color COMMENT_RESOLVED_TINT = new Color(0xE0, 0xE0, 0xE0);

    /** null = fall back to the matching comment-tint color — see
     *  {@link #setCommentBalloonColors}. */
    private Color commentBalloonUnresolvedColor = null;
    private Color commentBalloonResolvedColor = null;

    /** null = fall back to the natural font passed to {@link #balloonFont}. */
    private Font commentBalloonFont = null;

    /** Optional external find/replace action. */
    private Runnable findReplaceRequestHandler;

    /** The last comment id the comment navigation jumped to, and where the
     *  caret was left right after that jump — used to tell "the caret hasn't
     *  moved since, so walk the chain (next/prev)" apart from "the caret moved
     *  elsewhere, so re-seed from the caret's actual position". */
    private Long lastNavigatedCommentId = null;
    private int lastNavigatedLine = -1;
    private int lastNavigatedChar = -1;

    /** One wrapped visual line. */
    static final class VisualLine {
        int realLineIndex;
        /**
         * This visual line covers characters [offsetInRealLine, offsetInRealLine + length) of its
         * paragraph.
         */
        final int offsetInRealLine;
        final int length;
        int height;
        int ascent;
        int pageIndex;
        int yOnPage;
        /** -1 means no reference. */
        int refYOnPage = -1;
        boolean isLastLineOfParagraph;
        int columns = 1;
        /** Which column this line belongs to (0-based). */
        int columnIndex;
        int columnX;
        boolean landscape;

        TextLayout layout;
        /** Width of this line in pixels. */
        double contentWidth;
        AttributedString attributedText;
        boolean hasBaselineShift;
        int tableRowIndex = -1;

        VisualLine(int realLineIndex, int offsetInRealLine, int length) {
            this.realLineIndex = realLineIndex;
            this.offsetInRealLine = offsetInRealLine;
            this.length = length;
        }
    }

    /** A character plus optional links to a cross-reference target and to an
     *  inline comment thread (see RichDocument.CommentThread). null = not
     *  linked. */
    static final class StyledChar {
        char ch;
        TextStyle style;
         Long crossRefTargetId;
        Long commentId;

        StyledChar(char ch, TextStyle style) {
            this.ch = ch;
            this.style = style;
        }

    }

    /** A programmatic highlight over a character range (see {@link #addSearchHighlight}). */
    private static final class SearchHighlight {
        final int startLine, startChar, endLine, endChar;
        final Color color;
        SearchHighlight(int startLine, int startChar, int endLine, int endChar, Color color) {
            this.startLine = startLine;
            this.startChar = startChar;
            this.endLine = endLine;
            this.endChar = endChar;
            this.color = color;
        }
    }

    /** Receives the caret's absolute offset and the selection anchor's
     *  absolute offset (equal when nothing is selected). */
    public interface CaretPositionListener {
        void onCaretUpdate(int caretAbsoluteOffset, int selectionAnchorAbsoluteOffset);
    }

    public void addCaretPositionListener(CaretPositionListener l) { caretPositionListeners.add(l); }
    public void removeCaretPositionListener(CaretPositionListener l) { caretPositionListeners.remove(l); }

     void fireCaretUpdate() {
        if (caretPositionListeners.isEmpty()) return;
        int dot = toAbsoluteOffset(new int[]{caretLine, caretChar});
        // The mark is the raw selection anchor, not the normalized start, so it can lie after the
        // dot when the selection was made backwards.
        int mark = hasSelection() ? toAbsoluteOffset(new int[]{selStartLine, selStartChar}) : dot;
        for (CaretPositionListener l : caretPositionListeners) {
            l.onCaretUpdate(dot, mark);
        }
    }

    /**
     * Adds a programmatic highlight over {@code [startOffset, endOffset)}
     * (absolute character offsets, end-exclusive). Empty or reversed ranges
     * are ignored.
     */
    public void addSearchHighlight(int startOffset, int endOffset, Color color) {
        if (endOffset <= startOffset) return;
        // Negative offsets are clamped to 0. For example, (-3, 5) is stored as the range [0, 5).
        int[] s = fromAbsoluteOffset(Math.max(0, startOffset));
        int[] e = fromAbsoluteOffset(Math.max(0, endOffset));
        searchHighlights.add(new SearchHighlight(s[0], s[1], e[0], e[1], color));
        repaint();
    }

    public void clearSearchHighlights() {
        if (searchHighlights.isEmpty()) return;
        searchHighlights.clear();
        repaint();
    }

    /** Returns the color of the first search highlight whose range overlaps
     *  {@code [startOffset, endOffset)} (absolute character offsets,
     *  end-exclusive), or null if nothing overlaps. */
    public Color getSearchHighlightColorAt(int startOffset, int endOffset) {
        int[] s = fromAbsoluteOffset(Math.max(0, startOffset));
        int[] e = fromAbsoluteOffset(Math.max(0, endOffset));
        for (SearchHighlight h : searchHighlights) {
            // Half-open overlap test, so ranges that only touch do not count. [2,5) and [5,8)
            // don't overlap. When several highlights overlap, the earliest one added wins.
            boolean startsBeforeRangeEnds = (h.startLine < e[0]) || (h.startLine == e[0] && h.startChar < e[1]);
            boolean endsAfterRangeStarts = (h.endLine > s[0]) || (h.endLine == s[0] && h.endChar > s[1]);
            if (startsBeforeRangeEnds && endsAfterRangeStarts) {
                return h.color;
            }
        }
        return null;
    }

    /** Draws a 1px underline for each {@link #searchHighlights} entry that
     *  overlaps {@code vl}'s character range. */
    private void drawSearchHighlights(Graphics2D g, VisualLine vl, int lineX, int lineTopY) {
        if (searchHighlights.isEmpty() || vl.layout == null) return;
        int lineIdx = vl.realLineIndex;
        int visStart = vl.offsetInRealLine;
        int visEnd = vl.offsetInRealLine + vl.length;
        for (SearchHighlight h : searchHighlights) {
            if (lineIdx < h.startLine || lineIdx > h.endLine) continue;
            int hStart = (lineIdx == h.startLine) ? h.startChar : 0;
            // Lines strictly inside a multi-line highlight are covered to their end. The MAX_VALUE
            // is cut back to visEnd just below.
            int hEnd = (lineIdx == h.endLine) ? h.endChar : Integer.MAX_VALUE;
            int hiStart = Math.max(hStart, visStart);
            int hiEnd = Math.min(hEnd, visEnd);
            // A highlight spanning several wrapped lines is drawn once per visual line, and only
            // the part on this line is drawn.
            if (hiStart >= hiEnd) continue;
            double x1 = caretXInLine(vl, hiStart);
            double x2 = caretXInLine(vl, hiEnd);
            g.setColor(h.color);
            int underlineY = lineTopY + vl.height - 2;
            g.drawLine((int) Math.round(lineX + x1), underlineY, (int) Math.round(lineX + x2), underlineY);
        }
    }

    /** The tint for a character tagged with {@code commentId}: amber for an
     *  open thread, gray for a resolved one; null if the thread doesn't exist. */
    private Color commentTintColor(long commentId) {
        RichDocument.CommentThread thread = document.comments.get(commentId);
        if (thread == null) return null;
        return thread.resolved ? COMMENT_RESOLVED_TINT : COMMENT_UNRESOLVED_TINT;
    }

    /** Overrides the balloon's fill color for unresolved and resolved threads
     *  independently. Pass null for either to fall back to the matching
     *  comment tint. */
    public void setCommentBalloonColors(Color unresolvedFill, Color resolvedFill) {
        this.commentBalloonUnresolvedColor = unresolvedFill;
        this.commentBalloonResolvedColor = resolvedFill;
    }

    /** @return the override passed to {@link #setCommentBalloonColors}, or null if the fallback default is in use for that state. */
    public Color getCommentBalloonUnresolvedColor() { return commentBalloonUnresolvedColor; }
    public Color getCommentBalloonResolvedColor() { return commentBalloonResolvedColor; }

    private Color commentBalloonFillColor(boolean resolved) {
        Color override = resolved ? commentBalloonResolvedColor : commentBalloonUnresolvedColor;
        if (override != null) return override;
        return resolved ? COMMENT_RESOLVED_TINT : COMMENT_UNRESOLVED_TINT;
    }

    private Color addCommentBalloonFillColor() {
        // The "add comment" balloon uses the unresolved override if set,
        // otherwise plain white.
        return commentBalloonUnresolvedColor != null ? commentBalloonUnresolvedColor : Color.WHITE;
    }

    /** Overrides the balloon's base font; style and size are still applied
     *  by {@link #balloonFont}. Passing null reverts to the natural font. */
    public void setCommentBalloonFont(Font font) { this.commentBalloonFont = font; }

    public Font getCommentBalloonFont() { return commentBalloonFont; }

    /** @param natural the font used when no {@link #commentBalloonFont} is set. */
    private Font balloonFont(Font natural, int style, float size) {
        Font base = commentBalloonFont != null ? commentBalloonFont : natural;
        // The override font still gets the caller's style and size.
        return base.deriveFont(style, size);
    }

    /** Paints each cross-reference run on {@code vl}: a rounded gray fill
     *  when it lies within the hovered range, and a red zigzag underline
     *  when its target is in {@link #brokenXrefTargets}. */
    private void drawCrossReferenceMarks(Graphics2D g, VisualLine vl, int lineX, int lineTopY) {
        if (vl.layout == null || !hasCrossReferences) return;
        Paragraph para = document.getParagraph(vl.realLineIndex);
        List<StyledChar> chars = para.chars;
        int visStart = vl.offsetInRealLine;
        int visEnd = vl.offsetInRealLine + vl.length;
        int i = Math.max(0, visStart);
        // Runs are bounded by this visual line's character range. A link that wraps is therefore
        // marked piecewise, once on each visual line.
        while (i < visEnd && i < chars.size()) {
            Long targetId = chars.get(i).crossRefTargetId;
            if (targetId == null) {
                i++;
                continue;
            }
            int runStart = i;
            int runEnd = i + 1;
            // A run is a maximal stretch of characters with the same target id. Two adjacent links
            // to different targets form separate runs.
            while (runEnd < visEnd && runEnd < chars.size() && targetId.equals(chars.get(runEnd).crossRefTargetId)) {
                runEnd++;
            }
            int x1 = (int) Math.round(lineX + caretXInLine(vl, runStart));
            int x2 = (int) Math.round(lineX + caretXInLine(vl, runEnd));
            // The hover fill is drawn only when the whole run on this line lies within
            // [hoverXrefStart, hoverXrefEnd) of the hovered line.
            if (hoverXrefLine == vl.realLineIndex && runStart >= hoverXrefStart && runEnd <= hoverXrefEnd) {
                g.setColor(CROSS_REFERENCE_HOVER_COLOR);
                g.fillRoundRect(x1 - 1, lineTopY, (x2 - x1) + 2, vl.height, 4, 4);
            }
            if (!brokenXrefTargets.isEmpty() && brokenXrefTargets.contains(targetId)) {
                g.setColor(BROKEN_REFERENCE_COLOR);
                int y = lineTopY + vl.height - 2;
                // A simple zigzag: alternates between two adjacent y values
                // every other pixel across the whole range.
                int[] xs = new int[(x2 - x1) / 2 + 2];
                int[] ys = new int[xs.length];
                for (int k = 0; k < xs.length; k++) {
                    xs[k] = Math.min(x1 + k * 2, x2);
                    ys[k] = y - (k % 2);
                }
                g.drawPolyline(xs, ys, xs.length);
            }
            i = runEnd;
        }
    }

    public void setFindReplaceRequestHandler(Runnable handler) { this.findReplaceRequestHandler = handler; }

    /** Returns {sL,sC,eL,eC} normalized so start <= end. */
     int[] normalizedSelection() {
        // The anchor may come after the end when the selection was extended backwards, so the
        // values are swapped here.
        int sL = selStartLine, sC = selStartChar, eL = selEndLine, eC = selEndChar;
        if (sL > eL || (sL == eL && sC > eC)) {
            int tl = sL, tc = sC; sL = eL; sC = eC; eL = tl; eC = tc;
        }
        return new int[]{sL, sC, eL, eC};
    }

     void clearSelection() {
        selecting = false; selStartLine = -1; selStartChar = -1; selEndLine = -1; selEndChar = -1;
    }

    private void selectAll() {
        selStartLine = 0; selStartChar = 0;
        selEndLine = document.getParagraphCount() - 1;
        selEndChar = document.getParagraph(selEndLine).length();
        selecting = true;
        // The caret goes to the document end and the anchor stays at the start, matching a forward
        // selection.
        caretLine = selEndLine; caretChar = selEndChar;
        repaint();
        fireCaretUpdate();
    }

    // ── Inline comments ───────────────────────────────────────────────

    /** Anchors a new comment thread to the current selection. Returns false
     *  (no-op) if there is no selection or the comment text is blank. */
    public boolean addCommentOnSelection(String commentText) {
        if (!hasSelection() || commentText == null || commentText.isBlank()) return false;
        int[] n = normalizedSelection();
        final int startLine = n[0], startChar = n[1], endLine = n[2], endChar = n[3];
        // The snapshot covers exactly the lines whose characters get tagged below, and it is taken
        // before any change.
        pushUndoSnapshot(startLine, endLine);
        long id = Paragraph.allocateId();
        RichDocument.CommentThread thread = new RichDocument.CommentThread(id);
        thread.entries.add(new RichDocument.CommentEntry(commentAuthor, System.currentTimeMillis(), commentText.trim()));
        document.comments.put(id, thread);
        // Each character holds a single comment id. Selecting over an existing comment moves those
        // characters to the new thread, and a thread left with no characters is skipped by
        // navigation.
        for (int line = startLine; line <= endLine; line++) {
            Paragraph para = document.getParagraph(line);
            int from = (line == startLine) ? startChar : 0;
            int to = (line == endLine) ? endChar : para.length();
            // The size check stops at the paragraph's real length even if endChar exceeds it.
            for (int i = from; i < to && i < para.chars.size(); i++) {
                para.chars.get(i).commentId = id;
            }
        }
        relayoutRange(startLine, endLine, startLine, endLine);
        return true;
    }

    /** Appends a reply entry to an existing thread, with an undo snapshot.
     *  Returns false (no-op) if the thread doesn't exist or the reply text is
     *  blank. */
    public boolean replyToComment(long commentId, String replyText) {
        RichDocument.CommentThread thread = document.comments.get(commentId);
        if (thread == null || replyText == null || replyText.isBlank()) return false;
        // Replies don't change any character's tint, so no relayout is needed, only the changed
        // flag.
        pushUndoSnapshot();
        thread.entries.add(new RichDocument.CommentEntry(commentAuthor, System.currentTimeMillis(), replyText.trim()));
        setChanged(true);
        return true;
    }

    /** Sets a thread's resolved flag. Returns false (no-op) if the thread
     *  doesn't exist. */
    public boolean setCommentResolved(long commentId, boolean resolved) {
        RichDocument.CommentThread thread = document.comments.get(commentId);
        if (thread == null) return false;
        // A snapshot is taken even when the flag already has the requested value.
        pushUndoSnapshot();
        thread.resolved = resolved;
        // Relayout is needed because the resolved state switches the tint of every anchored
        // character.
        relayout();
        return true;
    }

    /** Removes a thread from the document and from every character that
     *  referenced it. Returns false (no-op) if no such thread exists;
     *  otherwise captures one undo snapshot and returns true. */
    public boolean deleteComment(long commentId) {
        if (!document.comments.containsKey(commentId)) return false;
        pushUndoSnapshot();
        document.comments.remove(commentId);
        for (int i = 0; i < document.getParagraphCount(); i++) {
            for (StyledChar sc : document.getParagraph(i).chars) {
                // The null check must come first. The comparison unboxes commentId and compares by
                // value, which would throw on null.
                if (sc.commentId != null && sc.commentId == commentId) {
                    sc.commentId = null;
                }
            }
        }
        relayout();
        return true;
    }

    public RichDocument.CommentThread getComment(long commentId) {
        return document.comments.get(commentId);
    }

    // ── Comment navigation ────────────────────────────────────────────

    /** The start of every comment-anchor run, in document order, as
     *  {commentId, line, char} triples. Threads with no anchor characters
     *  left are skipped, as are ids not present in document.comments. */
    private List<long[]> commentAnchorsInDocumentOrder() {
        List<long[]> anchors = new ArrayList<long[]>();
        for (int line = 0; line < document.getParagraphCount(); line++) {
            List<StyledChar> chars = document.getParagraph(line).chars;
            // lastSeen restarts on each paragraph and also tracks nulls. A thread can therefore
            // produce several anchors. For ids [A,A,null,A,B] on one line, anchors are at 0 (A), 3
            // (A) and 4 (B).
            Long lastSeen = null;
            for (int ch = 0; ch < chars.size(); ch++) {
                Long cid = chars.get(ch).commentId;
                if (cid != null && !cid.equals(lastSeen)) {
                    if (document.comments.containsKey(cid)) {
                        anchors.add(new long[]{cid, line, ch});
                    }
                }
                // Updated even for ids missing from document.comments, so a dangling id still
                // splits runs.
                lastSeen = cid;
            }
        }
        return anchors;
    }

    /** Jumps to the comment after the last navigated one, wrapping to the
     *  first. If the caret moved since that jump, re-seeds from the caret's
     *  actual position instead. */
    public boolean goToNextComment() {
        List<long[]> anchors = commentAnchorsInDocumentOrder();
        if (anchors.isEmpty()) return false;
        long[] target = null;
        if (isCaretStillAtLastNavigatedAnchor()) {
            int idx = indexOfAnchorByCommentId(anchors, lastNavigatedCommentId);
            // If the last navigated thread has no anchors left, idx is -1 and the search re-seeds
            // from the caret instead.
            if (idx >= 0) target = anchors.get((idx + 1) % anchors.size());
        }
        if (target == null) {
            // Re-seed: the first anchor at or after the caret, otherwise
            // wrap to the document's first comment.
            target = anchors.get(0);
            for (long[] a : anchors) {
                // Uses >=, so an anchor starting exactly at the caret is chosen when the chain is
                // not being followed.
                if (a[1] > caretLine || (a[1] == caretLine && a[2] >= caretChar)) {
                    target = a;
                    break;
                }
            }
        }
        jumpToCommentAnchor(target);
        return true;
    }

    /** Jumps to the comment before the last navigated one, wrapping to the
     *  last. If the caret moved since that jump, re-seeds from the comment the
     *  caret currently sits on (or the caret's position) instead. */
    public boolean goToPreviousComment() {
        List<long[]> anchors = commentAnchorsInDocumentOrder();
        if (anchors.isEmpty()) return false;
        long[] target = null;
        if (isCaretStillAtLastNavigatedAnchor()) {
            int idx = indexOfAnchorByCommentId(anchors, lastNavigatedCommentId);
            // Adding the size before the modulo keeps index 0 wrapping to the last anchor instead
            // of going negative.
            if (idx >= 0) target = anchors.get((idx - 1 + anchors.size()) % anchors.size());
        }
        if (target == null) {
            // Re-seed: the last anchor before the caret that isn't the
            // thread the caret is sitting on.
            Long currentId = commentIdAt(caretLine, caretChar);
            // A caret just after the last character of a run belongs to that thread too. The
            // previous character is checked so "previous" doesn't land on the same thread.
            if (currentId == null && caretChar > 0) currentId = commentIdAt(caretLine, caretChar - 1);
            for (int i = anchors.size() - 1; i >= 0; i--) {
                long[] a = anchors.get(i);
                // Anchors of the current thread are skipped, so a thread split into several runs
                // is not revisited.
                if (currentId != null && a[0] == currentId) continue;
                if (a[1] < caretLine || (a[1] == caretLine && a[2] < caretChar)) {
                    target = a;
                    break;
                }
            }
            if (target == null) {
                // Nothing suitable before the caret: wrap to the last anchor
                // that isn't the current thread, or else the last one.
                for (int i = anchors.size() - 1; i >= 0; i--) {
                    if (currentId == null || anchors.get(i)[0] != currentId) {
                        target = anchors.get(i);
                        break;
                    }
                }
                // Reached only when every anchor belongs to the current thread.
                if (target == null) target = anchors.get(anchors.size() - 1);
            }
        }
        jumpToCommentAnchor(target);
        return true;
    }

    private boolean isCaretStillAtLastNavigatedAnchor() {
        // Any caret move, even one character, breaks the chain, and the next jump re-seeds from
        // the caret.
        return lastNavigatedCommentId != null
            && caretLine == lastNavigatedLine && caretChar == lastNavigatedChar;
    }

    private int indexOfAnchorByCommentId(List<long[]> anchors, long commentId) {
        for (int i = 0; i < anchors.size(); i++) {
            // A thread with several anchors matches at its first one.
            if (anchors.get(i)[0] == commentId) return i;
        }
        return -1;
    }

    /** Places the caret on the anchor, records it as the last navigated
     *  position and opens the balloon for that comment id. */
    private void jumpToCommentAnchor(long[] anchor) {
        long commentId = anchor[0];
        int line = (int) anchor[1], ch = (int) anchor[2];
        setCaretPosition(line, ch);
        ensureCaretVisible();
        // Recorded after the caret moves so the next call can tell whether the user moved it
        // since.
        lastNavigatedCommentId = commentId;
        lastNavigatedLine = line;
        lastNavigatedChar = ch;
        // Anchor the balloon below the anchor character's position in this
        // pane's coordinates rather than at the mouse.
        Rectangle rect = componentRectForPosition(line, ch);
        // Without a rectangle for the position the balloon opens at the pane's origin.
        Point anchorPoint = (rect != null) ? new Point(rect.x, rect.y + rect.height) : new Point(0, 0);
        showCommentBalloon(commentId, anchorPoint);
    }

    /** The text of every character anchored to {@code commentId}, one piece
     *  per paragraph, joined with spaces. */
    private String anchoredTextForComment(long commentId) {
        List<String> pieces = new ArrayList<String>();
        for (int i = 0; i < document.getParagraphCount(); i++) {
            StringBuilder sb = new StringBuilder();
            for (StyledChar sc : document.getParagraph(i).chars) {
                if (sc.commentId != null && sc.commentId == commentId) sb.append(sc.ch);
            }
            if (sb.length() > 0) pieces.add(sb.toString());
        }
        return String.join(" ", pieces);
    }

    /** Exports every comment thread to a UTF-8 CSV file, one row per entry,
     *  repeating the thread's id, resolved state and anchored text on each
     *  row. Fields are quoted only when they contain a comma, quote, CR or LF;
     *  times are written as ISO-8601 instants. */
    public void exportCommentsToCsv(File file) throws IOException {
        // The writer is closed even if a write fails, but rows already written stay in the file.
        try (java.io.Writer w = new java.io.OutputStreamWriter(
                new java.io.FileOutputStream(file), java.nio.charset.StandardCharsets.UTF_8)) {
            w.write("Thread ID,Resolved,Anchored Text,Entry #,Author,Time,Comment\r\n");
            // Rows follow document.comments' iteration order. A thread with no entries writes no
            // rows.
            for (Map.Entry<Long, RichDocument.CommentThread> e : document.comments.entrySet()) {
                RichDocument.CommentThread thread = e.getValue();
                String anchored = anchoredTextForComment(e.getKey());
                List<RichDocument.CommentEntry> entries = thread.entries;
                for (int i = 0; i < entries.size(); i++) {
                    RichDocument.CommentEntry entry = entries.get(i);
                    // Thread-level columns are repeated on every entry row so each row can be read
                    // on its own.
                    w.write(csvField(String.valueOf(e.getKey())));                // Thread ID
                    w.write(',');
                    w.write(csvField(String.valueOf(thread.resolved)));           // Resolved (true/false)
                    w.write(',');
                    w.write(csvField(anchored));                                  // Anchored Text
                    w.write(',');
                    w.write(csvField(String.valueOf(i + 1)));                     // Entry # within this thread
                    w.write(',');
                    w.write(csvField(entry.author));                              // Author
                    w.write(',');
                    // Instant.toString gives UTC with a trailing Z.
                    w.write(csvField(Instant.ofEpochMilli(entry.timestampMillis).toString())); // Time (ISO-8601 UTC)
                    w.write(',');
                    w.write(csvField(entry.text));                                // Comment
                    // CRLF row endings match the header line.
                    w.write("\r\n");
                }
            }
        }
    }

    /** Single-field CSV quoting: wrap in double quotes only when the field
     *  contains a comma, quote, CR or LF. Embedded quotes are always doubled. */
    private static String csvField(String value) {
        // A null field is written as empty.
        if (value == null) value = "";
        boolean needsQuoting = value.indexOf(',') >= 0 || value.indexOf('"') >= 0
            || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0;
        // A value of a"b is written as "a""b". Quotes always force quoting, so doubled quotes
        // always appear inside quotes.
        String escaped = value.replace("\"", "\"\"");
        return needsQuoting ? "\"" + escaped + "\"" : escaped;
    }
}
