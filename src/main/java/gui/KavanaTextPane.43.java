package gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.font.GraphicAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import javax.swing.JPanel;
import javax.swing.Scrollable;

public class KavanaTextPane extends JPanel implements KeyListener, InputMethodListener, MouseListener, MouseMotionListener, MouseWheelListener, Printable, Scrollable {
    /**
     * Layout is measured in screen pixels at this resolution, read once when the class loads.
     */
    public static final int DPI = Toolkit.getDefaultToolkit().getScreenResolution();
    /**
     * Millimetres are converted to pixels via 25.4 mm per inch and truncated, so a 210 mm width at
     * 96 DPI gives 793 px.
     */
    private int PAGE_WIDTH = (int)(pageWidthMm / 25.4 * DPI);
    private int PAGE_HEIGHT = (int)(pageHeightMm / 25.4 * DPI);
    /**
     * The cast truncates, so at 96 DPI this margin is 18 px, the top padding 92 px and each 1-inch
     * padding 96 px.
     */
    private static final int MARGIN = (int)(0.1968503937007874 * DPI);
    private int PADDING_TOP = (int)(0.9645669291338583 * DPI);
    private int PADDING_BOTTOM = (int)(1.0 * DPI);
    private int PADDING_LEFT = (int)(1.0 * DPI);
    private int PADDING_RIGHT = (int)(1.0 * DPI);

    private int columnCount = 1;

    /**
     * This is floored at 2 px for low resolutions. At 96 DPI, 1.5 mm gives 5 px, and at 72 DPI it
     * gives 4 px.
     */
    private static final int TABLE_CELL_PADDING_PX = Math.max(2, (int)(1.5 / 25.4 * DPI));

    private int HEADER_HEIGHT;

    private Labels labels = new Labels() {};

    static final class VisualLine {
        int realLineIndex;

        final int offsetInRealLine;

        final int length;

        int height;

        int ascent;

        int pageIndex;

        int yOnPage;

        /**
         * This stays -1 until assigned.
         */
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

        /**
         * This stays -1 until assigned.
         */
        int tableRowIndex = -1;

        VisualLine(int realLineIndex, int offsetInRealLine, int length) {
            this.realLineIndex = realLineIndex;
            this.offsetInRealLine = offsetInRealLine;
            this.length = length;
        }
    }

    private final class TocPrintable implements Printable {
        private final List<TocEntry> entries;

        private final int rowHeight = scaledFontSize(22);

        private final int entriesPerPage;

        private final List<Integer> pageStarts;

        private final int totalTocPages;

        TocPrintable(List<TocEntry> entries) {
            this.entries = entries;
            // One extra row is subtracted because every TOC page advances y by one row before the
            // first entry, whether or not the title is drawn there.
            int usableHeight = KavanaTextPane.this.PAGE_HEIGHT - KavanaTextPane.this.PADDING_TOP - KavanaTextPane.this.HEADER_HEIGHT - KavanaTextPane.this.PADDING_BOTTOM - this.rowHeight;
            // At least one entry fits on each page, so pagination still advances when the page is
            // too short for a row.
            this.entriesPerPage = Math.max(1, usableHeight / this.rowHeight);
            // Each element is the index of the first entry on that page. print takes entries up to
            // the next start, or to the end of the list on the last page.
            this.pageStarts = computeTocPageStarts(entries, this.entriesPerPage);
            this.totalTocPages = this.pageStarts.size();
        }

        int getTocPageCount() {
            return this.totalTocPages;
        }

