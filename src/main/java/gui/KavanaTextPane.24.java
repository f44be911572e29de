package gui;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.font.TextLayout;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.text.StyleConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Panel that lays text out in pixel units at the screen DPI and prints those same pages itself: it
 * is its own Printable, and print() scales the layout down to printer points.
 */
public class KavanaTextPane extends JPanel implements KeyListener, InputMethodListener,
        MouseListener, MouseMotionListener, MouseWheelListener, Printable, Scrollable {

    /**
     * Every pixel measure in this class assumes this resolution. At 96 DPI, MARGIN is 18 px and
     * the default column gap is 48 px.
     */
    public static final int DPI = Toolkit.getDefaultToolkit().getScreenResolution();

    private double pageWidthMm = 210.0;
    private double pageHeightMm = 297.0;
    /**
     * 5 mm in pixels, truncated. At 96 DPI, 5 / 25.4 * 96 = 18.9, which becomes 18. It is static,
     * so it is fixed at class load.
     */
    private static final int MARGIN = (int) (5 / 25.4 * DPI);

    private int columnCount = 1;
    private int columnGapPx = (int) Math.round(DPI * 0.5);

    private TextStyle headerStyle = TextStyle.of(true, false, false, false,
        TextStyle.BaselineShift.NORMAL, Color.DARK_GRAY, null, "Serif", 14);
    private TextStyle footerStyle = TextStyle.of(true, false, false, false,
        TextStyle.BaselineShift.NORMAL, new Color(165,165,165), null, "Serif", 14);

    private Paragraph.Alignment headerAlignment = Paragraph.Alignment.LEFT;

    private Paragraph.Alignment footerAlignment = Paragraph.Alignment.RIGHT;

    private Color pageNumberColor = new Color(165,165,165);
    /**
     * Only the footer-right and header-right positions exist.
     */
    private PageNumberPosition pageNumberPosition = PageNumberPosition.FOOTER_RIGHT;
    private PageNumberScript pageNumberScript = PageNumberScript.WESTERN_ARABIC;
    private PageNumberFormat pageNumberFormat = PageNumberFormat.DECIMAL;

    private final List<VisualLine> visualLines = new ArrayList<>();

    private int totalPages = 1;

    private boolean chapterPageNumbering = false;

    private int headerBodySpacing = scaledFontSize(8);
    private int footerBodySpacing = scaledFontSize(8);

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
        int tableRowIndex = -1;

        VisualLine(int realLineIndex, int offsetInRealLine, int length) {
            this.realLineIndex = realLineIndex;
            this.offsetInRealLine = offsetInRealLine;
            this.length = length;
        }
    }

    public static final class TocEntry {
        public final String  label;
        public final int     level;
        public final int     offset;
        public final boolean pageBreakBefore;

        public final boolean showPageNumber;
        public TocEntry(String label, int level, int offset) {
            this(label, level, offset, false);
        }
        public TocEntry(String label, int level, int offset, boolean pageBreakBefore) {
            this(label, level, offset, pageBreakBefore, true);
        }

        public TocEntry(String label, int level, int offset,
                        boolean pageBreakBefore, boolean showPageNumber) {
            this.label           = label;
            this.level           = level;
            this.offset          = offset;
            this.pageBreakBefore = pageBreakBefore;
            this.showPageNumber  = showPageNumber;
        }
    }

    /**
     * Each value is the code point of that script's digit zero. In Unicode, each of these scripts
     * has ten contiguous digits starting there.
     */
    public enum PageNumberScript {
        WESTERN_ARABIC      (0x0030),
        KANNADA             (0x0CE6),
        DEVANAGARI          (0x0966),
        BENGALI             (0x09E6),
        TELUGU              (0x0C66),
        ARABIC_INDIC        (0x0660),

        EXTENDED_ARABIC_INDIC(0x06F0),
        GUJARATI            (0x0AE6),
        GURMUKHI            (0x0A66),
        ODIA                (0x0B66),
        TAMIL               (0x0BE6),
        MALAYALAM           (0x0D66),
        THAI                (0x0E50);

        final int zeroCodePoint;

        PageNumberScript(int zeroCodePoint) { this.zeroCodePoint = zeroCodePoint; }
    }

    public enum PageNumberPosition {
        FOOTER_RIGHT,
        HEADER_RIGHT,
    }

    public enum PageNumberFormat {
        DECIMAL,
        ROMAN_UPPER,
        ROMAN_LOWER,
        ALPHA_UPPER,
        ALPHA_LOWER,
    }

    /**
     * Reads document settings from the current element's attributes. Each attribute is parsed on
     * its own, so an absent or unparsable one keeps its current value without blocking the others.
     * Columns and column gap are the exception: they are reset first.
     */
    private void applyXdkSettings(XMLStreamReader reader) {
        String s = reader.getAttributeValue(null, "pageWidthMm");
        String h = reader.getAttributeValue(null, "pageHeightMm");
        // Page size is applied only when both dimensions are present and both parse. A bad width
        // also discards the height.
        if (s != null && h != null) {
            try { setPageSize(Double.parseDouble(s), Double.parseDouble(h)); } catch (NumberFormatException ignored) {}
        }
        s = reader.getAttributeValue(null, "marginLeft");
        if (s != null) try { setMarginLeft(Integer.parseInt(s)); } catch (NumberFormatException ignored) {}
        s = reader.getAttributeValue(null, "marginRight");
        if (s != null) try { setMarginRight(Integer.parseInt(s)); } catch (NumberFormatException ignored) {}
        s = reader.getAttributeValue(null, "marginTop");
        if (s != null) try { setMarginTop(Integer.parseInt(s)); } catch (NumberFormatException ignored) {}
        s = reader.getAttributeValue(null, "marginBottom");
        if (s != null) try { setMarginBottom(Integer.parseInt(s)); } catch (NumberFormatException ignored) {}
        s = reader.getAttributeValue(null, "lineSpacing");
        if (s != null) try { setLineSpacingMultiplier(Double.parseDouble(s)); } catch (NumberFormatException ignored) {}
        s = reader.getAttributeValue(null, "paragraphSpacing");
        if (s != null) try { setParagraphSpacingAfter(Integer.parseInt(s)); } catch (NumberFormatException ignored) {}
        s = reader.getAttributeValue(null, "headerText");
        if (s != null) setHeaderText(hfUnescapeFromXmlAttr(s));
        s = reader.getAttributeValue(null, "footerText");
        if (s != null) setFooterText(hfUnescapeFromXmlAttr(s));
        s = reader.getAttributeValue(null, "pageNumberPrefix");
        // Taken verbatim, unlike header and footer text, which go through hfUnescapeFromXmlAttr.
        if (s != null) setPageNumberPrefix(s);
        s = reader.getAttributeValue(null, "showParagraphNumbers");
        if (s != null) setShowParagraphNumbers(Boolean.parseBoolean(s));
        s = reader.getAttributeValue(null, "headingNumberScript");
        if (s != null) {
            // Locale.ROOT keeps upper-casing independent of the default locale, so enum names
            // still match under locales with special case rules.
            try { setHeadingNumberScript(PageNumberScript.valueOf(s.toUpperCase(Locale.ROOT))); }
            catch (IllegalArgumentException ignored) {}
        }
        s = reader.getAttributeValue(null, "captionNumberScript");
        if (s != null) {
            try { setCaptionNumberScript(PageNumberScript.valueOf(s.toUpperCase(Locale.ROOT))); }
            catch (IllegalArgumentException ignored) {}
        }
        s = reader.getAttributeValue(null, "defaultFontFamily");
        if (s != null) setDefaultFontFamily(s);
        s = reader.getAttributeValue(null, "defaultFontSize");
        if (s != null) { try { setDefaultFontSize(Integer.parseInt(s)); } catch (NumberFormatException ignored) {} }

        headerStyle = readXdkStyleAttrs(reader, "header", headerStyle);
        footerStyle = readXdkStyleAttrs(reader, "footer", footerStyle);

        String ha = reader.getAttributeValue(null, "headerAlign");
        if (ha != null) {
            try { headerAlignment = Paragraph.Alignment.valueOf(ha.toUpperCase(Locale.ROOT)); }
            catch (IllegalArgumentException ignored) {}
        }
        String fa = reader.getAttributeValue(null, "footerAlign");
        if (fa != null) {
            try { footerAlignment = Paragraph.Alignment.valueOf(fa.toUpperCase(Locale.ROOT)); }
            catch (IllegalArgumentException ignored) {}
        }

        String hsp = reader.getAttributeValue(null, "headerSpacing");
        if (hsp != null) {
            try { headerBodySpacing = Math.max(0, Integer.parseInt(hsp)); } catch (NumberFormatException ignored) {}
        }
        String fsp = reader.getAttributeValue(null, "footerSpacing");
        if (fsp != null) {
            try { footerBodySpacing = Math.max(0, Integer.parseInt(fsp)); } catch (NumberFormatException ignored) {}
        }

        String pnc = reader.getAttributeValue(null, "pageNumberColor");
        if (pnc != null && !pnc.isEmpty()) {
            // Parsed as hex RGB. new Color(int) ignores the top byte, so the colour is always
            // opaque.
            try { pageNumberColor = new Color(Integer.parseInt(pnc, 16)); }
            catch (NumberFormatException ignored) {}
        }
        String pnpos = reader.getAttributeValue(null, "pageNumberPosition");
        if (pnpos != null) {
            try { pageNumberPosition = PageNumberPosition.valueOf(pnpos.toUpperCase(Locale.ROOT)); }
            catch (IllegalArgumentException ignored) {}
        }
        String pnscript = reader.getAttributeValue(null, "pageNumberScript");
        if (pnscript != null) {
            try { pageNumberScript = PageNumberScript.valueOf(pnscript.toUpperCase(Locale.ROOT)); }
            catch (IllegalArgumentException ignored) {}
        }
        String pnformat = reader.getAttributeValue(null, "pageNumberFormat");
        if (pnformat != null) {
            try { pageNumberFormat = PageNumberFormat.valueOf(pnformat.toUpperCase(Locale.ROOT)); }
            catch (IllegalArgumentException ignored) {}
        }
        String cpn = reader.getAttributeValue(null, "chapterPageNumbering");
        if (cpn != null) chapterPageNumbering = Boolean.parseBoolean(cpn);

        // Reset before reading so that a file without column attributes does not inherit the
        // previous document's layout.
        columnCount = 1;
        columnGapPx = (int) Math.round(DPI * 0.5);
        String col = reader.getAttributeValue(null, "columns");
        if (col != null) {
            // Clamped to 1..6. For example, "9" gives 6 and "0" gives 1.
            try { columnCount = Math.max(1, Math.min(6, Integer.parseInt(col))); } catch (NumberFormatException ignored) {}
        }
        String colGap = reader.getAttributeValue(null, "columnGap");
        if (colGap != null) {
            try { columnGapPx = Math.max(0, Integer.parseInt(colGap)); } catch (NumberFormatException ignored) {}
        }
        // Runs last so that it sees the header and footer styles and spacings read above.
        computeHeaderFooterHeights();
    }

    private void writeXdkStyleAttrs(XMLStreamWriter writer, String prefix, TextStyle style)
            throws XMLStreamException {
        writer.writeAttribute(prefix + "Bold",          String.valueOf(style.bold));
        writer.writeAttribute(prefix + "Italic",        String.valueOf(style.italic));
        writer.writeAttribute(prefix + "Underline",     String.valueOf(style.underline));
        writer.writeAttribute(prefix + "Strikethrough", String.valueOf(style.strikethrough));
        // Alpha is masked off to give six lowercase hex digits. For example, the default footer
        // grey (165,165,165) is written as "a5a5a5".
        writer.writeAttribute(prefix + "Color",         String.format("%06x", style.color.getRGB() & 0xFFFFFF));
        writer.writeAttribute(prefix + "FontSize",      String.valueOf(style.fontSize));
        writer.writeAttribute(prefix + "FontFamily",    style.fontFamily);
    }

    /**
     * Missing or unparsable attributes fall back to the given style. Baseline is always NORMAL and
     * highlight is always null, whatever the fallback holds.
     */
    private TextStyle readXdkStyleAttrs(XMLStreamReader reader, String prefix, TextStyle fallback) {
        String bold  = reader.getAttributeValue(null, prefix + "Bold");
        boolean b    = bold  != null ? Boolean.parseBoolean(bold)  : fallback.bold;
        String italic = reader.getAttributeValue(null, prefix + "Italic");
        boolean i    = italic != null ? Boolean.parseBoolean(italic) : fallback.italic;
        String ul    = reader.getAttributeValue(null, prefix + "Underline");
        boolean u    = ul != null ? Boolean.parseBoolean(ul) : fallback.underline;
        String st    = reader.getAttributeValue(null, prefix + "Strikethrough");
        boolean s    = st != null ? Boolean.parseBoolean(st) : fallback.strikethrough;
        Color c      = fallback.color;
        String hex   = reader.getAttributeValue(null, prefix + "Color");
        if (hex != null && !hex.isEmpty()) {
            try { c = new Color(Integer.parseInt(hex, 16)); } catch (NumberFormatException ignored) {}
        }
        int sz = fallback.fontSize;
        String sszStr = reader.getAttributeValue(null, prefix + "FontSize");
        if (sszStr != null) { try { sz = Integer.parseInt(sszStr); } catch (NumberFormatException ignored) {} }
        String fam = reader.getAttributeValue(null, prefix + "FontFamily");
        if (fam == null) fam = fallback.fontFamily;
        return TextStyle.of(b, i, u, s, TextStyle.BaselineShift.NORMAL, c, null, fam, sz);
    }

    /**
     * Absent flags read as false, because Boolean.parseBoolean(null) is false. Other defaults are
     * black, no highlight, size 12 and the default family.
     */
    private TextStyle readXdkRunStyle(XMLStreamReader reader) {
        boolean bold = Boolean.parseBoolean(reader.getAttributeValue(null, "bold"));
        boolean italic = Boolean.parseBoolean(reader.getAttributeValue(null, "italic"));
        boolean underline = Boolean.parseBoolean(reader.getAttributeValue(null, "underline"));
        boolean strikethrough = Boolean.parseBoolean(reader.getAttributeValue(null, "strikethrough"));
        TextStyle.BaselineShift baseline = TextStyle.BaselineShift.NORMAL;
        String baselineStr = reader.getAttributeValue(null, "baseline");
        // Only these exact lowercase values are recognised. Anything else stays NORMAL.
        if ("superscript".equals(baselineStr)) baseline = TextStyle.BaselineShift.SUPERSCRIPT;
        else if ("subscript".equals(baselineStr)) baseline = TextStyle.BaselineShift.SUBSCRIPT;
        Color color = Color.BLACK;
        String colorStr = reader.getAttributeValue(null, "color");
        if (colorStr != null && !colorStr.isEmpty()) {
            try { color = new Color(Integer.parseInt(colorStr, 16)); } catch (NumberFormatException ignored) {}
        }
        Color highlight = null;
        String highlightStr = reader.getAttributeValue(null, "highlight");
        if (highlightStr != null && !highlightStr.isEmpty()) {
            try { highlight = new Color(Integer.parseInt(highlightStr, 16)); } catch (NumberFormatException ignored) {}
        }
        int fontSize = 12;
        String sizeStr = reader.getAttributeValue(null, "size");
        if (sizeStr != null) {
            try { fontSize = Integer.parseInt(sizeStr); } catch (NumberFormatException ignored) {}
        }
        String family = reader.getAttributeValue(null, "family");
        if (family == null) family = TextStyle.defaultFontFamily;
        return TextStyle.of(bold, italic, underline, strikethrough, baseline, color, highlight, family, fontSize);
    }

    /**
     * LEFT and any other alignment map to ALIGN_LEFT. The reverse mapping below sends unknown
     * values to LEFT, so the round trip is stable.
     */
    private int toStyleConstantsAlignment(Paragraph.Alignment alignment) {
        switch (alignment) {
            case CENTER: return StyleConstants.ALIGN_CENTER;
            case RIGHT: return StyleConstants.ALIGN_RIGHT;
            case JUSTIFY: return StyleConstants.ALIGN_JUSTIFIED;
            default: return StyleConstants.ALIGN_LEFT;
        }
    }

    private Paragraph.Alignment fromStyleConstantsAlignment(int value) {
        if (value == StyleConstants.ALIGN_CENTER) return Paragraph.Alignment.CENTER;
        if (value == StyleConstants.ALIGN_RIGHT) return Paragraph.Alignment.RIGHT;
        if (value == StyleConstants.ALIGN_JUSTIFIED) return Paragraph.Alignment.JUSTIFY;
        return Paragraph.Alignment.LEFT;
    }

    private String escapeXml(String s) {
        // "&" is replaced first so the entities added by the later replacements are not escaped
        // again. Quotes are left unchanged.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private PageFormat buildPrintPageFormat(PrinterJob job, boolean landscape) {
        PageFormat pf = job.defaultPage();   // carries the printer paper size
        Paper paper = pf.getPaper();
        // Tell the printer the true logical page size; imageable area == full sheet
        // because we manage our own margins (MARGIN px) in the Graphics coordinate system.
        double widthPts  = (landscape ? pageHeightMm : pageWidthMm) / 25.4 * 72.0;
        double heightPts = (landscape ? pageWidthMm  : pageHeightMm) / 25.4 * 72.0;
        // A4 portrait gives 595.3 by 841.9 pt. Landscape swaps the two.
        paper.setSize(widthPts, heightPts);
        paper.setImageableArea(0, 0, widthPts, heightPts);
        pf.setPaper(paper);
        pf.setOrientation(PageFormat.PORTRAIT); // we handle landscape by sizing manually
        return pf;
    }

    /**
     * One Book entry per page, each with its own format, so portrait and landscape pages can be
     * mixed in a single job. A cancelled dialog prints nothing.
     */
    private void showPrintDialogAndPrint(PrintRequestAttributeSet attrs) {
        PrinterJob job = PrinterJob.getPrinterJob();
        PageFormat portraitFormat  = buildPrintPageFormat(job, false);
        PageFormat landscapeFormat = buildPrintPageFormat(job, true);

        Book book = new Book();
        for (int p = 0; p < totalPages; p++) {
            book.append(this, isPageLandscape(p) ? landscapeFormat : portraitFormat, 1);
        }
        job.setPageable(book);
        if (job.printDialog(attrs)) {
            setBusy(true);
            try {
                job.print(attrs);
            } catch (PrinterException e) {
                // Print failures are reported in a dialog rather than propagated. The finally
                // block clears the busy state either way.
                JOptionPane.showMessageDialog(this, "Failed to print: " + e.getMessage());
            } finally {
                setBusy(false);
            }
        }
    }

    public void printDocument() {
        showPrintDialogAndPrint(new HashPrintRequestAttributeSet());
    }

    @Override
    public int print(Graphics graphics, PageFormat pageFormat, int pageIndexReq) throws PrinterException {
        if (pageIndexReq >= totalPages) return NO_SUCH_PAGE;
        // A copy, so the transforms below do not leak into the caller's Graphics. It is disposed
        // before returning.
        Graphics2D g2 = (Graphics2D) graphics.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        /* Translate to the imageable origin, then scale from screen-DPI units
           to points for the printer. */
        g2.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
        // Layout pixels to points. At 96 DPI the scale is 0.75.
        double scale = 72.0 / DPI;
        g2.scale(scale, scale);

        int pageX = MARGIN + 0;
        int pageY = pageYFor(pageIndexReq);
        // After this, the layout point (pageX, pageY) of the requested page lands on the imageable
        // origin.
        g2.translate(-pageX, -pageY);

        drawHeaderFooter(g2, pageIndexReq, pageX, pageY);
        drawPageTextOnly(g2, pageIndexReq, pageX, pageY);
        // Extensions are drawn last, so they appear over the header, footer and text.
        paintExtensionsOnPage(g2, pageIndexReq, pageX, pageY);
        g2.dispose();
        return PAGE_EXISTS;
    }

    /**
     * Returns the entry index that starts each TOC page. It always begins with 0, so an empty list
     * still yields one page. For example, 5 entries at 2 per page give [0, 2, 4]. entriesPerPage
     * is expected to be at least 1.
     */
    private static List<Integer> computeTocPageStarts(List<TocEntry> entries, int entriesPerPage) {
        List<Integer> starts = new ArrayList<>();
        starts.add(0);
        int currentPageStart     = 0;
        int rowsOnCurrentPage    = 0;

        for (int i = 0; i < entries.size(); i++) {
            // A pageBreakBefore on an entry that already begins a page is ignored, so no empty
            // page is produced.
            boolean forceBreak = entries.get(i).pageBreakBefore && i != currentPageStart;
            if (forceBreak || rowsOnCurrentPage >= entriesPerPage) {
                starts.add(i);
                currentPageStart  = i;
                rowsOnCurrentPage = 0;
            }
            rowsOnCurrentPage++;
        }
        return starts;
    }

    /**
     * Output is lowercase. Values outside 1..3999 come back as plain decimal. For example, 1994
     * gives "mcmxciv".
     */
    private static String toRomanNumeral(int number) {
        if (number <= 0 || number > 3999) return Integer.toString(number);
        final int[]    values  = { 1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1 };
        final String[] symbols = { "m", "cm", "d", "cd", "c", "xc", "l", "xl", "x", "ix", "v", "iv", "i" };
        StringBuilder sb = new StringBuilder();
        int n = number;
        for (int i = 0; i < values.length; i++) {
            while (n >= values[i]) { sb.append(symbols[i]); n -= values[i]; }
        }
        return sb.toString();
    }

    /**
     * Returns the page of the first visual line of the paragraph containing the offset, not of the
     * line holding the offset itself. Negative offsets count as 0. If no line matches, the result
     * is 0.
     */
    private int pageIndexForOffset(int offset) {
        int[] pos = fromAbsoluteOffset(Math.max(0, offset));
        int paraIndex = pos[0];
        for (VisualLine vl : visualLines) {
            if (vl.realLineIndex == paraIndex && vl.offsetInRealLine == 0) {
                return vl.pageIndex;
            }
        }
        return 0;
    }

    public Book createBookWithToc(List<TocEntry> entries) {
        // With no front pages, the TOC comes before every body page.
        return createBookWithToc(entries, Collections.<Integer>emptyList());
    }

    /**
     * A null collection gives all false. Null, negative, out-of-range and duplicate entries are
     * ignored.
     */
    private static boolean[] frontPageFlags(Collection<Integer> pages, int pageCount) {
        boolean[] flags = new boolean[pageCount];
        if (pages == null) return flags;
        for (Integer p : pages) if (p != null && p >= 0 && p < pageCount) flags[p] = true;
        return flags;
    }

    /**
     * Maps each body page to its position in the final book. Front pages come first in their
     * original order, then the TOC pages, then the rest. For example, [T, F, T, F] with 2 TOC
     * pages gives [0, 4, 1, 5].
     */
    private static int[] pageSlotsWithTocInserted(boolean[] isFront, int tocPageCount) {
        int frontCount = 0;
        for (boolean f : isFront) if (f) frontCount++;
        int[] slot = new int[isFront.length];
        int frontSeen = 0, backSeen = 0;
        for (int m = 0; m < isFront.length; m++) {
            slot[m] = isFront[m]
                    ? frontSeen++
                    : (frontCount + tocPageCount + backSeen++);
        }
        return slot;
    }

    public Book createBookWithToc(List<TocEntry> entries, int frontMatterPages) {
        return createBookWithToc(entries, leadingPages(frontMatterPages));
    }

}
