package gui;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.datatransfer.Clipboard;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.print.Printable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.Scrollable;

/**
 * The pane is its own key, input-method, mouse and wheel listener, prints itself as a Printable,
 * and tells an enclosing scroll pane how to scroll it.
 */
public class KavanaTextPane extends JPanel implements KeyListener, InputMethodListener, MouseListener, MouseMotionListener, MouseWheelListener, Printable, Scrollable {
    /**
     * Caret position as a paragraph index and a char index within that paragraph; a new pane
     * starts at 0, 0.
     */
    int caretLine = 0;
    int caretChar = 0;

    // =====================================================================
    //  RichText document model
    // =====================================================================

    /** One character of paragraph text together with its style. */
    static final class StyledChar {
        /**
         * Fields are not final, so a char's text, style and links can be changed in place.
         */
        char      ch;
        TextStyle style;
        // Id of the cross-reference target when this char is a cross-reference field; null otherwise.
        Long crossRefTargetId;
        // Id of the comment thread when this char is a comment anchor; null otherwise.
        Long commentId;
        StyledChar(char ch, TextStyle style) { this.ch = ch; this.style = style; }
    }

    /** Object numbers and aliases of the fonts embedded in a PDF export, keyed by font bank key. */
    private static final class EmbeddedFontLayout {
        final List<String> bankKeys;
        final Map<String, Integer> type0FontObjNum;
        final Map<String, Integer> cidFontObjNum;
        final Map<String, Integer> fontDescriptorObjNum;
        final Map<String, Integer> fontFileObjNum;
        final Map<String, Integer> toUnicodeObjNum;
        final Map<String, String> alias;

        EmbeddedFontLayout(List<String> bankKeys, Map<String, Integer> type0FontObjNum,
                           Map<String, Integer> cidFontObjNum, Map<String, Integer> fontDescriptorObjNum,
                           Map<String, Integer> fontFileObjNum, Map<String, Integer> toUnicodeObjNum,
                           Map<String, String> alias) {
            // The list and maps are stored as given, not copied, so later changes by the caller
            // show through here.
            this.bankKeys             = bankKeys;
            this.type0FontObjNum      = type0FontObjNum;
            this.cidFontObjNum        = cidFontObjNum;
            this.fontDescriptorObjNum = fontDescriptorObjNum;
            this.fontFileObjNum       = fontFileObjNum;
            this.toUnicodeObjNum      = toUnicodeObjNum;
            this.alias                = alias;
        }
    }

    // ── Edit snapshot (block-level undo/redo) ────────────────────────────────

    /** A range of paragraphs plus where the cursor was, restored by undo/redo. */
    private static final class EditSnapshot {
        final List<Paragraph>    savedParagraphs;
        final int                caretLine;
        final int                caretChar;
        /**
         * fromLine and toLineInclusive bound the saved paragraphs at both ends. E.g. 3 and 5 cover
         * paragraphs 3, 4 and 5.
         */
        final int                fromLine;
        final int                toLineInclusive;
        /**
         * The paragraph count of the whole document when the snapshot was taken, kept alongside
         * the saved range.
         */
        final int                totalParagraphCountAtSnapshot;
        final LinkedHashMap<Long, List<StyledChar>> savedFootnoteBodies;
        final LinkedHashMap<Long, RichDocument.CommentThread> savedComments;
        /** Extension state captured for the undo slot (see {@link CanvasExtension#captureUndoState}). */
        Map<String, Object> extensionStates;

        EditSnapshot(List<Paragraph> savedParagraphs, int caretLine, int caretChar, int fromLine, int toLineInclusive, int totalParagraphCountAtSnapshot,
                     LinkedHashMap<Long, List<StyledChar>> savedFootnoteBodies,
                     LinkedHashMap<Long, RichDocument.CommentThread> savedComments) {
            this.savedParagraphs                = savedParagraphs;
            this.caretLine                      = caretLine;
            this.caretChar                      = caretChar;
            this.fromLine                       = fromLine;
            this.toLineInclusive                = toLineInclusive;
            this.totalParagraphCountAtSnapshot  = totalParagraphCountAtSnapshot;
            this.savedFootnoteBodies            = savedFootnoteBodies;
            this.savedComments                  = savedComments;
        }
    }

