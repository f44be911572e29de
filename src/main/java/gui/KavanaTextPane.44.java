package gui;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.print.Printable;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;

/**
 * Custom text editor panel built on its own document model.
 *
 * <h3>Architecture</h3>
 * <ul>
 *   <li>{@link StyledChar} — a single character with its own complete style.</li>
 *   <li>{@link Paragraph} — a list of {@link StyledChar}s plus paragraph-level attributes
 *       (alignment, heading level, page-break flag, optional image or table payload).</li>
 *   <li>{@link RichDocument} — an ordered list of {@link Paragraph}s.</li>
 * </ul>
 */
public class KavanaTextPane extends JPanel implements KeyListener, InputMethodListener,
        MouseListener, MouseMotionListener, MouseWheelListener, Printable, Scrollable {

    // =========================================================================
    // Constants & Layout metrics
    // =========================================================================

    /** Screen resolution used to convert physical units into pixels. */
    public static final int DPI = Toolkit.getDefaultToolkit().getScreenResolution();
    /** Blank gap on either side of the page area: half a centimetre, in pixels. */
    private static final int MARGIN = (int) (0.1968503937007874 * DPI);
    /** Clipboard flavour carrying the editor's own paragraph list. */
    private static final DataFlavor PARAGRAPHS_FLAVOR;

    /** Notified whenever the canvas zoom factor changes. */
    public interface ZoomChangeListener {
        void onZoomChanged(double zoom);
    }

    // =========================================================================
    // Document model — StyledChar
    // =========================================================================

    /** A single character with its complete style. */
    static final class StyledChar {
        char ch;
        TextStyle style;
        /** When this character is a formatted cross-reference field, the id of the
         *  target item being referenced; null for ordinary characters. */
        Long crossRefTargetId;
        /** Id of the comment thread attached to this character; null if none. */
        Long commentId;

        StyledChar(char ch, TextStyle style) { this.ch = ch; this.style = style; }
    }

    // =========================================================================
    // Inner classes — static helpers
    // =========================================================================

    /** Highlighted search match range, possibly spanning several lines. */
    private static final class SearchHighlight {
        final int startLine;
        final int startChar;
        final int endLine;
        final int endChar;
        final Color color;

        SearchHighlight(int startLine, int startChar, int endLine, int endChar, Color color) {
            this.startLine = startLine;
            this.startChar = startChar;
            this.endLine = endLine;
            this.endChar = endChar;
            this.color = color;
        }
    }

    // =========================================================================
    // Shaped cluster cache — maps shaped-string index → source cluster index
    // =========================================================================

    /** Maps each shaped-string index back to the cluster that produced it. */
    private static final class ShapingClusters {
        final int[] glyphCluster;   // shaped index → cluster start in source string
        final String[] clusterText; // shaped index → shaped cluster text

        ShapingClusters(int[] glyphCluster, String[] clusterText) {
            this.glyphCluster = glyphCluster;
            this.clusterText = clusterText;
        }
    }

// =========================================================================
// Custom ruler (horizontal, follows the canvas zoom)
// =========================================================================

/**
 * Thin horizontal ruler drawn above the editor canvas. Displays a centimetre or
 * inch scale with tick marks and numeric labels for the topmost visible page,
 * with the left and right page margins shaded and marked.
 */
public static class Ruler extends JComponent
        implements KavanaTextPane.ZoomChangeListener, Scrollable {
    private static final long serialVersionUID = 1L;
    private static final int HEIGHT = 20;

    /** Unit used to draw the ruler's tick marks and numeric labels. */
    public enum RulerUnit { INCH, CM }

    private final KavanaTextPane canvas;


    private RulerUnit unit = RulerUnit.CM;

    public RulerUnit getUnit() { return unit; }

    /** Switches the ruler's tick-mark unit. Ignored if {@code unit} is null or
     *  the same as the current unit. */
    public void setUnit(RulerUnit unit) {
        if (unit == null || unit == this.unit) return;
        this.unit = unit;
        repaint();
    }


    /** Pixel distance within which the mousedown is snapped to a margin marker. */
    private static final int MARKER_GRAB_RADIUS = 8;


    /** Converts a ruler pixel x coordinate into the zoom-free logical x the page
     *  layout works in — the inverse of the centering translate and zoom scale
     *  {@link #paintComponent} applies. */
    final double toLogicalX(int physicalX) {
        // Undoes paintComponent in reverse order: the centering shift is in screen pixels, so it
        // is subtracted before dividing by zoom. With offset 100 and zoom 2, pixel 300 maps to
        // logical 100.
        return (physicalX - centeringOffsetX()) / canvas.getZoom();
    }


    /** Margin marker currently being dragged: 0 none, 1 left, 2 right. */
    int draggingMargin = 0;

/**
 * Creates the ruler bound to {@code canvas} and wires up its zoom/page-size
 * listeners plus the margin drag mouse listeners.
 *
 * @param canvas the editor canvas this ruler mirrors
 */
public Ruler(final KavanaTextPane canvas) {
    this.canvas = canvas;
    canvas.addZoomChangeListener(this);
    canvas.addPageSizeChangeListener(() -> {
        updatePreferredSize();
        revalidate();
        repaint();
    });
    updatePreferredSize();
    setToolTipText("Drag the markers at the edge of the shaded margin area to adjust page margins");

    MouseAdapter marginDragHandler = new MouseAdapter() {
        /** Returns which margin marker lies under the pixel x: 0 none, 1 left, 2 right. */
        private int markerAt(int physicalX) {
            // Hit testing uses the same topmost visible page as paintComponent, so the markers the
            // user sees are the ones that respond.
            int page = canvas.getTopVisiblePageIndex();
            int pageX = canvas.getPageX(page);
            double x = toLogicalX(physicalX);
            // The grab radius is fixed in screen pixels, so it is divided by zoom to stay 8 screen
            // pixels wide at any zoom. At zoom 2 it covers 4 logical units.
            double grab = MARKER_GRAB_RADIUS / canvas.getZoom();
            // The left marker is tested first, so when both markers fall inside the radius the
            // left one wins.
            if (Math.abs(x - (pageX + canvas.getMarginLeft())) <= grab) return 1;
            if (Math.abs(x - (pageX + canvas.getPageWidth(page) - canvas.getMarginRight())) <= grab) return 2;
            return 0;
        }

        @Override
        public void mousePressed(MouseEvent e) {
            // A press away from both markers stores 0, so later moves before the release drag
            // nothing.
            draggingMargin = markerAt(e.getX());
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            // Always cleared on release, even when no drag started.
            draggingMargin = 0;
            repaint();
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            setCursor(markerAt(e.getX()) != 0
                    ? Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR)
                    : Cursor.getDefaultCursor());
        }
    };
    addMouseListener(marginDragHandler);
    addMouseMotionListener(marginDragHandler);
}

/**
 * Wires up the viewport-change listener once the ruler is actually added to
 * a component hierarchy, since the viewport isn't available before
 * {@link #addNotify()} is called.
 */
@Override
public void addNotify() {
    super.addNotify();
    // The viewport is looked up from the canvas, not from the ruler, so the ruler refreshes when
    // the editor scrolls. If the canvas has no viewport ancestor, nothing is registered.
    javax.swing.JViewport viewport = (javax.swing.JViewport)
            SwingUtilities.getAncestorOfClass(javax.swing.JViewport.class, canvas);
    if (viewport != null) {
        viewport.addChangeListener(e -> { updatePreferredSize(); repaint(); });
    }
}


/** Sizes the ruler to the editor's content width times the current zoom level. */
private void updatePreferredSize() {
    // This width must stay the same as the one in centeringOffsetX. If the two differ, the ticks
    // drift away from the page.
    int width = MARGIN + 0 + canvas.getMaxPageWidth() + MARGIN;
    double zoom = canvas.getZoom();
    // The height is scaled too, so the ruler grows along with the zoomed page.
    setPreferredSize(new Dimension((int) Math.round(width * zoom), (int) Math.round(HEIGHT * zoom)));
}

/** Rescales the ruler to match the new zoom level and repaints it. */
@Override
public void onZoomChanged(double zoom) {
    updatePreferredSize();
    revalidate();  // tells the scroll pane wrapping us that our extent changed
    repaint();
}


@Override
public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }

