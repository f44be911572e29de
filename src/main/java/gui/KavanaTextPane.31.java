package gui;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Image;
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
import java.util.Map;
import javax.swing.JPanel;
import javax.swing.Scrollable;

public class KavanaTextPane extends JPanel implements KeyListener, InputMethodListener,
        MouseListener, MouseMotionListener, MouseWheelListener, Printable, Scrollable {
    /** Inner padding of a table cell: 1.5 mm at {@link #DPI}, at least 2 px. */
    private static final int TABLE_CELL_PADDING_PX = Math.max(2, (int) (0.05905511811023623 * KavanaTextPane.DPI));

    private String headerText = "";
    private String footerText = "";
    private String pageNumberPrefix = "";
    private TextStyle headerStyle = TextStyle.of(true, false, false, false,
            TextStyle.BaselineShift.NORMAL, Color.DARK_GRAY, null, "Serif", 14);
    /** Defaults to the same grey as {@link #pageNumberColor}. */
    private TextStyle footerStyle = TextStyle.of(true, false, false, false,
            TextStyle.BaselineShift.NORMAL, new Color(165, 165, 165), null, "Serif", 14);
    private Color pageNumberColor = new Color(165, 165, 165);
    private PageNumberPosition pageNumberPosition = PageNumberPosition.FOOTER_RIGHT;

    /** One line of text, positioned on a page. */
    static final class VisualLine {
        int realLineIndex;
        /** Index of this visual line's first character within its paragraph. */
        final int offsetInRealLine;
        final int length;
        int height;
        int ascent;
        /** 0-based page this visual line was assigned to by the layout pass. */
        int pageIndex;
        /** Y coordinate of this line within its page, relative to the page's top. */
        int yOnPage;
        int refYOnPage = -1;
        boolean isLastLineOfParagraph;
        /** When column mode is used, the column count. */
        int columns = 1;
        /** The current visual line's column index. */
        int columnIndex;
        /** If there are columns, we must remember the x position for this column. */
        int columnX;
        boolean landscape;
        TextLayout layout;
        double contentWidth;
        AttributedString attributedText;
        boolean hasBaselineShift;
        /** 0-based row index into the paragraph's table, or -1 for an ordinary (non-table) line. */
        int tableRowIndex = -1;

        VisualLine(int realLineIndex, int offsetInRealLine, int length) {
            this.realLineIndex = realLineIndex;
            this.offsetInRealLine = offsetInRealLine;
            this.length = length;
        }
    }

    /** One row of a table: one {@link TableCell} per table column, left to right. */
    public static final class TableRow {
        List<TableCell> cells = new ArrayList<>();
        TableRow() {}
        /** Creates an empty row with {@code columnCount} blank cells. */
        TableRow(int columnCount) {
            for (int c = 0; c < columnCount; c++) cells.add(new TableCell());
        }
        /** Deep copy of every cell. */
        TableRow copy() {
            TableRow r = new TableRow();
            for (TableCell c : cells) r.cells.add(c.copy());
            return r;
        }
        /** Like {@link #copy()}, but copies each cell with {@link TableCell#copyForPaste}. */
        TableRow copyForPaste() {
            TableRow r = new TableRow();
            for (TableCell c : cells) r.cells.add(c.copyForPaste());
            return r;
        }
    }
    public enum PageNumberPosition {FOOTER_RIGHT, HEADER_RIGHT}

    /**
     * Builds the PDF content stream for the header and footer of one page.
     */
    private String buildPdfHeaderFooterContent(int pageIndex, double scale,
                                               Map<String, String> fontAlias, GlyphRegistry registry) {
        StringBuilder sb = new StringBuilder();
        double pageHpt = pageHeightFor(pageIndex) * scale;
        String headerBaseFont = pdfFontKey(headerStyle);
        String headerAlias = fontAlias.get(headerBaseFont);
        double headerFontSizePt = headerStyle.fontSize * scale;
        FontMetrics headerFm = pdfFontMetrics(headerStyle.toFont());
        String[] headerLines = hfLines(headerText);
        int headerBlockTopYpx = headerTopAnchorPx();
        for (int i = 0; i < headerLines.length; i++) {
            String line = headerLines[i];
            // A blank header line writes nothing, but its index still advances the baseline, so
            // blank lines keep their vertical space.
            if (line.isEmpty()) continue;
            int lineXpx = hfAlignedStartX(headerFm, line, pageIndex, i == 0);
            int baselinePx = hfLineBaselineY(headerFm, headerBlockTopYpx, i);
            // PDF y runs upward from the page bottom, so pixel baselines are flipped against the
            // page height in points. For example, a 1000 px page at scale 0.75 is 750 pt high, and
            // a 40 px baseline becomes 750 - 30 = 720 pt.
            double pdfY = pageHpt - baselinePx * scale;
            appendPdfText(sb, line, headerStyle.color, headerFm.getFont(), headerAlias, headerBaseFont,
                    lineXpx * scale, pdfY, headerFontSizePt, scale, registry);
        }

        String footerBaseFont = pdfFontKey(footerStyle);
        String footerAlias = fontAlias.get(footerBaseFont);
        double footerFontSizePt = footerStyle.fontSize * scale;
        FontMetrics footerFm = pdfFontMetrics(footerStyle.toFont());
        // Bottom-aligned block: the footer's last line sits just above the bottom anchor.
        String[] footerLines = hfLines(footerText);
        int footerLineH = footerFm.getAscent() + footerFm.getDescent() + footerFm.getLeading();
        // Every footer line counts toward the block height, blank ones included, so the block
        // grows upward from the bottom anchor. For example, 3 lines with a 17 px line height start
        // 51 px above the anchor.
        int footerBlockTopYpx = pageHeightFor(pageIndex) - footerBottomAnchorPx() - footerLineH * footerLines.length;

        for (int i = 0; i < footerLines.length; i++) {
            String line = footerLines[i];
            boolean lastLine = (i == footerLines.length - 1);
            int baselinePx = hfLineBaselineY(footerFm, footerBlockTopYpx, i);
            double pdfY = pageHpt - baselinePx * scale;
            // The baseline is computed even for a blank line, because the page number below may
            // still be placed on an empty last line.
            if (!line.isEmpty()) {
                int lineXpx = footerTextX(pageIndex, footerFm, line, lastLine);
                appendPdfText(sb, line, footerStyle.color, footerFm.getFont(), footerAlias, footerBaseFont,
                        lineXpx * scale, pdfY, footerFontSizePt, scale, registry);
            }
            // The page number goes on the footer's last line.
            if (lastLine && pageNumberPosition == PageNumberPosition.FOOTER_RIGHT) {
                int numberZoneXpx = footerNumberZoneX(pageIndex, footerFm);
                // formatPageNumber receives both the 1-based number and the 0-based page index.
                String pageNumberText = pageNumberPrefix + formatPageNumber(pageIndex + 1, pageIndex);
                appendPdfText(sb, pageNumberText, pageNumberColor, footerFm.getFont(), footerAlias, footerBaseFont,
                        numberZoneXpx * scale, pdfY, footerFontSizePt, scale, registry);
            }
        }
        // A header page number always sits on the first header baseline, whatever the header text
        // contains.
        if (pageNumberPosition == PageNumberPosition.HEADER_RIGHT) {
            String pageNumberText = pageNumberPrefix + formatPageNumber(pageIndex + 1, pageIndex);
            int numberZoneXpx = headerNumberZoneX(pageIndex, headerFm);
            int baselinePx = hfLineBaselineY(headerFm, headerBlockTopYpx, 0);
            double pdfY = pageHpt - baselinePx * scale;
            appendPdfText(sb, pageNumberText, pageNumberColor, headerFm.getFont(), headerAlias, headerBaseFont,
                    numberZoneXpx * scale, pdfY, headerFontSizePt, scale, registry);
        }
        return sb.toString();
    }

    private String buildPdfPageContent(int pageIndex, double scale, Map<String, String> fontAlias,
                                       GlyphRegistry registry, List<Object[]> commentAnnotSpotsOut) {
        // Passes an empty image alias map.
        return buildPdfPageContent(pageIndex, scale, fontAlias, registry, Map.of(), commentAnnotSpotsOut);
    }

    /**
     * Writes a table row's background fills, border lines and cell text into the PDF content
     * stream. {@code (xPx, yPx)} is the row's top-left corner on the page in pixels.
     */
    private void appendPdfTableRow(StringBuilder sb, Paragraph tableParagraph, int rowIndex, int xPx, int yPx,
                                   int rowHeightPx, double scale, double pageHpt,
                                   Map<String, String> fontAlias, GlyphRegistry registry) {
        if (!tableParagraph.isTable()) return;
        TableData table = tableParagraph.table;
        // A non-table paragraph or an out-of-range row writes nothing.
        if (rowIndex < 0 || rowIndex >= table.rowCount()) return;
        TableRow row = table.rows.get(rowIndex);
        int totalWidth = table.totalWidthPx();
        boolean showBorders = table.bordersVisible();
        // The border is at least 1 px before scaling, so a width of 0 still strokes a visible
        // line.
        double lineWidthPt = Math.max(1, table.borderWidthPx) * scale;
        double rectX = xPx * scale;
        double rectRightX = rectX + totalWidth * scale;
        double topPdfY = pageHpt - yPx * scale;
        double bottomPdfY = pageHpt - (yPx + rowHeightPx) * scale;
        // This equals rowHeightPx * scale, taken as the difference of the two flipped edges.
        double fillRowHeightPt = topPdfY - bottomPdfY;

        // Cell backgrounds
        int fillCellX = xPx;
        for (int c = 0; c < row.cells.size(); c++) {
            // A cell without a width entry gets width 0. Its fill is zero-wide and the x position
            // does not advance.
            int fillColWidth = c < table.columnWidths.size() ? table.columnWidths.get(c).intValue() : 0;
            Color bg = row.cells.get(c).backgroundColor;
            if (bg != null) {
                // "rg" sets the fill colour with components from 0 to 1. "re f" fills a rectangle
                // given by its lower-left corner, which is why bottomPdfY is used.
                sb.append(fmt(bg.getRed() / 255.0)).append(' ').append(fmt(bg.getGreen() / 255.0)).append(' ')
                        .append(fmt(bg.getBlue() / 255.0)).append(" rg\n");
                sb.append(fmt(fillCellX * scale)).append(' ').append(fmt(bottomPdfY)).append(' ')
                        .append(fmt(fillColWidth * scale)).append(' ').append(fmt(fillRowHeightPt))
                        .append(" re f\n");
            }
            fillCellX += fillColWidth;
        }

        // Outer borders of the row
        if (showBorders) {
            sb.append("0 0 0 RG\n").append(fmt(lineWidthPt)).append(" w\n");
            // Row line indices run from 0 to rowCount. Row r's top is line r and its bottom is
            // line r + 1, so a line shared by two rows is stroked once by each row.
            if (!table.rowLineHidden(rowIndex)) {
                sb.append(fmt(rectX)).append(' ').append(fmt(topPdfY)).append(" m ").append(fmt(rectRightX))
                        .append(' ').append(fmt(topPdfY)).append(" l S\n");
            }
            if (!table.rowLineHidden(rowIndex + 1)) {
                sb.append(fmt(rectX)).append(' ').append(fmt(bottomPdfY)).append(" m ").append(fmt(rectRightX))
                        .append(' ').append(fmt(bottomPdfY)).append(" l S\n");
            }
            if (!table.columnLineHidden(0)) {
                sb.append(fmt(rectX)).append(' ').append(fmt(bottomPdfY)).append(" m ").append(fmt(rectX))
                        .append(' ').append(fmt(topPdfY)).append(" l S\n");
            }
            if (!table.columnLineHidden(table.columnCount())) {
                sb.append(fmt(rectRightX)).append(' ').append(fmt(bottomPdfY)).append(" m ").append(fmt(rectRightX))
                        .append(' ').append(fmt(topPdfY)).append(" l S\n");
            }
        }

        // Inner column lines and cell text
        int cellX = xPx;
        for (int c = 0; c < row.cells.size(); c++) {
            int colWidth = c < table.columnWidths.size() ? table.columnWidths.get(c).intValue() : 0;
            if (c > 0 && showBorders && !table.columnLineHidden(c)) {
                double colPdfX = cellX * scale;
                sb.append(fmt(colPdfX)).append(' ').append(fmt(topPdfY)).append(" m ").append(fmt(colPdfX))
                        .append(' ').append(fmt(bottomPdfY)).append(" l S\n");
            }
            TableCell cell = row.cells.get(c);
            // A cell with no cached line layout gets only its fill and borders, no text.
            if (cell.cachedLinesPerParagraph != null) {
                int cy = yPx + TABLE_CELL_PADDING_PX;
                int cx = cellX + TABLE_CELL_PADDING_PX;
                // Both lists bound the loop, so paragraphs without cached lines, and cached lists
                // without paragraphs, are skipped.
                for (int pi = 0; pi < cell.paragraphs.size() && pi < cell.cachedLinesPerParagraph.size(); pi++) {
                    Paragraph cellPara = cell.paragraphs.get(pi);
                    for (VisualLine cvl : cell.cachedLinesPerParagraph.get(pi)) {
                        if (cvl.layout != null) {
                            // The baseline is the line's top plus its ascent, flipped into PDF y.
                            double cellPdfBaselineY = pageHpt - (cy + cvl.ascent) * scale;
                            int ci = cvl.offsetInRealLine;
                            int cend = ci + cvl.length;
                            // One text run per stretch of equally styled characters
                            while (ci < cend) {
                                TextStyle style = cellPara.chars.get(ci).style;
                                StringBuilder text = new StringBuilder();
                                int cj = ci;
                                while (cj < cend && cellPara.chars.get(cj).style.sameStyle(style)) {
                                    text.append(cellPara.chars.get(cj).ch);
                                    cj++;
                                }
                                double cellPdfX = (cx + caretXInLine(cvl, ci)) * scale;
                                String cellBaseFont = pdfFontKey(style);
                                String cellAlias = fontAlias.get(cellBaseFont);
                                appendPdfText(sb, text.toString(), style.color, style.toFont(), cellAlias,
                                        cellBaseFont, cellPdfX, cellPdfBaselineY + pdfRunRisePt(style, scale),
                                        pdfRunSizePt(style, scale), scale, registry);
                                ci = cj;
                            }
                        }
                        // cy advances even for lines with no layout, keeping the following lines
                        // at their laid-out positions.
                        cy += cvl.height;
                    }
                }
            }
            cellX += colWidth;
        }
    }

    private String buildPdfPageContent(int pageIndex, double scale, Map<String, String> fontAlias,
                                       GlyphRegistry registry, Map<Image, String> imageAlias) {
        // Passes null for the comment annotation spots, so none are collected.
        return buildPdfPageContent(pageIndex, scale, fontAlias, registry, imageAlias, null);
    }
}
