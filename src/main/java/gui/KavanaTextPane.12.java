package gui;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.font.FontRenderContext;
import java.awt.font.TextHitInfo;
import java.awt.font.TextLayout;
import java.awt.print.Printable;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JPanel;
import javax.swing.Scrollable;

@SuppressWarnings("unused")
public class KavanaTextPane extends JPanel implements KeyListener, InputMethodListener, MouseListener, MouseMotionListener, MouseWheelListener, Printable, Scrollable  {

    /**
     * This converts millimetres to device pixels. For example, 210 mm at a DPI of 96 is 793.7,
     * truncated to 793.
     */
    private int PAGE_WIDTH = (int) (pageWidthMm / 25.4 * KavanaTextPane.DPI);

    /** Height of one page in device pixels. */
    private int PAGE_HEIGHT = (int) (pageHeightMm / 25.4 * KavanaTextPane.DPI);

    /** Margin around each page — uniform so the page reads as clean, separated sheets. */
    private static final int MARGIN = (int) (0.1968503937007874 * KavanaTextPane.DPI);

    // 2.45(cm) = 0.9645669291338583(inch)
    private int PADDING_TOP    = (int) (0.9645669291338583 * KavanaTextPane.DPI);
    /**
     * 1.0 inch is 2.54 cm.
     */
    private int PADDING_BOTTOM = (int) (1.0 * KavanaTextPane.DPI);
    private int PADDING_LEFT   = (int) (1.0 * KavanaTextPane.DPI);
    private int PADDING_RIGHT  = (int) (1.0 * KavanaTextPane.DPI);  // default right margin

    /** Height of text for page header */
    private int HEADER_HEIGHT;

    /** Height of text for page footer */
    private int FOOTER_HEIGHT;

    // header/footer edit UI
    private String headerText = "";
    private String footerText = "";
    private TextStyle headerStyle = TextStyle.of(true, false, false, false, TextStyle.BaselineShift.NORMAL,
            Color.DARK_GRAY, null, "Serif", 14);
    private TextStyle footerStyle = TextStyle.of(true, false, false, false, TextStyle.BaselineShift.NORMAL,
            new Color(165,165,165), null, "Serif", 14);

    /** Alignment of the header text. */
    private Paragraph.Alignment headerAlignment = Paragraph.Alignment.LEFT;

    private PageNumberPosition pageNumberPosition = PageNumberPosition.FOOTER_RIGHT;

    RichDocument document = new RichDocument();

    private final List<VisualLine> visualLines = new ArrayList<>();

    /**
     * This starts at 1, so the band lookups always scan at least one page.
     */
    private int totalPages = 1;

    int caretChar = 0;

    TextStyle currentTypingStyle = TextStyle.defaultStyle();

    private boolean editingHeader = false;

    private boolean editingFooter = false;

    private int hfCaretPos = 0;

    /**
     * -1 means no header/footer selection. Otherwise it marks the fixed end while the caret moves.
     */
    private int hfSelAnchor = -1;

    /**
     * -1 means no footnote is being edited, since drawCaret tests for >= 0.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private long editingFootnoteId = -1L;

    // zoom level (1.0 = 100%)
    private double zoomFactor = 1.0;

    private boolean showParagraphNumbers = false;

    /** One laid-out line of a paragraph (or one table row) placed on a page. */
    static final class VisualLine {
        int realLineIndex;
        /**
         * 0 marks the paragraph's first visual line, and only that line advances the list, heading
         * and caption counters.
         */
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

    public enum PageNumberPosition { FOOTER_RIGHT, HEADER_RIGHT }

    /**
     * Returns the x at which a header line starts, honoring header alignment.
     */
    private int hfAlignedStartX(FontMetrics fm, String lineText, int pageI, boolean isFirstLine) {
        int marginLeft = PADDING_LEFT;
        int textWidth = fm.stringWidth(lineText);

        // when the page number sits at top-right, it establishes the header's usable right
        // edge on the first header line; the text is then aligned within [left, numberLeft).
        // Only the first line is reserved for the number; subsequent header lines use the full width.
        int marginRight;
        if (isFirstLine && pageNumberPosition == PageNumberPosition.HEADER_RIGHT) {
            // The gap before the page number applies only when there is text to separate from it.
            int gap = lineText.isEmpty() ? 0 : scaledFontSize(16);
            marginRight = headerNumberZoneX(pageI, fm) - gap;
        } else {
            marginRight = pageWidthFor(pageI) - PADDING_RIGHT;
        }
        switch (headerAlignment) {
            case CENTER:
                // Math.max keeps text wider than the space from starting left of the margin. When
                // that happens, center and right both fall back to the left edge.
                return marginLeft + Math.max(0, (marginRight - marginLeft - textWidth) / 2);
            case RIGHT:
                return Math.max(marginLeft, marginRight - textWidth);
            case LEFT:
            default:
                return marginLeft;
        }
    }

