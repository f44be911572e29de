package gui;
import java.awt.Color;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.font.TextLayout;
import java.awt.image.BufferedImage;
import java.awt.print.Printable;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.AttributedString;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

public class KavanaTextPane extends JPanel implements KeyListener, InputMethodListener, MouseListener, MouseMotionListener, MouseWheelListener, Printable, Scrollable {

    /** Screen resolution in pixels per inch. */
    public static final int DPI = Toolkit.getDefaultToolkit().getScreenResolution();

    /**
     * One visual (wrapped) line: a segment of a real line of the document.
     */
    static final class VisualLine {

        int realLineIndex;
        final int offsetInRealLine, length;
        int height, ascent, pageIndex, yOnPage, refYOnPage = -1;
        boolean isLastLineOfParagraph;
        int columns = 1, columnIndex, columnX;
        boolean landscape;
        TextLayout layout;
        double contentWidth;
        AttributedString attributedText;
        /**
         * True if any char in this segment has a non-NONE BaselineShift.
         */
        boolean hasBaselineShift;
        /**
         * If this line belongs to a table (paragraph has a TableData),
         * this is the row index into tableData.rows. -1 for non-table lines.
         */
        int tableRowIndex = -1;

        VisualLine(int realLineIndex, int offsetInRealLine, int length) {
            this.realLineIndex = realLineIndex;
            this.offsetInRealLine = offsetInRealLine;
            this.length = length;
        }
    }

    /** One row of a table. Holds one cell for every column. */
    public static final class TableRow {

        List<TableCell> cells = new ArrayList<>();

        TableRow() {
        }

        /**
         * Builds a row with one empty cell for every column.
         */
        TableRow(int columnCount) {
            for (int c = 0; c < columnCount; c++) {
                cells.add(new TableCell());
            }
        }

        /**
         * Each cell is copied, so the new row shares no cell objects with this one.
         */
        TableRow copy() {
            TableRow r = new TableRow();
            for (TableCell c : cells) {
                r.cells.add(c.copy());
            }
            return r;
        }

        /** Copy used when pasting; every cell is copied with copyForPaste. */
        TableRow copyForPaste() {
            TableRow r = new TableRow();
            for (TableCell c : cells) {
                r.cells.add(c.copyForPaste());
            }
            return r;
        }
    }

    // ===== HTML import ==============================================

    /**
     * ParserCallback that builds a RichDocument directly from the HTMLEditorKit
     * parser events. Supports paragraphs (&lt;p&gt;, &lt;div&gt;) with
     * alignment/heading CSS marks, &lt;br&gt;, tables, embedded base64 images and
     * inline style tags &lt;b&gt;, &lt;i&gt;, &lt;u&gt;, &lt;strike&gt;/&lt;s&gt;,
     * &lt;span&gt;/&lt;font&gt; with inline style="..." (color, size,
     * font-family, font-weight/style/decoration, background-color,
     * vertical-align).
     */
    private static final class HtmlImportCallback extends HTMLEditorKit.ParserCallback {

        final RichDocument result = new RichDocument();
        private Paragraph current = new Paragraph();
        private final Deque<TextStyle> styleStack = new ArrayDeque<>();
        private final Deque<List<Paragraph>> destStack = new ArrayDeque<>();
        private final Deque<TableData> tableStack = new ArrayDeque<>();
        private final Deque<TableRow> rowStack = new ArrayDeque<>();
        private final Deque<TableCell> cellStack = new ArrayDeque<>();
        /** One preserved id per open table (pushed/popped in table tag order). */
        private final Deque<Long> tableParaIdStack = new LinkedList<>();

        /** Cross-reference target id of the innermost open span ({@code <span data-kavana-xref="ID">}). */
        private Long currentSpanXref = null;
        private final Deque<Long> spanXrefStack = new LinkedList<>();
        /** True once any span carried a cross-reference target id. */
        boolean foundAnyXref = false;

        /**
         * A new RichDocument's paragraphs are cleared so only parsed content remains. The document
         * list and the default style form the bottom of their stacks.
         */
        HtmlImportCallback() {
            result.getParagraphs().clear();
            destStack.push(result.getParagraphs());
            styleStack.push(TextStyle.defaultStyle());
        }

        private void finishParagraph() {
            /* A lone &nbsp; is treated as an empty paragraph. */
            if (current.length() == 1 && current.chars.get(0).ch == '\u00A0') {
                current = new Paragraph();
            }
            // Inside a cell this is the cell's paragraph list; outside any cell it is the
            // document's.
            destStack.peek().add(current);
            current = new Paragraph();
        }

