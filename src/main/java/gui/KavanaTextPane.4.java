package gui;
import java.awt.Color;
import java.awt.Point;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.font.TextLayout;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JColorChooser;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;

public class KavanaTextPane extends JPanel implements KeyListener, InputMethodListener, MouseListener, MouseMotionListener, MouseWheelListener, java.awt.print.Printable, Scrollable {

    // ── Document model ────────────────────────────────────────────────────────
    RichDocument document = new RichDocument();

    /** One laid-out visual line of a paragraph. */
    static final class VisualLine {
        /**
         * This is the paragraph index in the document. offsetInRealLine and length give this
         * segment's character range within that paragraph.
         */
        int    realLineIndex;
        final int offsetInRealLine;
        final int length;
        int       height, ascent, pageIndex, yOnPage;
        int       refYOnPage   = -1;
        boolean   isLastLineOfParagraph;

        int               columns = 1;
        int               columnIndex;
        int               columnX;
        boolean           landscape;
        TextLayout        layout;
        double            contentWidth;
        java.text.AttributedString attributedText;
        boolean           hasBaselineShift;
        int tableRowIndex = -1; // row index within the table; -1 = not a table line

        VisualLine(int realLineIndex, int offsetInRealLine, int length) {
            this.realLineIndex    = realLineIndex;
            this.offsetInRealLine = offsetInRealLine;
            this.length           = length;
        }
    }

    /** Info about a LANDSCAPE_START..LANDSCAPE_END section enclosing a given page. */
    private static final class LandscapeSectionInfo {
        boolean inSection;
        int startParagraphIndex = -1;
        int endParagraphIndex   = -1;
        int startPage           = -1;
        int endPage             = -1;
    }

    /**
     * Lookups over this list return the first matching entry, so it is kept in document order.
     */
    private final List<VisualLine> visualLines = new ArrayList<>();
    /**
     * This starts at 1, so page navigation has a valid range before the first layout.
     */
    private int totalPages = 1;

    int caretLine = 0;
    int caretChar = 0;

    TextStyle currentTypingStyle = TextStyle.defaultStyle();

    private JScrollPane scrollPane;
    private final javax.swing.JPopupMenu contextMenu = new javax.swing.JPopupMenu();
    private javax.swing.JMenuItem cutItem, copyItem, pasteItem, selectAllItem, selectParagraphItem,
            captionItem, insertRowAboveItem, insertRowBelowItem,
            insertColumnLeftItem, insertColumnRightItem, deleteRowItem, deleteColumnItem,
            cellBackgroundColorItem, clearCellBackgroundItem;
    private javax.swing.JCheckBoxMenuItem toggleBordersItem;
    /**
     * Menu target lines use -1 to mean no target, and each action checks for that before acting.
     */
    private int bordersMenuTargetLine = -1;
    private javax.swing.JMenuItem tableNoteItem, footnoteItem, chapterNoteItem,
            editFootnoteItem, relinkRefItem, unlinkRefItem;
    private Long brokenRefMenuTarget;
    private int    tableNoteMenuTargetLine = -1;
    /**
     * A null target means no footnote is under the click, and the edit action then does nothing.
     */
    private Long   editFootnoteMenuTargetId = null;
    private javax.swing.JMenuItem addCommentItem, viewCommentItem,
            nextCommentItem, previousCommentItem;
    private Long commentMenuTargetId = null;
    private Point commentMenuClickPoint = null;
    private int captionMenuTargetLine = -1;
    private boolean captionMenuIsEdit = false;
    