    /**
     * Draws the selection highlight (translucent blue) and the caret of the
     * header or footer currently being edited.
     */
    private void drawHeaderFooterEditUi(Graphics2D g, int pageI, int pageX, int pageY) {
        boolean isHeader = editingHeader;
        String text = isHeader ? headerText : footerText;
        Font font = (isHeader ? headerStyle : footerStyle).toFont();
        FontMetrics fm = g.getFontMetrics(font);
        String[] lines = hfLines(text);
        int blockTopY = hfBlockTopY(pageI, pageY, isHeader, fm, lines.length);
        // An anchor of -1, or one equal to the caret, means there is no selection.
        if (hfSelAnchor >= 0 && hfSelAnchor != hfCaretPos) {
            int selLo = Math.min(hfSelAnchor, hfCaretPos);
            int selHi = Math.max(hfSelAnchor, hfCaretPos);
            int[] lo = hfLineAndCol(text, selLo);
            int[] hi = hfLineAndCol(text, selHi);
            g.setColor(new Color(180, 213, 255, 150)); // translucent blue
            // Every line but the last is filled to its end, and every line but the first is filled
            // from column 0.
            for (int ln = lo[0]; ln <= hi[0]; ln++) {
                int fromCol = (ln == lo[0]) ? lo[1] : 0;
                int toCol   = (ln == hi[0]) ? hi[1] : lines[ln].length();
                int lineStartX = pageX + hfLineStartX(pageI, isHeader, lines, ln, fm);
                int x0 = lineStartX + hfXAtCharIndex(lines[ln], font, fromCol);
                int x1 = lineStartX + hfXAtCharIndex(lines[ln], font, toCol);
                // For an empty span, give a narrow marker so the user sees the newline is selected.
                int w = Math.max((fromCol == toCol) ? Math.max(2, fm.charWidth(' ') / 2) : 0, x1 - x0);
                int by = hfLineBaselineY(fm, blockTopY, ln);
                g.fillRect(x0, by - fm.getAscent(), w, fm.getAscent() + fm.getDescent());
            }
        }
        // The caret is drawn only while the pane has focus, but the selection shows either way.
        if (hasFocus()) {
            int[] lc = hfLineAndCol(text, hfCaretPos);
            int lineStartX = pageX + hfLineStartX(pageI, isHeader, lines, lc[0], fm);
            int caretX = lineStartX + hfXAtCharIndex(lines[lc[0]], font, lc[1]);
            int by = hfLineBaselineY(fm, blockTopY, lc[0]);
            g.setColor(Color.BLACK);
            g.drawLine(caretX, by - fm.getAscent(), caretX, by + fm.getDescent());
        }
    }

    /** Top y of the header block, or of the footer block (anchored to the page bottom). */
    private int hfBlockTopY(int pageI, int pageY, boolean isHeader, FontMetrics fm, int lineCount) {
        if (isHeader) {
            return pageY + headerTopAnchorPx();
        }
        // The footer block grows upward from its bottom anchor. Three lines of 20 px put its top
        // 60 px above that anchor.
        int lineH = fm.getAscent() + fm.getDescent() + fm.getLeading();
        return pageY + pageHeightFor(pageI) - footerBottomAnchorPx() - lineH * lineCount;
    }

    /** Area from the page top down to the start of the body. */
    private Rectangle headerBandRectFor(int pageI) {
        int pageX = pageXFor(pageI);
        int pageY = pageYFor(pageI);
        // The header band ends where the body begins, so it includes the top padding and the
        // header text height.
        int bodyStartY = pageY + PADDING_TOP + HEADER_HEIGHT;
        return new Rectangle(pageX, pageY, pageWidthFor(pageI), bodyStartY - pageY);
    }

