package gui;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.font.FontRenderContext;
import java.awt.font.GraphicAttribute;
import java.awt.font.TextAttribute;
import java.awt.font.TextHitInfo;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.awt.print.Printable;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.swing.JPanel;
import javax.swing.Scrollable;

public class KavanaTextPane extends JPanel implements KeyListener, InputMethodListener, MouseListener,
		MouseMotionListener, MouseWheelListener, Printable, Scrollable {

	/**
	 * 0.19685... inches is 5 mm / 25.4. At 96 DPI this truncates to 18 px.
	 */
	private static final int MARGIN = (int) (0.1968503937007874 * DPI); // 5 mm
	private int PADDING_LEFT = 1 * DPI;

	// How many columns the editable text region is divided into. 1 = normal flowing
	// text (the default); more gives magazine-style columns. A paragraph may override
	// this (whole-document column count is still the default).
	private int columnCount = 1;
	// Per-paragraph column counts, or null when every paragraph uses {@link #columnCount}.
	private int[] columnCountCache = null;

	RichDocument document = new RichDocument();

	private final List<VisualLine> visualLines = new ArrayList<>();
	private int totalPages = 1;

	// Extra vertical space after the last line of each paragraph.
	private int paragraphSpacingAfter = scaledFontSize(8);

	// Canvas extensions: non-text objects anchored to paragraphs; they may supply
	// text obstacles that the body text flows around.
	private final List<CanvasExtension> extensions = new ArrayList<>();

	// Per-page orientation. Parallel to pageYOffsets: built in paginateFrom(), consulted by
	// pageHeightFor().
	private boolean[] pageLandscapeFlags = new boolean[0];
	// Y coordinates of the top of each page on screen (accumulates page heights + MARGIN)

	private int[] pageYOffsets = new int[0];
	// ── Footnotes: texts pinned at the bottom of a page ──
	// Per-page pinned-band height (0 = none), parallel to pageYOffsets — written each
	// paginateFrom pass. The band reserves text-area height on its page, so the body
	// reflows when a footnote arrives.
	private int[] pageFootnoteBandHeights = new int[0];
	// Distinct footnote ids on each page in reference order, parallel to pageYOffsets.
	private List<List<Long>> pageFootnoteIds = new ArrayList<>();

	static final class VisualLine {
		int realLineIndex;     	// index into document.paragraphs
		/**
		 * offsetInRealLine and length are fixed per slice. realLineIndex can still change.
		 */
		final int offsetInRealLine;	// character offset within the real line where this slice starts
		final int length;      	// number of characters in this slice
		int height;            	// pixel height of this visual line in its paragraph
		int ascent; 			// baseline ascent in pixels
		int pageIndex;         	// which physical page this line falls on
		int yOnPage;           	// Y coordinate on a viewing page of this line
		// Y on the page before any obstacle pushed the line down.
		int refYOnPage = -1;
		boolean isLastLineOfParagraph;
		// Column layout: how many columns the slice belongs to, and which one + its
		// horizontal offset from the text area's left edge. columns == 1 (columnIndex 0,
		// columnX 0) is the normal full-width behaviour.

		int columns = 1;
		int columnIndex = 0;
		int columnX = 0;
		boolean landscape = false; // line laid out for a landscape page
		// cached layout of this line
		TextLayout layout;
		// Content width as measured by this line's own layout.
		double contentWidth;
		AttributedString attributedText;

		// True when the line contains baseline-shifted (super/subscript) text.
		boolean hasBaselineShift = false;

		/** For table rows: the row's index within its paragraph's table.
		 * -1 = an ordinary text line. */
		int tableRowIndex = -1;

		VisualLine(int realLineIndex, int offsetInRealLine, int length) {
			this.realLineIndex = realLineIndex;
			this.offsetInRealLine = offsetInRealLine;
			this.length = length;
		}
	}

	/**
	 * A character whose glyph is <em>blank advance space</em> rather than a font
	 * glyph — the render token of a tab. Replacing the tab's {@code char} with one
	 * in the line's {@link AttributedString} lets {@code TextLayout} reserve exactly
	 * the gap the tab occupies. It draws nothing; the document model never sees it.
	 */
	private static final class TabGap extends GraphicAttribute {
		private final float width;

		TabGap(float width) {
			super(GraphicAttribute.ROMAN_BASELINE);
			// A negative width is clamped to 0 so the advance never moves the pen backwards.
			this.width = Math.max(0f, width);
		}

		@Override
		public float getAscent() {
			// Zero ascent and descent: a tab never changes its line's height.
			return 0;
		}

		@Override
		public float getDescent() {
			return 0;
		}

		@Override
		public float getAdvance() {
			return width;
		}

		@Override
		public void draw(Graphics2D g, float x, float y) {
		}

		@Override
		public Rectangle2D getBounds() {
			return new Rectangle2D.Float(0, 0, width, 0);
		}

		@Override
		public boolean equals(Object o) {
			// Two gaps are equal exactly when their widths match, so gaps of equal width compare
			// as the same attribute value.
			return o instanceof TabGap tg && tg.width == width;
		}

		@Override
		public int hashCode() {
			return Float.hashCode(width);
		}
	}

	/**
	 * Lay out pages starting from {@code startIdx} and update {@code visualLines},
	 * {@code pageLandscapeFlags}, {@code totalPages}, and {@code pageYOffsets}.
	 * Lines before {@code startIdx} keep their positions.
	 */
	private void paginateFrom(final int startIdx0) {
		// If the page count changes listeners are notified at the end
		int oldTotalPages = totalPages;
		int startIdx = startIdx0;
		// Text obstacles can move any line, so a pass with them always starts at the top.
		boolean obstaclesPresent = !extensions.isEmpty() && anyExtensionHasTextObstacles();
		// Lines before startIdx may sit under an obstacle placed later, so partial reflow is not
		// used.
		if (obstaclesPresent) startIdx = 0;

		// Text-wrapping obstacles for the page being flowed, as {left, top, right, bottom}
		// rectangles in page coordinates. Collected from each paragraph's extensions when
		// its first line is placed, cleared on every new page.
		List<double[]> obstacles = new ArrayList<>();
		int obstaclePad = scaledFontSize(6);
		// With columns, resume from the first line of the page holding the line before
		// startIdx, so the column layout of that page is rebuilt as a whole.
		boolean columnsActive = columnCount > 1 || columnCountCache != null;
		if (columnsActive && startIdx > 0 && startIdx <= visualLines.size()) {
			int pg = visualLines.get(startIdx - 1).pageIndex;
			int lo = 0, hi = startIdx - 1;
			// Binary search for the first line on page pg. This relies on pageIndex never
			// decreasing along visualLines.
			while (lo < hi) {
				int mid = (lo + hi) >>> 1;
				if (visualLines.get(mid).pageIndex < pg)
					lo = mid + 1;
				else
					hi = mid;
			}
			startIdx = lo;
		}
		// Resume state: starting position and, if it follows a line, its page + Y.
		int page = 0;
		int y = 0;  // Y position on the current page. y == 0 means at the top of a page.
		int col = 0, colsHere = 1, regionTopY = 0, maxYThisPage = 0;
		boolean pageLandscape = false;
		if (startIdx > 0 && startIdx <= visualLines.size()) {
			VisualLine prev = visualLines.get(startIdx - 1);
			page = prev.pageIndex;
			y = prev.yOnPage + prev.height
					+ (prev.isLastLineOfParagraph ? paragraphSpacingAfter : 0);
			pageLandscape = prev.landscape;
			maxYThisPage = y;
			if (columnsActive) {
				// Resume inside a columns span: recover the column, the lowest bottom
				// reached on this page, and the top of the span.
				col = prev.columnIndex;
				colsHere = prev.columns;
				// In a columns span the lowest bottom on the page can belong to an earlier column.
				// It is recomputed by walking back over this page's lines.
				maxYThisPage = 0;
				int runStart = startIdx - 1;
				for (int k = startIdx - 1; k >= 0; k--) {
					VisualLine v = visualLines.get(k);
					if (v.pageIndex != page) break;
					int bottom = v.yOnPage + v.height
							+ (v.isLastLineOfParagraph ? paragraphSpacingAfter : 0);
					maxYThisPage = Math.max(maxYThisPage, bottom);
					// runStart moves back while lines share the span's column count. It stops at
					// the first line with a different count, which marks the span's top.
					if (v.columns == colsHere) runStart = k;
					else if (k < runStart) break; // different count - span top found
				}
				regionTopY = colsHere > 1 ? visualLines.get(runStart).yOnPage : 0;
			}
		}
		// Keep flags/ids for pages strictly before `page`; the rest is recomputed.
		// Rebuilt lists, so the previous arrays are left untouched.
		List<Boolean> flags = new ArrayList<>();
		// Pages before the resume page keep their values. Indexes up to page are padded so
		// set(page, ...) below is always valid.
		for (int i = 0; i < page && i < pageLandscapeFlags.length; i++)
			flags.add(pageLandscapeFlags[i]);
		while (flags.size() <= page) flags.add(pageLandscape);
		List<Integer> bandHeights = new ArrayList<>();
		List<List<Long>> footIds = new ArrayList<>();
		for (int i = 0; i < page; i++) {
			bandHeights.add(i < pageFootnoteBandHeights.length ? pageFootnoteBandHeights[i]
					: 0);
			footIds.add(i < pageFootnoteIds.size() ? pageFootnoteIds.get(i)
					: new ArrayList<>());
		}
		while (bandHeights.size() <= page) { bandHeights.add(0); footIds.add(new ArrayList<>()); }
		// Band state for the page being (re)laid.
		Map<Long, Integer> heightCache = new HashMap<>();
		// Taken from the resume page's orientation. It is refreshed on every page break.
		int fullAvailableHeight = availableHeightFor(pageLandscape); 
		int bandHeightThisPage = 0;
		Set<Long> footnotesThisPage = new LinkedHashSet<>();
		for (int i = Math.max(0, startIdx); i < visualLines.size(); i++) {
			VisualLine vl = visualLines.get(i);
			Paragraph vlPara = document.getParagraph(vl.realLineIndex);
			boolean firstOfParagraph = vl.offsetInRealLine == 0;
			boolean forcedBreak = firstOfParagraph && vlPara.pageBreakBefore;
			int cc = vl.columns;
			boolean forcedColumnBreak = firstOfParagraph && cc > 1 && vlPara.columnBreakBefore;
			// Crossing a column-span boundary: balance the span that just ended, then start
			// the new span in column zero.
			if (cc != colsHere) {
				if (colsHere > 1) {
					// The balancer doesn't know about obstacles; with any on the page, the
					// span simply ends at its lowest bottom.
					y = obstacles.isEmpty() ? balanceColumnRegion(i, page, colsHere, y)
							: Math.max(y, maxYThisPage);
					maxYThisPage = y;
				}
				colsHere = cc;
				col = 0;
				if (cc > 1) regionTopY = y; // new span starts where the previous one ended
			}
			// Band height this line adds for footnotes not yet on this page.
			Set<Long> newFootnotes = footnoteIdsInVisualLine(vl);
			int additionalBand = 0;
			if (!newFootnotes.isEmpty()) {
				for(Long f: newFootnotes) {
					if(!footnotesThisPage.contains(f))
						additionalBand = additionalBand + footnoteBodyRenderHeight(f,heightCache);	
				}
				// The separator and spacing are added once per page, with its first footnote.
				if (bandHeightThisPage == 0 && additionalBand > 0)  
					additionalBand += scaledFontSize(10); // separator + spacing, first note only
			}
			int available = fullAvailableHeight - bandHeightThisPage - additionalBand;
			if (!obstacles.isEmpty())
				y = pushBelowObstacles(obstacles, y, vl.height, obstaclePad, colsHere, col, vl.landscape);
			boolean breakPage = false;
			boolean breakColumn = false;
			// Forced, column and overflow breaks apply only once something has been placed on this
			// page. A line at the top of an empty page always stays there, even if it is taller
			// than the page, so no run of empty pages can form.
			if (maxYThisPage > 0) {
				if (forcedBreak) {
					breakPage = true;
				} else if (forcedColumnBreak) {
					if (col < colsHere - 1) breakColumn = true;   // still a column left in this span
					else breakPage = true;                        // last column of the span → next page
				} else {
					boolean atPageTop = (y == 0);             	// still at the top of the page
					boolean tooTall = (y + vl.height > available); // does not fit on the current page
					// The band would shrink the text area above content already placed. The line
					// moves to the next page together with its notes.
					boolean bandConflict = (additionalBand > 0 && maxYThisPage > available); // band can not fit on the current page
					if (bandConflict) breakPage = true;	// this page band can not fit on current page						
					else if (tooTall && !atPageTop) {
						if (col < colsHere - 1) breakColumn = true;                     // overflow, cascade to next column
						else breakPage = true;                                        // overflow, last column → next page
					}
				}
			}
			if (breakColumn) {
				col++;
				y = regionTopY;
				if (!obstacles.isEmpty())
					y = pushBelowObstacles(obstacles, y, vl.height, obstaclePad, colsHere, col, vl.landscape);
			} else if (breakPage) {
				obstacles.clear(); // obstacles are page-scoped
				page++;
				y = col = regionTopY = maxYThisPage = 0;
				pageLandscape = vl.landscape;
				fullAvailableHeight = availableHeightFor(pageLandscape);
				bandHeightThisPage = 0;
				footnotesThisPage = new LinkedHashSet<>();
				while (bandHeights.size() <= page) { bandHeights.add(0); footIds.add(new ArrayList<>()); }
				// The carried line's footnotes all start the new page's band.
				newFootnotes = footnoteIdsInVisualLine(vl);
				int nb = 0;
				for (Long f : newFootnotes) nb = nb + footnoteBodyRenderHeight(f,heightCache);
				if (nb > 0) nb = nb + scaledFontSize(10); // separator + spacing: the new page's only header
				additionalBand = nb;
			}
			vl.pageIndex = page;
			vl.columnIndex = colsHere > 1 ? col : 0;
			vl.columnX = colsHere > 1 ? columnStartX(col, vl.landscape, colsHere) : 0;
			// Recorded after pushes from obstacles already on the page, but before this
			// paragraph's own obstacles can move it.
			vl.refYOnPage = y;  
			// ── Text-wrapping obstacles anchored to this line's paragraph, placed relative
			// to the paragraph's first line. The line itself moves below them only if it
			// still fits on the page.
			if (obstaclesPresent && vl.offsetInRealLine == 0) {
				List<double[]> own = new ArrayList<>();
				for (CanvasExtension ext : extensions) {
					List<double[]> list = ext.textObstacles(vlPara.id);
					if (list == null) continue;
					for (double[] o : list) {
						// Extension rectangles are {x, yOffset, width, height} relative to the
						// paragraph's first line. They are turned into {left, top, right, bottom}
						// on the page.
						double top = y + o[1];
						own.add(new double[]{ o[0], top, o[0] + o[2], top + o[3] });
					}
				}
				if(!own.isEmpty()) {
					obstacles.addAll(own);
					int pushed = pushBelowObstacles(own, y, vl.height, obstaclePad, colsHere, col, vl.landscape);
					// The paragraph's own obstacles push the line only if it still fits above the
					// band. Otherwise it keeps its y.
					if (pushed > y && pushed + vl.height <= available)
						y = pushed;
				}
			}
			vl.yOnPage = y;
			y += vl.height + (vl.isLastLineOfParagraph ? paragraphSpacingAfter : 0);
			if (y > maxYThisPage) maxYThisPage = y;
			// Record this line's footnotes and the band height they add to the page.
			if (!newFootnotes.isEmpty()) {
				for(Long f : newFootnotes) {
					// add is true only for an id not yet on this page, so each page lists an id
					// once, in first-reference order.
					if(footnotesThisPage.add(f)) {
						footIds.get(page).add(f);
					}
				}
				// additionalBand counts only notes new to this page, or the whole band after a
				// page break.
				bandHeightThisPage = bandHeightThisPage + additionalBand;
				bandHeights.set(page, bandHeightThisPage);
			 }
			while (flags.size() <= page) flags.add(vl.landscape);
			flags.set(page, vl.landscape);
		}
		// With no lines after startIdx, the page count ends at the resume page.
		totalPages = page + 1;
		// Keep the lists parallel to totalPages
		while (flags.size() < totalPages) flags.add(pageLandscape);
		while (bandHeights.size() < totalPages) {
			bandHeights.add(0);
			footIds.add(new ArrayList<>());
		}
		// Build result arrays as new arrays.
		pageLandscapeFlags = new boolean[flags.size()];
		for (int i = 0; i < flags.size(); i++) pageLandscapeFlags[i] = flags.get(i);
		pageFootnoteBandHeights = new int[bandHeights.size()];
		for (int i = 0; i < bandHeights.size(); i++) pageFootnoteBandHeights[i] = bandHeights.get(i);
		pageFootnoteIds = footIds;
		// Recompute pageYOffsets from scratch — cheap (one pass over pages)
		pageYOffsets = new int[totalPages];
		int cumulativeY = MARGIN;
		for (int i = 0; i < totalPages; i++) {
			pageYOffsets[i] = cumulativeY;
			cumulativeY += pageHeightFor(i) + MARGIN;
		}
		if (totalPages != oldTotalPages) {
			firePageCountChanged();
		}
	}
	
	// Push a line at (y, itemHeight) down until it clears every obstacle (grown by
	// obstaclePad) whose x-range overlaps the line's column, or the full text area for
	// single-column text. Repeats until a pass moves nothing, at most once per obstacle
	// plus one. Returns y unchanged when nothing overlaps.
	private int pushBelowObstacles(List<double[]> obstacles, int y, int itemHeight, int obstaclePad, int cols, int col, boolean landscape) {
		double x1 = PADDING_LEFT + (cols > 1 ? columnStartX(col, landscape, cols) : 0);
		double x2 = x1 + (cols > 1 ? columnWidthFor(landscape, cols) : landscape ? landscapeTextAreaWidth() : textAreaWidth());
		// Each pass that moves the line clears at least one more obstacle, so size() + 1 passes
		// are enough.
		for (int pass = 0; pass <= obstacles.size(); pass++) { // worst case: cascade over every obstacle
			boolean moved = false;
			for (double[] o : obstacles) {
				// Only the vertical extent is padded. Horizontally, touching edges do not count as
				// overlap.
				if (x1 < o[2] && x2 > o[0] && y < o[3] + obstaclePad && y + itemHeight > o[1] - obstaclePad) {
					// Rounded up so the line clears the padded bottom by a whole pixel.
					int ny = (int) Math.ceil(o[3] + obstaclePad);
					if (ny > y) { y = ny; moved = true; }
				}
			}
			if (!moved) break;
		}
		return y;
	}

	// Balance the column span on `page` that ends just before endIdx: find the smallest
	// column height that holds its lines in `cols` columns, then spread the lines over
	// the columns from the span's top. A span with a manual column break keeps its
	// layout. Returns the bottom of the span's content.
	private int balanceColumnRegion(int endIdx, int page, int cols, int currentY) {
		int rs = endIdx;
		while (rs > 0) {
			VisualLine v = visualLines.get(rs - 1);
			if (v.pageIndex != page || v.columns != cols) break;
			rs--;
		} // [rs, endIdx) — one column span
		// No lines in the span; the caller's y is returned unchanged.
		if (rs >= endIdx) return currentY;
		int count = endIdx - rs;
		int[] h = new int[count];
		int[] gap = new int[count];
		int total = 0;
		boolean manualBreak = false;
		for (int k = 0; k < count; k++) {
			VisualLine v = visualLines.get(rs + k);
			h[k] = v.height;
			gap[k] = v.isLastLineOfParagraph ? paragraphSpacingAfter : 0;
			total += h[k] + gap[k];
			if (v.offsetInRealLine == 0 && document.getParagraph(v.realLineIndex).columnBreakBefore)
				manualBreak = true;
		}
		int regionTop = visualLines.get(rs).yOnPage;
		// The main pass already placed lines around the manual break. Rebalancing would move them
		// off the break.
		if (manualBreak) {
			// the main pass honours the break exactly; report that span's bottom
			int bottom = regionTop;
			for (int k = 0; k < count; k++) {
				VisualLine v = visualLines.get(rs + k);
				bottom = Math.max(bottom, v.yOnPage + v.height + gap[k]);
			}
			return Math.max(bottom, currentY);
		}
		// Search bounds: with the limit at total, everything fits in one column. Example: four 10
		// px lines in 2 columns, no gaps, give total 40. Limit 19 needs 4 columns and limit 20
		// needs 2, so the limit is 20.
		int lo = 1, hi = Math.max(1, total);
		while (lo < hi) {
			int mid = (lo + hi) >>> 1;
			if (columnsNeeded(h, gap, mid) <= cols) hi = mid;
			else lo = mid + 1;
		}
		int limit = lo; // minimal column height: columnsNeeded is monotone in the limit
		boolean landscape = visualLines.get(rs).landscape;
		int col = 0, y = 0, bottom = 0;
		for (int k = 0; k < count; k++) {
			// The final column takes every remaining line, whatever the limit. The y > 0 test
			// keeps a line taller than the limit alone at the top of a column instead of leaving
			// an empty column.
			if (y > 0 && y + h[k] > limit && col < cols - 1) { col++; y = 0; }
			VisualLine v = visualLines.get(rs + k);
			v.columnIndex = col;
			v.columnX = columnStartX(col, landscape, cols);
			v.yOnPage = regionTop + y;
			y += h[k] + gap[k];
			bottom = Math.max(bottom, y);
		}
		return regionTop + bottom;
	}

	// Columns needed to hold a run of lines at column height `limit`: greedy spread
	// (a new column starts whenever a line would exceed the limit).
	private int columnsNeeded(int[] h, int[] gap, int limit) {
		// Greedy fill. A larger limit never needs more columns, which keeps the binary search in
		// balanceColumnRegion valid.
		int cols = 1, y = 0;
		for (int k = 0; k < h.length; k++) {
			if (y > 0 && y + h[k] > limit) { cols++; y = 0; }
			y += h[k] + gap[k];
		}
		return cols;
	}

	// True if any visual line at/after fromIdx does not already carry the
	// effective column count of its paragraph — i.e. a column-count change is not
	// reflected in the current layout and a re-flow is needed.
	private boolean columnLayoutIsStaleAfter(int fromIdx) {
		// Single-column mode: any line still laid out in columns is stale.
		if (columnCount <= 1 && columnCountCache == null) {
			for (int i = fromIdx; i < visualLines.size(); i++)
				if (visualLines.get(i).columns != 1) return true;
			return false;
		}
		int lastPara = -1, expected = 1;
		for (int i = fromIdx; i < visualLines.size(); i++) {
			VisualLine vl = visualLines.get(i);
			if (vl.realLineIndex != lastPara) {
				lastPara = vl.realLineIndex;
				expected = effectiveColumnsFor(document.getParagraph(lastPara), lastPara);
			}
			if (vl.columns != expected) return true;
		}
		return false;
	}

	// ── Tab stops. A tab jumps to the next multiple of the stop interval
	// (0.5 in, at least 8 px).
	private int tabStopPx() {
		return Math.max(8, inchesToPixels(0.5));
	}

	// Advance for a tab starting at pen position x. Always positive (an aligned tab
	// jumps to the NEXT stop).
	private int tabAdvance(int x) {
		int s = tabStopPx();
		// Negative x counts as 0. Example with 48 px stops: x = 50 gives 46 and x = 48 gives 48, a
		// full stop.
		int a = s - Math.max(0, x) % s;
		return a <= 0 ? s : a;
	}

	// Replace each tab in the line's attributed text with a TabGap sized so the
	// following glyph lands on its stop (clamped to the remaining width). Returns
	// whether the text contained any tab.
	private boolean applyTabStops(AttributedString as, String text, FontRenderContext frc,
			int maxWidth) {
		if (text.indexOf('\t') < 0) return false;
		for (int k = 0; k < text.length(); k++)
			if (text.charAt(k) == '\t')
				as.addAttribute(TextAttribute.CHAR_REPLACEMENT, new TabGap(0), k, k + 1);
		// One probe with zero-width gaps; each tab's x is shifted by the gaps already
		// set left of it.
		TextLayout probe = new TextLayout(as.getIterator(), frc);
		float shift = 0;
		for (int k = 0; k < text.length(); k++) {
			if (text.charAt(k) != '\t') continue;
			float x = probe.getCaretInfo(TextHitInfo.leading(k))[0] + shift;
			int w = tabAdvance((int) Math.ceil(x));
			// At least 1 px, and no wider than what is left of maxWidth.
			w = Math.min(w, Math.max(1, maxWidth - (int) Math.ceil(x)));
			// Gap up to the whole-pixel stop; a gap under one pixel is widened to w.
			float exact = (float) (Math.ceil(x) + w) - x;
			if (exact < 1f) exact = w;
			as.addAttribute(TextAttribute.CHAR_REPLACEMENT, new TabGap(exact), k, k + 1);
			shift += exact;
		}
		return true;
	}

	// Per-character pen advances of a paragraph, measured per style run with the same
	// font fallback as rendering. The advance of a multi-char code point is stored at
	// its first char.
	private int[] computeAdvances(Paragraph para) {
		int n = para.length();
		int[] adv = new int[n];
		if (n == 0) return adv;
		FontRenderContext frc = getFRC();
		int i = 0;
		while (i < n) {
			TextStyle style = para.chars.get(i).style;
			int j = i;
			StringBuilder sb = new StringBuilder();
			while (j < n && para.chars.get(j).style.sameStyle(style)) {
				sb.append(para.chars.get(j).ch);
				j++;
			}
			// don't split a surrogate pair across style boundaries
			if (j < n && j > i && Character.isHighSurrogate(para.chars.get(j - 1).ch)
					&& Character.isLowSurrogate(para.chars.get(j).ch)) {
				sb.append(para.chars.get(j).ch);
				j++;
			}
			String run = sb.toString();
			// Apply per-glyph font fallback consistent with the main rendering path so that
			// wrapping and rendering measure with the same fonts.
			Font primaryFont = style.toFont();
			AttributedString runAs = new AttributedString(run);
			runAs.addAttribute(TextAttribute.FONT, primaryFont, 0, run.length());
			// Group consecutive clusters with the same displayability; groups the primary
			// font can't display get the fallback font.
			for (int fk = 0; fk < run.length(); ) {
				// cluster[0] is the cluster's end within the run; cluster[1] == 1 means the
				// primary font can display it.
				int[] cluster = clusterEndAndDisplayable(para, i, fk, run.length(), primaryFont);
				boolean canDisplay = cluster[1] == 1;
				int fm = cluster[0];
				while (fm < run.length()) {
					int[] nextCluster = clusterEndAndDisplayable(para, i, fm, run.length(), primaryFont);
					if ((nextCluster[1] == 1) != canDisplay) break;
					fm = nextCluster[0];
				}
				if (!canDisplay)
					runAs.addAttribute(TextAttribute.FONT, fallbackFont(style), fk, fm);
				fk = fm;
			}
			TextLayout layout = new TextLayout(runAs.getIterator(), frc);
			float prev = 0;
			int localIdx = 0;
			while (localIdx < run.length()) {
				int cp = run.codePointAt(localIdx);
				int cc = Character.charCount(cp);
				// measure up to the END of this code point, so surrogate pairs count as one
				float pos = layout.getCaretInfo(TextHitInfo.leading(localIdx + cc))[0];
				// The advance is rounded up per code point, e.g. pos 7.2 after 0 gives 8. The
				// low-surrogate slot of a pair stays 0.
				adv[i + localIdx] = (int) Math.ceil(pos - prev);
				prev = pos;
				localIdx += cc;
			}
			i = j;
		}
		return adv;
	}

	/**
	 * Wrap one paragraph into visual lines appended to out, breaking after a space or
	 * tab where possible and mid-word otherwise. A table paragraph gets one line per row.
	 */
	private void wrapParagraphInto(int paraIndex, Paragraph para, int maxWidth, List<VisualLine> out) {
		if(para.isTable()) {
			 wrapTableInto(paraIndex, para, out);
			 return;
			}
		 int n = para.length();
		 if (n == 0) {
		 	// An empty paragraph still takes one zero-length visual line, so it has a height and a
		 	// caret position.
		 	out.add(new VisualLine(paraIndex, 0, 0));
		 	return;
		 }
		 int[] adv = computeAdvances(para);
		 int lineStart = 0, lastBreak = -1, width = 0, i = 0;
		 while (i < n) {
			 char c1 = para.chars.get(i).ch;
			 int cl = 1, cw = adv[i];
			 if (c1 == '\t') {
				 cw = tabAdvance(width); // tab advances to the next stop
				 // A tab at the start of a line is clamped to the remaining width.
				 if (i == lineStart) cw = Math.min(cw, Math.max(1, maxWidth - width));
			 }
			 if (Character.isHighSurrogate(c1) && i + 1 < n
			 		&& Character.isLowSurrogate(para.chars.get(i + 1).ch)) {
				 cl = 2;
			 }
			 // i > lineStart keeps at least one character on every line, so the loop always
			 // advances even when one character is wider than maxWidth.
			 if (width + cw > maxWidth && i > lineStart) {
				 int carried = 0;
				 if (lastBreak > lineStart) {
					 out.add(new VisualLine(paraIndex, lineStart, lastBreak - lineStart));
					 lineStart = lastBreak;
					 // The slice after the last break moves down. Tabs are recomputed from the new
					 // line's width because their advance depends on pen position.
					 for (int k = lineStart; k < i; k++) // width carried onto the new line
						 carried += para.chars.get(k).ch == '\t' ? tabAdvance(carried) : adv[k];
				 } else {
					 // No good break point — hard break mid-word from lineStart to i
					 out.add(new VisualLine(paraIndex, lineStart, i - lineStart));
					 lineStart = i;
				 }
				 width = carried;
				 lastBreak = -1;
				 // i is not advanced. The same character is measured again against the carried
				 // width on the new line.
				 continue; // re-measure the current char on the new line
			 } else {
				 width += cw;
				 // A break is allowed only after a single-unit space or tab, never inside a
				 // surrogate pair.
				 if (cl == 1 && (c1 == ' ' || c1 == '\t')) {
					 lastBreak = i + 1;
				 }
			 }
			 i += cl;
		 }
		 out.add(new VisualLine(paraIndex, lineStart, n - lineStart));
	}

	// Expand a table paragraph into one VisualLine per row; offsetInRealLine and
	// tableRowIndex hold the row index, height comes from the row's layout.
	private void wrapTableInto(int paraIndex, Paragraph para, List<VisualLine> out) {
		TableData table = para.table;
		FontRenderContext frc = getFRC();
		int rowCount = table.rowCount();
		if (rowCount == 0) {
			VisualLine vl = new VisualLine(paraIndex, 0, 0);
			out.add(vl);
			return;
		}
		for (int r = 0; r < rowCount; r++) {
			int rowHeight = layoutTableRow(table.rows.get(r), table.columnWidths, frc, table.rowMinHeight(r));
			// A row uses its row index as offsetInRealLine and has length 0. Its height is at
			// least 1 px and it has no descent.
			VisualLine vl = new VisualLine(paraIndex, r, 0);
			vl.tableRowIndex = r;
			vl.height = Math.max(1, rowHeight);
			vl.ascent = vl.height;
			out.add(vl);
		}
	}

}