        void finish() {
            // Only a paragraph with text is flushed. Attributes set on an empty trailing paragraph
            // (alignment, id, caption) are dropped with it.
            if (current.length() > 0) {
                finishParagraph();
            }
        }

        @Override
        public void handleStartTag(HTML.Tag tag, MutableAttributeSet attrs, int pos) {
            if (tag == HTML.Tag.SPAN || tag == HTML.Tag.FONT) {
                /* Inline cross-reference target. The enclosing span's target is
                 * saved when a new span opens and restored when it closes. */
                styleStack.push(styleFromCss((String) attrs.getAttribute(HTML.Attribute.STYLE), styleStack.peek()));
                // The enclosing span's target is saved before this span's own attribute is read. A
                // nested span without the attribute therefore clears the target for its content
                // until it closes.
                spanXrefStack.push(currentSpanXref);
                currentSpanXref = parseLongAttr(attrs, "data-kavana-xref");
                if (currentSpanXref != null) {
                    /* Keep newly generated paragraph ids above this one. */
                    Paragraph.ensureNextIdAbove(currentSpanXref);
                    foundAnyXref = true;
                }
            } else if (tag == HTML.Tag.B) {
                styleStack.push(styleStack.peek().withBold(true));
            } else if (tag == HTML.Tag.I) {
                styleStack.push(styleStack.peek().withItalic(true));
            } else if (tag == HTML.Tag.U) {
                styleStack.push(styleStack.peek().withUnderline(true));
            } else if (tag == HTML.Tag.STRIKE || tag == HTML.Tag.S) {
                styleStack.push(styleStack.peek().withStrikethrough(true));
            } else if (tag == HTML.Tag.P || tag == HTML.Tag.DIV) {
                String style = (String) attrs.getAttribute(HTML.Attribute.STYLE);
                // Attributes go onto the paragraph in progress. It closes only at a paragraph end
                // tag, a br or the end of a cell.
                current.alignment = alignmentFromCss(style);
                current.headingLevel = headingLevelFromCss(style);
                Long id = parseLongAttr(attrs, "data-kavana-id");
                if (id != null) {
                    current.id = id;
                    Paragraph.ensureNextIdAbove(id);
                }
                Object cap = attrs.getAttribute("data-kavana-caption");
                if ("figure".equals(cap)) {
                    current.captionKind = Paragraph.CaptionKind.FIGURE;
                } else if ("table".equals(cap)) {
                    current.captionKind = Paragraph.CaptionKind.TABLE;
                }
            } else if (tag == HTML.Tag.TABLE) {
                TableData table = new TableData();
                Object b = attrs.getAttribute("data-kavana-border");
                if (b != null) {
                    try {
                        // An unparsable value keeps the table's default border width.
                        table.borderWidthPx = Integer.parseInt(b.toString());
                    } catch (NumberFormatException ignore) {
                    }
                }
                Object cw = attrs.getAttribute("data-kavana-colwidths");
                if (cw != null && !cw.toString().isEmpty()) {
                    // Unparsable entries are skipped, so later widths move left. For example,
                    // "100,x,80" gives [100, 80].
                    for (String part : cw.toString().split(",")) {
                        try {
                            table.columnWidths.add(Integer.parseInt(part.trim()));
                        } catch (NumberFormatException ignore) {
                        }
                    }
                }
                Object hcAttr = attrs.getAttribute("data-kavana-hiddencols");
                if (hcAttr != null && !hcAttr.toString().isEmpty()) {
                    for (String part : hcAttr.toString().split(",")) {
                        // Positions are kept; anything but "1" is false. For example, "1,0,1"
                        // gives [true, false, true].
                        table.hiddenColumnLines.add("1".equals(part.trim()));
                    }
                }
                Object hrAttr = attrs.getAttribute("data-kavana-hiddenrows");
                if (hrAttr != null && !hrAttr.toString().isEmpty()) {
                    for (String part : hrAttr.toString().split(",")) {
                        table.hiddenRowLines.add("1".equals(part.trim()));
                    }
                }
                tableStack.push(table);
                // An entry is pushed even when the id is null, so this stack stays in step with
                // tableStack and the table end tag pops the matching id.
                tableParaIdStack.push(parseLongAttr(attrs, "data-kavana-id"));
            } else if (tag == HTML.Tag.TR) {
                // A row tag outside any table is ignored.
                if (!tableStack.isEmpty()) {
                    rowStack.push(new TableRow());
                }
            } else if (tag == HTML.Tag.TD || tag == HTML.Tag.TH) {
                // A cell tag outside a table is ignored, so its text stays in the surrounding
                // paragraph.
                if (!tableStack.isEmpty()) {
                    TableCell cell = new TableCell();
                    // The cell starts with no paragraphs; the end tag adds one empty paragraph if
                    // nothing was parsed into it.
                    cell.paragraphs.clear();
                    Object cs = attrs.getAttribute(HTML.Attribute.COLSPAN);
                    Object rs = attrs.getAttribute(HTML.Attribute.ROWSPAN);
                    if (cs != null) {
                        try {
                            cell.colSpan = Integer.parseInt(cs.toString());
                        } catch (NumberFormatException ignore) {
                        }
                    }
                    if (rs != null) {
                        try {
                            cell.rowSpan = Integer.parseInt(rs.toString());
                        } catch (NumberFormatException ignore) {
                        }
                    }
                    Object tdStyle = attrs.getAttribute(HTML.Attribute.STYLE);
                    if (tdStyle != null) {
                        for (String decl : tdStyle.toString().split(";")) {
                            int ci = decl.indexOf(':');
                            if (ci >= 0) {
                                String prop = decl.substring(0, ci).trim().toLowerCase(Locale.ROOT);
                                /* Only the background color is read from the cell style. */
                                if ("background-color".equals(prop)) {
                                    // The value is lowercased before parsing; an unparsable color
                                    // leaves the cell's background unchanged.
                                    Color c = parseCssColor(decl.substring(ci + 1).trim().toLowerCase(Locale.ROOT));
                                    if (c != null) {
                                        cell.backgroundColor = c;
                                    }
                                }
                            }
                        }
                    }
                    cellStack.push(cell);
                    // Text inside the cell is now collected into the cell until its end tag pops
                    // this entry.
                    destStack.push(cell.paragraphs);
                }
            }
        }

