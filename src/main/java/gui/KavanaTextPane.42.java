package gui;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.font.TextHitInfo;
import java.awt.font.TextLayout;
import java.awt.print.Printable;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Editing panel that is its own key, input-method, mouse and wheel listener, and is also Printable
 * and Scrollable. Mouse positions become logical document coordinates by subtracting
 * centeringOffsetX() from x and dividing both axes by zoomFactor.
 */
public class KavanaTextPane extends JPanel
implements KeyListener, InputMethodListener, MouseListener,
MouseMotionListener, MouseWheelListener, Printable, Scrollable {

	// =========================================================================
	// Layout / document shape constants.
	// =========================================================================

	public static final int DPI = Toolkit.getDefaultToolkit().getScreenResolution();
	/**
	 * Margins are converted from centimetres to screen pixels. For example, at 96 DPI, 2.45 cm
	 * gives (int) 92.6 = 92 px and the left 2.54 cm gives exactly 96 px.
	 */
	private int PADDING_TOP = (int) (2.45 / 2.54 * DPI);
	private int PADDING_LEFT = (int) (2.54 / 2.54 * DPI);
	private int HEADER_HEIGHT;

	// =========================================================================
	// Document + rendered visual layout.
	// =========================================================================

	/** The document being edited. */
	RichDocument document = new RichDocument();

	/**
	 * Hit testing expects these lines ordered by page and by yOnPage within each page and column,
	 * because it stops scanning at the first line below the pointer.
	 */
	private final List<VisualLine> visualLines = new ArrayList<>();

	private int totalPages = 1;
	public static enum PageNumberFormat { DECIMAL, ROMAN_UPPER, ROMAN_LOWER, ALPHA_UPPER, ALPHA_LOWER }
	// Image selection & resize state.
	private int selectedImageLine = -1; // realLineIndex of the currently selected image, or -1
	private boolean resizingImage = false;
	private int resizeStartX, resizeStartWidth, resizeStartHeight;	
	private boolean resizingTableColumn = false;
	private boolean resizingTableRow = false;
	private int resizeTableLine = -1; // which table paragraph

	private int resizeTableIndex = -1;   // which column/row boundary is being dragged
	private int resizeTableStartPos = 0; // mouse X/Y at drag start
	// For columns: the width of left and right columns at drag start.
	// For rows: the min-height of the row at drag start.
	private int resizeTableStartSize = 0;
	private int resizeTableStartSize2 = 0;
	private boolean editingHeader = false;
	private boolean editingFooter = false;
	// =========================================================================
	// Zoom state.
	// =========================================================================

	private double zoomFactor = 1.0;
	// =========================================================================
	// Drag-to-select auto-scroll when the pointer leaves the viewport.
	// =========================================================================

	private final javax.swing.Timer dragAutoScrollTimer =
			new javax.swing.Timer(40, e -> continueDragAutoScroll());
	private boolean dragTopEdgeArmed = false;
	private boolean dragBottomEdgeArmed = false;

	@Override
	public void mouseDragged(MouseEvent e) {
		if (!SwingUtilities.isLeftMouseButton(e)) {
			return;
		}
		// While the header or footer is being edited, left-button drags are ignored here.
		if (!editingHeader && !editingFooter) {
			// Cell selection takes priority over every resize drag and over normal text selection.
			if (isEditingCell()) {
				updateCellSelectionFromMouse(e.getX(), e.getY());
				return;
			}
			if (resizingImage) {
				Paragraph imgPara = document.getParagraph(selectedImageLine);
				// If the paragraph is no longer an image, the drag is cancelled rather than
				// writing image sizes into it.
				if (!imgPara.isImage()) {
					resizingImage = false;
					return;
				}
				// Example: pointer x 300, centering offset 50, zoom 2.0 gives logical x 125.
				int logicalX = (int) Math.round((e.getX() - centeringOffsetX()) / zoomFactor);
				int deltaX = logicalX - resizeStartX;
				// Keep the aspect ratio captured at drag start.
				float aspect = (float) resizeStartHeight / resizeStartWidth;
				int maxWidth = paragraphMaxWidth(imgPara, selectedImageLine);
				int minWidth = scaledFontSize(20);
				// If minWidth exceeds maxWidth, the outer Math.max makes minWidth win.
				int newWidth = Math.max(minWidth, Math.min(maxWidth, resizeStartWidth + deltaX));
				int newHeight = Math.max(1, Math.round(newWidth * aspect));
				imgPara.imageDisplayWidth = newWidth;
				imgPara.imageDisplayHeight = newHeight;
				// Only the image's own paragraph is laid out again.
				relayoutRange(selectedImageLine, selectedImageLine, selectedImageLine, selectedImageLine);
				repaint();
				return;
			}
			if (resizingTableColumn) {
				Paragraph tablePara = document.getParagraph(resizeTableLine);
				if (!tablePara.isTable()) {
					resizingTableColumn = false;
					return;
				}
				TableData table = tablePara.table;
				int logicalX = (int) Math.round((e.getX() - centeringOffsetX()) / zoomFactor);
				int delta = logicalX - resizeTableStartPos;
				int col = resizeTableIndex;
				// Only an inner boundary (not after the last column) moves width between two
				// neighbours.
				if (col >= 0 && col < table.columnWidths.size() - 1) {
					// Inner boundary: the two adjacent columns share their combined width.
					int pairTotal = resizeTableStartSize + resizeTableStartSize2;
					// The pair's combined width stays fixed, so the table width is unchanged.
					// Example: 100 and 80 dragged +30 become 130 and 50, still 180. Each side
					// keeps at least MIN_COLUMN_WIDTH_PX.
					int newLeft = Math.max(TableData.MIN_COLUMN_WIDTH_PX,
							Math.min(pairTotal - TableData.MIN_COLUMN_WIDTH_PX, resizeTableStartSize + delta));
					table.columnWidths.set(col, newLeft);
					table.columnWidths.set(col + 1, pairTotal - newLeft);
				} else if (col >= 0 && col < table.columnWidths.size()) {
					// Outer boundary: the last column grows up to the paragraph's maximum width.
					int maxTotalWidth = paragraphMaxWidth(tablePara, resizeTableLine);
					int otherColsWidth = table.totalWidthPx() - table.columnWidths.get(col).intValue();
					// The last column is capped so the table fits the paragraph's width, but never
					// below the minimum. Example: max 600, other columns 450, start 120, delta
					// +100 gives min(150, 220) = 150.
					int newWidth = Math.max(TableData.MIN_COLUMN_WIDTH_PX,
							Math.min(Math.max(TableData.MIN_COLUMN_WIDTH_PX, maxTotalWidth - otherColsWidth),
									resizeTableStartSize + delta));
					table.columnWidths.set(col, newWidth);
				}
				relayoutRange(resizeTableLine, resizeTableLine, resizeTableLine, resizeTableLine);
				repaint();
				return;
			}
			if (resizingTableRow) {
				Paragraph tablePara = document.getParagraph(resizeTableLine);
				if (!tablePara.isTable()) {
					resizingTableRow = false;
					return;
				}
				TableData table = tablePara.table;
				// Vertical positions have no centering offset; only the zoom is divided out.
				int logicalY = (int) Math.round(e.getY() / zoomFactor);
				int delta = logicalY - resizeTableStartPos;
				int naturalHeight = naturalTableRowHeight(table, resizeTableIndex);
				// A row can grow freely but never shrinks below its natural content height. The
				// result is stored as the row's minimum height.
				int newHeight = Math.max(naturalHeight, resizeTableStartSize + delta);
				table.setRowMinHeight(resizeTableIndex, newHeight);
				relayoutRange(resizeTableLine, resizeTableLine, resizeTableLine, resizeTableLine);
				repaint();
				return;
			}
			updateSelectionFromMouse(e.getX(), e.getY());
			ensureCaretVisible();
			// Auto-scroll only arms once the pointer has been inside the viewport away from its edges.
			Rectangle visible = getVisibleRect();
			// Both edge flags are set only once the pointer is at least 24 px inside the top and
			// bottom of the visible area.
			if (e.getY() >= visible.y + 24 && e.getY() <= visible.y + visible.height - 24) {
				dragTopEdgeArmed = true;
				dragBottomEdgeArmed = true;
			}
			// The timer is started only once per drag. It calls continueDragAutoScroll every 40
			// ms.
			if (!dragAutoScrollTimer.isRunning()) {
				dragAutoScrollTimer.start();
			}
			return;
		}
	}

	/** Finds the visual line under a point given in logical document coordinates. */
	private VisualLine visualLineForPoint(int x, int y) {
		if (visualLines.isEmpty()) {
			return null;
		}
		int page = pageIndexAtY(y);
		int pageTop = pageYFor(page);
		// y is made relative to the body top. A point above the body (in the padding or header) is
		// clamped to 0, so it hits the first line.
		int localY = y - pageTop - PADDING_TOP - HEADER_HEIGHT;
		if (localY < 0) {
			localY = 0;
		}
		VisualLine target = null;
		VisualLine firstInBand = null;
		// x relative to the body's left edge is used to pick the column in multi-column layouts.
		int relX = x - (pageXFor(page) + PADDING_LEFT);
		for (VisualLine vl : visualLines) {
			// Only lines on this page and, for multi-column layouts, in the column under x.
			if (vl.pageIndex != page
					|| vl.columns > 1 && vl.columnIndex != columnIndexForX(relX, vl.columns, vl.landscape)) {
				continue;
			}
			if (firstInBand == null) {
				firstInBand = vl;
			}
			if (vl.yOnPage > localY) {
				break;
			}
			// target becomes the last line starting at or above localY. A y in a gap between lines
			// therefore maps to the line above the gap.
			target = vl;
			if (localY < vl.yOnPage + vl.height) {
				break;
			}
		}
		// If localY lies above every line in the band, the first line of the band is used.
		if (target == null) {
			target = firstInBand;
		}
		// If no line is on this page and column, the first line on a later page is used, or the
		// very last line if there is none.
		if (target == null) {
			// Fall back to the first line on or after this page, or the last line overall.
			for (VisualLine vl : visualLines) {
				target = vl;
				if (vl.pageIndex >= page) {
					break;
				}
			}
		}
		return target;
	}

	/** Left x of the text of a visual line, in logical document coordinates. */
	private int lineTextLeftX(VisualLine target) {
		Paragraph p = document.getParagraph(target.realLineIndex);
		return pageXFor(target.pageIndex) + PADDING_LEFT + headingTextExtraOffset(p, target) + listIndent(p)
				+ captionTextExtraOffset(p, target) + lineStartXOffset(target);
	}

	/** Returns {paragraph index, offset in paragraph} for a mouse position in component coordinates. */
	private int[] getCaretPositionFromMouse(int rawX, int rawY) {
		if (visualLines.isEmpty()) {
			// With no lines, the caret goes to paragraph 0, offset 0.
			return new int[2];
		}
		int x = (int) Math.round((rawX - centeringOffsetX()) / zoomFactor);
		int y = (int) Math.round(rawY / zoomFactor);
		VisualLine target = visualLineForPoint(x, y);
		if (target == null) {
			return new int[2];
		}
		if (target.layout != null && target.length != 0) {
			int lineX = lineTextLeftX(target);
			double xOffset = x - lineX;
			// A click left of the text start puts the caret at the line start.
			if (xOffset <= 0.0) {
				return new int[]{target.realLineIndex, target.offsetInRealLine};
			}
			TextHitInfo hit = target.layout.hitTestChar((float) xOffset, 0.0F);
			// Clamped to length so the caret cannot move past this line into the next line of the
			// paragraph.
			int idx = Math.min(hit.getInsertionIndex(), target.length);
			return new int[]{target.realLineIndex, target.offsetInRealLine + idx};
		}
		// Empty lines and lines without a layout always place the caret at their start.
		return new int[]{target.realLineIndex, target.offsetInRealLine};
	}

	public interface ZoomChangeListener {
		/** Called when the zoom factor changes. */
		void onZoomChanged(double zoom);
	}

	/** A single line in the word-wrapped visual representation of a paragraph. */
	static final class VisualLine {
		int realLineIndex;
		final int offsetInRealLine; // offset into the paragraph's text
		final int length;
		int height;
		int ascent;
		int pageIndex;
		int yOnPage; // top of the line on its page
		int refYOnPage = -1; // -1 when unset
		boolean isLastLineOfParagraph;
		int columns = 1;
		int columnIndex;
		int columnX;
		boolean landscape;
		// null for lines without a text layout.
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

	/**
	 * Thin vertical ruler strip shown on the left edge of the scroll viewport. It is a plain JComponent
	 * painted with document units.
	 */
	public static class VerticalRuler extends JComponent implements ZoomChangeListener, Scrollable {
		/** Measurement unit used to graduate the ruler. */
		public enum RulerUnit { INCH, CM }
		private static final long serialVersionUID = 1L;
		private static final int WIDTH = 20;
		private final KavanaTextPane canvas;
		private RulerUnit unit=RulerUnit.CM;
		/** Grab radius around a margin marker for starting a drag. */
		private static final int MARKER_GRAB_RADIUS = 8;
		/** Margin marker being dragged: -1 top, 1 bottom, 0 none. */
		int draggingMargin = 0;
		int draggingPageIndex = -1;


		public RulerUnit getUnit() { 
			return unit; 
		}

		public void setUnit(RulerUnit unit) {
			if (unit == null || unit==this.unit) return;	this.unit = unit;
			repaint();
		}


		public VerticalRuler(KavanaTextPane canvas) {
			this.canvas = canvas;
			canvas.addZoomChangeListener(this);
			// Page size and page count changes alter the total height, so the preferred size is resynced.
			canvas.addPageSizeChangeListener(() -> {
				updatePreferredSize();
				revalidate();
				repaint();
			});
			canvas.addPageCountChangeListener(totalPages -> {
				updatePreferredSize();
				revalidate();
				repaint();
			});
			updatePreferredSize();
			setToolTipText("Drag the markers at the edge of the shaded margin area to adjust page margins");

			MouseAdapter marginDragHandler = new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					if (e.isPopupTrigger()) return;
					// The ruler has no horizontal centering, so only zoom is removed from y.
					double logicalY = toLogicalY(e.getY());
					int page = canvas.getPageIndexAtY((int) logicalY);
					int top = canvas.getPageY(page);
					int bottom = top + canvas.getPageHeight(page);
					// The top marker is tested first, so it wins when both markers are within the
					// grab radius.
					if (Math.abs(logicalY - (top + canvas.getMarginTop())) <= MARKER_GRAB_RADIUS) {
						draggingMargin=-1;
						draggingPageIndex=page;
						e.consume();
					} else if (Math.abs(logicalY - (bottom - canvas.getMarginBottom())) <= MARKER_GRAB_RADIUS) {
						draggingMargin=1;
						draggingPageIndex=page;
						e.consume();
					}
				}

				@Override
				public void mouseDragged(MouseEvent e) {
					if (draggingMargin==0 || draggingPageIndex < 0) return;
					int top=canvas.getPageY(draggingPageIndex);
					int bottom=top + canvas.getPageHeight(draggingPageIndex);
					int logicalY=(int) toLogicalY(e.getY());

					// The margin is measured from the page edge. Example: page top 1000 and
					// pointer at 1090 give a top margin of 90.
					int newMargin=draggingMargin<0 ? logicalY-top : bottom-logicalY;
					// Only negative values are clamped; there is no upper bound here.
					newMargin=Math.max(0, newMargin);
					// Only the dragged margin changes; the other one is passed back as it is.
					canvas.setPageMargins(draggingMargin < 0 ? newMargin : canvas.getMarginTop(),
							draggingMargin > 0 ? newMargin : canvas.getMarginBottom());
					canvas.repaint();
					e.consume();
				}

				@Override
				public void mouseReleased(MouseEvent e) {
					draggingMargin=0;
					draggingPageIndex=-1;
				}

			};
			addMouseListener(marginDragHandler);
			addMouseMotionListener(marginDragHandler);
		}

		/** Converts a ruler-local physical y-coordinate to document logical coordinates. */
		final double toLogicalY(int physicalY) {
			return (double) physicalY / canvas.getZoom();
		}

		private void updatePreferredSize() {
			int baseHeight = canvas.getTotalDocumentHeight();
			double zoomFactor = canvas.getZoom();
			// Width also scales, to match the g2.scale in painting. Example: WIDTH 20 at zoom 1.5
			// gives 30 px.
			setPreferredSize(new Dimension(
					(int) Math.round(WIDTH * zoomFactor),
					(int) Math.round(baseHeight * zoomFactor)));
		}

		@Override
		public void onZoomChanged(double zoom) {
			// The preferred size scales with the zoom factor.
			updatePreferredSize();
			revalidate();
			repaint();
		}

		@Override
		public Dimension getPreferredScrollableViewportSize() {
			return getPreferredSize();
		}

		@Override
		public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
			return 16;
		}

		@Override
		public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
			return 100;
		}

		@Override
		public boolean getScrollableTracksViewportWidth() {
			return false;
		}

		@Override
		public boolean getScrollableTracksViewportHeight() {
			Container parent = getParent();
			// The ruler stretches to the viewport only when the viewport is taller than the
			// document, so short documents still fill the strip.
			return parent instanceof JViewport && parent.getHeight() > getPreferredSize().height;
		}

		@Override
		protected void paintComponent(Graphics g) {
			Graphics2D g2 = (Graphics2D) g;
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
			g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
			g2.setColor(new Color(225, 225, 225));
			g2.fillRect(0, 0, getWidth(), getHeight());

			// Only iterate markings for pages that actually intersect the clip.
			// Everything from here is painted in document-logical coordinates after a
			// single zoom transform.
			Rectangle clip = g2.getClipBounds();
			double zoom = canvas.getZoom();
			// The clip is read before scaling, so it is divided by zoom by hand. Floor and ceil
			// keep partly covered pixels. Example: clip y 150, height 301, zoom 1.5 gives 100 to
			// 301.
			int clipTop = clip != null ? (int) Math.floor(clip.y / zoom) : 0;
			int clipBottom = clip != null ? (int) Math.ceil((clip.y + clip.height) / zoom)
					: canvas.getTotalDocumentHeight();
			g2.scale(zoom, zoom);

			int dpi = KavanaTextPane.DPI;

			// All graduations
			int marginTop = canvas.getMarginTop();
			int marginBottom = canvas.getMarginBottom();
			g2.setFont(new Font("SansSerif", Font.PLAIN, scaledFontSize(9)));
			int firstPage = canvas.getPageIndexAtY(clipTop);
			int lastPage = canvas.getPageIndexAtY(clipBottom);

			for (int page = firstPage; page <= lastPage; page++) {
				// Top and height of this page in document coordinates.
				int pageY = canvas.getPageY(page);
				int pageHeight = canvas.getPageHeight(page);
				// Page body in white; margins shaded - top and bottom margin are different rectangles.
				g2.setColor(Color.WHITE);
				g2.fillRect(0, pageY, WIDTH, pageHeight);
				g2.setColor(new Color(208, 208, 208));
				g2.fillRect(0, pageY, WIDTH, marginTop);
				g2.fillRect(0, pageY + pageHeight - marginBottom, WIDTH, marginBottom);
				g2.setColor(Color.GRAY);
				g2.drawRect(0, pageY, WIDTH-1, pageHeight);
				g2.setColor(Color.DARK_GRAY);

				// Graduations follow each page's own height.

				if (unit == RulerUnit.CM) {
					double pxPerCm = dpi / 2.54;
					// Example: at 96 DPI, pxPerCm is about 37.8, so a 1123 px page gets marks 0 to
					// 29.
					int totalCm = (int) (pageHeight / pxPerCm);
					for (int cm = 0; cm <= totalCm; cm++) {
						// Each mark is rounded from cm * pxPerCm, so rounding error does not
						// accumulate down the page.
						int y = pageY + (int) Math.round(cm * pxPerCm);
						g2.drawLine(WIDTH - 9, y, WIDTH, y);
						if (cm > 0) g2.drawString(String.valueOf(cm), 2, y + 4);
						// Millimetre ticks
						for (int mm = 1; mm < 10; mm++) {
							int my = y + (int) Math.round(mm * pxPerCm / 10.0);
							// Ticks that would fall past the page bottom are skipped.
							if (my < pageY + pageHeight) {
								int tickLen = (mm == 5) ? 6 : 4;
								g2.drawLine(WIDTH - tickLen, my, WIDTH, my);
							}
						}
					}
				} else {  // INCH
					// Whole inches only, by integer division.
					int totalInches = pageHeight / dpi;
					for (int inch = 0; inch <= totalInches; inch++) {
						int y = pageY + inch * dpi;
						g2.drawLine(WIDTH - 9, y, WIDTH, y);
						if (inch > 0) g2.drawString(String.valueOf(inch), 2, y + 4);
						for (int q = 1; q < 4; q++) {           // quarter-inch ticks
							// Multiplying before dividing keeps precision. Example: at 96 DPI the
							// ticks are at 24, 48 and 72.
							int my = y + q * dpi / 4;
							if (my < pageY + pageHeight) {
								int tickLen = (q == 2) ? 6 : 4; // half-inch bigger
								g2.drawLine(WIDTH - tickLen, my, WIDTH, my);
							}
						}
					}
				}

				// Margin markers on this page's body boundaries.
				g2.setColor(new Color(70, 70, 190));
				drawMarginMarker(g2, pageY + marginTop);
				drawMarginMarker(g2, pageY + pageHeight - marginBottom);
			}
		}

		/** Small triangle marking the effective margin boundary at document y. */
		private void drawMarginMarker(Graphics2D g2, int y) {
			int[] xs = {0, 0, 6};
			int[] ys = {y - 5, y + 5, y};
			g2.fillPolygon(xs, ys, 3);
		}
	}

	public interface UndoStateListener { void onUndoStateChanged(boolean canUndo, boolean canRedo); }

	/** A document offset that is kept up to date across edits. */
	public static final class TrackedPosition {
		/**
		 * volatile, so a read from another thread sees the latest written offset.
		 */
		private volatile int offset;
		private TrackedPosition(int offset) {
			this.offset = offset;
		}
		public int getOffset() { return offset; }
	}
}
