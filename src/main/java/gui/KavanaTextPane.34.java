package gui;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.im.InputContext;
import java.awt.image.BufferedImage;
import java.awt.print.Printable;
import java.text.AttributedString;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;

public class KavanaTextPane extends JPanel implements KeyListener, InputMethodListener,
        MouseListener, MouseMotionListener, MouseWheelListener, Printable, Scrollable {

  public static final int DPI = Toolkit.getDefaultToolkit().getScreenResolution();

  /**
   * This uses the same inch value as the blank-document top margin. At 96 DPI it truncates to 92
   * px.
   */
  private int PADDING_TOP = (int) (0.9645669291338583 * DPI);
  private int HEADER_HEIGHT;
  private String headerText = "";
  private String footerText = "";
  RichDocument document = new RichDocument();
  int caretLine = 0;
  int caretChar = 0;
  TextStyle currentTypingStyle = TextStyle.defaultStyle();
  private boolean editingHeader = false;
  private boolean editingFooter = false;
  private int hfCaretPos = 0;
  /**
   * A value of -1 means no selection, and the same holds for footnoteSelAnchor.
   */
  private int hfSelAnchor = -1;
  private long editingFootnoteId = -1L;
  private int footnoteCaretPos = 0;
  private int footnoteSelAnchor = -1;
  private JScrollPane scrollPane;
  private double zoomFactor = 1.0;
  private String fileName;
  boolean suppressUndoSnapshot = false;
  int lastTypingLine = -1;
  private final Map<String, byte[]> pendingExtensionState = new HashMap<>();
  private PageNumberScript defaultHeadingNumberScript = PageNumberScript.WESTERN_ARABIC;
  private PageNumberScript defaultCaptionNumberScript = PageNumberScript.WESTERN_ARABIC;
  private final List<TextChangeListener> textChangeListeners = new ArrayList<>();

  /**
   * One wrapped line of a paragraph. For refYOnPage and tableRowIndex, -1 means unset.
   */
  static final class VisualLine {
    int realLineIndex;
    final int offsetInRealLine;
    final int length;
    int height, ascent;
    int pageIndex, yOnPage;
    int refYOnPage = -1;
    boolean isLastLineOfParagraph;
    int columns = 1;
    int columnIndex;
    int columnX;
    boolean landscape;
    TextLayout layout;
    double contentWidth;
    AttributedString attributedText;
    boolean hasBaselineShift;
    int tableRowIndex = -1;

    VisualLine(int realLineIndex, int offsetInRealLine, int length) {
      this.realLineIndex = realLineIndex;
      this.offsetInRealLine = offsetInRealLine;
      this.length = length;
    }
  }

  public interface TextChangeListener {
    void onTextChanged(String fullText);
  }

  static final class StyledChar {
    char ch;
    TextStyle style;
    Long crossRefTargetId;
    Long commentId;
    StyledChar(char ch, TextStyle style) { this.ch = ch; this.style = style; }
  }

  private int columnCount = 1;
  /**
   * At 96 DPI this is 48 px. It is reset to the same value for a blank document.
   */
  private int columnGapPx = (int)Math.round(DPI*0.5);
  private final Set<Long> brokenXrefTargets = new HashSet<>();
  
  private int hoverXrefLine = -1;

  /**
   * Each constant holds the code point of that script's digit zero.
   */
  public enum PageNumberScript {
    WESTERN_ARABIC(0x0030),
    KANNADA(0x0CE6),
    DEVANAGARI(0x0966),
    BENGALI(0x09E6),
    TELUGU(0x0C66),
    ARABIC_INDIC(0x0660),
    EXTENDED_ARABIC_INDIC(0x06F0),
    GUJARATI(0x0AE6),
    GURMUKHI(0x0A66),
    ODIA(0x0B66),
    TAMIL(0x0BE6),
    MALAYALAM(0x0D66),
    THAI(0x0E50);

    final int zeroCodePoint;
    PageNumberScript(int zeroCodePoint) { this.zeroCodePoint = zeroCodePoint; }
  }

  public enum PageNumberPosition {
    FOOTER_RIGHT,
    HEADER_RIGHT
  }
  
  public enum PageNumberFormat {
    DECIMAL,
    ROMAN_UPPER,
    ROMAN_LOWER,
    ALPHA_UPPER,
    ALPHA_LOWER
  }

  public long insertFigureCaptionParagraphAfter(int paraIndex) {
    // Returns -1 without change for an index out of range, a table or a structural marker.
    if (paraIndex < 0 || paraIndex >= document.getParagraphCount()) return -1L;
    Paragraph target = document.getParagraph(paraIndex);
    if (target.isTable() || target.isStructuralMarker()) return -1L;
    pushUndoSnapshot(paraIndex, paraIndex);
    lastTypingLine = -1;

    Paragraph caption = new Paragraph();
    caption.captionKind = Paragraph.CaptionKind.FIGURE;
    int insertIdx = paraIndex + 1;
    // The offset is taken before insertion, while it still points at the start of the following
    // paragraph.
    int insertOffset = toAbsoluteOffset(new int[]{insertIdx, 0});
    document.insertParagraph(insertIdx, caption);
    caretLine = insertIdx; caretChar = 0;
    notifyInsert(insertOffset, 1);
    clearSelection();
    // The old range paraIndex..paraIndex now spans paraIndex..paraIndex+1.
    relayoutRange(paraIndex, paraIndex, paraIndex, paraIndex + 1);
    refreshCrossReferencesAndRelayoutIfNeeded();
    ensureCaretVisible(); fireCaretUpdate();
    return caption.id;
  }
 
  
  public void focusParagraphEnd(int paraIndex) {
    if (paraIndex < 0 || paraIndex >= document.getParagraphCount()) return;
    caretLine = paraIndex;
    caretChar = document.getParagraph(paraIndex).length();
    clearSelection();
    ensureCaretVisible();
    repaint();
    fireCaretUpdate();
    requestFocusInWindow();
  }
  public boolean isFigureCaptionParagraph(int paraIndex) {
    return paraIndex >= 0 && paraIndex < document.getParagraphCount()
        && document.getParagraph(paraIndex).captionKind == Paragraph.CaptionKind.FIGURE;
  }

  public void insertTextAt(int offset, String text) { insertTextAt(offset, text, getStyleAt(offset)); }

  public void insertTextAt(int offset, String text, StyleInfo style) {
    if (text == null || text.isEmpty()) return;
    int clampedOffset = Math.max(0, offset);
    int[] insertPos = fromAbsoluteOffset(clampedOffset);
    int line = insertPos[0], ch = insertPos[1];
    // Image, table and structural-marker paragraphs take no text, and the call returns silently.
    if (document.getParagraph(line).isImage() || document.getParagraph(line).isTable()
        || document.getParagraph(line).isStructuralMarker()) return;
    pushUndoSnapshot(line, line);
    lastTypingLine = -1;
    TextStyle.BaselineShift shift = style.superscript ? TextStyle.BaselineShift.SUPERSCRIPT
        : style.subscript ? TextStyle.BaselineShift.SUBSCRIPT : TextStyle.BaselineShift.NORMAL;
    TextStyle insertStyle = TextStyle.of(style.bold, style.italic, style.underline, style.strikethrough,
        shift, style.color, style.highlight, style.fontFamily, style.fontSize);
    // The -1 limit keeps trailing empty pieces, so "a\n" gives ["a", ""] and ends in a new empty
    // paragraph.
    String[] linesToInsert = text.split("\n", -1);
    Paragraph current = document.getParagraph(line);
    // The text after the insert point is split off, and it is rejoined after the last inserted
    // line. The caret lands just before it.
    Paragraph tail = current.splitAt(ch);
    current.insert(current.length(), linesToInsert[0], insertStyle);
    int newCaretLine, newCaretChar;
    if (linesToInsert.length == 1) {
      // The length is taken before the tail is appended, so the caret sits right after the
      // inserted text.
      int insertedLen = current.length();
      current.append(tail);
      newCaretLine = line;
      newCaretChar = insertedLen;
    } else {
      int insertAt = line + 1;
      for (int i = 1; i < linesToInsert.length; i++) {
        document.insertParagraph(insertAt++, new Paragraph(linesToInsert[i], insertStyle));
      }
      Paragraph lastNew = document.getParagraph(insertAt - 1);
      newCaretChar = lastNew.length();
      lastNew.append(tail);
      newCaretLine = insertAt - 1;
    }
    // The length counts each "\n" as one character.
    notifyInsert(clampedOffset, text.length());
    caretLine = newCaretLine; caretChar = newCaretChar;
    clearSelection();
    relayoutRange(line, line, line, newCaretLine);
    ensureCaretVisible(); fireCaretUpdate();
  }

  public void removeText(int offset, int length) {
    if (length <= 0) return;
    int lastLine = document.getParagraphCount() - 1;
    int totalLength = toAbsoluteOffset(new int[]{lastLine, document.getParagraph(lastLine).length()});
    // Both ends are clamped to [0, total], so an out-of-range request deletes only the overlapping
    // part.
    int start = Math.max(0, Math.min(offset, totalLength));
    int end = Math.max(start, Math.min(offset + length, totalLength));
    if (start >= end) return;
    int[] startPos = fromAbsoluteOffset(start);
    int[] endPos = fromAbsoluteOffset(end);
    int startLine = startPos[0], startChar = startPos[1];
    int endLine = endPos[0], endChar = endPos[1];
    pushUndoSnapshot(startLine, endLine);
    lastTypingLine = -1;
    if (startLine == endLine) {
      document.getParagraph(startLine).delete(startChar, endChar);
    } else {
      Paragraph first = document.getParagraph(startLine);
      Paragraph last = document.getParagraph(endLine);
      first.delete(startChar, first.length());
      last.delete(0, endChar);
      first.append(last);
      // This walks downward so removing a paragraph never shifts an index still to be visited.
      // Structural markers inside the range stay in place. The tail of the last line was already
      // joined onto the first line above.
      for (int i = endLine; i > startLine; i--) {
        if (!document.getParagraph(i).isStructuralMarker()) document.removeParagraph(i);
      }
    }
    notifyDelete(start, end);
    caretLine = startLine; caretChar = startChar;
    clearSelection();
    relayoutRange(startLine, endLine, startLine, startLine);
    ensureCaretVisible(); fireCaretUpdate();
  }

  public void replaceText(int start, int end, String text) {
    if (text == null) text = "";
    int lastLine = document.getParagraphCount() - 1;
    int total = toAbsoluteOffset(new int[]{lastLine, document.getParagraph(lastLine).length()});
    int s = Math.max(0, Math.min(start, total));
    int e = Math.max(s, Math.min(end, total));
    if (s == e && text.isEmpty()) return;
    // The style is read before removal, so the new text takes the style of the replaced text's
    // start.
    StyleInfo style = getStyleAt(s);
    int[] sp = fromAbsoluteOffset(s);
    int[] ep = fromAbsoluteOffset(e);
    // The whole range is snapshotted once. Nested snapshots are then suppressed so the remove and
    // the insert undo as a single step. The old flag is restored, not cleared, so an outer
    // suppression still holds.
    pushUndoSnapshot(sp[0], ep[0]);
    boolean previous = suppressUndoSnapshot;
    suppressUndoSnapshot = true;
    try {
      removeText(s, e - s);
      insertTextAt(s, text, style);
    } finally {
      suppressUndoSnapshot = previous;
    }
  }

  // Preloads fonts, text layout and break iterators on a background daemon thread.
  public Thread warmUp() {
    // These values are read on the calling thread before the worker starts.
    final String family = getDefaultFontFamily();
    final int size = scaledFontSize(getDefaultFontSize());
    final String fallback = fallbackFamily();
    // Does throwaway font, layout and drawing work so these costs are paid off the UI thread. Any
    // Throwable is swallowed because the result is discarded.
    Thread t = new Thread(() -> {
      try {
        BufferedImage img = new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        try {
          g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
          g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
          FontRenderContext frc = g.getFontRenderContext();
          String[] samples = {"Hello, world: the quick brown fox 0123456789 “quotes”",
                              "ಕನ್ನಡ ಪಠ್ಯ", "हिन्दी पाठ"};
          Font[] fonts = {new Font(family, Font.PLAIN, size), new Font(family, Font.BOLD, size),
                          new Font(family, Font.ITALIC, size), new Font(fallback, Font.PLAIN, size),
                          new Font(Font.SERIF, Font.PLAIN, size)};
          for (Font font : fonts) {
            g.setFont(font);
            FontMetrics fm = g.getFontMetrics();
            for (String sample : samples) {
              font.canDisplayUpTo(sample);
              fm.stringWidth(sample);
              new TextLayout(sample, font, frc).getAdvance();
              g.drawString(sample, 2, 20);
            }
          }
        } finally {
          g.dispose();
        }
        for (BreakIterator bi : new BreakIterator[]{BreakIterator.getWordInstance(),
            BreakIterator.getLineInstance(), BreakIterator.getCharacterInstance()}) {
          bi.setText("Hello world. ಕನ್ನಡ text");
          while (bi.next() != BreakIterator.DONE) { }
        }
        InputContext.getInstance();
        // The component's input context is touched on the event dispatch thread.
        SwingUtilities.invokeLater(() -> {
          try { getInputContext(); } catch (Throwable ignore) { }
        });
      } catch (Throwable ignore) { }
    }, "A4Canvas-warmUp");
    // As a daemon, the thread never keeps the JVM alive. It is returned so a caller may join it.
    t.setDaemon(true);
    t.start();
    return t;
  }

  public void appendText(String text) {
    if (text == null || text.isEmpty()) return;
    int lastLine = document.getParagraphCount() - 1;
    caretLine = lastLine;
    caretChar = document.getParagraph(lastLine).length();
    // The selection is cleared so the append never replaces selected text.
    clearSelection();
    insertTextAtCaret(text);
  }

  public String getPlainText() {
    return String.join("\n", document.getAllLines());
  }

  private void clearToBlankDocument() {
    setPlainText("");
    // Pending state is cleared before extensions are told a document loaded, so they see none.
    pendingExtensionState.clear();
    notifyExtensionsDocumentLoaded();
    fileName = null;
    clearSearchHighlights();
    setPageSize(210.0, 297.0);
    setMarginLeft(inchesToPixels(1.0));
    setMarginRight(inchesToPixels(1.0));
    setMarginTop(inchesToPixels(0.9645669291338583));
    setMarginBottom(inchesToPixels(1.0));
    setLineSpacingMultiplier(1.15);
    setParagraphSpacingAfter(scaledFontSize(8));
    setShowParagraphNumbers(false);
    setHeadingNumberScript(defaultHeadingNumberScript);
    setCaptionNumberScript(defaultCaptionNumberScript);
    columnCount = 1;
    columnGapPx = (int)Math.round(DPI*0.5);
    setHeaderText("");
    setFooterText("");
    setPageNumberPrefix("");
    setHeaderAlignment(Paragraph.Alignment.LEFT);
    setFooterAlignment(Paragraph.Alignment.RIGHT);
    setHeaderStyle(new StyleInfo(true,false,false,false,false,false,Color.DARK_GRAY,null,"Serif",14));
    setFooterStyle(new StyleInfo(true,false,false,false,false,false,new Color(0xA5,0xA5,0xA5),null,"Serif",14));
    setPageNumberColor(new Color(0xA5,0xA5,0xA5));
    setPageNumberPosition(PageNumberPosition.FOOTER_RIGHT);
    setPageNumberScript(PageNumberScript.WESTERN_ARABIC);
    setPageNumberFormat(PageNumberFormat.DECIMAL);
    setChapterPageNumbering(false);
    setHeaderSpacing(scaledFontSize(8));
    setFooterSpacing(scaledFontSize(8));
  }

  public void newDocument() { clearToBlankDocument(); }
  public void closeDocument() { clearToBlankDocument(); }

  public void setPlainText(String text) {
    RichDocument newDoc = new RichDocument();
    // The list is emptied first so the result holds exactly one paragraph per line. Null or ""
    // gives one empty paragraph, and "a\nb" gives two.
    newDoc.getParagraphs().clear();
    String content = text == null ? "" : text;
    for (String line : content.split("\n", -1)) {
      newDoc.getParagraphs().add(new Paragraph(line, TextStyle.defaultStyle()));
    }
    document = newDoc;
    brokenXrefTargets.clear();
    caretLine = 0;
    caretChar = 0;
    clearSelection();
    invalidateTrackedPositions();
    resetUndoAndDirtyState();
    currentTypingStyle = TextStyle.defaultStyle();
    // Cell and footnote editing are left after the swap so no edit mode refers to the old
    // document.
    if (isEditingCell()) exitCellEditMode();
    if (isEditingFootnote()) exitFootnoteEditing();
    editingHeader = false;
    editingFooter = false;
    hfSelAnchor = -1;
    relayout();
    ensureCaretVisible();
  }

  public void addTextChangeListener(TextChangeListener l) { textChangeListeners.add(l); }
  public void removeTextChangeListener(TextChangeListener l) { textChangeListeners.remove(l); }

  private void fireTextChanged() {
    // The hover state resets on every change, even with no listeners. The text is built once and
    // shared.
    hoverXrefLine = -1;
    if (textChangeListeners.isEmpty()) return;
    String text = getPlainText();
    for (TextChangeListener l : textChangeListeners) l.onTextChanged(text);
  }

  void ensureCaretVisible() {
    if (scrollPane == null) return;
    VisualLine vl = findVisualLineForCaret();
    if (vl == null) return;
    int pageY = pageYFor(vl.pageIndex);
    int logicalY = pageY + PADDING_TOP + HEADER_HEIGHT + vl.yOnPage;
    int physicalX = centeringOffsetX();
    // Pads 10 logical px above and below the line before zooming. At zoom 1.5 with height 18, the
    // rectangle is 57 px tall and starts 15 px above the line.
    int physicalY = (int)Math.round((logicalY - 10) * zoomFactor);
    int physicalW = (int)Math.round(20 * zoomFactor);
    int physicalH = (int)Math.round((vl.height + 20) * zoomFactor);
    scrollRectToVisible(new Rectangle(physicalX, physicalY, physicalW, physicalH));
  }

  private void scrollCaretToTop() {
    VisualLine vl = findVisualLineForCaret();
    if (vl == null) return;
    int pageY = pageYFor(vl.pageIndex);
    int logicalY = pageY + PADDING_TOP + HEADER_HEIGHT + vl.yOnPage;
    int physicalX = centeringOffsetX();
    int physicalY = (int)Math.round(logicalY * zoomFactor);
    Rectangle visible = getVisibleRect();
    int viewportHeight = Math.max(1, visible.height);
    // The rectangle is a full viewport tall from the caret line down, so scrolling puts that line
    // at the top edge. It is clamped at 0 for the first page.
    scrollRectToVisible(new Rectangle(physicalX, Math.max(0, physicalY), 20, viewportHeight));
  }

  public void scrollToTop(int line, int ch) {
    setCaretPosition(line, ch);
    scrollCaretToTop();
  }

  public void scrollToTop(int offset) {
    setCaretOffset(offset);
    scrollCaretToTop();
  }

  /**
   * Takes the first paragraph with that id. On false the caret is unchanged.
   */
  public boolean navigateToCrossReferenceTarget(long targetId) {
    for (int i = 0; i < document.getParagraphCount(); i++) {
      if (document.getParagraph(i).id == targetId) {
        scrollToTop(i, 0);
        return true;
      }
    }
    return false;
  }



  private void hfSetText(String newText) {
    String oldText = editingHeader ? headerText : footerText;
    if (editingHeader) headerText = newText; else footerText = newText;
    hfSelAnchor = -1;
    // Header and footer heights depend only on the line count, so an edit that keeps the count
    // skips the full relayout.
    if (hfLines(oldText).length != hfLines(newText).length) { computeHeaderFooterHeights(); relayout(); }
  }

  private void hfDeleteSelection() {
    String text = editingHeader ? headerText : footerText;
    // The caller must ensure hfSelAnchor >= 0. A -1 anchor would make start negative and substring
    // would throw.
    int start = Math.min(hfSelAnchor, hfCaretPos);
    int end = Math.max(hfSelAnchor, hfCaretPos);
    hfSetText(text.substring(0, start) + text.substring(end));
    hfCaretPos = start;
  }

  private void hfCopySelectionToClipboard() {
    if (hfSelAnchor < 0 || hfSelAnchor == hfCaretPos) return;
    String text = editingHeader ? headerText : footerText;
    int start = Math.min(hfSelAnchor, hfCaretPos);
    int end = Math.max(hfSelAnchor, hfCaretPos);
    try {
      Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text.substring(start, end)), null);
    } catch (Exception ignore) { }
  }

  private void hfPasteFromClipboard() {
    String pasted;
    try {
      pasted = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
    } catch (Exception ignored) { return; }
    if (pasted == null) return;
    // U+E000 becomes a space and every line ending becomes "\n", so header and footer text keeps
    // its line breaks. Footnote paste flattens them instead.
    String normalized = pasted.replace('\uE000', ' ').replace("\r\n", "\n").replace('\r', '\n');
    String text = editingHeader ? headerText : footerText;
    int start, end;
    if (hfSelAnchor >= 0 && hfSelAnchor != hfCaretPos) {
      start = Math.min(hfSelAnchor, hfCaretPos);
      end = Math.max(hfSelAnchor, hfCaretPos);
    } else {
      start = end = hfCaretPos;
    }
    hfSetText(text.substring(0, start) + normalized + text.substring(end));
    hfCaretPos = start + normalized.length();
  }

  private String footnoteEditText() {
    List<StyledChar> body = document.footnoteBodies.get(editingFootnoteId);
    // A missing body reads as empty text.
    if (body == null) return "";
    StringBuilder sb = new StringBuilder(body.size());
    for (StyledChar sc : body) sb.append(sc.ch);
    return sb.toString();
  }

  private void footnoteCopySelectionToClipboard() {
    if (footnoteSelAnchor < 0 || footnoteSelAnchor == footnoteCaretPos) return;
    String text = footnoteEditText();
    // Both ends are clamped because the body may be shorter than the stored positions.
    int start = Math.max(0, Math.min(footnoteSelAnchor, footnoteCaretPos));
    int end = Math.min(text.length(), Math.max(footnoteSelAnchor, footnoteCaretPos));
    try {
      Toolkit.getDefaultToolkit().getSystemClipboard()
          .setContents(new StringSelection(text.substring(start, end)), null);
    } catch (Exception ignore) { }
  }

  private void footnotePasteFromClipboard() {
    String pasted;
    try {
      pasted = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
    } catch (Exception ignored) { return; }
    if (pasted == null) return;
    // "\r\n" is replaced before the lone characters so that a Windows line ending turns into one
    // space, not two.
    String flattened = pasted.replace("\r\n", " ").replace('\n', ' ').replace('\r', ' ');
    // The selection is deleted first, so the characters go in at its start, one insertFootnoteChar
    // call each.
    if (footnoteSelAnchor >= 0 && footnoteSelAnchor != footnoteCaretPos) footnoteDeleteSelection();
    for (int i = 0; i < flattened.length(); i++) insertFootnoteChar(flattened.charAt(i));
  }
 
  

}
