package gui;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.font.TextHitInfo;
import java.awt.font.TextLayout;
import java.awt.print.Printable;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import javax.swing.JPanel;
import javax.swing.Scrollable;

/**
 * Custom rich text component built from scratch with Java2D.
 *
 *  - Document: list of Paragraphs. Each Paragraph contains a list of Chars, where each Char
 *    holds its character and the TextStyle it currently has.
 *  - Layout: every Paragraph is wrapped into one or more "visual lines".
 *  - Paint: each visual line is drawn from a TextLayout built from styled runs.
 */
public class KavanaTextPane extends JPanel implements KeyListener, InputMethodListener,
        MouseListener, MouseMotionListener, MouseWheelListener, Printable, Scrollable {

    /** Inner padding of a table cell (about 1.5 mm at the layout DPI, at least 2 px). */
    private static final int TABLE_CELL_PADDING_PX = Math.max(2, (int) (0.05905511811023623 * KavanaTextPane.DPI));

    RichDocument document = new RichDocument();
    private final List<VisualLine> visualLines = new ArrayList<>();
    TextStyle currentTypingStyle = TextStyle.defaultStyle();
    private double lineSpacingMultiplier = 1.15;
    /** Font family used for characters the primary font cannot display; null = "SansSerif". */
    private String fallbackFontFamily = null;

    /** One wrapped line of a paragraph, with its cached layout and page position. */
    static final class VisualLine {
        int realLineIndex;
        final int offsetInRealLine;
        final int length;
        int height;
        int ascent;
        int pageIndex;
        int yOnPage;
        /**
         * Stays -1 until set.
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
         * Stays -1 until set.
         */
        int tableRowIndex = -1;

        VisualLine(int realLineIndex, int offsetInRealLine, int length) {
            this.realLineIndex = realLineIndex;
            this.offsetInRealLine = offsetInRealLine;
            this.length = length;
        }
    }

    /** One row of a table: a cell per column. */
    public static final class TableRow {
        List<TableCell> cells = new ArrayList<>();

        TableRow() {
        }

        /**
         * Creates one empty cell per column.
         */
        TableRow(int columnCount) {
            for (int col = 0; col < columnCount; col++) {
                this.cells.add(new TableCell());
            }
        }

        /**
         * Each cell is copied, so editing the copy leaves this row's cells unchanged.
         */
        TableRow copy() {
            TableRow copy = new TableRow();
            for (TableCell cell : cells) {
                copy.cells.add(cell.copy());
            }
            return copy;
        }

        // Clipboard copy of a row: each cell is copied via copyForPaste().
        TableRow copyForPaste() {
            TableRow copy = new TableRow();
            for (TableCell cell : cells) {
                copy.cells.add(cell.copyForPaste());
            }
            return copy;
        }
    }

    /**
     * Lay out one table row into cached per-cell paragraph visual lines and return the row height.
     * {@code columnWidths} supplies each column's width, {@code frc} the font context, and
     * {@code minRowHeightPx} the minimum row height.
     */
    private int layoutTableRow(TableRow row, List<Integer> columnWidths, FontRenderContext frc, int minRowHeightPx) {
        int rowHeight = 0;
        for (int col = 0; col < row.cells.size(); col++) {
            TableCell cell = row.cells.get(col);
            // A column without a width gets 0, which layoutTableCell raises to a 1 px content
            // width.
            int columnWidth = col < columnWidths.size() ? columnWidths.get(col) : 0;
            int height = layoutTableCell(cell, columnWidth, frc);
            rowHeight = Math.max(rowHeight, height);
        }
        // The row is as tall as its tallest padded cell, but never below the minimum.
        return Math.max(rowHeight, minRowHeightPx);
    }

    /** Height of a row from the cached content heights of its cells, padding included. */
    private int naturalTableRowHeight(TableData table, int rowIndex) {
        // Reads only the cached heights, so the cells must have been laid out first. An index out
        // of range gives padding only.
        if (rowIndex >= 0 && rowIndex < table.rowCount()) {
            int height = 0;
            for (TableCell cell : table.rows.get(rowIndex).cells) {
                height = Math.max(height, cell.cachedContentHeight + 2 * TABLE_CELL_PADDING_PX);
            }
            return Math.max(1, height);
        }
        return 2 * TABLE_CELL_PADDING_PX;
    }

    /** Wraps and lays out every paragraph of a cell, caches the lines and returns the padded cell height. */
    private int layoutTableCell(TableCell cell, int columnWidthPx, FontRenderContext frc) {
        int contentWidth = Math.max(1, columnWidthPx - 2 * TABLE_CELL_PADDING_PX);
        List<List<VisualLine>> perParagraph = new ArrayList<>(cell.paragraphs.size());
        int totalHeight = 0;
        for (Paragraph cellPara : cell.paragraphs) {
            List<VisualLine> lines = new ArrayList<>();
            // Cell paragraphs wrap with paragraph index 0, since they are not paragraphs of the
            // document.
            wrapParagraphInto(0, cellPara, contentWidth, lines);
            if (!lines.isEmpty()) {
                // Marked before the layout is built, so justification skips the last line of each
                // cell paragraph.
                lines.get(lines.size() - 1).isLastLineOfParagraph = true;
            }
            for (VisualLine line : lines) {
                buildLineLayout(line, cellPara, frc, contentWidth);
                computeLineMetricsFromLayout(line, cellPara);
                totalHeight += line.height;
            }
            perParagraph.add(lines);
        }
        cell.cachedLinesPerParagraph = perParagraph;
        cell.cachedContentHeight = totalHeight;
        return totalHeight + 2 * TABLE_CELL_PADDING_PX;
    }

    /** Returns {code point, char count} at {@code index}, joining a surrogate pair that lies before {@code end}. */
    private int[] codePointAndLengthAt(Paragraph para, int paraOffset, int index, int end) {
        char first = para.chars.get(paraOffset + index).ch;
        // An unpaired high surrogate, or one whose low half lies at or after end, is returned
        // alone with length 1.
        if (Character.isHighSurrogate(first) && index + 1 < end
                && Character.isLowSurrogate(para.chars.get(paraOffset + index + 1).ch)) {
            return new int[]{Character.toCodePoint(first, para.chars.get(paraOffset + index + 1).ch), 2};
        }
        return new int[]{first, 1};
    }

    /**
     * Returns {end of the cluster starting at {@code start}, 1 if the font can show the whole cluster else 0}.
     * A cluster is one code point plus the combining marks that follow it.
     */
    private int[] clusterEndAndDisplayable(Paragraph para, int paraOffset, int start, int end, Font font) {
        int[] cpLen = codePointAndLengthAt(para, paraOffset, start, end);
        boolean displayable = canShow(font, cpLen[0]);
        int pos;
        int[] nextCpLen;
        for (pos = start + cpLen[1]; pos < end; pos += nextCpLen[1]) {
            nextCpLen = codePointAndLengthAt(para, paraOffset, pos, end);
            // Only single-char combining marks extend a cluster. A code point given as a surrogate
            // pair always ends it, which also keeps the char cast lossless.
            if (nextCpLen[1] != 1 || !isCombiningMark((char) nextCpLen[0])) {
                break;
            }
            // One mark the font cannot show makes the whole cluster use the fallback font, so base
            // and mark are never drawn in different fonts.
            if (!canShow(font, nextCpLen[0])) {
                displayable = false;
            }
        }
        return new int[]{pos, displayable ? 1 : 0};
    }

    /** Splits text into runs {start, end, 1 if the font shows them else 0}, keeping combining marks with their base. */
    static List<int[]> fontRuns(String text, Font font) {
        List<int[]> runs = new ArrayList<>();
        int n = text.length();
        int pos;
        for (int start = 0; start < n; start = pos) {
            int cp = text.codePointAt(start);
            pos = start + Character.charCount(cp);
            boolean shown = canShow(font, cp);
            for (; pos < n; pos++) {
                char c = text.charAt(pos);
                // A surrogate always ends the cluster, matching clusterEndAndDisplayable.
                if (Character.isSurrogate(c) || !isCombiningMark(c)) {
                    break;
                }
                if (!canShow(font, c)) {
                    shown = false;
                }
            }
            int[] last = runs.isEmpty() ? null : runs.get(runs.size() - 1);
            // Consecutive clusters with the same flag join the previous run, so runs alternate
            // between shown and not shown.
            if (last != null && last[2] == (shown ? 1 : 0)) {
                last[1] = pos;
            } else {
                runs.add(new int[]{start, pos, shown ? 1 : 0});
            }
        }
        return runs;
    }

    /** True for format, joiner, variation-selector and space characters that need no glyph of their own. */
    static boolean isInvisibleFormatChar(int cp) {
        if (cp != 0xAD && cp != 0xA0 && (cp < 0x200B || cp > 0x200F) && (cp < 0x202A || cp > 0x202E)
                && (cp < 0x2060 || cp > 0x2064) && cp != 0xFEFF && (cp < 0xFE00 || cp > 0xFE0F)
                && (cp < 0xE0100 || cp > 0xE01EF) && cp != 0x34F && cp != 0x61C && cp != 0x180E) {
            return false;
        }
        return true;
    }

    private static boolean canShow(Font font, int cp) {
        // Invisible format characters count as shown even without a glyph, so they never switch a
        // span to the fallback font.
        if (!font.canDisplay(cp) && !isInvisibleFormatChar(cp)) {
            return false;
        }
        return true;
    }

    /** Human-readable report of how the given font family resolves and which characters of the text need the fallback font. */
    public String explainFontFallback(String family, String text) {
        StringBuilder sb = new StringBuilder();
        // The size only serves the lookup. Whether a glyph exists does not depend on it.
        Font font = new Font(family, Font.PLAIN, 14);
        sb.append("Requested font: '").append(family).append("'\n");
        sb.append("Java resolved it to family '").append(font.getFamily()).append("' (font name '")
                .append(font.getFontName()).append("')");
        // A name the platform does not know makes the Font fall back to a default family, detected
        // here by a mismatch in both family and font name, ignoring case.
        boolean found = font.getFamily().equalsIgnoreCase(family) || font.getFontName().equalsIgnoreCase(family);
        sb.append(found ? "\n"
                : " - NOT the same: Java does not know this font name, so it draws with its default font instead\n");
        sb.append("Fallback font: '").append(fallbackFamily()).append("'\n");
        // Insertion order keeps the report in first-appearance order, and each repeated character
        // is listed once.
        Set<Integer> seen = new LinkedHashSet<>();
        int i = 0;
        while (i < text.length()) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            seen.add(cp);
        }
        int missing = 0;
        for (Integer codePoint : seen) {
            int cp = codePoint;
            boolean has = font.canDisplay(cp);
            boolean ignorable = isInvisibleFormatChar(cp);
            if (has) {
                continue;
            }
            // The count includes invisible characters without a glyph, although canShow treats
            // them as shown.
            missing++;
            sb.append(String.format("  U+%04X  %s  - no glyph in this font%s%n", Integer.valueOf(cp),
                    !Character.isISOControl(cp) && !ignorable ? new String(Character.toChars(cp)) : "(invisible)",
                    ignorable ? " (invisible character: drawn as nothing, no fallback needed)"
                    : " -> drawn in the fallback font"));
        }
        sb.append(seen.size()).append(" distinct characters, ").append(missing)
                .append(" without a glyph in this font\n");
        return sb.toString();
    }

    /** Runs {@link #explainFontFallback} on the selection, or on the word at the caret. */
    public String explainFontFallbackAtCaret() {
        int start;
        int end;
        if (hasSelection()) {
            start = getSelectionStartOffset();
            end = getSelectionEndOffset();
        } else {
            int caret = getCaretOffset();
            start = getWordStart(caret);
            end = getWordEnd(caret);
        }
        if (end <= start) {
            return "Nothing selected and no word at the caret.";
        }
        // The family is taken from the style at the first character only.
        return explainFontFallback(getStyleAt(start).fontFamily, getText(start, end - start));
    }

    private Font fallbackFont(TextStyle style) {
        int awtStyle = (style.bold ? Font.BOLD : 0) | (style.italic ? Font.ITALIC : 0);
        // The fallback keeps the bold and italic flags and the scaled size, so mixed runs line up
        // in weight and size.
        return new Font(fallbackFamily(), awtStyle, scaledFontSize(style.fontSize));
    }

    private String fallbackFamily() {
        return fallbackFontFamily != null ? fallbackFontFamily : "SansSerif";
    }

    public String getFallbackFontFamily() {
        return fallbackFontFamily;
    }

    /** Sets the fallback font family; null or blank restores the default. Re-lays out when it changes. */
    public void setFallbackFont(String family) {
        // Blank or whitespace-only names become null, meaning the default family.
        String trimmed = family != null && !family.trim().isEmpty() ? family.trim() : null;
        if (Objects.equals(trimmed, fallbackFontFamily)) {
            return;
        }
        fallbackFontFamily = trimmed;
        // Before the first layout there are no lines to rebuild.
        if (!visualLines.isEmpty()) {
            relayout();
        }
        revalidate();
        repaint();
    }

    public void setFallbackFont(Font font) {
        setFallbackFont(font == null ? null : font.getFamily());
    }

    /** The style's font, or the fallback font if the style's font cannot show every character of the label. */
    private Font fontForLabel(TextStyle style, String label) {
        Font font = style.toFont();
        int cp;
        // Any single character the font cannot show makes the whole label use the fallback font.
        for (int i = 0; i < label.length(); i += Character.charCount(cp)) {
            cp = label.codePointAt(i);
            if (!canShow(font, cp)) {
                return fallbackFont(style);
            }
        }
        return font;
    }

    /** Builds the attributed text and TextLayout of a visual line, applying styles, fallback fonts, tabs and justification. */
    private void buildLineLayout(VisualLine vl, Paragraph para, FontRenderContext frc, int maxWidth) {
        if (vl.length == 0) {
            vl.layout = null;
            vl.contentWidth = 0.0;
            return;
        }
        StringBuilder text = new StringBuilder(vl.length);
        for (int i = 0; i < vl.length; i++) {
            text.append(para.chars.get(vl.offsetInRealLine + i).ch);
        }
        AttributedString as = new AttributedString(text.toString());
        int runEnd;
        for (int i = 0; i < vl.length; i = runEnd) {
            TextStyle style = para.chars.get(vl.offsetInRealLine + i).style;
            Long commentId = para.chars.get(vl.offsetInRealLine + i).commentId;
            // extend the run while style and comment stay the same
            for (runEnd = i; runEnd < vl.length && para.chars.get(vl.offsetInRealLine + runEnd).style.sameStyle(style)
                    && Objects.equals(para.chars.get(vl.offsetInRealLine + runEnd).commentId, commentId); runEnd++) {}
            // never split a surrogate pair between runs
            if (runEnd < vl.length && runEnd > i
                    && Character.isHighSurrogate(para.chars.get(vl.offsetInRealLine + runEnd - 1).ch)
                    && Character.isLowSurrogate(para.chars.get(vl.offsetInRealLine + runEnd).ch)) {
                runEnd++;
            }
            // The primary font is set for the whole run first. Clusters it cannot show are then
            // overwritten with the fallback font.
            as.addAttribute(TextAttribute.FONT, style.toFont(), i, runEnd);
            Font primaryFont = style.toFont();
            int fallbackEnd;
            for (int fallbackStart = i; fallbackStart < runEnd; fallbackStart = fallbackEnd) {
                int[] cluster = clusterEndAndDisplayable(para, vl.offsetInRealLine, fallbackStart, runEnd, primaryFont);
                boolean canDisplay = cluster[1] == 1;
                int[] nextCluster;
                // Adjacent clusters with the same displayability are merged, so the fallback font
                // is applied in as few spans as possible.
                for (fallbackEnd = cluster[0]; fallbackEnd < runEnd; fallbackEnd = nextCluster[0]) {
                    nextCluster = clusterEndAndDisplayable(para, vl.offsetInRealLine, fallbackEnd, runEnd, primaryFont);
                    if (nextCluster[1] == 1 != canDisplay) {
                        break;
                    }
                }
                if (!canDisplay) {
                    as.addAttribute(TextAttribute.FONT, fallbackFont(style), fallbackStart, fallbackEnd);
                }
            }
            as.addAttribute(TextAttribute.FOREGROUND, style.color, i, runEnd);
            // An explicit highlight takes precedence over the comment tint. A tint of null leaves
            // no background.
            if (style.highlight != null) {
                as.addAttribute(TextAttribute.BACKGROUND, style.highlight, i, runEnd);
            } else if (commentId != null) {
                Color tint = commentTintColor(commentId);
                if (tint != null) {
                    as.addAttribute(TextAttribute.BACKGROUND, tint, i, runEnd);
                }
            }
            if (style.underline) {
                as.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON, i, runEnd);
            }
            if (style.strikethrough) {
                as.addAttribute(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON, i, runEnd);
            }
            if (style.baselineShift != TextStyle.BaselineShift.NORMAL) {
                vl.hasBaselineShift = true;
            }
        }
        boolean hasTabs = applyTabStops(as, text.toString(), frc, maxWidth);
        TextLayout layout = new TextLayout(as.getIterator(), frc);
        // Justification must come after the tab stops are applied and is skipped for tab lines and
        // for a paragraph's last line. The flag is set by the wrapping code before this method
        // runs.
        if (!hasTabs && para.alignment == Paragraph.Alignment.JUSTIFY && !vl.isLastLineOfParagraph) {
            layout = justifyAtSpaces(as, text.toString(), frc, layout, maxWidth);
        }
        vl.layout = layout;
        vl.attributedText = as;
        // The advance includes trailing spaces, and the alignment offsets are computed from it.
        vl.contentWidth = layout.getAdvance();
    }

    /**
     * Stretches the line to the target width by adding tracking to its inner spaces,
     * refining the amount over up to three passes.
     */
    private static TextLayout justifyAtSpaces(AttributedString as, String s, FontRenderContext frc, TextLayout layout,
            float targetWidth) {
        int end;
        // Trailing spaces are excluded from the count and from the measured width, so a line
        // ending in spaces is still stretched to the visible edge.
        for (end = s.length(); end > 0 && s.charAt(end - 1) == ' '; end--) {}
        int spaces = 0;
        for (int i = 0; i < end; i++) {
            if (s.charAt(i) == ' ') {
                spaces++;
            }
        }
        if (spaces == 0) {
            return layout;
        }
        // Width is measured at the caret position of the visible end, not by getAdvance(), which
        // would include the trailing spaces.
        double visible = layout.getCaretInfo(TextHitInfo.leading(end))[0];
        double extra = targetWidth - visible;
        if (extra <= 0.01) {
            return layout;
        }
        // Only the space positions get a Font. Null entries mark characters that keep their font.
        Font[] base = new Font[end];
        AttributedCharacterIterator it = as.getIterator();
        for (int i = 0; i < end; i++) {
            if (s.charAt(i) == ' ') {
                it.setIndex(i);
                Object f = it.getAttribute(TextAttribute.FONT);
                // If a space has no Font attribute, tracking cannot be derived, so the unjustified
                // layout is returned.
                if (!(f instanceof Font)) {
                    return layout;
                }
                base[i] = (Font) f;
            }
        }
        // For example, target 400 px, visible 370 px and 6 spaces give 5 px per space.
        double perSpace = extra / spaces;
        TextLayout result = layout;
        for (int pass = 0; pass < 3; pass++) {
            for (int i = 0; i < end; i++) {
                if (base[i] != null) {
                    Font f = base[i];
                    // The tracked fonts are written into the caller's AttributedString, so the
                    // stored attributed text of the line keeps them.
                    as.addAttribute(TextAttribute.FONT,
                            f.deriveFont(Collections.singletonMap(TextAttribute.TRACKING,
                            Float.valueOf((float) (perSpace / Math.max(1.0F, f.getSize2D()))))), i, i + 1);
                }
            }
            result = new TextLayout(as.getIterator(), frc);
            // Rounding in the font makes the result miss the target, so each pass adds the
            // remaining error, spread over the spaces. It stops within 0.25 px or after three
            // passes.
            double diff = targetWidth - result.getCaretInfo(TextHitInfo.leading(end))[0];
            if (Math.abs(diff) < 0.25) {
                return result;
            }
            perSpace += diff / spaces;
        }
        return result;
    }

    /** Sets a visual line's height and ascent from its layout, image, table or (for empty lines) its style. */
    private void computeLineMetricsFromLayout(VisualLine vl, Paragraph para) {
        if (vl.layout != null) {
            // Height is the natural line height times the spacing. For example, ascent 12, descent
            // 3 and leading 1 at 1.15 give 18.4, so 19 px.
            vl.ascent = (int) Math.ceil(vl.layout.getAscent());
            float natural = vl.layout.getAscent() + vl.layout.getDescent() + vl.layout.getLeading();
            vl.height = (int) Math.ceil(natural * lineSpacingMultiplier);
            return;
        }
        if (para.isImage()) {
            vl.height = Math.max(1, para.imageDisplayHeight);
            vl.ascent = vl.height;
            return;
        }
        if (para.isTable()) {
            // A table line keeps the height already assigned to it and is only forced to at least
            // 1 px.
            if (vl.height <= 0) {
                vl.height = 1;
                vl.ascent = 1;
            }
            return;
        }
        // An empty line takes the style of the character before its offset, so an empty last line
        // matches the preceding text. An empty paragraph uses the typing style.
        TextStyle style = para.length() > 0 ? para.styleAt(Math.max(0, vl.offsetInRealLine - 1)) : currentTypingStyle;
        FontMetrics fm = metricsFor(style);
        vl.ascent = fm.getAscent();
        vl.height = (int) Math.ceil((fm.getAscent() + fm.getDescent() + fm.getLeading()) * lineSpacingMultiplier);
    }

    private int lineStartXOffset(VisualLine vl) {
        return vl.columnX + lineStartXOffsetInColumn(vl);
    }

    /** Horizontal offset of a line inside its column for centered and right alignment. */
    private int lineStartXOffsetInColumn(VisualLine vl) {
        if (vl.layout == null) {
            return 0;
        }
        Paragraph para = document.getParagraph(vl.realLineIndex);
        boolean alignedCaption = para.captionKind != Paragraph.CaptionKind.NONE
                && (para.alignment == Paragraph.Alignment.CENTER || para.alignment == Paragraph.Alignment.RIGHT);
        // The first line of a centered or right-aligned caption gets no offset here.
        if (alignedCaption && vl.offsetInRealLine == 0) {
            return 0;
        }
        boolean alignedHeading = headingIndent(para) > 0
                && (para.alignment == Paragraph.Alignment.CENTER || para.alignment == Paragraph.Alignment.RIGHT);
        if (alignedHeading && vl.offsetInRealLine == 0) {
            return 0;
        }
        // Captions can use the caption indent as extra width.
        int availableWidth = alignedCaption ? paragraphMaxWidth(para, vl.realLineIndex) + captionIndent(para)
                : paragraphMaxWidth(para, vl.realLineIndex);
        switch (para.alignment) {
            case CENTER:
                // The offset is clamped at 0, so a line wider than the column starts at the left
                // edge. For example, width 500 and content 420 when centered give 40.
                return Math.max(0, (int) Math.round((availableWidth - vl.contentWidth) / 2.0));
            case RIGHT:
                return Math.max(0, (int) Math.round(availableWidth - vl.contentWidth));
            default:
                return 0;
        }
    }

    private int imageStartXOffset(Paragraph para, int paragraphIndex) {
        int availableWidth = paragraphMaxWidth(para, paragraphIndex);
        switch (para.alignment) {
            case CENTER:
                // Integer division rounds odd leftovers down. An image wider than the column is
                // not shifted left.
                return Math.max(0, (availableWidth - para.imageDisplayWidth) / 2);
            case RIGHT:
                return Math.max(0, availableWidth - para.imageDisplayWidth);
            default:
                return 0;
        }
    }

    private void drawParagraphImage(Graphics2D g, Paragraph para, int x, int y) {
        if (!para.isImage()) {
            return;
        }
        g.drawImage(para.image, x, y, para.imageDisplayWidth, para.imageDisplayHeight, null);
    }
}
