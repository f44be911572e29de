package gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.font.TextHitInfo;
import java.awt.font.TextLayout;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.print.Printable;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import javax.swing.JPanel;
import javax.swing.Scrollable;

public class KavanaTextPane extends JPanel implements KeyListener, InputMethodListener,
MouseListener, MouseMotionListener, MouseWheelListener, Printable, Scrollable {

	/**
	 * Millimetres to inches to pixels. For example, 297 mm at 96 DPI gives 1122 px.
	 */
	private int PAGE_HEIGHT = (int)(pageHeightMm / 25.4 * KavanaTextPane.DPI);
	private static final int MARGIN            = (int)(0.1968503937007874*KavanaTextPane.DPI); // 5 mm
	private int PADDING_TOP  = (int)(0.9645669291338583*KavanaTextPane.DPI); // 24.5 mm
	private int PADDING_BOTTOM = (int)(1.0*KavanaTextPane.DPI); // 1 inch
	private int HEADER_HEIGHT;
	private int FOOTER_HEIGHT;
	private String  headerText = "";
	private String  footerText = "";
	private String  pageNumberPrefix = "";
	private TextStyle headerStyle = TextStyle.of(true,false,false,false,TextStyle.BaselineShift.NORMAL,
			Color.DARK_GRAY,null,"Serif",14);
	private TextStyle footerStyle = TextStyle.of(true,false,false,false,TextStyle.BaselineShift.NORMAL,
			new Color(0xA5,0xA5,0xA5),null,"Serif",14);
	private Paragraph.Alignment headerAlignment = Paragraph.Alignment.LEFT;
	private Paragraph.Alignment footerAlignment = Paragraph.Alignment.RIGHT;
	private Color pageNumberColor = new Color(0xA5,0xA5,0xA5); // independent of footer body color
	private PageNumberPosition pageNumberPosition = PageNumberPosition.FOOTER_RIGHT;
	private PageNumberScript pageNumberScript = PageNumberScript.WESTERN_ARABIC;
	private PageNumberFormat pageNumberFormat = PageNumberFormat.DECIMAL;
	RichDocument document = new RichDocument();
	private final List<VisualLine> visualLines = new ArrayList<VisualLine>();
	private int totalPages = 1;
	private int selectedImageLine = -1;
	private boolean editingHeader = false;
	private boolean editingFooter = false;
	private int hfCaretPos = 0;
	private int hfSelAnchor = -1;
	private int hfEditPageIndex = 0;
	private double zoomFactor = 1.0;
	private final List<CanvasExtension> extensions = new ArrayList<CanvasExtension>();
	private boolean chapterPageNumbering = false;
	private boolean showParagraphNumbers = false;
	private boolean showFormattingMarks = false;
	private static final Color MARK_COLOR = new Color(70, 130, 190, 200);

	/**
	 * realLineIndex is a paragraph index. offsetInRealLine and length count characters within that
	 * paragraph.
	 */
	static final class VisualLine {
		int realLineIndex; final int offsetInRealLine; final int length;
		int height,ascent,pageIndex,yOnPage;
		int refYOnPage = -1; // -1 = use yOnPage
		boolean isLastLineOfParagraph;
		int columns=1,columnIndex,columnX; boolean landscape;
		TextLayout layout; double contentWidth; AttributedString attributedText; boolean hasBaselineShift;
		int tableRowIndex=-1;
			VisualLine(int realLineIndex,int offsetInRealLine,int length) { this.realLineIndex=realLineIndex;
			this.offsetInRealLine=offsetInRealLine; this.length=length; }
		}

	/** Position of a paragraph's first visual line in logical coordinates. */
	public static final class ParagraphAnchor {
		public final long paragraphId;
		public final int paragraphIndex;
		public final int pageIndex;
		public final double pageOriginX;
		public final double pageOriginY;
		public final double lineTopY;
		public final double firstLineHeight;

		ParagraphAnchor(long id, int idx, int page, double px, double py, double lineTop, double lineHeight) {
			paragraphId = id;
			paragraphIndex = idx;
			pageIndex = page;
			pageOriginX = px;
			pageOriginY = py;
			lineTopY = lineTop;
			firstLineHeight = lineHeight;
		}
	}

	/** Digit scripts for page numbers; the value is the code point of the script's zero. */
	public enum PageNumberScript {
		WESTERN_ARABIC(48),
		KANNADA(3302),
		DEVANAGARI(2406),
		BENGALI(2534),
		TELUGU(3174),
		ARABIC_INDIC(1632),
		EXTENDED_ARABIC_INDIC(1776),
		GUJARATI(2790),
		GURMUKHI(2662),
		ODIA(2918),
		TAMIL(3046),
		MALAYALAM(3430),
		THAI(3664);

		final int zeroCodePoint;

		PageNumberScript(int zeroCodePoint) {
			this.zeroCodePoint = zeroCodePoint;
		}
	}

	public enum PageNumberPosition { FOOTER_RIGHT, HEADER_RIGHT }

	public enum PageNumberFormat { DECIMAL, ROMAN_UPPER, ROMAN_LOWER, ALPHA_UPPER, ALPHA_LOWER }

	/** Searches outward from {@code hintIndex} for the paragraph with the given id; -1 if absent. */
	public int findParagraphIndexById(long id, int hintIndex) {
		int n = document.getParagraphCount();
		if (n == 0) return -1;
		int h = Math.max(0, Math.min(n - 1, hintIndex));
		for (int d = 0; d < n; d++) {
			int above = h + d;
			int below = h - d;
			if (above < n && document.getParagraph(above).id == id) return above;
			if (d > 0 && below >= 0 && document.getParagraph(below).id == id) return below;
			if (above >= n && below < 0) break;
		}
		return -1;
	}

	public ParagraphAnchor getParagraphAnchor(int paragraphIndex) {
		if (visualLines.isEmpty() || document.getParagraphCount() == 0) return null;
		int idx = Math.max(0, Math.min(paragraphIndex, document.getParagraphCount() - 1));
		int i = lowerBoundByRealLineIndex(idx);
		// A paragraph index past the last laid-out line falls back to the last visual line. The
		// anchor then reports that line's paragraph, which may differ from the one requested.
		if (i >= visualLines.size()) i = visualLines.size() - 1;
		VisualLine vl = visualLines.get(i);
		int page = vl.pageIndex;
		int py = pageYFor(page);
		return new ParagraphAnchor(document.getParagraph(vl.realLineIndex).id, vl.realLineIndex, page,
				pageXFor(page), py,
				py + PADDING_TOP + HEADER_HEIGHT + (vl.refYOnPage >= 0 ? vl.refYOnPage : vl.yOnPage), vl.height);
	}

	public double getBodyTopOnPage() {
		return PADDING_TOP + HEADER_HEIGHT;
	}

	public double getBodyBottomOnPage(int pageIndex) {
		// Uses the height of this page rather than PAGE_HEIGHT.
		return pageHeightFor(pageIndex) - PADDING_BOTTOM - FOOTER_HEIGHT;
	}

	public int getPageIndexForLogicalY(double logicalY) {
		for (int i = 0; i < totalPages; i++) {
			// A point in the gap between pages belongs to the page above if it lies within half a
			// margin of that page's bottom edge. Points below every page map to the last page.
			if (logicalY < pageYFor(i) + pageHeightFor(i) + MARGIN / 2.0) return i;
		}
		return Math.max(0, totalPages - 1);
	}

	public ParagraphAnchor findAnchorNear(double logicalX, double logicalY) {
		if (visualLines.isEmpty()) return null;
		int page = Math.max(0, totalPages - 1);
		for (int i = 0; i < totalPages; i++) {
			if (logicalY < pageYFor(i) + pageHeightFor(i) + MARGIN / 2.0) {
				page = i;
				break;
			}
		}
		// first visual line on that page
		int lo = 0;
		int hi = visualLines.size();
		while (lo < hi) {
			int mid = (lo + hi) >>> 1;
			if (visualLines.get(mid).pageIndex < page) lo = mid + 1;
			else hi = mid;
		}
		int py = pageYFor(page);
		int bodyTop = py + PADDING_TOP + HEADER_HEIGHT;
		int bestStart = -1;
		int firstStart = -1;
		int anyOnPage = -1;
		for (int i = lo; i < visualLines.size() && visualLines.get(i).pageIndex == page; i++) {
			VisualLine vl = visualLines.get(i);
			if (anyOnPage < 0) anyOnPage = i;
			if (vl.offsetInRealLine == 0) {
				if (firstStart < 0) firstStart = i;
				if (bodyTop + vl.yOnPage <= logicalY) bestStart = i;
			}
		}
		// Prefers the last paragraph start whose top is at or above the point. Failing that, it
		// takes the first paragraph start on the page, then a continuation line on the page, then
		// the last line of the document.
		int chosen = bestStart >= 0 ? bestStart
				: firstStart >= 0 ? firstStart : anyOnPage >= 0 ? anyOnPage : visualLines.size() - 1;
		return getParagraphAnchor(visualLines.get(chosen).realLineIndex);
	}

	public Rectangle getPageBounds(int pageIndex) {
		return new Rectangle(pageXFor(pageIndex), pageYFor(pageIndex), pageWidthFor(pageIndex),
				pageHeightFor(pageIndex));
	}

	public Point2D.Double logicalToComponent(double lx, double ly) {
		// Only x carries the centring offset. componentToLogical is the exact inverse.
		return new Point2D.Double(lx * zoomFactor + centeringOffsetX(), ly * zoomFactor);
	}

	public Point2D.Double componentToLogical(double cx, double cy) {
		return new Point2D.Double((cx - centeringOffsetX()) / zoomFactor, cy / zoomFactor);
	}

	public void relayoutForExtension() {
		// Nothing to repaginate before the first layout.
		if (visualLines.isEmpty()) return;
		paginateFrom(0);
		revalidate();
		repaint();
		// Extensions are notified only after pagination, so they see the new page positions.
		notifyExtensionsLayoutChanged();
	}

	private boolean anyExtensionHasTextObstacles() {
		for (CanvasExtension ext : extensions) {
			if (ext.hasTextObstacles()) return true;
		}
		return false;
	}

	public int getMarginTop() {
		return PADDING_TOP;
	}

	/** Sets the top margin, keeping at least 15% of the page height for the body. */
	public void setMarginTop(int pixels) {
		// Example with a 1000 px page, a 40 px footer and a 96 px bottom margin: 1000 - 40 - 96 -
		// 150 = 714. If the result would be negative, the margin clamps to 0.
		int maxAllowed = PAGE_HEIGHT - FOOTER_HEIGHT - PADDING_BOTTOM - (int)(PAGE_HEIGHT * 0.15);
		int clamped = Math.max(0, Math.min(maxAllowed, pixels));
		// Returning early on an unchanged value avoids a full relayout.
		if (clamped == PADDING_TOP) return;
		PADDING_TOP = clamped;
		// Header and footer heights are recomputed before relayout. Every setter here keeps this
		// order.
		computeHeaderFooterHeights();
		relayout();
	}

	public int getMarginBottom() {
		return PADDING_BOTTOM;
	}

	/** Sets the bottom margin, keeping at least 15% of the page height for the body. */
	public void setMarginBottom(int pixels) {
		// Mirror of the top-margin limit, using the header and the top margin instead.
		int maxAllowed = PAGE_HEIGHT - HEADER_HEIGHT - PADDING_TOP - (int)(PAGE_HEIGHT * 0.15);
		int clamped = Math.max(0, Math.min(maxAllowed, pixels));
		if (clamped == PADDING_BOTTOM) return;
		PADDING_BOTTOM = clamped;
		computeHeaderFooterHeights();
		relayout();
	}

	public String getHeaderText() {
		return headerText;
	}

	public void setHeaderText(String text) {
		headerText = hfNormalizeText(text);
		computeHeaderFooterHeights();
		relayout();
	}

	public StyleInfo getHeaderStyle() {
		return new StyleInfo(headerStyle);
	}

	public void setHeaderStyle(StyleInfo info) {
		headerStyle = TextStyle.of(info.bold,info.italic,info.underline,info.strikethrough,
				TextStyle.BaselineShift.NORMAL,info.color,info.highlight,info.fontFamily,info.fontSize);
		computeHeaderFooterHeights();
		relayout();
	}

	public String getFooterText() {
		return footerText;
	}

	public void setFooterText(String text) {
		footerText = hfNormalizeText(text);
		computeHeaderFooterHeights();
		relayout();
	}

	public StyleInfo getFooterStyle() {
		return new StyleInfo(footerStyle);
	}

	public void setFooterStyle(StyleInfo info) {
		footerStyle = TextStyle.of(info.bold,info.italic,info.underline,info.strikethrough,
				TextStyle.BaselineShift.NORMAL,info.color,info.highlight,info.fontFamily,info.fontSize);
		computeHeaderFooterHeights();
		relayout();
	}

	public Paragraph.Alignment getHeaderAlignment() {
		return headerAlignment;
	}

	public void setHeaderAlignment(Paragraph.Alignment alignment) {
		headerAlignment = alignment == null ? Paragraph.Alignment.LEFT : alignment;
		repaint();
	}

	public Paragraph.Alignment getFooterAlignment() {
		return footerAlignment;
	}

	public void setFooterAlignment(Paragraph.Alignment alignment) {
		// A null alignment resets to LEFT, not to the RIGHT default.
		footerAlignment = alignment == null ? Paragraph.Alignment.LEFT : alignment;
		repaint();
	}

	public Color getPageNumberColor() {
		return pageNumberColor;
	}

	public void setPageNumberColor(Color color) {
		// A null colour becomes black.
		pageNumberColor = color == null ? Color.BLACK : color;
		repaint();
	}

	public boolean isEditingHeaderOrFooter() {
		return editingHeader || editingFooter;
	}

	public boolean isEditingHeader() {
		return editingHeader;
	}

	public boolean isEditingFooter() {
		return editingFooter;
	}

	/** Last page whose top is at or above {@code y}. */
	private int pageIndexAtY(int y) {
		if (totalPages <= 0) return 0;
		int lo = 0;
		int hi = totalPages - 1;
		while (lo < hi) {
			// The midpoint is rounded up so that lo = mid always moves forward. The search assumes
			// page tops increase with the index. A y above the first page gives 0.
			int mid = (lo + hi + 1) >>> 1;
			if (pageYFor(mid) <= y) lo = mid;
			else hi = mid - 1;
		}
		return Math.max(0, Math.min(totalPages - 1, lo));
	}

	private int currentVisiblePageIndex() {
		Rectangle visible = getVisibleRect();
		int centerY = visible.y + visible.height / 2;
		return pageIndexAtY(centerY);
	}

	private int topVisiblePageIndex() {
		Rectangle visible = getVisibleRect();
		return pageIndexAtY(visible.y);
	}

	public int getTopVisiblePageIndex() {
		return topVisiblePageIndex();
	}

	public void enterHeaderEditing() {
		selectedImageLine = -1;
		// Image and body selections are cleared so that only the header or footer is being edited.
		// The caret starts at the end of the text on the page at the centre of the view.
		clearSelection();
		editingHeader = true;
		editingFooter = false;
		hfEditPageIndex = currentVisiblePageIndex();
		hfCaretPos = headerText.length();
		hfSelAnchor = -1;
		repaint();
		fireCaretUpdate();
	}

	public void enterFooterEditing() {
		selectedImageLine = -1;
		clearSelection();
		editingHeader = false;
		editingFooter = true;
		hfEditPageIndex = currentVisiblePageIndex();
		hfCaretPos = footerText.length();
		hfSelAnchor = -1;
		repaint();
		fireCaretUpdate();
	}

	public void exitHeaderFooterEditing() {
		// Returning early skips the repaint and the caret event when no editing is active.
		if (!editingHeader && !editingFooter) return;
		editingHeader = false;
		editingFooter = false;
		hfSelAnchor = -1;
		repaint();
		fireCaretUpdate();
	}

	public String getPageNumberPrefix() {
		return pageNumberPrefix;
	}

	public void setPageNumberPrefix(String text) {
		pageNumberPrefix = text == null ? "" : text;
		repaint();
	}

	public PageNumberPosition getPageNumberPosition() {
		return pageNumberPosition;
	}

	public void setPageNumberPosition(PageNumberPosition position) {
		pageNumberPosition = position == null ? PageNumberPosition.FOOTER_RIGHT : position;
		repaint();
	}

	public PageNumberScript getPageNumberScript() {
		return pageNumberScript;
	}

	public void setPageNumberScript(PageNumberScript script) {
		pageNumberScript = script == null ? PageNumberScript.WESTERN_ARABIC : script;
		repaint();
	}

	public PageNumberFormat getPageNumberFormat() {
		return pageNumberFormat;
	}

	public void setPageNumberFormat(PageNumberFormat format) {
		pageNumberFormat = format == null ? PageNumberFormat.DECIMAL : format;
		repaint();
	}

	public boolean isChapterPageNumbering() {
		return chapterPageNumbering;
	}

	public void setChapterPageNumbering(boolean on) {
		if (on == chapterPageNumbering) return;
		chapterPageNumbering = on;
		repaint();
	}

	/** "chapter-page" label, chapters counted by level-1 headings; null before the first chapter. */
	private String formatChapterPageNumber(int pageIndex) {
		int chapterNumber = 0;
		int chapterStartPage = 0;
		for (VisualLine vl : visualLines) {
			if (vl.pageIndex > pageIndex) break;
			if (vl.offsetInRealLine != 0 || document.getParagraph(vl.realLineIndex).headingLevel != 1) continue;
			chapterNumber++;
			chapterStartPage = vl.pageIndex;
		}
		if (chapterNumber == 0) return null;
		return chapterNumber + "-" + (pageIndex - chapterStartPage + 1);
	}

	private String formatPageNumber(int number, int pageIndex) {
		if (chapterPageNumbering) {
			// Chapter labels ignore the chosen format and script. Normal numbering is used before
			// the first chapter.
			String chapterPage = formatChapterPageNumber(pageIndex);
			if (chapterPage != null) return chapterPage;
		}
		switch (pageNumberFormat) {
			case ROMAN_UPPER:
				return toRomanNumeral(number).toUpperCase(Locale.ROOT);
			case ROMAN_LOWER:
				return toRomanNumeral(number);
			case ALPHA_UPPER:
				return toAlphabetic(number);
			case ALPHA_LOWER:
				return toAlphabetic(number).toLowerCase(Locale.ROOT);
			default: {
				String western = Integer.toString(number);
				if (pageNumberScript == PageNumberScript.WESTERN_ARABIC) return western;
				// shift ASCII digits into the chosen script's digit block
				int offset = pageNumberScript.zeroCodePoint - 48;
				StringBuilder sb = new StringBuilder(western.length());
				for (int i = 0; i < western.length(); i++) {
					char c = western.charAt(i);
					sb.append(Character.isDigit(c) ? (char)(c + offset) : c);
				}
				return sb.toString();
			}
		}
	}

	/** 1 -> A, 26 -> Z, 27 -> AA; non-positive numbers stay decimal. */
	private static String toAlphabetic(int number) {
		if (number <= 0) return Integer.toString(number);
		StringBuilder sb = new StringBuilder();
		for (int n = number; n > 0; n /= 26) {
			n--;
			sb.append((char)(65 + n % 26));
		}
		return sb.reverse().toString();
	}

	private Font pageNumberFont(TextStyle style, String text) {
		Font font = style.toFont();
		// A single character the style's font cannot show switches the whole label to the fallback
		// font. This covers non-Latin digit scripts.
		for (int i = 0; i < text.length(); i++) {
			if (!font.canDisplay(text.charAt(i))) return fallbackFont(style);
		}
		return font;
	}

	public boolean isShowParagraphNumbers() {
		return showParagraphNumbers;
	}

	public boolean isShowFormattingMarks() {
		return showFormattingMarks;
	}

	public void setShowFormattingMarks(boolean show) {
		if (show == showFormattingMarks) return;
		boolean old = showFormattingMarks;
		showFormattingMarks = show;
		firePropertyChange("showFormattingMarks", old, show);
		repaint();
	}

	public void toggleFormattingMarks() {
		setShowFormattingMarks(!showFormattingMarks);
	}

	/** Dots for spaces, arrows for tabs and a pilcrow at the paragraph end. */
	private void drawFormattingMarks(Graphics2D g, VisualLine vl, Paragraph para, int lineX, int lineTopY) {
		// Works on a copy so that colour, stroke and hints do not leak into the caller's Graphics.
		// The copy is disposed at the end.
		Graphics2D m = (Graphics2D) g.create();
		m.setColor(MARK_COLOR);
		m.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int baseY = lineTopY + vl.ascent;
		int midY = baseY - Math.max(2, Math.round(vl.ascent * 0.3f));
		if (vl.layout != null && vl.length > 0) {
			float dot = Math.max(1.6f, vl.ascent * 0.09f);
			for (int k = 0; k < vl.length; k++) {
				int ci = vl.offsetInRealLine + k;
				// Stops if the line claims more characters than the paragraph holds.
				if (ci >= para.length()) break;
				char ch = para.chars.get(ci).ch;
				if (ch == ' ' || ch == '\u00a0' || ch == '\t') {
					double x0 = vl.layout.getCaretInfo(TextHitInfo.leading(k))[0];
					double x1 = vl.layout.getCaretInfo(TextHitInfo.leading(k + 1))[0];
					if (ch == '\t') {
						double start = lineX + x0 + 2.0;
						double end = lineX + x1 - 2.0;
						// Very narrow tabs still get an arrow at least 4 px long.
						if (end - start < 4.0) end = start + 4.0;
						m.setStroke(new BasicStroke(1.0f));
						m.draw(new Line2D.Double(start, midY, end, midY));
						double hs = Math.max(2.5, vl.ascent * 0.12);
						m.draw(new Line2D.Double(end, midY, end - hs, midY - hs));
						m.draw(new Line2D.Double(end, midY, end - hs, midY + hs));
					} else {
						double cx = lineX + (x0 + x1) / 2.0;
						m.fill(new Ellipse2D.Double(cx - dot / 2.0f, midY - dot / 2.0f, dot, dot));
					}
				}
			}
		}
		if (vl.isLastLineOfParagraph) {
			// With no layout, the pilcrow is drawn at the line's start.
			double endX = lineX + (vl.layout != null ? vl.contentWidth : 0.0);
			m.setFont(new Font("SansSerif", Font.PLAIN, Math.max(8, Math.round(vl.ascent * 0.95f))));
			m.drawString("\u00b6", (float) endX + 2.0f, baseY);
		}
		m.dispose();
	}

	private static String breakLabel(Paragraph breaking) {
		// by SectionBreak ordinal: 1 = landscape begins, 2 = landscape ends, 3 = next page
		switch (breaking.sectionBreak.ordinal()) {
			case 1:
				return "Section Break (Landscape begins)";
			case 2:
				return "Section Break (Landscape ends)";
			case 3:
				return "Section Break (Next Page)";
			default:
				if (breaking.blankPageMarker) return "Blank Page";
				return "Page Break";
		}
	}

	/** Draws {@code label} centred between x1 and x2 on a white backing box. */
	private void drawBreakLabel(Graphics2D g, String label, int x1, int x2, int y, Color color) {
		Graphics2D t = (Graphics2D) g.create();
		t.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		t.setFont(new Font("SansSerif", Font.PLAIN, Math.max(8, scaledFontSize(8))));
		FontMetrics fm = t.getFontMetrics();
		int tw = fm.stringWidth(label);
		int cx = (x1 + x2) / 2;
		t.setColor(Color.WHITE);
		// The backing box has 4 px of padding on each side and is centred vertically on y.
		t.fillRect(cx - tw / 2 - 4, y - fm.getAscent() / 2 - 1, tw + 8, fm.getHeight());
		t.setColor(color);
		t.drawString(label, cx - tw / 2, y - fm.getAscent() / 2 - 1 + fm.getAscent());
		t.dispose();
	}

}