        @Override
        public void handleEndTag(HTML.Tag tag, int pos) {
            if (tag == HTML.Tag.P || tag == HTML.Tag.DIV) {
                finishParagraph();
            } else if (tag == HTML.Tag.SPAN || tag == HTML.Tag.FONT
                    || tag == HTML.Tag.B || tag == HTML.Tag.I || tag == HTML.Tag.U
                    || tag == HTML.Tag.STRIKE || tag == HTML.Tag.S) {
                // The bottom default style is never popped, so a stray end tag cannot empty the
                // stack that handleText peeks.
                if (styleStack.size() > 1) {
                    styleStack.pop();
                }
                if ((tag == HTML.Tag.SPAN || tag == HTML.Tag.FONT) && !spanXrefStack.isEmpty()) {
                    currentSpanXref = spanXrefStack.pop();
                }
            } else if (tag == HTML.Tag.TD || tag == HTML.Tag.TH) {
                if (!cellStack.isEmpty()) {
                    // Text not closed by a paragraph end tag is flushed while the cell's list is
                    // still on top of destStack. Popping first would send that text to the
                    // enclosing list.
                    if (current.length() > 0) {
                        finishParagraph();
                    }
                    TableCell cell = cellStack.pop();
                    destStack.pop();
                    /* A cell always holds at least one paragraph. */
                    if (cell.paragraphs.isEmpty()) {
                        cell.paragraphs.add(new Paragraph());
                    }
                    // A cell with no open row is dropped.
                    if (!rowStack.isEmpty()) {
                        rowStack.peek().cells.add(cell);
                    }
                }
            } else if (tag == HTML.Tag.TR) {
                if (!rowStack.isEmpty()) {
                    TableRow row = rowStack.pop();
                    if (!tableStack.isEmpty()) {
                        tableStack.peek().rows.add(row);
                    }
                }
            } else if (tag == HTML.Tag.TABLE) {
                if (!tableStack.isEmpty()) {
                    TableData table = tableStack.pop();
                    /* Without explicit column widths, every column of the
                     * first row gets one inch (DPI pixels). */
                    if (table.columnWidths.isEmpty() && !table.rows.isEmpty()) {
                        int colCount = table.rows.get(0).cells.size();
                        for (int c = 0; c < colCount; c++) {
                            table.columnWidths.add(DPI);
                        }
                    }
                    Paragraph tablePara = new Paragraph(table);
                    /* Restore the preserved id. */
                    Long restoredId = tableParaIdStack.isEmpty() ? null : tableParaIdStack.pop();
                    if (restoredId != null) {
                        tablePara.id = restoredId;
                    }
                    // A nested table becomes a paragraph of the enclosing cell, because the cell's
                    // list is on top of destStack.
                    destStack.peek().add(tablePara);
                }
            }
        }

