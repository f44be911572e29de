package gui;
import java.awt.Color;
import java.awt.Toolkit;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.awt.print.Printable;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import javax.imageio.ImageIO;
import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class KavanaTextPane extends JPanel implements KeyListener, InputMethodListener, MouseListener, MouseMotionListener, MouseWheelListener, Printable, Scrollable {

	private List<Integer>			lastOdtShapeOwnerIndexes	= new ArrayList<>();
	public static final Set<String>	ODT_SHAPE_ELEMENTS			= Collections
			.unmodifiableSet(new HashSet<>(Arrays.asList("rect", "ellipse", "circle", "line", "polygon", "polyline",
					"path", "custom-shape", "connector", "caption", "measure", "text-box")));

	public static final class TableRow {
		List<TableCell> cells = new ArrayList<>();

		TableRow() { }

		TableRow(int columnCount) {
			for (int c = 0; c < columnCount; c++) {
				cells.add(new TableCell());
			}
		}

		TableRow copy() {
			TableRow r = new TableRow();
			for (TableCell c : cells)
				r.cells.add(c.copy());
			return r;
		}

		TableRow copyForPaste() {
			TableRow r = new TableRow();
			for (TableCell c : cells)
				r.cells.add(c.copyForPaste());
			return r;
		}
	}

	public static final int DPI = Toolkit.getDefaultToolkit().getScreenResolution();

	/**
	 * Digit script for displayed numbers. Each constant holds the code point
	 * of digit 0 of the script ({@code zeroCodePoint}); digits 1-9 follow
	 * consecutively. {@link #WESTERN_ARABIC} is simply {@code U+0030}
	 * ({@code '0'}). All code points are below U+10000, so surrogate pairs
	 * cannot occur.
	 */
	public enum PageNumberScript {
		WESTERN_ARABIC(0x30), KANNADA(0xCE6), DEVANAGARI(0x966), BENGALI(0x9E6), TELUGU(0xC66), ARABIC_INDIC(
				0x660), EXTENDED_ARABIC_INDIC(0x6F0), GUJARATI(0xAE6), GURMUKHI(0xA66), ODIA(0xB66),
				TAMIL(0xBE6), MALAYALAM(0xD66), THAI(0xE50);
		final int zeroCodePoint;

		PageNumberScript(int zeroCodePoint) {
			this.zeroCodePoint = zeroCodePoint;
		}
	}

	private int columnGapPx = (int) Math.round(DPI * 0.5);

	/**
	 * Column count of each top-level paragraph from the last successful
	 * {@code .odt} content parse, index-parallel to the returned paragraph
	 * list (tables count as one column).
	 */
	private List<Integer> lastOdtParagraphColumns = null;
	private int lastOdtColumnGapPx = -1;

	/**
	 * Set by the last successful {@code .odt} content parse: true iff the
	 * content carried at least one {@code a4c:xref} attribute on any
	 * {@code <text:span>} element.
	 */
	private boolean lastOdtLoadHadXref = false;

	/**
	 * Set by the last successful {@code .odt} content parse: the comment threads
	 * parsed from the annotations, or null when the content carried none.
	 * Entry timestamps are epoch millis.
	 */
	private LinkedHashMap<Long, RichDocument.CommentThread> lastOdtLoadedComments = null;

	private static final class OdtTextStyleInfo {
		boolean				bold			= false;
		boolean				italic			= false;
		boolean				underline		= false;
		boolean				strikethrough	= false;
		TextStyle.BaselineShift	baselineShift	= TextStyle.BaselineShift.NORMAL;
		Color				color			= Color.BLACK;
		Color				highlight		= null;
		String				fontFamily		= TextStyle.defaultFontFamily;
		int					fontSize		= TextStyle.defaultFontSize;
	}

	private static final class OdtParaStyleInfo {
		Paragraph.Alignment	alignment		= Paragraph.Alignment.LEFT;
		boolean		pageBreakBefore	= false;
		boolean		columnBreakBefore = false;
	}

	private List<Paragraph> parseOdtContentXml(byte[] contentBytes, Map<String, byte[]> zipEntries) throws IOException {
		// Styles from automatic-styles, keyed by style name
		Map<String, OdtTextStyleInfo> textStyles = new LinkedHashMap<>();
		Map<String, OdtParaStyleInfo> paraStyles = new LinkedHashMap<>();
		List<Paragraph> result = new ArrayList<>();
		// Destination paragraph lists: the document body at the bottom, the
		// paragraph list of the innermost open table cell on top.
		Deque<List<Paragraph>> destStack = new ArrayDeque<>();
		destStack.push(result);
		Deque<TableData> tableStack = new ArrayDeque<>();
		Deque<TableRow> rowStack = new ArrayDeque<>();
		Deque<TableCell> cellStack = new ArrayDeque<>();
		// Paired with tableStack: the current (innermost) table's loaded
		// paraId, restored onto its table paragraph on </table>.
		// Null entry = no paraId was serialized.
		Deque<Long>		tableParaIdStack	= new LinkedList<>();
		Map<String, Integer> odtColumnStyleWidths = new LinkedHashMap<>();
		String currentColumnStyleName = null;

		// Whether the content carried any a4c:xref attribute; assigned
		// to the lastOdtLoadHadXref field at the end.
		boolean foundAnyOdtXref = false;

		// Annotation threads, keyed by comment id, in the order encountered.
		LinkedHashMap<Long, RichDocument.CommentThread> loadedComments = new LinkedHashMap<>();

		// Index of the paragraph owning each skipped drawing shape.
		List<Integer> odtShapeOwnerIndexesLocal = new ArrayList<>();

		// Section column counts by section style name, and the column count
		// of each top-level paragraph.
		Map<String, Integer> odtSectionColumns = new HashMap<>();
		Deque<Integer> sectionColsStack = new ArrayDeque<>();
		List<Integer> odtParaCols = new ArrayList<>();
		int odtGapPx = -1;

		try {
			XMLInputFactory factory = XMLInputFactory.newInstance();
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			factory.setProperty("javax.xml.stream.isSupportingExternalEntities", false);
			XMLStreamReader r = factory.createXMLStreamReader(new ByteArrayInputStream(contentBytes));

			OdtTextStyleInfo currentTextStyleInfo = null;
			OdtParaStyleInfo currentParaStyleInfo = null;
			boolean insideAutomaticStyles = false;

			Paragraph current = null;
			TextStyle currentSpanStyle = TextStyle.defaultStyle();
			Deque<TextStyle> spanStyleStack = new ArrayDeque<>();

			// Cross-reference id of the open span, tagged onto inserted characters.
			Long currentSpanXref = null;
			Deque<Long> spanXrefStack = new LinkedList<>();

			// Spans carrying a4c:autoLabel="true": their text is not inserted
			// while autoLabelDepth > 0.
			Deque<Boolean> spanAutoLabelStack = new ArrayDeque<>();
			int autoLabelDepth = 0;

			// Comment-thread tracking. annotationDepth > 0 keeps annotation
			// content out of the document body; the annotation's paragraphs
			// become the thread's entries.
			Long		currentSpanCommentId	= null;
			Deque<Long> spanCommentIdStack		= new LinkedList<>();
			int			annotationDepth			= 0;
			Long		pendingAnnotationId		= null;
			boolean		pendingAnnotationResolved	= false;
			List<RichDocument.CommentEntry> pendingAnnotationEntries = null;

			// Entry capture state. Set true on `<dc:creator>` / `<dc:date>` open when nested inside an
			// annotation; characters under these elements accumulate into
			// dcTextBuffer until the matching end; currentEntryAuthor / currentEntryDate hold
			// the latest captured values for the current entry.
			boolean insideAnnotationEntry	= false;
			boolean insideDcCreator			= false;
			boolean insideDcDate			= false;
			StringBuilder dcTextBuffer		= new StringBuilder();
			String currentEntryAuthor		= null;
			Long currentEntryDate			= null;
			String pendingEntryAuthor		= null;
			long pendingEntryTime			= 0;
			StringBuilder pendingEntryText	= null;

			// <text:list> stack; list type from the nearest enclosing list
			Deque<Paragraph.ListType> listStack = new ArrayDeque<>();

			// Image decoded from the zip entry referenced by the last <draw:frame>
			BufferedImage pendingImage = null;
			int pendingImageW = 0, pendingImageH = 0;

			// Attributes of the open `<draw:frame>` and its image reference.
			boolean			insideFrame				= false;
			String			pendingImageSrc			= null;
			String			pendingImageWidthAttr	= null;
			String			pendingImageHeightAttr	= null;

			// True while the open paragraph is marked a4c:shapeHolder; such
			// paragraphs are not added to the output.
			boolean currentIsShapeHolder = false;

			// Depth inside a skipped drawing shape; everything within it is ignored.
			int		skipShapeDepth				= 0;

			String	currentSectionStyleName		= null;		// name of style:style currently open, null outside style:style or non section style
			odtShapeOwnerIndexesLocal.clear();

			while (r.hasNext()) {
				int event = r.next();

				// Skip content inside shape elements (draw:rect, draw:ellipse, etc.).
				// Checked before the START_ELEMENT dispatch so neither the shape element
				// itself nor nested elements and text nodes inside it create paragraphs.
				if (event == XMLStreamConstants.START_ELEMENT) {
					if ("urn:oasis:names:tc:opendocument:xmlns:drawing:1.0".equals(r.getNamespaceURI())
							&& ODT_SHAPE_ELEMENTS.contains(r.getLocalName())) {
						// Record the paragraph that owns this shape
						int		ownerIdx			= currentIsShapeHolder ? Math.max(0, result.size() - 1) : result.size();
						odtShapeOwnerIndexesLocal.add(ownerIdx);
						skipShapeDepth++;
						continue;
					} else if (skipShapeDepth > 0) {
						// Nested element inside a shape: skip without dispatching
						skipShapeDepth++;
						continue;
					}
				} else if (skipShapeDepth > 0) {
					if (event == XMLStreamConstants.END_ELEMENT) {
						skipShapeDepth--;
					}
					// Text, comment, PI etc. inside a shape: drop
					continue;
				}

				if (event == XMLStreamConstants.START_ELEMENT) {
					String tag = r.getLocalName();
					switch (tag) {
						case "automatic-styles":
							insideAutomaticStyles = true;
							break;
						case "style":
							if (insideAutomaticStyles) {
								String styleName = r.getAttributeValue(null, "name");
								String family = r.getAttributeValue(null, "family");
								currentTextStyleInfo = null;
								currentParaStyleInfo = null;
								currentColumnStyleName = null;
								if ("text".equals(family) && styleName != null) {
									currentTextStyleInfo = new OdtTextStyleInfo();
									textStyles.put(styleName, currentTextStyleInfo);
								} else if ("paragraph".equals(family) && styleName != null) {
									currentParaStyleInfo = new OdtParaStyleInfo();
									paraStyles.put(styleName, currentParaStyleInfo);
								} else if ("table-column".equals(family) && styleName != null) {
									currentColumnStyleName = styleName;
								} else if ("section".equals(family) && styleName != null) {
									currentSectionStyleName = styleName;
								}
							}
							break;
						case "text-properties":
							if (currentTextStyleInfo != null) {
								if ("bold".equals(r.getAttributeValue(null, "font-weight"))) {
									currentTextStyleInfo.bold = true;
								}
								String fs = r.getAttributeValue(null, "font-style");
								if ("italic".equals(fs) || "oblique".equals(fs)) {
									currentTextStyleInfo.italic = true;
								}
								String u = r.getAttributeValue(null, "text-underline-style");
								if (u != null && !"none".equals(u)) {
									currentTextStyleInfo.underline = true;
								}
								String strike = r.getAttributeValue(null, "text-line-through-style");
								if (strike != null && !"none".equals(strike)) {
									currentTextStyleInfo.strikethrough = true;
								}
								String textPos = r.getAttributeValue(null, "text-position");
								if (textPos != null) {
									if (textPos.startsWith("super")) {
										currentTextStyleInfo.baselineShift = TextStyle.BaselineShift.SUPERSCRIPT;
									} else if (textPos.startsWith("sub")) {
										currentTextStyleInfo.baselineShift = TextStyle.BaselineShift.SUBSCRIPT;
									}
								}
								String colorStr = r.getAttributeValue(null, "color");
								if (colorStr != null && colorStr.startsWith("#")) {
									try {
										currentTextStyleInfo.color = Color.decode(colorStr);
									} catch (NumberFormatException e) {
									}
								}
								String bgStr = r.getAttributeValue(null, "background-color");
								if (bgStr != null && bgStr.startsWith("#")) {
									try {
										currentTextStyleInfo.highlight = Color.decode(bgStr);
									} catch (NumberFormatException e) {
									}
								}
								String fontName = r.getAttributeValue(null, "font-name");
								if (fontName != null) {
									currentTextStyleInfo.fontFamily = fontName;
								}
								String fontSizeStr = r.getAttributeValue(null, "font-size");
								if (fontSizeStr != null) {
									try {
										currentTextStyleInfo.fontSize = Math.round(Float.parseFloat(fontSizeStr.replace("pt", "")));
									} catch (NumberFormatException e) {
									}
								}
							}
							break;
						case "paragraph-properties":
							if (currentParaStyleInfo != null) {
								String align = r.getAttributeValue(null, "text-align");
								if ("center".equals(align)) {
									currentParaStyleInfo.alignment = Paragraph.Alignment.CENTER;
								} else if ("end".equals(align) || "right".equals(align)) {
									currentParaStyleInfo.alignment = Paragraph.Alignment.RIGHT;
								} else if ("justify".equals(align)) {
									currentParaStyleInfo.alignment = Paragraph.Alignment.JUSTIFY;
								}
								if ("page".equals(r.getAttributeValue(null, "break-before"))) {
									currentParaStyleInfo.pageBreakBefore = true;
								}
								if ("column".equals(r.getAttributeValue(null, "break-before"))) {
									currentParaStyleInfo.columnBreakBefore = true;
								}
							}
							break;
						case "table":
							// Push new table scope onto the stack; nested tables create their own
							TableData table = new TableData();
							String bwStr = r.getAttributeValue("http://a4canvas.local/ns", "borderWidthPx");
							if (bwStr != null) {
								try {
									table.borderWidthPx = Integer.parseInt(bwStr);
								} catch (NumberFormatException e) {
								}
							}
							String cwStr = r.getAttributeValue("http://a4canvas.local/ns", "columnWidths");
							if (cwStr != null && !cwStr.isEmpty()) {
								for (String part : cwStr.split(","))
									try {
										table.columnWidths.add(Integer.parseInt(part.trim()));
									} catch (NumberFormatException e) {
									}
							}
							// Hidden interior line flags
							String hclStr = r.getAttributeValue("http://a4canvas.local/ns", "hiddenColumnLines");
							if (hclStr != null && !hclStr.isEmpty()) {
								for (String part : hclStr.split(","))
									table.hiddenColumnLines.add("1".equals(part.trim()));
							}
							String hrlStr = r.getAttributeValue("http://a4canvas.local/ns", "hiddenRowLines");
							if (hrlStr != null && !hrlStr.isEmpty()) {
								for (String part : hrlStr.split(","))
									table.hiddenRowLines.add("1".equals(part.trim()));
							}
							tableStack.push(table);
							// Loaded id for the table paragraph, null when absent
							Long tableParaId = null;
							String tblParaIdStr = r.getAttributeValue("http://a4canvas.local/ns", "paraId");
							if (tblParaIdStr != null) {
								try {
									tableParaId = Long.parseLong(tblParaIdStr);
									Paragraph.ensureNextIdAbove(tableParaId);
								} catch (NumberFormatException e) {
								}
							}
							tableParaIdStack.push(tableParaId);
							break;
						case "table-column":
							if (!tableStack.isEmpty() && tableStack.peek().columnWidths.isEmpty()) {
								String colStyleName = r.getAttributeValue(null, "style-name");
								Integer widthPx = odtColumnStyleWidths.get(colStyleName);
								tableStack.peek().columnWidths.add(widthPx != null ? widthPx : DPI);
							}
							break;
						case "table-column-properties":
							if (currentColumnStyleName != null) {
								String widthStr = r.getAttributeValue(null, "column-width");
								if (widthStr != null) {
									odtColumnStyleWidths.put(currentColumnStyleName, odtLengthToPixels(widthStr, DPI));
								}
							}
							break;
						case "table-row":
							if (!tableStack.isEmpty()) {
								rowStack.push(new TableRow());
							}
							break;
						case "table-cell":
							if (!rowStack.isEmpty()) {
								TableCell cell = new TableCell();
								cell.paragraphs.clear();
								// merged-cell spans
								String csStr = r.getAttributeValue(null, "number-columns-spanned");
								if (csStr != null) {
									try {
										cell.colSpan = Integer.parseInt(csStr);
									} catch (NumberFormatException e) {
									}
								}
								String rsStr = r.getAttributeValue(null, "number-rows-spanned");
								if (rsStr != null) {
									try {
										cell.rowSpan = Integer.parseInt(rsStr);
									} catch (NumberFormatException e) {
									}
								}
								String bgStr = r.getAttributeValue("http://a4canvas.local/ns", "bg");
								if (bgStr != null && !bgStr.isEmpty()) {
									try {
										cell.backgroundColor = new Color(Integer.parseInt(bgStr, 16));
									} catch (NumberFormatException e) {
									}
								}
								cellStack.push(cell);
								destStack.push(cell.paragraphs);
							}
							break;
						case "list":
							String listStyleName = r.getAttributeValue(null, "style-name");
							Paragraph.ListType type = (listStyleName != null && listStyleName.toUpperCase(Locale.ROOT).startsWith("LN"))
									? Paragraph.ListType.NUMBERED
									: Paragraph.ListType.BULLET;
							listStack.push(type);
							break;
						case "p":
						case "h":
							// A paragraph inside an annotation is a comment entry
							if (annotationDepth > 0) {
								insideAnnotationEntry = true;
								pendingEntryAuthor = r.getAttributeValue("http://a4canvas.local/ns", "author");
								String timeStr = r.getAttributeValue("http://a4canvas.local/ns", "time");
								pendingEntryTime = 0;
								if (timeStr != null) {
									try {
										pendingEntryTime = Long.parseLong(timeStr);
									} catch (NumberFormatException e) {
									}
								}
								pendingEntryText = new StringBuilder();
								break;															// skip main body paragraph construction
							} else {
								current = new Paragraph();
								currentIsShapeHolder = "true".equals(r.getAttributeValue("http://a4canvas.local/ns", "shapeHolder"));
								String pStyleName = r.getAttributeValue(null, "style-name");
								OdtParaStyleInfo pInfo = (pStyleName != null) ? paraStyles.get(pStyleName) : null;
								if (pInfo != null) {
									current.alignment = pInfo.alignment;
									current.pageBreakBefore = pInfo.pageBreakBefore;
									current.columnBreakBefore = pInfo.columnBreakBefore && !pInfo.pageBreakBefore;
								}
								if (!listStack.isEmpty()) {
									current.listType = listStack.peek();
									current.listLevel = clampListLevel(listStack.size());
								}
								if ("h".equals(tag)) {
									String outlineStr = r.getAttributeValue(null, "outline-level");
									if (outlineStr != null) {
										try {
											current.headingLevel = Math.max(0, Math.min(5, Integer.parseInt(outlineStr)));
										} catch (NumberFormatException ignored) {
										}
									}
								}
								// a4Canvas's sectionBreak + blankPageMarker attributes on ODT <text:p>
								String sectionBreakStr = r.getAttributeValue("http://a4canvas.local/ns", "sectionBreak");
								if (sectionBreakStr != null) {
									try {
										current.sectionBreak = Paragraph.SectionBreak
												.valueOf(sectionBreakStr.toUpperCase(Locale.ROOT));
									} catch (IllegalArgumentException ignored) {
									}
								}
								String blankPageMarkerStr = r.getAttributeValue("http://a4canvas.local/ns", "blankPageMarker");
								if (blankPageMarkerStr != null) {
									current.blankPageMarker = Boolean.parseBoolean(blankPageMarkerStr);
								}
								String captionStr = r.getAttributeValue("http://a4canvas.local/ns", "caption");
								if (captionStr != null) {
									try {
										current.captionKind = Paragraph.CaptionKind
												.valueOf(captionStr.toUpperCase(Locale.ROOT));
									} catch (IllegalArgumentException ignored) {
									}
								}
								String paraIdStr = r.getAttributeValue("http://a4canvas.local/ns", "paraId");
								if (paraIdStr != null) {
									try {
										long loadedId = Long.parseLong(paraIdStr);
										current.id = loadedId;
										Paragraph.ensureNextIdAbove(loadedId);
									} catch (NumberFormatException ignored) {
									}
								}
								currentSpanStyle = TextStyle.defaultStyle();
								pendingImage = null;
								break;
							}
						case "span":
							String spanStyleName = r.getAttributeValue(null, "style-name");
							OdtTextStyleInfo tInfo = (spanStyleName != null) ? textStyles.get(spanStyleName) : null;
							spanStyleStack.push(currentSpanStyle);
							currentSpanStyle = odtStyleInfoToTextStyle(tInfo);
							spanXrefStack.push(currentSpanXref);
							boolean isAutoLabel = "true".equals(r.getAttributeValue("http://a4canvas.local/ns", "autoLabel"));
							spanAutoLabelStack.push(isAutoLabel);
							if (isAutoLabel) {
								autoLabelDepth++;
							}
							// Pick up any a4c:xref attribute on this span; absent means the span
							// is not a cross-reference entry (plain styled text);
							// clear currentSpanXref so characters outside a xref
							// span are not tagged with a stale id.
							String xrefStr = r.getAttributeValue("http://a4canvas.local/ns", "xref");
							if (xrefStr != null) {
								try {
									currentSpanXref = Long.parseLong(xrefStr);
									Paragraph.ensureNextIdAbove(currentSpanXref);
									foundAnyOdtXref = true;
								} catch (NumberFormatException ignored) {
									currentSpanXref = null;
								}
							} else {
								currentSpanXref = null;
							}
							break;
						case "frame":
							insideFrame = true;
							pendingImageWidthAttr = r.getAttributeValue(null, "width");
							pendingImageHeightAttr = r.getAttributeValue(null, "height");
							break;
						case "image":
							if (insideFrame) {
								pendingImageSrc = r.getAttributeValue(null, "href");
							}
							break;
						case "text":
							String showNumbersStr = r.getAttributeValue("http://a4canvas.local/ns", "showParagraphNumbers");
							if (showNumbersStr != null) {
								setShowParagraphNumbers(Boolean.parseBoolean(showNumbersStr));
							}
							String captionScriptOdt = r.getAttributeValue("http://a4canvas.local/ns", "captionNumberScript");
							if (captionScriptOdt != null) {
								try {
									setCaptionNumberScript(
											PageNumberScript.valueOf(captionScriptOdt.toUpperCase(Locale.ROOT)));
								} catch (IllegalArgumentException ignored) {
								}
							}
							String headingScriptOdt = r.getAttributeValue("http://a4canvas.local/ns", "headingNumberScript");
							if (headingScriptOdt != null) {
								try {
									setHeadingNumberScript(
											PageNumberScript.valueOf(headingScriptOdt.toUpperCase(Locale.ROOT)));
								} catch (IllegalArgumentException ignored) {
								}
							}
							break;
						case "section":
							String secStyle = r.getAttributeValue(null, "style-name");
							Integer secCols = (secStyle == null) ? null : odtSectionColumns.get(secStyle);
							sectionColsStack.push((secCols != null) ? secCols.intValue()
									: (sectionColsStack.isEmpty() ? 1 : sectionColsStack.peek().intValue()));
							break;
						case "columns":
							if (currentSectionStyleName != null) {
								int n = 1;
								try {
									n = Integer.parseInt(r.getAttributeValue(null, "column-count"));
								} catch (RuntimeException ignored) {
								}
								n = Math.max(1, Math.min(6, n));
								odtSectionColumns.put(currentSectionStyleName, n);
								String gapAttr = r.getAttributeValue(null, "column-gap");
								if (n > 1 && gapAttr != null && odtGapPx < 0) {
									odtGapPx = odtLengthToPixels(gapAttr, columnGapPx);
								}
							}
							break;
						case "annotation":
							if (annotationDepth == 0) {
								// Save the enclosing comment id; restored at annotation-end
								spanCommentIdStack.push(currentSpanCommentId);
								Long id = null;
								String idStr = r.getAttributeValue("http://a4canvas.local/ns", "commentId");
								if (idStr != null) {
									try {
										id = Long.parseLong(idStr);
									} catch (NumberFormatException ignored) {
									}
								}
								pendingAnnotationId = id;
								pendingAnnotationResolved = Boolean
										.parseBoolean(r.getAttributeValue("http://a4canvas.local/ns", "resolved"));
								pendingAnnotationEntries = new ArrayList<>();
							}
							annotationDepth++;
							break;
						case "annotation-end":
							if (!spanCommentIdStack.isEmpty()) {
								currentSpanCommentId = spanCommentIdStack.pop();
							}
							break;
						case "creator":
							if (annotationDepth > 0) {
								insideDcCreator = true;
								dcTextBuffer.setLength(0);
							}
							break;
						case "date":
							if (annotationDepth > 0) {
								insideDcDate = true;
								dcTextBuffer.setLength(0);
							}
							break;
						case "tab":
							if (current != null && annotationDepth == 0) {
								int insertPos = current.length();
								current.insert(insertPos, "\t", currentSpanStyle);
								tagXref(current, insertPos, 1, currentSpanXref);
								tagComment(current, insertPos, 1, currentSpanCommentId);
							}
							break;
						case "s":
							if (current != null && annotationDepth == 0) {
								String countStr = r.getAttributeValue(null, "c");
								int count = 1;
								if (countStr != null) {
									try {
										count = Math.max(1, Integer.parseInt(countStr));
									} catch (NumberFormatException ignored) {
									}
								}
								StringBuilder spaces = new StringBuilder();
								for (int k = 0; k < count; k++) {
									spaces.append(' ');
								}
								int insertPos = current.length();
								current.insert(insertPos, spaces.toString(), currentSpanStyle);
								tagXref(current, insertPos, spaces.length(), currentSpanXref);
								tagComment(current, insertPos, spaces.length(), currentSpanCommentId);
							}
							break;
					}
					continue;
				}

				if (event == XMLStreamConstants.CHARACTERS) {
					if (insideDcCreator) {
						dcTextBuffer.append(r.getText());
						continue;
					}
					if (insideDcDate) {
						dcTextBuffer.append(r.getText());
						continue;
					}
					if (insideAnnotationEntry) {
						pendingEntryText.append(r.getText());
						continue;
					}
					// Body text: append to the open paragraph
					if (current != null && !insideAutomaticStyles && annotationDepth == 0
							&& autoLabelDepth == 0) {
						int insertPos = current.length();
						String text = r.getText();
						current.insert(insertPos, text, currentSpanStyle);
						tagXref(current, insertPos, text.length(), currentSpanXref);
						tagComment(current, insertPos, text.length(), currentSpanCommentId);
					}
					continue;
				}

				if (event == XMLStreamConstants.END_ELEMENT) {
					String tag = r.getLocalName();
					switch (tag) {
						case "automatic-styles":
							insideAutomaticStyles = false;
							break;
						case "style":
							currentTextStyleInfo = null;
							currentParaStyleInfo = null;
							currentColumnStyleName = null;
							currentSectionStyleName = null;
							break;
						case "creator":
							if (insideDcCreator) {
								currentEntryAuthor = dcTextBuffer.toString();
								insideDcCreator = false;
							}
							break;
						case "date":
							if (insideDcDate) {
								String dateText = dcTextBuffer.toString();
								Long millis = null;
								try {
									millis = Instant.parse(dateText).toEpochMilli();
								} catch (Exception ignored) {
								}
								currentEntryDate = millis;
								insideDcDate = false;
							}
							break;
						case "annotation":
							--annotationDepth;
							if (annotationDepth != 0) {
								break;
							}
							if (pendingAnnotationId != null) {
								RichDocument.CommentThread thread = new RichDocument.CommentThread(pendingAnnotationId);
								thread.resolved = pendingAnnotationResolved;
								thread.entries.addAll(pendingAnnotationEntries);
								loadedComments.put(pendingAnnotationId, thread);
								Paragraph.ensureNextIdAbove(pendingAnnotationId);
							}
							currentSpanCommentId = pendingAnnotationId;
							pendingAnnotationId = null;
							pendingAnnotationEntries = null;
							break;
						case "p":
						case "h":
							if (insideAnnotationEntry) {
								String author = (pendingEntryAuthor != null && !pendingEntryAuthor.isEmpty())
										? pendingEntryAuthor
										: (currentEntryAuthor != null && !currentEntryAuthor.isEmpty()
												? currentEntryAuthor
												: "Author");
								long time = (pendingEntryTime != 0)
										? pendingEntryTime
										: (currentEntryDate != null ? currentEntryDate.longValue() : 0);
								pendingAnnotationEntries
										.add(new RichDocument.CommentEntry(author, time, pendingEntryText.toString()));
								insideAnnotationEntry = false;
								pendingEntryAuthor = null;
								pendingEntryText = null;
								currentEntryAuthor = null;
								currentEntryDate = null;
								break;
							}
							if (current != null) {
								if (pendingImage != null && current.length() == 0) {
									current.image = pendingImage;
									current.imageDisplayWidth = pendingImageW;
									current.imageDisplayHeight = pendingImageH;
								}
								// Shape holder paragraphs are not added
								if (!currentIsShapeHolder) {
									if (destStack.peek() == result) {
										odtParaCols.add(sectionColsStack.isEmpty() ? 1 : sectionColsStack.peek()
												.intValue());
									}
									destStack.peek().add(current);
								}
							}
							currentIsShapeHolder = false;
							current = null;
							pendingImage = null;
							break;
						case "span":
							if (!spanStyleStack.isEmpty()) {
								currentSpanStyle = spanStyleStack.pop();
							}
							if (!spanXrefStack.isEmpty()) {
								currentSpanXref = spanXrefStack.pop();
							}
							if (!spanAutoLabelStack.isEmpty() && spanAutoLabelStack.pop()) {
								autoLabelDepth--;
							}
							break;
						case "frame":
							if (pendingImageSrc != null) {
								byte[] bytes = zipEntries.get(pendingImageSrc);
								if (bytes != null) {
									try {
										BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
										if (img != null) {
											pendingImage = img;
											pendingImageW = odtLengthToPixels(pendingImageWidthAttr, img.getWidth());
											pendingImageH = odtLengthToPixels(pendingImageHeightAttr, img.getHeight());
										}
									} catch (IOException ignored) {
									}
								}
							}
							insideFrame = false;
							pendingImageSrc = null;
							pendingImageWidthAttr = null;
							pendingImageHeightAttr = null;
							break;
						case "section":
							if (!sectionColsStack.isEmpty()) {
								sectionColsStack.pop();
							}
							break;
						case "list":
							if (!listStack.isEmpty()) {
								listStack.pop();
							}
							break;
						case "table-row":
							if (!rowStack.isEmpty()) {
								TableRow row = rowStack.pop();
								if (!tableStack.isEmpty()) {
									tableStack.peek().rows.add(row);
								}
							}
							break;
						case "table-cell":
							if (!cellStack.isEmpty()) {
								TableCell cell = cellStack.pop();
								destStack.pop(); // leave the cell's paragraph list
								// an empty cell keeps one empty paragraph
								if (cell.paragraphs.isEmpty()) {
									cell.paragraphs.add(new Paragraph());
								}
								if (!rowStack.isEmpty()) {
									rowStack.peek().cells.add(cell);
								}
							}
							break;
						case "table":
							if (!tableStack.isEmpty()) {
								TableData table = tableStack.pop();
								// wrap the completed table into a single paragraph in the enclosing scope's destination list
								Paragraph tablePara = new Paragraph(table);
								// restore the loaded id onto the table paragraph if one was captured,
								// else keep the paragraph's generated id
								Long restoredId = tableParaIdStack.isEmpty() ? null : tableParaIdStack.pop();
								if (restoredId != null) {
									tablePara.id = restoredId;
								}
								if (destStack.peek() == result) {
									odtParaCols.add(1);
								}
								destStack.peek().add(tablePara);
							}
							break;
					}
				}
			}
			r.close();
		} catch (XMLStreamException e) {
			throw new IOException("Failed to parse .odt content.xml", e);
		}

		if (result.isEmpty()) {
			result.add(new Paragraph());
		}
		lastOdtLoadHadXref = foundAnyOdtXref;
		lastOdtLoadedComments = loadedComments.isEmpty() ? null : loadedComments;
		lastOdtShapeOwnerIndexes = odtShapeOwnerIndexesLocal;
		this.lastOdtParagraphColumns = odtParaCols;
		this.lastOdtColumnGapPx = odtGapPx;
		return result;
	}

}
