package gui;
import java.awt.Color;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.print.Printable;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Scrollable;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.rtf.RTFEditorKit;

public class KavanaTextPane extends JPanel implements KeyListener, InputMethodListener, MouseListener, MouseMotionListener, MouseWheelListener, Printable, Scrollable {

    private final Set<Long> brokenXrefTargets = new HashSet<>();

    RichDocument document = new RichDocument();

    int caretLine = 0;
    int caretChar = 0;

    TextStyle currentTypingStyle = TextStyle.defaultStyle();

    private String fileName;
    int lastTypingLine = -1;
    private Object[] pendingOdtShapeImport;

    // Extensions
    private final List<CanvasExtension> extensions = new ArrayList<>();
    private final Map<String, byte[]> pendingExtensionState = new HashMap<>();

    /**
     * Indexed by heading level 0..5. Index 0 is normal body text.
     */
    private static final int[] HEADING_FONT_SIZES = {12, 24, 20, 16, 14, 12};
    private static final boolean[] HEADING_BOLD;

    private int lastLoadedXdkVersion = -1;

    public static final class TableRow {
        List<TableCell> cells = new ArrayList<>();

        TableRow() {}

        TableRow(int columnCount) {
            for (int c = 0; c < columnCount; c++) {
                cells.add(new TableCell());
            }
        }

        /**
         * Deep copy: every cell is copied. The no-argument constructor leaves the row with zero
         * cells.
         */
        TableRow copy() {
            TableRow r = new TableRow();
            for (TableCell c : cells) {
                r.cells.add(c.copy());
            }
            return r;
        }

        // Like copy() but uses copyForPaste on each cell.
        TableRow copyForPaste() {
            TableRow r = new TableRow();
            for (TableCell c : cells) {
                r.cells.add(c.copyForPaste());
            }
            return r;
        }
    }

    public void clearFormattingOnSelectionOrCaret() {
        // Without a selection only the typing style is reset. No undo snapshot is taken.
        if (!hasSelection()) {
            currentTypingStyle = TextStyle.defaultStyle();
            return;
        }

        int[] n = normalizedSelection();
        int startLine = n[0], startChar = n[1], endLine = n[2], endChar = n[3];

        pushUndoSnapshot(startLine, endLine);
        lastTypingLine = -1;

        for (int line = startLine; line <= endLine; line++) {
            Paragraph para = document.getParagraph(line);
            int from = (line == startLine) ? startChar : 0;
            int to = (line == endLine) ? endChar : para.length();
            para.applyStyle(from, to, s -> TextStyle.defaultStyle());
            // The heading level is dropped for every touched paragraph, even when only part of it
            // is selected.
            para.headingLevel = 0;
        }

        relayoutRange(startLine, endLine, startLine, endLine);
    }

    public void setFontSizeOnSelectionOrCaret(int size) {
        applyStyleTransform(s -> s.withFontSize(size));
    }

    public void setFontFamilyOnSelectionOrCaret(String family) {
        applyStyleTransform(s -> s.withFontFamily(family));
    }

    public void setAlignmentOnSelectionOrCaret(Paragraph.Alignment align) {
        // Give extensions first refusal
        for (CanvasExtension ext : extensions) {
            try {
                if (ext.applyAlignment(align)) return;
            } catch (RuntimeException ignored) {}
        }
        int startLine, endLine;
        if (hasSelection()) {
            int[] n = normalizedSelection();
            startLine = n[0];
            endLine = n[2];
        } else {
            startLine = endLine = caretLine;
        }

        boolean anyChange = false;
        for (int i = startLine; i <= endLine; i++) {
            if (document.getParagraph(i).alignment != align) {
                anyChange = true;
                break;
            }
        }
        // If no paragraph would change, no undo snapshot is pushed.
        if (!anyChange) return;

        pushUndoSnapshot(startLine, endLine);
        lastTypingLine = -1;

        for (int i = startLine; i <= endLine; i++) {
            document.getParagraph(i).alignment = align;
        }

        relayoutRange(startLine, endLine, startLine, endLine);
        ensureCaretVisible();
        repaint();
    }