        @Override
        public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet attrs, int pos) {
            if (tag == HTML.Tag.BR) {
                // The text after a br starts a new Paragraph with default alignment and heading
                // level.
                finishParagraph();
            } else if (tag == HTML.Tag.IMG) {
                Object src = attrs.getAttribute(HTML.Attribute.SRC);
                if (src != null && src.toString().startsWith("data:") && src.toString().contains("base64,")) {
                    try {
                        String data = src.toString();
                        // Everything after the first "base64," is decoded. Bad Base64 throws
                        // IllegalArgumentException and is caught below; an unknown image format
                        // makes ImageIO.read return null.
                        String base64 = data.substring(data.indexOf("base64,") + "base64,".length());
                        byte[] bytes = Base64.getDecoder().decode(base64);
                        BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
                        if (img != null) {
                            // A later image in the same paragraph replaces an earlier one.
                            current.image = img;
                            // Without width or height attributes, the image's own pixel size is
                            // used.
                            current.imageDisplayWidth = parseIntAttr(attrs, HTML.Attribute.WIDTH, img.getWidth());
                            current.imageDisplayHeight = parseIntAttr(attrs, HTML.Attribute.HEIGHT, img.getHeight());
                        }
                    } catch (IOException | IllegalArgumentException ignore) {
                        // Unreadable image data is ignored.
                    }
                }
            }
        }

        @Override
        public void handleText(char[] data, int pos) {
            int insertPos = current.length();
            String text = new String(data);
            // Text always goes at the end of the paragraph in progress. The loop below assumes
            // insert adds exactly text.length() chars starting at insertPos.
            current.insert(insertPos, text, styleStack.peek());
            /* Inside a cross-reference span, every inserted char gets the target id. */
            if (currentSpanXref != null) {
                for (int k = 0; k < text.length(); k++) {
                    current.chars.get(insertPos + k).crossRefTargetId = currentSpanXref;
                }
            }
        }

        private Long parseLongAttr(MutableAttributeSet attrs, String name) {
            Object v = attrs.getAttribute(name);
            if (v == null) return null;
            try { return Long.parseLong(v.toString()); } catch (NumberFormatException e) { return null; }
        }

        private int parseIntAttr(MutableAttributeSet attrs, Object key, int fallback) {
            Object v = attrs.getAttribute(key);
            if (v == null) return fallback;
            try { return Integer.parseInt(v.toString()); } catch (NumberFormatException e) { return fallback; }
        }

        private Paragraph.Alignment alignmentFromCss(String style) {
            if (style == null) return Paragraph.Alignment.LEFT;
            String s = style.toLowerCase();
            // The keyword is searched anywhere in the style, checked in the order center, right,
            // justify. For example, "text-align: right" gives RIGHT, and a style with none of the
            // keywords gives LEFT.
            if (s.contains("center")) return Paragraph.Alignment.CENTER;
            if (s.contains("right")) return Paragraph.Alignment.RIGHT;
            if (s.contains("justify")) return Paragraph.Alignment.JUSTIFY;
            return Paragraph.Alignment.LEFT;
        }

        private int headingLevelFromCss(String style) {
            if (style == null) return 0;
            // Any property ending in "-heading-level" matches. For example, "x-heading-level: 2"
            // gives 2. No match, or a number too large for int, gives 0.
            Matcher m = Pattern.compile("-heading-level:\\s*(\\d+)").matcher(style);
            if (m.find()) {
                try { return Integer.parseInt(m.group(1)); } catch (NumberFormatException ignore) {}
            }
            return 0;
        }