    /** Notified when the document's dirty (unsaved changes) state changes. */
    public interface DirtyStateListener {
        void onDirtyStateChanged(boolean dirty);
    }

    // ── Context menu hooks ────────────────────────────────────────────────────

    /**
     * Hook that may intercept the right-click context menu. Return {@code true}
     * to consume the click.
     */
    @FunctionalInterface
    public interface ContextMenuInterceptor {
        boolean beforeContextMenu(MouseEvent event, int line, int column, String word);
    }

    /**
     * Contributes entries to the right-click context menu, given the caret
     * position and the word under it.
     */
    @FunctionalInterface
    public interface ContextMenuContributor {
        List<? extends JMenuItem> menuItemsFor(int line, int column, String word);
    }

    // ── Caret navigation listeners ──────────────────────────────────────────

    /** Notified when the caret moves. */
    public interface CaretPositionListener {
        void onCaretUpdate(int line, int column);
    }

    // ── Canvas compositor ───────────────────────────────────────────────────

    /**
     * A feature living on the page surface, painted by the pane and persisted
     * with the document. Every hook except the name has a no-op default.
     */
    public interface CanvasExtension {

        /** Unique, stable key used for state persistence. */
        String getExtensionName();

        /** Called when the page layout has changed. */
        default void layoutChanged() {}

        /** Serialized extension state, or {@code null} when there is none. */
        default byte[] saveState() { return null; }

        /** Restore state from a previously saved blob. */
        default void loadState(byte[] state) {}

        /** Capture the extension's state for an undo snapshot. Pair with {@link #restoreUndoState}. */
        default Object captureUndoState() { return null; }

        /** Restore a previously captured state. */
        default void restoreUndoState(Object state) {}

        /** Paint this extension's layer over page {@code pageIndex}. */
        default void paintPage(Graphics2D g, int pageIndex) {}

        /** PDF content-stream operators for page {@code pageIndex}, or {@code null} when none. */
        default String pdfPageOperators(int pageIndex, double pageHeightPt, double ptPerPx) { return null; }

        /** ODT shapes anchored to paragraph {@code paragraphId}; styles they need go to {@code automaticStyles}. */
        default String odtParagraphShapes(long paragraphId, StringBuilder automaticStyles) { return null; }

        /** Common ODT styles contributed by this extension, or {@code null} when none. */
        default String odtCommonStyles() { return null; }

        /** ODT shapes for the header or footer ({@code footer}); styles they need go to {@code automaticStyles}. */
        default String odtHeaderFooterShapes(boolean footer, StringBuilder automaticStyles) { return null; }

        /** Reverse of {@link #odtParagraphShapes}: load shapes from ODT content and styles XML. */
        default void odtImportShapes(byte[] contentXml, byte[] stylesXml, List<Long> ownerParagraphIds) {}

        /** True iff this extension currently wants lines of text to wrap around
         *  its obstacles; {@link #textObstacles} supplies the geometry. */
        default boolean hasTextObstacles() { return false; }

        /** Obstacle boxes for paragraph {@code paragraphId}, or {@code null}
         *  when nothing wraps there. */
        default List<double[]> textObstacles(long paragraphId) { return null; }

        /** Paste from the clipboard. Return true if consumed. */
        default boolean pasteFromClipboard(java.awt.datatransfer.Clipboard clipboard) { return false; }

        /** Copy the extension's selection to the clipboard. Return true if handled. */
        default boolean copyToClipboard(java.awt.datatransfer.Clipboard clipboard) { return false; }

        /** Cut the extension's selection to the clipboard. Return true if handled. */
        default boolean cutToClipboard(java.awt.datatransfer.Clipboard clipboard) { return false; }

        /** Apply a text-style transform to the extension's selection.
         *  Return true if consumed. */
        default boolean applyTextStyle(Function<TextStyle, TextStyle> change) { return false; }