    public void setHeadingLevel(int level) {
        int clampedLevel = Math.max(0, Math.min(5, level));
        int startLine, endLine;
        if (hasSelection()) {
            int[] n = normalizedSelection();
            startLine = n[0];
            endLine = n[2];
        } else {
            startLine = endLine = caretLine;
        }

        // The level was clamped to 0..5, so it always indexes these six-entry tables. Level 0 is
        // body text at 12 pt, and level 2 gives 20 pt.
        int fontSize = HEADING_FONT_SIZES[clampedLevel];
        boolean bold = HEADING_BOLD[clampedLevel];

        boolean anyChange = false;
        // The outer condition also tests anyChange, because the inner break only leaves the
        // per-character loop.
        for (int i = startLine; i <= endLine && !anyChange; i++) {
            Paragraph para = document.getParagraph(i);
            if (para.headingLevel != clampedLevel) { anyChange = true; break; }
            for (int k = 0; k < para.length(); k++) {
                TextStyle ts = para.styleAt(k);
                if (ts.bold != bold || ts.fontSize != fontSize) { anyChange = true; break; }
            }
        }
        if (!anyChange) return;

        pushUndoSnapshot(startLine, endLine);
        lastTypingLine = -1;

        // Whole paragraphs are restyled even when the selection covers only part of one.
        for (int i = startLine; i <= endLine; i++) {
            Paragraph para = document.getParagraph(i);
            para.headingLevel = clampedLevel;
            para.applyStyle(0, para.length(), s -> s.withBold(bold).withFontSize(fontSize));
        }

        relayoutRange(startLine, endLine, startLine, endLine);
        ensureCaretVisible();
        repaint();
    }

    /**
     * Test/dev helper: sets {@link Paragraph#pageBreakBefore} on the given
     * paragraph index, then relayouts and repaints. Throws if the index is
     * out of range.
     */
    public void debugSetPageBreakBefore(int paragraphIndex, boolean value) {
        // This changes the paragraph directly and pushes no undo snapshot.
        if (paragraphIndex < 0 || paragraphIndex >= document.getParagraphCount()) {
            throw new IndexOutOfBoundsException("paragraphIndex " + paragraphIndex
                    + " out of bounds for document with " + document.getParagraphCount() + " paragraphs");
        }
        Paragraph para = document.getParagraph(paragraphIndex);
        para.pageBreakBefore = value;
        relayoutRange(paragraphIndex, paragraphIndex, paragraphIndex, paragraphIndex);
        ensureCaretVisible();
        repaint();
    }

    /** Returns the heading level of the paragraph at the current caret. */
    public int getHeadingLevelAtCaret() {
        return document.getParagraph(caretLine).headingLevel;
    }

    // ---- List / indent API ----

    public void setListTypeOnSelectionOrCaret(Paragraph.ListType type) {
        int startLine, endLine;
        if (hasSelection()) {
            int[] n = normalizedSelection();
            startLine = n[0];
            endLine   = n[2];
        } else {
            startLine = endLine = caretLine;
        }
        pushUndoSnapshot(startLine, endLine);
        lastTypingLine = -1;
        boolean allAlreadyThisType = true;
        for (int i = startLine; i <= endLine; i++) {
            Paragraph para = document.getParagraph(i);
            if (para.isImage()) continue;
            if (para.listType != type) { allAlreadyThisType = false; break; }
        }
        // Toggle: when every non-image paragraph already has this type, the list is removed
        // instead. A range of only images also ends up as NONE, but images are never touched.
        Paragraph.ListType newType = allAlreadyThisType ? Paragraph.ListType.NONE : type;
        for (int i = startLine; i <= endLine; i++) {
            Paragraph para = document.getParagraph(i);
            if (para.isImage()) continue;
            para.listType = newType;
            // A list paragraph needs a level of at least 1.
            if (newType != Paragraph.ListType.NONE && para.listLevel < 1) para.listLevel = 1;
        }
        relayoutRange(startLine, endLine, startLine, endLine);
        ensureCaretVisible();
        repaint();
    }

