package gui;
import java.awt.Graphics;
import java.awt.Shape;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntUnaryOperator;
import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Destination;
import javax.swing.JPanel;
import javax.swing.Scrollable;

public class KavanaTextPane extends JPanel implements KeyListener, InputMethodListener, MouseListener, MouseMotionListener, MouseWheelListener, Printable, Scrollable {
    private double pageWidthMm = 210.0, pageHeightMm = 297.0;
    private String headerText = "";
    private String footerText = "";
    RichDocument document = new RichDocument();
    private int totalPages = 1;
    private static final int[] WINANSI_EXTRA_UNICODE;
    private static final int[] WINANSI_EXTRA_BYTE;
    private static final Map<Integer, Integer> WINANSI_EXTRA;

    public static final class TocEntry {
        public final String label;
        public final int level;
        public final int offset;  // offset in the document
        public final boolean pageBreakBefore;
        public final boolean showPageNumber;
        
        public TocEntry(String label, int level, int offset) {
            // Defaults: no page break before the entry, page number shown.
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

    /** Shifts the page index by a fixed offset before delegating. */
    private static final class OffsetPrintable implements Printable {
        private final Printable delegate;
        private final int pageOffset;

        OffsetPrintable(Printable delegate, int pageOffset) {
            this.delegate = delegate;
            this.pageOffset = pageOffset;
        }

        @Override
        public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
            return delegate.print(graphics, pageFormat, pageIndex - pageOffset);
        }
    }

    /** Maps the page index through a function before delegating. */
    private static final class IndexMapPrintable implements Printable {
        private final Printable delegate;
        private final IntUnaryOperator map;

        IndexMapPrintable(Printable delegate, IntUnaryOperator map) {
            this.delegate = delegate;
            this.map = map;
        }

        @Override
        public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
            return delegate.print(graphics, pageFormat, map.applyAsInt(pageIndex));
        }
    }

    private static final class GlyphEntry {
        final List<int[]> contours;
        double advance;
        final double bx0;
        final double by0;
        final double bx1;
        final double by1;
        final String unicodeText;

        GlyphEntry(List<int[]> contours, double advance, double bx0, double by0, double bx1, double by1,
                String unicodeText) {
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
        final Map<String, Integer> codeByGlyphId = new LinkedHashMap<>();

        boolean isFull() {
            // Codes are index plus one within <0000>..<FFFF>; capping at 65534 glyphs keeps the
            // highest code at 65534.
            return glyphs.size() >= 65534;
        }
    }
        
    public Book createBookWithToc(List<TocEntry> tocEntries, Collection<Integer> tocPageBreaksBefore) {
        Book book = new Book();
            
        // Portrait format
        PageFormat pf = new PageFormat();
        Paper paper = pf.getPaper();
        // Millimetres to points at 72 per inch: 210 x 297 mm gives about 595.3 x 841.9 pt.
        double w = pageWidthMm / 25.4 * 72, h = pageHeightMm / 25.4 * 72;
        paper.setSize(w, h);
        // The imageable area is the whole sheet, so no printer margin is reserved.
        paper.setImageableArea(0, 0, w, h);
        pf.setPaper(paper);
        
        // Toc printable + page count
        TocPrintable tocPrintable = new TocPrintable(tocEntries);
        int tocPages = tocPrintable.getTocPageCount();
        
        // pages that go before the TOC
        boolean[] tocPageBreak = frontPageFlags(tocPageBreaksBefore, Math.max(1, totalPages));

        // landscape format: same sheet with width and height swapped
        PageFormat pfLandscape = new PageFormat();
    	Paper paper2 = pfLandscape.getPaper();
    	paper2.setSize(h, w);
    	paper2.setImageableArea(0, 0, h, w);
    	pfLandscape.setPaper(paper2);
        
    	// compute slots of real pages
    	int realIndex = 0;
    	// Pages flagged here are printed ahead of the TOC.
    	for (boolean b : tocPageBreak) if (b) realIndex++; // pre TOC pages
    	final int frontCount = realIndex;
    	// pagePos gives the slot of each document page; slot inverts it to give the document page
    	// at each slot.
    	int[] pagePos = pageSlotsWithTocInserted(tocPageBreak, 0); // slot of each page
    	int[] slot = new int[pagePos.length]; for (int i = 0; i < pagePos.length; i++) slot[pagePos[i]] = i; // page at each slot
        // merge
        for (int phys = 0; phys < pagePos.length + tocPages; phys++) {
            if (phys >= frontCount && phys < frontCount + tocPages) {
                if (phys == frontCount) {
                	PageFormat pageFormat = pf;
                    // A Book passes book-wide page indices, so the TOC printable, appended once
                    // for all its pages, has frontCount subtracted to count from 0.
                    book.append(new OffsetPrintable(tocPrintable, frontCount), pageFormat, tocPages);
                }
                continue;
            }
            // real page
            int pageNumberInDoc = phys < frontCount ? slot[phys] : slot[phys - tocPages];
            // Slots beyond the document's real page count produce no page.
            if (pageNumberInDoc >= totalPages) continue;
            // printable that uses doc page number
            Printable docPart = new IndexMapPrintable(this, pidx -> pidx < frontCount ? slot[pidx] : slot[pidx - tocPages]);
            book.append(docPart, isPageLandscape(pageNumberInDoc) ? pfLandscape : pf, 1);
        }
        return book;
    }
    
