package gui;
import java.awt.Color;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.awt.print.Printable;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;
import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.text.html.parser.ParserDelegator;

public class KavanaTextPane extends JPanel implements KeyListener, InputMethodListener, MouseListener, MouseMotionListener, MouseWheelListener, Printable, Scrollable {
	
	private boolean hasCrossReferences = false;
	/** Cross-reference target ids known to be broken. */
	private final Set<Long> brokenXrefTargets = new HashSet<Long>();

	/** Page-number format used when exporting page numbers. */
	private PageNumberFormat pageNumberFormat = PageNumberFormat.DECIMAL;

	RichDocument document = new RichDocument();

	private boolean odtExportWesternDigits = true;
	/** Labels built for the ODT export in progress; null outside of it. */
	private IdentityHashMap<Paragraph, String> odtAutoLabels = null;

	public static final class TableRow {
		List<TableCell> cells = new ArrayList<TableCell>();
		TableRow() {}
		/**
		 * Creates columnCount empty cells; zero or a negative count gives an empty row.
		 */
		TableRow(int columnCount) {
			for (int c = 0; c < columnCount; ++c)
				cells.add(new TableCell());
		}
		/**
		 * This is a deep copy: each cell is copied, so edits to the copy do not reach the original
		 * cells.
		 */
		TableRow copy() {
			TableRow r = new TableRow();
			for (TableCell c : cells)
				r.cells.add(c.copy());
			return r;
		}
		/**
		 * Same shape as copy(), but each cell goes through copyForPaste instead.
		 */
		TableRow copyForPaste() {
			TableRow r = new TableRow();
			for (TableCell c : cells)
				r.cells.add(c.copyForPaste());
			return r;
		}
	}

	/** Tracks the currently active RTF character properties while the
	 * parser walks through the document. Mutated by control words and
	 * turned into a {@link TextStyle} when a character is appended. */
	private static final class RtfCharState {
		int fontIdx = -1;
		/**
		 * RTF font sizes are in half-points, so 24 means 12 pt. The plain case restores the same
		 * defaults as these initializers.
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
		 * All fields are primitives, so this copy is fully independent of the original.
		 */
		RtfCharState copy() {
			RtfCharState c = new RtfCharState();
			c.fontIdx = this.fontIdx;
			c.fontSizeHalf = this.fontSizeHalf;
			c.cfIdx = this.cfIdx;
			c.highlightIdx = this.highlightIdx;
			c.bold = this.bold;
			c.italic = this.italic;
			c.underline = this.underline;
			c.strike = this.strike;
			c.baseline = this.baseline;
			return c;
		}
	}

	/**
	 * Apply a character-level or paragraph-level control word to
	 * {@code state} or {@code current}. Unknown words are ignored.
	 */
	private void handleRtfStructuralOrCharControlWord(String word, Integer param, Paragraph current, RtfCharState state) {
		switch (word) {
			// Paragraph alignment
			case "qc": current.alignment = Paragraph.Alignment.CENTER; break;
			case "qr": current.alignment = Paragraph.Alignment.RIGHT; break;
			case "ql": current.alignment = Paragraph.Alignment.LEFT; break;
			case "qj": current.alignment = Paragraph.Alignment.JUSTIFY; break;
			// Character toggles
			case "b": state.bold = (param == null || param.intValue() != 0); break;
			case "i": state.italic = (param == null || param.intValue() != 0); break;
			case "ul": state.underline = true; break;
			case "ulnone": state.underline = false; break;
			case "strike": state.strike = (param == null || param.intValue() != 0); break;
			case "super": state.baseline = 1; break;
			case "sub": state.baseline = -1; break;
			case "nosupersub": state.baseline = 0; break;
			// \plain resets every character property to the initial defaults, including font and
			// colour indexes.
			case "plain":
				state.bold = false;
				state.italic = false;
				state.underline = false;
				state.strike = false;
				state.baseline = 0;
				state.fontIdx = -1;
				state.fontSizeHalf = 24;
				state.cfIdx = 0;
				state.highlightIdx = 0;
				break;
			// Font / colour
			case "f": if (param != null) state.fontIdx = param.intValue(); break;
			case "fs": if (param != null) state.fontSizeHalf = param.intValue(); break;
			case "cf": if (param != null) state.cfIdx = param.intValue(); break;
			case "highlight": if (param != null) state.highlightIdx = param.intValue(); break;
			default: break;
		}
	}

