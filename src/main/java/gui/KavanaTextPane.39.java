package gui;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.font.TextHitInfo;
import java.awt.font.TextLayout;
import java.awt.print.Printable;
import java.text.AttributedString;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JPanel;
import javax.swing.Scrollable;

public class KavanaTextPane extends JPanel implements KeyListener, InputMethodListener, MouseListener, MouseMotionListener, MouseWheelListener, Printable, Scrollable {
    private int PADDING_TOP = (int) (0.9645669291338583 * DPI);

    private int PADDING_LEFT = (int) (1.0 * DPI);
    /**
     * At least 2 px; at a DPI of 96 the product is 5.67, truncated to 5.
     */
    private static final int TABLE_CELL_PADDING_PX = Math.max(2, (int) (0.05905511811023623 * DPI));
    private int HEADER_HEIGHT;

    RichDocument document = new RichDocument();
    private final List<VisualLine> visualLines = new ArrayList<>();

    int caretLine = 0;
    int caretChar = 0;

    TextStyle currentTypingStyle = TextStyle.defaultStyle();

    private int selectedImageLine = -1;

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

    private boolean initialRephGuard = false;

    /** A visual line on a page (logical pixels), with offsetInRealLine giving its
     * starting char index within the underlying real line.
     */
    static final class VisualLine {
        int realLineIndex;
        final int offsetInRealLine;
        final int length;
        int height;
        int ascent;
        int pageIndex;
        int yOnPage;
        /** Reference y position on the page (logical units); -1 when unset. */
        int refYOnPage = -1;
        boolean isLastLineOfParagraph;
        int columns = 1;
        int columnIndex;
        int columnX;
        boolean landscape;
        TextLayout layout;
        double contentWidth;
        AttributedString attributedText;
        boolean hasBaselineShift;
        /** When this visual line is a row of a table, the index of that row in the
         * paragraph's table.rows; -1 for non-table lines. */
        int tableRowIndex = -1;

        VisualLine(int realLineIndex, int offsetInRealLine, int length) {
            this.realLineIndex = realLineIndex;
            this.offsetInRealLine = offsetInRealLine;
            this.length = length;
        }
    }

    /** Maps a logical-space click to (realLineIndex, rowIndex, colIndex) for a table,
     * or null if (logicalX, logicalY) does not land on one.
     */
    private int[] tableCellAt(int logicalX, int logicalY) {
        for (VisualLine vl : visualLines) {
            if (vl.tableRowIndex < 0) continue;
            int pageX = pageXFor(vl.pageIndex);
            int pageY = pageYFor(vl.pageIndex);
            int rowTop = pageY + PADDING_TOP + HEADER_HEIGHT + vl.yOnPage;
            int rowBottom = rowTop + vl.height;
            if (logicalY < rowTop || logicalY >= rowBottom) continue;
            Paragraph tablePara = document.getParagraph(vl.realLineIndex);
            if (!tablePara.isTable()) continue;
            TableData table = tablePara.table;
            int lineX = pageX + PADDING_LEFT + headingIndent(tablePara) + listIndent(tablePara);
            int totalWidth = table.totalWidthPx();
            // Once a row band matches y, an x outside the table ends the search with null; no
            // other line is tried.
            if (logicalX < lineX || logicalX >= lineX + totalWidth) return null;
            int cellX = lineX;
            int col = -1;
            for (int c = 0; c < table.columnWidths.size(); c++) {
                int colWidth = table.columnWidths.get(c);
                if (logicalX < cellX + colWidth) {
                    col = c;
                    break;
                }
                cellX += colWidth;
            }
            // The loop falls through only when x is inside totalWidthPx but past the summed column
            // widths; such clicks go to the last column.
            if (col == -1) col = table.columnWidths.size() - 1;
            return new int[]{vl.realLineIndex, vl.tableRowIndex, col};
        }
        return null;
    }