        public int print(Graphics graphics, PageFormat pf, int pageIndex) throws PrinterException {
            // 1 is Printable.NO_SUCH_PAGE and the 0 returned below is PAGE_EXISTS.
            if (pageIndex >= this.totalTocPages)
                return 1;
            // Drawing uses a copy so translation, scaling, font and colour do not leak into the
            // caller's Graphics. The copy is disposed before returning.
            Graphics2D g2 = (Graphics2D)graphics.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            // The imageable offset is applied before scaling, so it stays in points. The margin
            // shift below comes after scaling and is in pixels.
            g2.translate(pf.getImageableX(), pf.getImageableY());
            // Printer space is in points (1/72 inch), while page layout is in screen pixels at
            // DPI, so drawing is scaled by 72/DPI. At 96 DPI that is 0.75, and a 96 px padding
            // prints as 72 pt, one inch.
            double scale = 72.0 / KavanaTextPane.DPI;
            g2.scale(scale, scale);
            int left = KavanaTextPane.MARGIN + 0, top = KavanaTextPane.MARGIN;
            // Layout coordinates start at MARGIN, so shifting back by the margin puts the page's
            // top-left corner on the imageable origin.
            g2.translate(-left, -top);
            int y = top + KavanaTextPane.this.PADDING_TOP + KavanaTextPane.this.HEADER_HEIGHT;
            if (pageIndex == 0) {
                g2.setColor(Color.DARK_GRAY);
                g2.setFont(new Font("Serif", 1, scaledFontSize(20)));
                g2.drawString(KavanaTextPane.this.labels.tableOfContents(), left + KavanaTextPane.this.PADDING_LEFT, y);
            }
            // This advance happens on every page, not only the first, so entries start at the same
            // height on all TOC pages and match the row reserved in the constructor.
            y += this.rowHeight;
            Font entryFont = new Font("Serif", 0, scaledFontSize(12));
            Font titleFont = new Font("Serif", 1, scaledFontSize(12));
            int start = ((Integer)this.pageStarts.get(pageIndex)).intValue();
            int end = (pageIndex + 1 < this.pageStarts.size()) ? ((Integer)this.pageStarts.get(pageIndex + 1)).intValue() : this.entries.size();
            for (int i = start; i < end; i++) {
                TocEntry e = this.entries.get(i);
                // Levels 0 and 1 get no indent, and each deeper level adds scaledFontSize(20), so
                // level 3 is indented by two steps.
                int indent = Math.max(0, e.level - 1) * scaledFontSize(20);
                int textX = left + KavanaTextPane.this.PADDING_LEFT + indent;
                // Style 1 is Font.BOLD and 0 is Font.PLAIN, so top-level entries are bold.
                g2.setFont((e.level <= 1) ? titleFont : entryFont);
                g2.setColor(Color.BLACK);
                // Metrics are read after the font is set, so the measured widths match the font
                // actually drawn.
                FontMetrics fm = g2.getFontMetrics();
                g2.drawString(e.label, textX, y);
                if (e.showPageNumber) {
                    // Page numbers print 1-based, while pageIndexForOffset counts from 0.
                    String pn = String.valueOf(KavanaTextPane.this.pageIndexForOffset(e.offset) + 1);
                    int rightX = left + KavanaTextPane.this.PAGE_WIDTH - KavanaTextPane.this.PADDING_RIGHT;
                    int pnW = fm.stringWidth(pn);
                    g2.drawString(pn, rightX - pnW, y);
                    int labelW = fm.stringWidth(e.label);
                    int dotStartX = textX + labelW + scaledFontSize(4);
                    int dotEndX = rightX - pnW - scaledFontSize(4);
                    // A label that runs up to the page number leaves no room, and then the dot
                    // leader is skipped.
                    if (dotEndX > dotStartX) {
                        // A separate copy keeps the grey dotted stroke from affecting text drawn
                        // for later entries.
                        Graphics2D g2d = (Graphics2D)g2.create();
                        g2d.setColor(new Color(180, 180, 180));
                        // Cap and join 1 are round, and the dash pattern draws 1 px and skips 3
                        // px, giving a row of dots.
                        g2d.setStroke(new BasicStroke(1.0F, 1, 1, 10.0F, new float[] { 1.0F, 3.0F }, 0.0F));
                        // The leader is lifted by a third of the ascent so it does not sit on the
                        // text baseline.
                        int dotY = y - fm.getAscent() / 3;
                        g2d.drawLine(dotStartX, dotY, dotEndX, dotY);
                        g2d.dispose();
                    }
                }
                y += this.rowHeight;
            }
            // TOC pages are numbered in Roman numerals, apart from the Arabic numbers given to
            // body pages.
            String footer = KavanaTextPane.toRomanNumeral(pageIndex + 1);
            g2.setFont(new Font("Serif", 0, scaledFontSize(11)));
            FontMetrics fm2 = g2.getFontMetrics();
            int fx = left + KavanaTextPane.this.PAGE_WIDTH - KavanaTextPane.this.PADDING_RIGHT - fm2.stringWidth(footer);
            // The footer baseline sits halfway into the bottom padding, right-aligned to the right
            // padding edge.
            int fy = top + KavanaTextPane.this.PAGE_HEIGHT - KavanaTextPane.this.PADDING_BOTTOM / 2;
            g2.setColor(new Color(165, 165, 165));
            g2.drawString(footer, fx, fy);
            g2.dispose();
            return 0;
        }
    }