	/**
	 * Append a decoded character to the current paragraph in the style
	 * described by {@code state}, tagging it with the cross-reference
	 * target and comment ids when they are given.
	 */
	private void appendRtfChar(Paragraph current, char c, RtfCharState state, Long xref, Long commentId, Map<Integer, String> fontTable, List<Color> colorTable) {
		TextStyle style = rtfStateToTextStyle(state, fontTable, colorTable);
		// Inserting at the current length appends, so pos then indexes the new character for the
		// tagging below.
		int pos = current.length();
		current.insert(pos, c, style);
		if (xref != null)
			current.chars.get(pos).crossRefTargetId = xref;
		if (commentId != null)
			current.chars.get(pos).commentId = commentId;
	}

	/**
	 * The finished paragraph goes into whichever list is on top of destStack, so the stack must
	 * not be empty. The caller continues with the fresh paragraph returned.
	 */
	private Paragraph finishRtfParagraph(Paragraph current, Deque<List<Paragraph>> destStack) {
		destStack.peek().add(current);
		return new Paragraph();
	}

	// -----------------------------------------------------------------------
	// HTML writer / loader
	// -----------------------------------------------------------------------

	private void saveHtml(File file) throws IOException {
		StringBuilder html = new StringBuilder();
		html.append("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"></head><body>\n");
		for (Paragraph p : document.getParagraphs())
			writeHtmlParagraph(html, p);
		html.append("</body></html>\n");
		Files.write(file.toPath(), html.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void writeHtmlParagraph(StringBuilder html, Paragraph p) {
		if (p.isImage()) {
			html.append("<p data-kavana-id=\"").append(p.id)
				.append("\" style=\"").append(cssForAlignment(p.alignment)).append("\">");
			// ImageIO needs a rendered image, so any other Image type is converted first.
			BufferedImage toWrite = (p.image instanceof BufferedImage) ? (BufferedImage) p.image : toBufferedImage(p.image);
			String base64 = "";
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ImageIO.write(toWrite, "png", baos);
				base64 = Base64.getEncoder().encodeToString(baos.toByteArray());
			} catch (IOException ignore) { /* leave empty */ }
			html.append("<img src=\"data:image/png;base64,").append(base64).append("\" width=\"")
				.append(p.imageDisplayWidth).append("\" height=\"").append(p.imageDisplayHeight).append("\"/>");
			html.append("</p>\n");
			return;
		}
		if (p.isTable()) {
			TableData table = p.table;
			StringBuilder widthsAttr = new StringBuilder();
			for (int c = 0; c < table.columnWidths.size(); ++c) {
				if (c > 0)
					widthsAttr.append(',');
				widthsAttr.append(table.columnWidths.get(c));
			}
			StringBuilder hiddenColsAttr = new StringBuilder();
			for (int i = 0; i <= table.columnCount(); ++i) {
				if (i > 0)
					hiddenColsAttr.append(',');
				hiddenColsAttr.append(table.columnLineHidden(i) ? '1' : '0');
			}
			StringBuilder hiddenRowsAttr = new StringBuilder();
			// Likewise, n rows give n+1 horizontal line flags.
			for (int i = 0; i <= table.rowCount(); ++i) {
				if (i > 0)
					hiddenRowsAttr.append(',');
				hiddenRowsAttr.append(table.rowLineHidden(i) ? '1' : '0');
			}
			html.append("<table data-kavana-id=\"").append(p.id).append("\" data-kavana-border=\"").append(table.borderWidthPx).append("\" data-kavana-colwidths=\"").append(widthsAttr).append("\" data-kavana-hiddencols=\"").append(hiddenColsAttr).append("\" data-kavana-hiddenrows=\"").append(hiddenRowsAttr).append("\" style=\"border-collapse:collapse;\">\n");
			for (int r = 0; r < table.rows.size(); ++r) {
				TableRow row = table.rows.get(r);
				html.append("<tr>\n");
				for (int c = 0; c < row.cells.size(); ++c) {
					TableCell cell = row.cells.get(c);
					html.append("<td");
					if (cell.colSpan > 1)
						html.append(" colspan=\"").append(cell.colSpan).append('"');
					if (cell.rowSpan > 1)
						html.append(" rowspan=\"").append(cell.rowSpan).append('"');
					String side = table.borderWidthPx + "px solid #000000";
					// Each cell's top and bottom borders come from horizontal lines r and r+1. Its
					// left and right borders come from vertical lines c and c+1, matching the flag
					// lists above.
					String top = table.rowLineHidden(r) ? "none" : side;
					String bottom = table.rowLineHidden(r + 1) ? "none" : side;
					String left = table.columnLineHidden(c) ? "none" : side;
					String right = table.columnLineHidden(c + 1) ? "none" : side;
					html.append(" style=\"border-top:").append(top).append(";border-bottom:").append(bottom).append(";border-left:").append(left).append(";border-right:").append(right).append(";padding:2px;vertical-align:top;");
					if (cell.backgroundColor != null)
						html.append("background-color:#").append(String.format("%06x", cell.backgroundColor.getRGB() & 0xffffff)).append(';');
					html.append("\">\n");
					for (Paragraph cellPara : cell.paragraphs)
						writeHtmlParagraph(html, cellPara);
					html.append("</td>\n");
				}
				html.append("</tr>\n");
			}
			html.append("</table>\n");
			return;
		}
		html.append("<p data-kavana-id=\"").append(p.id).append('"');
		if (p.captionKind == Paragraph.CaptionKind.FIGURE)
			html.append(" data-kavana-caption=\"figure\"");
		else if (p.captionKind == Paragraph.CaptionKind.TABLE)
			html.append(" data-kavana-caption=\"table\"");
		html.append(" style=\"").append(cssForAlignment(p.alignment));
		// The heading level rides inside the style attribute as an extra declaration after the
		// alignment.
		if (p.headingLevel > 0)
			html.append("-heading-level:").append(p.headingLevel).append(";");
		html.append("\">");
		int n = p.length();
		if (n == 0) {
			// An empty p element would collapse to zero height, so a non-breaking space keeps the
			// blank line visible.
			html.append("&nbsp;");
		} else {
			int i = 0;
			while (i < n) {
				TextStyle style = p.chars.get(i).style;
				Long xref = p.chars.get(i).crossRefTargetId;
				StringBuilder text = new StringBuilder();
				int j = i;
				// This extends the run while both the style and the cross-reference id match.
				// Objects.equals treats two null ids as equal, so plain text merges into one span.
				while (j < n && p.chars.get(j).style.sameStyle(style) && Objects.equals(p.chars.get(j).crossRefTargetId, xref)) {
					text.append(p.chars.get(j).ch);
					++j;
				}
				// One span per run of characters sharing style and
				// cross-reference target.
				html.append("<span");
				if (xref != null)
					html.append(" data-kavana-xref=\"").append(xref).append('"');
				html.append(" style=\"").append(cssForStyle(style)).append("\">").append(escapeXml(text.toString())).append("</span>");
				i = j;
			}
		}
		html.append("</p>\n");
	}

	private String cssForAlignment(Paragraph.Alignment a) {
		switch (a) {
			case CENTER: return "text-align:center;";
			case RIGHT: return "text-align:right;";
			case JUSTIFY: return "text-align:justify;";
			case LEFT: default: return "text-align:left;";
		}
	}

	private String cssForStyle(TextStyle style) {
		StringBuilder css = new StringBuilder();
		// Single quotes are removed so a font name cannot end the quoted CSS string early.
		css.append("font-family:'").append(style.fontFamily.replace("'", "")).append("';");
		css.append("font-size:").append(style.fontSize).append("pt;");
		css.append("color:").append(toHexColor(style.color)).append(";");
		if (style.bold)
			css.append("font-weight:bold;");
		if (style.italic)
			css.append("font-style:italic;");
		if (style.underline && style.strikethrough)
			css.append("text-decoration:underline line-through;");
		else if (style.underline)
			css.append("text-decoration:underline;");
		else if (style.strikethrough)
			css.append("text-decoration:line-through;");
		if (style.highlight != null)
			css.append("background-color:").append(toHexColor(style.highlight)).append(";");
		if (style.baselineShift == TextStyle.BaselineShift.SUPERSCRIPT)
			css.append("vertical-align:super;font-size:smaller;");
		else if (style.baselineShift == TextStyle.BaselineShift.SUBSCRIPT)
			css.append("vertical-align:sub;font-size:smaller;");
		return css.toString();
	}

	private String toHexColor(Color c) {
		return String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
	}

	private void loadHtml(File file) throws IOException {
		HtmlImportCallback callback = new HtmlImportCallback();
		// This always reads as UTF-8, matching the charset saveHtml writes and declares.
		try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
			new ParserDelegator().parse(reader, callback, true);
		}
		callback.finish();
		RichDocument newDoc = callback.result;
		// A loaded document always has at least one paragraph, even when the HTML yields none.
		if (newDoc.getParagraphs().isEmpty())
			newDoc.getParagraphs().add(new Paragraph());
		document = newDoc;
		// Broken-target ids belong to the replaced document, so they are dropped before any
		// refresh.
		brokenXrefTargets.clear();
		if (callback.foundAnyXref) {
			hasCrossReferences = true;
			refreshCrossReferences();
		}
	}

	// -----------------------------------------------------------------------
	// ODT writer
	// -----------------------------------------------------------------------

	private void saveOdt(File file) throws IOException {
		// try-with-resources closes the zip stream even when writing fails part way.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			// The mimetype entry is written first and stored uncompressed.
			byte[] mimeBytes = "application/vnd.oasis.opendocument.text".getBytes(StandardCharsets.UTF_8);
			ZipEntry mimeEntry = new ZipEntry("mimetype");
			// ODF packaging requires the mimetype entry first and uncompressed. A STORED entry
			// must have its size, compressed size and CRC set before putNextEntry, or
			// ZipOutputStream throws a ZipException.
			mimeEntry.setMethod(ZipEntry.STORED);
			mimeEntry.setSize(mimeBytes.length);
			mimeEntry.setCompressedSize(mimeBytes.length);
			CRC32 crc = new CRC32();
			crc.update(mimeBytes);
			mimeEntry.setCrc(crc.getValue());
			zip.putNextEntry(mimeEntry);
			zip.write(mimeBytes);
			zip.closeEntry();
			// Each entry holds the zip entry name and the image to write there.
			List<Object[]> imagesToWrite = new ArrayList<Object[]>();
			// The labels exist only for the duration of this export. The finally block resets the
			// field to null even when building the content fails, so later code never sees stale
			// labels.
			odtAutoLabels = odtExportWesternDigits ? buildOdtAutoLabels() : null;
			String contentXml;
			try {
				contentXml = buildOdtContentXml(imagesToWrite);
			} finally {
				odtAutoLabels = null;
			}
			zip.putNextEntry(new ZipEntry("content.xml"));
			zip.write(contentXml.getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
			zip.putNextEntry(new ZipEntry("styles.xml"));
			zip.write(buildOdtStylesXml().getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
			StringBuilder manifest = new StringBuilder();
			manifest.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			manifest.append("<manifest:manifest xmlns:manifest=\"urn:oasis:names:tc:opendocument:xmlns:manifest:1.0\" manifest:version=\"1.2\">\n");
			manifest.append("<manifest:file-entry manifest:full-path=\"/\" manifest:version=\"1.2\" manifest:media-type=\"application/vnd.oasis.opendocument.text\"/>\n");
			manifest.append("<manifest:file-entry manifest:full-path=\"content.xml\" manifest:media-type=\"text/xml\"/>\n");
			manifest.append("<manifest:file-entry manifest:full-path=\"styles.xml\" manifest:media-type=\"text/xml\"/>\n");
			// Each image entry added while building content.xml must appear here with its media
			// type.
			for (Object[] pair : imagesToWrite)
				manifest.append("<manifest:file-entry manifest:full-path=\"").append(pair[0]).append("\" manifest:media-type=\"image/png\"/>\n");
			manifest.append("</manifest:manifest>\n");
			zip.putNextEntry(new ZipEntry("META-INF/manifest.xml"));
			zip.write(manifest.toString().getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
			for (Object[] pair : imagesToWrite) {
				String entryName = (String) pair[0];
				BufferedImage img = (BufferedImage) pair[1];
				zip.putNextEntry(new ZipEntry(entryName));
				// A null image still produces an entry, left empty, that is also listed in the
				// manifest.
				if (img != null)
					ImageIO.write(img, "png", zip);
				zip.closeEntry();
			}
		}
	}

	private String odtPageNumberFormat() {
		// Indexed by the declaration order of PageNumberFormat.
		switch (pageNumberFormat.ordinal()) {
			case 1: return "I";
			case 2: return "i";
			case 3: return "A";
			case 4: return "a";
			default: return "1";
		}
	}
}