        /** Applies the inline CSS declarations on top of a base TextStyle. */
        private TextStyle styleFromCss(String css, TextStyle base) {
            if (css == null) {
                return base;
            }
            boolean bold = base.bold, italic = base.italic, underline = base.underline,
                    strike = base.strikethrough;
            Color color = base.color, highlight = base.highlight;
            String family = base.fontFamily;
            int size = base.fontSize;
            TextStyle.BaselineShift shift = base.baselineShift;
            for (String decl : css.split(";")) {
                int c = decl.indexOf(':');
                if (c < 0) {
                    continue;
                }
                String prop = decl.substring(0, c).trim().toLowerCase();
                String val = decl.substring(c + 1).trim().toLowerCase();
                switch (prop) {
                    case "font-weight":
                        // Declarations only turn flags on. "font-weight: normal" does not clear
                        // bold inherited from the base style.
                        if (val.contains("bold")) bold = true;
                        break;
                    case "font-style":
                        if (val.contains("italic")) italic = true;
                        break;
                    case "text-decoration":
                        if (val.contains("underline")) underline = true;
                        if (val.contains("line-through")) strike = true;
                        break;
                    case "color": {
                        Color nc = parseCssColor(val);
                        if (nc != null) color = nc;
                        break;
                    }
                    case "background-color": {
                        Color nc = parseCssColor(val);
                        if (nc != null) highlight = nc;
                        break;
                    }
                    case "font-family":
                        // Quotes are stripped and only the first family is kept, lowercased. For
                        // example, "'Times New Roman', serif" gives "times new roman".
                        family = val.replace("'", "").replace("\"", "").split(",")[0].trim();
                        break;
                    case "font-size":
                        try {
                            // Every non-digit is dropped and units are not converted. For example,
                            // "12pt" gives 12; a value with no digits leaves the size unchanged.
                            size = Integer.parseInt(val.replaceAll("[^0-9]", ""));
                        } catch (NumberFormatException ignore) {
                        }
                        break;
                    case "vertical-align":
                        // A value with neither keyword, such as "baseline", keeps the inherited
                        // shift.
                        if (val.contains("super")) shift = TextStyle.BaselineShift.SUPERSCRIPT;
                        else if (val.contains("sub")) shift = TextStyle.BaselineShift.SUBSCRIPT;
                        break;
                    default:
                        break;
                }
            }
            return TextStyle.of(bold, italic, underline, strike, shift, color, highlight, family, size);
        }

