package gui;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.font.TextLayout;
import java.awt.print.Printable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;

public class KavanaTextPane extends JPanel implements KeyListener, InputMethodListener,
        MouseListener, MouseMotionListener, MouseWheelListener, Printable, Scrollable {

    /**
     * Scaled by DPI and truncated toward zero by the int cast.
     */
    private int PADDING_TOP = (int)(0.9645669291338583 * KavanaTextPane.DPI);
    private int PADDING_LEFT = (int)(1.0 * KavanaTextPane.DPI);
    private int HEADER_HEIGHT;

    // ---- document model ----
    RichDocument document = new RichDocument();   // canonical content
    /**
     * Derived from document and must be rebuilt after every edit that changes text, style or
     * pagination.
     */
    private final List<VisualLine> visualLines = new ArrayList<>(); // cached wrapping

    TextStyle currentTypingStyle = TextStyle.defaultStyle(); // used when no selection
    private double zoomFactor = 1.0;
    public interface ZoomChangeListener { void onZoomChanged(double factor); }
    int lastTypingLine = -1;

    private Labels labels = new Labels() {};

    private final List<CanvasExtension> extensions = new java.util.ArrayList<>();

    private Font commentBalloonFont = null;
    /**
     * At most one balloon is open at a time; every opener closes the current one first.
     */
    private JWindow activeCommentBalloon = null;

    /** Per-real-line word-wrapped layout, with cached page geometry. */
    static final class VisualLine {
        int realLineIndex;
        final int offsetInRealLine;
        final int length;
        int height;
        int ascent;
        int pageIndex;
        int yOnPage;
        /**
         * -1 means not yet set.
         */
        int refYOnPage = -1;
        boolean isLastLineOfParagraph;
        // 1 = single column (the default); >1 = drawn in one of `columns` columns.
        int columns = 1;
        int columnIndex;     // 0-based column this visual line sits in
        int columnX;         // left edge (page-relative) of that column's text area
        boolean landscape;
        TextLayout layout;
        double contentWidth;
        AttributedString attributedText;
        boolean hasBaselineShift;
        /** 0-based row inside a table (-1 when this line isn't a table row). */
        int tableRowIndex = -1;

        VisualLine(int realLineIndex, int offsetInRealLine, int length) {
            this.realLineIndex = realLineIndex;
            this.offsetInRealLine = offsetInRealLine;
            this.length = length;
        }
    }

    /** One character in a paragraph, paired with the style to render it in. */
    static final class StyledChar {
        char ch;
        TextStyle style;
        /** When non-null, this char is a cross-reference anchor pointing to that target id. */
        Long crossRefTargetId;
        /** When non-null, this char is a comment anchor for the given thread id. */
        Long commentId;
        StyledChar(char ch, TextStyle style) { this.ch = ch; this.style = style; }
    }

    /**
     * Exports every comment thread as plain text to {@code file}, in a human-readable layout:
     * the anchored text, whether the thread is resolved, and each entry's author, timestamp and
     * text.
     */
    public void exportCommentsToText(File file) throws IOException {
        // FileOutputStream truncates an existing file. Threads are written in the iteration order
        // of document.comments.
        try (Writer w = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            boolean first = true;
            for (Map.Entry<Long, RichDocument.CommentThread> e : document.comments.entrySet()) {
                // Threads are separated by a blank line, with none after the last one.
                if (!first) w.write("\n");
                first = false;
                RichDocument.CommentThread t = e.getValue();
                w.write("Comment on: \"" + anchoredTextForComment(e.getKey()) + "\"\n");
                w.write("Status: " + (t.resolved ? "Resolved" : "Open") + "\n");
                for (RichDocument.CommentEntry entry : t.entries) {
                    // Instant prints ISO-8601 in UTC, unlike the balloon, which formats timestamps
                    // in the local default format.
                    w.write("  - " + entry.author + " (" + java.time.Instant.ofEpochMilli(entry.timestampMillis) + "): " + entry.text + "\n");
                }
            }
        }
    }

    /** Returns {realLineIndex, charIndex} for a comment id's first anchor, or null. */
    private int[] firstAnchorPositionForComment(long commentId) {
        // Scans in document order, so the first anchor is the earliest char carrying the id.
        for (int p = 0; p < document.getParagraphCount(); p++) {
            List<StyledChar> chars = document.getParagraph(p).chars;
            for (int i = 0; i < chars.size(); i++) {
                Long cid = chars.get(i).commentId;
                // The null check must come before the unboxing comparison with the long id.
                if (cid != null && cid == commentId) return new int[] { p, i };
            }
        }
        return null;
    }

    /**
     * Returns the on-screen (component coordinates) rectangle of the zero-width text position
     * {@code globalChar} of paragraph {@code line} — computed from the same visual-line x-math
     * caretXInLine already uses, so it stays correct across zoom, pagination, and column/margin/
     * indent offsets.
     */
    private Rectangle componentRectForPosition(int line, int globalChar) {
        VisualLine vl = null;
        for (VisualLine v : visualLines) {
            // The end bound is inclusive, so a position on a wrap boundary matches the earlier
            // visual line and places the caret at its end.
            if (v.realLineIndex == line
                    && globalChar >= v.offsetInRealLine
                    && globalChar <= v.offsetInRealLine + v.length) {
                vl = v;
                break;
            }
        }
        // Returns null when the paragraph has no visual line covering the position or the line has
        // no layout yet.
        if (vl == null || vl.layout == null) return null;
        double caretX = caretXInLine(vl, globalChar) ;
        int pageX = pageXFor(vl.pageIndex), pageY = pageYFor(vl.pageIndex);
        Paragraph p = document.getParagraph(vl.realLineIndex);
        int leftUnscaled = pageX + PADDING_LEFT + headingTextExtraOffset(p, vl)
                + listIndent(p) + captionTextExtraOffset(p, vl) + lineStartXOffset(vl);
        int lineYUnscaled = pageY + PADDING_TOP + HEADER_HEIGHT + vl.yOnPage;
        // Page coordinates are scaled by zoom first, and the centering offset is added afterwards
        // in component pixels. For example, left 100 plus caretX 20.4 at zoom 1.5 gives 180.6,
        // which rounds to 181 before centering.
        int px = (int) Math.round((leftUnscaled + caretX) * zoomFactor) + centeringOffsetX();
        int py = (int) Math.round(lineYUnscaled * zoomFactor);
        // At least 1 pixel tall, so a very small zoom still gives a usable anchor rectangle.
        int h = Math.max(1, (int) Math.round(vl.height * zoomFactor));
        return new Rectangle(px, py, 1, h);
    }

    /** Shared chrome for both balloon flavours: a title row with a close button, and
     *  Escape to close. */
    private BalloonPanel buildBalloonChrome(Color fill, String titleText) {
        BalloonPanel wrapper = new BalloonPanel(fill);
        wrapper.setLayout(new BorderLayout(6, 6));
        wrapper.setBorder(BorderFactory.createEmptyBorder(16, 12, 10, 12));
        // With the 12-pixel left and right borders this leaves 236 pixels, matching the text
        // areas' maximum width.
        wrapper.fixedWidth = 260;

        JLabel title = new JLabel(titleText);
        title.setFont(balloonFont(title.getFont(), Font.BOLD, 12f));

        IconGlyphButton closeBtn = new IconGlyphButton(0);
        closeBtn.setToolTipText(labels.closeTooltip());
        closeBtn.addActionListener(ev -> closeActiveCommentBalloon());

        JPanel overlayRow = new JPanel(new BorderLayout());
        overlayRow.setOpaque(false);
        overlayRow.add(title, BorderLayout.WEST);
        overlayRow.add(closeBtn, BorderLayout.EAST);
        wrapper.add(overlayRow, BorderLayout.NORTH);

        // WHEN_IN_FOCUSED_WINDOW lets Escape close the balloon while focus is inside the reply or
        // compose area.
        wrapper.registerKeyboardAction(ev -> closeActiveCommentBalloon(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        return wrapper;
    }

    /** Sets balloon content and opens it; it closes on focus loss and follows zoom, resize
     *  and scrolling. */
    private void finishOpeningBalloon(JWindow w, BalloonPanel balloon, Point componentPt,
                                      Supplier<Point> anchorResolver) {
        w.setContentPane(balloon);
        w.pack();
        positionBalloonWindow(w, componentPt);
        w.addWindowFocusListener(new WindowAdapter() {
            @Override public void windowLostFocus(WindowEvent e) { closeActiveCommentBalloon(); }
        });
        registerBalloonReposition(w, anchorResolver);
        // Assigned before setVisible so the reposition guard and the focus-loss close already
        // treat this window as the active one once it appears.
        activeCommentBalloon = w;
        w.setVisible(true);
    }

    private void positionBalloonWindow(JWindow w, Point componentPt) {
        // Copied because convertPointToScreen mutates its argument. When the pane isn't showing,
        // the component point is used as a screen point unchanged.
        Point screenPt = new Point(componentPt);
        if (isShowing()) {
            SwingUtilities.convertPointToScreen(screenPt, this);
        }
        // Placed 4 pixels below the point; the resolvers pass the bottom of the caret rectangle.
        w.setLocation(screenPt.x, screenPt.y + 4);
    }

    /** Moves {@code w} back to its recomputed anchor when the document zooms, resizes or
     *  scrolls; the listeners are removed once the window is closed. */
    private void registerBalloonReposition(JWindow w, Supplier<Point> anchorResolver) {
        Runnable reposition = () -> {
            // Only the balloon that is still active and showing moves. Listeners left over from a
            // replaced balloon do nothing until their windowClosed removes them.
            if (w != activeCommentBalloon || !w.isShowing()) return;
            Point anchor = anchorResolver.get();
            if (anchor != null) {
                positionBalloonWindow(w, anchor);
            }
        };
        ZoomChangeListener zoomListener = factor -> reposition.run();
        ComponentAdapter resizeListener = new ComponentAdapter() {
            @Override public void componentResized(ComponentEvent e) { reposition.run(); }
        };
        addZoomChangeListener(zoomListener);
        addComponentListener(resizeListener);
        javax.swing.event.ChangeListener scrollListener = null;
        // The scroll listener is registered only when the pane sits directly in a JViewport at
        // open time.
        if (getParent() instanceof JViewport) {
            scrollListener = cev -> reposition.run();
            ((JViewport) getParent()).addChangeListener(scrollListener);
        }
        final javax.swing.event.ChangeListener scrollListenerFinal = scrollListener;
        w.addWindowListener(new WindowAdapter() {
            @Override public void windowClosed(WindowEvent e) {
                removeZoomChangeListener(zoomListener);
                removeComponentListener(resizeListener);
                if (scrollListenerFinal != null && getParent() instanceof JViewport) {
                    ((JViewport) getParent()).removeChangeListener(scrollListenerFinal);
                }
            }
        });
    }

    /** Opens the mini panel for an existing thread anchored at componentPt (component coords). */
    private void showCommentBalloon(long commentId, Point componentPt) {
        closeActiveCommentBalloon();
        RichDocument.CommentThread thread = document.comments.get(commentId);
        // For an unknown id, the previous balloon is already closed and nothing opens.
        if (thread == null) return;

        Color fill = commentBalloonFillColor(thread.resolved);
        JWindow w = new JWindow(SwingUtilities.getWindowAncestor(this));
        BalloonPanel balloon = buildBalloonChrome(fill,
                thread.resolved ? labels.commentBalloonTitleResolved()
                                : labels.commentBalloonTitle());

        JPanel entriesPanel = new JPanel();
        entriesPanel.setOpaque(false);
        entriesPanel.setLayout(new BoxLayout(entriesPanel, BoxLayout.Y_AXIS));
        java.text.DateFormat fmt = java.text.DateFormat.getDateTimeInstance(
                java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT);
        for (RichDocument.CommentEntry en : thread.entries) {
            JLabel authorLbl = new JLabel(en.author + "  ·  " + fmt.format(new java.util.Date(en.timestampMillis)));
            authorLbl.setFont(balloonFont(authorLbl.getFont(), Font.BOLD, 11f));
            authorLbl.setAlignmentX(Component.LEFT_ALIGNMENT);
            JTextArea ta = new JTextArea(en.text);
            ta.setEditable(false);
            ta.setOpaque(false);
            ta.setLineWrap(true);
            ta.setWrapStyleWord(true);
            ta.setFont(balloonFont(ta.getFont(), Font.PLAIN, 12f));
            ta.setAlignmentX(Component.LEFT_ALIGNMENT);
            ta.setMaximumSize(new Dimension(236, Integer.MAX_VALUE));
            entriesPanel.add(authorLbl);
            entriesPanel.add(ta);
            entriesPanel.add(Box.createVerticalStrut(8));
        }
        JScrollPane scroll = new JScrollPane(entriesPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setOpaque(false);
        scroll.getViewport().setOpaque(false);
        scroll.setBorder(null);
        // Size to the entries' natural height, capped, and let long threads scroll.
        int naturalHeight = entriesPanel.getPreferredSize().height;
        // The scroll height is clamped to 24–220. For example, a natural height of 500 scrolls
        // inside 220, and 10 is raised to 24.
        scroll.setPreferredSize(new Dimension(248, Math.max(24, Math.min(220, naturalHeight))));

        JTextArea replyArea = new JTextArea(2, 20);
        replyArea.setLineWrap(true);
        replyArea.setWrapStyleWord(true);
        replyArea.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(fill.darker()),
                BorderFactory.createEmptyBorder(3, 4, 3, 4)));
        if (commentBalloonFont != null) replyArea.setFont(balloonFont(replyArea.getFont(), Font.PLAIN, 12f));
        IconGlyphButton sendBtn = new IconGlyphButton(1);
        sendBtn.setToolTipText(labels.sendTooltip());
        Runnable postReply = () -> {
            String txt = replyArea.getText().trim();
            // Whitespace-only replies are ignored, and the balloon stays open.
            if (!txt.isEmpty()) {
                replyToComment(commentId, txt);
                // Rebuilds the balloon so the new entry appears. showCommentBalloon closes this
                // window first.
                showCommentBalloon(commentId, componentPt);
            }
        };
        sendBtn.addActionListener(ev -> postReply.run());
        JPanel replyRow = new JPanel(new BorderLayout(4, 0));
        replyRow.setOpaque(false);
        replyRow.add(replyArea, BorderLayout.CENTER);
        replyRow.add(sendBtn, BorderLayout.EAST);

        JButton resolveBtn = new JButton(thread.resolved ? labels.reopenComment() : labels.resolveComment());
        JButton deleteBtn = new JButton(labels.deleteComment());
        for (JButton b : new JButton[]{resolveBtn, deleteBtn}) {
            b.setFocusable(true);
            b.setMargin(new Insets(2, 6, 2, 6));
            if (commentBalloonFont != null) b.setFont(balloonFont(b.getFont(), Font.PLAIN, b.getFont().getSize2D()));
        }
        resolveBtn.addActionListener(ev -> {
            setCommentResolved(commentId, !thread.resolved);
            // thread.resolved was read when this balloon was built, so the rebuilt balloon is
            // needed to show the flipped state.
            showCommentBalloon(commentId, componentPt); // reopen with the flipped state
        });
        deleteBtn.addActionListener(ev -> {
            // The balloon is closed before the modal dialog opens, because the dialog takes focus
            // and the focus-loss listener would otherwise close the balloon while the dialog is
            // up.
            closeActiveCommentBalloon();
            int confirm = JOptionPane.showConfirmDialog(KavanaTextPane.this,
                    labels.deleteComment() + "?", labels.deleteComment(),
                    JOptionPane.YES_NO_OPTION);
            if (confirm == JOptionPane.YES_OPTION) {
                deleteComment(commentId);
            }
            // Focus returns to the editor whether or not the comment was deleted.
            requestFocusInWindow();
        });
        JPanel actionsRow = new JPanel();
        actionsRow.setOpaque(false);
        actionsRow.setLayout(new BoxLayout(actionsRow, BoxLayout.Y_AXIS));
        resolveBtn.setAlignmentX(Component.RIGHT_ALIGNMENT);
        deleteBtn.setAlignmentX(Component.RIGHT_ALIGNMENT);
        actionsRow.add(resolveBtn);
        actionsRow.add(Box.createVerticalStrut(4));
        actionsRow.add(deleteBtn);

        JPanel bottom = new JPanel(new BorderLayout(0, 4));
        bottom.setOpaque(false);
        bottom.add(replyRow, BorderLayout.NORTH);
        bottom.add(actionsRow, BorderLayout.SOUTH);

        balloon.add(scroll, BorderLayout.CENTER);
        balloon.add(bottom, BorderLayout.SOUTH);

        // The anchor's paragraph and char indices are captured once at open. Later repositioning
        // only recomputes their on-screen geometry from these indices.
        int[] firstAnchor = firstAnchorPositionForComment(commentId);
        // Without an anchor the resolver yields null, and the balloon stays where it was last
        // placed.
        Supplier<Point> anchorResolver = (firstAnchor == null)
                ? () -> null
                : () -> {
                    Rectangle r = componentRectForPosition(firstAnchor[0], firstAnchor[1]);
                    return r == null ? null : new Point(r.x, r.y + r.height);
                };
        finishOpeningBalloon(w, balloon, componentPt, anchorResolver);
        // Requested after the window is visible, since a hidden window cannot take focus.
        replyArea.requestFocusInWindow();
    }

    /** Opens the mini panel for a new thread anchored at the start of the current selection. */
    private void showAddCommentBalloon(Point componentPt) {
        // Without a selection this returns before closing, so any open balloon stays.
        if (!hasSelection()) return;
        closeActiveCommentBalloon();
        int[] sel = normalizedSelection();
        int selLine = sel[0], selChar = sel[1];

        JWindow w = new JWindow(SwingUtilities.getWindowAncestor(this));
        BalloonPanel balloon = buildBalloonChrome(addCommentBalloonFillColor(),
                labels.addCommentBalloonTitle());

        JTextArea composeArea = new JTextArea(3, 20);
        composeArea.setLineWrap(true);
        composeArea.setWrapStyleWord(true);
        composeArea.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Color.GRAY),
                BorderFactory.createEmptyBorder(3, 4, 3, 4)));
        if (commentBalloonFont != null) composeArea.setFont(balloonFont(composeArea.getFont(), Font.PLAIN, 12f));
        IconGlyphButton sendBtn = new IconGlyphButton(1);
        sendBtn.setToolTipText(labels.sendTooltip());
        Runnable submit = () -> {
            String txt = composeArea.getText().trim();
            // Whitespace-only text adds nothing, but the balloon still closes.
            if (!txt.isEmpty()) {
                addCommentOnSelection(txt);
            }
            closeActiveCommentBalloon();
            requestFocusInWindow();
        };
        sendBtn.addActionListener(ev -> submit.run());
        JPanel composeRow = new JPanel(new BorderLayout(4, 0));
        composeRow.setOpaque(false);
        composeRow.add(composeArea, BorderLayout.CENTER);
        composeRow.add(sendBtn, BorderLayout.EAST);

        balloon.add(composeRow, BorderLayout.CENTER);

        Supplier<Point> anchorResolver = () -> {
            Rectangle r = componentRectForPosition(selLine, selChar);
            return r == null ? null : new Point(r.x, r.y + r.height);
        };
        finishOpeningBalloon(w, balloon, componentPt, anchorResolver);
        composeArea.requestFocusInWindow();
    }

    private void closeActiveCommentBalloon() {
        if (activeCommentBalloon != null) {
            JWindow w = activeCommentBalloon;
            activeCommentBalloon = null; // set first so any nested close cannot re-dispose
            w.dispose();
        }
    }

    /**
     * Extensions are asked first, and the first one returning true consumes the change. A throwing
     * extension is skipped so the others still get a chance.
     */
    private void applyStyleTransform(Function<TextStyle, TextStyle> fn) {
        for (CanvasExtension ext : extensions) {
            try { if (ext.applyTextStyle(fn)) return; }
            catch (RuntimeException ignored) {}
        }
        // While editing a cell, an empty cell selection changes only the typing style, and the
        // paragraph selection is never touched.
        if (isEditingCell()) {
            if (hasBlockCellSelection()) {
                applyStyleTransformToCellBlockSelection(fn);
            } else if (hasCellSelection()) {
                applyStyleTransformToCellSelection(fn);
            } else {
                currentTypingStyle = fn.apply(currentTypingStyle);
            }
            return;
        }
        if (!hasSelection()) {
            currentTypingStyle = fn.apply(currentTypingStyle);
            return;
        }
        int[] n = normalizedSelection();
        int startLine = n[0], startChar = n[1], endLine = n[2], endChar = n[3];
        // The snapshot is taken before any paragraph changes and covers exactly the lines that are
        // restyled.
        pushUndoSnapshot(startLine, endLine);
        lastTypingLine = -1;
        for (int line = startLine; line <= endLine; line++) {
            Paragraph p = document.getParagraph(line);
            int from = (line == startLine) ? startChar : 0;
            int to   = (line == endLine)   ? endChar   : p.length();
            p.applyStyle(from, to, fn);
        }
        // The cached visual lines must be rebuilt after styling, since style changes alter widths
        // and wrapping.
        relayoutRange(startLine, endLine, startLine, endLine);
    }

    /**
     * Toggles negate the flag of each style the transform receives, whereas the set variants force
     * a fixed value.
     */
    public void toggleBoldOnSelectionOrCaret()          { applyStyleTransform(s -> s.withBold(!s.bold)); }
    public void toggleItalicOnSelectionOrCaret()        { applyStyleTransform(s -> s.withItalic(!s.italic)); }
    public void toggleUnderlineOnSelectionOrCaret()     { applyStyleTransform(s -> s.withUnderline(!s.underline)); }
    public void toggleStrikethroughOnSelectionOrCaret() { applyStyleTransform(s -> s.withStrikethrough(!s.strikethrough)); }

    public void setBoldOnSelectionOrCaret(boolean bold) { applyStyleTransform(s -> s.withBold(bold)); }
    public void setItalicOnSelectionOrCaret(boolean italic) { applyStyleTransform(s -> s.withItalic(italic)); }
    public void setUnderlineOnSelectionOrCaret(boolean underline) { applyStyleTransform(s -> s.withUnderline(underline)); }
    public void setStrikethroughOnSelectionOrCaret(boolean strikethrough) { applyStyleTransform(s -> s.withStrikethrough(strikethrough)); }

    /**
     * Superscript goes back to normal; normal or subscript becomes superscript.
     */
    public void toggleSuperscriptOnSelectionOrCaret() { applyStyleTransform(s -> s.withBaselineShift(s.baselineShift == TextStyle.BaselineShift.SUPERSCRIPT ? TextStyle.BaselineShift.NORMAL : TextStyle.BaselineShift.SUPERSCRIPT)); }
    public void toggleSubscriptOnSelectionOrCaret() { applyStyleTransform(s -> s.withBaselineShift(s.baselineShift == TextStyle.BaselineShift.SUBSCRIPT ? TextStyle.BaselineShift.NORMAL : TextStyle.BaselineShift.SUBSCRIPT)); }

    public void setColorOnSelectionOrCaret(Color c) {
        if (applyColorToExtensions(c, false)) return;
        applyStyleTransform(s -> s.withColor(c));
    }
    public void setHighlightOnSelectionOrCaret(Color color) {
        if (applyColorToExtensions(color, true)) return;
        applyStyleTransform(s -> s.withHighlight(color));
    }

    /** Routes a toolbar colour to the first extension accepting it. {@code highlight} selects
     *  background vs. text colour; a null text colour is never routed. Returns true when an
     *  extension consumed the colour. */
    public boolean applyColorToExtensions(Color c, boolean highlight) {
        // A null text colour is never offered to extensions and falls through to the style
        // transform, while a null highlight is still routed.
        if (!highlight && c == null) return false;
        // Iterates a copy so an extension may add or remove extensions while handling the colour.
        for (CanvasExtension ext : new ArrayList<>(extensions)) {
            try {
                if (highlight ? ext.applyHighlightColor(c) : ext.applyTextColor(c)) return true;
            } catch (RuntimeException ignored) {
            }
        }
        return false;
    }

    /** The extension-provided toolbar palette contribution, or {@code null} to show the default
     *  one. The first contribution with at least two entries wins. */
    public Color[] getExtensionToolbarColors() {
        for (CanvasExtension ext : new ArrayList<>(extensions)) {
            Color[] c = null;
            try { c = ext.toolbarColors(); } catch (RuntimeException ignored) {}
            // Contributions with fewer than two colours are ignored, and a throwing extension
            // counts as none.
            if (c != null && c.length >= 2) return c;
        }
        return null;
    }

    private final List<Runnable> extensionSelectionListeners = new ArrayList<>();

    public void addExtensionSelectionListener(Runnable l) { extensionSelectionListeners.add(l); }
    public void removeExtensionSelectionListener(Runnable l) { extensionSelectionListeners.remove(l); }

    public void notifyExtensionSelectionChanged() {
        // Iterates a copy so a listener can unregister itself while running.
        for (Runnable l : new ArrayList<>(extensionSelectionListeners)) l.run();
    }
}