@Override
public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
    return 16; // pixel increment for small scrolls (arrows, wheel)
}

@Override
public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
    return 100; // pixel increment for big scrolls (click above/below scrollbar)
}

@Override
public boolean getScrollableTracksViewportWidth() {
    Container parent = getParent();
    // Stretching only when the viewport is wider means getWidth() exceeds the natural width, and
    // that extra width is what centeringOffsetX splits.
    if (parent instanceof javax.swing.JViewport && parent.getWidth() > getPreferredSize().width) {
        return true; // viewport is wider than us: stretch to fill, keep centered
    }
    return false; // viewport is narrower: use our preferred width, show scrollbar
}

@Override
public boolean getScrollableTracksViewportHeight() { return false; }



/** X offset that centres the scaled logical content within this ruler's
 *  current width, so the ruler's tick marks line up with the editor surface. */
private int centeringOffsetX() {
    int naturalWidth = (int) Math.round((MARGIN + 0 + canvas.getMaxPageWidth() + MARGIN)
            * canvas.getZoom());
    // Half the spare width goes to the left. A width of 1000 with natural width 800 gives 100. The
    // offset is clamped to 0 when the ruler is narrower, so content never shifts left off the
    // ruler.
    return Math.max(0, (getWidth() - naturalWidth) / 2);
}

