package gui;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.print.Printable;
import java.util.List;
import javax.swing.JPanel;
import javax.swing.Scrollable;

/**
 * Rich-text editor component with header, footer and footnote editing.
 */
public class KavanaTextPane extends JPanel implements
        KeyListener, InputMethodListener, MouseListener, MouseMotionListener,
        MouseWheelListener, Printable, Scrollable {

    // -----------------------------------------------------------------------
    // Inner types
    // -----------------------------------------------------------------------

    /** Wraps a character with its individual style. */
    static final class StyledChar {
        char ch;
        TextStyle style;
        Long crossRefTargetId;
        Long commentId;
        StyledChar(char ch, TextStyle style) { this.ch = ch; this.style = style; }
    }

    private String    headerText  = "";
    private String    footerText  = "";
    private TextStyle headerStyle = TextStyle.of(true, false, false, false, TextStyle.BaselineShift.NORMAL,
            Color.DARK_GRAY, null, "Serif", 14);
    private TextStyle footerStyle = TextStyle.of(true, false, false, false, TextStyle.BaselineShift.NORMAL,
            new Color(165, 165, 165), null, "Serif", 14);
    RichDocument document = new RichDocument();
    /**
     * The caret is a paragraph index plus a character offset within that paragraph.
     */
    int caretLine = 0;
    int caretChar = 0;
    private boolean editingHeader = false;
    private boolean editingFooter = false;
    /**
     * A selection anchor of -1 means no selection. Otherwise the selection runs between the anchor
     * and the caret.
     */
    private int hfCaretPos = 0;
    private int hfSelAnchor = -1;
    /**
     * -1 means no footnote is being edited inline.
     */
    private long editingFootnoteId = -1L;
    private int footnoteCaretPos = 0;
    private int footnoteSelAnchor = -1;

    // -----------------------------------------------------------------------
    // Keyboard handling
    // -----------------------------------------------------------------------

    /** Handles key events when a footnote body is being edited inline. */
    private void handleFootnoteKeyPressed(KeyEvent e, boolean shift, boolean ctrl) {
        List<StyledChar> body = document.footnoteBodies.get(editingFootnoteId);
        // A stale footnote id, one with no body, silently ends footnote editing instead of acting
        // on a missing list.
        if (body == null) { editingFootnoteId = -1; return; }
        // This length is read before any edit, so the Delete bound and the Right and End targets
        // use the size before the keystroke.
        int len = body.size();
        switch (e.getKeyCode()) {
            case KeyEvent.VK_SPACE -> {
                // Only plain Ctrl+Space inserts the joiner. Adding Shift or Alt does nothing.
                if (ctrl && !shift && !e.isAltDown())
                    insertFootnoteChar('\u200C'); // zero-width non-joiner
            }
            // Enter ends footnote editing like Escape, so a footnote body can never receive a line
            // break.
            case KeyEvent.VK_ENTER, KeyEvent.VK_ESCAPE -> {
                editingFootnoteId = -1;
                footnoteSelAnchor = -1;
                repaint();
            }
            case KeyEvent.VK_BACK_SPACE -> {
                if (footnoteSelAnchor >= 0 && footnoteSelAnchor != footnoteCaretPos)
                    footnoteDeleteSelection();
                else if (footnoteCaretPos > 0) {
                    body.remove(footnoteCaretPos - 1);
                    footnoteCaretPos--;
                    setChanged(true);
                }
                relayout(); repaint();
            }
            case KeyEvent.VK_DELETE -> {
                if (footnoteSelAnchor >= 0 && footnoteSelAnchor != footnoteCaretPos)
                    footnoteDeleteSelection();
                else if (footnoteCaretPos < len) {
                    body.remove(footnoteCaretPos);
                    setChanged(true);
                }
                relayout(); repaint();
            }
            case KeyEvent.VK_LEFT -> {
                // With Shift held, the anchor is set only once, so repeated Shift moves extend
                // from the first position. Without Shift, any selection collapses.
                if (shift) { if (footnoteSelAnchor < 0) footnoteSelAnchor = footnoteCaretPos; }
                else footnoteSelAnchor = -1;
                footnoteCaretPos = Math.max(0, footnoteCaretPos - 1);
                repaint();
            }
            case KeyEvent.VK_RIGHT -> {
                if (shift) { if (footnoteSelAnchor < 0) footnoteSelAnchor = footnoteCaretPos; }
                else footnoteSelAnchor = -1;
                footnoteCaretPos = Math.min(len, footnoteCaretPos + 1);
                repaint();
            }
            case KeyEvent.VK_HOME -> {
                if (shift) { if (footnoteSelAnchor < 0) footnoteSelAnchor = footnoteCaretPos; }
                else footnoteSelAnchor = -1;
                footnoteCaretPos = 0; repaint();
            }
            case KeyEvent.VK_END -> {
                if (shift) { if (footnoteSelAnchor < 0) footnoteSelAnchor = footnoteCaretPos; }
                else footnoteSelAnchor = -1;
                footnoteCaretPos = len; repaint();
            }
            case KeyEvent.VK_A -> {
                if (ctrl) { footnoteSelAnchor = 0; footnoteCaretPos = len; repaint(); }
            }
            case KeyEvent.VK_C -> { if (ctrl) footnoteCopySelectionToClipboard(); }
            case KeyEvent.VK_V -> { if (ctrl) { footnotePasteFromClipboard(); repaint(); } }
            case KeyEvent.VK_X -> {
                if (ctrl) {
                    footnoteCopySelectionToClipboard();
                    // Copy runs before the delete so the clipboard gets the selected text. With no
                    // selection, nothing is removed.
                    if (footnoteSelAnchor >= 0 && footnoteSelAnchor != footnoteCaretPos)
                        footnoteDeleteSelection();
                    relayout(); repaint();
                }
            }
            default -> { }
        }
    }

    /** Handles key events when the header or footer band is being edited inline. */
    private void handleHeaderFooterKeyPressed(KeyEvent e, boolean shift, boolean ctrl) {
        String text = editingHeader ? headerText : footerText;
        switch (e.getKeyCode()) {
            case KeyEvent.VK_SPACE -> {
                if (ctrl && !shift && !e.isAltDown())
                    insertHeaderFooterChar('\u200C'); // zero-width non-joiner
            }
            // Escape leaves both band modes, whichever one was active.
            case KeyEvent.VK_ESCAPE -> {
                editingHeader = false; editingFooter = false;
                hfSelAnchor = -1; repaint();
            }
            case KeyEvent.VK_BACK_SPACE -> {
                if (hfSelAnchor >= 0 && hfSelAnchor != hfCaretPos)
                    hfDeleteSelection();
                else if (hfCaretPos > 0) {
                    // Removes the character before the caret. For example, "abc" with the caret at
                    // 2 becomes "ac" with the caret at 1.
                    String newText = text.substring(0, hfCaretPos - 1)
                            + text.substring(hfCaretPos);
                    hfSetText(newText);
                    hfCaretPos--;
                }
                repaint();
            }
            case KeyEvent.VK_DELETE -> {
                if (hfSelAnchor >= 0 && hfSelAnchor != hfCaretPos)
                    hfDeleteSelection();
                else if (hfCaretPos < text.length()) {
                    // Removes the character after the caret and leaves the caret in place. For
                    // example, "abc" with the caret at 1 becomes "ac".
                    String newText = text.substring(0, hfCaretPos)
                            + text.substring(hfCaretPos + 1);
                    hfSetText(newText);
                }
                repaint();
            }
            // Unlike footnotes, header and footer bands are multi-line, and Enter inserts a
            // newline that later splits into lines.
            case KeyEvent.VK_ENTER -> insertHeaderFooterChar('\n');
            case KeyEvent.VK_LEFT -> {
                if (shift) { if (hfSelAnchor < 0) hfSelAnchor = hfCaretPos; }
                else hfSelAnchor = -1;
                hfCaretPos = Math.max(0, hfCaretPos - 1);
                repaint();
            }
            case KeyEvent.VK_RIGHT -> {
                if (shift) { if (hfSelAnchor < 0) hfSelAnchor = hfCaretPos; }
                else hfSelAnchor = -1;
                hfCaretPos = Math.min(text.length(), hfCaretPos + 1);
                repaint();
            }
            case KeyEvent.VK_UP   -> hfMoveCaretVertically(-1, shift);
            case KeyEvent.VK_DOWN -> hfMoveCaretVertically(+1, shift);
            case KeyEvent.VK_HOME -> {
                if (shift) { if (hfSelAnchor < 0) hfSelAnchor = hfCaretPos; }
                else hfSelAnchor = -1;
                hfCaretPos = hfLineStartIndex(text, hfCaretPos); repaint();
            }
            case KeyEvent.VK_END -> {
                if (shift) { if (hfSelAnchor < 0) hfSelAnchor = hfCaretPos; }
                else hfSelAnchor = -1;
                hfCaretPos = hfLineEndIndex(text, hfCaretPos); repaint();
            }
            case KeyEvent.VK_A -> {
                if (ctrl) { hfSelAnchor = 0; hfCaretPos = text.length(); repaint(); }
            }
            case KeyEvent.VK_C -> { if (ctrl) hfCopySelectionToClipboard(); }
            case KeyEvent.VK_V -> { if (ctrl) { hfPasteFromClipboard(); repaint(); } }
            case KeyEvent.VK_X -> {
                if (ctrl) {
                    hfCopySelectionToClipboard();
                    if (hfSelAnchor >= 0 && hfSelAnchor != hfCaretPos)
                        hfDeleteSelection();
                    repaint();
                }
            }
            default -> { }
        }
    }

    // -----------------------------------------------------------------------
     /**
      * Moves the header/footer caret up ({@code dir = -1}) or down ({@code dir = +1})
      * by one line, preserving the current visual column.
      *
      * @param dir   -1 to move up, +1 to move down
      * @param shift true to extend the selection, false to collapse it
      */
     private void hfMoveCaretVertically(int dir, boolean shift) {
         String text = editingHeader ? headerText : footerText;
          TextStyle hfStyle = editingHeader ? headerStyle : footerStyle;
          // Metrics come from the band's own style, so the column width matches the glyphs as
          // drawn.
          Font font = hfStyle.toFont();
         FontMetrics fm = getFontMetrics(font);
         String[] lines = hfLines(text);
         // lc holds {line, column} for the absolute caret offset.
         int[] lc = hfLineAndCol(text, hfCaretPos);
         int targetLine = lc[0] + dir;
         // At the first or last line this returns before the anchor is touched, so Shift+Up on the
         // top line starts no selection.
         if (targetLine < 0 || targetLine >= lines.length) return;
         // Compute visual x of current column on current line
         int currentX = fm.stringWidth(
                 lines[lc[0]].substring(0, Math.min(lc[1], lines[lc[0]].length())));
         // Find char index on target line closest to currentX
         int newCol = hfCharIndexAtX(lines[targetLine], font, currentX);
         if (shift) { if (hfSelAnchor < 0) hfSelAnchor = hfCaretPos; }
         else         hfSelAnchor = -1;
         // Converts the target line and column back into an absolute offset in the band text.
         hfCaretPos = hfIndexForLineAndCol(lines, targetLine, newCol);
         repaint();
     }

     // -----------------------------------------------------------------------
     /** Skips caret over structural marker paragraphs. */
     private void skipSectionBreakMarkers(boolean forward) {
         // The loop stops at either end of the document, so the caret can still rest on a marker
         // when no ordinary paragraph lies beyond it.
         while (caretLine >= 0 && caretLine < document.getParagraphCount()
                 && document.getParagraph(caretLine).isStructuralMarker()) {
             if (forward) {
                 // Moving forward lands at the start of the next paragraph.
                 if (caretLine < document.getParagraphCount() - 1) { caretLine++; caretChar = 0; }
                 else break;
             } else {
                 // Moving backward lands at the end of the previous paragraph.
                 if (caretLine > 0) { caretLine--; caretChar = document.getParagraph(caretLine).length(); }
                 else break;
             }
         }
     }

     /** Returns {line, char} adjusted to skip structural-marker paragraphs in the given direction. */
     private int[] skipMarkerForClick(int[] pos, boolean forward) {
         int line = pos[0], ch = pos[1];
         while (line >= 0 && line < document.getParagraphCount()
                 && document.getParagraph(line).isStructuralMarker()) {
             if (forward) {
                 if (line < document.getParagraphCount() - 1) { line++; ch = 0; }
                 else break;
             } else {
                 if (line > 0) { line--; ch = document.getParagraph(line).length(); }
                 else break;
             }
         }
         return new int[]{ line, ch };
     }

}
