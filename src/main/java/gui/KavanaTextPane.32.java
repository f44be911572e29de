package gui;
import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.font.FontRenderContext;
import java.awt.font.TextHitInfo;
import java.awt.font.TextLayout;
import java.awt.print.Printable;
import java.io.IOException;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import javax.swing.JPanel;
import javax.swing.Scrollable;

public class KavanaTextPane extends JPanel implements KeyListener, InputMethodListener, MouseListener, MouseMotionListener, MouseWheelListener, Printable, Scrollable {

    private int PADDING_TOP = (int) (0.9645669291338583 * KavanaTextPane.DPI);
    private int PADDING_LEFT = (int) (1.0 * KavanaTextPane.DPI);
    private static final String[] BULLET_CHARS = { "\u2022", "\u25E6", "\u25AA" };

    private int HEADER_HEIGHT;

    RichDocument document = new RichDocument();
    private final List<VisualLine> visualLines = new ArrayList<>();

    int caretLine = 0;
    int caretChar = 0;
    TextStyle currentTypingStyle = TextStyle.defaultStyle();
    int lastTypingLine = -1;

    private final List<CanvasExtension> extensions = new ArrayList<>();

    private boolean showParagraphNumbers = false;

    /** Per-page footnote-band height in px, from the last layout pass. */
    private int[] pageFootnoteBandHeights = new int[0];

    /** Per-page ordered footnote ids (for numbering). */
    private List<List<Long>> pageFootnoteIds = new ArrayList<>();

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
        // -1: not a table line; otherwise, the visual-row index inside the table paragraph.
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
        Long crossRefTargetId;
        Long commentId;

