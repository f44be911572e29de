package gui;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.awt.print.Printable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;
import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Paged rich-text editor panel that also handles printing and scrolling. This class also saves
 * documents as zipped .xdk files.
 */
public class KavanaTextPane extends JPanel implements KeyListener, InputMethodListener, MouseListener, MouseMotionListener, MouseWheelListener, Printable, Scrollable {

	private double pageWidthMm = 210.0;
	private double pageHeightMm = 297.0;
	// Page margins in pixels
	private int PADDING_TOP = (int) (0.9645669291338583 * KavanaTextPane.DPI);
	private int PADDING_BOTTOM = (int) (1.0 * KavanaTextPane.DPI);
	private int PADDING_LEFT = (int) (1.0 * KavanaTextPane.DPI);
	private int PADDING_RIGHT = (int) (1.0 * KavanaTextPane.DPI);
	private int columnCount = 1;
	private int columnGapPx = (int) Math.round(KavanaTextPane.DPI * 0.5);
	private String headerText = "";
	private String footerText = "";
	private String pageNumberPrefix = "";
	private TextStyle headerStyle = TextStyle.of(true, false, false, false, TextStyle.BaselineShift.NORMAL,
			Color.DARK_GRAY, null, "Serif", 14);
	private TextStyle footerStyle = TextStyle.of(true, false, false, false, TextStyle.BaselineShift.NORMAL,
			new Color(165, 165, 165), null, "Serif", 14);
	private Paragraph.Alignment headerAlignment = Paragraph.Alignment.LEFT;
	private Paragraph.Alignment footerAlignment = Paragraph.Alignment.RIGHT;
	private Color pageNumberColor = new Color(165, 165, 165);
	private PageNumberPosition pageNumberPosition = PageNumberPosition.FOOTER_RIGHT;
	private PageNumberScript pageNumberScript = PageNumberScript.WESTERN_ARABIC;
	private PageNumberFormat pageNumberFormat = PageNumberFormat.DECIMAL;
	RichDocument document = new RichDocument();
	private double lineSpacingMultiplier = 1.15;
	private int paragraphSpacingAfter = scaledFontSize(8);
	private final List<CanvasExtension> extensions = new ArrayList<>();
	private boolean chapterPageNumbering = false;
	private boolean showParagraphNumbers = false;
	private PageNumberScript headingNumberScript = PageNumberScript.WESTERN_ARABIC;
	private PageNumberScript captionNumberScript = PageNumberScript.WESTERN_ARABIC;
	private int headerBodySpacing = scaledFontSize(8);
	private int footerBodySpacing = scaledFontSize(8);
	// Version of the most recently loaded .xdk file, or -1 if none was loaded.
	private int lastLoadedXdkVersion = -1;

	/**
	 * One table row. copy duplicates each cell with TableCell.copy, and copyForPaste uses
	 * TableCell.copyForPaste instead.
	 */
	public static final class TableRow {
		List<TableCell> cells = new ArrayList<>();
		TableRow() {}
		/**
		 * Fills the row with columnCount new cells.
		 */
		TableRow(int columnCount) {
			for (int c = 0; c < columnCount; c++) cells.add(new TableCell());
		}
		TableRow copy() {
			TableRow r = new TableRow();
			for (TableCell c : cells) r.cells.add(c.copy());
			return r;
		}

		TableRow copyForPaste() {
			TableRow r = new TableRow();
			for (TableCell c : cells) r.cells.add(c.copyForPaste());
			return r;
		}
	}

	/**
	 * One character together with its style. A null crossRefTargetId or commentId means the
	 * character has none. Neighbouring characters with equal values are saved as a single run.
	 */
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

	public int getLastLoadedXdkVersion() {
		return lastLoadedXdkVersion;
	}

	/** True if the most recently loaded .xdk file has an older format version than the one written by saveXdk. */
	public boolean isLastLoadedXdkOutdated() {
		// Only versions 0 and 1 count as outdated. -1 means nothing was loaded, and 2 is what
		// saveXdk writes.
		if (lastLoadedXdkVersion >= 0 && lastLoadedXdkVersion < 2) {
			return true;
		}
		return false;
	}

	// #region .xdk file format

