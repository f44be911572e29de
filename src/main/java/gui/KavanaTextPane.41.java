package gui;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.print.Printable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class KavanaTextPane extends JPanel implements KeyListener, InputMethodListener, MouseListener, MouseMotionListener, MouseWheelListener, Printable, Scrollable {
    /**
     * Ids of reference targets flagged as broken. A right-click on such a reference offers Relink
     * and Unlink.
     */
    private final Set<Long> brokenXrefTargets = new HashSet<>();
    RichDocument document = new RichDocument();
    int caretLine = 0;
    int caretChar = 0;
    /**
     * -1 in all four selection fields means no selection anchor has been set.
     */
    int selStartLine = -1;
    int selStartChar = -1;
    int selEndLine = -1;
    int selEndChar = -1;
    boolean selecting = false;
    private int selectedImageLine = -1;
    private boolean resizingImage = false;
    private boolean resizingTableColumn = false;
    private boolean resizingTableRow = false;
    private boolean editingHeader = false;
    private boolean editingFooter = false;
    private int hfCaretPos = 0;
    private int hfSelAnchor = -1;
    private int hfEditPageIndex = 0;
    private int tableEditLine = -1;
    private int cellParaIndex = 0;
    private int cellChar = 0;
    private int cellSelAnchorParaIndex = -1;
    private int cellSelAnchorChar = -1;
    private final JPopupMenu contextMenu = new JPopupMenu();
    private JMenuItem cutItem;
    private JMenuItem copyItem;
    private JMenuItem pasteItem;
    private JMenuItem captionItem;
    private JMenuItem insertRowAboveItem;
    private JMenuItem insertRowBelowItem;
    private JMenuItem insertColumnLeftItem;
    private JMenuItem insertColumnRightItem;
    private JMenuItem deleteRowItem;
    private JMenuItem deleteColumnItem;
    private JMenuItem cellBackgroundColorItem;
    private JMenuItem clearCellBackgroundItem;
    private JCheckBoxMenuItem toggleBordersItem;
    private int bordersMenuTargetLine = -1;
    private JMenuItem tableNoteItem;
    private JMenuItem editFootnoteItem;
    private JMenuItem relinkRefItem;
    private JMenuItem unlinkRefItem;
    private Long brokenRefMenuTarget;
    private int tableNoteMenuTargetLine = -1;
    private Long editFootnoteMenuTargetId = null;
    private JMenuItem addCommentItem;
    private JMenuItem viewCommentItem;
    private JMenuItem nextCommentItem;
    private JMenuItem previousCommentItem;
    private Long commentMenuTargetId = null;
    private Point commentMenuClickPoint = null;
    private int captionMenuTargetLine = -1;
    private boolean captionMenuIsEdit = false;
    private double zoomFactor = 1.0;
    /**
     * Fires every 40 ms (25 ticks a second), so edge auto-scroll moves about 800 pixels a second.
     */
    private final Timer dragAutoScrollTimer = new Timer(40, e -> continueDragAutoScroll());
    private boolean dragTopEdgeArmed = false;
    private boolean dragBottomEdgeArmed = false;
    private Labels labels = new Labels() {
    };
    private ContextMenuInterceptor contextMenuInterceptor;
    private final List<ContextMenuContributor> contextMenuContributors = new ArrayList<>();
    private final List<Component> contributedMenuComponents = new ArrayList<>();

    @Override
    public void mouseReleased(MouseEvent e) {
        // A release that ends an image or table resize only clears the drag flag. It does not also
        // run the popup or selection handling below.
        if (resizingImage) {
            resizingImage = false;
            return;
        }
        if (resizingTableColumn || resizingTableRow) {
            resizingTableColumn = false;
            resizingTableRow = false;
            return;
        }
        dragAutoScrollTimer.stop();
        // The popup trigger is checked on release; on some platforms only the release event
        // reports it.
        if (e.isPopupTrigger()) {
            // Maps the mouse point into unzoomed layout space: subtract the horizontal centering
            // offset, then divide by zoom. Example: x=330, offset=30, zoom=1.5 gives (330-30)/1.5
            // = 200. Y has no centering offset.
            int logicalX = (int) Math.round((e.getX() - centeringOffsetX()) / zoomFactor);
            int logicalY = (int) Math.round(e.getY() / zoomFactor);
            int hfPage = headerBandPageAt(logicalX, logicalY);
            // The header band is tested first; the footer is only tested when no header band was
            // hit.
            boolean isHeader = hfPage >= 0;
            if (!isHeader) hfPage = footerBandPageAt(logicalX, logicalY);
            if (hfPage >= 0) {
                selectedImageLine = -1;
                clearSelection();
                editingHeader = isHeader;
                editingFooter = !isHeader;
                hfEditPageIndex = hfPage;
                // Entering header/footer editing starts with no selection there (-1 anchor) and
                // drops the body and image selections.
                hfSelAnchor = -1;
                hfCaretPos = hfCharIndexAtClick(logicalX, logicalY, hfPage, isHeader);
                repaint();
                fireCaretUpdate();
            } else {
                showContextMenuAt(e);
            }
            return;
        }
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
        // Leaving the component clears any cross-reference hover; the coordinates are not used
        // when the flag is false.
        updateCrossReferenceHover(0, 0, false);
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        if (!SwingUtilities.isLeftMouseButton(e)) return;
        // Border toggling is checked before the header/footer and cell-edit branches, so a
        // double-click on a border line always toggles it, whatever mode is active.
        if (e.getClickCount() == 2) {
            int logicalX = (int) Math.round((e.getX() - centeringOffsetX()) / zoomFactor);
            int logicalY = (int) Math.round(e.getY() / zoomFactor);
            int[] borderLine = tableBorderLineAt(logicalX, logicalY);
            if (borderLine != null) {
                toggleTableBorderLine(borderLine[1], borderLine[0], borderLine[2]);
                return; // the double-click is consumed as the toggle
            }
        }
        if (editingHeader || editingFooter) {
            return;
        }
        if (isEditingCell()) {
            if (e.getClickCount() == 2) {
                selectWordInActiveCell();
                requestFocusInWindow();
            } else if (e.getClickCount() == 3) {
                // Triple-click in a cell selects the whole current cell paragraph, from character
                // 0 to its length.
                cellSelAnchorParaIndex = cellParaIndex;
                cellSelAnchorChar = 0;
                cellChar = activeCell().paragraphs.get(cellParaIndex).length();
                repaint();
                requestFocusInWindow();
            }
            return;
        }
        int offset = getCaretOffset();
        if (e.getClickCount() == 2) {
            setSelection(getWordStart(offset), getWordEnd(offset));
            requestFocusInWindow();
        } else if (e.getClickCount() == 3) {
            ParagraphInfo para = getParagraphAt(offset);
            setSelection(para.startOffset, para.endOffset);
            requestFocusInWindow();
        } else if (e.getClickCount() == 1 && !hasSelection()) {
            Long clickedCommentId = commentIdAt(caretLine, caretChar);
            // Also tries the character before the caret, so a click landing right after a
            // commented run still opens its balloon.
            if (clickedCommentId == null && caretChar > 0) {
                clickedCommentId = commentIdAt(caretLine, caretChar - 1);
            }
            if (clickedCommentId != null) {
                Rectangle rect = componentRectForPosition(caretLine, caretChar);
                Point anchor = rect != null ? new Point(rect.x, rect.y + rect.height) : new Point(e.getX(), e.getY());
                showCommentBalloon(clickedCommentId, anchor);
            }
        }
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        updateCrossReferenceHover(e.getX(), e.getY(), true);
        // While an image is selected, its resize handle alone decides the cursor. Table and
        // header/footer cursors are not considered while the image rectangle resolves.
        if (selectedImageLine >= 0) {
            Rectangle imgRect = imageRectFor(selectedImageLine);
            if (imgRect != null) {
                int logicalX = (int) Math.round((e.getX() - centeringOffsetX()) / zoomFactor);
                int logicalY = (int) Math.round(e.getY() / zoomFactor);
                boolean overHandle = imageHandleRectFor(imgRect).contains(logicalX, logicalY);
                setCursor(Cursor.getPredefinedCursor(overHandle ? Cursor.SE_RESIZE_CURSOR : Cursor.DEFAULT_CURSOR));
                return;
            }
        }
        int logicalX = (int) Math.round((e.getX() - centeringOffsetX()) / zoomFactor);
        int logicalY = (int) Math.round(e.getY() / zoomFactor);
        int[] tableHandle = tableResizeHandleAt(logicalX, logicalY);
        if (tableHandle != null) {
            // Handle kind 0 is a column border (horizontal resize); any other value is treated as
            // a row border.
            setCursor(Cursor.getPredefinedCursor(tableHandle[0] == 0 ? Cursor.E_RESIZE_CURSOR : Cursor.N_RESIZE_CURSOR));
            return;
        }
        if (headerBandPageAt(logicalX, logicalY) >= 0 || footerBandPageAt(logicalX, logicalY) >= 0) {
            setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
        } else {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
    }

    public void setContextMenuInterceptor(ContextMenuInterceptor interceptor) {
        this.contextMenuInterceptor = interceptor;
    }

    public void addContextMenuContributor(ContextMenuContributor c) {
        // Null and duplicate contributors are ignored, so each is called at most once per
        // summoning.
        if (c != null && !contextMenuContributors.contains(c)) contextMenuContributors.add(c);
    }

    /// Removes a contributor previously added with [#addContextMenuContributor].
    public void removeContextMenuContributor(ContextMenuContributor c) {
        contextMenuContributors.remove(c);
    }

    /// Rebuilds the contributor-supplied section of the shared popup for one summoning,
    /// skipping it for table-cell right-clicks.
    private void refreshContributedMenuItems(boolean clickedInTableCell) {
        // Last summoning's items are removed before any early return below. Otherwise stale items
        // would linger when contributors are absent or the click is in a cell.
        for (Component c : contributedMenuComponents) contextMenu.remove(c);
        contributedMenuComponents.clear();
        if (contextMenuContributors.isEmpty() || clickedInTableCell) return;
        int start, end;
        if (hasSelection()) {
            int[] n = normalizedSelection();
            // n[0] and n[2] are the start and end lines. Selections spanning paragraphs get no
            // contributed items.
            if (n[0] != n[2]) return; // multi-paragraph selection
            start = getSelectionStartOffset();
            end = getSelectionEndOffset();
        } else {
            int offset = getCaretOffset();
            start = getWordStart(offset);
            end = getWordEnd(offset);
        }
        // A caret outside any word yields an empty range. Contributors are then not called, which
        // keeps the end > start promise in ContextMenuContributor.
        if (end <= start) return;
        String text = getText(start, end - start);
        List<JMenuItem> extra = new ArrayList<>();
        // Iterates over a copy, so a contributor may add or remove contributors from inside its
        // callback without a ConcurrentModificationException.
        for (ContextMenuContributor c : new ArrayList<>(contextMenuContributors)) {
            List<? extends JMenuItem> items = c.menuItemsFor(start, end, text);
            if (items != null) extra.addAll(items);
        }
        if (extra.isEmpty()) return;
        // The divider is added only when at least one item was contributed.
        JPopupMenu.Separator sep = new JPopupMenu.Separator();
        contextMenu.add(sep);
        contributedMenuComponents.add(sep);
        for (JMenuItem item : extra) {
            contextMenu.add(item);
            contributedMenuComponents.add(item);
        }
    }

    private void showContextMenuAt(MouseEvent e) {
        requestFocusInWindow();

        int[] rawPos = getCaretPositionFromMouse(e.getX(), e.getY());
        // A right-click inside the selection keeps it for cut/copy. A click anywhere else
        // collapses the selection to the click point.
        if (!isPositionWithinSelection(rawPos[0], rawPos[1])) {
            int[] pos = skipMarkerForClick(rawPos, true);
            caretLine = pos[0];
            caretChar = pos[1];
            selStartLine = caretLine;
            selStartChar = caretChar;
            selEndLine = caretLine;
            selEndChar = caretChar;
            selecting = false;
            refreshTypingStyle();
            repaint();
        }
        // The interceptor sees the event only when there is no selection, after the caret has
        // already moved to the click.
        if (contextMenuInterceptor != null && !hasSelection()) {
            int offset = getCaretOffset();
            int wordStart = getWordStart(offset);
            int wordEnd = getWordEnd(offset);
            // Only the word text is stripped of punctuation; wordStart and wordEnd still span the
            // unstripped range.
            String word = getText(wordStart, wordEnd - wordStart).replaceAll("[.,!;:]", "");
            if (contextMenuInterceptor.beforeContextMenu(e, wordStart, wordEnd, word)) {
                return;
            }
        }
        boolean sel = hasSelection();
        cutItem.setEnabled(sel);
        copyItem.setEnabled(sel);

        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        // Paste is enabled only when the system clipboard offers plain text.
        pasteItem.setEnabled(clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor));

        addCommentItem.setVisible(sel);
        // Comment and footnote lookups use the raw click position, not the marker-skipped caret.
        // They also try the character before it, so a click just past the end of a marked run
        // still hits it.
        Long clickedCommentId = commentIdAt(rawPos[0], rawPos[1]);
        if (clickedCommentId == null && rawPos[1] > 0) {
            clickedCommentId = commentIdAt(rawPos[0], rawPos[1] - 1);
        }
        commentMenuTargetId = clickedCommentId;
        commentMenuClickPoint = new Point(e.getX(), e.getY());
        viewCommentItem.setVisible(clickedCommentId != null);
        boolean hasAnyComment = !document.comments.isEmpty();
        nextCommentItem.setVisible(hasAnyComment);
        previousCommentItem.setVisible(hasAnyComment);

        Paragraph clicked = rawPos[0] >= 0 && rawPos[0] < document.getParagraphCount()
                ? document.getParagraph(rawPos[0]) : null;
        boolean clickedCaptionable = clicked != null && (clicked.isImage() || clicked.isTable());
        captionMenuTargetLine = clickedCaptionable ? rawPos[0] : -1;
        captionItem.setVisible(clickedCaptionable);
        if (clickedCaptionable) {
            // A table's caption is expected in the paragraph above it, an image's in the paragraph
            // below. That neighbour decides between the edit and insert labels.
            int adjacentIdx = clicked.isTable() ? rawPos[0] - 1 : rawPos[0] + 1;
            captionMenuIsEdit = adjacentIdx >= 0 && adjacentIdx < document.getParagraphCount()
                    && document.getParagraph(adjacentIdx).isCaption();
            captionItem.setText(captionMenuIsEdit ? labels.editCaption() : labels.insertCaption());
        }
        boolean clickedTable = clicked != null && clicked.isTable();
        tableNoteMenuTargetLine = clickedTable ? rawPos[0] : -1;
        tableNoteItem.setVisible(clickedTable);
        bordersMenuTargetLine = clickedTable ? rawPos[0] : -1;
        toggleBordersItem.setVisible(clickedTable);
        if (clickedTable) {
            toggleBordersItem.setSelected(clicked.table.bordersVisible());
        }
        // A right-click on a footnote reference offers editing that footnote.
        Long clickedFootnoteId = crossReferenceTargetIdAt(rawPos[0], rawPos[1]);
        if (clickedFootnoteId == null && rawPos[1] > 0) {
            clickedFootnoteId = crossReferenceTargetIdAt(rawPos[0], rawPos[1] - 1);
        }
        editFootnoteMenuTargetId = clickedFootnoteId != null
                && document.footnoteBodies.containsKey(clickedFootnoteId) ? clickedFootnoteId : null;
        editFootnoteItem.setVisible(editFootnoteMenuTargetId != null);
        // A right-click on a broken reference offers Relink/Unlink.
        brokenRefMenuTarget = clickedFootnoteId != null && brokenXrefTargets.contains(clickedFootnoteId)
                ? clickedFootnoteId : null;
        relinkRefItem.setVisible(brokenRefMenuTarget != null);
        unlinkRefItem.setVisible(brokenRefMenuTarget != null);

        int logicalX = (int) Math.round((e.getX() - centeringOffsetX()) / zoomFactor);
        int logicalY = (int) Math.round(e.getY() / zoomFactor);
        int[] cellHit = tableCellAt(logicalX, logicalY);
        // A cell right-click inside an existing multi-cell selection keeps that
        // selection instead of collapsing into a single cell.
        boolean withinExistingBlockSelection = false;
        // Short-circuits before tryEnterCellEditModeAt, so a right-click inside the current block
        // selection keeps that selection. Only cellHit[1] and cellHit[2] are compared with the
        // block bounds: [1] against blockSel[0] and blockSel[2], and [2] against blockSel[1] and
        // blockSel[3]. cellHit[0] is matched against tableEditLine.
        if (cellHit != null && hasBlockCellSelection() && cellHit[0] == tableEditLine) {
            int[] blockSel = normalizedBlockCellSelection();
            withinExistingBlockSelection = cellHit[1] >= blockSel[0] && cellHit[1] <= blockSel[2]
                    && cellHit[2] >= blockSel[1] && cellHit[2] <= blockSel[3];
        }
        boolean clickedInTableCell = withinExistingBlockSelection || tryEnterCellEditModeAt(logicalX, logicalY);
        insertRowAboveItem.setVisible(clickedInTableCell);
        insertRowBelowItem.setVisible(clickedInTableCell);
        insertColumnLeftItem.setVisible(clickedInTableCell);
        insertColumnRightItem.setVisible(clickedInTableCell);
        deleteRowItem.setVisible(clickedInTableCell);
        deleteColumnItem.setVisible(clickedInTableCell);
        cellBackgroundColorItem.setVisible(clickedInTableCell);
        clearCellBackgroundItem.setVisible(clickedInTableCell);
        if (clickedInTableCell) {
            Paragraph tablePara = document.getParagraph(tableEditLine);
            // The last remaining row or column cannot be deleted.
            deleteRowItem.setEnabled(tablePara.table.rowCount() > 1);
            deleteColumnItem.setEnabled(tablePara.table.columnCount() > 1);
        }
        if (clickedTable) {
            tableNoteItem.setText(clickedInTableCell ? labels.addTableNote() : labels.insertTableNote());
        }
        // Contributed items are appended after the fixed items, so they appear below them.
        refreshContributedMenuItems(clickedInTableCell);

        contextMenu.show(this, e.getX(), e.getY());
    }

    /**
     * Returns true when (line,ch) sits inside the ordered active selection range.
     */
    private boolean isPositionWithinSelection(int line, int ch) {
        if (!hasSelection()) return false;
        int[] n = normalizedSelection();
        int startLine = n[0];
        int startChar = n[1];
        int endLine = n[2];
        int endChar = n[3];
        // Both ends are inclusive: a click exactly on the start or end character counts as inside.
        if (line < startLine || line > endLine) return false;
        if (line == startLine && ch < startChar) return false;
        if (line == endLine && ch > endChar) return false;
        return true;
    }

    private void updateSelectionFromMouse(int x, int y) {
        int[] rawPos = getCaretPositionFromMouse(x, y);
        // Direction is judged against the anchor; it tells skipMarkerForClick which way to step
        // past a marker.
        boolean forward = rawPos[0] > selStartLine
                || (rawPos[0] == selStartLine && rawPos[1] >= selStartChar);
        int[] pos = skipMarkerForClick(rawPos, forward);
        selEndLine = pos[0];
        selEndChar = pos[1];
        caretLine = pos[0];
        caretChar = pos[1];
        // Selecting stays false when the drag end coincides with the anchor.
        selecting = selStartLine != selEndLine || selStartChar != selEndChar;
        repaint();
        fireCaretUpdate();
    }

    // Scrolls the view while a drag selection is held near the top or bottom edge.
    private void continueDragAutoScroll() {
        // getMousePosition returns null when the pointer is outside the component, so scrolling
        // pauses until it returns.
        Point p = getMousePosition();
        if (p == null) return;
        Rectangle visible = getVisibleRect();
        int step = 32;
        // Scrolls 32 pixels per tick while the pointer is within 24 pixels of the armed edge. Each
        // direction also stops at the top or bottom of the component.
        if (dragTopEdgeArmed && p.y < visible.y + 24 && visible.y > 0) {
            scrollRectToVisible(new Rectangle(visible.x, Math.max(0, visible.y - step), 1, 1));
        } else if (dragBottomEdgeArmed && p.y > visible.y + visible.height - 24 && visible.y + visible.height < getHeight()) {
            scrollRectToVisible(new Rectangle(visible.x, visible.y + visible.height + step, 1, 1));
        }
    }
    /**
     * Immutable snapshot of one paragraph's offsets and formatting. The constructor is private, so
     * only this class creates it.
     */
    public static final class ParagraphInfo
    {
        public final int lineIndex;
        public final int startOffset;
        public final int endOffset;
        public final Paragraph.Alignment alignment;
        public final String text;
        public final int headingLevel;
        public final Paragraph.CaptionKind captionKind;
        public final long paragraphId;

        private ParagraphInfo(int lineIndex, int startOffset, int endOffset, Paragraph.Alignment alignment, String text, int headingLevel, Paragraph.CaptionKind captionKind, long paragraphId)
        {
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

    /// Hook consulted by [#showContextMenuAt] when there is no selection, before the core
    /// editing items (cut/copy/paste) are configured. A callback claiming the event via
    /// [#beforeContextMenu] returns true to fully own the popup; one unrelated to the click
    /// returns false, letting the standard context menu show.
    @FunctionalInterface
    public interface ContextMenuInterceptor {
        /// @param wordStart the character offset where the word under the (possibly just-moved) cursor starts
        /// @param wordEnd the character offset where it ends
        /// @param word the word text at that position, with the characters `.,!;:` removed
        boolean beforeContextMenu(MouseEvent e, int wordStart, int wordEnd, String word);
    }

    /// Lets a feature append its own menu items to the shared context-menu popup rather than claiming
    /// the whole popup ([ContextMenuInterceptor] does *that*). Called once per context-menu summoning
    /// for each registered contributor, unless the click is in a table cell, the selection spans
    /// several paragraphs or no text range could be resolved; returning `null` (or an empty list)
    /// from every contributor simply leaves the ordinary popup untouched. The returned items are
    /// shown below the standard items, separated by a divider, and removed again the next time the
    /// menu is built.
    @FunctionalInterface
    public interface ContextMenuContributor {
        /// @param start doc-text offset where the selection/word under the cursor begins
        /// @param end doc-text offset where it ends (always greater than `start`)
        /// @param text the text in that range
        List<? extends JMenuItem> menuItemsFor(int start, int end, String text);
    }

}
