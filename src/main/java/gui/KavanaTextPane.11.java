package gui;

import java.awt.BasicStroke;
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
import java.util.Collections;
import java.util.List;
import javax.swing.JPanel;
import javax.swing.Scrollable;

public class KavanaTextPane extends JPanel implements
        KeyListener, InputMethodListener, MouseListener, MouseMotionListener, MouseWheelListener, Printable, Scrollable {

    /**
     * Margins are given in centimetres and converted to pixels with DPI / 2.54, then truncated. At
     * 96 DPI, 2.54 cm gives 96 px and 2.45 cm gives 92 px.
     */
    private int PADDING_TOP    = (int)(DPI * (2.45 / 2.54));
    private int PADDING_BOTTOM = (int)(DPI * (2.54 / 2.54));
    private int PADDING_LEFT   = (int)(DPI * (2.54 / 2.54));
    private int PADDING_RIGHT  = (int)(DPI * (2.54 / 2.54));

    private int HEADER_HEIGHT = 0;
    private int FOOTER_HEIGHT = 0;

    private String headerText = "";
    private String footerText = "";
    private String pageNumberPrefix = "";
    private TextStyle headerStyle = TextStyle.of(true, false, false, false, TextStyle.BaselineShift.NORMAL, Color.DARK_GRAY, null, "Serif", 14);
    private TextStyle footerStyle = TextStyle.of(true, false, false, false, TextStyle.BaselineShift.NORMAL, new Color(165, 165, 165), null, "Serif", 14);
    private Paragraph.Alignment footerAlignment = Paragraph.Alignment.RIGHT;
    private Color pageNumberColor = new Color(165, 165, 165);
    private PageNumberPosition pageNumberPosition = PageNumberPosition.FOOTER_RIGHT;

    RichDocument document = new RichDocument();

    private int totalPages = 1;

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
    static final class StyledChar {
        char ch;
        TextStyle style;
        /**
         * These are boxed Longs, so they can be null.
         */
        Long crossRefTargetId;
        Long commentId;
        StyledChar(char ch, TextStyle style) {
            this.ch = ch;
            this.style = style;
        }
    }

    public enum PageNumberPosition {

        FOOTER_RIGHT,
        HEADER_RIGHT
    }

    private boolean editingHeader = false;
    private boolean editingFooter = false;
    private int hfEditPageIndex = 0;

    /**
     * A value of -1 means no footnote is being edited; the checks test for >= 0.
     */
    private long editingFootnoteId = -1L;
    private int footnoteCaretPos = 0;
    /**
     * A value of -1 means no selection anchor is set.
     */
    private int footnoteSelAnchor = -1;
    private int footnoteEditPageIndex = 0;

    private boolean showFormattingMarks = false;

    private static final Color MARK_COLOR = new Color(70, 130, 190, 200);

    private static final class FootnoteLineLayout {
        final Paragraph paragraph;
        final List<VisualLine> lines;
        FootnoteLineLayout(Paragraph paragraph, List<VisualLine> lines) {
            this.paragraph = paragraph;
            this.lines = lines;
        }
    }

    private static final class FootnoteHit {
        final long footnoteId;
        final int charIndex;
        FootnoteHit(long footnoteId, int charIndex) {
            this.footnoteId = footnoteId;
            this.charIndex = charIndex;
        }
    }

    private void drawPageBreakMarker(Graphics2D g2, int pageX, int markerY, int pageIndex, Paragraph breakingParagraph) {
        Graphics2D dashed = (Graphics2D) g2.create();
        if (breakingParagraph.isSectionBreakMarker()) {

            dashed.setColor(new Color(50, 100, 190));
            dashed.setStroke(new BasicStroke(1.6f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
                    10.0f, new float[] {7f, 4f}, 0f));
        } else if (breakingParagraph.blankPageMarker) {

            dashed.setColor(new Color(60, 150, 90));
            dashed.setStroke(new BasicStroke(1.6f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
                    10.0f, new float[] {7f, 4f}, 0f));
        } else {

            dashed.setColor(new Color(150, 150, 150));
            dashed.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
                    10.0f, new float[] {4f, 3f}, 0f));
        }
        dashed.drawLine(pageX + PADDING_LEFT, markerY, pageX + pageWidthFor(pageIndex) - PADDING_RIGHT, markerY);

        // The colour is read before dispose. Plain page breaks, drawn in mid-grey, take MARK_COLOR
        // for their label, while section and blank-page breaks reuse their line colour.
        Color labelColor = dashed.getColor();
        dashed.dispose();
        if (showFormattingMarks) {
            drawBreakLabel(g2, breakLabel(breakingParagraph),
                    pageX + PADDING_LEFT, pageX + pageWidthFor(pageIndex) - PADDING_RIGHT, markerY,
                    labelColor.equals(new Color(150, 150, 150)) ? MARK_COLOR : labelColor);
        }
    }

    private int[] pageFootnoteBandHeights = new int[0];

    private List<List<Long>> pageFootnoteIds = new ArrayList<>();

    private void drawFootnoteBand(Graphics2D g2, int pageIndex) {

        if (pageIndex < 0 || pageIndex >= pageFootnoteIds.size()) {
            return;
        }
        List<Long> ids = pageFootnoteIds.get(pageIndex);
        if (ids.isEmpty()) {
            return;
        }
        // The heights array may be shorter than the id list; a missing entry counts as 0 and draws
        // nothing.
        int bandHeight = pageIndex < pageFootnoteBandHeights.length
                ? pageFootnoteBandHeights[pageIndex] : 0;
        if (bandHeight <= 0) {
            return;
        }
        boolean landscape = isPageLandscape(pageIndex);
        int pageX = pageXFor(pageIndex);
        int pageY = pageYFor(pageIndex);

        int bandTopY = pageY + PADDING_TOP + HEADER_HEIGHT + availableHeightFor(landscape) - bandHeight;

        Graphics2D fg = (Graphics2D) g2.create();
        fg.setColor(Color.GRAY);
        int sepY = bandTopY + scaledFontSize(3);
        fg.drawLine(pageX + PADDING_LEFT, sepY,
                pageX + PADDING_LEFT + scaledFontSize(60), sepY);

        int indent = footnoteNumberIndent();
        int wrapWidth = Math.max(1, textAreaWidth() - indent);
        TextStyle numberStyle = TextStyle.defaultStyle()
                .withFontSize(Math.max(6, TextStyle.defaultFontSize - 2));
        int y = sepY + scaledFontSize(6);
        for (Long id : ids) {
            int number = footnoteNumberFor(id);
            FootnoteLineLayout layout = layoutFootnoteBody(id, wrapWidth);
            boolean first = true;

            boolean isBeingEdited = editingFootnoteId == id.longValue();
            if (isBeingEdited) {
                int totalHeight = 0;
                for (VisualLine vl : layout.lines) totalHeight += vl.height;
                fg.setColor(new Color(255, 250, 205));
                // The height is at least one default-font line, so an empty footnote being edited
                // still shows a highlight.
                fg.fillRect(pageX + PADDING_LEFT, y - scaledFontSize(1),
                        textAreaWidth(), Math.max(totalHeight, scaledFontSize(TextStyle.defaultFontSize)) + scaledFontSize(2));
            }
            for (VisualLine vl : layout.lines) {
                int lineX = pageX + PADDING_LEFT + indent;
                if (first) {
                    fg.setFont(numberStyle.toFont());
                    fg.setColor(Color.BLACK);
                    fg.drawString(number + ".", pageX + PADDING_LEFT, y + vl.ascent);
                    first = false;
                }
                if (vl.layout != null) {
                    drawVisualLineText(fg, vl, layout.paragraph, lineX, y + vl.ascent);
                }
                y += vl.height;
            }
        }
        fg.dispose();

        // The edit overlay is drawn on g2 after fg is disposed. It appears only on the page being
        // edited and only when that footnote was placed there.
        if (pageIndex == footnoteEditPageIndex && editingFootnoteId >= 0
                && pageFootnoteIds.get(pageIndex).contains(editingFootnoteId)) {
            drawFootnoteEditUi(g2, pageIndex, bandTopY);
        }
    }

    /**
     * The body is wrapped into a throwaway Paragraph with line index -1 and is laid out again on
     * every paint and hit test. A footnote with no stored body is laid out as an empty paragraph.
     */
    private FootnoteLineLayout layoutFootnoteBody(long footnoteId, int wrapWidth) {
        List<StyledChar> bodyChars = document.footnoteBodies.getOrDefault(footnoteId, Collections.emptyList());
        Paragraph tmp = new Paragraph();
        tmp.chars.addAll(bodyChars);
        List<VisualLine> lines = new ArrayList<>();
        wrapParagraphInto(-1, tmp, wrapWidth, lines);
        FontRenderContext frc = getFRC();
        for (VisualLine vl : lines) {
            buildLineLayout(vl, tmp, frc, wrapWidth);
            computeLineMetricsFromLayout(vl, tmp);
        }
        return new FootnoteLineLayout(tmp, lines);
    }

    private Rectangle footnoteBandRectFor(int pageIndex) {
        if (pageIndex < 0 || pageIndex >= pageFootnoteBandHeights.length) {
            // An empty Rectangle contains no point, so footnoteBandPageAt skips pages that have no
            // band.
            return new Rectangle();
        }
        int bandHeight = pageFootnoteBandHeights[pageIndex];
        if (bandHeight <= 0) {
            return new Rectangle();
        }
        boolean landscape = isPageLandscape(pageIndex);
        int pageX = pageXFor(pageIndex);
        int pageY = pageYFor(pageIndex);
        int bandTopY = pageY + PADDING_TOP + HEADER_HEIGHT + availableHeightFor(landscape) - bandHeight;
        return new Rectangle(pageX, bandTopY, pageWidthFor(pageIndex), bandHeight);
    }

    private int footnoteBandPageAt(int logicalX, int logicalY) {
        for (int p = 0; p < totalPages; p++) {
            if (footnoteBandRectFor(p).contains(logicalX, logicalY)) {
                return p;
            }
        }
        return -1;
    }

    /**
     * This returns the first page that lists the footnote, or -1 if no page lists it.
     */
    private int pageContainingFootnote(long footnoteId) {
        for (int p = 0; p < pageFootnoteIds.size(); p++) {
            if (pageFootnoteIds.get(p).contains(footnoteId)) {
                return p;
            }
        }
        return -1;
    }

    private FootnoteHit footnoteHitAt(int logicalX, int logicalY, int pageIndex) {
        if (pageIndex < 0 || pageIndex >= pageFootnoteIds.size()) {
            return null;
        }
        List<Long> ids = pageFootnoteIds.get(pageIndex);
        if (ids.isEmpty()) {
            return null;
        }
        boolean landscape = isPageLandscape(pageIndex);
        int pageX = pageXFor(pageIndex);
        int pageY = pageYFor(pageIndex);
        int bandHeight = pageIndex < pageFootnoteBandHeights.length
                ? pageFootnoteBandHeights[pageIndex] : 0;
        // The band is bottom-aligned in the text area: its top is the text area's bottom edge
        // minus its height. For example, with a text area ending at y = 1000 and a band 80 px
        // high, the band starts at 920. The same formula appears in drawFootnoteBand and
        // footnoteBandRectFor, so all three must change together.
        int bandTopY = pageY + PADDING_TOP + HEADER_HEIGHT + availableHeightFor(landscape) - bandHeight;
        int sepY = bandTopY + scaledFontSize(3);
        int indent = footnoteNumberIndent();
        int wrapWidth = Math.max(1, textAreaWidth() - indent);
        int lineX = pageX + PADDING_LEFT + indent;
        // This is safe because the empty-list case returned above.
        long lastId = ids.get(ids.size() - 1);
        int lastCharCount = 0;
        int y = sepY + scaledFontSize(6);
        // This walk must advance y exactly as drawFootnoteEditUi does, with an empty footnote
        // taking 1 px, so that hits line up with the drawn caret.
        for (Long id : ids) {
            FootnoteLineLayout layout = layoutFootnoteBody(id, wrapWidth);
            VisualLine target = null;
            int lineTopY = y;
            for (VisualLine vl : layout.lines) {
                // This keeps the last line that starts at or above the click, so a click in the
                // gap below a footnote lands on its final line.
                if (lineTopY > logicalY) break;
                target = vl;
                if (logicalY < lineTopY + vl.height) break;
                lineTopY += vl.height;
            }
            int footnoteHeight = 0;
            for (VisualLine vl : layout.lines) footnoteHeight += vl.height;
            // A line found in an earlier footnote is only accepted if the click is above this
            // footnote's bottom edge; otherwise the next footnote is tried.
            boolean clickIsWithinThisFootnote = logicalY < y + Math.max(footnoteHeight, 1);
            if (target != null && clickIsWithinThisFootnote) {
                if (target.layout == null || target.length == 0) {
                    return new FootnoteHit(id, target.offsetInRealLine);
                }
                double xOffset = logicalX - lineX;
                if (xOffset <= 0) {
                    return new FootnoteHit(id, target.offsetInRealLine);
                }
                TextHitInfo hit = target.layout.hitTestChar((float) xOffset, 0f);
                // The insertion index can reach the line length at its trailing edge; the clamp
                // stops it running into the next wrapped line.
                int idx = Math.min(hit.getInsertionIndex(), target.length);
                return new FootnoteHit(id, target.offsetInRealLine + idx);
            }
            lastCharCount = document.footnoteBodies.getOrDefault(id, Collections.emptyList()).size();
            y += Math.max(footnoteHeight, 1);
        }
        // A click below every footnote puts the caret at the end of the last one. The list was
        // checked to be non-empty above.
        return new FootnoteHit(lastId, lastCharCount);
    }

    private void drawFootnoteEditUi(Graphics2D g2, int pageIndex, int bandTopY) {
        List<Long> ids = pageFootnoteIds.get(pageIndex);
        int pageX = pageXFor(pageIndex);
        int indent = footnoteNumberIndent();
        int wrapWidth = Math.max(1, textAreaWidth() - indent);
        int lineX = pageX + PADDING_LEFT + indent;
        int sepY = bandTopY + scaledFontSize(3);
        int y = sepY + scaledFontSize(6);
        for (Long id : ids) {
            FootnoteLineLayout layout = layoutFootnoteBody(id, wrapWidth);
            int footnoteHeight = 0;
            for (VisualLine vl : layout.lines) footnoteHeight += vl.height;
            if (id.longValue() != editingFootnoteId) {
                y += Math.max(footnoteHeight, 1);
                continue;
            }

            int bodyLength = layout.paragraph.length();
            int caretPos = Math.max(0, Math.min(footnoteCaretPos, bodyLength));
            // An anchor of -1 means there is no selection, and an anchor equal to the caret is an
            // empty one; in both cases only the caret is drawn.
            boolean hasSel = footnoteSelAnchor >= 0 && footnoteSelAnchor != footnoteCaretPos;
            int selStart = hasSel ? Math.max(0, Math.min(footnoteSelAnchor, footnoteCaretPos)) : -1;
            int selEnd = hasSel ? Math.min(bodyLength, Math.max(footnoteSelAnchor, footnoteCaretPos)) : -1;
            int lineTopY = y;
            for (int li = 0; li < layout.lines.size(); li++) {
                VisualLine vl = layout.lines.get(li);
                boolean isLastLine = (li == layout.lines.size() - 1);
                int lineStart = vl.offsetInRealLine;
                int lineEnd = vl.offsetInRealLine + vl.length;

                if (hasSel && selEnd > lineStart && selStart < lineEnd) {
                    int fromLocal = Math.max(0, selStart - lineStart);
                    int toLocal = Math.min(vl.length, selEnd - lineStart);
                    double xFrom = vl.layout != null && vl.length > 0
                            ? vl.layout.getCaretInfo(TextHitInfo.leading(fromLocal))[0] : 0.0;
                    double xTo = vl.layout != null && vl.length > 0
                            ? vl.layout.getCaretInfo(TextHitInfo.leading(toLocal))[0] : 0.0;
                    g2.setColor(new Color(180, 213, 255, 150));
                    // The width is at least 1 px, so a selection that covers only a zero-width
                    // span stays visible.
                    g2.fillRect(lineX + (int) Math.round(xFrom), lineTopY,
                            Math.max(1, (int) Math.round(xTo - xFrom)), vl.height);
                }

                // A caret sitting exactly on a wrap boundary is drawn at the start of the next
                // line. Only the last line also accepts caretPos == lineEnd, so the end-of-body
                // position has somewhere to go.
                if (caretPos >= lineStart && (caretPos < lineEnd || isLastLine)) {
                    int localIdx = Math.min(caretPos - lineStart, vl.length);
                    double caretX = lineX;
                    if (vl.layout != null && vl.length > 0) {
                        caretX = lineX + vl.layout.getCaretInfo(TextHitInfo.leading(localIdx))[0];
                    }
                    if (hasFocus()) {
                        g2.setColor(Color.BLACK);
                        g2.drawLine((int) Math.round(caretX), lineTopY,
                                (int) Math.round(caretX), lineTopY + vl.height);
                    }
                }
                lineTopY += vl.height;
            }
            // Only one footnote is edited at a time, so the remaining ids need no walk.
            return;
        }
    }