        StyledChar(char ch, TextStyle style) {
            this.ch = ch;
            this.style = style;
        }
    }

    /**
     * Builds the content-stream operators for one page, in PDF points (px × scale) with Y flipped
     * from the bottom edge. If commentAnnotSpotsOut is null, comment spots are not collected.
     * Otherwise it receives {commentId, x, baselineY} once per comment on this page.
     */
    private String buildPdfPageContent(int pageIndex, double scale, Map<String, String> fontAlias, GlyphRegistry registry, Map<Image, String> imageAlias, List<Object[]> commentAnnotSpotsOut) {
        StringBuilder sb = new StringBuilder();
        Set<Long> commentIdsAnnotatedOnThisPage = commentAnnotSpotsOut == null ? null : new HashSet<>();
        double pageHpt = pageHeightFor(pageIndex) * scale;
        double pageWpt = pageWidthFor(pageIndex) * scale;
        // Numbering counters
        int[] headingCounters = (showParagraphNumbers) ? headingCountersBeforePage(pageIndex) : null;
        int[] listCounters = listCountersBeforePage(pageIndex);
        int[] captionCounters = captionCountersBeforePage(pageIndex);
        for (VisualLine vl : visualLines) {
            if (vl.pageIndex != pageIndex) {
                continue;
            }
            Paragraph para = document.getParagraph(vl.realLineIndex);
            // Image and table lines `continue` before the list, heading and caption steps, so they
            // never advance any counter.
            if (para.isImage()) {
                // Image line: a single `cm` on the XObject's unit square sets its device rect.
                int lineXpx = PADDING_LEFT + headingIndent(para) + imageStartXOffset(para, vl.realLineIndex);
                int lineTopYpx = PADDING_TOP + HEADER_HEIGHT + vl.yOnPage;
                String imAlias = imageAlias.get(para.image);
                if (imAlias != null) {
                    double pdfW = para.imageDisplayWidth * scale;
                    double pdfH = para.imageDisplayHeight * scale;
                    double pdfX = lineXpx * scale;
                    // PDF is bottom-up: the image's lower edge is at pageHpt - (topPx + displayH) * scale.
                    double pdfY = pageHpt - (lineTopYpx + para.imageDisplayHeight) * scale;
                    // The cm matrix scales the XObject's unit square to pdfW by pdfH and moves it
                    // to (pdfX, pdfY). q/Q keep that matrix from leaking into later lines.
                    sb.append("q ").append(fmt(pdfW)).append(" 0 0 ").append(fmt(pdfH)).append(' ').append(fmt(pdfX)).append(' ').append(fmt(pdfY)).append(" cm /").append(imAlias).append(" Do Q\n");
                }
                continue;
            }
            if (para.isTable()) {
                // Table row: one visual line per row.
                int lineXpx = PADDING_LEFT + headingIndent(para);
                int lineTopYpx = PADDING_TOP + HEADER_HEIGHT + vl.yOnPage;
                appendPdfTableRow(sb, para, vl.tableRowIndex, lineXpx, lineTopYpx, vl.height, scale, pageHpt, fontAlias, registry);
                continue;
            }
            if (vl.layout == null) {
                // Lines without a layout draw nothing and skip all counter bookkeeping.
                continue;
            }
            int lineXpx = PADDING_LEFT + headingTextExtraOffset(para, vl) + listIndent(para) + captionTextExtraOffset(para, vl) + lineStartXOffset(vl);
            int lineTopYpx = PADDING_TOP + HEADER_HEIGHT + vl.yOnPage;
            // Example: pageHpt 842, line top 100 px, ascent 12 px and scale 1 give a baseline at
            // 730.
            double pdfBaselineY = pageHpt - (lineTopYpx + vl.ascent) * scale;
            // Justified lines: absorb the leftover width into inter-word spaces via PDF's Tw word-spacing operator.
            int i = vl.offsetInRealLine;
            int end = i + vl.length;
            boolean lineHasTab = false;
            for (int ti = i; ti < end; ti++) {
                if (para.chars.get(ti).ch == '\t') {
                    lineHasTab = true;
                    break;
                }
            }
            // A line with a tab is never justified. The last line of a paragraph keeps its natural
            // width.
            boolean justifiedLine = !lineHasTab && para.alignment == Paragraph.Alignment.JUSTIFY && !vl.isLastLineOfParagraph;
            double extraPerSpacePt = 0;
            if (justifiedLine) {
                double naturalWidthPt = 0;
                int spaceCount = 0;
                // Natural width is measured run by run, since each style run has its own font and
                // size.
                for (int mi = i; mi < end; ) {
                    TextStyle mStyle = para.chars.get(mi).style;
                    StringBuilder mText = new StringBuilder();
                    int mj = mi;
                    while (mj < end && para.chars.get(mj).style.sameStyle(mStyle)) {
                        char ch = para.chars.get(mj).ch;
                        mText.append(ch);
                        if (ch == ' ') {
                            spaceCount++;
                        }
                        mj++;
                    }
                    naturalWidthPt += pdfTextWidth(mText.toString(), mStyle.toFont(), pdfFontKey(mStyle), pdfRunSizePt(mStyle, scale));
                    mi = mj;
                }
                final double targetWidthPt = vl.contentWidth * scale;
                if (spaceCount > 0) {
                    // Math.max keeps an overfull line from being squeezed. With no spaces, Tw is
                    // never emitted. Example: target 400 pt, natural 370 pt and 6 spaces give 5 pt
                    // extra per space.
                    extraPerSpacePt = Math.max(0, (targetWidthPt - naturalWidthPt) / spaceCount);
                }
                if (extraPerSpacePt > 0) {
                    // Tw stays in force for all following text until the "0 Tw" below resets it.
                    // Dropping that reset would stretch the spaces of every later line.
                    sb.append(fmt(extraPerSpacePt)).append(" Tw\n");
                }
            }
            // Tabs move the run cursor to the position after the tab in the line layout.
            double runCursorPt = lineXpx * scale;
            while (i < end) {
                if (para.chars.get(i).ch == '\t') {
                    double afterTabPx = vl.layout.getCaretInfo(TextHitInfo.leading(i - vl.offsetInRealLine + 1))[0];
                    // The tab target comes from the line layout, relative to the line start.
                    // Math.max keeps the cursor from moving backwards when measured runs are wider
                    // than the layout.
                    runCursorPt = Math.max(runCursorPt, (lineXpx + afterTabPx) * scale);
                    i++;
                    continue;
                }
                TextStyle style = para.chars.get(i).style;
                // A run ends at a style change, a tab, or a change of comment.
                Long commentIdHere = para.chars.get(i).commentId;
                StringBuilder text = new StringBuilder();
                int j = i;
                // Splitting runs at a comment change gives each run exactly one tint and at most
                // one annotation spot.
                while (j < end && para.chars.get(j).style.sameStyle(style) && para.chars.get(j).ch != '\t' && Objects.equals(para.chars.get(j).commentId, commentIdHere)) {
                    text.append(para.chars.get(j).ch);
                    j++;
                }
                String baseFont = pdfFontKey(style);
                double fontSizePt = pdfRunSizePt(style, scale);
                double runRisePt = pdfRunRisePt(style, scale);
                String runText = text.toString();
                double pdfX = runCursorPt;
                double runWidthPt = pdfTextWidth(runText, style.toFont(), baseFont, fontSizePt);
                // Add this run's justification gap (extra per space × #spaces in run) so drawn width and the next run's origin match layout.
                if (extraPerSpacePt > 0) {
                    int spacesInRun = 0;
                    for (int ci = 0; ci < runText.length(); ci++) {
                        if (runText.charAt(ci) == ' ') {
                            spacesInRun++;
                        }
                    }
                    // The width from pdfTextWidth leaves out Tw. Adding the gaps here keeps the
                    // highlight, the underline and the next run's origin aligned with the
                    // stretched text.
                    runWidthPt += spacesInRun * extraPerSpacePt;
                }
                // Record the first run of each comment on this page, anchored near the right page edge.
                if (commentIdsAnnotatedOnThisPage != null && commentIdHere != null && document.comments.containsKey(commentIdHere) && commentIdsAnnotatedOnThisPage.add(commentIdHere)) {
                    double marginX = pageWpt - 18;
                    commentAnnotSpotsOut.add(new Object[] { commentIdHere, marginX, pdfBaselineY });
                }
                // Highlight band behind highlighted or comment-spanned runs — full line height, emitted before text.
                if (style.highlight != null) {
                    double hy = pageHpt - (lineTopYpx + vl.height) * scale;
                    sb.append(fmt(style.highlight.getRed() / 255.0)).append(' ').append(fmt(style.highlight.getGreen() / 255.0)).append(' ').append(fmt(style.highlight.getBlue() / 255.0)).append(" rg\n");
                    sb.append(fmt(pdfX)).append(' ').append(fmt(hy)).append(' ').append(fmt(runWidthPt)).append(' ').append(fmt(vl.height * scale)).append(" re f\n");
                } else if (commentIdHere != null && document.comments.containsKey(commentIdHere)) {
                    Color tint = commentTintColor(commentIdHere);
                    if (tint != null) {
                        double hy = pageHpt - (lineTopYpx + vl.height) * scale;
                        sb.append(fmt(tint.getRed() / 255.0)).append(' ').append(fmt(tint.getGreen() / 255.0)).append(' ').append(fmt(tint.getBlue() / 255.0)).append(" rg\n");
                        sb.append(fmt(pdfX)).append(' ').append(fmt(hy)).append(' ').append(fmt(runWidthPt)).append(' ').append(fmt(vl.height * scale)).append(" re f\n");
                    }
                }
                String alias = fontAlias.get(baseFont);
                appendPdfText(sb, runText, style.color, style.toFont(), alias, baseFont, pdfX, pdfBaselineY + runRisePt, fontSizePt, scale, registry);
                if (style.underline) {
                    // The underline sits 1.5 pt below the run's raised or lowered baseline and
                    // spans the justified width. It is always stroked black, whatever the text
                    // colour.
                    double uy = pdfBaselineY + runRisePt - 1.5;
                    sb.append("0 0 0 RG\n");
                    sb.append(fmt(pdfX)).append(' ').append(fmt(uy)).append(" m ").append(fmt(pdfX + runWidthPt)).append(' ').append(fmt(uy)).append(" l S\n");
                }
                runCursorPt = pdfX + runWidthPt;
                i = j;
            }
            if (extraPerSpacePt > 0) {
                sb.append("0 Tw\n");
            }
            if (vl.offsetInRealLine == 0 && para.listType != Paragraph.ListType.NONE) {
                accumulateListCounter(listCounters, para);
                int level = clampListLevel(para.listLevel);
                // An empty paragraph takes its marker style from the current typing style.
                TextStyle listStyle = (para.length() > 0) ? para.styleAt(0) : currentTypingStyle;
                // The counter is advanced before it is read, so the first item shows the
                // incremented value. Bullets cycle by level: level 2 uses BULLET_CHARS[1], and
                // level 4 wraps back to BULLET_CHARS[0].
                String marker = (para.listType == Paragraph.ListType.NUMBERED) ? listCounters[level] + "." : BULLET_CHARS[(level - 1) % BULLET_CHARS.length];
                String markerBaseFont = pdfFontKey(listStyle);
                String markerAlias = fontAlias.get(markerBaseFont);
                double markerFontSizePt = listStyle.fontSize * scale;
                // The marker is indented 24 scaled px for each level beyond the first. It sits on
                // the same baseline as the line's text.
                double markerPdfX = (PADDING_LEFT + vl.columnX + scaledFontSize(24) * (level - 1)) * scale;
                appendPdfText(sb, marker, listStyle.color, listStyle.toFont(), markerAlias, markerBaseFont, markerPdfX, pdfBaselineY, markerFontSizePt, scale, registry);
            } else if (vl.offsetInRealLine == 0) {
                // Non-list paragraphs still go through the list counter bookkeeping.
                accumulateListCounter(listCounters, para);
            }
            if (showParagraphNumbers && vl.offsetInRealLine == 0) {
                int level = para.headingLevel;
                if (level > 0) {
                    // Example: counters 2,3 at levels 1,2 and a new level-2 heading give 2.4 and
                    // clear levels 3 to 5. Zero parent levels are raised to 1, so a level-3
                    // heading with no earlier headings numbers 1.1.1. Indices run up to 5, so the
                    // array must hold at least 6 entries.
                    headingCounters[level]++;
                    for (int l = 1; l < level; l++) {
                        if (headingCounters[l] == 0) {
                            headingCounters[l] = 1;
                        }
                    }
                    for (int l = level + 1; l <= 5; l++) {
                        headingCounters[l] = 0;
                    }
                    String number = formatHeadingNumber(headingCounters, level);
                    TextStyle headingStyle = (para.length() > 0) ? para.styleAt(0) : TextStyle.defaultStyle();
                    String numBaseFont = pdfFontKey(headingStyle);
                    String numAlias = fontAlias.get(numBaseFont);
                    double numFontSizePt = headingStyle.fontSize * scale;
                    double numPdfX = (PADDING_LEFT + vl.columnX + headingNumberExtraOffset(para, vl)) * scale;
                    appendPdfText(sb, number, headingStyle.color, headingStyle.toFont(), numAlias, numBaseFont, numPdfX, pdfBaselineY, numFontSizePt, scale, registry);
                }
            }
            // Caption label prefix (e.g. "Figure 1: ") — only on the
            // first line of the caption paragraph.
            if (vl.offsetInRealLine == 0 && para.isCaption()) {
                accumulateCaptionCounter(captionCounters, para);
                // Slot 1 counts table captions and slot 0 counts all other kinds.
                int n = (para.captionKind == Paragraph.CaptionKind.TABLE) ? captionCounters[1] : captionCounters[0];
                String label = captionLabelWord(para.captionKind) + " " + formatCaptionNumber(n) + ": ";
                TextStyle captionStyle = (para.length() > 0) ? para.styleAt(0) : currentTypingStyle;
                String capBaseFont = pdfFontKey(captionStyle);
                String capAlias = fontAlias.get(capBaseFont);
                double capFontSizePt = captionStyle.fontSize * scale;
                double capPdfX = (PADDING_LEFT + vl.columnX + captionLabelExtraOffset(para, vl)) * scale;
                appendPdfText(sb, label, captionStyle.color, captionStyle.toFont(), capAlias, capBaseFont, capPdfX, pdfBaselineY, capFontSizePt, scale, registry);
            }
        }
        // The footnote band and extension operators are appended after all body lines, so they
        // paint over the body content.
        appendPdfFootnoteBand(sb, pageIndex, scale, pageHpt, fontAlias, registry);
        for (CanvasExtension ext : extensions) {
            String ops = ext.pdfPageOperators(pageIndex, pageHpt, scale);
            // A null or empty operator string from an extension adds nothing.
            if (ops != null && !ops.isEmpty()) {
                sb.append(ops).append('\n');
            }
        }
        return sb.toString();
    }

    // Emit the footnote-band content for `pageIndex` into the page content stream: a thin separator,
    // then each footnote's marker number and wrapped body, converted to PDF user space
    // (Y flips via pageHpt - topYpx).
    private void appendPdfFootnoteBand(StringBuilder sb, int pageIndex, double scale, double pageHpt, Map<String, String> fontAlias, GlyphRegistry registry) {
        if (pageIndex < 0 || pageIndex >= pageFootnoteIds.size()) {
            return;
        }
        List<Long> ids = pageFootnoteIds.get(pageIndex);
        if (ids.isEmpty()) {
            return;
        }
        int bandHeight = (pageIndex < pageFootnoteBandHeights.length) ? pageFootnoteBandHeights[pageIndex] : 0;
        if (bandHeight <= 0) {
            return;
        }
        boolean landscape = isPageLandscape(pageIndex);
        // The band sits at the bottom of the available height, so its top is that bottom minus the
        // band height.
        int bandTopYpx = PADDING_TOP + HEADER_HEIGHT + availableHeightFor(landscape) - bandHeight;
        // Separator line at the left of the content column.
        int sepYpx = bandTopYpx + scaledFontSize(3);
        sb.append("0.5 G\n");
        double sepPdfY = pageHpt - sepYpx * scale;
        // Separator: a 0.5-gray stroke 3 scaled px below the band top and 60 scaled px long,
        // starting at the left padding.
        sb.append(fmt(PADDING_LEFT * scale)).append(' ').append(fmt(sepPdfY)).append(" m ").append(fmt((PADDING_LEFT + scaledFontSize(60)) * scale)).append(' ').append(fmt(sepPdfY)).append(" l S\n");
        int indent = footnoteNumberIndent();
        // Clamped to at least 1 so a very large indent never yields a zero or negative wrap width.
        int wrapWidth = Math.max(1, textAreaWidth() - indent);
        // Footnote numbers use the default style, 2 points smaller than the default size but never
        // below 6.
        TextStyle numberStyle = TextStyle.defaultStyle().withFontSize(Math.max(6, TextStyle.defaultFontSize - 2));
        FontRenderContext frc = getFRC();
        int yPx = sepYpx + scaledFontSize(6);
        for (Long id : ids) {
            int number = footnoteNumberFor(id);
            List<StyledChar> bodyChars = document.footnoteBodies.getOrDefault(id, Collections.emptyList());
            Paragraph tmp = new Paragraph();
            tmp.chars.addAll(bodyChars);
            List<VisualLine> tmpLines = new ArrayList<>();
            // The body is wrapped into a throwaway paragraph with real line index -1, so the
            // document's own visual lines are untouched.
            wrapParagraphInto(-1, tmp, wrapWidth, tmpLines);
            boolean first = true;
            for (VisualLine vl : tmpLines) {
                buildLineLayout(vl, tmp, frc, wrapWidth);
                computeLineMetricsFromLayout(vl, tmp);
                double baselinePdfY = pageHpt - (yPx + vl.ascent) * scale;
                // The number goes only on the first wrapped line, at the left padding. The body
                // lines all start at the indent.
                if (first) {
                    String numBaseFont = pdfFontKey(numberStyle);
                    String numAlias = fontAlias.get(numBaseFont);
                    appendPdfText(sb, number + ".", numberStyle.color, numberStyle.toFont(), numAlias, numBaseFont, PADDING_LEFT * scale, baselinePdfY, numberStyle.fontSize * scale, scale, registry);
                    first = false;
                }
                if (vl.layout != null) {
                    double footnoteRunCursorPt = (PADDING_LEFT + indent) * scale;
                    int i = 0;
                    while (i < vl.length) {
                        TextStyle style = tmp.chars.get(vl.offsetInRealLine + i).style;
                        StringBuilder text = new StringBuilder();
                        int j = i;
                        // Footnote runs split only on style changes; tabs and justification are
                        // not applied here.
                        while (j < vl.length && tmp.chars.get(vl.offsetInRealLine + j).style.sameStyle(style)) {
                            text.append(tmp.chars.get(vl.offsetInRealLine + j).ch);
                            j++;
                        }
                        String runText = text.toString();
                        String baseFont = pdfFontKey(style);
                        String alias = fontAlias.get(baseFont);
                        double runFontSizePt = pdfRunSizePt(style, scale);
                        double runPdfX = footnoteRunCursorPt;
                        appendPdfText(sb, runText, style.color, style.toFont(), alias, baseFont, runPdfX, baselinePdfY + pdfRunRisePt(style, scale), runFontSizePt, scale, registry);
                        footnoteRunCursorPt = runPdfX + pdfTextWidth(runText, style.toFont(), baseFont, runFontSizePt);
                        i = j;
                    }
                }
                // Lines stack downward by their own heights, one footnote after another.
                yPx += vl.height;
            }
        }
    }

    void deleteSelection() {
        if (!hasSelection()) {
            return;
        }
        // Widen the selection to whole cross-reference runs at both ends so a reference is deleted as one unit.
        int[] n = normalizedSelection();
        int startLine = n[0];
        int startChar = n[1];
        int endLine = n[2];
        int endChar = n[3];
        int[] startRun = crossReferenceRunBoundsAt(startLine, startChar);
        if (startRun != null) {
            startChar = startRun[0];
        }
        // The end is exclusive, so the run is looked up at the character before it. An end of 0
        // has nothing to widen.
        if (endChar > 0) {
            int[] endRun = crossReferenceRunBoundsAt(endLine, endChar - 1);
            if (endRun != null) {
                endChar = endRun[1];
            }
        }
        // Offsets are taken before any mutation, because deleting shifts the positions they
        // describe.
        int fromOffset = toAbsoluteOffset(new int[] { startLine, startChar });
        int toOffset = toAbsoluteOffset(new int[] { endLine, endChar });
        if (startLine != endLine) {
            Paragraph first = document.getParagraph(startLine);
            Paragraph last = document.getParagraph(endLine);
            first.delete(startChar, first.length());
            last.delete(0, endChar);
            first.append(last);
            // Removing from the highest index down keeps the lower indices valid. Structural
            // markers inside the range stay in place.
            for (int i = endLine; i > startLine; i--) {
                if (!(document.getParagraph(i).isStructuralMarker())) {
                    document.removeParagraph(i);
                }
            }
        } else {
            document.getParagraph(startLine).delete(startChar, endChar);
        }
        notifyDelete(fromOffset, toOffset);
        caretLine = startLine;
        caretChar = startChar;
        clearSelection();
        // Deletion can remove cross-reference text; refresh references.
        refreshCrossReferencesAndRelayoutIfNeeded();
    }

    private static DataFlavor buildParagraphsFlavor() {
        try {
            // This flavor only carries object references within the same JVM. It returns null if
            // the MIME string is rejected, so callers must allow for that.
            return new DataFlavor("application/x-java-jvm-local-objectref;class=" + List.class.getName(), "A4Canvas Paragraphs");
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private void copySelection() {
        // Extensions get the first chance to fill the clipboard; one that
        // throws is skipped and the next is tried.
        for (CanvasExtension ext : new ArrayList<>(extensions)) {
            try {
                if (ext.copyToClipboard(Toolkit.getDefaultToolkit().getSystemClipboard())) {
                    return;
                }
            } catch (RuntimeException ignore) {
            }
        }
        if (!hasSelection()) {
            return;
        }
        int[] n = normalizedSelection();
        int startLine = n[0];
        int startChar = n[1];
        int endLine = n[2];
        int endChar = n[3];
        StringBuilder plainText = new StringBuilder();
        List<Paragraph> selectedParagraphs = new ArrayList<>();
        for (int i = startLine; i <= endLine; i++) {
            Paragraph full = document.getParagraph(i);
            int from = (i == startLine) ? startChar : 0;
            int to = (i == endLine) ? endChar : full.length();
            Paragraph piece = new Paragraph();
            piece.alignment = full.alignment;
            piece.headingLevel = full.headingLevel;
            if (full.isImage()) {
                piece.image = full.image;
                piece.imageDisplayWidth = full.imageDisplayWidth;
                piece.imageDisplayHeight = full.imageDisplayHeight;
            }
            if (full.isTable()) {
                piece.table = full.table.copy();
            }
            for (int c = from; c < to; c++) {
                StyledChar sc = full.chars.get(c);
                // Characters are copied one at a time. The cross-reference id is copied but the
                // comment id is not.
                piece.insert(piece.length(), sc.ch, sc.style);
                piece.chars.get(piece.chars.size() - 1).crossRefTargetId = sc.crossRefTargetId;
            }
            selectedParagraphs.add(piece);
            plainText.append(full.getPlainText(), from, to);
            if (i != endLine) {
                // Paragraphs are joined with "\n", with none after the last one.
                plainText.append("\n");
            }
        }
        Transferable t;
        try {
            byte[] rtfBytes = paragraphsToRtfBytes(selectedParagraphs);
            t = new RichTextTransferable(plainText.toString(), rtfBytes, selectedParagraphs);
        } catch (IOException ex) {
            // If RTF encoding fails, only plain text reaches the clipboard.
            t = new StringSelection(plainText.toString());
        }
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(t, null);
    }

    private void performCut() {
        for (CanvasExtension ext : new ArrayList<>(extensions)) {
            try {
                if (ext.cutToClipboard(Toolkit.getDefaultToolkit().getSystemClipboard())) {
                    return;
                }
            } catch (RuntimeException ignore) {
            }
        }
        if (!hasSelection()) {
            return;
        }
        copySelection();
        int[] n = normalizedSelection();
        final int oldFromLine = n[0];
        final int oldToLine = n[2];
        // The undo snapshot must cover the pre-deletion line range, so it is taken before
        // deleteSelection collapses the lines.
        pushUndoSnapshot(oldFromLine, oldToLine);
        lastTypingLine = -1;
        deleteSelection();
        // After the delete, the old line range has shrunk to the single caret line, so it is
        // relaid from the old bounds onto that line.
        relayoutRange(oldFromLine, oldToLine, caretLine, caretLine);
        ensureCaretVisible();
        repaint();
        fireCaretUpdate();
    }

    private static boolean isBlockContent(Paragraph p) {
        // Images and tables count as block content; every other paragraph does not.
        if (p.isImage() || p.isTable()) {
            return true;
        }
        return false;
    }
}
