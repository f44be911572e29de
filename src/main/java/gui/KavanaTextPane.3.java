package gui;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.font.TextHitInfo;
import java.awt.font.TextLayout;
import java.awt.print.Printable;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.Scrollable;

    public class KavanaTextPane extends JPanel implements KeyListener, InputMethodListener, 
            MouseListener, MouseMotionListener, MouseWheelListener, Printable, Scrollable {

        /** All live editors, held weakly. */
        private static final Set<KavanaTextPane> ALL_EDITORS = Collections.synchronizedSet(
                Collections.newSetFromMap(new WeakHashMap<KavanaTextPane, Boolean>()));

        /** General Document Margins */
        private int PADDING_TOP = (int) (0.9645669291338583 * KavanaTextPane.DPI);
        private int PADDING_LEFT = (int) (1.0 * KavanaTextPane.DPI);

        private boolean hasCrossReferences = false;
    	
    	/** Cross-reference targets whose paragraph no longer exists (the
    	 *  heading/caption was deleted). */
    	private final Set<Long> brokenXrefTargets = new HashSet<>();

    	/** Cross-reference run under the mouse as {line, start, end}.
    	 *  -1 when the pointer is on no reference. */
    	private int hoverXrefLine = -1;
    	private int hoverXrefStart;
    	private int hoverXrefEnd;

        /** Character at the left end of a bulleted-list line, per depth
         *  (cycles after three levels). */
        private static final String[] BULLET_CHARS = { "\u2022", "\u25E6", "\u25AA" };

        private int HEADER_HEIGHT;

        // ── Document, layout, caret ──────────────────────────────────────
        RichDocument document = new RichDocument();
        private final List<VisualLine> visualLines = new ArrayList<>();

        int caretLine = 0;   // logical line index
        int caretChar = 0;   // char offset within logical line

        TextStyle currentTypingStyle = TextStyle.defaultStyle();    // For typing a character when the text is empty, or after a line-return.

        private double zoomFactor = 1.0;

        /** The single editor instance, created lazily by getInstance(). */
        private static KavanaTextPane instance;

        /** Whether the document has unsaved changes. */
        private boolean changed = false;

        /** Notified whenever the dirty (unsaved-changes) flag changes. */
        public interface DirtyStateListener {
          void onDirtyStateChanged(boolean dirty);
        }

        private final List<DirtyStateListener> dirtyStateListeners = new ArrayList<>();

        /** Diagnostic: -Da4canvas.traceDirty prints a stack trace whenever
         *  the dirty flag changes. */
        private static final boolean TRACE_DIRTY = Boolean.getBoolean("a4canvas.traceDirty");

        public void addDirtyStateListener(DirtyStateListener l) {
          dirtyStateListeners.add(l);
        }

        public void removeDirtyStateListener(DirtyStateListener l) {
          dirtyStateListeners.remove(l);
        }

        /** Whether the document has unsaved changes. */
        public boolean isDirty() {
          return changed;
        }

        /** Shows or clears the wait cursor on this editor. */
        public void setBusy(boolean busy) {
          setCursor(Cursor.getPredefinedCursor(
                  busy ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
        }

        /** Sets the dirty flag and notifies the listeners when it changes.
         *  @param value   New 'changed' state value. */
        private void setChanged(boolean value) {
          // Return early when nothing changes, so the trace and the listeners fire only on a real
          // clean/dirty transition and never twice for the same state.
          if (changed == value) {
            return;
          }
          if (TRACE_DIRTY) {
            new Throwable("A4Canvas: the document became "
                + (value ? "DIRTY (unsaved)" : "clean")).printStackTrace();
          }
          changed = value;
          for (DirtyStateListener l : dirtyStateListeners) {
            l.onDirtyStateChanged(changed);
          }
        }

        int lastTypingLine = -1;
        
        private KavanaTextPane() {
          setFocusable(true);
          // With focus traversal keys enabled, Swing consumes Tab and Shift+Tab for focus
          // traversal, and the key listener would never see them.
          setFocusTraversalKeysEnabled(false);
          addKeyListener(this);
          // Menu shortcut + Shift + 8 toggles formatting-marks drawing.
          getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_8,
              Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | KeyEvent.SHIFT_DOWN_MASK),
              "toggleFormattingMarks");
          getActionMap().put("toggleFormattingMarks", new AbstractAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
              toggleFormattingMarks();
            }
          });
          addMouseListener(this);
          addMouseMotionListener(this);
          addMouseWheelListener(this);
          enableInputMethods(true);
          addInputMethodListener(this);
          addFocusListener(new FocusAdapter() {
              @Override public void focusLost(FocusEvent e) {
                // Drop any in-progress composing run when focus leaves, so uncommitted
                // input-method text is not left in the document.
                removeComposingRunIfAny();
                repaint();
              }
          });

          computeHeaderFooterHeights();
          buildContextMenu();         
          relayout();

          ALL_EDITORS.add(this);
        }

        public static KavanaTextPane getInstance() {
          if (instance == null) {
            instance = new KavanaTextPane(); // Single instance of this class!
          }
          return instance;
        }

        private Labels labels = new Labels() {};

        public Labels getLabels() {
          return labels;
        }

    /** The name that bylines a recorded change or comment; defaults to the
     *  OS login name. */
    private String commentAuthor = defaultCommentAuthor();

    private static String defaultCommentAuthor() {
      String osUser = System.getProperty("user.name");
      // Fall back to "Author" when the property is missing or blank, so a byline is never empty.
      return (osUser != null && !osUser.isBlank()) ? osUser : "Author";
    }

    /** The name that bylines a change or comment about to be recorded. */
    public String getCommentAuthor() {
      return commentAuthor;
    }

    /** Sets the given name that bylines a change or comment about to be recorded. */
    public void setCommentAuthor(String author) {
      // A null or blank name resets to the default rather than storing an empty byline.
      commentAuthor = (author == null || author.isBlank()) ? defaultCommentAuthor() : author;
    }

        static final class VisualLine {
            int realLineIndex;
            final int offsetInRealLine;   // offset within the real line
            final int length;
            // Computed geometry:
            int height;
            int ascent;
            // Page assignment (computed after measurement):
            int pageIndex;
            int yOnPage;                  // top of the line within the page
            int refYOnPage = -1;
            boolean isLastLineOfParagraph;
            // Columns: how many columns this line's page carries, and which
            // one the line belongs to.
            int columns = 1;
            int columnIndex;
            int columnX;                 // horizontal offset of the line's column
            // Page orientation of the line's page.
            boolean landscape;
            TextLayout layout;            // cached text layout
            double contentWidth;
            AttributedString attributedText;  // cached
            boolean hasBaselineShift;
            /** 0-based row within its table when this line is a table-cell
             *  line, -1 for ordinary lines. */
            int tableRowIndex = -1;
            VisualLine(int realLineIndex, int offsetInRealLine, int length) {
                this.realLineIndex = realLineIndex;
                this.offsetInRealLine = offsetInRealLine;
                this.length = length;
            }
        }

        static final class StyledChar {
            char ch;
            TextStyle style;

            /** Non-null when the character belongs to a cross-reference field:
             *  the id of the target paragraph. */
            Long crossRefTargetId;

            /** Non-null when the character belongs to a comment span. */
            Long commentId;

            StyledChar(char ch, TextStyle style) {
                this.ch = ch;
                this.style = style;
            }
        }

        /** A caption or heading that a cross-reference can point at. */
        public static final class CrossRefTarget {
            public final long paragraphId;
            public final String label;
            public final Paragraph.CaptionKind kind;
            public final boolean heading;

            CrossRefTarget(long paragraphId, String label, Paragraph.CaptionKind kind, boolean heading) {
                this.paragraphId = paragraphId;
                this.label = label;
                this.kind = kind;
                this.heading = heading;
            }

            @Override
            public String toString() {
                return label;
            }
        }

        /** A run of characters whose cross-reference target no longer exists. */
        public static final class BrokenReference {
            public final long targetId;
            public final int startOffset;
            public final int length;
            public final String text;
            public final Paragraph.CaptionKind kind;
            public final String context;

            BrokenReference(long targetId, int startOffset, int length, String text,
                    Paragraph.CaptionKind kind, String context) {
                this.targetId = targetId;
                this.startOffset = startOffset;
                this.length = length;
                this.text = text;
                this.kind = kind;
                this.context = context;
            }
        }

        /** @return Every broken cross-reference run, with its document offset
         *  and up to 24 characters of text on each side. */
        public List<BrokenReference> getBrokenCrossReferences() {
            List<BrokenReference> out = new ArrayList<>();
            if (brokenXrefTargets.isEmpty()) {
                return out;
            }
            int paraStart = 0;
            for (int li = 0; li < document.getParagraphCount(); li++) {
                Paragraph para = document.getParagraph(li);
                List<StyledChar> chars = para.chars;
                // The plain text is built lazily, at most once per paragraph, and only when that
                // paragraph holds a broken run.
                String plain = null;   // built only for paragraphs holding a broken run
                int i = 0;
                while (i < chars.size()) {
                    Long id = chars.get(i).crossRefTargetId;
                    if (id == null || !brokenXrefTargets.contains(id)) {
                        i++;
                        continue;
                    }
                    int end = i + 1;
                    // The run extends while the characters keep the same target id. Adjacent
                    // characters with the same dead id always merge into one reported run.
                    while (end < chars.size() && id.equals(chars.get(end).crossRefTargetId)) {
                        end++;
                    }
                    if (plain == null) {
                        plain = para.getPlainText();
                    }
                    // Substring offsets assume the plain text has exactly one char per StyledChar,
                    // so indexes into 'chars' and 'plain' match.
                    String text = plain.substring(i, end);
                    String before = plain.substring(Math.max(0, i - 24), i).replace('\n', ' ');
                    String after = plain.substring(end, Math.min(plain.length(), end + 24)).replace('\n', ' ');
                    // An ellipsis is added only when the window was cut. With i == 24 the 'before'
                    // part starts at 0, so no leading "..." is added.
                    String context = ((i > 24 ? "..." : "") + before + text + after
                            + (end + 24 < plain.length() ? "..." : "")).trim();
                    out.add(new BrokenReference(id, paraStart + i, end - i, text,
                            brokenKindHint(text), context));
                    i = end;
                }
                // Offsets are document-wide, with each paragraph break counted as one character.
                // For paragraphs of length 10 and 5, the second starts at offset 11.
                paraStart += para.length() + 1;
            }
            return out;
        }

        /** Guesses the caption kind of a broken reference from its label word. */
        private Paragraph.CaptionKind brokenKindHint(String text) {
            if (text.startsWith(captionLabelWord(Paragraph.CaptionKind.FIGURE))) {
                return Paragraph.CaptionKind.FIGURE;
            }
            if (text.startsWith(captionLabelWord(Paragraph.CaptionKind.TABLE))) {
                return Paragraph.CaptionKind.TABLE;
            }
            return Paragraph.CaptionKind.NONE;
        }

        public List<CrossRefTarget> getCrossReferenceTargets() {
            List<CrossRefTarget> out = new ArrayList<>();
            for (int i = 0; i < document.getParagraphCount(); i++) {
                Paragraph p = document.getParagraph(i);
                boolean caption = p.isCaption();
                boolean heading = p.headingLevel > 0;
                if (caption || heading) {
                    // Captions or headings with no display text yet are skipped, so they can never
                    // be offered as a relink target.
                    String shown = computeCrossRefDisplayText(p.id);
                    if (shown == null) {
                        continue;   // not yet displayable - cannot be referenced
                    }
                    String body = p.getPlainText().trim().replace('\n', ' ');
                    // Long bodies are cut to 60 characters plus "..." to keep the label to one
                    // short line.
                    if (body.length() > 60){
                        body = body.substring(0, 60) + "...";
                    }
                    if (caption) {
                        out.add(new CrossRefTarget(p.id,
                            shown + (body.isEmpty() ? "" : ": " + body), p.captionKind, false));
                    } else {
                        out.add(new CrossRefTarget(p.id,
                            shown + "  " + (body.isEmpty() ? "(untitled)" : body), Paragraph.CaptionKind.NONE, true));
                    }
                }
            }
            return out;
        }
    	
        /** @return int[]{firstLine, lastLine, runCount}: the first and last
         *  paragraphs holding characters that reference 'deadTargetId', and the
         *  number of contiguous runs; null when there are none. */
        private int[] brokenRunRange(long deadTargetId) {
            int first = -1, last = -1, runs = 0;
            for (int li = 0; li < document.getParagraphCount(); li++) {
                List<StyledChar> chars = document.getParagraph(li).chars;
                boolean in = false, any = false;
                for (StyledChar sc : chars) {
                    // Check for null first: comparing the Long field with the long parameter
                    // unboxes it, and a null would throw.
                    boolean hit = sc.crossRefTargetId != null && sc.crossRefTargetId == deadTargetId;
                    // A run is counted on each off-to-on transition. 'in' resets per paragraph, so
                    // runs never span paragraphs.
                    if (hit && !in) {
                        runs++;
                    }
                    in = hit;
                    any |= hit;
                }
                if (any) {
                    if (first < 0){
                        first = li;
                    }
                    last = li;
                }
            }
            return first < 0 ? null : new int[] { first, last, runs };
        }

        /** Re-targets the runs carrying 'deadTargetId' to 'newTargetParagraphId'.
         *  One undo unit.
         *  @return The number of reference fields relinked. */
        public int relinkBrokenCrossReferences(long deadTargetId, long newTargetParagraphId) {
            // Checked before the undo snapshot, so a rejected relink leaves no undo entry and no
            // change.
            if (computeCrossRefDisplayText(newTargetParagraphId) == null) {
                return 0;   // the new target must be displayable
            }
            int[] range = brokenRunRange(deadTargetId);
            if (range == null) {
                return 0;
            }
            // The snapshot covers only paragraphs first..last and is taken before any character is
            // changed, so one undo restores every run.
            pushUndoSnapshot(range[0], range[1]);
            lastTypingLine = -1;
            for (int li = range[0]; li <= range[1]; li++) {
                for (StyledChar sc : document.getParagraph(li).chars) {
                    if (sc.crossRefTargetId != null && sc.crossRefTargetId == deadTargetId) {
                        sc.crossRefTargetId = newTargetParagraphId;
                    }
                }
            }
            // The relinked runs now point at a displayable target, so the document is known to
            // hold cross-references.
            hasCrossReferences = true;
            refreshCrossReferencesAndRelayoutIfNeeded();
            finishReferenceChange();
            // Returns the number of runs (reference fields), not the number of characters changed.
            return range[2];
        }

        /** Turns the runs carrying 'deadTargetId' into plain text - the text
         *  stays, only the field linking is removed. One undo unit.
         *  @return The number of reference fields unlinked. */
        public int unlinkBrokenCrossReferences(long deadTargetId) {
            int[] range = brokenRunRange(deadTargetId);
            if (range == null) {
                return 0;
            }
            pushUndoSnapshot(range[0], range[1]);
            lastTypingLine = -1;
            for (int li = range[0]; li <= range[1]; li++) {
                for (StyledChar sc : document.getParagraph(li).chars) {
                    if (sc.crossRefTargetId != null && sc.crossRefTargetId == deadTargetId) {
                        sc.crossRefTargetId = null;
                    }
                }
            }
            refreshCrossReferencesAndRelayoutIfNeeded();
            finishReferenceChange();
            return range[2];
        }

        /** Common tail of a relink/unlink document mutation. */
        private void finishReferenceChange() {
            // Clamp the caret into the current document before reading its paragraph, so it never
            // points past the last paragraph or past the line end.
            if (caretLine >= document.getParagraphCount()) {
                caretLine = document.getParagraphCount() - 1;
            }
            caretChar = Math.min(caretChar, document.getParagraph(caretLine).length());
            clearSelection();
            invalidateTrackedPositions();
            setChanged(true);
            relayout();
            fireTextChanged();
            fireCaretUpdate();
            repaint();
        }

        /** Shows the relink dialog for one dead target: a list of the
         *  replacement targets (filtered by the reference's kind) and
         *  OK / Cancel.
         *  @return True when the references were relinked. */
        public boolean showRelinkDialog(long deadTargetId) {
            BrokenReference ref = null;
            for (BrokenReference b : getBrokenCrossReferences()) {
                if (b.targetId == deadTargetId) {
                    ref = b;
                    break;
                }
            }
            if (ref == null) {
                return false;
            }
            List<CrossRefTarget> all = getCrossReferenceTargets();
            // A caption reference is offered captions of the same kind; a
            // number-only reference is offered headings; fall back to
            // everything when nothing matches.
            List<CrossRefTarget> shown = new ArrayList<>();
            // A reference with no caption kind whose text is only digits and dots (for example
            // "3.2") is treated as a heading number.
            boolean numberOnly = ref.kind == Paragraph.CaptionKind.NONE && ref.text.matches("[0-9.]+");
            for (CrossRefTarget t : all) {
                // For a caption kind, headings and captions of another kind are dropped. For a
                // number-only reference, everything but headings is dropped. Other references keep
                // every target.
                if (ref.kind != Paragraph.CaptionKind.NONE
                        ? (t.heading || t.kind != ref.kind)
                        : (numberOnly && !t.heading)) {
                    continue;
                }
                shown.add(t);
            }
            // Fall back to the full list when the filter leaves nothing.
            if (shown.isEmpty()) {
                shown = all;
            }
            if (shown.isEmpty()) {
                JOptionPane.showMessageDialog(this, labels.relinkNoTargets());
                return false;
            }
            DefaultListModel<CrossRefTarget> model = new DefaultListModel<>();
            for (CrossRefTarget t : shown) {
                model.addElement(t);
            }
            JList<CrossRefTarget> list = new JList<>(model);
            list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // Preselect the first entry, so pressing OK without clicking relinks to it. 'shown' is
            // non-empty at this point.
            list.setSelectedIndex(0);
            JScrollPane sp = new JScrollPane(list);
            sp.setPreferredSize(new Dimension(460, 240));
            int r = JOptionPane.showConfirmDialog(this, sp,
                labels.relinkReference() + "  " + ref.text, JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE);
            // Read the selection after the dialog closes. It can be null if the user cleared it,
            // and that is treated like Cancel.
            CrossRefTarget chosen = list.getSelectedValue();
            if (r == JOptionPane.OK_OPTION && chosen != null) {
                return relinkBrokenCrossReferences(deadTargetId, chosen.paragraphId) > 0;
            }
            return false;
        }

        /** Hover recognition for cross-reference runs (see the fields at the
         *  top of this class), repainting only when the hovered run changes. */
        private void updateCrossReferenceHover(int rawX, int rawY, boolean inside) {
        	int line = -1, s = 0, t = 0;
        	if (inside && hasCrossReferences) {
        		int[] hit = crossReferenceRunUnderMouse(rawX, rawY);
        		if (hit != null) { line = hit[0]; s = hit[1]; t = hit[2]; }
        	}
        	// Start and end are compared only while on a run. Off a run they stay 0, and only the
        	// line change (to -1) matters.
        	if (line != hoverXrefLine || (line >= 0 && (s != hoverXrefStart || t != hoverXrefEnd))) {
        		hoverXrefLine = line; hoverXrefStart = s; hoverXrefEnd = t;
        		repaint();
        	}
        }

        /** @return {logicalLine, start, end} of the cross-reference run under
         *  the mouse, or null. */
        private int[] crossReferenceRunUnderMouse(int rawX, int rawY) {
        	if (visualLines.isEmpty()) {
        		return null;
        	}
        	// Component pixels are mapped to unzoomed document coordinates. For example, rawX 300
        	// with a centering offset of 100 at zoom 2 gives x = 100.
        	int x = (int) Math.round((rawX - centeringOffsetX()) / zoomFactor);
        	int y = (int) Math.round(rawY / zoomFactor);
        	VisualLine vl = visualLineForPoint(x, y);
        	// Empty lines and lines without a cached layout have no characters to hit.
        	if (vl == null || vl.layout == null || vl.length == 0) {
        		return null;
        	}
        	Paragraph para = document.getParagraph(vl.realLineIndex);
        	if (para.isImage() || para.isTable()) {
        		return null;   // image/table lines hold no glyphs
        	}
        	// yOnPage is measured from below the top margin and the header, so both are added to
        	// the page's y.
        	int pageTop = pageYFor(vl.pageIndex) + PADDING_TOP + HEADER_HEIGHT;
        	int localY = y - pageTop;
        	if (localY < vl.yOnPage || localY > vl.yOnPage + vl.height) {
        		return null;
        	}
        	double xo = x - lineTextLeftX(vl);
        	// Points left of the text or beyond its advance return null even when the line itself
        	// was hit.
        	if (xo < 0 || xo > vl.layout.getAdvance()) {
        		return null;   // outside the glyph extent: margins are not links
        	}
        	TextHitInfo hit = vl.layout.hitTestChar((float) xo, 0f);
        	// The hit index is clamped to the line's last character, so a hit at the right edge
        	// stays within this visual line. The line offset then turns it into a paragraph index.
        	int idx = vl.offsetInRealLine + Math.min(hit.getCharIndex(), vl.length - 1);
        	if (idx < 0 || idx >= para.chars.size() || para.chars.get(idx).crossRefTargetId == null) {
        		return null;
        	}
        	int[] run = crossReferenceRunBoundsAt(vl.realLineIndex, idx);
        	return run == null ? null : new int[] { vl.realLineIndex, run[0], run[1] };
        }
        
        /** The comment id of the character at (line,posChar), or null when
         *  there is none or the position is out of range. */
        private Long commentIdAt(int line, int posChar) {
            if (line < 0 || line >= document.getParagraphCount()) {
                return null;
            }
            List<StyledChar> chars = document.getParagraph(line).chars;
            if (posChar < 0 || posChar >= chars.size()) {
                return null;
            }
            return chars.get(posChar).commentId;
        }

        /** List levels run from 1 to 5. */
        static int clampListLevel(int level) {
            // For example, 0 becomes 1 and 7 becomes 5. Counter arrays are sized for levels 1 to
            // 5.
            return Math.max(1, Math.min(5, level));
        }

        /** Width reserved for the marker of a list paragraph at 'level'. */
        private int listMarkerWidth(Paragraph para, int level) {
            // An empty paragraph has no character style, so the typing style sizes its marker.
            // drawListMarker uses the same rule.
            TextStyle style = para.length() > 0 ? para.styleAt(0) : currentTypingStyle;
            FontMetrics fm = getFontMetrics(style.toFont());
            if (para.listType == Paragraph.ListType.NUMBERED) {
                // Space for "99." is reserved regardless of the actual number, so text stays
                // aligned for numbers up to two digits.
                return fm.stringWidth("99.") + scaledFontSize(8);
            } else {
                // Bullets cycle through the three glyphs. Level 4 uses the same glyph as level 1.
                return fm.stringWidth(BULLET_CHARS[(level - 1) % BULLET_CHARS.length]) + scaledFontSize(10);
            }
        }

        /** Total left indentation of a list-paragraph line (level steps + marker
         *  width); 0 for ordinary paragraphs. */
        private int listIndent(Paragraph para) {
            if (para.listType == Paragraph.ListType.NONE) {
                return 0;
            }
            int level = clampListLevel(para.listLevel);
            // Each level past the first adds 24 scaled units. Level 3 adds 48 before the marker
            // width.
            int baseIndent = scaledFontSize(24) * (level - 1);
            return baseIndent + listMarkerWidth(para, level);
        }

        /** Draws the bullet or number marker of a list paragraph's first line,
         *  at the paragraph's nesting indentation, to the left of the text. */
        private void drawListMarker(Graphics2D g2, VisualLine vl, int pageX, int lineTopY, int number) {
            Paragraph para = document.getParagraph(vl.realLineIndex);
            int level = clampListLevel(para.listLevel);
            TextStyle style = para.length() > 0 ? para.styleAt(0) : currentTypingStyle;
            Font font = style.toFont();
            String marker = (para.listType == Paragraph.ListType.NUMBERED)
                ? (number + ".")
                : BULLET_CHARS[(level - 1) % BULLET_CHARS.length];
            // The marker sits at the start of the level indentation. The text starts after it, at
            // listIndent, which adds the marker width.
            int x = pageX + PADDING_LEFT + vl.columnX
                  + scaledFontSize(24) * (level - 1);
            int y = lineTopY + vl.ascent;
            g2.setColor(style.color);
            g2.setFont(font);
            g2.drawString(marker, x, y);
        }

        /** Replays a counter array (length 6, index = level, 1-based) from
         *  document start up to (and excluding) 'pageIndex'. */
        private int[] listCountersBeforePage(int pageIndex) {
            // Six slots let index 1..5 match the list level directly. Index 0 is never
            // incremented.
            int[] counters = new int[6];
            for (VisualLine vl : visualLines) {
                // Stops at the first line of 'pageIndex', which assumes visual lines are in page
                // order.
                if (vl.pageIndex >= pageIndex) {
                    break;
                }
                // Only a paragraph's first visual line counts, so a wrapped list item is counted
                // once.
                if (vl.offsetInRealLine != 0) {
                    continue;   // wrapped line of an already counted paragraph
                }
                accumulateListCounter(counters, document.getParagraph(vl.realLineIndex));
            }
            return counters;
        }

        /** Replays a counter array (length 6, index = level, 1-based) over the
         *  paragraphs whose first visual line comes before visual line
         *  'endIndexExclusive'. */
        private int[] listCountersBeforeIndex(int endIndexExclusive) {
            int[] counters = new int[6];
            int limit = Math.min(endIndexExclusive, visualLines.size());
            for (int i = 0; i < limit; i++) {
                VisualLine vl = visualLines.get(i);
                if (vl.offsetInRealLine == 0) {
                    accumulateListCounter(counters, document.getParagraph(vl.realLineIndex));
                }
            }
            return counters;
        }

        private void accumulateListCounter(int[] counters, Paragraph para) {
            if (para.listType != Paragraph.ListType.NUMBERED) {
                // Any non-numbered paragraph, including a bulleted one, resets every level.
                // Numbering after it restarts at 1.
                Arrays.fill(counters, 0);   // any other paragraph ends the numbered series
                return;
            }
            int level = clampListLevel(para.listLevel);
            // For example, levels 1, 2, 2, 1, 2 number as 1, 1.1, 1.2, 2, 2.1. The second level-1
            // item clears level 2.
            counters[level]++;
            for (int l = level + 1; l <= 5; l++) {
                counters[l] = 0;                    // child levels restart under a new parent
            }
        }
    }