    private void handleTabKey(boolean shift) {
        Paragraph cur = document.getParagraph(caretLine);
        // Tab is ignored in image, table and structural-marker paragraphs.
        if (cur.isImage() || cur.isTable() || cur.isStructuralMarker()) return;

        // List indent takes priority when: (a) selection spans more than one paragraph and
        // at least one paragraph is list-type, or (b) caret is at position 0 of a list item.
        boolean multiPara = false, anyList = false;
        if (hasSelection()) {
            int[] n = normalizedSelection();
            multiPara = (n[0] != n[2]);
            for (int i = n[0]; i <= n[2]; i++)
                if (document.getParagraph(i).listType != Paragraph.ListType.NONE) anyList = true;
        }
        boolean listStart = !hasSelection()
                && cur.listType != Paragraph.ListType.NONE
                && caretChar == 0;

        if ((hasSelection() && multiPara && anyList) || listStart) {
            indentListLevelOnSelectionOrCaret(shift ? -1 : 1);
            return;
        }

        if (shift) {
            if (!hasSelection() && caretChar > 0
                    && cur.chars.get(caretChar - 1).ch == '\t') {
                pushUndoSnapshot(caretLine, caretLine);
                lastTypingLine = -1;
                // The absolute offset is taken before the delete, while it still names the tab
                // being removed.
                int off = toAbsoluteOffset(new int[]{caretLine, caretChar - 1});
                cur.delete(caretChar - 1, caretChar);
                caretChar--;
                notifyDelete(off, off + 1);
                relayoutRange(caretLine, caretLine, caretLine, caretLine);
                ensureCaretVisible();
                repaint();
                fireCaretUpdate();
            } else if (!hasSelection() && cur.listType != Paragraph.ListType.NONE) {
                indentListLevelOnSelectionOrCaret(-1);
            }
            return;
        } else {
            insertTypedChar('\t');
        }
    }

    /** delta > 0 indents (deeper), delta < 0 outdents (shallower). */
    public void indentListLevelOnSelectionOrCaret(int delta) {
        int startLine, endLine;
        if (hasSelection()) {
            int[] n = normalizedSelection();
            startLine = n[0];
            endLine   = n[2];
        } else {
            startLine = endLine = caretLine;
        }
        boolean anyChange = false;
        for (int i = startLine; i <= endLine; i++) {
            Paragraph para = document.getParagraph(i);
            // Indenting a plain non-image paragraph turns it into a level-1 bullet. Outdenting
            // leaves it alone.
            if (para.listType == Paragraph.ListType.NONE) {
                if (delta > 0 && !para.isImage()) { anyChange = true; break; }
            } else {
                anyChange = true; break;
            }
        }
        if (!anyChange) return;

        pushUndoSnapshot(startLine, endLine);
        lastTypingLine = -1;
        for (int i = startLine; i <= endLine; i++) {
            Paragraph para = document.getParagraph(i);
            if (para.listType == Paragraph.ListType.NONE) {
                if (delta > 0 && !para.isImage()) {
                    para.listType = Paragraph.ListType.BULLET;
                    para.listLevel = 1;
                }
            } else {
                // Existing list items move by delta, bounded by clampListLevel.
                para.listLevel = clampListLevel(para.listLevel + delta);
            }
        }
        relayoutRange(startLine, endLine, startLine, endLine);
        ensureCaretVisible();
        repaint();
    }

    public Paragraph.ListType getListTypeAtCaret() {
        return document.getParagraph(caretLine).listType;
    }

    public int getListLevelAtCaret() {
        return document.getParagraph(caretLine).listLevel;
    }

    public void setAlignment(int startOffset, int endOffset, Paragraph.Alignment align) {
        // Negative offsets are clamped to 0, and the two ends may be given in either order.
        int[] start = fromAbsoluteOffset(Math.max(0, startOffset));
        int[] end = fromAbsoluteOffset(Math.max(0, endOffset));

        int startLine = Math.min(start[0], end[0]);
        int endLine = Math.max(start[0], end[0]);

        boolean anyChange = false;
        for (int i = startLine; i <= endLine; i++) {
            if (document.getParagraph(i).alignment != align) {
                anyChange = true;
                break;
            }
        }
        if (!anyChange) return;

        pushUndoSnapshot(startLine, endLine);
        lastTypingLine = -1;

        for (int i = startLine; i <= endLine; i++) {
            document.getParagraph(i).alignment = align;
        }
        relayoutRange(startLine, endLine, startLine, endLine);
        repaint();
    }

