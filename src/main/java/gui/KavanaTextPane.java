package gui;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.font.TextLayout;
import java.awt.print.Printable;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.swing.JPanel;
import javax.swing.Scrollable;

public class KavanaTextPane extends JPanel
        implements KeyListener, InputMethodListener,
        MouseListener, MouseMotionListener, MouseWheelListener,
        Printable, Scrollable {

    // -------------------------------------------------------------------------
    // Page geometry
    // -------------------------------------------------------------------------

    // Pixel constants derived from mm values
    private int PAGE_WIDTH     = (int) (pageWidthMm / 25.4 * KavanaTextPane.DPI);
    /**
     * Millimetres divided by 25.4 give inches, times DPI gives pixels. For example, 297 mm at 96
     * DPI gives 1122 after truncation.
     */
    private int PAGE_HEIGHT    = (int) (pageHeightMm / 25.4 * KavanaTextPane.DPI);
    /**
     * 1.0 inch of padding on each side.
     */
    private int PADDING_LEFT   = (int) (1.0 * KavanaTextPane.DPI);
    private int PADDING_RIGHT  = (int) (1.0 * KavanaTextPane.DPI);

    // Multi-column layout (default 1 = single column).
    private int columnCount = 1;
    /**
     * Half an inch between columns, rounded to whole pixels.
     */
    private int columnGapPx = (int) Math.round(KavanaTextPane.DPI * 0.5);

    // Per-paragraph column counts resolved from Paragraph.columnCount.
    // null = no paragraph sets a column count -> everything lays out with
    // the editor-level columnCount. index = paragraphIndex; entry = the
    // column count governing that paragraph.
    private int[] columnCountCache = null;

    RichDocument document = new RichDocument();
    private final List<VisualLine> visualLines = new ArrayList<>();
    TextStyle currentTypingStyle = TextStyle.defaultStyle();
    private Labels labels = new Labels() {};
    private boolean showParagraphNumbers = false;
    private PageNumberScript headingNumberScript = PageNumberScript.WESTERN_ARABIC;
    private PageNumberScript captionNumberScript = PageNumberScript.WESTERN_ARABIC;

    /** Sets the default font family from the given font; null is ignored. */
    public static void setDefaultFontFamily(Font font) {
        if (font != null) {
            // Delegates to the String overload; only the family is taken from the Font, not its
            // size or style.
            setDefaultFontFamily(font.getFamily());
        }
    }

    public static String getDefaultFontFamily() {
        return TextStyle.defaultFontFamily;
    }

    /** Sets the default font size; non-positive sizes are ignored. */
    public static void setDefaultFontSize(int size) {
        if (size > 0) {
            // The old family and size are captured before the write so defaultFontChanged receives
            // the previous values.
            String oldFamily = TextStyle.defaultFontFamily;
            int oldSize = TextStyle.defaultFontSize;
            TextStyle.defaultFontSize = size;
            defaultFontChanged(oldFamily, oldSize);
        }
    }

    public static int getDefaultFontSize() {
        return TextStyle.defaultFontSize;
    }

    /** Text area width of a portrait page: page width minus side paddings. */
    private int textAreaWidth() {
        return PAGE_WIDTH - PADDING_LEFT - PADDING_RIGHT;
    }

    /** Resolves each paragraph's effective column count from the cumulative
     *  values stored in Paragraph.columnCount. A 0 entry carries the previous
     *  value forward; a positive value is a new active count, clamped to at
     *  most 6. columnCount supplies the document-start default. */
    private void refreshColumnCountCache() {
        int n = document.getParagraphCount();
        boolean any = false;
        for (int i = 0; i < n; i++) {
            if (document.getParagraph(i).columnCount > 0) { any = true; break; }
        }
        // A null cache makes columnCountOf return columnCount for every paragraph without
        // allocating an array.
        if (!any) { columnCountCache = null; return; }
        int[] cache = new int[n];
        int current = columnCount;
        for (int i = 0; i < n; i++) {
            int m = document.getParagraph(i).columnCount;
            // For paragraph values 0,3,0,0,1,0 with columnCount 1 the cache becomes 1,3,3,3,1,1.
            // Values above 6 become 6.
            if (m > 0) current = Math.min(6, m);
            cache[i] = current;
        }
        columnCountCache = cache;
    }

    /** Effective column count for the paragraph at paragraphIndex — falls back
     *  to the editor-level columnCount when there is no cache, and to the last
     *  cached entry for an out-of-range index. */
    private int columnCountOf(int paragraphIndex) {
        int[] cache = columnCountCache;
        if (cache == null) return columnCount;
        // An out-of-range index reuses the count of the last paragraph, i.e. the count in force at
        // document end.
        if (paragraphIndex < 0 || paragraphIndex >= cache.length) {
            return cache.length > 0 ? cache[cache.length - 1] : columnCount;
        }
        return cache[paragraphIndex];
    }

    /** The column count one paragraph actually occupies. Images and tables
     *  claim the whole writing area (1 column) regardless of the section's
     *  count; everything else uses its paragraph's effective count. */
    private int effectiveColumnsFor(Paragraph para, int paragraphIndex) {
        // A multi-column section therefore still lays images and tables out at full text-area
        // width.
        if (para.isImage() || para.isTable()) return 1;
        return columnCountOf(paragraphIndex);
    }

    /** Content width of one column for the given orientation. With 1 column
     *  this is the whole text area. */
    private int columnWidthFor(boolean landscape, int effectiveColumns) {
        int area = landscape ? landscapeTextAreaWidth() : textAreaWidth();
        if (effectiveColumns <= 1) return area;
        // Example: area 600, gap 48, 3 columns gives (600-96)/3 = 168. The integer remainder is
        // dropped. The floor stops narrow pages from producing unusably thin columns.
        return Math.max(scaledFontSize(40),
                (area - columnGapPx * (effectiveColumns - 1)) / effectiveColumns);
    }

    /** Left content-x of the given column, relative to the text area origin. */
    private int columnStartX(int colIndex, boolean landscape, int effectiveColumns) {
        if (effectiveColumns <= 1) return 0;
        // With the widths above, column 2 starts at 2*(168+48) = 432.
        return colIndex * (columnWidthFor(landscape, effectiveColumns) + columnGapPx);
    }

    /** Column slot for a text-area-relative x (hit-testing). Clamped into
     *  [0..cols-1]: x left of the content area means column 0; x right of the
     *  last means the last column. */
    private int columnIndexForX(int relX, int cols, boolean landscape) {
        if (cols <= 1 || relX <= 0) return 0;
        int step = columnWidthFor(landscape, cols) + columnGapPx;
        // The step includes the gap, so an x inside the gap after column k still maps to column k.
        // For example, with step 216, x=200 gives 0 and x=220 gives 1. Math.max(1, step) prevents
        // division by zero.
        return Math.max(0, Math.min(cols - 1, relX / Math.max(1, step)));
    }

    /**
     * Returns the text area width for a landscape page: PAGE_HEIGHT (the long
     * side) minus the same side paddings used for portrait layout.
     */
    private int landscapeTextAreaWidth() {
        // Landscape swaps the axes, so the long side PAGE_HEIGHT becomes the width; the paddings
        // are unchanged.
        return PAGE_HEIGHT - PADDING_LEFT - PADDING_RIGHT;
    }

    /**
     * Returns {@code true} when the paragraph at {@code paragraphIndex} falls
     * inside a landscape section (i.e. after a {@link Paragraph.SectionBreak#LANDSCAPE_START}
     * with no intervening {@link Paragraph.SectionBreak#LANDSCAPE_END}).
     */
    private boolean isParagraphLandscape(int paragraphIndex) {
        boolean inLandscape = false;
        int count = document.getParagraphCount();
        // The marker paragraph itself counts, so a LANDSCAPE_START paragraph is landscape and a
        // LANDSCAPE_END paragraph is portrait. Each call scans from the start of the document.
        for (int i = 0; i <= paragraphIndex && i < count; i++) {
            Paragraph.SectionBreak sb = document.getParagraph(i).sectionBreak;
            if (sb == Paragraph.SectionBreak.LANDSCAPE_START) {
                inLandscape = true;
            } else if (sb == Paragraph.SectionBreak.LANDSCAPE_END) {
                inLandscape = false;
            }
        }
        return inLandscape;
    }

    /**
     * Lightweight heading indent: returns the pixel width to reserve at the
     * start of a heading line when showParagraphNumbers is on. Returns 0
     * otherwise.
     */
    private int headingIndent(Paragraph para) {
        if (!showParagraphNumbers || para.headingLevel <= 0) return 0;
        int level = para.headingLevel;
        TextStyle headingStyle = para.length() > 0
                ? para.styleAt(0)
                : TextStyle.defaultStyle();
        FontMetrics fm = getFontMetrics(headingStyle.toFont());
        if (headingNumberScript != PageNumberScript.WESTERN_ARABIC) {
            // Measure with the font the number is painted in. Digit widths
            // vary by script, so use the widest digit as a conservative estimate.
            String digits = toHeadingScript("0123456789");
            fm = getFontMetrics(pageNumberFont(headingStyle, digits));
            // The enum's zero code points all lie below 0x10000, so each script digit fits in one
            // char and charAt/charWidth see whole digits.
            int widest = 0; char widestChar = digits.charAt(0);
            for (int d = 0; d < digits.length(); d++) {
                int w = fm.charWidth(digits.charAt(d));
                if (w > widest) { widest = w; widestChar = digits.charAt(d); }
            }
            StringBuilder wide = new StringBuilder();
            for (int l = 1; l <= level; l++) {
                if (l > 1) wide.append('.');
                wide.append(widestChar);
                // The extra two copies apply only at level 1, so the worst case is three digits
                // for h1 and one for each deeper level, matching the Western branch below.
                if (l == 1) wide.append(widestChar).append(widestChar);
            }
            // scaledFontSize(6) is the separator gap. The same value is used as sepW in
            // headingCenteredUnitOffset and in headingTextExtraOffset; change all three together.
            return fm.stringWidth(wide.toString()) + scaledFontSize(6);
        }
        // Worst-case string: three digits for h1, one digit for deeper levels.
        StringBuilder worstCase = new StringBuilder();
        for (int l = 1; l <= level; l++) {
            if (l > 1) worstCase.append('.');
            worstCase.append(l == 1 ? "999" : "9");
        }
        return fm.stringWidth(worstCase.toString()) + scaledFontSize(6);
    }
    
    /**
     * Returns an int[6] of heading counters computed by walking all paragraphs
     * from the top through paragraphIndex inclusive.
     * counters[l] = current count at heading level l (l=1..5).
     * Index 0 is unused.
     */
    private int[] headingCountersThroughParagraph(int paragraphIndex) {
        int[] counters = new int[6];
        // An index past the end is clamped to the last paragraph; a negative index leaves all
        // counters at 0.
        int limit = Math.min(paragraphIndex, document.getParagraphCount() - 1);
        for (int i = 0; i <= limit; i++) {
            int level = document.getParagraph(i).headingLevel;
            if (level > 0) {
                counters[level]++;
                for (int l = 1; l < level; l++) {
                    // Skipped parent levels become 1, so a document that opens with a level-3
                    // heading numbers it 1.1.1.
                    if (counters[l] == 0) counters[l] = 1;
                }
                for (int l = level + 1; l <= 5; l++) {
                    // A heading resets every deeper level. For h1, h2, h2, h1, h2 the last heading
                    // ends with counters[1]=2 and counters[2]=1. headingLevel must be 1..5, the
                    // range this int[6] can index.
                    counters[l] = 0;
                }
            }
        }
        return counters;
    }

    /**
     * Returns the rendered pixel width of the heading number string for
     * the given paragraph (without the trailing separator space). Used for
     * centered/right alignment to position the number so that number + space
     * + text is centered as a unit within the available area.
     */
    private int headingNumberPixelWidth(Paragraph para, int paragraphIndex) {
        if (para.headingLevel <= 0) return 0;
        int[] counters = headingCountersThroughParagraph(paragraphIndex);
        String number = formatHeadingNumber(counters, para.headingLevel);
        TextStyle headingStyle = para.length() > 0
                ? para.styleAt(0)
                : TextStyle.defaultStyle();
        FontMetrics fm = getFontMetrics(pageNumberFont(headingStyle, number));
        return fm.stringWidth(number);
    }

    /**
     * Returns the number of pixels to shift a heading's first line so that
     * the number + separator + line content are positioned together as a unit
     * within the full width (writing width plus the reserved heading indent).
     * Right alignment pushes the unit to the right edge; otherwise it is
     * centered. Never negative.
     */
    private int headingCenteredUnitOffset(Paragraph para, VisualLine vl) {
        // vl.realLineIndex is used as the paragraph index here and throughout. Example: fullWidth
        // 500, number 20, separator 6, content 300 gives a unit of 326. Centering offsets by
        // round(174/2) = 87; right alignment offsets by 174.
        int fullWidth  = paragraphMaxWidth(para, vl.realLineIndex) + headingIndent(para);
        int numW       = headingNumberPixelWidth(para, vl.realLineIndex);
        int sepW       = scaledFontSize(6);       // separator width
        double unitWidth = (double)(numW + sepW) + vl.contentWidth;
        if (para.alignment == Paragraph.Alignment.RIGHT) {
            return Math.max(0, (int) Math.round(fullWidth - unitWidth));
        }
        return Math.max(0, (int) Math.round((fullWidth - unitWidth) / 2.0));
    }

    /** Per-line x-offset for a heading line's text.
     *  - No reserved indent: 0.
     *  - Continuation lines and left alignment: the reserved headingIndent.
     *  - First line + center/right: unitOffset + numW + sep
     *    so the number sits immediately left of text within a shifted unit.
     */
    private int headingTextExtraOffset(Paragraph para, VisualLine vl) {
        int reserved = headingIndent(para);
        if (reserved == 0) return reserved;
        // Continuation lines keep the reserved indent so they align under the first line's text.
        if (vl.offsetInRealLine != 0)  return reserved;     // continuation: reserve only
        if (para.alignment != Paragraph.Alignment.CENTER
                && para.alignment != Paragraph.Alignment.RIGHT) {
            return reserved;                                // left-align: reserved includes room for number+sep
        }
        int offset = headingCenteredUnitOffset(para, vl);
        int numW = headingNumberPixelWidth(para, vl.realLineIndex);
        // The text starts after the shifted number and its separator, so the number painted at
        // headingNumberExtraOffset sits directly left of it.
        return offset + numW + scaledFontSize(6);                  // offset + number + separator
    }

    /** Per-line x-offset for a heading line's number glyphs alone. */
    private int headingNumberExtraOffset(Paragraph para, VisualLine vl) {
        // The number's offset does not depend on headingIndent; the number and the text share the
        // same unitOffset.
        if (para.alignment != Paragraph.Alignment.CENTER
                && para.alignment != Paragraph.Alignment.RIGHT) {
            return 0;       // left-align: number at the line origin
        }
        return headingCenteredUnitOffset(para, vl);
    }

    /** Maximum pixel width for the paragraph's text: the column width minus
     *  the heading, list and caption indents, but never less than
     *  scaledFontSize(40). */
    private int paragraphMaxWidth(Paragraph para, int paragraphIndex) {
        int areaWidth = columnWidthFor(isParagraphLandscape(paragraphIndex),
                effectiveColumnsFor(para, paragraphIndex));
        // Example: a 168 px column minus a 150 px heading indent leaves 18, which is raised to
        // scaledFontSize(40).
        return Math.max(scaledFontSize(40), areaWidth
                - headingIndent(para) - listIndent(para) - captionIndent(para));
    }

    // Caption helpers ───────────────────────────────────────────────────────

    /** Localised word for a caption's label text. */
    private String captionLabelWord(Paragraph.CaptionKind kind) {
        return kind == Paragraph.CaptionKind.TABLE
                ? labels.captionTable() : labels.captionFigure();
    }

    /** Reserved width for the caption label block, sized for a worst-case
     *  three-digit number. 0 for non-caption paragraphs. */
    private int captionIndent(Paragraph para) {
        if (para.captionKind == Paragraph.CaptionKind.NONE) return 0;
        // An empty caption is measured with the typing style, whereas an empty heading uses the
        // default style.
        TextStyle style = para.length() > 0 ? para.styleAt(0) : currentTypingStyle;
        // Worst-case label: "<Word> 999: " with the active script's widest digit.
        String widest = captionLabelWord(para.captionKind) + " 999: ";
        if (captionNumberScript != PageNumberScript.WESTERN_ARABIC) {
            String digits = toScript("0123456789", captionNumberScript);
            // The font is chosen from a label containing the script digits, so the widths are
            // measured in a font that is chosen for those digits.
            FontMetrics dfm = getFontMetrics(fontForLabel(style,
                    captionLabelWord(para.captionKind) + " " + digits + ": "));
            char widestDigit = digits.charAt(0); int best = 0;
            for (int d = 0; d < digits.length(); d++) {
                int w = dfm.charWidth(digits.charAt(d));
                if (w > best) { best = w; widestDigit = digits.charAt(d); }
            }
            // Three copies of the widest digit mirror the "999" worst case of the Western label.
            widest = captionLabelWord(para.captionKind) + " " + widestDigit + widestDigit + widestDigit + ": ";
        }
        FontMetrics fm = getFontMetrics(fontForLabel(style, widest));
        // Numbers above 999 overflow the reserved width.
        return fm.stringWidth(widest) + scaledFontSize(2);
    }

    /** Pixel width of the actual label ("<Word> N: ") for the given caption
     *  paragraph using its current number. Used for centered/right alignment
     *  positioning analogous to headingNumberPixelWidth. */
    private int captionLabelPixelWidth(Paragraph para, int paraIndex) {
        // Index 1 counts tables and index 0 figures, the order used by accumulateCaptionCounter.
        int n = captionCountersThroughParagraph(paraIndex)[
                para.captionKind == Paragraph.CaptionKind.TABLE ? 1 : 0];
        String label = captionLabelWord(para.captionKind) + " " + formatCaptionNumber(n) + ": ";
        TextStyle style = para.length() > 0 ? para.styleAt(0) : currentTypingStyle;
        FontMetrics fm = getFontMetrics(fontForLabel(style, label));
        return fm.stringWidth(label);
    }

    /** Unit offset for centered/right caption text, parallel to
     *  headingCenteredUnitOffset. */
    private int captionCenteredUnitOffset(Paragraph para, VisualLine vl) {
        int fullWidth  = paragraphMaxWidth(para, vl.realLineIndex) + captionIndent(para);
        int labelW     = captionLabelPixelWidth(para, vl.realLineIndex);
        double unitWidth = (double)labelW + vl.contentWidth;
        if (para.alignment == Paragraph.Alignment.RIGHT) {
            return Math.max(0, (int) Math.round(fullWidth - unitWidth));
        }
        return Math.max(0, (int) Math.round((fullWidth - unitWidth) / 2.0));
    }

    /** Per-line x-offset for a caption paragraph's content (the text after
     *  the label). */
    private int captionTextExtraOffset(Paragraph para, VisualLine vl) {
        int reserved = captionIndent(para);
        if (reserved == 0) return 0;     // not a caption paragraph
        // Unlike headings, caption continuation lines start at the column's left edge instead of
        // under the label.
        if (vl.offsetInRealLine != 0) return 0;     // continuation: no reserved area
        if (para.alignment != Paragraph.Alignment.CENTER
                && para.alignment != Paragraph.Alignment.RIGHT) {
            return reserved;                 // left-align: skip past label
        }
        // Centered/right: content follows the label inside the shifted unit.
        int labelW = captionLabelPixelWidth(para, vl.realLineIndex);
        // labelW already includes ": ", so no separate separator width is added as it is for
        // headings.
        return captionCenteredUnitOffset(para, vl) + labelW;
    }

    /** Per-line x-offset for the caption label of a caption paragraph. */
    private int captionLabelExtraOffset(Paragraph para, VisualLine vl) {
        if (para.alignment != Paragraph.Alignment.CENTER
                && para.alignment != Paragraph.Alignment.RIGHT) {
            return 0;       // left-align: label always at origin
        }
        return captionCenteredUnitOffset(para, vl);
    }

    /**
     * Returns an int[2] = {figureCount, tableCount} of captions whose first
     * visual line lies on a page before pageIndex. Only first lines are
     * counted, so each caption paragraph contributes once.
     */
    private int[] captionCountersBeforePage(int pageIndex) {
        int[] counters = new int[2];
        for (VisualLine vl : visualLines) {
            // The break relies on visualLines being ordered by pageIndex.
            if (vl.pageIndex >= pageIndex) break;
            // offsetInRealLine 0 marks a paragraph's first visual line, so a caption split over
            // several lines or pages is counted once.
            if (vl.offsetInRealLine != 0) continue;      // only first-line VisualLines
            accumulateCaptionCounter(counters, document.getParagraph(vl.realLineIndex));
        }
        return counters;
    }

    /** Same as captionCountersBeforePage but bounded by a visualLines index
     *  (exclusive). */
    private int[] captionCountersBeforeIndex(int endIndexExclusive) {
        int[] counters = new int[2];
        int limit = Math.min(endIndexExclusive, visualLines.size());
        for (int i = 0; i < limit; i++) {
            VisualLine vl = visualLines.get(i);
            if (vl.offsetInRealLine != 0) continue;
            accumulateCaptionCounter(counters, document.getParagraph(vl.realLineIndex));
        }
        return counters;
    }

    private void accumulateCaptionCounter(int[] counters, Paragraph para) {
        if (para.captionKind == Paragraph.CaptionKind.FIGURE) counters[0]++;
        else if (para.captionKind == Paragraph.CaptionKind.TABLE) counters[1]++;
    }

    /** [figureCount, tableCount] of caption paragraphs from document start
     *  through paraIndexInclusive — the counters as they stand at that
     *  paragraph's own number. */
    private int[] captionCountersThroughParagraph(int paraIndexInclusive) {
        int[] counters = new int[2];
        int limit = Math.min(paraIndexInclusive, document.getParagraphCount() - 1);
        for (int i = 0; i <= limit; i++) accumulateCaptionCounter(counters, document.getParagraph(i));
        return counters;
    }

    /** The number display text for a reference target. Captions read their
     *  live caption numbering, chapter and table notes their note numbers,
     *  headings their heading numbering, footnotes their document-order mark
     *  number. null when the target has no number to show. */
    private String computeCrossRefDisplayText(long targetId) {
        for (int i = 0; i < document.getParagraphCount(); i++) {
            Paragraph p = document.getParagraph(i);
            if (p.id != targetId) continue;
            if (p.isCaption()) {
                int n = captionCountersThroughParagraph(i)[
                        p.captionKind == Paragraph.CaptionKind.TABLE ? 1 : 0];
                // No colon here, unlike the painted label "<Word> N: ".
                return captionLabelWord(p.captionKind) + " " + formatCaptionNumber(n);
            }
            if (p.isChapterNote()) return String.valueOf(chapterNoteNumberFor(targetId));
            if (p.isTableNote()) return String.valueOf(tableNoteNumberFor(targetId));
            if (p.headingLevel > 0) return headingNumberText(i, p.headingLevel);
            return null;            // plain paragraph: no number to show
        }
        // Not a paragraph: the target may be a footnote id.
        if (document.footnoteBodies.containsKey(targetId)) return String.valueOf(footnoteNumberFor(targetId));
        return null;
    }

    /** Document-order number of the given footnote id, counting each
     *  footnote at its first anchor. 0 if not found. */
    private int footnoteNumberFor(long targetId) {
        int count = 0;
        Set<Long> seen = new HashSet<>();
        for (int i = 0; i < document.getParagraphCount(); i++) {
            for (StyledChar sc : document.getParagraph(i).chars) {
                Long t = sc.crossRefTargetId;
                // seen.add is false for a footnote already counted, so a footnote anchored twice
                // keeps the number of its first anchor. Only chars of top-level paragraphs are
                // scanned.
                if (t != null && document.footnoteBodies.containsKey(t) && seen.add(t)) {
                    count++;
                    // t is unboxed here, so this compares id values, not Long identities.
                    if (t == targetId) return count;
                }
            }
        }
        return 0;
    }

    /** Is the paragraph with this id a chapter note? */
    private boolean isChapterNoteParagraphId(long id) {
        for (int i = 0; i < document.getParagraphCount(); i++) {
            Paragraph p = document.getParagraph(i);
            if (p.id == id) return p.isChapterNote();
        }
        return false;
    }

    /** Live chapter number of a chapter-note anchor: count distinct note
     *  ids per level-1 chapter in document order; resets at each level-1
     *  heading. 0 if the target is not a live note anchor. */
    private int chapterNoteNumberFor(long targetId) {
        int count = 0;
        Set<Long> seenInChapter = new HashSet<>();
        for (int i = 0; i < document.getParagraphCount(); i++) {
            Paragraph p = document.getParagraph(i);
            // The reset happens before the heading's own chars are scanned, so a note anchored in
            // a level-1 heading is numbered 1 in its new chapter.
            if (p.headingLevel == 1) { seenInChapter.clear(); count = 0; }
            for (StyledChar sc : p.chars) {
                Long t = sc.crossRefTargetId;
                // isChapterNoteParagraphId scans every paragraph, so this is quadratic in document
                // size.
                if (t != null && isChapterNoteParagraphId(t) && seenInChapter.add(t)) {
                    count++;
                    if (t == targetId) return count;
                }
            }
        }
        return 0;
    }

    /** Exclusive end of the chapter containing fromParaIndex: the next
     *  level-1 heading, or end-of-document. */
    private int chapterEndIndexFor(int fromParaIndex) {
        // Starting one past fromParaIndex means a level-1 heading at fromParaIndex does not end
        // its own chapter.
        int i = fromParaIndex + 1;
        int n = document.getParagraphCount();
        while (i < n && document.getParagraph(i).headingLevel != 1) i++;
        return i;
    }

    // ── table note numbering ─────────────────────────────────────────────
    /** A numbered table note: a table-note paragraph whose first char
     *  references the paragraph's own id. */
    private boolean isNumberedTableNote(Paragraph p) {
        return p.isTableNote() && p.length() > 0
                && p.chars.get(0).crossRefTargetId != null
                && p.chars.get(0).crossRefTargetId == p.id;
    }

    /** Number of a table note: the count of numbered notes from the target
     *  back to the start of its contiguous note block. 0 if the id is not
     *  found. */
    private int tableNoteNumberFor(long targetId) {
        int idx = -1;
        for (int i = 0; i < document.getParagraphCount(); i++) {
            if (document.getParagraph(i).id == targetId) { idx = i; break; }
        }
        if (idx < 0) return 0;
        int count = 0;
        // Walks from the target back to the first non-note paragraph, counting the target itself.
        // Unnumbered notes in the block are skipped. A target that is not a table note yields 0.
        for (int i = idx; i >= 0 && document.getParagraph(i).isTableNote(); i--) {
            if (isNumberedTableNote(document.getParagraph(i))) count++;
        }
        return count;
    }

    /** Index where a new table note for the table at tableLine is inserted:
     *  the end of the contiguous note block following the table. */
    private int tableNoteInsertionIndexFor(int tableLine) {
        int i = tableLine + 1;
        int n = document.getParagraphCount();
        while (i < n && document.getParagraph(i).isTableNote()) i++;
        return i;
    }

    // ── orphan cleanup ───────────────────────────────────────────────────
    /** Drop footnote-body entries whose id is no longer referenced by any
     *  char of the top-level paragraphs. */
    private void pruneOrphanedFootnoteBodies() {
        if (document.footnoteBodies.isEmpty()) return;
        Set<Long> live = new HashSet<>();
        for (int i = 0; i < document.getParagraphCount(); i++)
            for (StyledChar sc : document.getParagraph(i).chars)
                if (sc.crossRefTargetId != null) live.add(sc.crossRefTargetId);
        // Any crossRefTargetId keeps an entry, including ids that name paragraphs.
        document.footnoteBodies.keySet().removeIf(id -> !live.contains(id));
    }

    /** Drop numbered table notes that no table cell references any more.
     *  Returns early when the document has no numbered notes. */
    private void pruneOrphanedTableNotes() {
        boolean anyNumberedNote = false;
        for (int i = 0; i < document.getParagraphCount(); i++) {
            if (isNumberedTableNote(document.getParagraph(i))) {
                anyNumberedNote = true; break;
            }
        }
        // Without any numbered note there is nothing to prune, so the walk over every table cell
        // is skipped.
        if (!anyNumberedNote) return;
        Set<Long> live = new HashSet<>();
        for (int i = 0; i < document.getParagraphCount(); i++) {
            Paragraph p = document.getParagraph(i);
            // Only references from table cells keep a numbered note alive; a reference from body
            // text does not.
            if (!p.isTable()) continue;
            for (TableRow row : p.table.rows)
                for (TableCell cell : row.cells)
                    for (Paragraph cp : cell.paragraphs)
                        for (StyledChar sc : cp.chars)
                            if (sc.crossRefTargetId != null) live.add(sc.crossRefTargetId);
        }
        // Walk backwards so that removing paragraph i does not shift the indices still to be
        // visited.
        for (int i = document.getParagraphCount() - 1; i >= 0; i--) {
            Paragraph p = document.getParagraph(i);
            if (isNumberedTableNote(p) && !live.contains(p.id))
                document.removeParagraph(i);
        }
    }

    /** Drop comments whose id is no longer carried by any char of the
     *  top-level paragraphs. */
    private void pruneOrphanedComments() {
        if (document.comments.isEmpty()) return;
        Set<Long> live = new HashSet<>();
        for (int i = 0; i < document.getParagraphCount(); i++)
            for (StyledChar sc : document.getParagraph(i).chars)
                if (sc.commentId != null) live.add(sc.commentId);
        document.comments.keySet().removeIf(id -> !live.contains(id));
    }

    /** Formatted heading-number string for the paragraph at paraIndex,
     *  counting headings from the document start. */
    private String headingNumberText(int paraIndex, int level) {
        // This repeats the counting rules of headingCountersThroughParagraph; the two must stay in
        // step or cross-references will disagree with painted numbers.
        int[] counters = new int[6];
        for (int i = 0; i <= paraIndex && i < document.getParagraphCount(); i++) {
            int l = document.getParagraph(i).headingLevel;
            if (l > 0) {
                counters[l]++;
                for (int k = 1; k < l; k++) if (counters[k] == 0) counters[k] = 1;
                for (int k = l + 1; k <= 5; k++) counters[k] = 0;
            }
        }
        return formatHeadingNumber(counters, level);
    }

    static final class VisualLine {
        int realLineIndex;
        /**
         * 0 marks the first visual line of a paragraph; layout and numbering code test for that.
         */
        final int   offsetInRealLine;
        final int   length;
        int         height;
        int         ascent;           // distance from top of line to text baseline
        int         pageIndex;
        int         yOnPage;
        int refYOnPage = -1;
        boolean isLastLineOfParagraph;
        // Column layout: the line's effective column count, its column slot
        // (0 = left column) and its content-x offset within the text area.
        int columns = 1;
        int  columnIndex;
        int  columnX;
 
        // true when this line belongs to a landscape section.
        boolean landscape;

        /** Prepared text layout for this line; null until built. */
        TextLayout layout;

        /** Horizontal extent of the line's content in pixels. */
        double contentWidth;

        /** Attributed text for this line's content; null until built. */
        AttributedString attributedText;

        /** true if this line's text needs a baseline shift when drawn. */
        boolean hasBaselineShift;

        /** Row position within the paragraph's table grid; -1 for every
         *  non-table line. */
        int tableRowIndex = -1;

        VisualLine(int realLineIndex, int offsetInRealLine, int length) {
            this.realLineIndex = realLineIndex;
            this.offsetInRealLine = offsetInRealLine;
            this.length = length;
        }
    }

    /** One row of a table. */
    public static final class TableRow {
        List<TableCell> cells = new ArrayList<>();

        TableRow() { }

        /**
         * Every cell is a fresh TableCell, one per column.
         */
        TableRow(int columnCount) {
            for (int c = 0; c < columnCount; c++) cells.add(new TableCell());
        }

        /**
         * Each cell is copied through TableCell.copy, so the new row gets its own cell objects.
         */
        TableRow copy() {
            TableRow r = new TableRow();
            for (TableCell c : cells) r.cells.add(c.copy());
            return r;
        }

        /** Copy whose cells are copied with TableCell.copyForPaste. */
        TableRow copyForPaste() {
            TableRow r = new TableRow();
            for (TableCell c : cells) r.cells.add(c.copyForPaste());
            return r;
        }
    }

    /** One styled character: the unit of paragraph storage. */
    static final class StyledChar {
        char ch;
        TextStyle style;
        /** Non-null when this char references a target (a paragraph or a
         *  footnote); the value is the target's id. */
        Long crossRefTargetId;
        /** Non-null when this char carries a comment. The value is the key
         *  into document.comments. */
        Long commentId;
        StyledChar(char c, TextStyle s) { ch = c; style = s; }
    }

    // ── Number scripts ───────────────────────────────────────────────────────
    // Each script records its Unicode ZERO code point so Western '0'-'9' can
    // be mapped onto the target script's own contiguous digit block.
    public enum PageNumberScript {
        /**
         * Target digit = zeroCodePoint + (digit - '0'); each script's ten digits are contiguous.
         */
        WESTERN_ARABIC(0x30),        // 0-9        — default, no transformation
        KANNADA(0x0CE6),             // ೦-೯
        DEVANAGARI(0x0966),          // ०-९
        BENGALI(0x09E6),             // ০-৯
        TELUGU(0x0C66),              // ౦-౯
        ARABIC_INDIC(0x0660),        // ٠-٩
        EXTENDED_ARABIC_INDIC(0x06F0), // ۰-۹
        GUJARATI(0x0AE6),            // ૦-૯
        GURMUKHI(0x0A66),            // ੦-੯
        ODIA(0x0B66),                // ୦-୯
        TAMIL(0x0BE6),               // ௦-௯
        MALAYALAM(0x0D66),           // ൦-൯
        THAI(0x0E50);                // ๐-๙

        final int zeroCodePoint;
        PageNumberScript(int z) { this.zeroCodePoint = z; }
    }

}
