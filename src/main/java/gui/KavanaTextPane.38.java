package gui;
import java.awt.Color;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.font.TextLayout;
import java.awt.print.Printable;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import javax.swing.JPanel;
import javax.swing.Scrollable;

/**
 * Rich, paginated text pane.
 */
public class KavanaTextPane extends JPanel
        implements KeyListener, InputMethodListener, MouseListener, MouseMotionListener,
        MouseWheelListener, Printable, Scrollable {

    private int PADDING_TOP = (int) (0.9645669291338583 * KavanaTextPane.DPI);
    private int PADDING_LEFT = (int) (1.0 * KavanaTextPane.DPI);
    private int HEADER_HEIGHT;
    RichDocument document = new RichDocument();
    private final List<VisualLine> visualLines = new ArrayList<>();
    int caretLine = 0;
    int caretChar = 0;
    TextStyle currentTypingStyle = TextStyle.defaultStyle();

    // Table cell editing state (-1 = not editing a cell).
    private int tableEditLine = -1;
    private int tableEditRow = -1;
    private int tableEditCol = -1;
    private int cellParaIndex = 0;
    private int cellChar = 0;
    private int cellSelAnchorParaIndex = -1;
    private int cellSelAnchorChar = -1;
    private int blockSelAnchorRow = -1;
    private int blockSelAnchorCol = -1;

    static final class VisualLine {
        int realLineIndex;
        final int offsetInRealLine;
        final int length;
        int height;
        int ascent;
        int pageIndex;
        int yOnPage;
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
        // Row of the table this line paints; -1 when the line is not a table row.
        int tableRowIndex = -1;

        VisualLine(int realLineIndex, int offsetInRealLine, int length) {
            this.realLineIndex = realLineIndex;
            this.offsetInRealLine = offsetInRealLine;
            this.length = length;
        }
    }

    /** One row of a table: a list of cells, one per column. */
    public static final class TableRow {
        List<TableCell> cells = new ArrayList<>();
        TableRow() {}
        TableRow(int columnCount) {
            for (int c = 0; c < columnCount; c++) cells.add(new TableCell());
        }
        TableRow copy() {
            TableRow r = new TableRow();
            for (TableCell c : cells) r.cells.add(c.copy());
            return r;
        }
        /** Same, but copies every cell for pasting. */
        TableRow copyForPaste() {
            TableRow r = new TableRow();
            for (TableCell c : cells) r.cells.add(c.copyForPaste());
            return r;
        }
    }

    private void clearBlockCellSelectionContent() {
        int[] n = normalizedBlockCellSelection();
        int minRow = n[0], minCol = n[1], maxRow = n[2], maxCol = n[3];
        TableData table = document.getParagraph(tableEditLine).table;
        for (int r = minRow; r <= maxRow; r++) {
            // Rows may hold fewer cells than the selection spans, so the column loop stops at the
            // row's own cell count.
            for (int c = minCol; c <= maxCol && c < table.rows.get(r).cells.size(); c++) {
                TableCell cell = table.rows.get(r).cells.get(c);
                // Each cleared cell keeps one empty paragraph, because the caret code reads
                // paragraphs.get(0) and paragraphs.size() - 1.
                cell.paragraphs.clear();
                cell.paragraphs.add(new Paragraph());
            }
        }
        // Caret moves to the start of the anchor cell.
        tableEditRow = blockSelAnchorRow;
        tableEditCol = blockSelAnchorCol;
        resetCellCaretToStart();
    }

    private void copySelectedBlockCellText() {
        if (!hasBlockCellSelection()) return;
        // Does nothing when there is no block selection. Otherwise the text from
        // getSelectedBlockCellText goes to the system clipboard.
        StringSelection sel = new StringSelection(getSelectedBlockCellText());
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(sel, null);
    }

    /**
     * Spreads totalWidthPx over the columns and gives the leftover pixels to the first columns,
     * one each, so the sum stays exact. For example, 500 px over 3 columns gives base 166 and
     * remainder 2, so the widths are 167, 167, 166. A table with no columns is left unchanged.
     */
    private void redistributeColumnWidthsEvenly(TableData table, int totalWidthPx) {
        int n = table.columnCount();
        if (n <= 0) return;
        int base = totalWidthPx / n;
        int remainder = totalWidthPx - base * n;
        for (int c = 0; c < n; c++) {
            table.columnWidths.set(c, base + (c < remainder ? 1 : 0));
        }
    }

    /**
     * Collapses the text selection: the anchor equals the caret, so hasCellSelection is false.
     * While a cell is being edited, caretChar holds the table row index rather than a character
     * offset.
     */
    private void resetCellCaretToStart() {
        cellParaIndex = 0;
        cellChar = 0;
        cellSelAnchorParaIndex = 0;
        cellSelAnchorChar = 0;
        caretLine = tableEditLine;
        caretChar = tableEditRow;
    }

    /**
     * When inserting above, tableEditRow is incremented afterwards so the caret stays on the row
     * it was in, which has moved down by one.
     */
    public void insertTableRow(boolean below) {
        if (!isEditingCell()) return;
        int tableLine = tableEditLine;
        TableData table = document.getParagraph(tableLine).table;
        pushUndoSnapshot(tableLine, tableLine);
        int insertIdx = tableEditRow + (below ? 1 : 0);
        table.insertRow(insertIdx);
        if (!below) tableEditRow++;
        resetCellCaretToStart();
        relayoutRange(tableLine, tableLine, tableLine, tableLine);
        ensureCaretVisible();
        repaint();
        fireCaretUpdate();
    }

    public void deleteTableRow() {
        if (!isEditingCell()) return;
        int tableLine = tableEditLine;
        TableData table = document.getParagraph(tableLine).table;
        // A table keeps at least one row. The check comes before pushUndoSnapshot so a refused
        // delete leaves no undo step.
        if (table.rowCount() <= 1) return;
        pushUndoSnapshot(tableLine, tableLine);
        table.deleteRow(tableEditRow);
        // Clamps the index when the last row was deleted.
        tableEditRow = Math.min(tableEditRow, table.rowCount() - 1);
        resetCellCaretToStart();
        relayoutRange(tableLine, tableLine, tableLine, tableLine);
        refreshCrossReferencesAndRelayoutIfNeeded();
        ensureCaretVisible();
        repaint();
        fireCaretUpdate();
    }

    public void insertTableColumn(boolean right) {
        if (!isEditingCell()) return;
        int tableLine = tableEditLine;
        TableData table = document.getParagraph(tableLine).table;
        int oldTotal = table.totalWidthPx();
        pushUndoSnapshot(tableLine, tableLine);
        int insertIdx = tableEditCol + (right ? 1 : 0);
        // The width given to the new column is provisional, because redistributeColumnWidthsEvenly
        // overwrites every width with an even share of oldTotal. oldTotal is read before the
        // insert so the table keeps its overall width.
        table.insertColumn(insertIdx, oldTotal / Math.max(1, table.columnCount()));
        redistributeColumnWidthsEvenly(table, oldTotal);
        // Inserting to the left shifts the current column right by one, so the index follows it.
        if (!right) tableEditCol++;
        resetCellCaretToStart();
        relayoutRange(tableLine, tableLine, tableLine, tableLine);
        ensureCaretVisible();
        repaint();
        fireCaretUpdate();
    }

    public void deleteTableColumn() {
        if (!isEditingCell()) return;
        int tableLine = tableEditLine;
        TableData table = document.getParagraph(tableLine).table;
        if (table.columnCount() <= 1) return;
        // The total is taken before the delete so the remaining columns absorb the freed width.
        // For example, three 200 px columns become two 300 px columns.
        int oldTotal = table.totalWidthPx();
        pushUndoSnapshot(tableLine, tableLine);
        table.deleteColumn(tableEditCol);
        redistributeColumnWidthsEvenly(table, oldTotal);
        tableEditCol = Math.min(tableEditCol, table.columnCount() - 1);
        resetCellCaretToStart();
        relayoutRange(tableLine, tableLine, tableLine, tableLine);
        refreshCrossReferencesAndRelayoutIfNeeded();
        ensureCaretVisible();
        repaint();
        fireCaretUpdate();
    }

    /** Toggles the visibility of the whole table's borders. Pushes an undo snapshot first. */
    public void toggleTableBorders(int tableLine) {
        if (tableLine < 0 || tableLine >= document.getParagraphCount()) return;
        Paragraph p = document.getParagraph(tableLine);
        if (!p.isTable()) return;
        pushUndoSnapshot(tableLine, tableLine);
        p.table.setBordersVisible(!p.table.bordersVisible());
        relayoutRange(tableLine, tableLine, tableLine, tableLine);
        repaint();
    }

    /** Toggles a single border line. kind == 0: the column boundary boundaryIndex;
     *  otherwise: the row boundary boundaryIndex. */
    public void toggleTableBorderLine(int tableLine, int kind, int boundaryIndex) {
        if (tableLine < 0 || tableLine >= document.getParagraphCount()) return;
        Paragraph p = document.getParagraph(tableLine);
        if (!p.isTable()) return;
        pushUndoSnapshot(tableLine, tableLine);
        // kind uses the same encoding as tableBorderLineAt: 0 for a column boundary, anything else
        // for a row boundary.
        if (kind == 0) {
            p.table.setColumnLineHidden(boundaryIndex, !p.table.columnLineHidden(boundaryIndex));
        } else {
            p.table.setRowLineHidden(boundaryIndex, !p.table.rowLineHidden(boundaryIndex));
        }
        relayoutRange(tableLine, tableLine, tableLine, tableLine);
        repaint();
    }

    /** Fills the current cell, or every cell of the block selection when one is active,
     *  with a background color. Pushes one undo snapshot per call. */
    public void fillSelectedCellsBackground(Color color) {
        if (!isEditingCell()) return;
        int tableLine = tableEditLine;
        TableData table = document.getParagraph(tableLine).table;
        pushUndoSnapshot(tableLine, tableLine);
        if (hasBlockCellSelection()) {
            int[] n = normalizedBlockCellSelection();
            // Both loops are bounded by the real row and cell counts, so a selection reaching past
            // a short row is cut off.
            for (int r = n[0]; r <= n[2] && r < table.rows.size(); r++) {
                TableRow row = table.rows.get(r);
                for (int c = n[1]; c <= n[3] && c < row.cells.size(); c++) {
                    row.cells.get(c).backgroundColor = color;
                }
            }
        } else {
            table.rows.get(tableEditRow).cells.get(tableEditCol).backgroundColor = color;
        }
        relayoutRange(tableLine, tableLine, tableLine, tableLine);
        repaint();
    }

    private void applyHighlightToCellSelection(Color color) {
        int[] n = normalizedCellSelection();
        int startPi = n[0], startCh = n[1], endPi = n[2], endCh = n[3];
        TableCell cell = activeCell();
        pushUndoSnapshot(tableEditLine, tableEditLine);
        if (startPi != endPi) {
            // First affected paragraph: partial from startCh to end.
            Paragraph first = cell.paragraphs.get(startPi);
            first.applyStyle(startCh, first.length(), s -> s.withHighlight(color));
            // Middle paragraphs: full.
            for (int pi = startPi + 1; pi < endPi; pi++) {
                Paragraph mid = cell.paragraphs.get(pi);
                mid.applyStyle(0, mid.length(), s -> s.withHighlight(color));
            }
            // Last affected paragraph: partial from 0 to endCh.
            Paragraph last = cell.paragraphs.get(endPi);
            last.applyStyle(0, endCh, s -> s.withHighlight(color));
        } else {
            cell.paragraphs.get(startPi).applyStyle(startCh, endCh, s -> s.withHighlight(color));
        }
        // Cell selection is preserved.
        relayoutRange(tableEditLine, tableEditLine, tableEditLine, tableEditLine);
        repaint();
    }

    private void applyStyleTransformToCellSelection(Function<TextStyle, TextStyle> fn) {
        int[] n = normalizedCellSelection();
        int startPi = n[0], startCh = n[1], endPi = n[2], endCh = n[3];
        TableCell cell = activeCell();
        pushUndoSnapshot(tableEditLine, tableEditLine);
        if (startPi != endPi) {
            // First affected paragraph: partial from startCh to end.
            Paragraph first = cell.paragraphs.get(startPi);
            first.applyStyle(startCh, first.length(), fn);
            // Middle paragraphs: full.
            for (int pi = startPi + 1; pi < endPi; pi++) {
                Paragraph mid = cell.paragraphs.get(pi);
                mid.applyStyle(0, mid.length(), fn);
            }
            // Last affected paragraph: partial from 0 to endCh.
            Paragraph last = cell.paragraphs.get(endPi);
            last.applyStyle(0, endCh, fn);
        } else {
            cell.paragraphs.get(startPi).applyStyle(startCh, endCh, fn);
        }
        // Cell selection is preserved.
        relayoutRange(tableEditLine, tableEditLine, tableEditLine, tableEditLine);
        repaint();
    }

    private void applyStyleTransformToCellBlockSelection(Function<TextStyle, TextStyle> fn) {
        int[] n = normalizedBlockCellSelection();
        TableData table = document.getParagraph(tableEditLine).table;
        pushUndoSnapshot(tableEditLine, tableEditLine);
        for (int r = n[0]; r <= n[2] && r < table.rows.size(); r++) {
            TableRow row = table.rows.get(r);
            for (int c = n[1]; c <= n[3] && c < row.cells.size(); c++) {
                for (Paragraph p : row.cells.get(c).paragraphs) {
                    p.applyStyle(0, p.length(), fn);
                }
            }
        }
        relayoutRange(tableEditLine, tableEditLine, tableEditLine, tableEditLine);
        repaint();
    }

    /** Applies a text highlight to a selection inside one cell; otherwise, while editing a
     *  table, fills the cell background; outside a table, highlights normal text. */
    public void setHighlightOrCellBackground(Color color) {
        // A block selection takes precedence over a text selection. When there is no selection at
        // all, the current cell's background is filled.
        if (isEditingCell()) {
            if (!hasBlockCellSelection() && hasCellSelection()) {
                applyHighlightToCellSelection(color);
            } else {
                fillSelectedCellsBackground(color);
            }
        } else {
            setHighlightOnSelectionOrCaret(color);
        }
    }

    /**
     * An anchor of -1 means there is no anchor. An anchor equal to the caret means the selection
     * is collapsed.
     */
    private boolean hasCellSelection() {
        return isEditingCell() && cellSelAnchorParaIndex >= 0
                && (cellSelAnchorParaIndex != cellParaIndex || cellSelAnchorChar != cellChar);
    }

    /** Returns {startParaIndex, startChar, endParaIndex, endChar} of the selection in the active cell. */
    private int[] normalizedCellSelection() {
        int aPi = cellSelAnchorParaIndex, aCh = cellSelAnchorChar;
        int bPi = cellParaIndex, bCh = cellChar;
        // Orders by paragraph first, then by character. For example, an anchor at (2,5) and a
        // caret at (1,3) give {1,3,2,5}.
        if (aPi > bPi || (aPi == bPi && aCh > bCh)) {
            int tPi = aPi, tCh = aCh;
            aPi = bPi;
            aCh = bCh;
            bPi = tPi;
            bCh = tCh;
        }
        return new int[]{aPi, aCh, bPi, bCh};
    }

    private String getSelectedCellText() {
        int[] n = normalizedCellSelection();
        int startPi = n[0], startCh = n[1], endPi = n[2], endCh = n[3];
        TableCell cell = activeCell();
        if (startPi == endPi) {
            return cell.paragraphs.get(startPi).getPlainText().substring(startCh, endCh);
        }
        // Paragraphs are joined with '\n': the first is taken from startCh, the middle ones whole,
        // and the last up to endCh.
        StringBuilder sb = new StringBuilder();
        sb.append(cell.paragraphs.get(startPi).getPlainText().substring(startCh));
        for (int pi = startPi + 1; pi < endPi; pi++) {
            sb.append('\n').append(cell.paragraphs.get(pi).getPlainText());
        }
        sb.append('\n').append(cell.paragraphs.get(endPi).getPlainText(), 0, endCh);
        return sb.toString();
    }

    private void deleteCellSelection() {
        int[] n = normalizedCellSelection();
        int startPi = n[0], startCh = n[1], endPi = n[2], endCh = n[3];
        TableCell cell = activeCell();
        // The first paragraph is trimmed from startCh and the last up to endCh. The last
        // paragraph's remainder is appended to the first, then paragraphs startPi+1..endPi are
        // removed.
        if (startPi != endPi) {
            Paragraph first = cell.paragraphs.get(startPi);
            Paragraph last = cell.paragraphs.get(endPi);
            first.delete(startCh, first.length());
            last.delete(0, endCh);
            // Join the remainder of the last paragraph onto the first, then drop the rest.
            first.append(last);
            // Removes from the highest index downward so the indices still to be removed do not
            // shift.
            for (int pi = endPi; pi > startPi; pi--) {
                cell.paragraphs.remove(pi);
            }
        } else {
            cell.paragraphs.get(startPi).delete(startCh, endCh);
        }
        cellParaIndex = startPi;
        cellChar = startCh;
        // Leaves no anchor, so after a delete hasCellSelection is false until a new anchor is set.
        cellSelAnchorParaIndex = -1;
        cellSelAnchorChar = -1;
    }

    private void copySelectedCellText() {
        if (!hasCellSelection()) return;
        StringSelection sel = new StringSelection(getSelectedCellText());
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(sel, null);
    }

    private void cutSelectedCellText() {
        if (!hasCellSelection()) return;
        // The text is copied before the undo snapshot and the delete, so the clipboard receives
        // the selection as it stood before the cut.
        copySelectedCellText();
        pushUndoSnapshot(tableEditLine, tableEditLine);
        deleteCellSelection();
        relayoutRange(tableEditLine, tableEditLine, tableEditLine, tableEditLine);
        ensureCaretVisible();
        repaint();
        fireCaretUpdate();
    }

    private void pasteIntoCell() {
        if (!isEditingCell()) return;
        String text;
        try {
            text = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        } catch (Exception ex) {
            return;
        }
        if (text == null || text.isEmpty()) return;
        // "\r\n" must be replaced before the lone '\r'. Otherwise each CRLF would become two line
        // breaks.
        text = text.replace("\r\n", "\n").replace('\r', '\n');
        pushUndoSnapshot(tableEditLine, tableEditLine);
        // With a block selection, the paste starts at the anchor cell. The cells in the selected
        // block are not cleared first.
        if (hasBlockCellSelection()) {
            tableEditRow = blockSelAnchorRow;
            tableEditCol = blockSelAnchorCol;
            resetCellCaretToStart();
        }
        // Tab-separated text is spread over the cell grid.
        if (text.indexOf('\t') >= 0) {
            pasteAsCellGrid(text);
        } else {
            pasteAsSingleCellText(text);
        }
        relayoutRange(tableEditLine, tableEditLine, tableEditLine, tableEditLine);
        refreshCrossReferencesAndRelayoutIfNeeded();
        ensureCaretVisible();
        repaint();
        fireCaretUpdate();
    }

    private void pasteAsCellGrid(String text) {
        TableData table = document.getParagraph(tableEditLine).table;
        // The limit of -1 keeps trailing empty fields, so empty columns and rows still overwrite
        // their destination cells with an empty paragraph. Rows and columns that fall outside the
        // table are dropped, and the table never grows.
        String[] rows = text.split("\n", -1);
        int startRow = tableEditRow;
        int startCol = tableEditCol;
        for (int r = 0; r < rows.length; r++) {
            int destRow = startRow + r;
            if (destRow >= table.rowCount()) break;
            String[] cols = rows[r].split("\t", -1);
            List<TableCell> destCells = table.rows.get(destRow).cells;
            for (int c = 0; c < cols.length; c++) {
                int destCol = startCol + c;
                if (destCol >= destCells.size()) break;
                TableCell destCell = destCells.get(destCol);
                // Each overwritten cell ends with exactly one paragraph in currentTypingStyle.
                destCell.paragraphs.clear();
                destCell.paragraphs.add(new Paragraph(cols[c], currentTypingStyle));
            }
        }
        // The caret lands at the end of the first pasted cell with a collapsed selection.
        TableCell landingCell = table.rows.get(startRow).cells.get(startCol);
        cellParaIndex = 0;
        cellChar = landingCell.paragraphs.get(0).length();
        cellSelAnchorParaIndex = cellParaIndex;
        cellSelAnchorChar = cellChar;
    }

    private void pasteAsSingleCellText(String text) {
        if (hasCellSelection()) deleteCellSelection();
        TableCell cell = activeCell();
        String[] lines = text.split("\n", -1);
        Paragraph current = cell.paragraphs.get(cellParaIndex);
        // The text after the caret is split off and reattached after the last inserted line, so
        // the caret ends just before it. For example, "ab|cd" with "x\ny" pasted becomes "abx" and
        // "y|cd".
        Paragraph tail = current.splitAt(cellChar);
        current.insert(current.length(), lines[0], currentTypingStyle);
        if (lines.length != 1) {
            int insertAt = cellParaIndex + 1;
            for (int i = 1; i < lines.length; i++) {
                cell.paragraphs.add(insertAt++, new Paragraph(lines[i], currentTypingStyle));
            }
            Paragraph lastNew = cell.paragraphs.get(insertAt - 1);
            cellChar = lastNew.length();
            lastNew.append(tail);
            cellParaIndex = insertAt - 1;
        } else {
            cellChar = current.length();
            current.append(tail);
        }
        cellSelAnchorParaIndex = cellParaIndex;
        cellSelAnchorChar = cellChar;
    }

    /**
     * Besides placing the caret, this sets both the text anchor and the block anchor onto the new
     * position, which clears any text or block selection. When atStart is false, the caret goes to
     * the end of the cell's last paragraph.
     */
    private void moveToCell(int row, int col, boolean atStart) {
        tableEditRow = row;
        tableEditCol = col;
        TableCell cell = activeCell();
        if (atStart) {
            cellParaIndex = 0;
            cellChar = 0;
        } else {
            cellParaIndex = cell.paragraphs.size() - 1;
            cellChar = cell.paragraphs.get(cellParaIndex).length();
        }
        caretLine = tableEditLine;
        caretChar = tableEditRow;
        cellSelAnchorParaIndex = cellParaIndex;
        cellSelAnchorChar = cellChar;
        blockSelAnchorRow = tableEditRow;
        blockSelAnchorCol = tableEditCol;
    }

    /** Returns {kind, tableLine, index, size} for a resize handle near the point
     *  (kind 1 = bottom of a row with its height, 0 = right edge of a column with its width),
     *  or null when there is none. */
    private int[] tableResizeHandleAt(int logicalX, int logicalY) {
        for (VisualLine vl : visualLines) {
            if (vl.tableRowIndex < 0) continue;
            Paragraph tablePara = document.getParagraph(vl.realLineIndex);
            if (!tablePara.isTable()) continue;
            TableData table = tablePara.table;
            int pageX = pageXFor(vl.pageIndex);
            int pageY = pageYFor(vl.pageIndex);
            int rowTop = pageY + PADDING_TOP + HEADER_HEIGHT + vl.yOnPage;
            int rowBottom = rowTop + vl.height;
            int lineX = pageX + PADDING_LEFT + headingIndent(tablePara) + listIndent(tablePara);
            int totalWidth = table.totalWidthPx();
            // Each check has a tolerance of 5 px. The row bottom is tested before the column
            // edges, so near a corner the row handle wins. The first matching visual line in
            // layout order is returned.
            if (logicalX >= lineX - 5 && logicalX <= lineX + totalWidth + 5 && Math.abs(logicalY - rowBottom) <= 5) {
                return new int[]{1, vl.realLineIndex, vl.tableRowIndex, vl.height};
            }
            // Column edges are detected only within the vertical span of this row.
            if (logicalY >= rowTop && logicalY < rowBottom) {
                // The scan starts at the table's left edge and adds each width before testing, so
                // only right edges are handles and the left edge never is.
                int cellX = lineX;
                for (int c = 0; c < table.columnWidths.size(); c++) {
                    cellX += table.columnWidths.get(c);
                    if (Math.abs(logicalX - cellX) <= 5) {
                        return new int[]{0, vl.realLineIndex, c, table.columnWidths.get(c)};
                    }
                }
            }
        }
        return null;
    }

    /** Returns {kind, tableLine, boundaryIndex} for a visible border line near the point
     *  (kind 1 = row boundary, 0 = column boundary), or null when there is none. */
    private int[] tableBorderLineAt(int logicalX, int logicalY) {
        for (VisualLine vl : visualLines) {
            if (vl.tableRowIndex < 0) continue;
            Paragraph tablePara = document.getParagraph(vl.realLineIndex);
            if (!tablePara.isTable()) continue;
            TableData table = tablePara.table;
            // Tables with hidden borders offer no clickable border lines.
            if (!table.bordersVisible()) continue;
            int pageX = pageXFor(vl.pageIndex);
            int pageY = pageYFor(vl.pageIndex);
            int rowTop = pageY + PADDING_TOP + HEADER_HEIGHT + vl.yOnPage;
            int rowBottom = rowTop + vl.height;
            int lineX = pageX + PADDING_LEFT + headingIndent(tablePara) + listIndent(tablePara);
            int totalWidth = table.totalWidthPx();
            if (logicalX >= lineX - 5 && logicalX <= lineX + totalWidth + 5) {
                if (Math.abs(logicalY - rowTop) <= 5) {
                    // Boundary i is the top of row i, so the bottom of row r is boundary r+1.
                    // These indices are what toggleTableBorderLine expects.
                    return new int[]{1, vl.realLineIndex, vl.tableRowIndex};
                }
                if (Math.abs(logicalY - rowBottom) <= 5) {
                    return new int[]{1, vl.realLineIndex, vl.tableRowIndex + 1};
                }
            }
            if (logicalY >= rowTop && logicalY < rowBottom) {
                // Column boundary 0 is the table's left edge, and the right edge of column c is
                // boundary c+1.
                if (Math.abs(logicalX - lineX) <= 5) {
                    return new int[]{0, vl.realLineIndex, 0};
                }
                int cellX = lineX;
                for (int c = 0; c < table.columnWidths.size(); c++) {
                    cellX += table.columnWidths.get(c);
                    if (Math.abs(logicalX - cellX) <= 5) {
                        return new int[]{0, vl.realLineIndex, c + 1};
                    }
                }
            }
        }
        return null;
    }
}