@Override
protected void paintComponent(Graphics g) {
    Graphics2D g2 = (Graphics2D) g;
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
            RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
    g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
            RenderingHints.VALUE_FRACTIONALMETRICS_ON);

    // Background (fill before transforms so flanks are covered).
    g2.setColor(new Color(225, 225, 225));
    g2.fillRect(0, 0, getWidth(), getHeight());

    // Map logical coordinates into screen-scaled, centered space.
    g2.translate(centeringOffsetX(), 0);
    g2.scale(canvas.getZoom(), canvas.getZoom());

    // All further drawing is in logical coordinates.
    int h      = HEIGHT;
    // The ruler follows whichever page is topmost in the view, so page width and margins can
    // change while scrolling.
    int visiblePage = canvas.getTopVisiblePageIndex();
    int pageX  = canvas.getPageX(visiblePage);
    int pageW  = canvas.getPageWidth(visiblePage);
    int dpi    =  DPI;
    int marginL = canvas.getMarginLeft();
    int marginR = canvas.getMarginRight();

    // Ruler background in logical space.
    g2.setColor(Color.WHITE);
    // The white band covers only the page, leaving the grey flanks outside it.
    g2.fillRect(pageX, 0, pageW, h);

    g2.setColor(new Color(208, 208, 208));
    g2.fillRect(pageX, 0, marginL, h);
    g2.fillRect(pageX + pageW - marginR, 0, marginR, h);

    g2.setColor(Color.GRAY);
    // h - 1 keeps the bottom border line inside the ruler's height.
    g2.drawRect(pageX, 0, pageW, h - 1);

    // --- Tick marks and labels in logical space ---
    g2.setColor(Color.DARK_GRAY);
    g2.setFont(new Font("SansSerif", Font.PLAIN, scaledFontSize(9)));

    if (unit == RulerUnit.CM) {
        double pxPerCm = dpi / 2.54;       // 37.8 px/cm at 96 DPI
        // Only whole centimetres are counted. A 794-pixel page at 96 DPI gives 794 / 37.8 = 21.
        int totalCm    = (int) (pageW / pxPerCm);
        for (int cm = 0; cm <= totalCm; cm++) {
            // Each position is rounded from the page origin rather than added step by step, so
            // rounding errors do not pile up across the page.
            int x = pageX + (int) Math.round(cm * pxPerCm); // absolute coordinate
            g2.drawLine(x, h - 9, x, h);
            // The zero tick gets no label.
            if (cm > 0) g2.drawString(String.valueOf(cm), x + 2, h - 10);
            for (int mm = 1; mm < 10; mm++) {
                int mx = x + (int) Math.round(mm * pxPerCm / 10.0);
                // Minor ticks past the right page edge are skipped, since the last whole unit can
                // lie close to the edge.
                if (mx < pageX + pageW) {
                    // The half-centimetre tick is drawn longer than the other millimetre ticks.
                    int tickLen = (mm == 5) ? 6 : 4;
                    g2.drawLine(mx, h - tickLen, mx, h);
                }
            }
        }
    } else {
        // Integer division counts whole inches only, because DPI is an int.
        int totalInches = pageW / dpi;
        for (int inch = 0; inch <= totalInches; inch++) {
            int x = pageX + inch * dpi;
            g2.drawLine(x, h - 9, x, h);
            if (inch > 0) g2.drawString(String.valueOf(inch), x + 2, h - 10);
            for (int q = 1; q < 4; q++) {
                // Multiplying before dividing keeps the quarters as accurate as integers allow. At
                // 110 DPI they fall at 27, 55 and 82.
                int mx = x + (q * dpi / 4);
                if (mx < pageX + pageW) {
                    int tickLen = (q == 2) ? 6 : 4;
                    g2.drawLine(mx, h - tickLen, mx, h);
                }
            }
        }
    }

    // --- Margin markers (scaled by the transform) ---
    g2.setColor(new Color(70, 70, 190));
    drawMarginMarker(g2, pageX + marginL);
    drawMarginMarker(g2, pageX + pageW - marginR);
}