    // entries are indented according to their level
    public static final class TocEntry {
        public final String label;

        public final int level;

        public final int offset;

        public final boolean pageBreakBefore;

        public final boolean showPageNumber;

        /**
         * The shorter constructors default to no page break before the entry and a shown page
         * number.
         */
        public TocEntry(String label, int level, int offset) {
            this(label, level, offset, false);
        }

        public TocEntry(String label, int level, int offset, boolean pageBreakBefore) {
            this(label, level, offset, pageBreakBefore, true);
        }

        public TocEntry(String label, int level, int offset, boolean pageBreakBefore, boolean showPageNumber) {
            this.label = label;
            this.level = level;
            this.offset = offset;
            this.pageBreakBefore = pageBreakBefore;
            this.showPageNumber = showPageNumber;
        }
    }

    // Immutable, pooled character style; instances are shared via of().
    static final class TextStyle {
        final boolean bold;

        final boolean italic;

        final boolean underline;

        final boolean strikethrough;

        final BaselineShift baselineShift;

        final Color color;

        final Color highlight;

        final String fontFamily;

        final int fontSize;

        enum BaselineShift {
            NORMAL,
            SUPERSCRIPT,
            SUBSCRIPT
        }

        private TextStyle(boolean bold, boolean italic, boolean underline, boolean strikethrough, BaselineShift baselineShift, Color color, Color highlight, String fontFamily, int fontSize) {
            this.bold = bold;
            this.italic = italic;
            this.underline = underline;
            this.strikethrough = strikethrough;
            this.baselineShift = baselineShift;
            this.color = color;
            this.highlight = highlight;
            this.fontFamily = fontFamily;
            this.fontSize = fontSize;
        }

        /**
         * Equal styles resolve to one shared instance. Entries are never removed, so the pool
         * keeps every distinct combination ever requested.
         */
        private static final Map<TextStyle, TextStyle> POOL = new ConcurrentHashMap<>();

        static TextStyle of(boolean bold, boolean italic, boolean underline, boolean strikethrough, BaselineShift baselineShift, Color color, Color highlight, String fontFamily, int fontSize) {
            TextStyle key = new TextStyle(bold, italic, underline, strikethrough, baselineShift, color, highlight, fontFamily, fontSize);
            // putIfAbsent is atomic, so concurrent callers asking for the same style all get the
            // same instance.
            TextStyle existing = POOL.putIfAbsent(key, key);
            return (existing != null) ? existing : key;
        }

        /**
         * These are read on each defaultStyle call, so a change affects only styles requested
         * afterwards.
         */
        static volatile String defaultFontFamily = "Serif";

        static volatile int defaultFontSize = 12;

        static TextStyle defaultStyle() {
            return of(false, false, false, false, BaselineShift.NORMAL, Color.BLACK, null, defaultFontFamily, defaultFontSize);
        }