    /** Area from the end of the body down to the page bottom. */
    private Rectangle footerBandRectFor(int pageI) {
        int pageX = pageXFor(pageI);
        int pageY = pageYFor(pageI);
        int pageBottomY = pageY + pageHeightFor(pageI);
        // The footer band likewise includes the bottom padding and the footer text height.
        int bodyEndY = pageBottomY - PADDING_BOTTOM - FOOTER_HEIGHT;
        return new Rectangle(pageX, bodyEndY, pageWidthFor(pageI), pageBottomY - bodyEndY);
    }

    /** Returns the page whose header band contains the point, or -1. */
    private int headerBandPageAt(int mx, int my) {
        for (int p = 0; p < totalPages; p++) {
            if (headerBandRectFor(p).contains(mx, my)) return p;
        }
        return -1;
    }

    /** Returns the page whose footer band contains the point, or -1. */
    private int footerBandPageAt(int mx, int my) {
        for (int p = 0; p < totalPages; p++) {
            if (footerBandRectFor(p).contains(mx, my)) return p;
        }
        return -1;
    }

    /** True if the raw (unzoomed, uncentered) x lies between the page edge and the left text edge. */
    private boolean isInLeftMargin(int rawX) {
        // Raw x is mapped to page coordinates by removing the centering offset, then the zoom. Raw
        // 300 with offset 100 and zoom 2.0 gives 100.
        int x = (int) Math.round((rawX - centeringOffsetX()) / zoomFactor);
        int pageLeftX = MARGIN + 0;
        int textStartX = pageLeftX + PADDING_LEFT;
        // The range is [MARGIN, MARGIN + PADDING_LEFT): the left edge is included, the text edge
        // is not.
        return x >= pageLeftX && x < textStartX;
    }

    /** Start x (relative to the page) of one header/footer line. */
    private int hfLineStartX(int pageI, boolean isHeader, String[] L, int lineIdx, FontMetrics fm) {
        String lineText = L[lineIdx];
        if (isHeader) {
            return hfAlignedStartX(fm, lineText, pageI, lineIdx == 0);
        }
        boolean isLastLine = lineIdx == L.length - 1;
        return footerTextX(pageI, fm, lineText, isLastLine);
    }

    // -- Header/Footer multi-line helpers ----------------------------
    // All indices in HF mode are 0..text.length() across the joined string with '\n'.

    /** Returns { lineIndex, colInLine } for a flat caret index. */
    private static int[] hfLineAndCol(String text, int idx) {
        idx = Math.max(0, Math.min(idx, text.length()));
        String[] L = hfLines(text);
        int pos = 0;
        for (int i = 0; i < L.length; i++) {
            int lineEnd = pos + L[i].length();
            // A caret equal to a line's end stays on that line, before its '\n'. For "ab\ncd",
            // index 2 gives {0,2} and index 3 gives {1,0}. The last line takes any remaining
            // index.
            if (idx <= lineEnd || i == L.length - 1) return new int[]{i, idx - pos};
            pos = lineEnd + 1; // +1 for the '\n'
        }
        return new int[]{0, 0};
    }

    /** Inverse of hfLineAndCol: builds a flat caret index from line+col. */
    private static int hfIndexForLineAndCol(String[] L, int line, int col) {
        line = Math.max(0, Math.min(line, L.length - 1));
        col = Math.max(0, Math.min(col, L[line].length()));
        int pos = 0;
        for (int i = 0; i < line; i++) pos += L[i].length() + 1;
        return pos + col;
    }

    /** Returns the flat index of the start of the line that contains {@code idx}. */
    private static int hfLineStartIndex(String text, int idx) {
        // Searching from idx - 1 makes an index just after a '\n' belong to the next line. In
        // "ab\ncd", idx 3 finds the '\n' at 2 and returns 3.
        int n = Math.max(0, idx - 1);
        int nl = text.lastIndexOf('\n', n);
        return nl + 1;
    }

    /** Returns the flat index of the end of the line that contains {@code idx}. */
    private static int hfLineEndIndex(String text, int idx) {
        // An index sitting on a '\n' is already the end of its line. With no later '\n', the line
        // runs to the end of the text.
        int nl = text.indexOf('\n', idx);
        return nl < 0 ? text.length() : nl;
    }

