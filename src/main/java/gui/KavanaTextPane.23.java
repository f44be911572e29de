package gui;
import java.awt.Color;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.awt.print.Printable;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.imageio.ImageIO;
import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class KavanaTextPane extends JPanel implements
	KeyListener, InputMethodListener, MouseListener, MouseMotionListener, MouseWheelListener, Printable, Scrollable {

    private boolean hasCrossReferences = false;

    private final java.util.Set<Long> brokenXrefTargets = new java.util.HashSet<>();

    // Formatted-text document state.
    RichDocument document = new RichDocument();

    // Saved extension state read from "ext/<name>.bin" entries, keyed by <name>.
    private final Map<String, byte[]> pendingExtensionState = new HashMap<>();

    private int lastLoadedXdkVersion = -1;

    public static final class TableRow {
	java.util.List<TableCell> cells = new java.util.ArrayList<>();

	TableRow() {
	}

	TableRow(int columnCount) {
	    for (int c = 0; c < columnCount; c++) {
		cells.add(new TableCell());
	    }
	}

	TableRow copy() {
	    TableRow r = new TableRow();
	    for (TableCell c : cells) {
		r.cells.add(c.copy());
	    }
	    return r;
	}

	TableRow copyForPaste() {
	    TableRow r = new TableRow();
	    for (TableCell c : cells) {
		r.cells.add(c.copyForPaste());
	    }
	    return r;
	}
    }

    // A single character together with its style and optional
    // cross-reference/comment links.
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

    private void loadXdk(File file) throws IOException {
	try {
	    RichDocument newDoc = new RichDocument(); // built separately
	    newDoc.getParagraphs().clear(); // it's re-added from scratch below
	    Deque<Paragraph> paraStack = new ArrayDeque<>(); // supports
	    // <paragraph> nested inside <table> inside <cell>
	    Deque<java.util.List<Paragraph>> destStack = new ArrayDeque<>(); // where
	    // the next completed paragraph goes:
	    // directly into the document's paragraphs normally, or
	    // into the innermost enclosing table's current
	    // cell instead
	    destStack.push(newDoc.getParagraphs());
	    Deque<TableData> tableStack = new ArrayDeque<>();
	    Deque<TableRow> rowStack = new ArrayDeque<>();
	    Deque<TableCell> cellStack = new ArrayDeque<>();
	    boolean insideRun = false;
	    boolean foundAnyXref = false;
	    Map<String, byte[]> otherEntries = new LinkedHashMap<>();
	    // First pass: read every entry other than document.xml.
	    try (ZipInputStream zis = new ZipInputStream(new FileInputStream(file))) {
		ZipEntry entry;
		while ((entry = zis.getNextEntry()) != null) {
		    if ("document.xml".equals(entry.getName()))
			continue;
		    ByteArrayOutputStream buf = new ByteArrayOutputStream();
		    byte[] tmp = new byte[8192];
		    int n;
		    while ((n = zis.read(tmp)) != -1)
			buf.write(tmp, 0, n);
		    otherEntries.put(entry.getName(), buf.toByteArray());
		}
	    }
	    // Second pass: re-open and parse document.xml with StAX streaming.
	    try (ZipInputStream zis = new ZipInputStream(new FileInputStream(file))) {
		ZipEntry entry;
		boolean found = false;
		outer : while ((entry = zis.getNextEntry()) != null) {
		    if (!"document.xml".equals(entry.getName()))
			continue;
		    found = true;
		    XMLInputFactory factory = XMLInputFactory.newInstance();
		    factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		    factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		    XMLStreamReader r = factory.createXMLStreamReader(zis);
		    TextStyle currentStyle = TextStyle.defaultStyle();
		    Long currentXrefId = null; // xref target of the current run, if any
		    Long currentRunCommentId = null; // comment thread of the current run, if any
		    Long currentFootnote = null; // footnote id currently being read, if any
		    StringBuilder currentFootnoteText = null;
		    TextStyle footnoteStyle = TextStyle.defaultStyle().withFontSize(Math.max(6, TextStyle.defaultFontSize - 2));
		    Long currentCommentId = null; // id of the <comment> currently being read, if any
		    List<RichDocument.CommentEntry> entryList = null;
		    boolean currentCommentResolved = false;
		    boolean currentEntryValid = false;
		    String currentEntryUser = null;
		    long currentEntryTime = 0;
		    StringBuilder currentEntryText = null;
		    while (r.hasNext()) {
			int event = r.next();
			if (event == XMLStreamConstants.START_ELEMENT) {
			    String name = r.getLocalName();
			    if ("document".equals(name)) {
				String versionStr =
					r.getAttributeValue(null, "version");
				int version = 1;
				if (versionStr != null) {
				    try {
					version = Integer
						.parseInt(versionStr);
				    } catch (NumberFormatException ignored) {
				    }
				}
				if (version > 2) {
				    throw new IOException(
					    "This .xdk file was saved by a newer version of this software (format version "
						    + version
						    + ", this version supports up to 2). Please update before opening it.");
				}
				lastLoadedXdkVersion = version;
			    } else if ("settings".equals(name)) {
				applyXdkSettings(r);
			    } else if ("paragraph".equals(name)) {
				Paragraph p = new Paragraph();
				String idStr = r.getAttributeValue(null, "id");
				if (idStr != null) {
				    try {
					long parsedId = Long.parseLong(idStr);
					p.id = parsedId;
					Paragraph.ensureNextIdAbove(parsedId);
				    } catch (NumberFormatException ignored) {
				    }
				}
				String al = r.getAttributeValue(null, "align");
				if (al != null) {
				    try {
					p.alignment = Paragraph.Alignment
						.valueOf(al.toUpperCase(Locale.ROOT));
				    } catch (IllegalArgumentException ignored) {
				    }
				}
				String hl = r.getAttributeValue(null, "heading");
				if (hl != null) {
				    try {
					p.headingLevel = Integer.parseInt(hl);
				    } catch (NumberFormatException ignored) {
				    }
				}
				String pbb = r.getAttributeValue(null,
					"pageBreakBefore");
				if (pbb != null) {
				    p.pageBreakBefore = Boolean.parseBoolean(pbb);
				}
				String colAttr = r.getAttributeValue(null, "columns");
				if (colAttr != null) {
				    try {
					p.columnCount = Math.max(0,
						Math.min(6,
							Integer.parseInt(colAttr)));
				    } catch (NumberFormatException ignored) {
				    }
				}
				String cbb = r.getAttributeValue(null,
					"columnBreakBefore");
				if (cbb != null) {
				    p.columnBreakBefore = Boolean
					    .parseBoolean(cbb);
				}
				String sb = r.getAttributeValue(null, "sectionBreak");
				if (sb != null) {
				    try {
					p.sectionBreak = Paragraph.SectionBreak
						.valueOf(sb.toUpperCase(Locale.ROOT));
				    } catch (IllegalArgumentException ignored) {
				    }
				}
				String bpm = r.getAttributeValue(null, "blankPageMarker");
				if (bpm != null) {
				    p.blankPageMarker = Boolean.parseBoolean(bpm);
				}
				String lt = r.getAttributeValue(null, "listType");
				if (lt != null) {
				    try {
					p.listType = Paragraph.ListType
						.valueOf(lt.toUpperCase(Locale.ROOT));
				    } catch (IllegalArgumentException ignored) {
				    }
				}
				String ll = r.getAttributeValue(null, "listLevel");
				if (ll != null) {
				    try {
					p.listLevel = clampListLevel(
						Integer.parseInt(ll));
				    } catch (NumberFormatException ignored) {
				    }
				}
				String ck = r.getAttributeValue(null, "caption");
				if (ck != null) {
				    try {
					p.captionKind = Paragraph.CaptionKind.valueOf(
						ck.toUpperCase(Locale.ROOT));
				    } catch (IllegalArgumentException ignored) {
				    }
				}
				String nk = r.getAttributeValue(null, "note");
				if (nk != null) {
				    try {
					p.noteKind = Paragraph.NoteKind
						.valueOf(nk.toUpperCase(Locale.ROOT));
				    } catch (IllegalArgumentException ignored) {
				    }
				}
				paraStack.push(p);
			    } else if ("run".equals(name)) {
				currentStyle = readXdkRunStyle(r);
				String xr = r.getAttributeValue(null, "xref");
				currentXrefId = null;
				if (xr != null) {
				    try {
					currentXrefId = Long.parseLong(xr);
					Paragraph.ensureNextIdAbove(
						currentXrefId);
					foundAnyXref = true;
				    } catch (NumberFormatException ignored) {
				    }
				}
				String xc = r.getAttributeValue(null,
					"commentRef");
				currentRunCommentId = null;
				if (xc != null) {
				    try {
					currentRunCommentId = Long.parseLong(xc);
				    } catch (NumberFormatException ignored) {
				    }
				}
				insideRun = true;
			    } else if ("image".equals(name) && !paraStack.isEmpty()) {
				Paragraph current = paraStack.peek();
				String src = r.getAttributeValue(null, "src");
				byte[] imgData = null;
				if (src != null) imgData = otherEntries.get(src);
				if (imgData != null) {
				    try {
					BufferedImage img = ImageIO.read(new ByteArrayInputStream(imgData));
					if (img != null) {
					    current.image = img;
					    current.imageDisplayWidth = parseIntAttr(r, "width", img.getWidth());
					    current.imageDisplayHeight = parseIntAttr(r, "height", img.getHeight());
					}
				    } catch (IOException ignored) {
				    }
				}
			    } else if ("table".equals(name) && !paraStack.isEmpty()) {
				TableData table = new TableData();
				String bw = r.getAttributeValue(null, "borderWidthPx");
				if (bw != null) {
				    try { table.borderWidthPx = Integer.parseInt(bw); } catch (NumberFormatException ignored) {}
				}
				String cw = r.getAttributeValue(null, "columnWidths");
				if (cw != null && !cw.isEmpty()) {
				    for (String s : cw.split(",")) {
					try { table.columnWidths.add(Integer.parseInt(s.trim())); } catch (NumberFormatException ignored) {}
				    }
				}
				String rmh = r.getAttributeValue(null, "rowMinHeights");
				if (rmh != null && !rmh.isEmpty()) {
				    for (String s : rmh.split(",")) {
					try { table.rowMinHeights.add(Integer.parseInt(s.trim())); } catch (NumberFormatException ignored) {}
				    }
				}
				String hcl = r.getAttributeValue(null, "hiddenColumnLines");
				if (hcl != null && !hcl.isEmpty()) {
				    for (String s : hcl.split(",")) {
					table.hiddenColumnLines.add("1".equals(s.trim()));
				    }
				}
				String hrl = r.getAttributeValue(null, "hiddenRowLines");
				if (hrl != null && !hrl.isEmpty()) {
				    for (String s : hrl.split(",")) {
					table.hiddenRowLines.add("1".equals(s.trim()));
				    }
				}
				tableStack.push(table);
			    } else if ("row".equals(name) && !tableStack.isEmpty()) {
				rowStack.push(new TableRow());
			    } else if ("cell".equals(name) && !rowStack.isEmpty()) {
				TableCell cell = new TableCell();
				cell.paragraphs.clear();
				String cs = r.getAttributeValue(null,
					"colSpan");
				if (cs != null) {
				    try {
					cell.colSpan = Integer.parseInt(cs);
				    } catch (NumberFormatException ignored) {
				    }
				}
				String rs = r.getAttributeValue(null,
					"rowSpan");
				if (rs != null) {
				    try {
					cell.rowSpan = Integer.parseInt(rs);
				    } catch (NumberFormatException ignored) {
				    }
				}
				String bg = r.getAttributeValue(null, "bg");
				if (bg != null && !bg.isEmpty()) {
				    try {
					cell.backgroundColor = new Color(Integer.parseInt(bg, 16));
				    } catch (NumberFormatException ignored) {
				    }
				}
				cellStack.push(cell);
				destStack.push(cell.paragraphs);
			    } else if ("footnote".equals(name)) {
				String sid = r.getAttributeValue(null, "id");
				if (sid != null) {
				    try {
					currentFootnote = Long.parseLong(sid);
					currentFootnoteText = new StringBuilder();
				    } catch (NumberFormatException ignored) {
					currentFootnote = null;
				    }
				}
			    } else if ("comment".equals(name)) {
				String commentIdStr = r.getAttributeValue(null, "id");
				if (commentIdStr != null) {
				    try {
					currentCommentId = Long.parseLong(commentIdStr);
					String resolvedStr = r.getAttributeValue(null, "resolved");
					currentCommentResolved = Boolean.parseBoolean(resolvedStr);
					entryList = new ArrayList<>();
				    } catch (NumberFormatException ignored) {
					currentCommentId = null;
				    }
				}
			    } else if ("entry".equals(name) && currentCommentId != null) {
				String user = r.getAttributeValue(null, "author");
				currentEntryUser = user != null ? user : "";
				String timeStr = r.getAttributeValue(null, "time");
				currentEntryTime = 0;
				if (timeStr != null) {
				    try {
					currentEntryTime = Long.parseLong(timeStr);
				    } catch (NumberFormatException ignored) {
				    }
				}
				currentEntryText = new StringBuilder();
				currentEntryValid = true;
			    }
			} else if (event == XMLStreamConstants.CHARACTERS && currentFootnote != null) {
			    currentFootnoteText.append(r.getText());
			} else if (event == XMLStreamConstants.CHARACTERS && currentEntryValid) {
			    currentEntryText.append(r.getText());
			} else if (event == XMLStreamConstants.CHARACTERS && !paraStack.isEmpty() && insideRun) {
			    Paragraph current = paraStack.peek();
			    String text = r.getText();
			    int index = current.length();
			    current.insert(index, text, currentStyle);
			    if (currentXrefId != null) {
				for (int i = 0; i < text.length(); i++) {
				    current.chars.get(index + i).crossRefTargetId = currentXrefId;
				}
			    }
			    if (currentRunCommentId != null) {
				for (int i = 0; i < text.length(); i++) {
				    current.chars.get(index + i).commentId = currentRunCommentId;
				}
			    }
			} else if (event == XMLStreamConstants.END_ELEMENT) {
			    String name = r.getLocalName();
			    if ("run".equals(name)) {
				insideRun = false;
			    } else if ("paragraph".equals(name) && !paraStack.isEmpty()) {
				// Nested paragraphs (inside a
				// table) are committed to
				// their current cell rather
				// than the top-level
				// document.
				Paragraph done = paraStack.pop();
				destStack.peek().add(done);
			    } else if ("cell".equals(name) && !cellStack.isEmpty()) {
				TableCell cell = cellStack.pop();
				destStack.pop();
				if (cell.paragraphs.isEmpty()) {
				    cell.paragraphs.add(new Paragraph());
				}
				if (!rowStack.isEmpty()) {
				    rowStack.peek().cells.add(cell);
				}
			    } else if ("row".equals(name) && !rowStack.isEmpty()) {
				TableRow row = rowStack.pop();
				if (!tableStack.isEmpty()) {
				    tableStack.peek().rows.add(row);
				}
			    } else if ("table".equals(name) && !tableStack.isEmpty()) {
				TableData table = tableStack.pop();
				if (!paraStack.isEmpty()) {
				    paraStack.peek().table = table;
				}
			    } else if ("footnote".equals(name) && currentFootnote != null) {
				List<StyledChar> body = new ArrayList<>();
				for (int i = 0; i < currentFootnoteText.length(); i++) {
				    body.add(new StyledChar(currentFootnoteText.charAt(i), footnoteStyle));
				}
				newDoc.footnoteBodies.put(currentFootnote, body);
				currentFootnote = null;
				currentFootnoteText = null;
			    } else if ("entry".equals(name) && currentEntryValid) {
				entryList.add(new RichDocument.CommentEntry(currentEntryUser, currentEntryTime, currentEntryText.toString()));
				currentEntryValid = false;
				currentEntryUser = null;
				currentEntryText = null;
			    } else if ("comment".equals(name) && currentCommentId != null) {
				RichDocument.CommentThread commentThread = new RichDocument.CommentThread(currentCommentId);
				commentThread.resolved = currentCommentResolved;
				commentThread.entries.addAll(entryList);
				newDoc.comments.put(currentCommentId, commentThread);
				Paragraph.ensureNextIdAbove(currentCommentId);
				entryList = null;
				currentCommentId = null;
			    }
			}
		    }
		    r.close();
		    break outer;
		}
		if (!found) {
		    throw new IOException("No document.xml entry found in .xdk file");
		}
	    } catch (XMLStreamException e) {
		throw new IOException("Failed to parse .xdk XML", e);
	    }
	    if (newDoc.getParagraphs().isEmpty()) {
		newDoc.getParagraphs().add(new Paragraph());
	    }
	    document = newDoc;
	    brokenXrefTargets.clear(); // IDs from the previous document no longer apply
	    for (Map.Entry<String, byte[]> otherEntry : otherEntries.entrySet()) {
		String entryName = otherEntry.getKey();
		if (entryName.startsWith("ext/") && entryName.endsWith(".bin")) {
		    pendingExtensionState.put(
			    entryName.substring(4,
				    entryName.length() - 4),
			    otherEntry.getValue());
		}
	    }
	    if (foundAnyXref) {
		hasCrossReferences = true;
		refreshCrossReferences();
	    }
	} catch (Throwable undeclared$) {
	    throw rethrow$(undeclared$);
	}
    }

    private int parseIntAttr(XMLStreamReader r, String name, int defaultValue) {
	String v = r.getAttributeValue(null, name);
	if (v == null)
	    return defaultValue;
	try {
	    return Integer.parseInt(v);
	} catch (NumberFormatException e) {
	    return defaultValue;
	}
    }

}
