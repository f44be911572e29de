package gui;
import java.awt.Color;
import java.awt.Toolkit;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.print.Printable;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.swing.JPanel;
import javax.swing.Scrollable;

public class KavanaTextPane extends JPanel implements KeyListener, InputMethodListener,
        MouseListener, MouseMotionListener, MouseWheelListener, Printable, Scrollable {

    // Physical screen DPI
    public static final int DPI = Toolkit.getDefaultToolkit().getScreenResolution();

    // Column count (global; per-paragraph overrides use Paragraph.columnCount)
    private int columnCount   = 1;
    // Gap between columns in pixels (0.5 inch default)
    private int columnGapPx   = (int) Math.round(DPI * 0.5);
    // Cross-reference data
    private boolean            hasCrossReferences = false;
    private final Set<Long>    brokenXrefTargets  = new HashSet<>();
    // Master rich document model
    RichDocument document = new RichDocument();
    // {content.xml bytes, styles.xml bytes, owner paragraph IDs} from the last ODT load
    private Object[] pendingOdtShapeImport;
    private List<Integer> lastOdtShapeOwnerIndexes = new ArrayList<>(); // paragraph indexes that own ODT DrawShapes

    private List<Integer> lastOdtParagraphColumns = null; // per-paragraph column count from last ODT load
    private int           lastOdtColumnGapPx      = -1;  // per-column gap from last ODT load; -1 = unknown

    private boolean                                        lastOdtLoadHadXref    = false;
    private LinkedHashMap<Long, RichDocument.CommentThread> lastOdtLoadedComments = null;

    // ── Internal style descriptor ─────────────────────────────────────────────

    /** Style attributes read from an .odt file. */
    private static final class OdtTextStyleInfo {
        boolean bold           = false;
        boolean italic         = false;
        boolean underline      = false;
        boolean strikethrough  = false;
        TextStyle.BaselineShift baselineShift = TextStyle.BaselineShift.NORMAL;
        Color   color          = Color.BLACK;
        Color   highlight      = null;
        String  fontFamily     = TextStyle.defaultFontFamily;
        int     fontSize       = TextStyle.defaultFontSize;
    }

    private TextStyle odtStyleInfoToTextStyle(OdtTextStyleInfo info) {
        if (info == null) return TextStyle.defaultStyle();
        return TextStyle.of(info.bold, info.italic, info.underline, info.strikethrough,
                info.baselineShift, info.color, info.highlight, info.fontFamily, info.fontSize);
    }

    private int odtLengthToPixels(String lengthAttr, int fallbackPx) {
        if (lengthAttr == null) return fallbackPx;
        try {
            String numPart = lengthAttr.replaceAll("[^0-9.\\-]", "");
            if (numPart.isEmpty()) return fallbackPx;
            double value = Double.parseDouble(numPart);
            double inches;
            if      (lengthAttr.endsWith("cm")) inches = value / 2.54;
            else if (lengthAttr.endsWith("mm")) inches = value / 25.4;
            else if (lengthAttr.endsWith("pt")) inches = value / 72.0;
            else if (lengthAttr.endsWith("pc")) inches = value / 6.0;
            else if (lengthAttr.endsWith("px")) inches = value / 96.0;
            else                                inches = value; // assume inches
            return Math.max(1, (int) Math.round(inches * DPI));
        } catch (RuntimeException e) {
            return fallbackPx;
        }
    }

    // ── ODT open-import support ──────────────────────────────────────────────
    private void applyOdtColumns(List<Paragraph> paragraphs) {
        columnCount = 1;
        columnGapPx = (int) Math.round(DPI * 0.5);
        // Reuse the imported gap, capped to current page geometry
        if (lastOdtColumnGapPx >= 0) {
            int widest = Math.max(0, (textAreaWidth() - scaledFontSize(40) * 6) / Math.max(1, 5));
            columnGapPx = Math.min(widest, lastOdtColumnGapPx);
        }
        List<Integer> cols = lastOdtParagraphColumns;
        if (cols != null && cols.size() == paragraphs.size()) {
            int prev = 1;
            for (int i = 0; i < paragraphs.size(); i++) {
                Paragraph p = paragraphs.get(i);
                if (p.isImage() || p.isTable()) continue;
                int c = Math.max(1, Math.min(6, cols.get(i)));
                if (c != prev) { p.columnCount = c; prev = c; }
            }
            return;
        }
    }
    private void loadOdt(File file) throws IOException {
        try {
            // ── 1. Extract raw bytes of every zip entry ───────────────────────────
            Map<String,byte[]> entries = new LinkedHashMap<>();
            try (ZipInputStream zin = new ZipInputStream(new FileInputStream(file))) {
                ZipEntry ze;
                while ((ze = zin.getNextEntry()) != null) {
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    byte[] chunk = new byte[8 * 1024];
                    int n;
                    while ((n = zin.read(chunk)) != -1) buf.write(chunk, 0, n);
                    entries.put(ze.getName(), buf.toByteArray());
                }
            }

            byte[] contentBytes = entries.get("content.xml");
            if (contentBytes == null) throw new IOException("No content.xml entry found in .odt file");

            List<Paragraph> result;
            result = parseOdtContentXml(contentBytes, entries);
            // Build a new document and swap it in
            RichDocument newDoc = new RichDocument();
            newDoc.getParagraphs().clear();
            newDoc.getParagraphs().addAll(result);
            if (newDoc.getParagraphs().isEmpty()) newDoc.getParagraphs().add(new Paragraph());
            document = newDoc;
            brokenXrefTargets.clear();
            applyOdtColumns(result);
            // Store DrawShape import state — map stored paragraph indexes to IDs
            pendingOdtShapeImport = null;
            if (!lastOdtShapeOwnerIndexes.isEmpty()) {
                List<Long> owners = new ArrayList<>();
                int last = newDoc.getParagraphs().size() - 1;
                for (int idx : lastOdtShapeOwnerIndexes)
                    owners.add(newDoc.getParagraph(Math.max(0, Math.min(idx, last))).id);
                pendingOdtShapeImport = new Object[]{contentBytes, entries.get("styles.xml"), owners};
            }
            // Load comments parsed during the content.xml pass
            if (lastOdtLoadedComments != null) {
                document.comments.putAll(lastOdtLoadedComments);
                lastOdtLoadedComments = null;
            }
            if (lastOdtLoadHadXref) {
                hasCrossReferences = true;
                refreshCrossReferences();
            }
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }
    // ── ODT helper: tag a range of chars with a cross-reference target ───────
    private void tagXref(Paragraph para, int insertPos, int count, Long targetId) {
        if (targetId == null) return;
        for (int k = 0; k < count; k++)
            para.chars.get(insertPos + k).crossRefTargetId = targetId;
    }
    /** Tag a range of chars with a comment anchor ID. */
    private void tagComment(Paragraph para, int insertPos, int count, Long commentId) {
        if (commentId == null) return;
        for (int k = 0; k < count; k++)
            para.chars.get(insertPos + k).commentId = commentId;
    }
}