        /** Align the extension's selection. Return true if consumed. */
        default boolean applyAlignment(Paragraph.Alignment alignment) { return false; }

        /** Apply a text color to the extension's selection. Return true if consumed. */
        default boolean applyTextColor(Color c) { return false; }

        /** Apply a highlight color to the extension's selection. Return true if consumed. */
        default boolean applyHighlightColor(Color c) { return false; }

        /** Colors for the toolbar; null when none. */
        default Color[] toolbarColors() { return null; }
    }

    // =====================================================================
    //  Cross-references
    // =====================================================================

    /** A cross-referenceable paragraph. */
    public static final class CrossRefTarget {
        /** The document id of the referenced paragraph. */
        public final long paragraphId;
        /** Display label. */
        public final String label;
        /** The kind. */
        public final Paragraph.CaptionKind kind;
        /** Whether the target is a heading. */
        public final boolean heading;

        CrossRefTarget(long paragraphId, String label, Paragraph.CaptionKind kind, boolean heading) {
            this.paragraphId = paragraphId;
            this.label       = label;
            this.kind        = kind;
            this.heading     = heading;
        }

        /**
         * Swing lists and combo boxes show an item through toString, so a target appears there as
         * its label.
         */
        @Override public String toString() { return label; }
    }

    /** A cross-reference that no longer matches its target. */
    public static final class BrokenReference {
        /** The target id. */
        public final long targetId;
        /** The offset where this reference starts. */
        public final int startOffset;
        /** The length. */
        public final int length;
        /** The text. */
        public final String text;
        /** The kind. */
        public final Paragraph.CaptionKind kind;
        /** Document text around the reference. */
        public final String context;

        BrokenReference(long targetId, int startOffset, int length, String text,
                        Paragraph.CaptionKind kind, String context) {
            // Values are stored as given, with no check that the offset and length fit the
            // document text.
            this.targetId    = targetId;
            this.startOffset = startOffset;
            this.length      = length;
            this.text        = text;
            this.kind        = kind;
            this.context     = context;
        }
    }

    /** Rounded speech-balloon panel with a small tail at its top edge. */
    private static final class BalloonPanel extends JPanel {
        private static final long serialVersionUID = 1L;
        private final java.awt.Color fill;
        int fixedWidth = 0;

        BalloonPanel(java.awt.Color fill) {
            this.fill = fill;
            // Non-opaque, so the parent shows through the rounded corners and around the tail.
            setOpaque(false);
        }

        @Override public java.awt.Dimension getPreferredSize() {
            // A positive fixedWidth overrides the natural width.
            java.awt.Dimension natural = super.getPreferredSize();
            // Only the width is overridden; the height stays the layout's natural height. E.g.
            // fixedWidth 240 with a natural 180x60 gives 240x60.
            return fixedWidth > 0
                    ? new java.awt.Dimension(fixedWidth, natural.height)
                    : natural;
        }

        @Override protected void paintComponent(Graphics g) {
            // Painting goes through a copy so the antialiasing hint and color changes do not leak
            // into the caller's Graphics. The copy is disposed below.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            int w = getWidth(), h = getHeight();
            int tailH = 8;
            g2.setColor(this.fill);
            // The body starts tailH (8 px) down, leaving the strip above it for the tail. Width
            // and height are cut by 1 so the 1 px outline drawn later stays inside the component,
            // e.g. a 200x60 panel gets a 199x51 body at y=8.
            g2.fillRoundRect(0, tailH, w - 1, h - tailH - 1, 14, 14);
            // Tail pointing up from the top edge
            int[] xs = {10, 24, 12};
            int[] ys = {tailH, tailH, 0};
            g2.fillPolygon(xs, ys, 3);
            // The outline is drawn after both fills so that neither fill covers it.
            g2.setColor(this.fill.darker());
            g2.drawRoundRect(0, tailH, w - 1, h - tailH - 1, 14, 14);
            g2.dispose();
            // Because the panel is non-opaque, this call does not fill a background over the
            // balloon just drawn.
            super.paintComponent(g);
        }
    }
}