    int lastTypingLine = -1;
    private Labels labels = new Labels() {};
    public void setLabels(Labels labels) {
        // A null argument falls back to the default labels. Items not yet created by
        // buildContextMenu are skipped, so this can run before the menu exists.
        this.labels = labels != null ? labels : new Labels() {};
        if (cutItem             != null) cutItem            .setText(this.labels.cut());
        if (copyItem            != null) copyItem           .setText(this.labels.copy());
        if (pasteItem           != null) pasteItem          .setText(this.labels.paste());
        if (selectAllItem       != null) selectAllItem      .setText(this.labels.selectAll());
        if (selectParagraphItem != null) selectParagraphItem.setText(this.labels.selectParagraph());
        // The caption item has two texts, and the current mode picks which one to show.
        if (captionItem         != null) captionItem                .setText(captionMenuIsEdit ? this.labels.editCaption() : this.labels.insertCaption());
        if (insertRowAboveItem  != null) insertRowAboveItem .setText(this.labels.insertRowAbove());
        if (insertRowBelowItem   != null) insertRowBelowItem .setText(this.labels.insertRowBelow());
        if (insertColumnLeftItem != null) insertColumnLeftItem.setText(this.labels.insertColumnLeft());
        if (insertColumnRightItem!= null) insertColumnRightItem.setText(this.labels.insertColumnRight());
        if (deleteRowItem        != null) deleteRowItem       .setText(this.labels.deleteRow());
        if (deleteColumnItem     != null) deleteColumnItem    .setText(this.labels.deleteColumn());
        if (toggleBordersItem    != null) toggleBordersItem   .setText(this.labels.tableBorders());
        if (tableNoteItem        != null) tableNoteItem       .setText(this.labels.insertTableNote());
        if (footnoteItem         != null) footnoteItem        .setText(this.labels.insertFootnote());
        if (chapterNoteItem      != null) chapterNoteItem     .setText(this.labels.insertChapterNote());
        if (editFootnoteItem           != null) editFootnoteItem          .setText(this.labels.editFootnote());
        if (relinkRefItem            != null) relinkRefItem               .setText(this.labels.relinkReference());
        if (unlinkRefItem            != null) unlinkRefItem               .setText(this.labels.unlinkReference());
        if (cellBackgroundColorItem != null) cellBackgroundColorItem.setText(this.labels.cellBackgroundColor());
        if (clearCellBackgroundItem != null) clearCellBackgroundItem.setText(this.labels.clearCellBackground());
        if (addCommentItem      != null) addCommentItem.setText(this.labels.addComment());
        if (viewCommentItem     != null) viewCommentItem.setText(this.labels.viewComment());
        if (nextCommentItem     != null) nextCommentItem.setText(this.labels.nextComment());
        if (previousCommentItem != null) previousCommentItem.setText(this.labels.previousComment());
    }


