package gui;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.print.Printable;
import java.util.List;
import java.util.Map;
import javax.swing.JPanel;
import javax.swing.Scrollable;

public class KavanaTextPane extends JPanel implements KeyListener, InputMethodListener, MouseListener, MouseMotionListener, MouseWheelListener, Printable, Scrollable {

    /**
     * Millimetres over 25.4 give inches, then times DPI gives pixels. For example, 210 mm at 96
     * DPI is 793.
     */
    private int PAGE_WIDTH = (int)(pageWidthMm / 25.4 * DPI);
    private int PAGE_HEIGHT = (int)(pageHeightMm / 25.4 * DPI);
    private int PADDING_TOP = (int)(0.9645669291338583 * DPI);
    private int PADDING_BOTTOM = (int)(25.4 / 25.4 * DPI);
    private int PADDING_LEFT = (int)(25.4 / 25.4 * DPI);
    private int PADDING_RIGHT = (int)(25.4 / 25.4 * DPI);
    private int HEADER_HEIGHT;

    private Labels labels = new Labels() {};

    public static final class TocEntry {
        public final String label;
        public final int level;
        public final int offset;
        public final boolean pageBreakBefore;
        public final boolean showPageNumber;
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

    /**
     * Builds the PDF content stream for one table-of-contents page. Layout runs in pixels, and
     * scale converts pixels to points. PDF y grows upward, so each y is written as pageHpt minus y
     * times scale. Fills entryRectPdf and entryIndicesOnThisPage for the entries drawn here.
     */
    private String buildTocPageContent(int tocPageIdx, List<TocEntry> entries, List<Integer> pageStarts,
            int rowHeight, double scale, double pageHpt, Map<String, String> fontAlias,
            GlyphRegistry registry, Map<Integer, double[]> entryRectPdf,
            List<Integer> entryIndicesOnThisPage) {
        StringBuilder content = new StringBuilder();
        double yPx = PADDING_TOP + HEADER_HEIGHT;
        if (tocPageIdx == 0) {
            Font tocTitleFont = new Font("Serif", Font.BOLD, scaledFontSize(20));
            appendPdfText(content, labels.tableOfContents(), Color.BLACK, tocTitleFont,
                    fontAlias.get("Times-Bold"), "Times-Bold",
                    PADDING_LEFT * scale, pageHpt - (yPx * scale),
                    scaledFontSize(20) * scale, scale, registry);
        }
        // The first row is skipped on every page, not just the titled one, so entries line up
        // across pages.
        yPx += rowHeight;
        int start = pageStarts.get(tocPageIdx);
        // This page draws entries from its own start up to the next page's start. The last page
        // runs to the end of the list, so pageStarts must be ascending.
        int end = tocPageIdx + 1 < pageStarts.size() ? pageStarts.get(tocPageIdx + 1) : entries.size();
        for (int i = start; i < end; i++) {
            TocEntry e = entries.get(i);
            // Levels 0 and 1 share no indent. Each deeper level adds one 20-size step.
            int indentPx = Math.max(0, e.level - 1) * scaledFontSize(20);
            int labelXpx = PADDING_LEFT + indentPx;
            boolean bold = e.level <= 1;
            String baseFontForEntry = bold ? "Times-Bold" : "Times-Roman";
            String fontAliasForEntry = fontAlias.get(baseFontForEntry);
            double entryFontSizePt = scaledFontSize(12) * scale;
            Font awtFont = new Font("Serif", bold ? Font.BOLD : Font.PLAIN, scaledFontSize(12));
            FontMetrics fm = pdfFontMetrics(awtFont);
            int rightXpx = PAGE_WIDTH - PADDING_RIGHT;
            double baselinePdfY = pageHpt - (yPx * scale);
            appendPdfText(content, e.label, Color.BLACK, awtFont, fontAliasForEntry,
                    baseFontForEntry, labelXpx * scale, baselinePdfY, entryFontSizePt, scale, registry);
            if (e.showPageNumber) {
                int page = pageIndexForOffset(e.offset) + 1;
                String pageLabel = String.valueOf(page);
                // Measured with PDF font metrics and converted back to pixels, so the number's
                // right edge lands on the right margin in the PDF.
                int pageLabelWidthPx = (int) Math.round(
                        pdfStandardStringWidth(pageLabel, baseFontForEntry, entryFontSizePt) / scale);
                int labelWidthPx = fm.stringWidth(e.label);
                appendPdfText(content, pageLabel, Color.BLACK, awtFont, fontAliasForEntry,
                        baseFontForEntry, (rightXpx - pageLabelWidthPx) * scale, baselinePdfY,
                        entryFontSizePt, scale, registry);
                int leaderStartXpx = labelXpx + labelWidthPx + scaledFontSize(4);
                int leaderEndXpx = rightXpx - pageLabelWidthPx - scaledFontSize(4);
                // A label long enough to reach the number gets no leader.
                if (leaderEndXpx > leaderStartXpx) {
                    // Dotted grey leader line between the label and its page number
                    double leaderYPdf = pageHpt - ((yPx - fm.getAscent() / 3.0) * scale);
                    // Stroke in light grey with a 1-on, 3-off dash. The dash is reset to solid
                    // afterwards so later strokes are not dotted.
                    content.append("0.7 0.7 0.7 RG\n[1 3] 0 d\n")
                            .append(fmt(leaderStartXpx * scale)).append(' ').append(fmt(leaderYPdf)).append(" m ")
                            .append(fmt(leaderEndXpx * scale)).append(' ').append(fmt(leaderYPdf)).append(" l S\n")
                            .append("[] 0 d\n");
                }
            }
            // The row box spans 80% of a row above the baseline and 20% below. It is stored as
            // left, bottom, right, top.
            double rectTopPdf = pageHpt - ((yPx - rowHeight * 0.8) * scale);
            double rectBottomPdf = pageHpt - ((yPx + rowHeight * 0.2) * scale);
            entryRectPdf.put(i, new double[]{labelXpx * scale, rectBottomPdf, rightXpx * scale, rectTopPdf});
            entryIndicesOnThisPage.add(i);
            yPx += rowHeight;
        }
        String romanFooter = toRomanNumeral(tocPageIdx + 1);
        FontMetrics footerFm = pdfFontMetrics(new Font("Serif", Font.PLAIN, scaledFontSize(11)));
        double romanFooterFontSizePt = scaledFontSize(11) * scale;
        int footerWidthPx = (int) Math.round(
                pdfStandardStringWidth(romanFooter, "Times-Roman", romanFooterFontSizePt) / scale);
        int footerXpx = PAGE_WIDTH - PADDING_RIGHT - footerWidthPx;
        // Footer baseline sits halfway into the bottom padding.
        double footerYpx = PAGE_HEIGHT - (PADDING_BOTTOM / 2.0);
        appendPdfText(content, romanFooter, new Color(0xA6, 0xA6, 0xA6), footerFm.getFont(),
                fontAlias.get("Times-Roman"), "Times-Roman", footerXpx * scale,
                pageHpt - (footerYpx * scale), romanFooterFontSizePt, scale, registry);
        return content.toString();
    }

}