    /**
     * Hit-tests the same way as tableCellAt and then puts the caret at the clicked character in
     * the hit cell. Returns false when no table row is at that y or x is outside the table.
     */
    private boolean tryEnterCellEditModeAt(int logicalX, int logicalY) {
        for (VisualLine vl : visualLines) {
            if (vl.tableRowIndex < 0) continue;
            int pageX = pageXFor(vl.pageIndex);
            int pageY = pageYFor(vl.pageIndex);
            int rowTop = pageY + PADDING_TOP + HEADER_HEIGHT + vl.yOnPage;
            int rowBottom = rowTop + vl.height;
            if (logicalY < rowTop || logicalY >= rowBottom) continue;
            Paragraph tablePara = document.getParagraph(vl.realLineIndex);
            if (!tablePara.isTable()) continue;
            TableData table = tablePara.table;
            int lineX = pageX + PADDING_LEFT + headingIndent(tablePara) + listIndent(tablePara);
            int totalWidth = table.totalWidthPx();
            if (logicalX < lineX || logicalX >= lineX + totalWidth) return false;
            int cellX = lineX;
            int col = -1;
            int cellLeft = lineX;
            for (int c = 0; c < table.columnWidths.size(); c++) {
                int colWidth = table.columnWidths.get(c);
                if (logicalX < cellX + colWidth) {
                    col = c;
                    cellLeft = cellX;
                    break;
                }
                cellX += colWidth;
            }
            if (col == -1) {
                col = table.columnWidths.size() - 1;
                // After the loop, cellX is the right edge of the last column, so subtracting that
                // column's width gives its left edge.
                cellLeft = cellX - table.columnWidths.get(col);
            }
            selectedImageLine = -1;
            clearSelection();
            tableEditLine = vl.realLineIndex;
            tableEditRow = vl.tableRowIndex;
            tableEditCol = col;
            caretLine = tableEditLine;
            // While a cell is being edited, caretLine points at the table paragraph and caretChar
            // holds the edited row index, not a character offset.
            caretChar = tableEditRow;
            TableCell cell = table.rows.get(tableEditRow).cells.get(tableEditCol);
            // Local coordinates are measured from the cell content, inside the padding, so clicks
            // in the padding give negative values.
            int localX = logicalX - (cellLeft + TABLE_CELL_PADDING_PX);
            int localY = logicalY - (rowTop + TABLE_CELL_PADDING_PX);
            int[] pos = cellCaretPositionFromLocalPoint(cell, localX, localY);
            cellParaIndex = pos[0];
            cellChar = pos[1];
            // The anchor equals the caret, so entering a cell starts with no in-cell or block
            // selection.
            cellSelAnchorParaIndex = cellParaIndex;
            cellSelAnchorChar = cellChar;
            blockSelAnchorRow = tableEditRow;
            blockSelAnchorCol = tableEditCol;
            refreshTypingStyle();
            return true;
        }
        return false;
    }

    /** Maps a point in a cell's local coordinate space (origin at the cell content's
     * top-left, x may go slightly negative for left-of-content clicks) to an
     * { paraIndex, charIndex } caret position inside the cell. */
    private int[] cellCaretPositionFromLocalPoint(TableCell cell, int localX, int localY) {
        // A click above the content, in the top padding, maps to the first line.
        if (localY < 0) localY = 0;
        int y = 0;
        VisualLine target = null;
        int targetPi = -1;
        if (cell.cachedLinesPerParagraph != null) {
            outer:
            for (int pi = 0; pi < cell.cachedLinesPerParagraph.size(); pi++) {
                for (VisualLine vl : cell.cachedLinesPerParagraph.get(pi)) {
                    // The target becomes the last line whose top is at or above localY. A click
                    // below the cell's last line picks that last line; with heights 20 and 20,
                    // localY 50 selects the second line.
                    if (y > localY) break outer;
                    target = vl;
                    targetPi = pi;
                    if (localY < y + vl.height) break outer;
                    y += vl.height;
                }
            }
        }
        // A cell with no cached layout yields paragraph 0, char 0.
        if (target == null) return new int[]{0, 0};
        if (target.layout == null || target.length == 0) {
            return new int[]{targetPi, target.offsetInRealLine};
        }
        // A click at or left of the content start goes to the line start without a hit test.
        if (localX <= 0) return new int[]{targetPi, target.offsetInRealLine};
        // The line is already chosen, so the hit test uses y 0. The insertion index is capped at
        // the line length so a hit past the end stays on this visual line instead of landing at
        // the next line's offset.
        TextHitInfo hit = target.layout.hitTestChar(localX, 0);
        int idx = Math.min(hit.getInsertionIndex(), target.length);
        return new int[]{targetPi, target.offsetInRealLine + idx};
    }