    /**
     * Maps a relative pixel x within a single-line header/footer string to the
     * character index whose left/right edge is closest. Returns 0..line.length().
     */
    private int hfCharIndexAtX(String text, Font font, int relX) {
        if (relX <= 0 || text.isEmpty()) return 0;
        FontMetrics fm = getFontMetrics(font);
        int prevW = 0;
        for (int i = 1; i <= text.length(); i++) {
            int w = fm.stringWidth(text.substring(0, i));
            if (w >= relX) {
                // This picks the nearer boundary, and a tie goes to the right one. With prefix
                // widths 10 and 20, relX 14 gives i - 1 and relX 15 gives i.
                int dPrev = relX - prevW;
                int dCur = w - relX;
                return dPrev < dCur ? i - 1 : i;
            }
            prevW = w;
        }
        // A click beyond the text's full width maps to its end.
        return text.length();
    }

    /** Inverse of hfCharIndexAtX — returns the cumulative width of {@code text} up to {@code idx}. */
    private int hfXAtCharIndex(String text, Font font, int idx) {
        FontMetrics fm = getFontMetrics(font);
        // The index is clamped, so positions past the line end measure the whole line.
        idx = Math.max(0, Math.min(idx, text.length()));
        return fm.stringWidth(text.substring(0, idx));
    }

    /**
     * Determines which char index a click at (mx, my) maps to in the active
     * header or footer text, accounting for multi-line text and per-line
     * alignment via hfLineStartX.
     */
    private int hfCharIndexAtClick(int mx, int my, int pageI, boolean isHeader) {
        String text = isHeader ? headerText : footerText;
        Font font = (isHeader ? headerStyle : footerStyle).toFont();
        FontMetrics fm = getFontMetrics(font);
        String[] L = hfLines(text);
        int pageY = pageYFor(pageI);
        int blockTopY = hfBlockTopY(pageI, pageY, isHeader, fm, L.length);
        int lineH = fm.getAscent() + fm.getDescent() + fm.getLeading();
        // The line is chosen by y and clamped, so clicks above or below the block snap to its
        // first or last line. Math.max(1, lineH) avoids dividing by a zero line height.
        int taps = Math.max(0, Math.min(L.length - 1, (my - blockTopY) / Math.max(1, lineH)));
        int startX = pageXFor(pageI) + hfLineStartX(pageI, isHeader, L, taps, fm);
        int relX = mx - startX;
        int col = hfCharIndexAtX(L[taps], font, relX);
        return hfIndexForLineAndCol(L, taps, col);
    }


    /**
     * Computes heading counter state accumulated by paragraphs on pages before {@code pageIndex}.
     * Subsequent rendering continues incrementally in drawPageTextOnly.
     *
     * @param pageIndex index of the first page to render (0-based).
     * @return counters for levels 1..5 (index 0 unused).
     */
    private int[] headingCountersBeforePage(int pageIndex) {
        // The index is the heading level. Levels must lie in 1..5 to fit this array.
        int[] c = new int[6];
        for (VisualLine vl : visualLines) {
            // Stopping at the first line of a later page requires visualLines in page order.
            if (vl.pageIndex >= pageIndex) break;
            // Only a paragraph's first visual line counts, so a heading wrapped over several lines
            // is numbered once.
            if (vl.offsetInRealLine != 0) continue;
            int lvl = document.getParagraph(vl.realLineIndex).headingLevel;
            if (lvl <= 0) continue;
            c[lvl]++;
            // Normalize intermediate levels (e.g., H1->H3 yields H2=1).
            for (int j = 1; j < lvl; j++) if (c[j] == 0) c[j] = 1;
            // Deeper levels restart, so H1, H2, H2, H1, H2 gives 1, 1.1, 1.2, 2, 2.1.
            for (int j = lvl + 1; j <= 5; j++) c[j] = 0;
        }
        return c;
    }