        Font toFont() {
            // Bit 1 is Font.BOLD and bit 2 is Font.ITALIC, so bold italic gives 3.
            int style = 0;
            if (this.bold)
                style |= 1;
            if (this.italic)
                style |= 2;
            // super- and subscript text is drawn smaller
            int effectiveSize = (this.baselineShift == BaselineShift.NORMAL) ? this.fontSize : Math.max(1, Math.round(this.fontSize * 0.65F));
            int pixelSize = KavanaTextPane.scaledFontSize(effectiveSize);
            return new Font(this.fontFamily, style, pixelSize);
        }

        TextStyle withBold(boolean b) {
            return of(b, this.italic, this.underline, this.strikethrough, this.baselineShift, this.color, this.highlight, this.fontFamily, this.fontSize);
        }

        TextStyle withItalic(boolean i) {
            return of(this.bold, i, this.underline, this.strikethrough, this.baselineShift, this.color, this.highlight, this.fontFamily, this.fontSize);
        }

        TextStyle withUnderline(boolean u) {
            return of(this.bold, this.italic, u, this.strikethrough, this.baselineShift, this.color, this.highlight, this.fontFamily, this.fontSize);
        }

        TextStyle withStrikethrough(boolean s) {
            return of(this.bold, this.italic, this.underline, s, this.baselineShift, this.color, this.highlight, this.fontFamily, this.fontSize);
        }

        TextStyle withBaselineShift(BaselineShift b) {
            return of(this.bold, this.italic, this.underline, this.strikethrough, b, this.color, this.highlight, this.fontFamily, this.fontSize);
        }

        TextStyle withColor(Color c) {
            return of(this.bold, this.italic, this.underline, this.strikethrough, this.baselineShift, c, this.highlight, this.fontFamily, this.fontSize);
        }

        TextStyle withHighlight(Color h) {
            return of(this.bold, this.italic, this.underline, this.strikethrough, this.baselineShift, this.color, h, this.fontFamily, this.fontSize);
        }

        TextStyle withFontSize(int s) {
            return of(this.bold, this.italic, this.underline, this.strikethrough, this.baselineShift, this.color, this.highlight, this.fontFamily, s);
        }

        TextStyle withFontFamily(String f) {
            return of(this.bold, this.italic, this.underline, this.strikethrough, this.baselineShift, this.color, this.highlight, f, this.fontSize);
        }

        /**
         * color and fontFamily are compared with equals and must not be null. highlight may be
         * null, as it is in the default style.
         */
        boolean sameStyle(TextStyle o) {
            return (this.bold == o.bold && this.italic == o.italic && this.underline == o.underline && this.strikethrough == o.strikethrough
                    && this.baselineShift == o.baselineShift && this.color.equals(o.color)
                    && Objects.equals(this.highlight, o.highlight) && this.fontFamily.equals(o.fontFamily)
                    && this.fontSize == o.fontSize);
        }

        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (!(obj instanceof TextStyle))
                return false;
            return sameStyle((TextStyle)obj);
        }