private void drawMarginMarker(Graphics2D g2, int x) {
    // A downward triangle 10 units wide and 6 tall, in logical units, so it scales with zoom.
    int[] xs = { x - 5, x + 5, x };
    int[] ys = { 0,     0,     6 };
    g2.fillPolygon(xs, ys, 3);
}
}

    // =========================================================================
    // RTF import/export helpers
    // =========================================================================

    /** Outcome of parsing RTF input into paragraphs. */
    private static final class RtfParseResult {
        final List<Paragraph> paragraphs;
        final boolean foundAnyXref;
        final Map<Long, RichDocument.CommentThread> comments;

        RtfParseResult(List<Paragraph> paragraphs, boolean foundAnyXref,
                Map<Long, RichDocument.CommentThread> comments) {
            this.paragraphs = paragraphs;
            this.foundAnyXref = foundAnyXref;
            this.comments = comments;
        }
    }

    /** Character formatting state of an RTF group. */
    private static final class RtfCharState {
        int fontIdx = -1;
        /**
         * RTF font sizes are in half-points, so 24 is 12 pt.
         */
        int fontSizeHalf = 24;
        int cfIdx = 0;
        int highlightIdx = 0;
        boolean bold;
        boolean italic;
        boolean underline;
        boolean strike;
        int baseline = 0;

        /**
         * Every field must be copied here. Otherwise a nested group would silently share or lose
         * that part of its parent's formatting.
         */
        RtfCharState copy() {
            RtfCharState c = new RtfCharState();
            c.fontIdx = fontIdx;
            c.fontSizeHalf = fontSizeHalf;
            c.cfIdx = cfIdx;
            c.highlightIdx = highlightIdx;
            c.bold = bold;
            c.italic = italic;
            c.underline = underline;
            c.strike = strike;
            c.baseline = baseline;
            return c;
        }
    }

    // =========================================================================
    // Clipboard
    // =========================================================================

    /** Clipboard payload offering the editor's paragraphs, RTF and plain text. */
    private static final class RichTextTransferable implements Transferable {
        private final String plainText;
        private final byte[] rtfBytes;
        private final List<Paragraph> paragraphs;
        private final DataFlavor rtfFlavor;

        RichTextTransferable(String plainText, byte[] rtfBytes, List<Paragraph> paragraphs) {
            this.plainText = plainText;
            this.rtfBytes = rtfBytes;
            this.paragraphs = paragraphs;
            DataFlavor flavor;
            try {
                // A MIME type with no class parameter gets InputStream as its representation
                // class. That is why getTransferData returns a stream for this flavor.
                flavor = new DataFlavor("text/rtf");
            } catch (ClassNotFoundException e) {
                // With a null flavor, RTF is simply left out of the offered flavors and never
                // matches.
                flavor = null;
            }
            rtfFlavor = flavor;
        }

        @Override
        public DataFlavor[] getTransferDataFlavors() {
            List<DataFlavor> flavors = new ArrayList<>();
            // Flavors are listed richest first. PARAGRAPHS_FLAVOR may be null and is then left
            // out.
            if (PARAGRAPHS_FLAVOR != null) flavors.add(PARAGRAPHS_FLAVOR);
            if (rtfFlavor != null) flavors.add(rtfFlavor);
            flavors.add(DataFlavor.stringFlavor);
            return flavors.toArray(new DataFlavor[0]);
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            // DataFlavor.equals(DataFlavor) returns false for null, so a missing flavor never
            // matches here.
            return flavor.equals(DataFlavor.stringFlavor) || flavor.equals(rtfFlavor)
                    || flavor.equals(PARAGRAPHS_FLAVOR);
        }

        @Override
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
            if (flavor.equals(DataFlavor.stringFlavor)) return plainText;
            // A fresh stream on each call lets every reader start from the first byte.
            if (flavor.equals(rtfFlavor)) return new ByteArrayInputStream(rtfBytes);
            // The stored list itself is returned, not a copy.
            if (flavor.equals(PARAGRAPHS_FLAVOR)) return paragraphs;
            throw new UnsupportedFlavorException(flavor);
        }
    }

    // =========================================================================
    // Document model — RichDocument
    // =========================================================================

    /** Ordered list of paragraphs plus footnote bodies and comment threads. */
    public static final class RichDocument {
        private final List<Paragraph> paragraphs = new ArrayList<>();
        final LinkedHashMap<Long, List<StyledChar>> footnoteBodies = new LinkedHashMap<>();

        /** One message inside a comment thread. */
        public static final class CommentEntry {
            public final String author;
            public final long timestampMillis;
            public String text;

            public CommentEntry(String author, long timestampMillis, String text) {
                this.author = author;
                this.timestampMillis = timestampMillis;
                this.text = text;
            }
        }

        /** A comment thread attached to a range of characters. */
        public static final class CommentThread {
            public final long id;
            public boolean resolved = false;
            public final List<CommentEntry> entries = new ArrayList<>();

            public CommentThread(long id) { this.id = id; }
        }

        final LinkedHashMap<Long, CommentThread> comments = new LinkedHashMap<>();

        /** A new document always holds one empty paragraph. */
        RichDocument() { paragraphs.add(new Paragraph()); }

        public int getParagraphCount() { return paragraphs.size(); }

        public Paragraph getParagraph(int i) { return paragraphs.get(i); }

        void insertParagraph(int i, Paragraph p) { paragraphs.add(i, p); }

        void removeParagraph(int i) { paragraphs.remove(i); }

        /**
         * Restores the rule that a document holds at least one paragraph, and drops every footnote
         * and comment.
         */
        void clear() {
            paragraphs.clear();
            paragraphs.add(new Paragraph());
            footnoteBodies.clear();
            comments.clear();
        }

        List<Paragraph> getParagraphs() { return paragraphs; }

        public List<String> getAllLines() {
            List<String> out = new ArrayList<>();
            for (Paragraph p : paragraphs) out.add(p.getPlainText());
            return out;
        }

        /** Copies characters with their style and cross-reference target. */
        static List<StyledChar> copyStyledChars(List<StyledChar> src) {
            List<StyledChar> out = new ArrayList<>(src.size());
            for (StyledChar sc : src) {
                StyledChar copySc = new StyledChar(sc.ch, sc.style);
                copySc.crossRefTargetId = sc.crossRefTargetId;
                out.add(copySc);
            }
            return out;
        }

        /**
         * The LinkedHashMap keeps footnotes in their original insertion order.
         */
        LinkedHashMap<Long, List<StyledChar>> copyFootnoteBodies() {
            LinkedHashMap<Long, List<StyledChar>> out = new LinkedHashMap<>();
            for (Map.Entry<Long, List<StyledChar>> e : footnoteBodies.entrySet()) {
                out.put(e.getKey(), copyStyledChars(e.getValue()));
            }
            return out;
        }

        /**
         * Each thread and each entry is rebuilt, so resolving or editing the copy leaves the
         * source unchanged.
         */
        LinkedHashMap<Long, CommentThread> copyComments() {
            LinkedHashMap<Long, CommentThread> out = new LinkedHashMap<>();
            for (Map.Entry<Long, CommentThread> e : comments.entrySet()) {
                CommentThread src = e.getValue();
                CommentThread copyThread = new CommentThread(src.id);
                copyThread.resolved = src.resolved;
                for (CommentEntry entry : src.entries) {
                    copyThread.entries.add(new CommentEntry(entry.author, entry.timestampMillis, entry.text));
                }
                out.put(e.getKey(), copyThread);
            }
            return out;
        }
    }

    /** Character range on one line of a paragraph, optionally inside a table cell. */
    private static final class RephTarget {
        final Paragraph p;
        final int line;
        final int from;
        final int to;
        final boolean inCell;

        RephTarget(Paragraph p, int line, int from, int to, boolean inCell) {
            this.p = p;
            this.line = line;
            this.from = from;
            this.to = to;
            this.inCell = inCell;
        }
    }

    /** Read-only summary of one paragraph. */
    public static final class ParagraphInfo {
        public final int lineIndex;
        public final int startOffset;
        public final int endOffset;
        public final Paragraph.Alignment alignment;
        public final String text;
        public final int headingLevel;
        public final Paragraph.CaptionKind captionKind;
        public final long paragraphId;

        private ParagraphInfo(int lineIndex, int startOffset, int endOffset, Paragraph.Alignment alignment,
                String text, int headingLevel, Paragraph.CaptionKind captionKind, long paragraphId) {
            this.lineIndex = lineIndex;
            this.startOffset = startOffset;
            this.endOffset = endOffset;
            this.alignment = alignment;
            this.text = text;
            this.headingLevel = headingLevel;
            this.captionKind = captionKind;
            this.paragraphId = paragraphId;
        }
    }

    /** Where a paragraph's first line sits on its page. */
    public static final class ParagraphAnchor {
        public final long paragraphId;
        public final int paragraphIndex;
        public final int pageIndex;
        public final double pageOriginX;
        public final double pageOriginY;
        public final double lineTopY;
        public final double firstLineHeight;

        ParagraphAnchor(long id, int idx, int page, double px, double py, double lineTop, double lineHeight) {
            paragraphId = id;
            paragraphIndex = idx;
            pageIndex = page;
            pageOriginX = px;
            pageOriginY = py;
            lineTopY = lineTop;
            firstLineHeight = lineHeight;
        }
    }

    // =========================================================================
    // Document model — Paragraph
    // =========================================================================

    /** A list of styled characters plus paragraph-level attributes. */
    public static final class Paragraph {
        public enum SectionBreak { NONE, LANDSCAPE_START, LANDSCAPE_END, SECTION }

        public enum NoteKind { NONE, TABLE_NOTE, CHAPTER_NOTE }

        public enum ListType { NONE, BULLET, NUMBERED }

        public enum CaptionKind { NONE, FIGURE, TABLE }

        public enum Alignment { LEFT, CENTER, RIGHT, JUSTIFY }

        NoteKind noteKind = NoteKind.NONE;
        /** Source of unique paragraph ids. */
        private static final AtomicLong NEXT_ID = new AtomicLong(1L);
        /**
         * Every constructed paragraph takes an id from the shared counter, including the throwaway
         * one inside copy(), whose id is then overwritten.
         */
        long id = NEXT_ID.getAndIncrement();

        /** Makes sure ids handed out later never collide with {@code usedId}. */
        static void ensureNextIdAbove(long usedId) {
            // max only ever raises the counter, and updateAndGet keeps this atomic. With the
            // counter at 5, usedId 9 makes it 10, while usedId 3 leaves it at 5.
            NEXT_ID.updateAndGet(cur -> Math.max(cur, usedId + 1L));
        }

        static long allocateId() { return NEXT_ID.getAndIncrement(); }

        final List<StyledChar> chars = new ArrayList<>();
        Alignment alignment = Alignment.LEFT;
        int headingLevel = 0;
        boolean pageBreakBefore = false;
        int columnCount = 0;
        boolean columnBreakBefore = false;
        ListType listType = ListType.NONE;
        int listLevel = 1;
        SectionBreak sectionBreak = SectionBreak.NONE;
        boolean blankPageMarker = false;
        Image image;
        int imageDisplayWidth;
        int imageDisplayHeight;
        TableData table;

        /**
         * Section-break and blank-page paragraphs count as markers rather than content.
         */
        public boolean isStructuralMarker() { return isSectionBreakMarker() || blankPageMarker; }

        CaptionKind captionKind = CaptionKind.NONE;

        Paragraph() {}

        Paragraph(String text, TextStyle style) { insert(0, text, style); }

        Paragraph(Image image, int displayWidth, int displayHeight) {
            this.image = image;
            imageDisplayWidth = displayWidth;
            imageDisplayHeight = displayHeight;
        }

        Paragraph(TableData table) { this.table = table; }

        public boolean isImage() { return image != null; }

        public boolean isTable() { return table != null; }

        public boolean isSectionBreakMarker() { return sectionBreak != SectionBreak.NONE; }

        public boolean isCaption() { return captionKind != CaptionKind.NONE; }

        public boolean isNote() { return noteKind != NoteKind.NONE; }

        public boolean isTableNote() { return noteKind == NoteKind.TABLE_NOTE; }

        public boolean isChapterNote() { return noteKind == NoteKind.CHAPTER_NOTE; }

        public int length() { return chars.size(); }

        public String getPlainText() {
            StringBuilder sb = new StringBuilder(chars.size());
            for (StyledChar sc : chars) sb.append(sc.ch);
            return sb.toString();
        }

        /** Style at {@code index}, clamped into the paragraph; the default style when empty. */
        TextStyle styleAt(int index) {
            // An empty paragraph still yields a style, so typing into it has one to use.
            if (chars.isEmpty()) return TextStyle.defaultStyle();
            // An index past the end reads the last character: length 3 with index 7 gives index 2.
            if (index >= chars.size()) index = chars.size() - 1;
            if (index < 0) index = 0;
            return chars.get(index).style;
        }

        void insert(int pos, char c, TextStyle style) {
            chars.add(pos, new StyledChar(c, style));
        }

        void insert(int pos, String text, TextStyle style) {
            for (int i = 0; i < text.length(); i++) {
                // pos + i keeps the inserted text in order. A pos outside 0..length throws.
                chars.add(pos + i, new StyledChar(text.charAt(i), style));
            }
        }

        void delete(int start, int end) {
            // An empty or reversed range is a no-op. Other out-of-range bounds throw from subList.
            if (start >= end) return;
            chars.subList(start, end).clear();
        }

        /** Moves the characters from {@code pos} on into a new paragraph and returns it. */
        Paragraph splitAt(int pos) {
            // The tail gets default paragraph attributes, not this paragraph's alignment, heading
            // or list settings.
            Paragraph tail = new Paragraph();
            // The same StyledChar objects move into the tail, not copies. addAll must run before
            // the clear, because subList is a live view.
            tail.chars.addAll(chars.subList(pos, chars.size()));
            chars.subList(pos, chars.size()).clear();
            return tail;
        }

        /**
         * Only characters are appended, and they are the same objects. other keeps them too.
         */
        void append(Paragraph other) { chars.addAll(other.chars); }

        void applyStyle(int start, int end, Function<TextStyle, TextStyle> transform) {
            // end is clamped to the length, but a negative start throws.
            for (int i = start; i < end && i < chars.size(); i++) {
                StyledChar sc = chars.get(i);
                sc.style = transform.apply(sc.style);
            }
        }

        /** Deep copy keeping the same paragraph id. */
        Paragraph copy() {
            Paragraph p = new Paragraph();
            // The copy keeps the source's id, so both report the same paragraphId.
            p.id = id;
            for (StyledChar sc : chars) {
                StyledChar copySc = new StyledChar(sc.ch, sc.style);
                copySc.crossRefTargetId = sc.crossRefTargetId;
                copySc.commentId = sc.commentId;
                p.chars.add(copySc);
            }
            p.alignment = alignment;
            p.headingLevel = headingLevel;
            p.pageBreakBefore = pageBreakBefore;
            p.columnCount = columnCount;
            p.columnBreakBefore = columnBreakBefore;
            // The image is shared, while the table is deep-copied.
            p.image = image;
            p.imageDisplayWidth = imageDisplayWidth;
            p.imageDisplayHeight = imageDisplayHeight;
            p.table = table == null ? null : table.copy();
            p.listType = listType;
            p.listLevel = listLevel;
            p.sectionBreak = sectionBreak;
            p.blankPageMarker = blankPageMarker;
            p.captionKind = captionKind;
            p.noteKind = noteKind;
            return p;
        }

        /** Copy for pasting: fresh id and no comment anchors. */
        Paragraph copyForPaste() {
            Paragraph p = copy();
            // A fresh id keeps pasted paragraphs from duplicating ids already in the document.
            // Comment anchors are cleared because comment threads are not part of the paste.
            p.id = NEXT_ID.getAndIncrement();
            for (StyledChar sc : p.chars) sc.commentId = null;
            // This replaces the table copy made by copy() with its paste variant.
            if (table != null) p.table = table.copyForPaste();
            return p;
        }
    }

    /** Notified whenever the page size changes. */
    public interface PageSizeChangeListener {
        void onPageSizeChanged();
    }

    /** Standard paper sizes in millimetres; CUSTOM has no fixed size. */
    public enum PageSize {
        A4(210.0, 297.0),
        A5(148.0, 210.0),
        /**
         * 8.5 × 14 inches is 215.9 × 355.6 mm, at 25.4 mm per inch; LETTER is 8.5 × 11.
         */
        LETTER(215.9, 279.4),
        LEGAL(215.9, 355.6),
        /**
         * -1 marks that no fixed size exists, so these values must not be used as real dimensions.
         */
        CUSTOM(-1.0, -1.0);

        public final double widthMm;
        public final double heightMm;

        PageSize(double widthMm, double heightMm) {
            this.widthMm = widthMm;
            this.heightMm = heightMm;
        }
    }
}