    public boolean hasNonWinAnsiContent() {
        for (int p = 0; p < document.getParagraphCount(); p++) {
            for (StyledChar sc : document.getParagraph(p).chars) {
                if (winAnsiByte(sc.ch) == -1) return true;
            }
        }
        if (containsNonWinAnsi(headerText) || containsNonWinAnsi(footerText)) return true;
        return false;
    }
    
    private boolean containsNonWinAnsi(String s) {
        // A null header or footer counts as having no unencodable text.
        if (s == null) return false;
        for (int i = 0; i < s.length(); i++) {
            if (winAnsiByte(s.charAt(i)) == -1) return true;
        }
        return false;
    }

    public boolean saveAsPdf(File file) {
        setBusy(true);
        try {
            try {
                // a PDF print service is only used when all text fits WinAnsi
                PrintService pdfService = hasNonWinAnsiContent() ? null : findPdfPrintService();
                if (pdfService != null) {
                    PrinterJob job = PrinterJob.getPrinterJob();
                    job.setPrintService(pdfService);
                    Book book = new Book();
                    PageFormat portraitFormat = buildPrintPageFormat(job, false);
                    PageFormat landscapeFormat = buildPrintPageFormat(job, true);
                    for (int p = 0; p < totalPages; p++) {
                        book.append(this, isPageLandscape(p) ? landscapeFormat : portraitFormat, 1);
                    }
                    job.setPageable(book);
                    PrintRequestAttributeSet attrs = new HashPrintRequestAttributeSet();
                    // Sends the print output to the file instead of a printer.
                    attrs.add(new Destination(file.toURI()));
                    job.print(attrs);
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // fallback: write the PDF directly
            try {
                writeSimplePdf(file);
                return true;
            } catch (IOException e) {
                // reported as failure below
            }
        } finally {
            // Busy state is cleared on every exit, including exceptions.
            setBusy(false);
        }
        // Reached only when the direct writer throws IOException.
        return false;
    }

    private PrintService findPdfPrintService() {
        for (PrintService s : PrinterJob.lookupPrintServices()) {
            // Locale.ROOT keeps the match independent of the default locale; the first service
            // whose name contains "pdf" wins.
            String name = s.getName() == null ? "" : s.getName().toLowerCase(Locale.ROOT);
            if (name.contains("pdf")) return s;
        }
        return null;
    }
    
    private static Map<Integer, Integer> buildWinAnsiExtraMap() {
        Map<Integer, Integer> m = new HashMap<>();
        // The arrays are parallel: the code point at index i maps to the byte at index i, so both
        // must have the same length.
        for (int i = 0; i < WINANSI_EXTRA_UNICODE.length; i++) {
            m.put(WINANSI_EXTRA_UNICODE[i], WINANSI_EXTRA_BYTE[i]);
        }
        return m;
    }
    
    private static int winAnsiByte(int cp) {
        // Printable ASCII, tab, newline, carriage return and U+00A0..U+00FF map to the same byte;
        // other code points need the extra table, and -1 means none.
        if (cp >= 0x20 && cp <= 0x7E) return cp;
        if (cp == '\t' || cp == '\n' || cp == '\r') return cp;
        if (cp >= 0xA0 && cp <= 0xFF) return cp;   // Latin-1 in WinAnsi is 1:1
        Integer b = WINANSI_EXTRA.get(cp);
        return (b != null) ? b : -1;
    }
    
    private static GlyphBank bankFor(GlyphRegistry registry, String bankKey) {
        // lastIndexOf allows '#' inside the font key: "Serif#Bold#2" gives font key "Serif#Bold"
        // and bank 2.
        int hash = bankKey.lastIndexOf('#');
        String fontKeyPart = bankKey.substring(0, hash);
        int bankIdx = Integer.parseInt(bankKey.substring(hash + 1));
        return registry.banksByFontKey.get(fontKeyPart).get(bankIdx);
    }
    
    /**
     * nextObjHolder is an in/out counter: it supplies the first free object number and receives
     * the next free one.
     */
    private EmbeddedFontLayout allocateEmbeddedFontObjects(GlyphRegistry registry, int[] nextObjHolder) {
        int nextObj = nextObjHolder[0];

        // stable ordered bank keys
        List<String> bankKeys = new ArrayList<>();
        // Bank order follows the registry's map iteration; object numbers and aliases depend on
        // it, so writing must walk layout.bankKeys.
        for (Map.Entry<String, List<GlyphBank>> e : registry.banksByFontKey.entrySet()) {
            for (int bi = 0; bi < e.getValue().size(); bi++)
                bankKeys.add(e.getKey() + "#" + bi);
        }

        // allocate object numbers per bank
        Map<String, Integer> type0FontObjNum = new LinkedHashMap<>();
        Map<String, Integer> cidFontObjNum = new LinkedHashMap<>();
        Map<String, Integer> fontDescriptorObjNum = new LinkedHashMap<>();
        Map<String, Integer> fontFileObjNum = new LinkedHashMap<>();
        Map<String, Integer> toUnicodeObjNum = new LinkedHashMap<>();
        Map<String, String>  alias = new LinkedHashMap<>();

        int t = 1;
        for (String bankKey : bankKeys) {
            // Five consecutive object numbers per bank in this order; with nextObj 10 and two
            // banks, they use 10–14 and 15–19 and the holder returns 20.
            type0FontObjNum.put(bankKey,       nextObj++);
            cidFontObjNum.put(bankKey,         nextObj++);
            fontDescriptorObjNum.put(bankKey,   nextObj++);
            fontFileObjNum.put(bankKey,        nextObj++);
            toUnicodeObjNum.put(bankKey,       nextObj++);
            // Resource names T1, T2, ... follow bank order across all fonts.
            alias.put(bankKey, "T" + (t++));
        }

        nextObjHolder[0] = nextObj;
        return new EmbeddedFontLayout(bankKeys, type0FontObjNum, cidFontObjNum,
                fontDescriptorObjNum, fontFileObjNum, toUnicodeObjNum, alias);
    }
    
    /** Encodes the string as big-endian UTF-16 hex. */
    private static String toUtf16HexBE(String s) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < s.length(); i++)
            hex.append(String.format(Locale.ROOT, "%04X", (int) s.charAt(i)));
        return hex.toString();
    }
    
