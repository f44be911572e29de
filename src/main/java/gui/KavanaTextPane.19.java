package gui;
import java.awt.Toolkit;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.awt.print.Printable;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import javax.swing.JPanel;
import javax.swing.Scrollable;

public class KavanaTextPane extends JPanel implements KeyListener, InputMethodListener, MouseListener,MouseMotionListener, MouseWheelListener, Printable, Scrollable {
 /**
  * Read from the screen when the class loads, so every inch size written to ODT depends on the
  * resolution of the machine doing the export.
  */
 public static final int DPI = Toolkit.getDefaultToolkit().getScreenResolution();
 /**
 * Horizontal gap (in pixels) between two adjacent text columns: half an inch at screen resolution.
 */
 private int columnGapPx = (int) Math.round(DPI * 0.5);
 /**
 * List bullet glyphs, chosen by a paragraph's nesting level (cycled when the level exceeds the array).
 */
 private static final String[] BULLET_CHARS = { "\u2022", "\u25E6", "\u25AA" };
 RichDocument document = new RichDocument();
 // Style used for newly typed text while no selection exists.
 TextStyle currentTypingStyle = TextStyle.defaultStyle();
 // ------------------------------------------------------------------------------------------------

 // PARAGRAPH NUMBERING - document-wide switch for showing paragraph numbers, plus the digit scripts
 // used for heading numbers and caption numbers. All three are exported as attributes on office:text.
 private boolean showParagraphNumbers = false;
 private PageNumberScript headingNumberScript = PageNumberScript.WESTERN_ARABIC;
 private PageNumberScript captionNumberScript = PageNumberScript.WESTERN_ARABIC;

 public static final class TableRow {
 List<TableCell> cells = new ArrayList<>();
 TableRow() {}
 TableRow(int columnCount) {
 // Starts with columnCount empty cells.
 for (int i = 0; i < columnCount; i++) cells.add (new TableCell());
 }
 /**
  * Each cell is copied with its own copy method, so the new row shares no cell objects with this
  * one.
  */
 TableRow copy() {
 TableRow r = new TableRow();
 for (TableCell c : cells) r.cells.add (c.copy());
 return r;
 }
 /** Copy of the row built from each cell's paste copy. */
 TableRow copyForPaste() {
 TableRow r = new TableRow();
 for (TableCell c : cells) r.cells.add (c.copyForPaste());
 return r;
 }
 }

