package gui;
import java.awt.Color;
import java.awt.Toolkit;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.print.Printable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import javax.swing.JPanel;
import javax.swing.Scrollable;

public class KavanaTextPane extends JPanel implements
    KeyListener,
    InputMethodListener, MouseListener, MouseMotionListener, MouseWheelListener, Printable, Scrollable {
    /**
 * Resolution της οθόνης. Χρησιμοποιείται για μετατροπές inch↔pixel.
 */
public static final int DPI = Toolkit.getDefaultToolkit().getScreenResolution(); // pixels/inch

    /**
 * Στυλ κεφαλίδας εγγράφου.
 */
private TextStyle headerStyle = TextStyle.of(true,false,false,false, TextStyle.BaselineShift.NORMAL, Color.DARK_GRAY, null, "Serif", 14);
    /**
 * Στυλ υποσέλιδου εγγράφου. "Αμυδρό" γκρι χρώμα.
 */
private TextStyle footerStyle = TextStyle.of(true,false,false,false, TextStyle.BaselineShift.NORMAL, new Color(165,165,165), null, "Serif", 14);

    /**
 * Το ίδιο το μοντέλο εγγράφου.
 */
RichDocument document = new RichDocument();
    /**
 * Σύνολο σελίδων.
 */
private int totalPages = 1;

    /**
 * Το στυλ για τους επόμενους χαρακτήρες που πληκτρολογεί ο χρήστης.
 */
TextStyle currentTypingStyle = TextStyle.defaultStyle();

    /**
 * Ένα στοιχείο πίνακα περιεχομένων (για δημιουργία PDF με TOC).
 *
 * @param label      ετικέτα που εμφανίζεται
 * @param level      βαθμίδα (0 = τίτλος, 1 = ενότητα, κ.ο.κ.)
 * @param offset     global offset χαρακτήρα όπου βρίσκεται η επικεφαλίδα στο έγγραφο
 */
public static final class TocEntry {
    public final String label;
    public final int level;     // 0 = Title, 1 = Section, 2 = Subsection, ...
    public final int offset;    // global char offset inside document where heading starts
    public final boolean pageBreakBefore;
    public final boolean showPageNumber;

    /**
     * Defaults: no page break before the entry, and its page number is shown.
     */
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
 * Ένας χαρακτήρας με το δικό του στυλ.
 */
static final class StyledChar {
    char ch;
    TextStyle style;
    /** If non-null, this char is the visible anchor of a cross-reference (i.e., "See Figure 3"). */
    Long crossRefTargetId;
    /** If non-null, this char is attached to an anchored comment thread. */
    Long commentId;

    StyledChar(char ch, TextStyle style) { this.ch = ch; this.style = style; }

}

// ---------------------------------------------------------------------------
// PDF image embedding
// ---------------------------------------------------------------------------

/**
 * Re-encodes {@code img} as JPEG and returns the bytes ready to embed as
 * a PDF DCTDecode stream. Returns {@code null} if the image cannot be read.
 */
private byte[] encodeImageAsJpeg(java.awt.Image img) {
    try {
        int w = img.getWidth(null), h = img.getHeight(null);
        // Width or height is -1 when the image is not yet loaded; such images are left out.
        if (w <= 0 || h <= 0) return null;
        java.awt.image.BufferedImage rgb = new java.awt.image.BufferedImage(
            w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = rgb.createGraphics();
        // The buffer has no alpha, so it is filled white first; transparent pixels then come out
        // white rather than the buffer's initial black.
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.drawImage(img, 0, 0, null);
        g.dispose();
        java.util.Iterator<javax.imageio.ImageWriter> writers =
            javax.imageio.ImageIO.getImageWritersByFormatName("jpg");
        if (!writers.hasNext()) return null;
        javax.imageio.ImageWriter writer = writers.next();
        try {
            javax.imageio.ImageWriteParam param = writer.getDefaultWriteParam();
            if (param.canWriteCompressed()) {
                param.setCompressionMode(javax.imageio.ImageWriteParam.MODE_EXPLICIT);
                // Quality is on a 0 to 1 scale; it is set only if the writer supports compression.
                param.setCompressionQuality(0.92f);
            }
            java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
            try (javax.imageio.stream.ImageOutputStream ios =
                    javax.imageio.ImageIO.createImageOutputStream(baos)) {
                writer.setOutput(ios);
                writer.write(null, new javax.imageio.IIOImage(rgb, null, null), param);
            }
            return baos.toByteArray();
        } finally {
            // The writer is released whether or not the write succeeded.
            writer.dispose();
        }
    } catch (Exception ex) {
        // Any failure, runtime ones included, is reported as null.
        return null;
    }
}

/**
 * Allocates object numbers for all PDF images and fills {@code aliasOut}.
 */
private Map<java.awt.Image, Integer> allocatePdfImageObjects(
        Map<java.awt.Image, byte[]> images, Map<java.awt.Image, String> aliasOut, int[] nextObjHolder) {
    // Keyed by object identity, so two distinct Image objects with equal content get separate PDF
    // objects. Numbers and aliases Im1, Im2, ... follow the iteration order of the images map.
    Map<java.awt.Image, Integer> objNums = new java.util.IdentityHashMap<>();
    int i = 1;
    for (java.awt.Image img : images.keySet()) {
        // Advances the shared counter so the caller continues numbering after the images.
        objNums.put(img, nextObjHolder[0]++);
        aliasOut.put(img, "Im" + (i++));
    }
    return objNums;
}

/**
 * Writes all PDF image XObject objects into the stream output.
 */
private void writePdfImageObjects(java.io.ByteArrayOutputStream out, int[] objOffsets,
        Map<java.awt.Image, byte[]> images, Map<java.awt.Image, Integer> imageObjNum) throws java.io.IOException {
    for (Map.Entry<java.awt.Image, byte[]> e : images.entrySet()) {
        java.awt.Image img = e.getKey();
        byte[] jpeg = e.getValue();
        // The XObject size comes from the Image itself and must equal the size of the JPEG
        // produced for it.
        int w = img.getWidth(null), h = img.getHeight(null);
        int objNum = imageObjNum.get(img);
        // The offset is taken before writing so the xref points at the start of the object header.
        objOffsets[objNum] = out.size();
        writeStreamObj(out, objNum,
            "/Type /XObject /Subtype /Image /Width " + w + " /Height " + h
            + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode", jpeg);
    }
}

/**
 * Builds the page resource {@code /XObject} dictionary fragment.
 */
private String buildPdfImageResourceDict(Map<java.awt.Image, String> imageAlias, Map<java.awt.Image, Integer> imageObjNum) {
    StringBuilder sb = new StringBuilder("<< ");
    for (Map.Entry<java.awt.Image, String> e : imageAlias.entrySet())
        sb.append("/").append(e.getValue()).append(" ").append(imageObjNum.get(e.getKey())).append(" 0 R ");
    sb.append(">>");
    return sb.toString();
}


// ---------------------------------------------------------------------------
// PDF export
// ---------------------------------------------------------------------------

/**
 * Writes this pane's document as a PDF file, one PDF page per laid-out page,
 * with embedded images and comment annotations.
 */
private void writeSimplePdf(File file) throws IOException {
    // Converts screen pixels to PDF points (72 per inch); at 96 DPI the scale is 0.75, so an 816
    // px page is 612 pt wide.
    final double scale = 72.0 / DPI;
    LinkedHashSet<String> usedFonts = new LinkedHashSet<>();
    for (int p = 0; p < document.getParagraphCount(); p++)
        for (StyledChar sc : document.getParagraph(p).chars)
            usedFonts.add(pdfFontKey(sc.style));
    usedFonts.add(pdfFontKey(headerStyle));
    usedFonts.add(pdfFontKey(footerStyle));
    usedFonts.add(pdfFontKey(currentTypingStyle));
    usedFonts.add(pdfFontKey(TextStyle.defaultStyle()));
    // Font keys used by footnotes.
    usedFonts.addAll(footnoteRelatedPdfFontKeys());
    if (usedFonts.isEmpty()) usedFonts.add("Helvetica");
    List<String> fontKeys = new ArrayList<>(usedFonts);

    // Object 0 is reserved for the head of the xref free list, so numbering starts at 1. Every
    // number handed out from nextObj must get its offset recorded before the xref is written, or
    // its entry points at byte 0.
    int catalogObj = 1, pagesObj = 2, nextObj = 3;
    Map<String, Integer> fontObjNum = new LinkedHashMap<>();
    for (String key : fontKeys) fontObjNum.put(key, nextObj++);
    Map<String, String> fontAlias = new LinkedHashMap<>();
    {
        int i = 1;
        for (String key : fontKeys) fontAlias.put(key, "F" + (i++));
    }

    // At least one page is written, so /Kids and /Count are never empty.
    int pageCount = Math.max(1, totalPages);

    // Pass 1: build every page once to register glyphs and to collect comment
    // spots (first occurrence per comment id), so each annotation lands on the
    // page where the comment first appears.
    GlyphRegistry registry = new GlyphRegistry();
    Map<Long, Object[]> commentFirstSpot = new LinkedHashMap<>();
    for (int p = 0; p < pageCount; p++) {
        List<Object[]> pageSpots = new ArrayList<>();
        buildPdfPageContent(p, scale, fontAlias, registry, pageSpots);
        buildPdfHeaderFooterContent(p, scale, fontAlias, registry);
        for (Object[] spot : pageSpots)
            commentFirstSpot.putIfAbsent((Long) spot[0], new Object[]{p, spot[1], spot[2]});
    }

    // Pass 2: allocate the embedded font objects for the glyphs registered above
    // and hand their aliases to the shared GlyphRegistry.
    int[] nextObjHolder = new int[]{nextObj};
    EmbeddedFontLayout embeddedFonts = allocateEmbeddedFontObjects(registry, nextObjHolder);
    nextObj = nextObjHolder[0];
    registry.aliasByBankKey.putAll(embeddedFonts.alias);
    // Set only after the embedded font aliases are merged in; the second round of page building
    // below runs against the finalized registry.
    registry.finalized = true;

    // Allocate image objects after the fonts; this also fills imageAlias.
    Map<java.awt.Image, byte[]> pdfImages = collectPdfImages();
    Map<java.awt.Image, String> imageAlias = new java.util.IdentityHashMap<>();
    Map<java.awt.Image, Integer> imageObjNum = allocatePdfImageObjects(pdfImages, imageAlias, nextObjHolder);
    nextObj = nextObjHolder[0];

    int[] pageObjNums = new int[pageCount];
    int[] contentObjNums = new int[pageCount];
    for (int i = 0; i < pageCount; i++) { pageObjNums[i] = nextObj++; contentObjNums[i] = nextObj++; }

    // Allocate one annotation object per unique comment (first occurrence wins).
    List<Long> commentIdsOrder = new ArrayList<>(commentFirstSpot.keySet());
    int[] commentAnnotObjNums = new int[commentIdsOrder.size()];
    for (int i = 0; i < commentIdsOrder.size(); i++)
        commentAnnotObjNums[i] = nextObj++;

    // Group annotation indices by page, so each page references only its own.
    Map<Integer, List<Integer>> commentAnnotIdxByPage = new HashMap<>();
    for (int i = 0; i < commentIdsOrder.size(); i++) {
        // Index 0 of the stored spot is the page where the comment first appears.
        int pageIdx = (int) commentFirstSpot.get(commentIdsOrder.get(i))[0];
        commentAnnotIdxByPage.computeIfAbsent(pageIdx, k -> new ArrayList<>()).add(i);
    }

    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    out.write("%PDF-1.4\n".getBytes(StandardCharsets.ISO_8859_1));
    // The second line is a comment whose bytes are all above 127, so tools that sniff the first
    // bytes treat the file as binary rather than text.
    out.write(new byte[]{'%', (byte) 0xE2, (byte) 0xE3, (byte) 0xCF, (byte) 0xD3, '\n'});

    // Object numbers run from 1 to nextObj - 1; objOffsets is indexed by object number, so slot 0
    // stays unused.
    int totalObjs = nextObj - 1;
    int[] objOffsets = new int[totalObjs + 1];

    objOffsets[catalogObj] = out.size();
    writeObj(out, catalogObj, "<< /Type /Catalog /Pages " + pagesObj + " 0 R >>");

    StringBuilder kids = new StringBuilder();
    for (int pageNum : pageObjNums) kids.append(pageNum).append(" 0 R ");
    objOffsets[pagesObj] = out.size();
    writeObj(out, pagesObj, "<< /Type /Pages /Kids [ " + kids.toString().trim() + " ] /Count " + pageCount + " >>");

    for (Map.Entry<String, Integer> e : fontObjNum.entrySet()) {
        objOffsets[e.getValue()] = out.size();
        writeObj(out, e.getValue(), "<< /Type /Font /Subtype /Type1 /BaseFont /" + e.getKey() + " /Encoding /WinAnsiEncoding >>");
    }

    writeEmbeddedFontObjects(out, objOffsets, registry, embeddedFonts);
    writePdfImageObjects(out, objOffsets, pdfImages, imageObjNum);

    StringBuilder fontResource = new StringBuilder("<< ");
    for (String key : fontKeys)
        fontResource.append("/").append(fontAlias.get(key)).append(" ").append(fontObjNum.get(key)).append(" 0 R ");
    for (String bankKey : embeddedFonts.bankKeys)
        fontResource.append("/").append(embeddedFonts.alias.get(bankKey)).append(" ")
            .append(embeddedFonts.type0FontObjNum.get(bankKey)).append(" 0 R ");
    fontResource.append(">>");

    String imageResource = buildPdfImageResourceDict(imageAlias, imageObjNum);

    // Each page is built a second time, now with image aliases; its layout must match the first
    // pass so glyphs and comment spots agree with what was registered.
    for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
        String pageContent = buildPdfPageContent(pageIndex, scale, fontAlias, registry, imageAlias) + buildPdfHeaderFooterContent(pageIndex, scale, fontAlias, registry);
        // ISO-8859-1 writes one byte per char, so content strings must hold only chars 0 to 255;
        // anything else becomes '?'.
        byte[] contentBytes = pageContent.getBytes(StandardCharsets.ISO_8859_1);
        double pageWpt = pageWidthFor(pageIndex) * scale, pageHpt = pageHeightFor(pageIndex) * scale;

        // Comment annotations for this page only.
        String commentAnnots = "";
        List<Integer> idxOnThisPage = commentAnnotIdxByPage.get(pageIndex);
        // Pages without comments get no /Annots key at all.
        if (idxOnThisPage != null && !idxOnThisPage.isEmpty()) {
            StringBuilder annotsBuilder = new StringBuilder(" /Annots [ ");
            for (int idx : idxOnThisPage) annotsBuilder.append(commentAnnotObjNums[idx]).append(" 0 R ");
            annotsBuilder.append("]");
            commentAnnots = annotsBuilder.toString();
        }

        objOffsets[pageObjNums[pageIndex]] = out.size();
        // Every page lists all fonts and all images in its resources, whether or not it uses them.
        String pageDict = "<< /Type /Page /Parent " + pagesObj
            + " 0 R /MediaBox [0 0 " + fmt(pageWpt) + " " + fmt(pageHpt) + "]"
            + " /Resources << /Font " + fontResource + " /XObject " + imageResource + " >>"
            + " /Contents " + contentObjNums[pageIndex] + " 0 R" + commentAnnots + " >>";
        writeObj(out, pageObjNums[pageIndex], pageDict);
        objOffsets[contentObjNums[pageIndex]] = out.size();
        writeStreamObj(out, contentObjNums[pageIndex], contentBytes);
    }

    writePdfCommentAnnotObjects(out, objOffsets, commentIdsOrder, commentAnnotObjNums, commentFirstSpot);

    int xrefOffset = out.size();
    out.write(("xref\n0 " + (totalObjs + 1) + "\n").getBytes(StandardCharsets.ISO_8859_1));
    out.write("0000000000 65535 f \n".getBytes(StandardCharsets.ISO_8859_1));
    for (int i = 1; i <= totalObjs; i++) {
        // Each xref entry must be exactly 20 bytes: 10-digit offset, space, 5-digit generation,
        // 'n', space, newline. Locale.ROOT keeps the digits ASCII.
        String line = String.format(Locale.ROOT, "%010d 00000 n \n", objOffsets[i]);
        out.write(line.getBytes(StandardCharsets.ISO_8859_1));
    }
    out.write(("trailer\n<< /Size " + (totalObjs + 1) + " /Root " + catalogObj + " 0 R >>\nstartxref\n" + xrefOffset + "\n%%EOF").getBytes(StandardCharsets.ISO_8859_1));
    try (FileOutputStream fos = new FileOutputStream(file)) { out.writeTo(fos); }
}

/**
 * Emits one PDF {@code /Type /Annot /Subtype /Text} object per anchored comment,
 * placed at the comment's first anchor position.
 */
private void writePdfCommentAnnotObjects(java.io.ByteArrayOutputStream out,
                                         int[] objOffsets,
                                         List<Long> commentIdsOrder,
                                         int[] commentAnnotObjNums,
                                         Map<Long, Object[]> commentFirstSpot) throws IOException {
    // Each annotation is a 14 pt square whose lower-left corner is the comment's anchor.
    final double iconSizePt = 14;
    for (int i = 0; i < commentIdsOrder.size(); i++) {
        long commentId = commentIdsOrder.get(i);
        RichDocument.CommentThread thread = document.comments.get(commentId);
        if (thread == null) continue;
        Object[] spot = commentFirstSpot.get(commentId);
        double x = (Double) spot[1];
        double yBottom = (Double) spot[2];
        String author = thread.entries.isEmpty() ? "" : thread.entries.get(0).author;
        // A thread with no entries gets an empty author and the current time as creation date.
        long time = thread.entries.isEmpty() ? System.currentTimeMillis() : thread.entries.get(0).timestampMillis;
        String contents = flattenCommentThreadForPdfContents(thread);
        Color tint = commentTintColor(commentId);
        // /C is omitted when there is no tint; channels are scaled to 0..1, e.g. red 255 becomes
        // 1.
        String colorEntry = (tint == null) ? "" :
            " /C [" + fmt(tint.getRed() / 255.0) + " "
                    + fmt(tint.getGreen() / 255.0) + " "
                    + fmt(tint.getBlue() / 255.0) + "]";
        String annotDict = "<< /Type /Annot /Subtype /Text"
            + " /Rect [" + fmt(x) + " " + fmt(yBottom) + " "
                + fmt(x + iconSizePt) + " " + fmt(yBottom + iconSizePt) + "]"
            + " /Contents <" + pdfUtf16Literal(contents) + ">"
            + " /T <" + pdfUtf16Literal(author) + ">"
            + " /CreationDate " + pdfDateLiteral(time)
            + colorEntry
            + " /Name /Comment"
            + " /Open false"
            // Resolved comments map to "Accepted" under the Review state model.
            + (thread.resolved ? " /StateModel (Review) /State (Accepted)" : "")
            + " >>";
        objOffsets[commentAnnotObjNums[i]] = out.size();
        writeObj(out, commentAnnotObjNums[i], annotDict);
    }
}

/** Flattens a thread (top-level + replies) into the annotation's /Contents string. */
private String flattenCommentThreadForPdfContents(RichDocument.CommentThread thread) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < thread.entries.size(); i++) {
        // Entries are joined by newlines, each as "author: text".
        if (i > 0) sb.append('\n');
        RichDocument.CommentEntry entry = thread.entries.get(i);
        sb.append(entry.author).append(": ").append(entry.text);
    }
    return sb.toString();
}

/** PDF date literal in UTC: {@code (D:YYYYMMDDHHmmSSZ)}. */
private String pdfDateLiteral(long epochMillis) {
    // A new formatter per call, since SimpleDateFormat instances hold mutable state.
    java.text.SimpleDateFormat fmt = new java.text.SimpleDateFormat("yyyyMMddHHmmss");
    fmt.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
    return "(D:" + fmt.format(new java.util.Date(epochMillis)) + "Z)";
}

/** Like {@link #saveAsPdfWithToc(File, List, Collection)} with no pages before the TOC. */
public boolean saveAsPdfWithToc(File file, List<TocEntry> entries) {
    return saveAsPdfWithToc(file, entries, 0);
}

/** Like {@link #saveAsPdfWithToc(File, List, Collection)} with the first {@code frontMatterPages} pages before the TOC. */
public boolean saveAsPdfWithToc(File file, List<TocEntry> entries, int frontMatterPages) {
    return saveAsPdfWithToc(file, entries, leadingPages(frontMatterPages));
}

/**
 * Parses a comma-separated one-based page list such as {@code 1,2,6-8} into sorted, distinct
 * zero-based page indexes; pages beyond {@code pageCount} are skipped. Returns null when the text is invalid.
 */
public static List<Integer> parsePageList(String text, int pageCount) {
    TreeSet<Integer> pages = new TreeSet<>();
    // Blank or null text yields an empty list, unlike invalid text, which yields null.
    if (text == null || text.trim().isEmpty()) return new ArrayList<>();
    for (String part : text.split(",")) {
        part = part.trim();
        if (part.isEmpty()) continue;
        try {
            int dash = part.indexOf('-');
            int from;
            int to;
            // Requires dash > 0, so "-3" is parsed as the number -3 and then rejected by the range
            // check; "2-" fails parsing and returns null.
            if (dash > 0) {
                from = Integer.parseInt(part.substring(0, dash).trim());
                to = Integer.parseInt(part.substring(dash + 1).trim());
            } else {
                from = to = Integer.parseInt(part);
            }
            // Reversed ranges such as "5-3" and page 0 make the whole list invalid.
            if (from < 1 || to < from) return null;
            // Converts to zero-based and clips at pageCount: "1,2,6-8" with 7 pages gives [0, 1,
            // 5, 6].
            for (int p = from; p <= to && p <= pageCount; p++)
                pages.add(p - 1);
        } catch (NumberFormatException e) {
            return null;
        }
    }
    return new ArrayList<>(pages);
}

private List<Integer> leadingPages(int n) {
    List<Integer> pages = new ArrayList<>();
    // n is clamped to 0..max(1, totalPages); n = 5 with 3 pages gives [0, 1, 2], and a negative n
    // gives an empty list.
    for (int i = 0; i < Math.min(Math.max(0, n), Math.max(1, totalPages)); i++) pages.add(i);
    return pages;
}

/**
 * Γράφει το έγγραφο ως PDF με πίνακα περιεχομένων· οι σελίδες {@code pagesBeforeToc}
 * μπαίνουν πριν από τον πίνακα. Επιστρέφει false σε σφάλμα I/O.
 */
public boolean saveAsPdfWithToc(File file, List<TocEntry> entries, Collection<Integer> pagesBeforeToc) {
    // Busy is cleared in finally even on failure; only IOException becomes false, and other
    // exceptions propagate.
    setBusy(true);
    try {
      writeSimplePdfWithToc(file, entries, pagesBeforeToc);
    }
    catch (IOException e) { return false; } finally { setBusy(false); }
    return true;
}

}