        /**
         * This must stay consistent with sameStyle, because the pool relies on equals and hashCode
         * covering the same nine fields.
         */
        public int hashCode() {
            return Objects.hash(this.bold, this.italic, this.underline, this.strikethrough, this.baselineShift, this.color, this.highlight, this.fontFamily, this.fontSize);
        }
    }

    public interface TextChangeListener {
        void onTextChanged(String text);
    }

    public static final class TableRow {
        List<TableCell> cells = new ArrayList<>();

        TableRow() {
        }

        TableRow(int colCount) {
            for (int c = 0; c < colCount; c++)
                this.cells.add(new TableCell());
        }

        TableRow copy() {
            TableRow r = new TableRow();
            for (TableCell c : this.cells)
                r.cells.add(c.copy());
            return r;
        }

        TableRow copyForPaste() {
            TableRow r = new TableRow();
            for (TableCell c : this.cells)
                r.cells.add(c.copyForPaste());
            return r;
        }
    }

    public static final class TableData {
        List<TableRow> rows = new ArrayList<>();

        List<Integer> columnWidths = new ArrayList<>();

        List<Integer> rowMinHeights = new ArrayList<>();

        /**
         * The line-flag lists may be shorter than the grid, and a missing entry means the line is
         * shown.
         */
        List<Boolean> hiddenColumnLines = new ArrayList<>();

        List<Boolean> hiddenRowLines = new ArrayList<>();

        static final int DEFAULT_BORDER_WIDTH_PX = 1;

        /**
         * At 96 DPI the padding is 5 px, so four paddings give 20 and the 24 px floor applies.
         */
        static final int MIN_COLUMN_WIDTH_PX = Math.max(24, 4 * KavanaTextPane.TABLE_CELL_PADDING_PX);

        int borderWidthPx = DEFAULT_BORDER_WIDTH_PX;

        TableData() {
        }

        /**
         * Any remainder is spread one pixel at a time over the first columns, so 100 px over 3
         * columns gives 34, 33, 33, summing exactly to the total. With zero columns no widths are
         * added.
         */
        TableData(int rowCount, int colCount, int totalWidthPx) {
            for (int r = 0; r < rowCount; r++) {
                this.rows.add(new TableRow(colCount));
                this.rowMinHeights.add(Integer.valueOf(0));
            }
            if (colCount > 0) {
                int base = totalWidthPx / colCount;
                int remainder = totalWidthPx - base * colCount;
                for (int c = 0; c < colCount; c++)
                    this.columnWidths.add(Integer.valueOf(base + ((c < remainder) ? 1 : 0)));
            }
        }

        int rowCount() {
            return this.rows.size();
        }

        int columnCount() {
            return this.columnWidths.size();
        }

        int totalWidthPx() {
            int w = 0;
            for (int cw : this.columnWidths)
                w += cw;
            return w;
        }

        /**
         * Out-of-range rows report 0, and negative stored values read as 0.
         */
        int rowMinHeight(int r) {
            return (r < 0 || r >= this.rowMinHeights.size()) ? 0 : Math.max(0, ((Integer)this.rowMinHeights.get(r)).intValue());
        }

        /**
         * The list is padded with zeros up to row r, and negative heights are stored as 0.
         */
        void setRowMinHeight(int r, int px) {
            if (r < 0 || r >= this.rows.size())
                return;
            while (this.rowMinHeights.size() <= r)
                this.rowMinHeights.add(Integer.valueOf(0));
            this.rowMinHeights.set(r, Integer.valueOf(Math.max(0, px)));
        }

        boolean bordersVisible() {
            return (this.borderWidthPx > 0);
        }

        void setBordersVisible(boolean visible) {
            // Re-enabling borders resets the width to the default, not to any width used before
            // hiding.
            this.borderWidthPx = visible ? DEFAULT_BORDER_WIDTH_PX : 0;
        }

        boolean columnLineHidden(int i) {
            return (i >= 0 && i < this.hiddenColumnLines.size() && Boolean.TRUE.equals(this.hiddenColumnLines.get(i)));
        }

        void setColumnLineHidden(int i, boolean hidden) {
            // There is one more line than there are columns, counting both outer edges, so index
            // columnCount is accepted.
            if (i < 0 || i > columnCount())
                return;
            while (this.hiddenColumnLines.size() <= i)
                this.hiddenColumnLines.add(Boolean.valueOf(false));
            this.hiddenColumnLines.set(i, Boolean.valueOf(hidden));
        }

        boolean rowLineHidden(int i) {
            return (i >= 0 && i < this.hiddenRowLines.size() && Boolean.TRUE.equals(this.hiddenRowLines.get(i)));
        }

        void setRowLineHidden(int i, boolean hidden) {
            if (i < 0 || i > rowCount())
                return;
            while (this.hiddenRowLines.size() <= i)
                this.hiddenRowLines.add(Boolean.valueOf(false));
            this.hiddenRowLines.set(i, Boolean.valueOf(hidden));
        }

        /**
         * The index is clamped to the row count. The side lists are clamped separately because
         * they may be shorter than rows.
         */
        void insertRow(int atIndex) {
            atIndex = Math.max(0, Math.min(atIndex, this.rows.size()));
            this.rows.add(atIndex, new TableRow(columnCount()));
            int rmhIdx = Math.max(0, Math.min(atIndex, this.rowMinHeights.size()));
            this.rowMinHeights.add(rmhIdx, Integer.valueOf(0));
            int hrlIdx = Math.max(0, Math.min(atIndex, this.hiddenRowLines.size()));
            this.hiddenRowLines.add(hrlIdx, Boolean.valueOf(false));
        }

        /**
         * The last remaining row is never deleted, and side-list entries are removed only where
         * they exist.
         */
        void deleteRow(int atIndex) {
            if (rowCount() <= 1)
                return;
            if (atIndex < 0 || atIndex >= this.rows.size())
                return;
            this.rows.remove(atIndex);
            if (atIndex < this.rowMinHeights.size())
                this.rowMinHeights.remove(atIndex);
            if (atIndex < this.hiddenRowLines.size())
                this.hiddenRowLines.remove(atIndex);
        }

        void insertColumn(int atIndex, int widthPx) {
            atIndex = Math.max(0, Math.min(atIndex, this.columnWidths.size()));
            for (TableRow r : this.rows)
                r.cells.add(Math.min(atIndex, r.cells.size()), new TableCell());
            this.columnWidths.add(atIndex, Integer.valueOf(widthPx));
            int hclIdx = Math.max(0, Math.min(atIndex, this.hiddenColumnLines.size()));
            this.hiddenColumnLines.add(hclIdx, Boolean.valueOf(false));
        }

        /**
         * The last remaining column is never deleted.
         */
        void deleteColumn(int atIndex) {
            if (columnCount() <= 1)
                return;
            if (atIndex < 0 || atIndex >= this.columnWidths.size())
                return;
            for (TableRow r : this.rows) {
                if (atIndex < r.cells.size())
                    r.cells.remove(atIndex);
            }
            this.columnWidths.remove(atIndex);
            if (atIndex < this.hiddenColumnLines.size())
                this.hiddenColumnLines.remove(atIndex);
        }

        /**
         * Rows and cells are new objects and every list is rebuilt, so structural edits to the
         * copy leave the original unchanged. Colours are shared.
         */
        TableData copy() {
            TableData t = new TableData();
            for (TableRow r : this.rows)
                t.rows.add(r.copy());
            t.columnWidths = new ArrayList<>(this.columnWidths);
            t.rowMinHeights = new ArrayList<>(this.rowMinHeights);
            t.hiddenColumnLines = new ArrayList<>(this.hiddenColumnLines);
            t.hiddenRowLines = new ArrayList<>(this.hiddenRowLines);
            t.borderWidthPx = this.borderWidthPx;
            return t;
        }

        TableData copyForPaste() {
            TableData t = new TableData();
            for (TableRow r : this.rows)
                t.rows.add(r.copyForPaste());
            t.columnWidths = new ArrayList<>(this.columnWidths);
            t.rowMinHeights = new ArrayList<>(this.rowMinHeights);
            t.hiddenColumnLines = new ArrayList<>(this.hiddenColumnLines);
            t.hiddenRowLines = new ArrayList<>(this.hiddenRowLines);
            t.borderWidthPx = this.borderWidthPx;
            return t;
        }
    }

    public static final class TableCell {
        List<Paragraph> paragraphs = new ArrayList<>();

        int colSpan = 1;

        int rowSpan = 1;

        Color backgroundColor;

        List<List<KavanaTextPane.VisualLine>> cachedLinesPerParagraph;

        int cachedContentHeight;

        /**
         * A cell always starts with one empty paragraph. The copies clear it first so they hold
         * exactly the source's paragraphs.
         */
        TableCell() {
            this.paragraphs.add(new Paragraph());
        }

        /**
         * Paragraphs are joined with '\n' and no trailing newline, so n paragraphs give n - 1
         * separators.
         */
        String getPlainText() {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < this.paragraphs.size(); i++) {
                if (i > 0)
                    sb.append('\n');
                sb.append(((Paragraph)this.paragraphs.get(i)).getPlainText());
            }
            return sb.toString();
        }

        /**
         * Layout caches are not copied, so a copy starts with no cached lines and zero cached
         * height.
         */
        TableCell copy() {
            TableCell c = new TableCell();
            c.paragraphs.clear();
            for (Paragraph p : this.paragraphs)
                c.paragraphs.add(p.copy());
            c.colSpan = this.colSpan;
            c.rowSpan = this.rowSpan;
            c.backgroundColor = this.backgroundColor;
            return c;
        }

        TableCell copyForPaste() {
            TableCell c = new TableCell();
            c.paragraphs.clear();
            for (Paragraph p : this.paragraphs)
                c.paragraphs.add(p.copyForPaste());
            c.colSpan = this.colSpan;
            c.rowSpan = this.rowSpan;
            c.backgroundColor = this.backgroundColor;
            return c;
        }
    }

    // Invisible inline graphic that only reserves horizontal space.
    private static final class TabGap extends GraphicAttribute {
        private final float width;

        TabGap(float width) {
            // Alignment 0 is GraphicAttribute.ROMAN_BASELINE. With zero ascent and descent the gap
            // never changes line height, and negative widths are clamped to 0.
            super(0);
            this.width = Math.max(0.0F, width);
        }

        public float getAscent() {
            return 0.0F;
        }

        public float getDescent() {
            return 0.0F;
        }

        public float getAdvance() {
            return this.width;
        }

        public void draw(Graphics2D g, float x, float y) {}

        public Rectangle2D getBounds() {
            return new Rectangle2D.Float(0.0F, 0.0F, this.width, 0.0F);
        }

        /**
         * Gaps of equal width compare equal, consistent with hashCode.
         */
        public boolean equals(Object o) {
            return (o instanceof TabGap && ((TabGap)o).width == this.width);
        }

        public int hashCode() {
            return Float.hashCode(this.width);
        }
    }

    static final class StyledChar {
        char ch;

        KavanaTextPane.TextStyle style;

        Long crossRefTargetId;

        Long commentId;

        StyledChar(char ch, KavanaTextPane.TextStyle style) {
            this.ch = ch;
            this.style = style;
        }
    }

    public static final class StyleInfo {
        public final boolean bold;

        public final boolean italic;

        public final boolean underline;

        public final boolean strikethrough;

        public final boolean superscript;

        public final boolean subscript;

        public final Color color;

        public final Color highlight;

        public final String fontFamily;

        public final int fontSize;

        /**
         * The baseline shift becomes two flags, at most one of which is true.
         */
        private StyleInfo(KavanaTextPane.TextStyle s) {
            this.bold = s.bold;
            this.italic = s.italic;
            this.underline = s.underline;
            this.strikethrough = s.strikethrough;
            this.superscript = (s.baselineShift == KavanaTextPane.TextStyle.BaselineShift.SUPERSCRIPT);
            this.subscript = (s.baselineShift == KavanaTextPane.TextStyle.BaselineShift.SUBSCRIPT);
            this.color = s.color;
            this.highlight = s.highlight;
            this.fontFamily = s.fontFamily;
            this.fontSize = s.fontSize;
        }

        public StyleInfo(boolean bold, boolean italic, boolean underline, boolean strikethrough, boolean superscript, boolean subscript, Color color, Color highlight, String fontFamily, int fontSize) {
            this.bold = bold;
            this.italic = italic;
            this.underline = underline;
            this.strikethrough = strikethrough;
            this.superscript = superscript;
            this.subscript = subscript;
            this.color = color;
            this.highlight = highlight;
            this.fontFamily = fontFamily;
            this.fontSize = fontSize;
        }
    }
}