 /**
  * Writes one paragraph's style into autoStyles and its markup into body.
  */
 private void writeOdtParagraph(StringBuilder autoStyles, StringBuilder body,Paragraph p, List<Object[]> imagesToWrite,int[] counters, Map<String, String> tableBorderStyleCache) {
 // Counters for auto-style names that must be unique: [0]=P (paragraphs), [1]=T, [2]=img, [3]=TC, [5]=table.
 String paragraphStyleName = "P" + counters[0]++;
 autoStyles.append("<style:style style:name=\"").append (paragraphStyleName) .append("\" style:family=\"paragraph\"><style:paragraph-properties");
 switch (p.alignment) {
 case CENTER:
 autoStyles.append (" fo:text-align=\"center\"");
 break;
 case RIGHT:
 autoStyles.append (" fo:text-align=\"end\"");
 break;
 case JUSTIFY:
 autoStyles.append (" fo:text-align=\"justify\"");
 break;
 default:
 autoStyles.append (" fo:text-align=\"start\"");
 }
 // PAGE / COLUMN BREAK - both are written as fo:break-before on the paragraph style.
 if (p.pageBreakBefore) autoStyles.append (" fo:break-before=\"page\"");
 else if (p.columnBreakBefore) autoStyles.append (" fo:break-before=\"column\"");
 autoStyles.append("/></style:style>\n");
 if (p.isImage()) {
 // Inline image anchored as a character; the picture itself is queued for writing as a PNG entry.
 String entryName = "Pictures/img" + counters[2]++ + ".png";
 BufferedImage bi = p.image instanceof BufferedImage ? (BufferedImage) p.image : toBufferedImage (p.image);
 imagesToWrite.add (new Object[] { entryName, bi });
 // Display size in inches at the pane DPI.
 double wIn = (double) p.imageDisplayWidth / DPI, hIn = (double) p.imageDisplayHeight / DPI;
 body.append("<text:p text:style-name=\"").append (paragraphStyleName) .append("\">").append ("<draw:frame draw:name=\"img").append (counters[2]).append ("\" text:anchor-type=\"as-char\" svg:width=\"").append (String.format (Locale.ROOT, "%.2fin", wIn)) .append("\" svg:height=\"").append (String.format (Locale.ROOT, "%.2fin", hIn)).append ("\">").append ("<draw:image xlink:href=\"").append (entryName) .append("\" xlink:type=\"simple\" xlink:show=\"embed\" xlink:actuate=\"onLoad\"/>") .append("</draw:frame>");
 // Shapes attached to the image paragraph follow the frame inside the same text:p.
 String imgShapes = odtShapesFor (p.id, autoStyles);
 if (imgShapes != null) body.append (imgShapes);
 body.append("</text:p>\n");
 // Returning here means an image paragraph writes no text runs and no auto label.
 return;
 }
 if (p.isTable()) {
 // TABLE: written as a native ODT table (column styles, per-cell border/background styles, spans),
 // with the grid data (widths, hidden lines, border width, paragraph id) as kavana:* attributes.
 TableData t = p.table;
 int tableNo = counters[5]++;
 // Table numbers run from Table0 across the whole document, nested tables included.
 body.append("<table:table table:name=\"Table").append (tableNo) .append('"') .append (" kavana:borderWidthPx=\"") .append (t.borderWidthPx).append ('"') .append (" kavana:paraId=\"").append (p.id) .append('"');
 // Per-column widths as a comma-separated list.
 StringBuilder widths = new StringBuilder();
 for (int i = 0; i < t.columnWidths.size(); i++) {
 if (i > 0) widths.append (',');
 widths.append (t.columnWidths.get (i));
 }
 // Hidden-line flags, one per grid line ('1' = hidden): columnCount+1 column lines, rowCount+1 row lines.
 StringBuilder hCols = new StringBuilder();
 // Three columns give four flags, for example "0,1,0,0" when only the line after the first column
 // is hidden.
 for (int i = 0; i <= t.columnCount(); i++) {
 if (i > 0) hCols.append (',');
 hCols.append (t.columnLineHidden (i) ? '1' : '0');
 }
 StringBuilder hRows = new StringBuilder();
 for (int i = 0; i <= t.rowCount(); i++) {
 if (i > 0) hRows.append (',');
 hRows.append (t.rowLineHidden (i) ? '1' : '0');
 }
 body.append(" kavana:columnWidths=\"") .append (widths).append('"') .append (" kavana:hiddenColumnLines=\"") .append (hCols).append('"') .append (" kavana:hiddenRowLines=\"") .append (hRows).append("\">\n");
 for (int i = 0; i < t.columnWidths.size(); i++) {
 String tcName = "TC" + counters[3]++;
 double wIn = (double) t.columnWidths.get (i) / DPI;
 autoStyles.append("<style:style style:name=\"").append (tcName) .append("\" style:family=\"table-column\">") .append("<style:table-column-properties style:column-width=\"") .append (String.format (Locale.ROOT, "%.2fin", wIn)).append("\"/></style:style>\n");
 body.append("<table:table-column table:style-name=\"").append (tcName).append("\"/>\n");
 }
 for (int ri = 0; ri < t.rows.size(); ri++) {
 TableRow row = t.rows.get (ri);
 body.append("<table:table-row>\n");
 for (int ci = 0; ci < row.cells.size(); ci++) {
 TableCell cell = row.cells.get (ci);
 // Cell borders follow the table's hidden grid lines around this cell.
 int top = 0, bottom = 0, left = 0, right = 0;
 String borderSig;
 if (!t.bordersVisible()) {
 borderSig = "NB"; // table hides ALL borders -> one shared no-border class
 } else {
 // Row ri has grid line ri above it and ri+1 below it; cell ci has column lines ci and ci+1. A 1
 // means that side's line is hidden.
 top = t.rowLineHidden (ri) ? 1 : 0;
 bottom = t.rowLineHidden (ri + 1) ? 1 : 0;
 left = t.columnLineHidden (ci) ? 1 : 0;
 right = t.columnLineHidden (ci + 1) ? 1 : 0;
 // For example, a cell whose top line alone is hidden gets the signature "1000".
 borderSig = "" + top + bottom + left + right;
 }
 // Alpha is masked off, so only six lowercase hex digits of RGB remain; pure red becomes "ff0000".
 String bgHex = cell.backgroundColor != null ? String.format ("%06x", cell.backgroundColor.getRGB() & 0xFFFFFF) : null;
 // Cell style identity = border signature + background colour, so equal cells share one style.
 String bgKey = bgHex != null ? bgHex : "-";
 String bstyle = borderSig + "|" + bgKey;
 String tcbBorder = tableBorderStyleCache.get (bstyle);
 if (tcbBorder == null) {
 // The name is taken from the cache size before the put, so signatures are named TCB0, TCB1 and so
 // on in first-seen order; this depends on the cache only growing during one export.
 tcbBorder = "TCB" + tableBorderStyleCache.size();
 tableBorderStyleCache.put (bstyle, tcbBorder);
 autoStyles.append("<style:style style:name=\"").append (tcbBorder).append("\" style:family=\"table-cell\">") .append("<style:table-cell-properties"); if (!t.bordersVisible()) autoStyles.append (" fo:border=\"none\"");
 else {
 String b = "0.5pt solid #000000";
 autoStyles.append (" fo:border-top=\"").append ((top != 0) ? "none" : b).append ('"') .append (" fo:border-bottom=\"").append ((bottom != 0) ? "none" : b).append ('"') .append (" fo:border-left=\"").append ((left != 0) ? "none" : b).append ('"') .append (" fo:border-right=\"").append ((right != 0) ? "none" : b).append ('"');
 }
 if (bgHex != null) autoStyles.append (" fo:background-color=\"#").append (bgHex).append ('"');
 autoStyles.append("/></style:style>\n");
 }
 body.append("<table:table-cell table:style-name=\"").append (tcbBorder).append ('"');
 if (cell.colSpan > 1) body.append (" table:number-columns-spanned=\"").append (cell.colSpan).append ('"');
 if (cell.rowSpan > 1) body.append (" table:number-rows-spanned=\"").append (cell.rowSpan).append ('"');
 if (bgHex != null) body.append (" kavana:bg=\"").append (bgHex).append ('"');
 body.append(">\n");
 // Cell paragraphs go through this same method, so a cell can hold text, images or another table.
 for (Paragraph cp : cell.paragraphs) {
 writeOdtParagraph (autoStyles, body, cp, imagesToWrite, counters,tableBorderStyleCache);
 }
 body.append("</table:table-cell>\n");
 }
 body.append("</table:table-row>\n");
 }
 body.append("</table:table>\n");
 // Shapes attached to the table go into a kavana-tagged holder paragraph after the table.
 String tblShapes = odtShapesFor (p.id, autoStyles);
 if (tblShapes != null) {
 // The kavana:shapeHolder marker tells this holder apart from a paragraph of the document itself.
 body.append("<text:p kavana:shapeHolder=\"true\">").append (tblShapes).append("</text:p>\n");
 }
 return;
 }
 // TEXT / HEADING / PLAIN paragraph
 String tag = p.headingLevel > 0 ? "text:h" : "text:p";
 body.append('<').append (tag).append (" text:style-name=\"").append (paragraphStyleName) .append('"');
 if (p.headingLevel > 0) body.append (" text:outline-level=\"").append (p.headingLevel).append('"');
 // SECTIONS - section break type and blank-page marker as kavana:* attributes.
 if (p.sectionBreak != Paragraph.SectionBreak.NONE) body.append (" kavana:sectionBreak=\"").append (p.sectionBreak.name() .toLowerCase (Locale.ROOT)).append('"');
 if (p.blankPageMarker) body.append (" kavana:blankPageMarker=\"true\"");
 // IMAGE CAPTIONS - kavana:caption on the caption paragraph.
 if (p.captionKind != Paragraph.CaptionKind.NONE) body.append (" kavana:caption=\"").append (p.captionKind.name() .toLowerCase (Locale.ROOT)).append('"');
 // kavana:paraId - the paragraph's identity, referenced by cross-references.
 body.append (" kavana:paraId=\"").append (p.id).append('"');
 body.append('>');
 // Paragraphs are looked up by identity, not by equality.
 String autoLabel = odtAutoLabels == null ? null : odtAutoLabels.get (p);
 if (autoLabel != null) {
 // Derived label, styled like the paragraph's first character and marked kavana:autoLabel.
 String labelStyle = "T" + counters[1]++;
 // An empty paragraph has no first character, so the label falls back to the current typing style.
 appendOdtTextStyle (autoStyles, labelStyle, p.length() > 0 ? p.styleAt (0) : currentTypingStyle);
 body.append ("<text:span text:style-name=\"").append (labelStyle) .append ("\" kavana:autoLabel=\"true\">");
 appendOdtText (body, autoLabel);
 body.append("</text:span>");
 }
 // Group consecutive characters by (style, cross-reference target, comment id) into one span each;
 // a cross-reference span carries kavana:xref=<target paraId>.
 int n = p.length();
 int i = 0;
 while (i < n) {
 TextStyle s = p.chars.get (i).style;
 Long xref = p.chars.get (i).crossRefTargetId;
 Long cmtHere = p.chars.get (i).commentId;
 StringBuilder run = new StringBuilder();
 int j = i;
 // Objects.equals lets two null ids match, so text with no cross-reference and no comment is
 // grouped by style alone.
 while (j < n && p.chars.get (j).style.sameStyle (s)
 && Objects.equals (p.chars.get (j).crossRefTargetId, xref)
 && Objects.equals (p.chars.get (j).commentId, cmtHere)) {
 run.append (p.chars.get (j).ch);
 j++;
 }
 String textStyle = "T" + counters[1]++;
 appendOdtTextStyle (autoStyles, textStyle, s);
 // COMMENTS - a run with a comment id is bracketed by an <office:annotation> (author, date, text,
 // nested replies) and the matching annotation-end marker.
 RichDocument.CommentThread ct = cmtHere == null ? null : document.comments.get (cmtHere);
 // The annotation start is written before the span and its end after it, so the comment covers
 // exactly this run.
 if (ct != null) appendOdtCommentAnnotationStart (body, cmtHere, ct);
 body.append ("<text:span text:style-name=\"").append (textStyle) .append('"');
 if (xref != null) body.append (" kavana:xref=\"").append (xref) .append('"');
 body.append('>');
 // While auto labels are being exported, cross-reference text is written with western digits.
 appendOdtText (body, xref != null && odtAutoLabels != null ? toWesternDigits (run.toString()) : run.toString());
 body.append("</text:span>");
 if (ct != null) appendOdtCommentAnnotationEnd (body, cmtHere);
 i = j;
 }
 String shapesXml = odtShapesFor (p.id, autoStyles);
 if (shapesXml != null) body.append (shapesXml);
 body.append("</").append (tag).append(">\n");
 }
 /**
 * Builds the ODT {@code content.xml}. {@code automatic-styles} is accumulated while walking the
 * document, images are collected into {@code imagesToWrite} as {@code Pictures/} entries, multi-column
 * runs become {@code <text:section>} blocks and list items are grouped into {@code <text:list>} blocks.
 */
 private String buildOdtContentXml(List<Object[]> imagesToWrite) {
 StringBuilder autoStyles = new StringBuilder();
 StringBuilder body = new StringBuilder();
 // The same counters array and border-style cache are passed into every writeOdtParagraph call,
 // including the recursive ones for table cells, so style, picture and table names stay unique
 // across the whole content.xml.
 int[] counters = new int[6]; // [0]=P (paragraphs) [1]=T [2]=img [3]=TC (columns) [5]=table
 Map<String, String> tableBorderStyleCache = new HashMap<>();
 int openDepth = 0;
 // Indexed directly by list level, so index 0 stays unused and levels must lie from 1 to 5.
 Paragraph.ListType[] openLevelType = new Paragraph.ListType[6]; // index 1..5
 // Refreshed before the loop, which calls effectiveColumnsFor for each paragraph.
 this.refreshColumnCountCache();
 // Column count of the currently open section (1 = no section open).
 int openCols = 1, sectionCounter = 0; Map<Integer, String> sectionStyleNames = new HashMap<>();
 List<Paragraph> allParagraphs = document.getParagraphs();
 for (int paraIdx = 0; paraIdx < allParagraphs.size(); paraIdx++) {
 Paragraph p = allParagraphs.get (paraIdx);
 int wantCols = effectiveColumnsFor(p, paraIdx);
 // A list must close before the section around it does, so every open list level is closed when
 // the column count changes; a list never continues across such a change.
 if (wantCols != openCols) {
 while (openDepth > 0) {
 body.append("</text:list-item></text:list>\n");
 openLevelType[openDepth] = null; openDepth--;
 }
 if (openCols > 1) body.append("</text:section>\n");
 if (wantCols > 1) {
 String sName = sectionStyleNames.get (wantCols);
 if (sName == null) {
 // One section style per column count is shared; each section still gets its own name, Columns1,
 // Columns2 and so on.
 sName = "Sect" + wantCols; sectionStyleNames.put (wantCols, sName);
 appendOdtSectionStyle (autoStyles, sName, wantCols);
 }
 body.append("<text:section text:style-name=\"").append (sName) .append("\" text:name=\"Columns").append (++sectionCounter).append("\">\n");
 }
 openCols = wantCols;
 }
 boolean isItem = !p.isImage() && p.listType != Paragraph.ListType.NONE;
 // Image paragraphs are never list items, so they close any open list just like body text.
 int wantLevel = isItem ? clampListLevel (p.listLevel) : 0;
 Paragraph.ListType wantType = isItem ? p.listType : null;
 if (!isItem) {
 // Close ALL open list levels - we are back in the document body.
 while (openDepth > 0) {
 body.append("</text:list-item></text:list>\n");
 openLevelType[openDepth] = null; openDepth--;
 }
 } else {
 // Close levels that are deeper than the target, OR same-level with a different list type
 // (number-type is a list STYLE property, so it can only change by closing/reopening at that level).
 while (openDepth > 0 && (openDepth > wantLevel || (openDepth == wantLevel && openLevelType[openDepth] != wantType)))
 {
 body.append("</text:list-item></text:list>\n");
 openLevelType[openDepth] = null; openDepth--;
 }
 // After the closing loop, the same depth with the same type means the previous item is a sibling;
 // anything else opens a new list inside the current item.
 if (openDepth == wantLevel && openLevelType[openDepth] == wantType) {
 // Sibling item at the current level - close the previous item and start another in the same list.
 body.append("</text:list-item>\n<text:list-item>\n");
 } else {
 String style = (wantType == Paragraph.ListType.NUMBERED) ? "LN" : "LB";
 body.append("<text:list text:style-name=\"").append (style).append("\">\n<text:list-item>\n");
 openLevelType[wantLevel] = wantType;
 openDepth = wantLevel;
 }
 }
 writeOdtParagraph (autoStyles, body, p, imagesToWrite, counters,tableBorderStyleCache);
 }
 // Close anything still open at end of document.
 while (openDepth > 0) {
 body.append("</text:list-item></text:list>\n");
 openDepth--;
 }
 if (openCols > 1) body.append("</text:section>\n"); // close any trailing columnar zone
 // List-style definitions (bullets and numbers).
 autoStyles.append ("<text:list-style style:name=\"LB\">\n");
 // Levels past the third reuse the glyphs: level 4 takes index (4 - 1) % 3 = 0, the first bullet
 // again.
 for (int lv = 1; lv <= 5; lv++) {
 autoStyles.append("<text:list-level-style-bullet text:level=\"").append (lv) .append("\" text:bullet-char=\"").append (BULLET_CHARS[(lv - 1) % BULLET_CHARS.length]) .append("\"><style:list-level-properties text:min-label-width=\"0.25in\"/></text:list-level-style-bullet>\n"); }
 autoStyles.append ("</text:list-style>\n");
 autoStyles.append ("<text:list-style style:name=\"LN\">\n");
 for (int lv = 1; lv <= 5; lv++) {
 // Every level numbers with Arabic digits followed by a dot, as in "1.".
 autoStyles.append("<text:list-level-style-number text:level=\"").append (lv) .append("\" style:num-format=\"1\" text:num-suffix=\".\">") .append("<style:list-level-properties text:min-label-width=\"0.3in\"/></text:list-level-style-number>\n"); }
 autoStyles.append ("</text:list-style>\n");
 StringBuilder sb = new StringBuilder();
 sb.append ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
 sb.append ("<office:document-content xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\"\n");
 sb.append(" xmlns:style=\"urn:oasis:names:tc:opendocument:xmlns:style:1.0\"\n");
 sb.append(" xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\"\n");
 sb.append(" xmlns:fo=\"urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0\"\n");
 sb.append(" xmlns:draw=\"urn:oasis:names:tc:opendocument:xmlns:drawing:1.0\"\n");
 sb.append(" xmlns:svg=\"urn:oasis:names:tc:opendocument:xmlns:svg-compatible:1.0\"\n");
 sb.append(" xmlns:xlink=\"http://www.w3.org/1999/xlink\"\n");
 sb.append(" xmlns:table=\"urn:oasis:names:tc:opendocument:xmlns:table:1.0\"\n");
 sb.append(" xmlns:dc=\"http://purl.org/dc/elements/1.1/\"\n");
 // Namespace for the kavana:* extension attributes.
 sb.append(" xmlns:kavana=\"http://textpane.example/ns\"\n");
 sb.append(" office:version=\"1.2\">\n");
 sb.append("<office:automatic-styles>\n") .append(autoStyles).append ("</office:automatic-styles>\n");
 // Enum names are lowercased with Locale.ROOT so the values do not change under locales with
 // special case rules; the boolean is written as "true" or "false".
 sb.append("<office:body><office:text kavana:showParagraphNumbers=\"") .append (showParagraphNumbers)
 .append("\" kavana:headingNumberScript=\"") .append (headingNumberScript.name() .toLowerCase (Locale.ROOT))
 .append("\" kavana:captionNumberScript=\"") .append (captionNumberScript.name() .toLowerCase (Locale.ROOT)) .append("\">\n") .append(body).append ("</office:text></office:body>\n");
 sb.append("</office:document-content>\n");
 return sb.toString();
 }
 /**
 * Builds one columns section style: fo:column-count=N with the configured gap. Each column gets half
 * the gap on every side that faces a neighbour and none on its outer side.
 */
 private void appendOdtSectionStyle(StringBuilder autoStyles, String name, int cols) {
 // With a 96 DPI screen, columnGapPx is 48 and gapIn is 0.5; for three columns the start/end
 // indents are 0/0.25, 0.25/0.25 and 0.25/0, so each inner gap adds up to the full gap.
 double gapIn = (double) columnGapPx / DPI;
 autoStyles.append("<style:style style:name=\"").append (name).append("\" style:family=\"section\">")
 .append("<style:section-properties style:editable=\"false\" text:dont-balance-text-columns=\"false\">")
 .append("<style:columns fo:column-count=\"").append (cols).append("\" fo:column-gap=\"")
 .append (String.format (Locale.ROOT, "%.4fin", gapIn)).append("\">");
 for (int i = 0; i < cols; i++) {
 double start = i == 0 ? 0.0 : gapIn / 2.0;
 double end = i == cols - 1 ? 0.0 : gapIn / 2.0;
 autoStyles.append("<style:column style:rel-width=\"1000*\" fo:start-indent=\"")
 .append (String.format (Locale.ROOT, "%.4fin", start)).append("\" fo:end-indent=\"")
 .append (String.format (Locale.ROOT, "%.4fin", end)).append("\"/>");
 }
 autoStyles.append("</style:columns></style:section-properties></style:style>\n");
 }
 /** Writes text as ODT character content: runs of spaces become one space plus text:s, tabs become text:tab. */
 private void appendOdtText(StringBuilder body, String text) {
 int i = 0;
 int n = text.length();
 while (i < n) {
 char c = text.charAt (i);
 // ODF collapses consecutive spaces, so the first space is written as text and the rest are
 // counted in text:s; three spaces become " " plus text:s with c="2", and a single space writes no
 // text:s.
 if (c == ' ') {
 int j = i;
 while (j < n && text.charAt (j) == ' ') j++;
 int count = j - i;
 body.append(' ');
 if (count > 1) body.append("<text:s text:c=\"").append (count - 1).append("\"/>");
 i = j;
 continue;
 }
 if (c == '\t') {
 body.append("<text:tab/>");
 i++;
 continue;
 }
 body.append (escapeXml (String.valueOf (c)));
 i++;
 }
 }
 private void appendOdtCommentAnnotationStart(StringBuilder body, long commentId, RichDocument.CommentThread thread) {
 // The office:name "c" plus the id is what pairs this start with the annotation-end written after
 // the run.
 body.append("<office:annotation office:name=\"c").append (commentId).append("\" kavana:commentId=\"")
 .append (commentId).append("\" kavana:resolved=\"").append (thread.resolved).append("\">\n");
 appendOdtCommentEntryChain (body, thread.entries, 0);
 body.append("</office:annotation>\n");
 }
 /** Writes one comment entry; each following reply is nested in its own office:annotation. */
 private void appendOdtCommentEntryChain(StringBuilder body, List<RichDocument.CommentEntry> entries, int fromIndex) {
 if (fromIndex >= entries.size()) return;
 RichDocument.CommentEntry entry = entries.get (fromIndex);
 body.append("<dc:creator>").append (escapeXml (entry.author)).append("</dc:creator>\n");
 // Instant prints in ISO-8601 form in UTC, ending in Z.
 body.append("<dc:date>").append (Instant.ofEpochMilli (entry.timestampMillis)).append("</dc:date>\n");
 body.append("<text:p xml:space=\"preserve\">").append (escapeXml (entry.text)).append("</text:p>\n");
 if (fromIndex + 1 < entries.size()) {
 body.append("<office:annotation>\n");
 appendOdtCommentEntryChain (body, entries, fromIndex + 1);
 body.append("</office:annotation>\n");
 }
 }
 private void appendOdtCommentAnnotationEnd(StringBuilder body, long commentId) {
 body.append("<office:annotation-end office:name=\"c").append (commentId).append("\"/>\n");
 }
 // Derived paragraph labels for the current ODT export; null when no labels are being exported.
 private IdentityHashMap<Paragraph, String> odtAutoLabels = null;
 }