    /**
     * Computes heading counter state accumulated by paragraphs in {@code visualLines[0..endIndexExclusive)}.
     */
    private int[] headingCountersBeforeIndex(int endIndexExclusive) {
        int[] c = new int[6];
        int max = Math.min(endIndexExclusive, visualLines.size());
        for (int k = 0; k < max; k++) {
            VisualLine vl = visualLines.get(k);
            if (vl.offsetInRealLine != 0) continue;
            int lvl = document.getParagraph(vl.realLineIndex).headingLevel;
            if (lvl <= 0) continue;
            c[lvl]++;
            for (int j = 1; j < lvl; j++) if (c[j] == 0) c[j] = 1;
            for (int j = lvl + 1; j <= 5; j++) c[j] = 0;
        }
        return c;
    }

    /**
     * Returns the range of visual-line indices that may intersect the visible region.
     * Binary-search on visualLines: lines are globally ordered by ascending pageYFor.
     * Returns [first, lastExclusive).
     */
    private int[] findVisibleVisualLineRange(int clipTop, int clipBottom) {
        int size = visualLines.size();
        if (size == 0) return new int[]{0, 0};
        // a conservative buffer of one page absorbs lines whose page starts above the clip
        int buf = Math.max(PAGE_WIDTH, PAGE_HEIGHT);
        // Example: a clip of 1000..1800 with pages 1100 high keeps lines whose page top lies in
        // -100..2900.
        int lo = clipTop - buf;
        int hi = clipBottom + buf;
        int l = 0;
        int r = size;
        while (l < r) {
            // The unsigned shift keeps the midpoint non-negative even if l + r overflows.
            int mid = (l + r) >>> 1;
            // Lower bound: this finds the first line whose page top is at or below lo. It requires
            // visualLines ordered by ascending page top.
            if (pageYFor(visualLines.get(mid).pageIndex) < lo) l = mid + 1;
            else r = mid;
        }
        int first = l;
        // The upper bound search starts from first, since earlier lines are already excluded. l
        // ends at the first line whose page top is beyond hi.
        l = first; r = size;
        while (l < r) {
            int mid = (l + r) >>> 1;
            if (pageYFor(visualLines.get(mid).pageIndex) <= hi) l = mid + 1;
            else r = mid;
        }
        return new int[]{first, l};
    }

    /**
     * Draws the text, images and table rows of the visual lines on {@code pageIndex},
     * together with list markers, heading numbers and caption labels.
     */
    private void drawPageTextOnly(Graphics2D g, int pageIndex, int pageX, int pageY) {
        // incremental counters: advance over visualLines as we iterate
        int[] paraNumbers = showParagraphNumbers ? headingCountersBeforePage(pageIndex) : null;
        // Counters start from the state before this page and advance in document order. Every
        // first line on the page must pass through the loop, or later markers shift.
        int[] listCounters = listCountersBeforePage(pageIndex);
        int[] capCounters = captionCountersBeforePage(pageIndex);

        for (VisualLine vl : visualLines) {
            // The whole list is scanned. Lines of other pages are skipped without touching any
            // counter.
            if (vl.pageIndex != pageIndex) continue;

            // Compute the line X position based on alignment
            Paragraph para = document.getParagraph(vl.realLineIndex);
            int lineX = pageX + PADDING_LEFT
                + headingTextExtraOffset(para, vl)
                + listIndent(para)
                + captionTextExtraOffset(para, vl)
                + (para.isImage() ? imageStartXOffset(para, vl.realLineIndex)
                                  : lineStartXOffset(vl));
            // yOnPage is measured from the top of the body, below the top padding and the header.
            int lineTopY = pageY + PADDING_TOP + HEADER_HEIGHT + vl.yOnPage;

            if (para.isImage()) {
                drawParagraphImage(g, para, lineX, lineTopY);
            } else if (para.isTable()) {
                drawTableRow(g, vl.realLineIndex, para, vl.tableRowIndex, lineX, lineTopY, vl.height, false);
            } else {
                drawVisualLineText(g, vl, lineX, lineTopY + vl.ascent);
            }

            // Draw bullet/number only on first visual line of a list paragraph.
            if (vl.offsetInRealLine == 0 && para.listType != Paragraph.ListType.NONE) {
                accumulateListCounter(listCounters, para);
                int lvl = clampListLevel(para.listLevel);
                drawListMarker(g, vl, pageX, lineTopY, listCounters[lvl]);
            } else if (vl.offsetInRealLine == 0) {
                // non-list paragraphs also update the list counters
                accumulateListCounter(listCounters, para);
            }

            // These steps repeat the rules of headingCountersBeforePage. If they differ, a page's
            // numbers would depend on whether painting started on it or before it.
            if (showParagraphNumbers && vl.offsetInRealLine == 0) {
                int lvl = document.getParagraph(vl.realLineIndex).headingLevel;
                if (lvl > 0) {
                    paraNumbers[lvl]++;
                    for (int j = 1; j < lvl; j++) if (paraNumbers[j] == 0) paraNumbers[j] = 1;
                    for (int j = lvl + 1; j <= 5; j++) paraNumbers[j] = 0;
                    drawParagraphNumber(g, vl, pageX, lineTopY, paraNumbers, lvl);
                }
            }

            // caption label on the first visual line of a caption
            if (vl.offsetInRealLine == 0 && para.isCaption()) {
                accumulateCaptionCounter(capCounters, para);
                drawCaptionLabel(g, vl, pageX, lineTopY, capCounters);
            }
        }
    }