    /** Selects the word (or whitespace run) containing cellChar in the active cell's
     * caret paragraph. The anchor moves to the word start and the head to the word end. */
    private void selectWordInActiveCell() {
        Paragraph p = activeCell().paragraphs.get(cellParaIndex);
        String text = p.getPlainText();
        int n = text.length();
        if (n == 0) {
            cellSelAnchorParaIndex = cellParaIndex;
            cellSelAnchorChar = 0;
            cellChar = 0;
            repaint();
            return;
        }
        // The position is capped at n - 1 so a caret at the end of the text still selects the last
        // word. For "ab cd" with cellChar 5, pos is 4 and the selection becomes 3..5.
        int pos = Math.max(0, Math.min(cellChar, n - 1));
        BreakIterator wb = BreakIterator.getWordInstance();
        wb.setText(text);
        int start = wb.first();
        int end = wb.next();
        while (end != BreakIterator.DONE) {
            if (start <= pos && pos < end) break;
            start = end;
            end = wb.next();
        }
        // If no word segment contains pos, the whole paragraph is selected.
        if (end == BreakIterator.DONE) {
            start = 0;
            end = n;
        }
        cellSelAnchorParaIndex = cellParaIndex;
        cellSelAnchorChar = start;
        cellChar = end;
        repaint();
    }

    /** Maps a logical-space point to the (row, col) of one of the table's own cells,
     * clamped to the table's first/last row and column. Returns null if the paragraph
     * at tableLine is not a table or has no laid-out rows. */
    private int[] cellRowColAt(int tableLine, int logicalX, int logicalY) {
        Paragraph tablePara = document.getParagraph(tableLine);
        if (!tablePara.isTable()) return null;
        TableData table = tablePara.table;
        Integer hitRow = null;
        int hitPageX = 0;
        Integer topRow = null, bottomRow = null;
        int topPageX = 0, bottomPageX = 0;
        int topY = Integer.MAX_VALUE, bottomY = Integer.MIN_VALUE;
        for (VisualLine vl : visualLines) {
            if (vl.realLineIndex != tableLine || vl.tableRowIndex < 0) continue;
            int pageX = pageXFor(vl.pageIndex);
            int pageY = pageYFor(vl.pageIndex);
            int rowTop = pageY + PADDING_TOP + HEADER_HEIGHT + vl.yOnPage;
            int rowBottom = rowTop + vl.height;
            if (logicalY >= rowTop && logicalY < rowBottom) {
                hitRow = vl.tableRowIndex;
                hitPageX = pageX;
                break;
            }
            if (rowTop < topY) {
                topY = rowTop;
                topRow = vl.tableRowIndex;
                topPageX = pageX;
            }
            if (rowBottom > bottomY) {
                bottomY = rowBottom;
                bottomRow = vl.tableRowIndex;
                bottomPageX = pageX;
            }
        }
        int row;
        int pageX;
        if (hitRow != null) {
            row = hitRow;
            pageX = hitPageX;
        } else if (topRow != null && logicalY < topY) {
            row = topRow;
            pageX = topPageX;
        } else if (bottomRow != null) {
            row = bottomRow;
            pageX = bottomPageX;
        } else {
            return null;
        }
        int lineX = pageX + PADDING_LEFT + headingIndent(tablePara) + listIndent(tablePara);
        int cellX = lineX;
        // The default of the last column catches x to the right of the table, and the check below
        // forces column 0 for x left of it.
        int col = table.columnWidths.size() - 1;
        for (int c = 0; c < table.columnWidths.size(); c++) {
            int colWidth = table.columnWidths.get(c);
            if (logicalX < cellX + colWidth) {
                col = c;
                break;
            }
            cellX += colWidth;
        }
        if (logicalX < lineX) col = 0;
        return new int[]{row, col};
    }

