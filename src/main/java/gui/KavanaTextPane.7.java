package gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.print.Printable;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.Scrollable;

/**
 * Rich-text document pane laid out as pages. Fires
 * {@code ZoomChangeListener}, {@code PageSizeChangeListener} and
 * {@code PageCountChangeListener} so the window can keep zoom, page-layout
 * and page-count displays in sync.
 */
public class KavanaTextPane extends JPanel
        implements KeyListener, InputMethodListener, MouseListener, MouseMotionListener, MouseWheelListener,
                   Printable, Scrollable {

    /**
     * The screen resolution is read once when the class loads. Every pixel measure in this pane is
     * scaled by it.
     */
    public static final int DPI = Toolkit.getDefaultToolkit().getScreenResolution();

    /**
     * Millimetres are converted to inches and then to screen pixels, truncated. For example, 210
     * mm at 96 DPI gives 210 / 25.4 * 96 = 793.7, stored as 793.
     */
    private int PAGE_WIDTH = (int) (pageWidthMm / 25.4 * KavanaTextPane.DPI);
    private int PAGE_HEIGHT = (int) (pageHeightMm / 25.4 * KavanaTextPane.DPI);
    private static final int MARGIN = (int) (0.1968503937007874 * KavanaTextPane.DPI); // approximately 0.5cm scaled for the actual screen resolution
    // Internal content-to-edge padding, independent of MARGIN: how much
    // empty space the text area keeps from each page edge so body text
    // never sits flush against the page border.
    private int PADDING_TOP = (int) (0.9645669291338583 * KavanaTextPane.DPI);
    private int PADDING_BOTTOM = (int) (1.0 * KavanaTextPane.DPI);
    private int PADDING_LEFT = (int) (1.0 * KavanaTextPane.DPI);
    private int HEADER_HEIGHT;
    private int FOOTER_HEIGHT;
    private String headerText = "";
    private String footerText = "";
    private TextStyle headerStyle = TextStyle.of(true, false, false, false, TextStyle.BaselineShift.NORMAL,
            Color.DARK_GRAY, null, "Serif", 14);
    private TextStyle footerStyle = TextStyle.of(true, false, false, false, TextStyle.BaselineShift.NORMAL,
            new Color(0xA5, 0xA5, 0xA5), null, "Serif", 14);
    RichDocument document = new RichDocument();
    private final List<VisualLine> visualLines = new ArrayList<>();
    private int totalPages = 1;
    private JScrollPane scrollPane;
    private double zoomFactor = 1.0;
    private double lineSpacingMultiplier = 1.15;
    private boolean showParagraphNumbers = false;
    private boolean showFormattingMarks = false;
    private static final Color MARK_COLOR = new Color(70, 130, 190, 200);
    private PageNumberScript headingNumberScript = PageNumberScript.WESTERN_ARABIC;
    private PageNumberScript defaultHeadingNumberScript = PageNumberScript.WESTERN_ARABIC;
    private PageNumberScript captionNumberScript = PageNumberScript.WESTERN_ARABIC;
    private PageNumberScript defaultCaptionNumberScript = PageNumberScript.WESTERN_ARABIC;
    private final List<ZoomChangeListener> zoomChangeListeners = new ArrayList<>();
    private final List<PageSizeChangeListener> pageSizeChangeListeners = new ArrayList<>();
    private final List<PageCountChangeListener> pageCountChangeListeners = new ArrayList<>();
    private int headerBodySpacing = scaledFontSize(8);
    private int footerBodySpacing = scaledFontSize(8);
    private boolean[] pageLandscapeFlags = new boolean[0];
    private int[] pageYOffsets = new int[0];

    public interface ZoomChangeListener {
        void onZoomChanged(double zoomFactor);
    }

    /** One wrapped slice of a paragraph as it is laid out on a page. */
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

    /** Styled character: one character plus its own TextStyle, with an
     *  optional cross-reference target ({@code crossRefTargetId}) and
     *  comment attachment ({@code commentId}). */
    static final class StyledChar {
        char ch;
        TextStyle style;
        Long crossRefTargetId;
        Long commentId;

        StyledChar(char ch, TextStyle style) {
            this.ch = ch;
            this.style = style;
        }
    }

    public interface PageSizeChangeListener {
        void onPageSizeChanged();
    }

    /**
     * Each digit script encodes 0-9 as 10 consecutive BMP code points, so
     * mapping a western digit to a script is just (western offset) +
     * (script zero). "Western Arabic" uses '0'-'9' already, identity of
     * char to char.
     */
    public enum PageNumberScript {
        WESTERN_ARABIC('0'),        // U+0030, 0-9 identity: no conversion
        KANNADA(0x0CE6),        // Kannada        0-9 = U+0CE6-U+0CEF
        DEVANAGARI(0x0966),     // Devanagari     0-9 = U+0966-U+096F
        BENGALI(0x09E6),        // Bengali        0-9 = U+09E6-U+09EF
        TELUGU(0x0C66),         // Telugu         0-9 = U+0C66-U+0C6F
        ARABIC_INDIC(0x0660),        // Arabic-Indic       0-9 = U+0660-U+0669
        EXTENDED_ARABIC_INDIC(0x06F0), // Arabic-Indic (ext) 0-9 = U+06F0-U+06F9
        GUJARATI(0x0AE6),       // Gujarati       0-9 = U+0AE6-U+0AEF
        GURMUKHI(0x0A66),       // Gurmukhi       0-9 = U+0A66-U+0A6F
        ODIA(0x0B66),           // Odia           0-9 = U+0B66-U+0B6F
        TAMIL(0x0BE6),          // Tamil          0-9 = U+0BE6-U+0BEF
        MALAYALAM(0x0D66),      // Malayalam      0-9 = U+0D66-U+0D6F
        THAI(0x0E50);           // Thai           0-9 = U+0E50-U+0E59

        /** Code point the script's zero digit starts at ('0' for the identity case). */
        final int zeroCodePoint;

        PageNumberScript(int zeroCodePoint) {
            this.zeroCodePoint = zeroCodePoint;
        }
    }

    public interface PageCountChangeListener {
        void onPageCountChanged(int totalPages);
    }

    /** Draws a dashed rule below the line before visual line {@code i},
     *  plus a label when formatting marks are shown. */
    private void drawColumnBreakMarker(Graphics2D g, int i) {
        // The caller must pass i >= 1, since the previous line is read.
        VisualLine vl = visualLines.get(i);
        VisualLine prev = visualLines.get(i - 1);
        // The rule is positioned from the previous line's page and column so it sits just under
        // that line. Its width comes from the current line's column count.
        int pageX = pageXFor(prev.pageIndex);
        int pageY = pageYFor(prev.pageIndex);
        int cw = columnWidthFor(vl.landscape, vl.columns);
        int x1 = pageX + PADDING_LEFT + (prev.columns > 1 ? prev.columnX : 0);
        int x2 = x1 + cw;
        int y = pageY + PADDING_TOP + HEADER_HEIGHT + prev.yOnPage + prev.height + scaledFontSize(4);
        Color c = new Color(150, 150, 150);
        // Drawing on a copy keeps the dashed stroke and colour from leaking into g. The label
        // below is drawn on the original g.
        Graphics2D d = (Graphics2D) g.create();
        d.setColor(c);
        d.setStroke(new BasicStroke(1.0F, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0F,
                new float[]{4.0F, 3.0F}, 0.0F));
        d.drawLine(x1, y, x2, y);
        d.dispose();
        if (showFormattingMarks) {
            drawBreakLabel(g, "Column Break", x1, x2, y, MARK_COLOR);
        }
    }

    public void setShowParagraphNumbers(boolean show) {
        // If the value is unchanged, the costly full relayout is skipped.
        if (show == showParagraphNumbers) {
            return;
        }
        showParagraphNumbers = show;
        relayout();
    }

    public PageNumberScript getHeadingNumberScript() {
        return headingNumberScript;
    }

    public void setHeadingNumberScript(PageNumberScript script) {
        // Null is stored as western digits. An unchanged script skips the refresh.
        PageNumberScript s = script == null ? PageNumberScript.WESTERN_ARABIC : script;
        if (s == headingNumberScript) {
            return;
        }
        headingNumberScript = s;
        refreshNumberTexts();
    }

    /**
     * Heading numbers and caption numbers share one refresh path: the
     * cross-references that display them are refreshed (marking the
     * document changed if any was rewritten), then the document is re-laid
     * out so wrapping/heights match.
     */
    private void refreshNumberTexts() {
        // The document is marked changed only when some cross-reference text was actually
        // rewritten.
        if (refreshCrossReferences()) {
            setChanged(true);
        }
        relayout();
        repaint();
    }

    public void setDefaultHeadingNumberScript(PageNumberScript script) {
        // This only stores the default. Unlike the current script setters, it never relayouts.
        defaultHeadingNumberScript = script == null ? PageNumberScript.WESTERN_ARABIC : script;
    }

    public PageNumberScript getDefaultHeadingNumberScript() {
        return defaultHeadingNumberScript;
    }

    public PageNumberScript getCaptionNumberScript() {
        return captionNumberScript;
    }

    public void setCaptionNumberScript(PageNumberScript script) {
        PageNumberScript s = script == null ? PageNumberScript.WESTERN_ARABIC : script;
        if (s == captionNumberScript) {
            return;
        }
        captionNumberScript = s;
        refreshNumberTexts();
    }

    public void setDefaultCaptionNumberScript(PageNumberScript script) {
        defaultCaptionNumberScript = script == null ? PageNumberScript.WESTERN_ARABIC : script;
    }

    public PageNumberScript getDefaultCaptionNumberScript() {
        return defaultCaptionNumberScript;
    }

    /** Caption numbers ("Figure 3") in the document's current caption script. */
    public String formatCaptionNumber(int n) {
        return formatCaptionNumber(n, captionNumberScript);
    }

    /** Caption numbers ("Figure 3") in an explicit script. */
    public String formatCaptionNumber(int n, PageNumberScript script) {
        // A negative n keeps its '-' sign because only digits are mapped.
        return toScript(Integer.toString(n), script);
    }

    /**
     * Renders the full heading-numbering trail for the given counters
     * array up to {@code level} (inclusive): "1", "1.1", "1.1.1", and
     * so on, joined with '.' and digits in the current script. The
     * counters array is 1-based, so indices 1..level are emitted; index 0
     * is unused.
     */
    public String formatHeadingNumber(int[] counters, int level) {
        return formatHeadingNumber(counters, level, headingNumberScript);
    }

    /** Heading-number trail in an explicit script - see
     *  {@link #formatCaptionNumber(int, PageNumberScript)}. */
    public String formatHeadingNumber(int[] counters, int level, PageNumberScript script) {
        StringBuilder sb = new StringBuilder();
        // The l < counters.length bound stops a level deeper than the array from reading out of
        // range. A level below 1 yields "". For example, counters {0,2,3,1} with level 2 give
        // "2.3".
        for (int l = 1; l <= level && l < counters.length; l++) {
            if (l > 1) {
                sb.append('.');
            }
            sb.append(counters[l]);
        }
        return toScript(sb.toString(), script);
    }

    private String toHeadingScript(String western) {
        return toScript(western, headingNumberScript);
    }

    /** Shared western-digit-to-script mapping, see PageNumberScript. */
    private static String toScript(String western, PageNumberScript script) {
        // A null script is treated as western, so the text comes back unchanged.
        if (script == null || script == PageNumberScript.WESTERN_ARABIC) {
            return western;
        }
        // Every zero code point is in the BMP, so the char cast below cannot overflow. For
        // example, DEVANAGARI gives offset 0x0966 - 0x30 = 0x0936, so '7' (0x37) becomes U+096D.
        // Non-digits such as '.' or '-' pass through unchanged.
        int offset = script.zeroCodePoint - '0';
        StringBuilder out = new StringBuilder(western.length());
        for (int i = 0; i < western.length(); i++) {
            char c = western.charAt(i);
            out.append(c >= '0' && c <= '9' ? (char) (c + offset) : c);
        }
        return out.toString();
    }

    public void addZoomChangeListener(ZoomChangeListener l) {
        zoomChangeListeners.add(l);
    }

    public void removeZoomChangeListener(ZoomChangeListener l) {
        zoomChangeListeners.remove(l);
    }

    private void fireZoomChanged() {
        // Listeners must not add or remove listeners of the same kind during the callback. The
        // ArrayList iterator would throw ConcurrentModificationException.
        for (ZoomChangeListener l : zoomChangeListeners) {
            l.onZoomChanged(zoomFactor);
        }
    }

    public void addPageSizeChangeListener(PageSizeChangeListener l) {
        pageSizeChangeListeners.add(l);
    }

    public void removePageSizeChangeListener(PageSizeChangeListener l) {
        pageSizeChangeListeners.remove(l);
    }

    private void firePageSizeChanged() {
        for (PageSizeChangeListener l : pageSizeChangeListeners) {
            l.onPageSizeChanged();
        }
    }

    public void addPageCountChangeListener(PageCountChangeListener l) {
        pageCountChangeListeners.add(l);
    }

    public void removePageCountChangeListener(PageCountChangeListener l) {
        pageCountChangeListeners.remove(l);
    }

    private void firePageCountChanged() {
        for (PageCountChangeListener l : pageCountChangeListeners) {
            l.onPageCountChanged(totalPages);
        }
    }

    // ---------- Ctrl+mouse-wheel zoom ----------

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        if (e.isControlDown()) {
            double rotation = e.getPreciseWheelRotation();
            if (rotation != 0) {
                // Each wheel notch scales zoom by 1.15, and fractional precise rotations scale
                // proportionally. For example, -1 gives zoom * 1.15, and +0.5 gives zoom / 1.072.
                double factor = Math.pow(1.15, Math.abs(rotation));
                setZoom(rotation < 0 ? zoomFactor * factor : zoomFactor / factor);
            }
            // The event is consumed so the enclosing scroll pane does not also scroll on a
            // Ctrl+wheel zoom.
            e.consume();
            return;
        }
        // Without Ctrl, drive the enclosing JScrollPane's viewport directly.
        if (scrollPane == null) {
            return;
        }
        JViewport viewport = scrollPane.getViewport();
        if (viewport == null) {
            return;
        }

        final int unitIncrement = 16;
        final int blockIncrement = 100;

        int delta;
        if (e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL) {
            // getUnitsToScroll already multiplies rotation by the platform scroll amount. For
            // example, 3 units * 16 gives 48 px.
            delta = e.getUnitsToScroll() * unitIncrement;
        } else {
            delta = e.getWheelRotation() * blockIncrement;
        }

        Point pos = viewport.getViewPosition();
        // When the content is shorter than the viewport, maxY is 0 and the view stays at the top.
        // The horizontal position is kept as is.
        int maxY = Math.max(0, getHeight() - viewport.getHeight());
        int newY = Math.max(0, Math.min(maxY, pos.y + delta));
        viewport.setViewPosition(new Point(pos.x, newY));
    }

    // ---------- Other helper methods ----------

    private static String[] hfLines(String text) {
        // Empty text still counts as one line, so the block height is never zero lines. The -1
        // limit keeps trailing empty strings, so "a\n" counts as two lines.
        return text.isEmpty() ? new String[]{""} : text.split("\n", -1);
    }

    /**
     * Reversible escape for header/footer text stored as an XML attribute:
     * a literal newline becomes {@code U+E000} (a Private Use Area
     * character); any {@code U+E000} already in the text becomes a space.
     * {@link #hfUnescapeFromXmlAttr} reverses the newline mapping.
     */
    private static final char HF_NEWLINE_MARKER = '\uE000';

    private static String hfEscapeForXmlAttr(String text) {
        // The existing marker characters must become spaces before newlines are turned into
        // markers. Otherwise, unescaping would turn them into newlines that were never there.
        return text.replace(HF_NEWLINE_MARKER, ' ').replace('\n', HF_NEWLINE_MARKER);
    }

    private static String hfUnescapeFromXmlAttr(String text) {
        return text.replace(HF_NEWLINE_MARKER, '\n');
    }

    /**
     * Normalisation applied to header/footer text: null becomes empty,
     * {@code U+E000} becomes a space, and every CR ({@code \r},
     * {@code \r\n}) becomes {@code \n}, so line counting and rendering
     * agree on one newline form.
     */
    private static String hfNormalizeText(String text) {
        if (text == null) {
            return "";
        }
        // "\r\n" must be replaced before the lone '\r'. Otherwise, a CRLF would become two
        // newlines and add a header/footer line.
        return text.replace('\uE000', ' ')
                   .replace("\r\n", "\n")
                   .replace('\r', '\n');
    }

    /**
     * Offset of the header block from the page top (resp. of the footer
     * block from the page bottom): 12mm, capped at half the top (resp.
     * bottom) padding.
     */
    private int headerTopAnchorPx() {
        int twelveMm = (int) Math.round(0.4724409448818898 * DPI);
        return Math.min(twelveMm, PADDING_TOP / 2);
    }

    private int footerBottomAnchorPx() {
        int twelveMm = (int) Math.round(0.4724409448818898 * DPI);
        return Math.min(twelveMm, PADDING_BOTTOM / 2);
    }

    /**
     * Recomputes HEADER_HEIGHT/FOOTER_HEIGHT from the current
     * header/footer text, style and body spacing: the amount by which the
     * anchored header/footer block plus its spacing extends past the fixed
     * top/bottom padding, never negative. Call whenever header/footer text
     * or its style changes, then relayout().
     */
    private void computeHeaderFooterHeights() {
        // A null style falls back to bold serif at scaled size 14, so the metrics below always
        // have a font.
        Font headerFont = headerStyle != null ? headerStyle.toFont()
                : new Font(Font.SERIF, Font.BOLD, scaledFontSize(14));
        Font footerFont = footerStyle != null ? footerStyle.toFont()
                : new Font(Font.SERIF, Font.BOLD, scaledFontSize(14));
        FontMetrics headerFm = getFontMetrics(headerFont);
        FontMetrics footerFm = getFontMetrics(footerFont);
        int headerLineH = headerFm.getAscent() + headerFm.getDescent() + headerFm.getLeading();
        int footerLineH = footerFm.getAscent() + footerFm.getDescent() + footerFm.getLeading();
        int headerBlockH = headerLineH * hfLines(headerText).length;
        int footerBlockH = footerLineH * hfLines(footerText).length;
        // This is the overflow past the fixed padding. For example, an anchor of 40, two 20 px
        // lines and spacing 8 give 88. Against PADDING_TOP 96 that is clamped to 0, while against
        // 80 it gives 8.
        HEADER_HEIGHT = Math.max(0, headerTopAnchorPx() + headerBlockH + headerBodySpacing - PADDING_TOP);
        FOOTER_HEIGHT = Math.max(0, footerBottomAnchorPx() + footerBlockH + footerBodySpacing - PADDING_BOTTOM);
    }

    public int getHeaderSpacing() {
        return headerBodySpacing;
    }

    public void setHeaderSpacing(int pixels) {
        // Negative spacing is clamped to 0. Heights are recomputed before relayout because
        // pagination reads HEADER_HEIGHT/FOOTER_HEIGHT.
        headerBodySpacing = Math.max(0, pixels);
        computeHeaderFooterHeights();
        relayout();
    }

    public int getFooterSpacing() {
        return footerBodySpacing;
    }

    public void setFooterSpacing(int pixels) {
        footerBodySpacing = Math.max(0, pixels);
        computeHeaderFooterHeights();
        relayout();
    }

    private FontMetrics metricsFor(TextStyle style) {
        return getFontMetrics(style.toFont());
    }

    // ---------- Layout and pagination ----------

    /** Lays out every document paragraph (wrapping each to its maximum
     *  width), then pages them. */
    private void relayout() {
        visualLines.clear();
        refreshColumnCountCache();
        for (int p = 0; p < document.getParagraphCount(); p++) {
            int before = visualLines.size();
            Paragraph para = document.getParagraph(p);
            // Record the landscape flag AND effective column count on
            // every resulting line.
            boolean landscape = isParagraphLandscape(p);
            int cols = effectiveColumnsFor(para, p);
            wrapParagraphInto(p, para, paragraphMaxWidth(para, p), visualLines);
            for (int i = before; i < visualLines.size(); i++) {
                visualLines.get(i).landscape = landscape;
                visualLines.get(i).columns = cols;
            }
            // A paragraph that wrapped into zero lines gets no last-line flag.
            if (visualLines.size() > before) {
                visualLines.get(visualLines.size() - 1).isLastLineOfParagraph = true;
            }
        }
        // Build TextLayouts and line metrics AFTER all lines are created.
        FontRenderContext frc = getFRC();
        for (VisualLine vl : visualLines) {
            Paragraph vlPara = document.getParagraph(vl.realLineIndex);
            buildLineLayout(vl, vlPara, frc, paragraphMaxWidth(vlPara, vl.realLineIndex));
            computeLineMetricsFromLayout(vl, vlPara);
        }
        paginate();
        revalidate();
        repaint();
        notifyExtensionsLayoutChanged();
        fireTextChanged();
    }

    /** First VisualLine index whose realLineIndex is >= target (i.e. the
     *  insertion point for target, or the start of target's own block). */
    private int lowerBoundByRealLineIndex(int target) {
        int lo = 0;
        int hi = visualLines.size();
        while (lo < hi) {
            // The unsigned shift keeps the midpoint correct even if lo + hi exceeds
            // Integer.MAX_VALUE.
            int mid = (lo + hi) >>> 1;
            if (visualLines.get(mid).realLineIndex < target) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        return lo;
    }

    /**
     * Incremental counterpart to {@link #relayout()}: after a localized
     * edit that changed paragraphs {@code [oldFromLine, oldToLineInclusive]}
     * into {@code [newFromLine, newToLineInclusive]}, rewraps/rebuilds/
     * remeasures only that block and shifts the paragraph indices of the
     * lines after it. Falls back to a full {@link #relayout()} whenever
     * {@link #columnLayoutIsStaleAfter(int)} reports the column layout
     * after the block is stale.
     */
    void relayoutRange(int oldFromLine, int oldToLineInclusive, int newFromLine, int newToLineInclusive) {
        // The binary searches rely on visualLines being sorted by realLineIndex, which holds
        // because lines are appended paragraph by paragraph. Both searches must run before the
        // index shift below, since they look up old paragraph indices.
        int startIdx = lowerBoundByRealLineIndex(oldFromLine);
        int endIdxExclusive = lowerBoundByRealLineIndex(oldToLineInclusive + 1);
        // This is the change in paragraph count. For example, if old [3,3] becomes new [3,5],
        // delta = 2 - 0 = 2, so every line after the block moves from paragraph k to k+2.
        int delta = (newToLineInclusive - newFromLine) - (oldToLineInclusive - oldFromLine);
        if (delta != 0) {
            // Only lines past the old block are shifted. The block itself is discarded and rebuilt
            // with new indices.
            for (int i = endIdxExclusive; i < visualLines.size(); i++) {
                visualLines.get(i).realLineIndex += delta;
            }
        }
        refreshColumnCountCache();
        List<VisualLine> replacement = new ArrayList<>();
        for (int p = newFromLine; p <= newToLineInclusive; p++) {
            int before = replacement.size();
            Paragraph para = document.getParagraph(p);
            boolean landscape = isParagraphLandscape(p);
            int cols = effectiveColumnsFor(para, p);
            wrapParagraphInto(p, para, paragraphMaxWidth(para, p), replacement);
            for (int i = before; i < replacement.size(); i++) {
                replacement.get(i).landscape = landscape;
                replacement.get(i).columns = cols;
            }
            if (replacement.size() > before) {
                replacement.get(replacement.size() - 1).isLastLineOfParagraph = true;
            }
        }
        // Build TextLayouts and remeasure ONLY the replacement range.
        FontRenderContext frc = getFRC();
        for (VisualLine vl : replacement) {
            Paragraph vlPara = document.getParagraph(vl.realLineIndex);
            buildLineLayout(vl, vlPara, frc, paragraphMaxWidth(vlPara, vl.realLineIndex));
            computeLineMetricsFromLayout(vl, vlPara);
        }
        // The splice happens only after the replacement is fully built and measured. The old slice
        // [startIdx, endIdxExclusive) is removed and the new lines go in at the same position.
        visualLines.subList(startIdx, endIdxExclusive).clear();
        visualLines.addAll(startIdx, replacement);
        // This checks the first line after the spliced block. If its column layout no longer
        // holds, a full relayout replaces the incremental one, and the steps below are skipped.
        if (columnLayoutIsStaleAfter(startIdx + replacement.size())) {
            relayout();
            return;
        }
        // Pages before the edited block are assumed unchanged, so pagination restarts at its first
        // line.
        paginateFrom(startIdx);
        revalidate();
        repaint();
        notifyExtensionsLayoutChanged();
        fireTextChanged();
    }

    private void paginate() {
        paginateFrom(0);
    }

    /** Page height; portrait and landscape swap width and height. */
    private int pageHeightFor(int pageIndex) {
        // Page indices outside pageLandscapeFlags count as portrait.
        return isPageLandscape(pageIndex) ? PAGE_WIDTH : PAGE_HEIGHT;
    }

    private int pageWidthFor(int pageIndex) {
        return isPageLandscape(pageIndex) ? PAGE_HEIGHT : PAGE_WIDTH;
    }

    private boolean isPageLandscape(int pageIndex) {
        return pageIndex >= 0 && pageIndex < pageLandscapeFlags.length && pageLandscapeFlags[pageIndex];
    }

    /** Top Y of a page; uses the cached offsets when available, otherwise
     *  stacks page heights separated by MARGIN. */
    private int pageYFor(int pageIndex) {
        // Cached offsets are used only for indices inside the array. Any other index is computed
        // by stacking page heights.
        if (pageIndex >= 0 && pageIndex < pageYOffsets.length) {
            return pageYOffsets[pageIndex];
        }
        // Fallback stacking places page 2 at MARGIN + h0 + MARGIN + h1 + MARGIN.
        int y = MARGIN;
        for (int i = 0; i < pageIndex; i++) {
            y += pageHeightFor(i) + MARGIN;
        }
        return y;
    }

    private int totalDocumentHeight() {
        // With no pages, the document height is just the top margin.
        if (totalPages <= 0) {
            return MARGIN;
        }
        return pageYFor(totalPages - 1) + pageHeightFor(totalPages - 1) + MARGIN;
    }

    /** Body height available on a page after header, footer and padding. */
    private int availableHeightFor(boolean landscape) {
        // This depends only on the orientation flag, not on a page index. The width and height
        // swap the same way as in pageHeightFor.
        int usableHeight = landscape ? PAGE_WIDTH : PAGE_HEIGHT;
        return usableHeight - HEADER_HEIGHT - FOOTER_HEIGHT - PADDING_TOP - PADDING_BOTTOM;
    }

    private int footnoteNumberIndent() {
        return scaledFontSize(22);
    }

    /**
     * Rendered height of a footnote's body, wrapped to the text area width
     * minus the number indent; an empty or missing body counts as one line
     * of the default style. Results are memoised in {@code cache}.
     */
    private int footnoteBodyRenderHeight(long footnoteId, Map<Long, Integer> cache) {
        Integer cached = cache.get(footnoteId);
        if (cached != null) {
            return cached;
        }
        List<StyledChar> bodyChars = document.footnoteBodies.get(footnoteId);
        int total;
        if (bodyChars != null && !bodyChars.isEmpty()) {
            Paragraph tmp = new Paragraph();
            tmp.chars.addAll(bodyChars);
            // The width is floored at 1, so a text area narrower than the number indent still
            // wraps instead of getting a zero or negative width.
            int wrapWidth = Math.max(1, textAreaWidth() - footnoteNumberIndent());
            List<VisualLine> tmpLines = new ArrayList<>();
            // Index -1 marks the scratch paragraph, which is not part of the document.
            wrapParagraphInto(-1, tmp, wrapWidth, tmpLines);
            FontRenderContext frc = getFRC();
            total = 0;
            for (VisualLine vl : tmpLines) {
                buildLineLayout(vl, tmp, frc, wrapWidth);
                computeLineMetricsFromLayout(vl, tmp);
                total += vl.height;
            }
        } else {
            FontMetrics fm = metricsFor(TextStyle.defaultStyle());
            // An empty body is one default line with line spacing, rounded up. For example, a 16
            // px line * 1.15 = 18.4, stored as 19.
            total = (int) Math.ceil((fm.getAscent() + fm.getDescent() + fm.getLeading()) * lineSpacingMultiplier);
        }
        // The cache belongs to the caller, and an entry stays until the caller drops the map.
        cache.put(footnoteId, total);
        return total;
    }

    /** Ids of the footnotes referenced from the characters of a text line,
     *  in order of first appearance. */
    private Set<Long> footnoteIdsInVisualLine(VisualLine vl) {
        // Zero-length lines, or documents with no footnotes, skip the scan.
        if (vl.length != 0 && !document.footnoteBodies.isEmpty()) {
            Paragraph para = document.getParagraph(vl.realLineIndex);
            // Image and table paragraphs are not scanned for footnote references.
            if (!para.isImage() && !para.isTable()) {
                Set<Long> found = null;
                for (int i = 0; i < vl.length; i++) {
                    Long t = para.chars.get(vl.offsetInRealLine + i).crossRefTargetId;
                    if (t != null && document.footnoteBodies.containsKey(t)) {
                        if (found == null) {
                            // The set is allocated only on the first hit. LinkedHashSet drops
                            // repeats and keeps first-appearance order.
                            found = new LinkedHashSet<>();
                        }
                        found.add(t);
                    }
                }
                // Collections.emptySet() is immutable, so callers must not add to the result.
                return found != null ? found : Collections.emptySet();
            }
            return Collections.emptySet();
        }
        return Collections.emptySet();
    }
}