    private void buildContextMenu() {
        cutItem = new JMenuItem(labels.cut());
        cutItem.addActionListener(e -> cut());

        copyItem = new JMenuItem(labels.copy());
        copyItem.addActionListener(e -> copy());

        pasteItem = new JMenuItem(labels.paste());
        pasteItem.addActionListener(e -> paste());

        selectAllItem = new JMenuItem(labels.selectAll());
        selectAllItem.addActionListener(e -> selectAll());

        selectParagraphItem = new JMenuItem(labels.selectParagraph());
        selectParagraphItem.addActionListener(e -> {
            // This uses the caret's paragraph, not the click point. The selection stops at the
            // paragraph's last character and does not reach into the next paragraph.
            int paraIndex  = caretLine;
            int paraStart  = toAbsoluteOffset(new int[]{paraIndex, 0});
            int paraEnd    = paraStart + document.getParagraph(paraIndex).length();
            setSelection(paraStart, paraEnd);
            requestFocusInWindow();
        });

        captionItem = new JMenuItem(labels.insertCaption());
        captionItem.addActionListener(e -> {
            if (captionMenuTargetLine >= 0) insertOrFocusCaptionAfter(captionMenuTargetLine);
        });


        // ── Comment items ─────────────────────────────────────────────────────
        addCommentItem = new JMenuItem(labels.addComment());
        addCommentItem.addActionListener(e -> {
            // With no recorded click point, the balloon is anchored at the top-left corner.
            Point anchor = commentMenuClickPoint != null ? commentMenuClickPoint : new Point(0, 0);
            showAddCommentBalloon(anchor);
        });

        viewCommentItem = new JMenuItem(labels.viewComment());
        viewCommentItem.addActionListener(e -> {
            if (commentMenuTargetId != null) {
                Point anchor = commentMenuClickPoint != null ? commentMenuClickPoint : new Point(0, 0);
                showCommentBalloon(commentMenuTargetId, anchor);
            }
        });

        nextCommentItem = new JMenuItem(labels.nextComment());
        nextCommentItem.addActionListener(e -> goToNextComment());
        previousCommentItem = new JMenuItem(labels.previousComment());
        previousCommentItem.addActionListener(e -> goToPreviousComment());
        tableNoteItem = new JMenuItem(labels.insertTableNote());
        tableNoteItem.addActionListener(e -> {
            // While a cell is being edited, the note goes at the cell caret and the menu target
            // line is ignored.
            if (isEditingCell()) {
                insertTableNoteAtCellCaret();
            } else if (tableNoteMenuTargetLine >= 0) {
                insertOrFocusTableNoteAfter(tableNoteMenuTargetLine);
            }
        });

        footnoteItem = new JMenuItem(labels.insertFootnote());
        footnoteItem.addActionListener(e -> insertFootnoteAtCaretAndEdit());
        chapterNoteItem = new JMenuItem(labels.insertChapterNote());
        chapterNoteItem.addActionListener(e -> insertChapterNoteAtCaret());
        editFootnoteItem = new JMenuItem(labels.editFootnote());
        editFootnoteItem.addActionListener(e -> {
            if (editFootnoteMenuTargetId != null) enterFootnoteEditing(editFootnoteMenuTargetId);
        });

        relinkRefItem = new JMenuItem(labels.relinkReference());
        relinkRefItem.addActionListener(e -> {
            if (brokenRefMenuTarget != null) showRelinkDialog(brokenRefMenuTarget);
            requestFocusInWindow();
        });

        unlinkRefItem = new JMenuItem(labels.unlinkReference());
        unlinkRefItem.addActionListener(e -> {
            if (brokenRefMenuTarget != null) unlinkBrokenCrossReferences(brokenRefMenuTarget);
            requestFocusInWindow();
        });

        insertRowAboveItem = new JMenuItem(labels.insertRowAbove());
        insertRowAboveItem.addActionListener(e -> insertTableRow(false));
        insertRowBelowItem = new JMenuItem(labels.insertRowBelow());
        insertRowBelowItem.addActionListener(e -> insertTableRow(true));
        insertColumnLeftItem = new JMenuItem(labels.insertColumnLeft());
        insertColumnLeftItem.addActionListener(e -> insertTableColumn(false));
        insertColumnRightItem = new JMenuItem(labels.insertColumnRight());
        insertColumnRightItem.addActionListener(e -> insertTableColumn(true));
        deleteRowItem = new JMenuItem(labels.deleteRow());
        deleteRowItem.addActionListener(e -> deleteTableRow());
        deleteColumnItem = new JMenuItem(labels.deleteColumn());
        deleteColumnItem.addActionListener(e -> deleteTableColumn());
        toggleBordersItem = new javax.swing.JCheckBoxMenuItem(labels.tableBorders());
        toggleBordersItem.addActionListener(e -> {
            if (bordersMenuTargetLine >= 0) toggleTableBorders(bordersMenuTargetLine);
        });
        cellBackgroundColorItem = new JMenuItem(labels.cellBackgroundColor());
        cellBackgroundColorItem.addActionListener(e -> {
            // The dialog returns null on cancel, and the cell colours are then left as they were.
            Color picked = JColorChooser.showDialog(KavanaTextPane.this, "Cell Background Color", Color.YELLOW);
            if (picked != null) fillSelectedCellsBackground(picked);
            requestFocusInWindow();
        });
        clearCellBackgroundItem = new JMenuItem(labels.clearCellBackground());
        clearCellBackgroundItem.addActionListener(e -> {
            // Passing null clears the background instead of setting a colour.
            fillSelectedCellsBackground(null);
            requestFocusInWindow();
        });
        contextMenu.add(cutItem);
        contextMenu.add(copyItem);
        contextMenu.add(pasteItem);
        contextMenu.addSeparator();
        contextMenu.add(selectParagraphItem);
        contextMenu.add(selectAllItem);
        contextMenu.addSeparator();
        contextMenu.add(addCommentItem);
        contextMenu.add(viewCommentItem);
        contextMenu.add(nextCommentItem);
        contextMenu.add(previousCommentItem);
        contextMenu.addSeparator();
        contextMenu.add(captionItem);
        contextMenu.add(tableNoteItem);
        contextMenu.add(toggleBordersItem);
        contextMenu.add(cellBackgroundColorItem);
        contextMenu.add(clearCellBackgroundItem);
        contextMenu.addSeparator();
        contextMenu.add(footnoteItem);
        contextMenu.add(editFootnoteItem);
        contextMenu.add(relinkRefItem);
        contextMenu.add(unlinkRefItem);
        contextMenu.add(chapterNoteItem);
        contextMenu.addSeparator();
        contextMenu.add(insertRowAboveItem);
        contextMenu.add(insertRowBelowItem);
        contextMenu.add(insertColumnLeftItem);
        contextMenu.add(insertColumnRightItem);
        contextMenu.add(deleteRowItem);
        contextMenu.add(deleteColumnItem);
    }