	private void saveXdk(File file) throws IOException {
		try {
			// Closing the zip, here through try-with-resources, is what writes its central
			// directory. The file is not a readable archive until then.
			try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
				zip.putNextEntry(new ZipEntry("document.xml"));
				XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(zip, "UTF-8");
				w.writeStartDocument("UTF-8", "1.0");
				w.writeStartElement("document");
				// Keep this in step with the threshold in isLastLoadedXdkOutdated.
				w.writeAttribute("version", String.valueOf(2));
				w.writeEmptyElement("settings");
				w.writeAttribute("pageWidthMm", String.valueOf(pageWidthMm));
				w.writeAttribute("pageHeightMm", String.valueOf(pageHeightMm));
				w.writeAttribute("marginLeft", String.valueOf(PADDING_LEFT));
				w.writeAttribute("marginRight", String.valueOf(PADDING_RIGHT));
				w.writeAttribute("marginTop", String.valueOf(PADDING_TOP));
				w.writeAttribute("marginBottom", String.valueOf(PADDING_BOTTOM));
				w.writeAttribute("lineSpacing", String.valueOf(lineSpacingMultiplier));
				w.writeAttribute("paragraphSpacing", String.valueOf(paragraphSpacingAfter));
				w.writeAttribute("headerText", hfEscapeForXmlAttr(headerText));
				w.writeAttribute("footerText", hfEscapeForXmlAttr(footerText));
				w.writeAttribute("pageNumberPrefix", pageNumberPrefix);
				w.writeAttribute("showParagraphNumbers", String.valueOf(showParagraphNumbers));
				w.writeAttribute("headingNumberScript", headingNumberScript.name().toLowerCase(Locale.ROOT));
				w.writeAttribute("captionNumberScript", captionNumberScript.name().toLowerCase(Locale.ROOT));
				w.writeAttribute("defaultFontFamily", TextStyle.defaultFontFamily);
				w.writeAttribute("defaultFontSize", String.valueOf(TextStyle.defaultFontSize));
				writeXdkStyleAttrs(w, "header", headerStyle);
				writeXdkStyleAttrs(w, "footer", footerStyle);
				w.writeAttribute("headerAlign", headerAlignment.name().toLowerCase(Locale.ROOT));
				w.writeAttribute("footerAlign", footerAlignment.name().toLowerCase(Locale.ROOT));
				w.writeAttribute("headerSpacing", String.valueOf(headerBodySpacing));
				w.writeAttribute("footerSpacing", String.valueOf(footerBodySpacing));
				// The mask drops alpha, and %06x pads to six hex digits. For example,
				// (165,165,165) is written as "a5a5a5".
				w.writeAttribute("pageNumberColor", String.format("%06x", pageNumberColor.getRGB() & 0xFFFFFF));
				w.writeAttribute("pageNumberPosition", pageNumberPosition.name().toLowerCase(Locale.ROOT));
				w.writeAttribute("pageNumberScript", pageNumberScript.name().toLowerCase(Locale.ROOT));
				w.writeAttribute("pageNumberFormat", pageNumberFormat.name().toLowerCase(Locale.ROOT));
				w.writeAttribute("chapterPageNumbering", String.valueOf(chapterPageNumbering));
				w.writeAttribute("columns", String.valueOf(columnCount));
				w.writeAttribute("columnGap", String.valueOf(columnGapPx));
				// Image bytes are collected here and written only after document.xml is closed,
				// because a ZipOutputStream can have just one entry open at a time.
				List<Object[]> imagesToWrite = new ArrayList<>();
				// A one-element array, so that recursive calls for paragraphs nested in table
				// cells share and advance the same image counter.
				int[] imageIndexBox = new int[1];
				for (Paragraph p : document.getParagraphs()) {
					writeXdkParagraph(w, p, imagesToWrite, imageIndexBox);
				}
				for (Map.Entry<Long, List<StyledChar>> footnoteEntry : document.footnoteBodies.entrySet()) {
					w.writeStartElement("footnote");
					w.writeAttribute("id", String.valueOf(footnoteEntry.getKey()));
					StringBuilder text = new StringBuilder();
					for (StyledChar sc : footnoteEntry.getValue()) text.append(sc.ch);
					w.writeCharacters(text.toString());
					w.writeEndElement();
				}
				for (Map.Entry<Long, RichDocument.CommentThread> commentEntry : document.comments.entrySet()) {
					RichDocument.CommentThread thread = commentEntry.getValue();
					w.writeStartElement("comment");
					w.writeAttribute("id", String.valueOf(commentEntry.getKey()));
					w.writeAttribute("resolved", String.valueOf(thread.resolved));
					for (RichDocument.CommentEntry entry : thread.entries) {
						w.writeStartElement("entry");
						w.writeAttribute("author", entry.author);
						w.writeAttribute("time", String.valueOf(entry.timestampMillis));
						w.writeCharacters(entry.text);
						w.writeEndElement();
					}
					w.writeEndElement();
				}
				w.writeEndElement();
				w.writeEndDocument();
				// Flush before closeEntry so that all buffered XML lands inside document.xml and
				// not in the next entry.
				w.flush();
				w.close();
				zip.closeEntry();
				for (Object[] pair : imagesToWrite) {
					String entryName = (String) pair[0];
					BufferedImage img = (BufferedImage) pair[1];
					zip.putNextEntry(new ZipEntry(entryName));
					// A null image still gets its entry, left empty, so that every "src" written
					// in the XML names an entry that exists.
					if (img != null) ImageIO.write(img, "png", zip);
					zip.closeEntry();
				}
				for (CanvasExtension ext : extensions) {
					byte[] state = ext.saveState();
					// Extensions with no state get no entry at all.
					if (state == null || state.length == 0) continue;
					// Extension names must differ, because ZipOutputStream rejects a second entry
					// with the same name.
					zip.putNextEntry(new ZipEntry("ext/" + ext.getExtensionName() + ".bin"));
					zip.write(state);
					zip.closeEntry();
				}
			} catch (XMLStreamException e) {
				throw new IOException("Failed to write .xdk XML", e);
			}
		} catch (Throwable thrown) {
			throw rethrow$(thrown);
		}
	}

	private void writeXdkParagraph(XMLStreamWriter w, Paragraph p, List<Object[]> imagesToWrite, int[] imageIndexBox) throws XMLStreamException {
		w.writeStartElement("paragraph");
		w.writeAttribute("id", String.valueOf(p.id));
		w.writeAttribute("align", p.alignment.name().toLowerCase(Locale.ROOT));
		w.writeAttribute("heading", String.valueOf(p.headingLevel));
		w.writeAttribute("pageBreakBefore", String.valueOf(p.pageBreakBefore));
		// The paragraph's column count is written only when it is positive.
		if (p.columnCount>0) {
			w.writeAttribute("columns", String.valueOf(p.columnCount));
		}
		if (p.columnBreakBefore) w.writeAttribute("columnBreakBefore", "true");
		if (p.sectionBreak!= Paragraph.SectionBreak.NONE) w.writeAttribute("sectionBreak", p.sectionBreak.name().toLowerCase(Locale.ROOT));
		if (p.blankPageMarker) w.writeAttribute("blankPageMarker", "true");
		w.writeAttribute("listType", p.listType.name().toLowerCase(Locale.ROOT));
		if (p.listType!= Paragraph.ListType.NONE) w.writeAttribute("listLevel", String.valueOf(p.listLevel));
		if (p.captionKind!= Paragraph.CaptionKind.NONE) w.writeAttribute("caption", p.captionKind.name().toLowerCase(Locale.ROOT));
		if (p.noteKind!= Paragraph.NoteKind.NONE) w.writeAttribute("note", p.noteKind.name().toLowerCase(Locale.ROOT));
		if (p.isImage()) {
			// The post-increment makes the first image img0.png and the next img1.png. Numbering
			// runs across nested table cells, so every entry name in the file is distinct.
			String entryName="images/img"+imageIndexBox[0]++ +".png";
			w.writeEmptyElement("image");
			w.writeAttribute("src", entryName);
			w.writeAttribute("width", String.valueOf(p.imageDisplayWidth));
			w.writeAttribute("height", String.valueOf(p.imageDisplayHeight));
			BufferedImage toWrite=p.image instanceof BufferedImage?(BufferedImage) p.image
					:toBufferedImage(p.image);
			imagesToWrite.add(new Object[] {entryName, toWrite});
			// This closes the paragraph, since the image element above is empty and needs no end
			// tag.
			w.writeEndElement();
			return; //an image paragraph carries no text runs
		}
		if (p.isTable()) {
			TableData table = p.table;
			w.writeStartElement("table");
			w.writeAttribute("borderWidthPx", String.valueOf(table.borderWidthPx));
			StringBuilder widths = new StringBuilder();
			for (int c = 0; c < table.columnWidths.size(); c++) {
				if (c > 0) widths.append(',');
				widths.append(table.columnWidths.get(c));
			}
			w.writeAttribute("columnWidths", widths.toString());
			StringBuilder rowHeights = new StringBuilder();
			for (int r = 0; r < table.rowCount(); r++) {
				if (r > 0) rowHeights.append(',');
				rowHeights.append(table.rowMinHeight(r));
			}
			w.writeAttribute("rowMinHeights", rowHeights.toString());
			StringBuilder hiddenCols=new StringBuilder();
			// A table has one more boundary line than it has columns, hence <=. For example, 3
			// columns give 4 flags such as "0,1,0,0".
			for (int i =0; i <=table.columnCount(); i++) {
				if (i >0) hiddenCols.append(',');
				hiddenCols.append(table.columnLineHidden(i)?'1':'0');
			}
			w.writeAttribute("hiddenColumnLines", hiddenCols.toString());
			StringBuilder hiddenRows=new StringBuilder();
			for (int i =0; i <=table.rowCount(); i++) {
				if (i >0) hiddenRows.append(',');
				hiddenRows.append(table.rowLineHidden(i)?'1':'0');
			}
			w.writeAttribute("hiddenRowLines", hiddenRows.toString());
			for(TableRow row:table.rows) {
				w.writeStartElement("row");
				for(TableCell cell:row.cells) {
					w.writeStartElement("cell");
					w.writeAttribute("colSpan", String.valueOf(cell.colSpan));
					w.writeAttribute("rowSpan", String.valueOf(cell.rowSpan));
					if (cell.backgroundColor !=null) {
						w.writeAttribute("bg", String.format("%06x", cell.backgroundColor.getRGB()&0xFFFFFF));
					}
					for(Paragraph cellPara:cell.paragraphs) {
						writeXdkParagraph(w, cellPara, imagesToWrite, imageIndexBox);
					}
					w.writeEndElement();
				}
				w.writeEndElement();
			}
			// The first call closes the table and the second closes the paragraph.
			w.writeEndElement();
			w.writeEndElement();
			return; //a table paragraph carries no text runs of its own
		}
		// Group consecutive characters with the same style, cross-reference and comment
		// into one <run> element each.
		int n = p.length();
		// Each pass writes one run and moves i to the first character that differs in style,
		// cross-reference or comment id. For example, "ab" plain followed by "C" bold gives two
		// runs.
		for (int i = 0; i < n;) {
			TextStyle style = p.chars.get(i).style;
			Long xref = p.chars.get(i).crossRefTargetId;
			Long commentRef = p.chars.get(i).commentId;
			StringBuilder text = new StringBuilder();
			int j = i;
			while (j < n && p.chars.get(j).style.sameStyle(style) && Objects.equals(p.chars.get(j).crossRefTargetId, xref) && Objects.equals(p.chars.get(j).commentId, commentRef)) text.append(p.chars.get(j++).ch);
			w.writeStartElement("run");
			w.writeAttribute("bold", String.valueOf(style.bold));
			w.writeAttribute("italic", String.valueOf(style.italic));
			w.writeAttribute("underline", String.valueOf(style.underline));
			w.writeAttribute("strikethrough", String.valueOf(style.strikethrough));
			w.writeAttribute("baseline", style.baselineShift.name().toLowerCase(Locale.ROOT));
			w.writeAttribute("color", String.format("%06x", style.color.getRGB() & 0xFFFFFF));
			// An empty string stands for no highlight.
			w.writeAttribute("highlight", style.highlight == null ? "" : String.format("%06x", style.highlight.getRGB() & 0xFFFFFF));
			w.writeAttribute("size", String.valueOf(style.fontSize));
			w.writeAttribute("family", style.fontFamily);
			if (xref != null) w.writeAttribute("xref", String.valueOf(xref));
			if (commentRef != null) w.writeAttribute("commentRef", String.valueOf(commentRef));
			w.writeCharacters(text.toString());
			w.writeEndElement();
			i = j;
		}
		w.writeEndElement();
	}

	// #endregion

	private BufferedImage toBufferedImage(Image img) {
		// A null result leads saveXdk to write an empty image entry.
		if (img==null) return null;
		// getWidth(null) and getHeight(null) return -1 while the size is not yet known.
		// BufferedImage rejects sizes below 1, so both are clamped to at least 1.
		BufferedImage buf=new BufferedImage(Math.max(1,img.getWidth(null)),Math.max(1,img.getHeight(null)),BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2=buf.createGraphics();
		g2.drawImage(img, 0, 0, null);
		g2.dispose();
		return buf;
	}

}