    private void refreshTypingStyle() {
        Paragraph para = document.getParagraph(caretLine);
        if (para.length() == 0) return;
        // The caret takes the style of the character before it. At column 0 it takes the style of
        // the first character. An empty paragraph keeps the current typing style unchanged.
        int idx = (caretChar > 0) ? caretChar - 1 : 0;
        int[] run = crossReferenceRunBoundsAt(caretLine, idx);
        if (run != null) {
            // Caret sitting on/at the end of a cross-reference run should type
            // with the style of the text BEFORE the link, not of the link
            // itself.
            idx = run[0] - 1;
            if (idx < 0) {
                currentTypingStyle = TextStyle.defaultStyle();
                return;
            }
        } else if (para.noteKind == Paragraph.NoteKind.TABLE_NOTE
                && idx < "Note: ".length()) {
            // Caret sitting on the "Note: " label of a TABLE_NOTE paragraph:
            // report the default style.
            currentTypingStyle = TextStyle.defaultStyle();
            return;
        }
        currentTypingStyle = para.styleAt(idx);
    }

    public void loadFromFile(File file) {
        setBusy(true);
        try {
            // Reset extension state before parsing.
            pendingExtensionState.clear();
            pendingOdtShapeImport = null;

            // lastLoadedXdkVersion survives between loads, so this flag limits the outdated-format
            // notice to loads that actually read an .xdk file.
            boolean loadedXdkThisCall = false;
            try {
                String name = file.getName().toLowerCase();
                if (name.endsWith(".rtf")) {
                    loadRtf(file);
                } else if (name.endsWith(".html") || name.endsWith(".htm")) {
                    loadHtml(file);
                } else if (name.endsWith(".odt")) {
                    loadOdt(file);
                } else if (name.endsWith(".xdk")) {
                    loadXdk(file);
                    loadedXdkThisCall = true;
                } else {
                    List<String> raw = Files.readAllLines(file.toPath());
                    // An empty file still yields one empty paragraph, because the caret reset
                    // below needs paragraph 0 to exist.
                    if (raw.isEmpty()) raw = List.of("");
                    document = new RichDocument();
                    brokenXrefTargets.clear();
                    document.getParagraphs().clear();
                    for (String line : raw)
                        document.getParagraphs().add(new Paragraph(line, TextStyle.defaultStyle()));
                }

                // Old caret, selection and undo positions may point past the new content, so they
                // are reset only after the document has been replaced.
                caretLine = 0;
                caretChar = 0;
                clearSelection();
                invalidateTrackedPositions();
                resetUndoAndDirtyState();

                currentTypingStyle = TextStyle.defaultStyle();
                fileName = file.getPath();
                // Layout runs before extensions are notified and before the ODT shapes are
                // delivered, so both see a laid-out document.
                relayout();
                notifyExtensionsDocumentLoaded();
                deliverOdtShapeImport();
                ensureCaretVisible();

                // Notify about an older .xdk format version once the document is loaded.
                if (loadedXdkThisCall && isLastLoadedXdkOutdated()) {
                    // The current format version is written into the message as 2.
                    JOptionPane.showMessageDialog(this,
                            "This document was created with an older version of this application "
                            + "(format version " + lastLoadedXdkVersion + ", current is "
                            + "2). It will be upgraded to the current format "
                            + "automatically the next time you save it.",
                            "Older Document Format", JOptionPane.INFORMATION_MESSAGE);
                }
            } catch (IOException e) {
                JOptionPane.showMessageDialog(this, "Failed to load file: " + e.getMessage());
            } catch (Exception e) {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                JTextArea trace = new JTextArea(sw.toString(), 20, 80);
                trace.setEditable(false);
                JOptionPane.showMessageDialog(this, new JScrollPane(trace),
                        "Failed to load file - " + e.getClass().getSimpleName(),
                        JOptionPane.ERROR_MESSAGE);
            }
        } finally {
            setBusy(false);
        }
    }