    /**
     * Six base-26 letters, least significant first: 0 gives AAAAAA, 27 gives BBAAAA.
     */
    private static String subsetTagFor(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 6; i++) { sb.append((char) ('A' + (n % 26))); n /= 26; }
        return sb.toString();
    }
    
    private void writeEmbeddedFontObjects(ByteArrayOutputStream out, int[] objOffsets,
            GlyphRegistry registry, EmbeddedFontLayout layout) throws IOException {

    	int subsetCounter = 0;
        for (String bankKey : layout.bankKeys) {
            GlyphBank bank = bankFor(registry, bankKey);

            // bounding box of all glyphs in the bank
            double bboxMinX = 0, bboxMinY = 0, bboxMaxX = 0, bboxMaxY = 0;
            boolean anyBbox = false;
            for (GlyphEntry ge : bank.glyphs) {
                if (ge.contours.isEmpty()) continue;
                if (!anyBbox) {
                    bboxMinX = ge.bx0; bboxMinY = ge.by0;
                    bboxMaxX = ge.bx1; bboxMaxY = ge.by1;
                    anyBbox = true;
                } else {
                    bboxMinX = Math.min(bboxMinX, ge.bx0);
                    bboxMinY = Math.min(bboxMinY, ge.by0);
                    bboxMaxX = Math.max(bboxMaxX, ge.bx1);
                    bboxMaxY = Math.max(bboxMaxY, ge.by1);
                }
            }

            // One tag per bank keeps subset font names distinct within the file; the first bank
            // gets AAAAAA.
            String subsetTag = subsetTagFor(subsetCounter++);
            String baseFont = subsetTag + "+A4CanvasSubset";

            byte[] fontProgram = buildTrueTypeFont(bank, subsetTag);

            int fontFileObjN = layout.fontFileObjNum.get(bankKey);
            // Each object's byte offset is recorded just before its header is written, for the
            // cross-reference table; objOffsets is indexed by object number.
            objOffsets[fontFileObjN] = out.size();
            // The font program is embedded uncompressed, so /Length1 equals /Length.
            out.write((fontFileObjN + " 0 obj\n<< /Length " + fontProgram.length
                    + " /Length1 " + fontProgram.length + " >>\nstream\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(fontProgram);
            out.write("\nendstream\nendobj\n".getBytes(StandardCharsets.ISO_8859_1));

            int fdObjN = layout.fontDescriptorObjNum.get(bankKey);
            objOffsets[fdObjN] = out.size();
            // /Flags 4 marks the font symbolic; the metrics after it are fixed values, not
            // measured from the glyphs.
            String fdDict =
                    "<< /Type /FontDescriptor /FontName /" + baseFont + " /Flags 4" +
                    " /FontBBox [" + fmt(bboxMinX) + " " + fmt(bboxMinY) + " " + fmt(bboxMaxX) + " " + fmt(bboxMaxY) + "]" +
                    " /ItalicAngle 0 /Ascent 900 /Descent -200 /CapHeight 700 /StemV 80" +
                    " /FontFile2 " + fontFileObjN + " 0 R >>";
            writeObj(out, fdObjN, fdDict);

            // CIDFontType2: W array with widths from CID 1 on
            StringBuilder widths = new StringBuilder("[ 1 [ ");
            for (GlyphEntry ge : bank.glyphs) widths.append(fmt(ge.advance)).append(' ');
            widths.append("] ]");

            int cidObjN = layout.cidFontObjNum.get(bankKey);
            objOffsets[cidObjN] = out.size();
            String cidDict =
                    "<< /Type /Font /Subtype /CIDFontType2 /BaseFont /" + baseFont +
                    " /CIDSystemInfo << /Registry (Adobe) /Ordering (Identity) /Supplement 0 >>" +
                    " /FontDescriptor " + fdObjN + " 0 R /DW 1000 /W " + widths +
                    " /CIDToGIDMap /Identity >>";
            writeObj(out, cidObjN, cidDict);

            // ToUnicode CMap (code → Unicode)
            StringBuilder cmap = new StringBuilder();
            cmap.append("/CIDInit /ProcSet findresource begin\n12 dict begin\nbegincmap\n")
                .append("/CIDSystemInfo << /Registry (Adobe) /Ordering (UCS) /Supplement 0 >> def\n")
                .append("/CMapName /Adobe-Identity-UCS def\n/CMapType 2 def\n")
                .append("1 begincodespacerange\n<0000> <FFFF>\nendcodespacerange\n");
            // A CMap bfchar block holds at most 100 entries, so 250 glyphs are written as blocks
            // of 100, 100 and 50.
            final int MAX_BFCHAR_PER_BLOCK = 100;
            int total = bank.glyphs.size();
            for (int start = 0; start < total; start += MAX_BFCHAR_PER_BLOCK) {
                int end = Math.min(start + MAX_BFCHAR_PER_BLOCK, total);
                cmap.append(end - start).append(" beginbfchar\n");
                for (int k = start; k < end; k++) {
                    String unicodeText = bank.glyphs.get(k).unicodeText;
                	// Code is bank index plus one; under Identity-H and /CIDToGIDMap /Identity it
                	// is also the CID and glyph id, so the font program must use the same
                	// numbering.
                	int code = k + 1; // codes start at 1
                	cmap.append('<').append(String.format(Locale.ROOT, "%04X", code))
                	    .append("> <").append(toUtf16HexBE(unicodeText)).append(">\n");
                }
                cmap.append("endbfchar\n");
             }
             cmap.append("endcmap\nCMapType 1 currentdict /CMap defineresource pop\nend\nend\n");
            
            // ISO-8859-1 maps each char below 256 to one byte, and the CMap text is plain ASCII.
            byte[] cmapBytes = cmap.toString().getBytes(StandardCharsets.ISO_8859_1);
            int tuNum = layout.toUnicodeObjNum.get(bankKey);
            objOffsets[tuNum] = out.size();
            writeStreamObj(out, tuNum, cmapBytes);

            // Type0 top-level dict
            int type0ObjN = layout.type0FontObjNum.get(bankKey);
            objOffsets[type0ObjN] = out.size();
            String type0Dict =
                    "<< /Type /Font /Subtype /Type0 /BaseFont /" + baseFont +
                    " /Encoding /Identity-H /DescendantFonts [ " + cidObjN + " 0 R ]" +
                    " /ToUnicode " + tuNum + " 0 R >>";
            writeObj(out, type0ObjN, type0Dict);
        }
    }
    
    private static List<int[]> flattenGlyphContours(Shape localOutline, double toRef) {
        // Convert to reference EM and Y-up.
        AffineTransform at = new AffineTransform(toRef, 0, 0, -toRef, 0, 0);
        PathIterator pi = localOutline.getPathIterator(at, 1.0);
        List<int[]> contours = new ArrayList<>();
        List<Integer> cur = null;
        double[] c = new double[6];
        while (!pi.isDone()) {
            int type = pi.currentSegment(c);
            switch (type) {
                case PathIterator.SEG_MOVETO:
                    // A moveto without a preceding close still ends the previous contour.
                    if (cur != null) finishContour(contours, cur);
                    cur = new ArrayList<>();
                    cur.add((int) Math.round(c[0]));
                    cur.add((int) Math.round(c[1]));
                    break;
                case PathIterator.SEG_LINETO: {
                    int x = (int) Math.round(c[0]);
                    int y = (int) Math.round(c[1]);
                    int n = cur.size();
                    // Consecutive points that round to the same integer coordinate are skipped, so
                    // contours carry no zero-length segments.
                    if (n > 0 && cur.get(n - 2) == x && cur.get(n - 1) == y) break;
                    cur.add(x);
                    cur.add(y);
                    break;
                }
                case PathIterator.SEG_CLOSE:
                    finishContour(contours, cur);
                    cur = null;
                    break;
                default:
                    // the flattened iterator yields no curves
                    break;
            }
            pi.next();
        }
        // An unclosed final contour is kept as well.
        if (cur != null) finishContour(contours, cur);
        return contours;
    }

    /** Drops the duplicated closing point and degenerate (fewer than 3 point) contours. */
    private static void finishContour(List<int[]> contours, List<Integer> pts) {
        int n = pts.size();
        // A closing point equal to the first is removed, since contours close implicitly; [0,0,
        // 10,0, 10,10, 0,0] becomes three points.
        if (n >= 4 && pts.get(0).intValue() == pts.get(n - 2).intValue()
                && pts.get(1).intValue() == pts.get(n - 1).intValue()) n -= 2;
        // n counts ints, two per point, so fewer than 6 means fewer than three points and the
        // contour is dropped.
        if (n < 6) return;
        int[] arr = new int[n];
        for (int i = 0; i < n; i++) arr[i] = pts.get(i);
        contours.add(arr);
    }
    
    /**
     * Builds a TrueType simple glyph: header with contour count and bounds, contour end points, no
     * instructions, then flags and coordinates.
     */
    private static byte[] encodeSimpleGlyph(List<int[]> contours,
            int xMin, int yMin, int xMax, int yMax) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);

        data.writeShort(contours.size());
        data.writeShort(xMin);
        data.writeShort(yMin);
        data.writeShort(xMax);
        data.writeShort(yMax);

        // endPtsOfContours holds the index of each contour's last point, counted across the whole
        // glyph; contours of 4 and 3 points give 3 and 6.
        int running = -1;
        for (int[] contour : contours) {
            running += contour.length / 2;
            data.writeShort(running);
        }
        data.writeShort(0); // instructionLength

        ByteArrayOutputStream flagsOut = new ByteArrayOutputStream();
        ByteArrayOutputStream xOut = new ByteArrayOutputStream();
        DataOutputStream xDos = new DataOutputStream(xOut);
        ByteArrayOutputStream yOut = new ByteArrayOutputStream();
        DataOutputStream yDos = new DataOutputStream(yOut);

        // Coordinates are stored as deltas from the previous point, carried across contour
        // boundaries and starting from the origin.
        int prevX = 0, prevY = 0;
        for (int[] contour : contours) {
            for (int p = 0; p < contour.length; p += 2) {
                int x = contour[p], y = contour[p + 1];
                int dx = x - prevX, dy = y - prevY;
                prevX = x;
                prevY = y;

                // Every point is on-curve because the contours come from a flattened outline; no
                // REPEAT flag is used, so one flag byte is written per point.
                int flag = 0x01; // ON_CURVE_POINT
                if (dx == 0) {
                    // With dx zero, 0x10 alone means "same as previous" and no x byte is written.
                    flag |= 0x10; // X_IS_SAME
                } else if (dx >= -255 && dx <= 255) {
                    flag |= 0x02; // X_SHORT
                    // In short form the magnitude is one byte and 0x10 becomes the sign bit, set
                    // for positive; a dx of -7 writes byte 7 with only 0x02 set.
                    if (dx > 0) flag |= 0x10;
                    xDos.writeByte(Math.abs(dx));
                } else {
                    // Deltas outside ±255 take two bytes, and both 0x02 and 0x10 stay clear.
                    xDos.writeShort(dx); // X as signed int16
                }
                if (dy == 0) {
                    flag |= 0x20; // Y_IS_SAME
                } else if (dy >= -255 && dy <= 255) {
                    flag |= 0x04; // Y_SHORT
                    // Same rule as x, with 0x20 as the sign bit for short y deltas.
                    if (dy > 0) flag |= 0x20;
                    yDos.writeByte(Math.abs(dy));
                } else {
                    yDos.writeShort(dy);
                }
                flagsOut.write(flag);
            }
        }

        // The glyph record requires all flags first, then all x deltas, then all y deltas.
        data.write(flagsOut.toByteArray());
        data.write(xOut.toByteArray());
        data.write(yOut.toByteArray());
        return bytes.toByteArray();
    }
    
    private static byte[] buildHeadTable(int unitsPerEm,
            int xMin, int yMin, int xMax, int yMax) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeInt(0x00010000);   // version 1.0
        data.writeInt(0x00010000);   // fontRevision
        data.writeInt(0);            // checkSumAdjustment
        data.writeInt(0x5F0F3CF5);   // magicNumber
        data.writeShort(0x0003);     // flags: baseline at y=0, left sidebearing at x=0
        data.writeShort(unitsPerEm); // unitsPerEm
        data.writeLong(0L);          // created (unknown)
        data.writeLong(0L);          // modified (unknown)
        data.writeShort(xMin);
        data.writeShort(yMin);
        data.writeShort(xMax);
        data.writeShort(yMax);
        data.writeShort(0);          // macStyle
        data.writeShort(8);          // lowestRecPPEM
        data.writeShort(2);          // fontDirectionHint
        // The loca table must use 32-bit offsets to match this value.
        data.writeShort(1);          // indexToLocFormat: 1 = long (32-bit loca offsets)
        data.writeShort(0);          // glyphDataFormat
        return bytes.toByteArray();
    }
}