    /**
     * Draws the selection highlight as a light-blue rect for this visual line.
     * Does nothing when there is no selection.
     */
    private void drawSelectionHighlight(Graphics2D g, VisualLine vl, int lineX, int lineTopY) {
        if (!hasSelection() || vl.layout == null) return;
        int[] n = normalizedSelection();
        int selStartLine = n[0], selStartOffset = n[1], selEndLine = n[2], selEndOffset = n[3];
        int lineIdx = vl.realLineIndex;
        if (lineIdx < selStartLine || lineIdx > selEndLine) return;

        // Visible slice for this visual line in paragraph char coords
        int visStart = vl.offsetInRealLine;
        int visEnd = visStart + vl.length;

        int selStart = (lineIdx == selStartLine) ? selStartOffset : 0;
        // Paragraphs after the start and before the end are selected whole, hence the open bounds.
        // For a selection from paragraph 2 offset 5 to paragraph 4, a line of paragraph 2 covering
        // 0..40 fills 5..40.
        int selEnd = (lineIdx == selEndLine) ? selEndOffset : Integer.MAX_VALUE;
        int drawStart = Math.max(selStart, visStart);
        int drawEnd = Math.min(selEnd, visEnd);
        if (drawStart >= drawEnd) return;

        double leftX = caretXInLine(vl, drawStart);
        double rightX = caretXInLine(vl, drawEnd);
        g.setColor(new Color(51, 153, 255, 110));
        g.fillRect((int) Math.round(lineX + leftX), lineTopY,
                (int) Math.round(rightX - leftX), vl.height);
    }

    /**
     * Draws the paragraph number prefix at the
     * left edge of the paragraph's first line, colored with the heading first style.
     */
    private void drawParagraphNumber(Graphics2D g2, VisualLine vl, int pageX, int lineTopY,
                                     int[] paraNumbers, int level) {
        String prefix = formatHeadingNumber(paraNumbers, level);
        Paragraph para = document.getParagraph(vl.realLineIndex);
        // An empty paragraph falls back to the default style for its number.
        TextStyle pStyle = para.length() > 0 ? para.styleAt(0) : TextStyle.defaultStyle();
        Font font = pageNumberFont(pStyle, prefix);
        int prefixX = pageX + PADDING_LEFT + vl.columnX + headingNumberExtraOffset(para, vl);
        int baseline = lineTopY + vl.ascent;
        g2.setColor(pStyle.color);
        g2.setFont(font);
        g2.drawString(prefix, prefixX, baseline);
    }

    /**
     * Draws the caption label (word, number and colon) on the first visual line of a caption.
     */
    private void drawCaptionLabel(Graphics2D g2, VisualLine vl, int pageX, int lineTopY,
                                  int[] capCounters) {
        Paragraph para = document.getParagraph(vl.realLineIndex);
        // Table captions use counter slot 1, and every other caption kind uses slot 0.
        int idx = (para.captionKind == Paragraph.CaptionKind.TABLE) ? 1 : 0;
        int n = capCounters[idx];
        String label = captionLabelWord(para.captionKind) + " " + formatCaptionNumber(n) + ": ";
        // An empty caption takes the current typing style for its label.
        TextStyle pStyle = para.length() > 0 ? para.styleAt(0) : currentTypingStyle;
        Font font = fontForLabel(pStyle, label);
        int prefixX = pageX + PADDING_LEFT + vl.columnX + captionLabelExtraOffset(para, vl);
        int baseline = lineTopY + vl.ascent;
        g2.setColor(pStyle.color);
        g2.setFont(font);
        g2.drawString(label, prefixX, baseline);
    }