        private Color parseCssColor(String val) {
            try {
                if (val.startsWith("#")) {
                    String hex = val.substring(1);
                    if (hex.length() == 3) {
                        // The short form doubles each digit. For example, "#abc" becomes "aabbcc".
                        hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1)
                                + hex.charAt(2) + hex.charAt(2);
                    }
                    return new Color(Integer.parseInt(hex, 16));
                } else if (val.startsWith("rgb")) {
                    // Only digits and commas are kept, and extra parts are ignored. For example,
                    // "rgb(255, 0, 0)" gives red. A component outside 0..255 throws
                    // IllegalArgumentException, which is caught, and the method returns null.
                    String[] parts = val.replaceAll("[^0-9,]", "").split(",");
                    if (parts.length >= 3) {
                        return new Color(Integer.parseInt(parts[0].trim()),
                                Integer.parseInt(parts[1].trim()),
                                Integer.parseInt(parts[2].trim()));
                    }
                }
            } catch (RuntimeException ignore) {
            }
            return null;
        }
    }

    /**
     * Per-font glyph code registry. Glyphs of a font are kept in banks; when
     * the current bank is full, a new bank is opened and codes restart at 1.
     * Glyphs are keyed by a shape key plus their Unicode text, so identical
     * glyphs share one entry.
     */
    private static final class GlyphRegistry {

        /** Maps a font's (family, style) key ({@link #fontKeyFor}) to its banks, in
         * creation order; the last bank is the current one. */
        final Map<String, List<GlyphBank>> banksByFontKey = new LinkedHashMap<>();
        boolean finalized = false;

        /** Alias names by bank key. */
        final Map<String, String> aliasByBankKey = new LinkedHashMap<>();

        /** The glyph-registry key for a font: family + style, deliberately
         * <em>not</em> the size, so glyphs are shared across sizes. */
        static String fontKeyFor(Font f) {
            // Family names use Locale.ROOT so the key does not depend on the default locale. For
            // example, Serif bold at 12 and at 24 points both give "Serif#1".
            return f.getFamily(Locale.ROOT) + "#" + f.getStyle();
        }

        static String glyphKey(String shapeKey, String unicodeText) {
            return shapeKey + "#" + unicodeText;
        }

        /** Returns true if the glyph has already been registered for the font key. */
        boolean hasGlyph(String fontKey, String shapeKey, String unicodeText) {
            List<GlyphBank> banks = banksByFontKey.get(fontKey);
            if (banks == null) {
                return false;
            }
            String key = glyphKey(shapeKey, unicodeText);
            for (GlyphBank b : banks) {
                if (b.codeByGlyphId.containsKey(key)) {
                    return true;
                }
            }
            return false;
        }

        /** Adds a new glyph to the current (non-full) bank, opening a new bank on
         * overflow (codes restart at 1). */
        void registerGlyph(String fontKey, String shapeKey, List<int[]> contours,
                                   double advance, double bx0, double by0, double bx1, double by1, String unicodeText) {
            List<GlyphBank> banks = banksByFontKey.computeIfAbsent(fontKey, k -> new ArrayList<>());
            // Only the last bank takes new glyphs. Once a bank is full it is never reopened, so
            // bank indexes and codes already handed out stay valid.
            GlyphBank bank = (!banks.isEmpty() && !banks.get(banks.size() - 1).isFull())
                    ? banks.get(banks.size() - 1) : null;
            if (bank == null) {
                bank = new GlyphBank();
                banks.add(bank);
            }
            // The code is computed before the add, so it is the glyph's 1-based position in the
            // bank. For example, the first glyph in a bank gets code 1 and the 65534th gets 65534.
            // noteOccurrenceAdvance relies on this when it reads glyphs.get(code - 1).
            int code = bank.glyphs.size() + 1;
            bank.glyphs.add(new GlyphEntry(contours, advance, bx0, by0, bx1, by1, unicodeText));
            // There is no duplicate check here, so callers test hasGlyph first. A repeated key
            // adds a second entry; within one bank it also repoints the key to the new code, while
            // lookups across banks return the first bank that holds the key.
            bank.codeByGlyphId.put(glyphKey(shapeKey, unicodeText), code);
        }

        /** Records an occurrence advance for an already-registered glyph,
         * keeping the glyph's advance at the maximum seen across its
         * occurrences. No-op for unregistered glyphs. */
        void noteOccurrenceAdvance(String fontKey, String shapeKey, String unicodeText, double advance) {
            List<GlyphBank> banks = banksByFontKey.get(fontKey);
            if (banks == null) {
                return;
            }
            String key = glyphKey(shapeKey, unicodeText);
            for (GlyphBank b : banks) {
                Integer code = b.codeByGlyphId.get(key);
                if (code != null) {
                    // The stored code is 1-based, hence the minus one.
                    GlyphEntry entry = b.glyphs.get(code - 1);
                    if (advance > entry.advance) {
                        entry.advance = advance;
                    }
                    // Stops at the first bank holding the key, so only that entry's advance is
                    // raised.
                    return;
                }
            }
        }

        /** Returns the (bank, code) of a shape-keyed glyph already registered for `fontKey`,
         * or both zero if not found. Searches all banks; code is the per-bank 1-based index. */
        int[] lookupCode(String fontKey, String shapeKey, String unicodeText) {
            List<GlyphBank> banks = banksByFontKey.get(fontKey);
            if (banks != null) {
                String key = glyphKey(shapeKey, unicodeText);
                for (int bi = 0; bi < banks.size(); bi++) {
                    Integer code = banks.get(bi).codeByGlyphId.get(key);
                    if (code != null) {
                        return new int[] {bi, code};
                    }
                }
            }
            // Not found is two zeros, but bank index 0 is a real bank. Callers must test the code
            // (element 1), which is never 0 for a registered glyph, since codes start at 1.
            return new int[2];
        }
    }

    private static final class GlyphEntry {

        final List<int[]> contours;
        /** Mutable: raised to the max advance across the glyph's occurrences
         * (see noteOccurrenceAdvance). */
        double advance;
        final double bx0, by0, bx1, by1;
        /** Original Unicode text of the glyph. */
        final String unicodeText;

        GlyphEntry(List<int[]> contours, double advance, double bx0, double by0, double bx1, double by1, String unicodeText) {
            this.contours = contours;
            this.advance = advance;
            this.bx0 = bx0;
            this.by0 = by0;
            this.bx1 = bx1;
            this.by1 = by1;
            this.unicodeText = unicodeText;
        }

    }

    private static final class GlyphBank {

        final List<GlyphEntry> glyphs = new ArrayList<>();
        /**
         * Maps a glyph key (see GlyphRegistry.glyphKey) to its 1-based code
         * within this bank.
         */
        final Map<String, Integer> codeByGlyphId = new LinkedHashMap<>();

        /** Returns true if no more glyphs fit into this bank (65534 glyphs). */
        boolean isFull() {
            // Caps codes in a bank at 1..65534; glyph 65535 opens a new bank and starts at 1
            // again.
            return glyphs.size() >= 65534;
        }

    }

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

}
