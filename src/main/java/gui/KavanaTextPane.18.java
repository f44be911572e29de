package gui;
import java.awt.Color;
import java.awt.Toolkit;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.print.Printable;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import javax.swing.JPanel;
import javax.swing.Scrollable;

public class KavanaTextPane extends JPanel
        implements KeyListener, InputMethodListener, MouseListener, MouseMotionListener, MouseWheelListener, Printable, Scrollable {

    /**
     * Read once when the class loads. Toolkit.getScreenResolution throws HeadlessException in a
     * headless environment, which makes class initialisation fail.
     */
    public static final int DPI = Toolkit.getDefaultToolkit().getScreenResolution();
    private double pageWidthMm = 210.0;
    private double pageHeightMm = 297.0;
    /**
     * The padding fields hold device pixels, so the page margins in inches depend on the screen
     * DPI at load time.
     */
    private int PADDING_TOP = (int) (0.9645669291338583 * KavanaTextPane.DPI);
    private int PADDING_BOTTOM = (int) (1.0 * KavanaTextPane.DPI);
    private int PADDING_LEFT = (int) (1.0 * KavanaTextPane.DPI);
    private int PADDING_RIGHT = (int) (1.0 * KavanaTextPane.DPI);
    private String headerText = "";
    private String footerText = "";
    private String pageNumberPrefix = "";
    private TextStyle headerStyle = TextStyle.of(true, false, false, false, TextStyle.BaselineShift.NORMAL,
            Color.DARK_GRAY, null, "Serif", 14);
    private TextStyle footerStyle = TextStyle.of(true, false, false, false, TextStyle.BaselineShift.NORMAL,
            new Color(165, 165, 165), null, "Serif", 14);
    private Paragraph.Alignment headerAlignment = Paragraph.Alignment.LEFT;
    private Paragraph.Alignment footerAlignment = Paragraph.Alignment.RIGHT;
    private Color pageNumberColor = new Color(165, 165, 165);
    private PageNumberPosition pageNumberPosition = PageNumberPosition.FOOTER_RIGHT;
    RichDocument document = new RichDocument();
    private final List<CanvasExtension> extensions = new ArrayList<>();
    private boolean showParagraphNumbers = false;


    // ── Headers / Footers ─────────────────────────────────────────────────────

    /**
     * Page number scripts. Each entry carries the Unicode code point for digit 0
     * so that digits 0-9 can be derived by adding 0-9 to the code point (all
     * listed scripts use contiguous digit blocks in Unicode).
     */
    public enum PageNumberScript {
        WESTERN_ARABIC        ('0'),  // 0x0030
        KANNADA               (0x0CE6),
        DEVANAGARI            (0x0966), // also Marathi/Hindi
        BENGALI               (0x09E6),
        TELUGU                (0x0C66),
        ARABIC_INDIC          (0x0660), // ٠-٩ Eastern Arabic-Indic digits
        EXTENDED_ARABIC_INDIC (0x06F0), // ۰-۹ Extended / Persian digits
        GUJARATI              (0x0AE6),
        GURMUKHI              (0x0A66),
        ODIA                  (0x0B66),
        TAMIL                 (0x0BE6),
        MALAYALAM             (0x0D66),
        THAI                  (0x0E50);

        final int zeroCodePoint;
        PageNumberScript(int zeroCodePoint) { this.zeroCodePoint = zeroCodePoint; }
    }

    public enum PageNumberPosition {
        /** Rendered after the footer text. */
        FOOTER_RIGHT,
        /** Rendered after the header text. */
        HEADER_RIGHT
    }

    /**
     * Builds a complete {@code styles.xml} document for ODT export.
     * Includes the page layout, the master page (Standard) with header/footer,
     * and the text styles HeaderText / FooterText / PageNumberText.
     */
    private String buildOdtStylesXml() {
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xml.append("<office:document-styles xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\"\n");
        xml.append(" xmlns:style=\"urn:oasis:names:tc:opendocument:xmlns:style:1.0\"\n");
        xml.append(" xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\"\n");
        xml.append(" xmlns:fo=\"urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0\"\n");
        xml.append(" xmlns:svg=\"urn:oasis:names:tc:opendocument:xmlns:svg-compatible:1.0\"\n");
        xml.append(" xmlns:draw=\"urn:oasis:names:tc:opendocument:xmlns:drawing:1.0\"\n");
        xml.append(" office:version=\"1.2\">\n");

        // office:styles — named document styles + extension style fragments
        StringBuilder commonStyles = new StringBuilder();
        // Extensions that return null add nothing. Fragments are concatenated in registration
        // order.
        for (CanvasExtension ext : extensions) {
            String frag = ext.odtCommonStyles();
            if (frag != null) commonStyles.append(frag);
        }
        xml.append("<office:styles><style:style style:name=\"Standard\" style:family=\"paragraph\" style:class=\"text\"/>")
           .append(commonStyles).append("</office:styles>\n");

        // Collect floating shapes for header/footer from extensions
        StringBuilder hfShapeStyles = new StringBuilder();
        StringBuilder headerShapes = new StringBuilder();
        StringBuilder footerShapes = new StringBuilder();
        for (CanvasExtension ext : extensions) {
            // Header and footer calls share one style buffer, so shape styles from both sides are
            // written once, into automatic-styles, ahead of the master page that uses them.
            String h = ext.odtHeaderFooterShapes(false, hfShapeStyles);
            if (h != null) headerShapes.append(h);
            String f = ext.odtHeaderFooterShapes(true, hfShapeStyles);
            if (f != null) footerShapes.append(f);
        }

        xml.append("<office:automatic-styles>\n");
        xml.append(hfShapeStyles);
        appendOdtStandaloneTextStyleXml(xml, "HeaderText", headerStyle);
        appendOdtStandaloneTextStyleXml(xml, "FooterText", footerStyle);
        // Page-number style: same font/size as footer but custom color
        TextStyle pageNumberTextStyle = TextStyle.of(
                footerStyle.bold, footerStyle.italic, footerStyle.underline, footerStyle.strikethrough,
                TextStyle.BaselineShift.NORMAL, pageNumberColor, footerStyle.highlight,
                footerStyle.fontFamily, footerStyle.fontSize);
        appendOdtStandaloneTextStyleXml(xml, "PageNumberText", pageNumberTextStyle);
        xml.append("<style:style style:name=\"HeaderPara\" style:family=\"paragraph\"><style:paragraph-properties fo:text-align=\"")
                .append(odtAlignValue(headerAlignment)).append("\"/></style:style>\n");
        xml.append("<style:style style:name=\"FooterPara\" style:family=\"paragraph\"><style:paragraph-properties fo:text-align=\"")
                .append(odtAlignValue(footerAlignment)).append("\"/></style:style>\n");

        // Page layout
        xml.append("<style:page-layout style:name=\"PM1\">")
           .append("<style:page-layout-properties")
           .append(" fo:page-width=\"").append(String.format(Locale.ROOT, "%.2fmm", pageWidthMm)).append("\"")
           .append(" fo:page-height=\"").append(String.format(Locale.ROOT, "%.2fmm", pageHeightMm)).append("\"")
           .append(" fo:margin-left=\"").append(String.format(Locale.ROOT, "%.2fin", (double) PADDING_LEFT / DPI)).append("\"")
           .append(" fo:margin-right=\"").append(String.format(Locale.ROOT, "%.2fin", (double) PADDING_RIGHT / DPI)).append("\"")
           .append(" fo:margin-top=\"").append(String.format(Locale.ROOT, "%.2fin", (double) PADDING_TOP / DPI)).append("\"")
           .append(" fo:margin-bottom=\"").append(String.format(Locale.ROOT, "%.2fin", (double) PADDING_BOTTOM / DPI)).append("\"")
           .append("/>")
           .append("<style:header-style/><style:footer-style/>")
           .append("</style:page-layout>\n");
        xml.append("</office:automatic-styles>\n");

        // Master pages
        xml.append("<office:master-styles>\n");
        xml.append("<style:master-page style:name=\"Standard\"")
           .append(" style:page-layout-name=\"PM1\">\n");

        // Any position other than HEADER_RIGHT puts the page number in the footer.
        boolean numberInHeader = (pageNumberPosition == PageNumberPosition.HEADER_RIGHT);
        String numFormat = odtPageNumberFormat();

        xml.append("<style:header><text:p text:style-name=\"HeaderPara\"><text:span text:style-name=\"HeaderText\">");
        if (numberInHeader) {
            // Two spaces are inserted only if both the text and the prefix are present and neither
            // already supplies a space. For example, "Report" and "Page " become "Report  Page ",
            // while "Report " and "Page " stay as they are.
            boolean headerNeedsGap = !headerText.isEmpty()
                    && !headerText.endsWith(" ")
                    && !pageNumberPrefix.startsWith(" ");
            appendOdtText(xml, headerText + (headerNeedsGap ? "  " : "") + pageNumberPrefix);
            xml.append("</text:span>")
               .append("<text:span text:style-name=\"PageNumberText\">")
               .append("<text:page-number text:num-format=\"").append(numFormat).append("\">1</text:page-number>")
               .append("</text:span>");
        } else {
            appendOdtText(xml, headerText);
            xml.append("</text:span>");
        }
        xml.append(headerShapes)
           .append("</text:p></style:header>\n");

        xml.append("<style:footer><text:p text:style-name=\"FooterPara\"><text:span text:style-name=\"FooterText\">");
        if (numberInHeader) {
            appendOdtText(xml, footerText);
            xml.append("</text:span>");
        } else {
            boolean needsGap = !footerText.isEmpty()
                    && !footerText.endsWith(" ")
                    && !pageNumberPrefix.startsWith(" ");
            appendOdtText(xml, footerText + (needsGap ? "  " : "") + pageNumberPrefix);
            xml.append("</text:span>")
               .append("<text:span text:style-name=\"PageNumberText\">")
               .append("<text:page-number text:num-format=\"").append(numFormat).append("\">1</text:page-number>")
               .append("</text:span>");
        }
        xml.append(footerShapes)
           .append("</text:p></style:footer>\n");

        xml.append("</style:master-page>\n");
        xml.append("</office:master-styles>\n");
        xml.append("</office:document-styles>\n");
        return xml.toString();
    }

    private String odtAlignValue(Paragraph.Alignment alignment) {
        return switch (alignment) {
            case CENTER -> "center";
            // ODF start/end follow the writing direction, so RIGHT maps to "end". Every alignment
            // other than CENTER and RIGHT is written as "start".
            case RIGHT -> "end";
            default -> "start";
        };
    }

    /**
     * Unlike appendOdtTextStyle, this writes no baseline shift and no highlight. Those properties
     * of the given style have no effect on header, footer or page-number text.
     */
    private void appendOdtStandaloneTextStyleXml(StringBuilder xml, String styleName, TextStyle style) {
        xml.append("<style:style style:name=\"").append(styleName)
           .append("\" style:family=\"text\"><style:text-properties");
        if (style.bold) xml.append(" fo:font-weight=\"bold\"");
        if (style.italic) xml.append(" fo:font-style=\"italic\"");
        if (style.underline) xml.append(" style:text-underline-style=\"solid\" style:text-underline-width=\"auto\" style:text-underline-color=\"font-color\"");
        if (style.strikethrough) xml.append(" style:text-line-through-style=\"solid\"");
        // The mask drops the alpha byte and %06x keeps leading zeros. Color(165,165,165) becomes
        // "#a5a5a5".
        xml.append(" fo:color=\"#").append(String.format("%06x", style.color.getRGB() & 0xFFFFFF)).append('"');
        // The name is escaped, and then any double quotes are escaped as well, because the
        // attribute value itself is delimited by double quotes.
        xml.append(" style:font-name=\"")
           .append(escapeXml(style.fontFamily).replace("\"", "&quot;")).append('"');
        xml.append(" fo:font-size=\"").append(style.fontSize).append("pt\"");
        xml.append("/></style:style>\n");
    }

    /** TextStyle (rich text inside paragraphs) → ODT automatic style descriptor. */
    private void appendOdtTextStyle(StringBuilder autoStyles, String textStyleName, TextStyle style) {
        autoStyles.append("<style:style style:name=\"").append(textStyleName)
                  .append("\" style:family=\"text\"><style:text-properties");
        if (style.bold)          autoStyles.append(" fo:font-weight=\"bold\"");
        if (style.italic)        autoStyles.append(" fo:font-style=\"italic\"");
        if (style.underline)     autoStyles.append(" style:text-underline-style=\"solid\" style:text-underline-width=\"auto\" style:text-underline-color=\"font-color\"");
        if (style.strikethrough) autoStyles.append(" style:text-line-through-style=\"solid\"");
        if (style.baselineShift == TextStyle.BaselineShift.SUPERSCRIPT)
            autoStyles.append(" style:text-position=\"super 58%\"");
        else if (style.baselineShift == TextStyle.BaselineShift.SUBSCRIPT)
            autoStyles.append(" style:text-position=\"sub 58%\"");
        autoStyles.append(" fo:color=\"#").append(String.format("%06x", style.color.getRGB() & 0xFFFFFF)).append('"');
        if (style.highlight != null)
            autoStyles.append(" fo:background-color=\"#").append(String.format("%06x", style.highlight.getRGB() & 0xFFFFFF)).append('"');
        autoStyles.append(" style:font-name=\"")
                  .append(escapeXml(style.fontFamily).replace("\"", "&quot;")).append('"');
        autoStyles.append(" fo:font-size=\"").append(style.fontSize).append("pt\"");
        autoStyles.append("/></style:style>\n");
    }

    // ── Caption system ────────────────────────────────────────────────────────

    /**
     * When true, ODT export replaces any rendered digit (any Unicode script)
     * with its Western Arabic counterpart. Default true.
     */
    private boolean odtExportWesternDigits = true;

    public boolean isOdtExportWesternDigits() { return odtExportWesternDigits; }
    public void setOdtExportWesternDigits(boolean on) { this.odtExportWesternDigits = on; }

    /**
     * Replaces every Unicode decimal-digit character that is NOT already Western
     * Arabic (U+0030) with the equivalent {@code '0'..'9'}. Western Arabic digits
     * are passed through unchanged. {@link Character#digit(char, int)} handles every
     * Unicode script that has a {@code Nd} digit block.
     */
    private static String toWesternDigits(String s) {
        StringBuilder out = null;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // The test skips all ASCII characters, so Western digits pass straight through. The
            // builder is made only at the first non-ASCII digit, and it copies the prefix before
            // it. Input without such digits returns the same String instance. Characters are
            // checked one UTF-16 unit at a time, so a digit outside the Basic Multilingual Plane
            // arrives as surrogates and is copied unchanged.
            if (c > 0x7F && Character.getType(c) == Character.DECIMAL_DIGIT_NUMBER) {
                if (out == null) out = new StringBuilder(s.length()).append(s, 0, i);
                // Character.digit gives the digit's value 0-9 in its own script, so adding it to
                // '0' maps, for example, U+0663 (Arabic-Indic three) to '3'.
                out.append((char) ('0' + Character.digit(c, 10)));
            } else if (out != null) {
                out.append(c);
            }
        }
        return (out != null) ? out.toString() : s;
    }

    /**
     * Per-paragraph numbering labels for the OpenDocument body: heading numbers
     * when {@link #showParagraphNumbers} is on ({@link #formatHeadingNumber}) and
     * caption labels ({@link #formatCaptionNumber}), always in Western Arabic digits.
     */
    private IdentityHashMap<Paragraph, String> buildOdtAutoLabels() {
        // Keys are compared by identity, so two equal Paragraph objects at different positions
        // keep separate labels.
        IdentityHashMap<Paragraph, String> labels = new IdentityHashMap<>();
        int[] heading = new int[6];
        int[] caption = new int[2];
        for (int i = 0; i < document.getParagraphCount(); i++) {
            Paragraph p = document.getParagraph(i);
            int level = p.headingLevel;
            // Levels above 5 share the level-5 counter. Index 0 of the array is never used, so
            // valid levels are 1..5.
            if (level > 5) level = 5;
            // Level 0 or below means "not a heading" and gets no number. Images and tables with a
            // heading level are skipped and do not advance the counters.
            if (showParagraphNumbers && level > 0 && !p.isImage() && !p.isTable()) {
                heading[level]++;
                // Missing parent levels are filled with 1 so there are no zero segments. A first
                // heading at level 3 leaves counters 1,1,1 for levels 1-3. Any deeper levels
                // restart at zero after a shallower heading.
                for (int k = 1; k < level; k++) if (heading[k] == 0) heading[k] = 1;
                for (int k = level + 1; k <= 5; k++) heading[k] = 0;
                labels.put(p, formatHeadingNumber(heading, level, PageNumberScript.WESTERN_ARABIC) + " ");
            }
            // A caption paragraph that also got a heading number has that label replaced, because
            // the map holds one label per paragraph.
            if (p.isCaption()) {
                accumulateCaptionCounter(caption, p);
                // Table captions read index 1 of the counter pair, and every other caption kind
                // reads index 0.
                int n = p.captionKind == Paragraph.CaptionKind.TABLE ? caption[1] : caption[0];
                labels.put(p, captionLabelWord(p.captionKind)
                        + " " + formatCaptionNumber(n, PageNumberScript.WESTERN_ARABIC) + ": ");
            }
        }
        return labels;
    }

}