    /**
     * Draws the text of one visual line using its pre-calculated TextLayout.
     */
    private void drawVisualLineText(Graphics2D g, VisualLine vl, int startX, int baselineY) {
        drawVisualLineText(g, vl, document.getParagraph(vl.realLineIndex), startX, baselineY);
    }


    private void drawVisualLineText(Graphics2D g, VisualLine vl, Paragraph para, int startX, int baselineY) {
        if (vl.layout == null) return;
        if (!vl.hasBaselineShift) {
            // fast path: no superscript/subscript runs
            vl.layout.draw(g, startX, baselineY);
            return;
        }
        FontRenderContext frc = getFRC();
        int i = 0;
        while (i < vl.length) {
            TextStyle runStyle = para.chars.get(vl.offsetInRealLine + i).style;
            int j = i;
            while (j < vl.length && para.chars.get(vl.offsetInRealLine + j).style.sameStyle(runStyle)) {
                j++;
            }
            // do not split a surrogate pair across two AttributedString runs
            if (j < vl.length && j > i
                    && Character.isHighSurrogate(para.chars.get(vl.offsetInRealLine + j - 1).ch)
                    && Character.isLowSurrogate(para.chars.get(vl.offsetInRealLine + j).ch)) {
                j++;
            }
            // Each run starts at the x the whole-line layout gives its first char, so shifted runs
            // keep the spacing of the unshifted line.
            double xIndex = vl.layout.getCaretInfo(TextHitInfo.leading(i))[0];
            double yShift = 0;
            // Superscript rises by 0.35 of the font size and subscript drops by 0.15. At size 12
            // that is 4.2 px up or 1.8 px down.
            if (runStyle.baselineShift == TextStyle.BaselineShift.SUPERSCRIPT) {
                yShift = -runStyle.fontSize * 0.35;
            } else if (runStyle.baselineShift == TextStyle.BaselineShift.SUBSCRIPT) {
                yShift = runStyle.fontSize * 0.15;
            }
            // Indices i..j are relative to the visual line, so attributedText must hold exactly
            // this line's chars, starting at index 0.
            TextLayout runLayout = new TextLayout(vl.attributedText.getIterator(null, i, j), frc);
            runLayout.draw(g, (float) (startX + xIndex), (float) (baselineY + yShift));
            i = j;
        }
    }

    /**
     * Draws the (always solid) caret at the char position
     * {@link #caretChar}. Nothing is drawn while a header, footer, footnote
     * or table cell is being edited.
     */
    private void drawCaret(Graphics2D g, int searchFirstIdx, int searchLastIdxExcl) {
        if (!hasFocus()) return;
        if (editingHeader || editingFooter) return;
        if (editingFootnoteId >= 0) return;
        if (isEditingCell()) return;

        VisualLine vl = findVisualLineForCaret(searchFirstIdx, searchLastIdxExcl);
        if (vl == null) return;

        double charX = caretXInLine(vl, caretChar);
        int pageX = pageXFor(vl.pageIndex);
        int pageY = pageYFor(vl.pageIndex);
        // This sum must match the lineX of text lines in drawPageTextOnly, or the caret drifts off
        // the glyphs.
        int lineX = pageX + PADDING_LEFT + headingTextExtraOffset(document.getParagraph(vl.realLineIndex), vl) + listIndent(document.getParagraph(vl.realLineIndex)) + captionTextExtraOffset(document.getParagraph(vl.realLineIndex), vl) + lineStartXOffset(vl);
        int x = (int) Math.round(lineX + charX);
        // top of the line box
        int y = pageY + PADDING_TOP + HEADER_HEIGHT + vl.yOnPage;

        g.setColor(Color.BLACK);
        g.drawLine(x, y, x, y + vl.height);
    }

    /** Convenience overload — searches across all visualLines. */
    private VisualLine findVisualLineForCaret() {
        return findVisualLineForCaret(0, visualLines.size());
    }
}
