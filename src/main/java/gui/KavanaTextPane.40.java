package gui;
import java.awt.Rectangle;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.print.Printable;
import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;

/**
 * Text editing panel. Selection fields use -1 for none. Header/footer, footnote and table cell
 * editing each keep their own caret and anchor, where -1 means no anchor. Mouse positions are
 * mapped to logical space through zoomFactor.
 */
public class KavanaTextPane extends JPanel implements KeyListener, InputMethodListener,
        MouseListener, MouseMotionListener, MouseWheelListener, Printable, Scrollable {
    RichDocument document = new RichDocument();
    int caretLine = 0;
    int caretChar = 0;
    int selStartLine = -1;
    int selStartChar = -1;
    int selEndLine = -1;
    int selEndChar = -1;
    boolean selecting = false;
    private int selectedImageLine = -1;
    private boolean resizingImage = false;
    private int resizeStartX;
    private int resizeStartWidth;
    private int resizeStartHeight;
    private boolean resizingTableColumn = false;
    private boolean resizingTableRow = false;
    private int resizeTableLine = -1;
    private int resizeTableIndex = -1;
    private int resizeTableStartPos = 0;
    private int resizeTableStartSize = 0;
    private int resizeTableStartSize2 = 0;
    private boolean editingHeader = false;
    private boolean editingFooter = false;
    private int hfCaretPos = 0;
    private int hfSelAnchor = -1;
    private int hfEditPageIndex = 0;
    /**
     * -1 means no footnote is being edited.
     */
    private long editingFootnoteId = -1L;
    private int footnoteCaretPos = 0;
    private int footnoteSelAnchor = -1;
    private int footnoteEditPageIndex = 0;
    /**
     * -1 means cell edit mode is off.
     */
    private int tableEditLine = -1;
    private int tableEditRow = -1;
    private int tableEditCol = -1;
    private int cellParaIndex = 0;
    private int cellChar = 0;
    private int cellSelAnchorParaIndex = -1;
    private int cellSelAnchorChar = -1;
    private int blockSelAnchorRow = -1;
    private int blockSelAnchorCol = -1;
    private double zoomFactor = 1.0;
    private boolean dragTopEdgeArmed = false;
    private boolean dragBottomEdgeArmed = false;
    private boolean initialRephGuard = false;

    /**
     * Result of {@link #footnoteHitAt} — the id of the footnote whose text area
     * contains a click, plus the caret position within that footnote to move to.
     */
    private static final class FootnoteHit {
        final long footnoteId;
        final int charIndex;
        FootnoteHit(long footnoteId, int charIndex) {
            this.footnoteId = footnoteId;
            this.charIndex = charIndex;
        }
    }

    /**
     * Handles a key press while the caret is editing a cell: arrow navigation within
     * and between cells, Tab/Shift+Tab navigation, Enter to split paragraphs,
     * Backspace/Delete to edit/merge, and copy/cut/paste scoped to the cell.
     * Esc exits edit mode entirely.
     */
    private void handleCellKeyPressed(KeyEvent e, boolean shift, boolean ctrl) {
        // Every Ctrl combination returns here, so Ctrl with arrows, Home or Enter does nothing
        // inside a cell.
        if (ctrl) {
            if (e.getKeyCode() == KeyEvent.VK_C) {
                if (hasBlockCellSelection()) {
                    copySelectedBlockCellText();
                } else {
                    copySelectedCellText();
                }
            } else if (e.getKeyCode() == KeyEvent.VK_X) {
                if (hasBlockCellSelection()) {
                    // Copy before the undo snapshot and clearing, so the clipboard gets the text
                    // while it is still there.
                    copySelectedBlockCellText();
                    pushUndoSnapshot(tableEditLine, tableEditLine);
                    clearBlockCellSelectionContent();
                    relayoutRange(tableEditLine, tableEditLine, tableEditLine, tableEditLine);
                    refreshCrossReferencesAndRelayoutIfNeeded();
                    ensureCaretVisible();
                    repaint();
                    fireCaretUpdate();
                } else {
                    cutSelectedCellText();
                }
            } else if (e.getKeyCode() == KeyEvent.VK_V) {
                pasteIntoCell();
            } else if (e.getKeyCode() == KeyEvent.VK_SPACE && !shift && !e.isAltDown()) {
                // Ctrl+Space types a zero-width non-joiner into the cell.
                handleCellCharTyped('\u200c');
            }
            return;
        }
        if (hasBlockCellSelection()
                && (e.getKeyCode() == KeyEvent.VK_BACK_SPACE || e.getKeyCode() == KeyEvent.VK_DELETE)) {
            pushUndoSnapshot(tableEditLine, tableEditLine);
            clearBlockCellSelectionContent();
            relayoutRange(tableEditLine, tableEditLine, tableEditLine, tableEditLine);
            refreshCrossReferencesAndRelayoutIfNeeded();
            ensureCaretVisible();
            repaint();
            fireCaretUpdate();
            return;
        }
        // After collapsing, activeCell() below reads the updated tableEditRow and tableEditCol.
        if (hasBlockCellSelection()) {
            // Any other keystroke while a block selection is active collapses it
            // back to its anchor cell; the keystroke itself then applies below.
            tableEditRow = blockSelAnchorRow;
            tableEditCol = blockSelAnchorCol;
            resetCellCaretToStart();
        }
        Paragraph tablePara = document.getParagraph(tableEditLine);
        TableData table = tablePara.table;
        TableCell cell = activeCell();
        Paragraph cellPara = cell.paragraphs.get(cellParaIndex);
        switch (e.getKeyCode()) {
            case KeyEvent.VK_BACK_SPACE:
                if (hasCellSelection()) {
                    pushUndoSnapshot(tableEditLine, tableEditLine);
                    deleteCellSelection();
                } else if (cellChar > 0) {
                    pushUndoSnapshot(tableEditLine, tableEditLine);
                    // A cross-reference run before the caret is deleted as one unit.
                    // Otherwise one character is removed, or both halves of a
                    // surrogate pair, or a reph joiner together with its character.
                    int[] run = crossReferenceRunBoundsInCell(cellPara, cellChar - 1);
                    int delStart, delEnd;
                    if (run != null) {
                        delStart = run[0];
                        delEnd = run[1];
                    } else {
                        int delCount = 1;
                        // The cellChar >= 2 check keeps index cellChar - 2 in range. The pair is
                        // removed only when a low surrogate follows its high surrogate.
                        if (cellChar >= 2
                                && Character.isLowSurrogate(cellPara.chars.get(cellChar - 1).ch)
                                && Character.isHighSurrogate(cellPara.chars.get(cellChar - 2).ch)) {
                            delCount = 2;
                        } else if (initialRephGuard && rephJoinerBeforeCaret(cellPara.chars, cellChar)) {
                            delCount = 2;
                        }
                        delStart = cellChar - delCount;
                        delEnd = cellChar;
                    }
                    cellPara.delete(delStart, delEnd);
                    // The caret moves to the start of the deleted range, and the anchor collapses
                    // onto it so no selection remains.
                    cellChar = delStart;
                    cellSelAnchorParaIndex = cellParaIndex;
                    cellSelAnchorChar = cellChar;
                } else if (cellParaIndex > 0) {
                    pushUndoSnapshot(tableEditLine, tableEditLine);
                    Paragraph prev = cell.paragraphs.get(cellParaIndex - 1);
                    // Capture the length before append grows it. For example, a previous paragraph
                    // of 7 chars puts the caret at 7, the join point, after the merge.
                    int mergePoint = prev.length();
                    prev.append(cellPara);
                    cell.paragraphs.remove(cellParaIndex);
                    cellParaIndex--;
                    cellChar = mergePoint;
                    cellSelAnchorParaIndex = cellParaIndex;
                    cellSelAnchorChar = cellChar;
                }
                relayoutRange(tableEditLine, tableEditLine, tableEditLine, tableEditLine);
                refreshCrossReferencesAndRelayoutIfNeeded();
                ensureCaretVisible();
                repaint();
                fireCaretUpdate();
                break;

            case KeyEvent.VK_DELETE:
                if (hasCellSelection()) {
                    pushUndoSnapshot(tableEditLine, tableEditLine);
                    deleteCellSelection();
                } else if (cellChar < cellPara.length()) {
                    pushUndoSnapshot(tableEditLine, tableEditLine);
                    // A cross-reference run after the caret is deleted as one unit.
                    // Otherwise one character is removed, or both halves of a
                    // surrogate pair.
                    int[] run = crossReferenceRunBoundsInCell(cellPara, cellChar);
                    int delStart, delEnd;
                    if (run != null) {
                        delStart = run[0];
                        delEnd = run[1];
                    } else {
                        int delCount = 1;
                        // A high surrogate at the last index is removed alone, because the bounds
                        // check fails.
                        if (Character.isHighSurrogate(cellPara.chars.get(cellChar).ch)
                                && cellChar + 1 < cellPara.length()
                                && Character.isLowSurrogate(cellPara.chars.get(cellChar + 1).ch)) {
                            delCount = 2;
                        }
                        delStart = cellChar;
                        delEnd = cellChar + delCount;
                    }
                    // Delete removes text after the caret, so cellChar stays where it is; only the
                    // anchor is reset.
                    cellPara.delete(delStart, delEnd);
                    cellSelAnchorParaIndex = cellParaIndex;
                    cellSelAnchorChar = cellChar;
                } else if (cellParaIndex < cell.paragraphs.size() - 1) {
                    pushUndoSnapshot(tableEditLine, tableEditLine);
                    Paragraph next = cell.paragraphs.get(cellParaIndex + 1);
                    cellPara.append(next);
                    cell.paragraphs.remove(cellParaIndex + 1);
                    cellSelAnchorParaIndex = cellParaIndex;
                    cellSelAnchorChar = cellChar;
                }
                relayoutRange(tableEditLine, tableEditLine, tableEditLine, tableEditLine);
                refreshCrossReferencesAndRelayoutIfNeeded();
                ensureCaretVisible();
                repaint();
                fireCaretUpdate();
                break;

            case KeyEvent.VK_LEFT:
                if (cellChar > 0) {
                    cellChar--;
                    cellSelAnchorParaIndex = cellParaIndex;
                    cellSelAnchorChar = cellChar;
                } else if (cellParaIndex > 0) {
                    cellParaIndex--;
                    cellChar = cell.paragraphs.get(cellParaIndex).length();
                    cellSelAnchorParaIndex = cellParaIndex;
                    cellSelAnchorChar = cellChar;
                } else if (tableEditCol > 0) {
                    // The flag passed to moveToCell follows the direction of travel. Left and
                    // Shift+Tab pass false; Right, Up, Down and Tab pass true.
                    moveToCell(tableEditRow, tableEditCol - 1, false);
                } else if (tableEditRow > 0) {
                    // At the first column, wrap to the last column of the previous row.
                    moveToCell(tableEditRow - 1, table.columnCount() - 1, false);
                } else {
                    // Copy the table's line before exitCellEditMode, so the caret target below
                    // doesn't depend on what leaving cell mode does to tableEditLine.
                    int line = tableEditLine;
                    exitCellEditMode();
                    // When the table is paragraph 0 this stays at 0, so the caret lands at the end
                    // of the table's own paragraph instead of a negative index.
                    caretLine = Math.max(0, line - 1);
                    caretChar = document.getParagraph(caretLine).length();
                }
                ensureCaretVisible();
                repaint();
                fireCaretUpdate();
                break;

            case KeyEvent.VK_RIGHT:
                if (cellChar < cellPara.length()) {
                    cellChar++;
                    cellSelAnchorParaIndex = cellParaIndex;
                    cellSelAnchorChar = cellChar;
                } else if (cellParaIndex < cell.paragraphs.size() - 1) {
                    cellParaIndex++;
                    cellChar = 0;
                    cellSelAnchorParaIndex = cellParaIndex;
                    cellSelAnchorChar = cellChar;
                } else if (tableEditCol < table.columnCount() - 1) {
                    moveToCell(tableEditRow, tableEditCol + 1, true);
                } else if (tableEditRow < table.rowCount() - 1) {
                    moveToCell(tableEditRow + 1, 0, true);
                } else {
                    int line = tableEditLine;
                    exitCellEditMode();
                    // This is clamped to the last paragraph, so a table at the end of the document
                    // leaves the caret at the start of its own paragraph.
                    caretLine = Math.min(document.getParagraphCount() - 1, line + 1);
                    caretChar = 0;
                }
                ensureCaretVisible();
                repaint();
                fireCaretUpdate();
                break;

            case KeyEvent.VK_UP:
                if (tableEditRow > 0) {
                    moveToCell(tableEditRow - 1, tableEditCol, true);
                } else {
                    int line = tableEditLine;
                    exitCellEditMode();
                    caretLine = Math.max(0, line - 1);
                    caretChar = document.getParagraph(caretLine).length();
                }
                ensureCaretVisible();
                repaint();
                fireCaretUpdate();
                break;

            case KeyEvent.VK_DOWN:
                if (tableEditRow < table.rowCount() - 1) {
                    moveToCell(tableEditRow + 1, tableEditCol, true);
                } else {
                    int line = tableEditLine;
                    exitCellEditMode();
                    caretLine = Math.min(document.getParagraphCount() - 1, line + 1);
                    caretChar = 0;
                }
                ensureCaretVisible();
                repaint();
                fireCaretUpdate();
                break;

            case KeyEvent.VK_TAB:
                // Tab wraps across rows. With 3 columns, row 1 col 2 goes to row 2 col 0.
                // Shift+Tab at row 0 col 0 gives row -1, which leaves the table to the paragraph
                // before it.
                int nextCol = tableEditCol + (shift ? -1 : 1);
                int nextRow = tableEditRow;
                if (nextCol < 0) {
                    nextCol = table.columnCount() - 1;
                    nextRow--;
                } else if (nextCol >= table.columnCount()) {
                    nextCol = 0;
                    nextRow++;
                }
                if (nextRow < 0 || nextRow >= table.rowCount()) {
                    int line = tableEditLine;
                    exitCellEditMode();
                    if (nextRow < 0) {
                        caretLine = Math.max(0, line - 1);
                        caretChar = document.getParagraph(caretLine).length();
                    } else {
                        caretLine = Math.min(document.getParagraphCount() - 1, line + 1);
                        caretChar = 0;
                    }
                    // Only the Tab exit clears the document selection here.
                    clearSelection();
                } else {
                    moveToCell(nextRow, nextCol, !shift);
                }
                ensureCaretVisible();
                repaint();
                fireCaretUpdate();
                break;

            case KeyEvent.VK_ENTER:
                // One snapshot covers both the selection deletion and the split, so a single undo
                // reverts both.
                pushUndoSnapshot(tableEditLine, tableEditLine);
                if (hasCellSelection()) {
                    deleteCellSelection();
                }
                // Re-read the paragraph because deleting a selection can merge paragraphs and
                // change cellParaIndex, which would leave the earlier cellPara stale. Splitting at
                // cellChar then puts the text after the caret into a new paragraph just below.
                cellPara = cell.paragraphs.get(cellParaIndex);
                Paragraph tail = cellPara.splitAt(cellChar);
                cell.paragraphs.add(cellParaIndex + 1, tail);
                cellParaIndex++;
                cellChar = 0;
                cellSelAnchorParaIndex = cellParaIndex;
                cellSelAnchorChar = cellChar;
                relayoutRange(tableEditLine, tableEditLine, tableEditLine, tableEditLine);
                ensureCaretVisible();
                repaint();
                fireCaretUpdate();
                break;

            // Home and End act only within the current cell paragraph and change no text, so no
            // relayout is done.
            case KeyEvent.VK_HOME:
                cellChar = 0;
                cellSelAnchorParaIndex = cellParaIndex;
                cellSelAnchorChar = cellChar;
                repaint();
                fireCaretUpdate();
                break;

            case KeyEvent.VK_END:
                cellChar = cellPara.length();
                cellSelAnchorParaIndex = cellParaIndex;
                cellSelAnchorChar = cellChar;
                repaint();
                fireCaretUpdate();
                break;

            // Esc puts the caret at the start of the table's own paragraph.
            case KeyEvent.VK_ESCAPE:
                int line = tableEditLine;
                exitCellEditMode();
                caretLine = line;
                caretChar = 0;
                clearSelection();
                repaint();
                break;

            default:
                break;
        }
    }

    /**
     * Checks run in priority order: popup trigger, Ctrl cross-reference jump, header/footer band,
     * footnote band, left margin, table border, table cell, image handle, image, shift-extend,
     * then plain caret placement.
     */
    @Override
    public void mousePressed(MouseEvent e) {
        requestFocusInWindow();
        // Convert the raw panel-pixel coordinates back to unzoomed (logical) space
        // before hit-testing.
        int logicalX = (int) Math.round((e.getX() - centeringOffsetX()) / zoomFactor);
        // Only X has a centering offset. For example, zoom 2.0, offset 100 and x 300 give logical
        // x (300 - 100) / 2 = 100, while y is only divided by the zoom.
        int logicalY = (int) Math.round(e.getY() / zoomFactor);
        // A popup-trigger press inside a header/footer band or on a footnote entry
        // places an edit caret there; anywhere else it opens the context menu.
        int hfPopupPage = headerBandPageAt(logicalX, logicalY);
        boolean hfPopupIsHeader = hfPopupPage >= 0;
        // The header is tested first; the footer is checked only when the press is not in a header
        // band.
        if (!hfPopupIsHeader) {
            hfPopupPage = footerBandPageAt(logicalX, logicalY);
        }
        boolean hfPopupInBand = hfPopupPage >= 0;
        int footnotePopupPage = footnoteBandPageAt(logicalX, logicalY);
        boolean footnotePopupInBand = footnotePopupPage >= 0;
        if (e.isPopupTrigger()) {
            if (hfPopupInBand) {
                selectedImageLine = -1;
                clearSelection();
                editingHeader = hfPopupIsHeader;
                editingFooter = !hfPopupIsHeader;
                hfEditPageIndex = hfPopupPage;
                hfSelAnchor = -1;
                hfCaretPos = hfCharIndexAtClick(logicalX, logicalY, hfPopupPage, hfPopupIsHeader);
                repaint();
                fireCaretUpdate();
            } else if (footnotePopupInBand) {
                FootnoteHit hit = footnoteHitAt(logicalX, logicalY, footnotePopupPage);
                if (hit != null) {
                    selectedImageLine = -1;
                    clearSelection();
                    editingHeader = false;
                    editingFooter = false;
                    hfSelAnchor = -1;
                    if (isEditingCell()) exitCellEditMode();
                    editingFootnoteId = hit.footnoteId;
                    footnoteEditPageIndex = footnotePopupPage;
                    footnoteSelAnchor = -1;
                    footnoteCaretPos = hit.charIndex;
                    repaint();
                    fireCaretUpdate();
                }
                // A popup trigger in the footnote band but off any entry does nothing.
            } else {
                showContextMenuAt(e);
            }
            return;
        }
        // Presses with other buttons that are not popup triggers are ignored.
        if (!SwingUtilities.isLeftMouseButton(e)) return;
        // Ctrl+click jumps to a cross-reference's target. Tries the clicked position
        // first, then the caret position just before it.
        if (e.isControlDown()) {
            // getCaretPositionFromMouse takes raw panel coordinates, not the logical ones computed
            // above.
            int[] refPos = getCaretPositionFromMouse(e.getX(), e.getY());
            Long refTarget = crossReferenceTargetIdAt(refPos[0], refPos[1]);
            // The refPos[1] > 0 check keeps the fallback index from going to -1.
            if (refTarget == null && refPos[1] > 0) {
                refTarget = crossReferenceTargetIdAt(refPos[0], refPos[1] - 1);
            }
            // If there is no target, or navigation fails, the press goes on as an ordinary click.
            if (refTarget != null && navigateToCrossReferenceTarget(refTarget)) {
                return;
            }
        }
        dragTopEdgeArmed = false;
        dragBottomEdgeArmed = false;
        validateSelectedImage();
        // A click in a header/footer band enters band editing only on a double-click
        // or while that same band is already being edited; otherwise it is handled
        // like a click in the document area.
        int hfPage = headerBandPageAt(logicalX, logicalY);
        boolean clickedHeader = hfPage >= 0;
        if (!clickedHeader) hfPage = footerBandPageAt(logicalX, logicalY);
        // Footer is set only when header is not, so at most one band is being edited.
        boolean clickedFooter = !clickedHeader && hfPage >= 0;
        boolean alreadyEditingThisBand = (clickedHeader && editingHeader) || (clickedFooter && editingFooter);
        if ((clickedHeader || clickedFooter) && (alreadyEditingThisBand || e.getClickCount() >= 2)) {
            selectedImageLine = -1;
            clearSelection();
            editingHeader = clickedHeader;
            editingFooter = clickedFooter;
            hfEditPageIndex = hfPage;
            int newCaret = hfCharIndexAtClick(logicalX, logicalY, hfPage, clickedHeader);
            // Shift extends only within the band already being edited. The anchor is set once, so
            // repeated shift-clicks keep the first anchor.
            if (e.isShiftDown() && alreadyEditingThisBand) {
                if (hfSelAnchor < 0) {
                    hfSelAnchor = hfCaretPos;
                }
            } else {
                hfSelAnchor = -1;
            }
            hfCaretPos = newCaret;
            repaint();
            fireCaretUpdate();
            return;
        }
        // Any other click ends a header/footer editing session and continues below.
        if (editingHeader || editingFooter) {
            editingHeader = false;
            editingFooter = false;
            hfSelAnchor = -1;
        }
        // A footnote entry is entered for editing on a double-click or while a
        // footnote is already being edited; any other click ends footnote editing.
        {
            int footnotePage = footnoteBandPageAt(logicalX, logicalY);
            boolean clickedFootnoteBand = footnotePage >= 0;
            // This is true for any footnote, so while one is being edited a single click moves
            // into another entry.
            boolean alreadyEditingAFootnote = editingFootnoteId >= 0;
            if (clickedFootnoteBand && (alreadyEditingAFootnote || e.getClickCount() >= 2)) {
                FootnoteHit hit = footnoteHitAt(logicalX, logicalY, footnotePage);
                if (hit != null) {
                    selectedImageLine = -1;
                    clearSelection();
                    editingHeader = false;
                    editingFooter = false;
                    hfSelAnchor = -1;
                    if (isEditingCell()) exitCellEditMode();
                    // This must be computed before editingFootnoteId is overwritten. Shift only
                    // extends a selection within the footnote that was already being edited.
                    boolean sameFootnoteAlreadyEditing = (editingFootnoteId == hit.footnoteId);
                    editingFootnoteId = hit.footnoteId;
                    footnoteEditPageIndex = footnotePage;
                    if (e.isShiftDown() && sameFootnoteAlreadyEditing) {
                        if (footnoteSelAnchor < 0) footnoteSelAnchor = footnoteCaretPos;
                    } else {
                        footnoteSelAnchor = -1;
                    }
                    footnoteCaretPos = hit.charIndex;
                    repaint();
                    fireCaretUpdate();
                    return;
                }
            }
            // This is reached when the click did not land on an entry, so footnote editing ends.
            if (editingFootnoteId >= 0) {
                editingFootnoteId = -1;
                footnoteSelAnchor = -1;
            }
        }
        // Clicking in the left margin selects the whole paragraph there.
        if (isInLeftMargin(e.getX())) {
            int[] pos = getCaretPositionFromMouse(e.getX(), e.getY());
            int paraIndex = pos[0];
            int paraStart = toAbsoluteOffset(new int[]{paraIndex, 0});
            int paraEnd = paraStart + document.getParagraph(paraIndex).length();
            setSelection(paraStart, paraEnd);
            fireCaretUpdate();
            return;
        }
        // A shift+click extends the selection, so the click effects below that
        // ignore this modifier only apply without shift.
        if (!e.isShiftDown()) {
            // Table border resize takes priority over text selection for clicks exactly
            // on a cell border — dragging it must not start a character selection drag.
            int[] tableHandle = tableResizeHandleAt(logicalX, logicalY);
            // The handle array holds: [0] kind, 0 for a column border or else a row; [1] the
            // table's line; [2] the border index; [3] the starting size.
            if (tableHandle != null) {
                if (isEditingCell()) exitCellEditMode();
                resizeTableLine = tableHandle[1];
                resizeTableIndex = tableHandle[2];
                resizeTableStartSize = tableHandle[3];
                TableData table = document.getParagraph(resizeTableLine).table;
                if (tableHandle[0] == 0) {
                    resizingTableColumn = true;
                    resizeTableStartPos = logicalX;
                    // This is the width of the column to the right of the border, or 0 when the
                    // border follows the last column.
                    resizeTableStartSize2 = (resizeTableIndex < table.columnWidths.size() - 1)
                            ? table.columnWidths.get(resizeTableIndex + 1).intValue() : 0;
                } else {
                    resizingTableRow = true;
                    resizeTableStartPos = logicalY;
                }
                // The snapshot is taken at press time, before any drag changes sizes.
                pushUndoSnapshot(resizeTableLine, resizeTableLine);
                return;
            }
            // Clicking on a table starts edit mode on that cell.
            if (tryEnterCellEditModeAt(logicalX, logicalY)) {
                ensureCaretVisible();
                repaint();
                fireCaretUpdate();
                return;
            }
            // Clicking anywhere outside a table cell exits any active cell edit mode.
            if (isEditingCell()) exitCellEditMode();
            // A press on the selected image's resize handle starts an image resize.
            if (selectedImageLine >= 0) {
                Rectangle imgRect = imageRectFor(selectedImageLine);
                // The rectangle may be null, and then no resize starts.
                if (imgRect != null && imageHandleRectFor(imgRect).contains(logicalX, logicalY)) {
                    resizingImage = true;
                    resizeStartX = logicalX;
                    Paragraph imgPara = document.getParagraph(selectedImageLine);
                    resizeStartWidth = imgPara.imageDisplayWidth;
                    resizeStartHeight = imgPara.imageDisplayHeight;
                    pushUndoSnapshot(selectedImageLine, selectedImageLine);
                    return;
                }
            }
            // Clicking on an image selects it and puts the caret at its paragraph start.
            int hitImageLine = imageParagraphAtPoint(logicalX, logicalY);
            if (hitImageLine >= 0) {
                selectedImageLine = hitImageLine;
                caretLine = hitImageLine;
                caretChar = 0;
                // Selecting an image collapses any text selection onto the caret at its paragraph
                // start.
                selStartLine = selEndLine = caretLine;
                selStartChar = selEndChar = caretChar;
                selecting = false;
                refreshTypingStyle();
                repaint();
                fireCaretUpdate();
                return;
            }
            selectedImageLine = -1;
        } else {
            // A shift-click always deselects the image.
            selectedImageLine = -1;
        }
        if (e.isShiftDown()) {
            // The current caret becomes the anchor only when no selection is active; otherwise the
            // existing start is kept.
            if (!selecting) {
                selStartLine = caretLine;
                selStartChar = caretChar;
            }
            int[] rawPos = getCaretPositionFromMouse(e.getX(), e.getY());
            // Skipping forward only applies when the click moves the selection endpoint
            // forward past the current start — when it lands before/at the start instead,
            // skipping forward would move the endpoint *backward* past the marker,
            // making the shorter selection miss the marker it should contain.
            boolean forward = rawPos[0] > selStartLine
                    || (rawPos[0] == selStartLine && rawPos[1] >= selStartChar);
            int[] pos = skipMarkerForClick(rawPos, forward);
            selEndLine = pos[0];
            selEndChar = pos[1];
            caretLine = pos[0];
            caretChar = pos[1];
            // A shift-click back onto the start leaves no selection.
            selecting = selStartLine != selEndLine || selStartChar != selEndChar;
            refreshTypingStyle();
            ensureCaretVisible();
            repaint();
            fireCaretUpdate();
            return;
        }
        // A plain click places the caret and collapses the selection there.
        int[] pos = skipMarkerForClick(getCaretPositionFromMouse(e.getX(), e.getY()), true);
        caretLine = pos[0];
        caretChar = pos[1];
        selStartLine = caretLine;
        selStartChar = caretChar;
        selEndLine = caretLine;
        selEndChar = caretChar;
        selecting = false;
        refreshTypingStyle();
        repaint();
        fireCaretUpdate();
    }
}