    // ── Setup ─────────────────────────────────────────────────────────────────

    public void setScrollPane(JScrollPane sp) { this.scrollPane = sp; }

    public void setDocument(RichDocument doc) {
        this.document = doc;
        // Caret, selection, tracked positions and undo are reset before relayout, so no state
        // refers to positions in the replaced document.
        caretLine = 0; caretChar = 0;
        clearSelection();
        invalidateTrackedPositions();
        resetUndoAndDirtyState();
        currentTypingStyle = TextStyle.defaultStyle();
        relayout();
    }

    public RichDocument getDocument() { return document; }
    public int getTotalPages()        { return totalPages; }
    public int getParagraphCount()    { return document.getParagraphCount(); }

    /**
     * This returns a 0-based index, and 0 when no visual line holds the caret.
     */
    public int getCurrentPageIndex() {
        VisualLine vl = findVisualLineForCaret();
        return vl != null ? vl.pageIndex : 0;
    }

    public int getPageNumberForOffset(int offset) {
        int[] lc = fromAbsoluteOffset(offset);
        int targetLine = lc[0], targetCol = lc[1];
        VisualLine last = null;
        for (VisualLine vl : visualLines) {
            if (vl.realLineIndex != targetLine) continue;
            // The offset falls within or at the end of this wrapped segment;
            // the first matching segment wins.
            if (targetCol >= vl.offsetInRealLine &&
                    targetCol <= vl.offsetInRealLine + vl.length) {
                // Page numbers returned here are 1-based, while VisualLine.pageIndex is 0-based.
                return vl.pageIndex + 1;
            }
            last = vl;
        }
        // Fallback: last segment of the paragraph, or the first page if it has none
        return last != null ? last.pageIndex + 1 : 1;
    }

    public void goToPage(int pageNumber) {
        if (totalPages <= 0) return;
        // pageNumber is 1-based and target is 0-based, clamped into range. For example, with 10
        // pages, 0 becomes 0 and 12 becomes 9.
        int target = Math.max(0, Math.min(pageNumber - 1, totalPages - 1));
        int firstParagraph = firstParagraphOnPage(target);
        // A page with no visual line leaves the view where it is.
        if (firstParagraph < 0) return;
        // Place the first paragraph of the page at the top of the viewport.
        scrollToTop(firstParagraph, 0);
    }

    /** Index of the first paragraph whose visual line falls on the given page, or -1. */
    private int firstParagraphOnPage(int pageIndex) {
        // Both lookups take the first match, so they depend on visualLines being in document
        // order.
        for (VisualLine vl : visualLines) {
            if (vl.pageIndex == pageIndex) return vl.realLineIndex;
        }
        return -1;
    }

    /** Page on which a given paragraph's first visual line sits, or -1 if not laid out yet. */
    private int pageOfParagraph(int paragraphIndex) {
        for (VisualLine vl : visualLines) {
            if (vl.realLineIndex == paragraphIndex) return vl.pageIndex;
        }
        return -1;
    }

    /**
     * Finds the LANDSCAPE_START/LANDSCAPE_END pair whose page range
     * (START page inclusive, END page exclusive) contains
     * {@code targetPage}. A trailing START with no END runs to
     * end-of-document.
     */
    private LandscapeSectionInfo findEnclosingLandscapeSection(int targetPage) {
        LandscapeSectionInfo result = new LandscapeSectionInfo();
        int openStartParagraph = -1;
        int openStartPage = -1;
        for (int i = 0; i < document.getParagraphCount(); i++) {
            Paragraph p = document.getParagraph(i);
            if (p.sectionBreak == Paragraph.SectionBreak.LANDSCAPE_START) {
                openStartParagraph = i;
                // The open START is remembered so that the next END, or the end of the document,
                // closes it. A later START replaces an earlier unclosed one.
                openStartPage = pageOfParagraph(i);
            } else if (p.sectionBreak == Paragraph.SectionBreak.LANDSCAPE_END) {
                if (openStartParagraph >= 0) {
                    int endPage = pageOfParagraph(i);
                    // Markers inserted here carry pageBreakBefore, so the END marker starts the
                    // first page after the section. That is why the END page is excluded.
                    if (targetPage >= openStartPage && targetPage < endPage) {
                        result.inSection = true;
                        result.startParagraphIndex = openStartParagraph;
                        result.endParagraphIndex = i;
                        result.startPage = openStartPage;
                        result.endPage = endPage;
                        return result;
                    }
                }
                // An END with no open START is ignored. Either way, the open state is reset so
                // that the next START begins a fresh pair.
                openStartParagraph = -1;
                openStartPage = -1;
            }
        }
        // Trailing unclosed START: open-ended to end-of-document.
        if (openStartParagraph >= 0 && targetPage >= openStartPage) {
            result.inSection = true;
            result.startParagraphIndex = openStartParagraph;
            result.endParagraphIndex = -1;
            result.startPage = openStartPage;
            result.endPage = -1;
        }
        return result;
    }