    /** Updates the in-cell selection from the point (rawX, rawY). Inside the anchor cell
     * this moves the caret within that cell; in another cell, that cell becomes the
     * current cell while the anchor cell stays. */
    private void updateCellSelectionFromMouse(int rawX, int rawY) {
        if (!isEditingCell()) return;
        // Raw component x is shifted by the centering offset before unzooming; y has no offset. At
        // zoom 2.0 with offset 100, a raw x of 300 gives a logical x of 100.
        int logicalX = (int) Math.round((rawX - centeringOffsetX()) / zoomFactor);
        int logicalY = (int) Math.round(rawY / zoomFactor);
        int[] hit = cellRowColAt(tableEditLine, logicalX, logicalY);
        if (hit == null) return;
        int hitRow = hit[0];
        int hitCol = hit[1];
        // Dragging inside the anchor cell moves the in-cell caret. Entering any other cell only
        // changes the current cell, which turns the drag into a block selection with the anchor
        // fixed.
        if (hitRow == blockSelAnchorRow && hitCol == blockSelAnchorCol) {
            tableEditRow = hitRow;
            tableEditCol = hitCol;
            Paragraph tablePara = document.getParagraph(tableEditLine);
            TableData table = tablePara.table;
            if (tableEditCol < 0 || tableEditCol >= table.columnWidths.size()) return;
            for (VisualLine vl : visualLines) {
                if (vl.realLineIndex != tableEditLine || vl.tableRowIndex != tableEditRow) continue;
                int pageX = pageXFor(vl.pageIndex);
                int pageY = pageYFor(vl.pageIndex);
                int rowTop = pageY + PADDING_TOP + HEADER_HEIGHT + vl.yOnPage;
                int rowBottom = rowTop + vl.height;
                int lineX = pageX + PADDING_LEFT + headingIndent(tablePara) + listIndent(tablePara);
                int cellLeft = lineX;
                for (int cc = 0; cc < tableEditCol; cc++) cellLeft += table.columnWidths.get(cc);
                int cellWidth = table.columnWidths.get(tableEditCol);
                // The point is clamped into the cell, with -1 keeping it inside the right and
                // bottom edges, so dragging outside the row still yields a caret in the anchor
                // cell.
                int clampedX = Math.max(cellLeft, Math.min(logicalX, cellLeft + cellWidth - 1));
                int clampedY = Math.max(rowTop, Math.min(logicalY, rowBottom - 1));
                TableCell cell = table.rows.get(tableEditRow).cells.get(tableEditCol);
                int localX = clampedX - (cellLeft + TABLE_CELL_PADDING_PX);
                int localY = clampedY - (rowTop + TABLE_CELL_PADDING_PX);
                int[] pos = cellCaretPositionFromLocalPoint(cell, localX, localY);
                cellParaIndex = pos[0];
                cellChar = pos[1];
                repaint();
                return;
            }
            return;
        }
        tableEditRow = hitRow;
        tableEditCol = hitCol;
        repaint();
    }

    private void handleCellCharTyped(char c) {
        // The snapshot covers only the table paragraph and is taken before the selection is
        // deleted or the character inserted, so one undo restores both.
        pushUndoSnapshot(tableEditLine, tableEditLine);
        // With a block selection, typing goes into the anchor cell after the caret is reset to its
        // start.
        if (hasBlockCellSelection()) {
            tableEditRow = blockSelAnchorRow;
            tableEditCol = blockSelAnchorCol;
            resetCellCaretToStart();
        } else if (hasCellSelection()) {
            deleteCellSelection();
        }
        TableCell cell = activeCell();
        Paragraph p = cell.paragraphs.get(cellParaIndex);
        p.insert(cellChar, c, currentTypingStyle);
        cellChar++;
        if (initialRephGuard && isRephGuardTrigger(c)) {
            // Keep the caret after any joiners inserted at or before it
            changeRephJoiners(p, cellChar - 1, cellChar, true, false,
                    (idx, inserted) -> { if (cellChar >= idx) cellChar++; });
        }
        // The anchor follows the caret, so no selection remains after typing.
        cellSelAnchorParaIndex = cellParaIndex;
        cellSelAnchorChar = cellChar;
        // Only the table paragraph is laid out again. Caret visibility is checked afterwards
        // because it depends on the new line positions.
        relayoutRange(tableEditLine, tableEditLine, tableEditLine, tableEditLine);
        refreshCrossReferencesAndRelayoutIfNeeded();
        ensureCaretVisible();
        repaint();
        fireCaretUpdate();
    }
}