private void drawPageFrame(Graphics2D g, int pageIndex) {
        int pageX = pageXFor(pageIndex);
        int pageY = pageYFor(pageIndex);

        // The white fill must come before the border and header/footer text, or it would paint
        // over them.
        g.setColor(Color.WHITE);
        g.fillRect(pageX, pageY, pageWidthFor(pageIndex), pageHeightFor(pageIndex));

        g.setColor(Color.LIGHT_GRAY);
        g.drawRect(pageX, pageY, pageWidthFor(pageIndex), pageHeightFor(pageIndex));

        drawHeaderFooter(g, pageIndex, pageX, pageY);

        // The boundary lines and editing UI appear only on the page where the header or footer is
        // being edited.
        if (pageIndex == hfEditPageIndex && (editingHeader || editingFooter)) {

            drawHeaderFooterBoundaryLines(g, pageX, pageY, pageIndex);
            drawHeaderFooterEditUi(g, pageIndex, pageX, pageY);
        }
    }

    private void drawHeaderFooterBoundaryLines(Graphics2D g, int pageX, int pageY, int pageIndex) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setColor(new Color(120, 150, 220));
        float[] dash = {4f, 3f};
        g2.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, dash, 0f));

        int headerBottomY = pageY + PADDING_TOP + HEADER_HEIGHT;
        g2.drawLine(pageX, headerBottomY, pageX + pageWidthFor(pageIndex), headerBottomY);

        int footerTopY = pageY + pageHeightFor(pageIndex) - PADDING_BOTTOM - FOOTER_HEIGHT;
        g2.drawLine(pageX, footerTopY, pageX + pageWidthFor(pageIndex), footerTopY);
        g2.dispose();
    }

    private void drawHeaderFooter(Graphics2D g, int pageIndex, int pageX, int pageY) {

        Font headerFont = headerStyle.toFont();
        FontMetrics headerFm = g.getFontMetrics(headerFont);
        String[] headerLines = hfLines(headerText);
        int headerBlockTopY = pageY + headerTopAnchorPx();
        g.setColor(headerStyle.color);
        g.setFont(headerFont);
        for (int i = 0; i < headerLines.length; i++) {
            String line = headerLines[i];
            // Empty lines are skipped but keep their slot, because the baseline comes from the
            // line index.
            if (line.isEmpty()) {
                continue;
            }
            int lineX = pageX + hfAlignedStartX(headerFm, line, pageIndex, i == 0);
            g.drawString(line, lineX, hfLineBaselineY(headerFm, headerBlockTopY, i));
        }

        Font footerFont = footerStyle.toFont();
        FontMetrics footerFm = g.getFontMetrics(footerFont);
        String[] footerLines = hfLines(footerText);
        int footerLineH = footerFm.getAscent() + footerFm.getDescent() + footerFm.getLeading();
        int pageBottomY = pageY + pageHeightFor(pageIndex);
        // The footer block grows upward from a fixed bottom anchor. For example, three 19 px lines
        // with an anchor of 60 on a page ending at 1100 give a block top of 983.
        int footerBlockTopY = pageBottomY - footerBottomAnchorPx() - footerLineH * footerLines.length;
        g.setFont(footerFont);
        g.setColor(footerStyle.color);
        for (int i = 0; i < footerLines.length; i++) {
            String line = footerLines[i];
            boolean lastLine = (i == footerLines.length - 1);
            if (line.isEmpty()) {
                continue;
            }
            int lineX = pageX + footerTextX(pageIndex, footerFm, line, lastLine);
            g.drawString(line, lineX, hfLineBaselineY(footerFm, footerBlockTopY, i));
        }

        String pageNumberText = pageNumberPrefix + formatPageNumber(pageIndex + 1, pageIndex);
        g.setColor(pageNumberColor);
        // The number shares the first header line's baseline or the last footer line's baseline.
        // Its x comes from the header or footer metrics, not from the font it is drawn with.
        if (pageNumberPosition == PageNumberPosition.HEADER_RIGHT) {
            g.setFont(pageNumberFont(headerStyle, pageNumberText));
            int numberX = pageX + headerNumberZoneX(pageIndex, headerFm);
            int numberBaselineY = hfLineBaselineY(headerFm, headerBlockTopY, 0);
            g.drawString(pageNumberText, numberX, numberBaselineY);
        } else {

            g.setFont(pageNumberFont(footerStyle, pageNumberText));
            int numberX = pageX + footerNumberZoneX(pageIndex, footerFm);
            int numberBaselineY = hfLineBaselineY(footerFm, footerBlockTopY, footerLines.length - 1);
            g.drawString(pageNumberText, numberX, numberBaselineY);
        }
    }

    private int hfLineBaselineY(FontMetrics fm, int blockTopY, int line) {
        int lineH = fm.getAscent() + fm.getDescent() + fm.getLeading();
        return blockTopY + line * lineH + fm.getAscent();
    }

    private int footerNumberZoneWidth(int pageIndex, FontMetrics footerFm) {
        // The zone is as wide as the prefix plus the formatted number, so it changes with the
        // number's digit count.
        return footerFm.stringWidth(pageNumberPrefix + formatPageNumber(pageIndex + 1, pageIndex));
    }

    private int footerNumberZoneX(int pageIndex, FontMetrics footerFm) {
        return pageWidthFor(pageIndex) - PADDING_RIGHT - footerNumberZoneWidth(pageIndex, footerFm);
    }

    private int headerNumberZoneWidth(int pageIndex, FontMetrics headerFm) {
        return headerFm.stringWidth(pageNumberPrefix + formatPageNumber(pageIndex + 1, pageIndex));
    }

    private int headerNumberZoneX(int pageIndex, FontMetrics headerFm) {
        return pageWidthFor(pageIndex) - PADDING_RIGHT - headerNumberZoneWidth(pageIndex, headerFm);
    }

    private int footerTextX(int pageIndex, FontMetrics footerFm, String lineText, boolean lastLine) {
        int leftX = PADDING_LEFT;
        int lineWidth = footerFm.stringWidth(lineText);
        int areaRight;
        if (lastLine && pageNumberPosition == PageNumberPosition.FOOTER_RIGHT) {
            // keep the last footer line clear of the page number
            int gap = lineText.isEmpty() ? 0 : scaledFontSize(16);
            areaRight = footerNumberZoneX(pageIndex, footerFm) - gap;
        } else {
            areaRight = pageWidthFor(pageIndex) - PADDING_RIGHT;
        }

        switch (footerAlignment) {
            case CENTER:
                // A line wider than the area gets an offset of 0 and starts at the left padding.
                // For example, with left 96, right 700 and width 200, the line starts at 96 + 202
                // = 298.
                return leftX + Math.max(0, (areaRight - leftX - lineWidth) / 2);
            case RIGHT:
                // A line too wide to fit is pinned to the left padding rather than pushed off the
                // page.
                return Math.max(leftX, areaRight - lineWidth);
            case LEFT:
            default:
                return leftX;
        }
    }

}