    /**
     * Inserts a fresh LANDSCAPE_START/LANDSCAPE_END pair bracketing the
     * single page currently showing at {@code targetPage}. Nesting
     * prevention (refuses when inside a section) is expected to happen
     * before this is called — see {@link #toggleLandscapeAtCaret()}.
     */
    private void insertLandscapeSectionPair(int targetPage) {
        int startParaIdx = firstParagraphOnPage(targetPage);
        // If no visual line falls on the page, nothing is inserted and no undo snapshot is pushed.
        if (startParaIdx < 0) return;
        // On the last page there is no next page, so -1 comes back and the section is left open to
        // the end of the document.
        int endParaIdxBefore = firstParagraphOnPage(targetPage + 1); // -1 if it'd be the last page
        insertLandscapeSectionAround(startParaIdx, endParaIdxBefore);
    }

    /**
     * Inserts a LANDSCAPE_START marker before {@code startParaIdx} and,
     * if {@code endParaIdxBefore >= 0}, a LANDSCAPE_END marker before
     * that paragraph; otherwise no END is inserted and the section runs
     * to end-of-document. Both markers get {@code pageBreakBefore=true}.
     */
    private void insertLandscapeSectionAround(int startParaIdx, int endParaIdxBefore) {
        // The snapshot range uses indices from before any marker is inserted: from the first
        // paragraph up to the one just before the END position, or to the last paragraph when no
        // END is inserted. For example, start 3 and end 7 snapshot paragraphs 3..6.
        int oldToLine = endParaIdxBefore >= 0 ? endParaIdxBefore - 1 : document.getParagraphCount() - 1;
        pushUndoSnapshot(startParaIdx, oldToLine);
        lastTypingLine = -1;

        // The offset is taken before the insert, so it is where the original paragraph began. The
        // marker is reported there as one unit of length.
        int startOffset = toAbsoluteOffset(new int[]{startParaIdx, 0});
        Paragraph startMarker = new Paragraph();
        startMarker.sectionBreak = Paragraph.SectionBreak.LANDSCAPE_START;
        startMarker.pageBreakBefore = true;
        document.insertParagraph(startParaIdx, startMarker);
        notifyInsert(startOffset, 1);
        // Inserting before a page-starting paragraph would otherwise leave
        // two consecutive pageBreakBefore paragraphs (a content-less page
        // between), so the original paragraph drops its own break.
        Paragraph originalStartPara = document.getParagraph(startParaIdx + 1);
        // Markers keep their own break. Only an ordinary paragraph that followed the new START
        // drops its break.
        if (originalStartPara.pageBreakBefore && !originalStartPara.isStructuralMarker()) {
            originalStartPara.pageBreakBefore = false;
        }

        if (endParaIdxBefore >= 0) {
            // The START marker was inserted first, so every later index has shifted by one and the
            // END goes one slot past the original position. For example, with start 3 and end 7,
            // START lands at 3, the old paragraph 7 is now at 8, and END is inserted at 8.
            int endInsertAt = endParaIdxBefore + 1;
            int endOffset = toAbsoluteOffset(new int[]{endInsertAt, 0});
            Paragraph endMarker = new Paragraph();
            endMarker.sectionBreak = Paragraph.SectionBreak.LANDSCAPE_END;
            endMarker.pageBreakBefore = true;
            document.insertParagraph(endInsertAt, endMarker);
            notifyInsert(endOffset, 1);
            Paragraph originalEndPara = document.getParagraph(endInsertAt + 1);
            // Only ordinary paragraphs give up their break. A structural marker that follows keeps
            // its own break.
            if (originalEndPara.pageBreakBefore && !originalEndPara.isStructuralMarker()) {
                originalEndPara.pageBreakBefore = false;
            }
        }

        // The paragraph that originally began the section now sits just after the START marker, so
        // the caret moves onto it rather than onto the empty marker.
        caretLine = startParaIdx + 1;
        caretChar = 0;
        clearSelection();
        relayout();
        ensureCaretVisible();
        fireCaretUpdate();
        repaint();
    }