    public void saveToFile(File file) {
        setBusy(true);
        try {
            String name = file.getName().toLowerCase();
            if (name.endsWith(".rtf")) {
                saveRtf(file);
            } else if (name.endsWith(".html") || name.endsWith(".htm")) {
                saveHtml(file);
            } else if (name.endsWith(".odt")) {
                saveOdt(file);
            } else if (name.endsWith(".xdk")) {
                saveXdk(file);
            } else {
                List<String> out = new ArrayList<>();
                for (Paragraph p : document.getParagraphs())
                    out.add(p.getPlainText());
                // Files.write writes UTF-8 and puts a line separator after every paragraph,
                // matching the readAllLines used for loading.
                Files.write(file.toPath(), out);
            }
            // The file name is recorded and the document marked saved only after the write
            // succeeded. On an IOException both stay as they were.
            fileName = file.getPath();
            markSaved();
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, "Failed to save file: " + e.getMessage());
        } finally {
            setBusy(false);
        }
    }

    public void saveAsTxt(File file) {
        setBusy(true);
        try {
            List<String> out = new ArrayList<>();
            for (Paragraph p : document.getParagraphs())
                out.add(p.getPlainText());
            Files.write(file.toPath(), out);
            fileName = file.getPath();
            markSaved();
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, "Failed to save file: " + e.getMessage());
        } finally {
            setBusy(false);
        }
    }

    private SimpleAttributeSet toAttributeSet(TextStyle style) {
        SimpleAttributeSet a = new SimpleAttributeSet();
        StyleConstants.setBold(a, style.bold);
        StyleConstants.setItalic(a, style.italic);
        StyleConstants.setUnderline(a, style.underline);
        StyleConstants.setStrikeThrough(a, style.strikethrough);
        StyleConstants.setSuperscript(a, style.baselineShift == TextStyle.BaselineShift.SUPERSCRIPT);
        StyleConstants.setSubscript(a, style.baselineShift == TextStyle.BaselineShift.SUBSCRIPT);
        StyleConstants.setForeground(a, style.color);
        if (style.highlight != null)
            StyleConstants.setBackground(a, style.highlight);
        StyleConstants.setFontFamily(a, style.fontFamily);
        StyleConstants.setFontSize(a, style.fontSize);
        return a;
    }

    private TextStyle fromAttributeSet(AttributeSet attrs) {
        Color color = StyleConstants.getForeground(attrs);
        // An unset background is left as null, so no highlight is invented for plain text.
        Color highlight = attrs.isDefined(StyleConstants.Background)
                ? StyleConstants.getBackground(attrs) : null;
        String family = StyleConstants.getFontFamily(attrs);
        int size = StyleConstants.getFontSize(attrs);
        TextStyle.BaselineShift baseline =
                StyleConstants.isSuperscript(attrs) ? TextStyle.BaselineShift.SUPERSCRIPT
                : StyleConstants.isSubscript(attrs) ? TextStyle.BaselineShift.SUBSCRIPT
                : TextStyle.BaselineShift.NORMAL;

        return TextStyle.of(
                StyleConstants.isBold(attrs),
                StyleConstants.isItalic(attrs),
                StyleConstants.isUnderline(attrs),
                StyleConstants.isStrikeThrough(attrs),
                baseline,
                color != null ? color : Color.BLACK,
                highlight,
                family != null ? family : "Serif",
                size > 0 ? size : 12);
    }

    private byte[] paragraphsToRtfBytes(List<Paragraph> paragraphs) throws IOException {
        DefaultStyledDocument styledDoc = new DefaultStyledDocument();
        try {
            int offset = 0;

            for (Paragraph p : paragraphs) {
                int paraStart = offset;

                int n = p.length();
                int j = 0;

                while (j < n) {
                    TextStyle style = p.chars.get(j).style;

                    StringBuilder sb = new StringBuilder();
                    int k = j;
                    while (k < n && p.chars.get(k).style.sameStyle(style)) {
                        sb.append(p.chars.get(k).ch);
                        k++;
                    }

                    String text = sb.toString();
                    styledDoc.insertString(offset, text, toAttributeSet(style));
                    offset += text.length();
                    j = k;
                }

                // Every paragraph, including the last, gets a trailing newline. The alignment
                // range below covers the text plus that newline, so each paragraph element
                // receives its own alignment.
                styledDoc.insertString(offset, "\n", null);
                offset += 1;

                SimpleAttributeSet paraAttrs = new SimpleAttributeSet();
                StyleConstants.setAlignment(paraAttrs, toStyleConstantsAlignment(p.alignment));
                styledDoc.setParagraphAttributes(paraStart, offset - paraStart, paraAttrs, false);
            }
        } catch (BadLocationException e) {
            throw new IOException("Failed building document for RTF export", e);
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        RTFEditorKit rtf = new RTFEditorKit();
        try {
            rtf.write(out, styledDoc, 0, styledDoc.getLength());
        } catch (BadLocationException e) {
            throw new IOException("Failed to write RTF", e);
        }

        return out.toByteArray();
    }

    private void saveRtf(File file) throws IOException {
        byte[] bytes = writeRtfDocument(document.getParagraphs());
        Files.write(file.toPath(), bytes);
    }

    /**
     * Indices are handed out as the map size at first sight, so the first font or color seen gets
     * 0. LinkedHashMap keeps that insertion order for writing the tables. Table cells are walked
     * recursively and image paragraphs contribute nothing.
     */
    private void collectRtfFontsAndColors(List<Paragraph> paragraphs,
                                          LinkedHashMap<String, Integer> fonts,
                                          LinkedHashMap<Color, Integer> colors) {
        for (Paragraph p : paragraphs) {
            if (p.isTable()) {
                for (TableRow row : p.table.rows)
                    for (TableCell cell : row.cells)
                        collectRtfFontsAndColors(cell.paragraphs, fonts, colors);
            } else if (!p.isImage()) {
                for (int i = 0; i < p.length(); i++) {
                    TextStyle st = p.chars.get(i).style;
                    if (!fonts.containsKey(st.fontFamily))
                        fonts.put(st.fontFamily, fonts.size());
                    if (!colors.containsKey(st.color))
                        colors.put(st.color, colors.size());
                    if (st.highlight != null && !colors.containsKey(st.highlight))
                        colors.put(st.highlight, colors.size());
                }
            }
        }
    }

    private String escapeRtfText(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' || c == '{' || c == '}') {
                sb.append('\\').append(c);
            } else if (c < 128) {
                sb.append(c);
            } else {
                int code = c > 32767 ? c - 65536 : c;
                sb.append("\\u").append(code).append('?');
            }
        }
        return sb.toString();
    }

    private void writeRtfRuns(StringBuilder body, Paragraph p,
                              Map<String, Integer> fonts, Map<Color, Integer> colors) {
        int n = p.length();
        int j = 0;

        while (j < n) {
            TextStyle style = p.chars.get(j).style;
            Long xref = p.chars.get(j).crossRefTargetId;
            Long commentId = p.chars.get(j).commentId;
            StringBuilder text = new StringBuilder();
            // A run breaks whenever the style, the cross-reference target or the comment id
            // changes. That way each emitted group carries at most one \kavXref and one
            // \kavCommentRef marker, and the marker covers exactly that text.
            int k = j;
            while (k < n && p.chars.get(k).style.sameStyle(style)
                    && Objects.equals(p.chars.get(k).crossRefTargetId, xref)
                    && Objects.equals(p.chars.get(k).commentId, commentId)) {
                text.append(p.chars.get(k).ch);
                k++;
            }

            if (xref != null) {
                // Private RTF keyword identifying the link target — readers that
                // don't understand \kavXref still see the visible text.
                body.append("{\\*\\kavXref ").append(xref).append('}');
            }
            if (commentId != null) {
                // Same scheme as \kavXref but on a separate keyword.
                body.append("{\\*\\kavCommentRef ").append(commentId).append('}');
            }

            body.append('{');
            // fonts and colors must have been filled by collectRtfFontsAndColors over these same
            // paragraphs, or the lookup finds no index for a family or color.
            body.append("\\f").append(fonts.get(style.fontFamily));
            // RTF font sizes are in half-points, so a 12 pt style is written as \fs24.
            body.append("\\fs").append(style.fontSize * 2);
            // Color indices from collectRtfFontsAndColors start at 0. The +1 skips the first
            // color-table entry, which RTF reserves for the default color. The same shift applies
            // to \highlight.
            body.append("\\cf").append(colors.get(style.color) + 1);

            if (style.highlight != null)
                body.append("\\highlight").append(colors.get(style.highlight) + 1);

            if (style.bold) body.append("\\b");
            if (style.italic) body.append("\\i");
            if (style.underline) body.append("\\ul");
            if (style.strikethrough) body.append("\\strike");

            if (style.baselineShift == TextStyle.BaselineShift.SUPERSCRIPT)
                body.append("\\super");
            else if (style.baselineShift == TextStyle.BaselineShift.SUBSCRIPT)
                body.append("\\sub");

            // The space ends the last control word, so text starting with a letter or digit is not
            // read as part of the keyword.
            body.append(' ').append(escapeRtfText(text.toString()));
            body.append('}');

            j = k;
        }
    }
}