    /**
     * Removes exactly {@code startParagraphIndex} and (if {@code >= 0})
     * {@code endParagraphIndex}, highest index first so neither removal
     * shifts the other's index.
     */
    private void removeLandscapeSectionPair(int startParagraphIndex, int endParagraphIndex) {
        int oldFromLine = startParagraphIndex;
        // If no END exists, the section is open-ended and the snapshot runs to the last paragraph.
        int oldToLine = endParagraphIndex >= 0 ? endParagraphIndex : document.getParagraphCount() - 1;
        pushUndoSnapshot(oldFromLine, oldToLine);
        lastTypingLine = -1;

        if (endParagraphIndex >= 0) {
            // The END is removed first, while the START index is still unaffected. Each offset is
            // read just before its own removal.
            int endOffset = toAbsoluteOffset(new int[]{endParagraphIndex, 0});
            document.removeParagraph(endParagraphIndex);
            notifyDelete(endOffset, endOffset + 1);
        }
        int startOffset = toAbsoluteOffset(new int[]{startParagraphIndex, 0});
        document.removeParagraph(startParagraphIndex);
        notifyDelete(startOffset, startOffset + 1);

        // After removal, the paragraph that followed START moves to its index. The clamp keeps the
        // caret in range if the document has fewer paragraphs left.
        caretLine = Math.max(0, Math.min(startParagraphIndex, document.getParagraphCount() - 1));
        caretChar = 0;
        clearSelection();
        relayout();
        ensureCaretVisible();
        fireCaretUpdate();
        repaint();
    }

    /**
     * Toggles landscape: with a selection, delegates to
     * {@link #toggleLandscapeForSelection()}; otherwise removes the
     * section enclosing the caret's page, or inserts a fresh pair around
     * the current page.
     */
    public void toggleLandscapeAtCaret() {
        if (hasSelection()) {
            toggleLandscapeForSelection();
            return;
        }
        int targetPage = getCurrentPageIndex();
        LandscapeSectionInfo section = findEnclosingLandscapeSection(targetPage);
        if (section.inSection) {
            removeLandscapeSectionPair(section.startParagraphIndex, section.endParagraphIndex);
        } else {
            insertLandscapeSectionPair(targetPage);
        }
    }

    /**
     * Selection-aware toggle: removes the landscape section that encloses
     * the whole selection when both its first and last paragraph lie in
     * the same existing section, otherwise wraps the selection in a fresh
     * START/END pair. Refuses when only one end of the selection is in a
     * section, or when the selection spans two different sections.
     */
    private void toggleLandscapeForSelection() {
        int[] sel = normalizedSelection();
        int firstPara = sel[0];
        int lastPara  = sel[2];
        if (sel[3] == 0 && lastPara > firstPara) lastPara--; // a selection ending at col 0 doesn't include that paragraph
        boolean firstInSection = isParagraphLandscape(firstPara);
        boolean lastInSection  = isParagraphLandscape(lastPara);
        // A selection with one end in landscape and the other outside is left unchanged.
        if (firstInSection != lastInSection) return; // partial nest — refuse
        if (firstInSection) {
            LandscapeSectionInfo section =
                findEnclosingLandscapeSection(pageOfParagraph(firstPara));
            if (!section.inSection) return;
            // The selection must lie strictly between the START and the END. If it begins before
            // START or reaches END, it touches another section and nothing is removed.
            if (firstPara < section.startParagraphIndex
                    || (section.endParagraphIndex >= 0 && lastPara >= section.endParagraphIndex)) {
                return; // selection spans two different existing sections — refuse
            }
            removeLandscapeSectionPair(section.startParagraphIndex, section.endParagraphIndex);
            return;
        }
        // When the selection ends at the last paragraph, no END marker is inserted and the new
        // section runs to the end of the document.
        int endParaIdxBefore = (lastPara + 1 < document.getParagraphCount()) ? lastPara + 1 : -1;
        insertLandscapeSectionAround(firstPara, endParaIdxBefore);
    }

}
