package gui;
import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.Shape;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.print.Printable;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.swing.JPanel;
import javax.swing.Scrollable;

public class KavanaTextPane extends JPanel implements KeyListener, InputMethodListener,
		MouseListener, MouseMotionListener, MouseWheelListener, Printable, Scrollable {

	/** The in-memory rich-text document this pane renders and edits. */
	RichDocument document = new RichDocument();

	/**
	 * Fractional metrics keep advances from being rounded to whole units.
	 */
	private static final FontRenderContext DEFAULT_FRC = new FontRenderContext(null, true, true);

	/** Glyph widths (1/1000 em, indexed by WinAnsi byte) of the PDF standard fonts, by base font name. */
	private static final Map<String, int[]> PDF_STANDARD_WIDTHS;

	// ---- Table of contents / outline ---------------------------------------

	/** One table-of-contents entry: a heading label, its nesting level and document offset. */
	public static final class TocEntry {
		public final String label;
		public final int level;
		public final int offset;
		public final boolean pageBreakBefore;
		public final boolean showPageNumber;

		/**
		 * This defaults pageBreakBefore to false and showPageNumber to true.
		 */
		public TocEntry(String label, int level, int offset) {
			this(label, level, offset, false);
		}

		public TocEntry(String label, int level, int offset, boolean pageBreakBefore) {
			this(label, level, offset, pageBreakBefore, true);
		}

		public TocEntry(String label, int level, int offset, boolean pageBreakBefore, boolean showPageNumber) {
			this.label = label;
			this.level = level;
			this.offset = offset;
			this.pageBreakBefore = pageBreakBefore;
			this.showPageNumber = showPageNumber;
		}
	}

	/** Per-glyph cluster index plus the source text each cluster covers. */
	private static final class ShapingClusters {
		final int[] glyphCluster;
		final String[] clusterText;

		ShapingClusters(int[] glyphCluster, String[] clusterText) {
			this.glyphCluster = glyphCluster;
			this.clusterText = clusterText;
		}
	}

	/** Parent/child/sibling links of the PDF outline built from a flat {@link TocEntry} list; -1 = none. */
	private static final class OutlineTree {
		final int[] parent;
		final int[] firstChild;
		final int[] lastChild;
		final int[] nextSibling;
		final int[] prevSibling;
		final int[] descendantCount;
		final int rootFirstChild;
		final int rootLastChild;
		final int rootDescendantCount;

		OutlineTree(int[] parent, int[] firstChild, int[] lastChild, int[] nextSibling, int[] prevSibling,
				int[] descendantCount, int rootFirstChild, int rootLastChild, int rootDescendantCount) {
			this.parent = parent;
			this.firstChild = firstChild;
			this.lastChild = lastChild;
			this.nextSibling = nextSibling;
			this.prevSibling = prevSibling;
			this.descendantCount = descendantCount;
			this.rootFirstChild = rootFirstChild;
			this.rootLastChild = rootLastChild;
			this.rootDescendantCount = rootDescendantCount;
		}
	}

	/** A registered glyph: flattened contours, advance and bounds in 1000-unit glyph space. */
	private static final class GlyphEntry {
		final List<int[]> contours;
		double advance;
		final double bx0;
		final double by0;
		final double bx1;
		final double by1;
		final String unicodeText;

		GlyphEntry(List<int[]> contours, double advance, double bx0, double by0, double bx1, double by1,
				String unicodeText) {
			this.contours = contours;
			this.advance = advance;
			this.bx0 = bx0;
			this.by0 = by0;
			this.bx1 = bx1;
			this.by1 = by1;
			this.unicodeText = unicodeText;
		}
	}

	// ---- PDF text output ---------------------------------------------------

	/** Font size in PDF points for a run; superscript and subscript are drawn at 65%. */
	static double pdfRunSizePt(TextStyle style, double scale) {
		if (style.baselineShift != TextStyle.BaselineShift.NORMAL && style.fontSize > 0) {
			// A shifted run is drawn at 65% of its size, rounded and never below 1. For example,
			// 12 pt becomes round(7.8) = 8 pt before scaling. A size of zero or less skips the
			// shrink.
			int effective = Math.max(1, Math.round(style.fontSize * 0.65F));
			return effective * scale;
		}
		return style.fontSize * scale;
	}

	/** Baseline rise in PDF points for a superscript (up) or subscript (down) run. */
	static double pdfRunRisePt(TextStyle style, double scale) {
		if (style.baselineShift == TextStyle.BaselineShift.SUPERSCRIPT) {
			// A superscript rises 35% of the unshrunk size: 12 pt rises 4.2 pt times scale. A
			// subscript drops 15%: 12 pt drops 1.8 pt times scale.
			return style.fontSize * 0.35 * scale;
		}
		if (style.baselineShift == TextStyle.BaselineShift.SUBSCRIPT) {
			return -style.fontSize * 0.15 * scale;
		}
		return 0.0;
	}

	/** Width of WinAnsi text in a standard PDF font; unknown glyphs count as a space. */
	private static double pdfStandardStringWidth(String text, String pdfBaseFont, double fontSizePt) {
		int[] widths = PDF_STANDARD_WIDTHS.get(pdfBaseFont);
		if (widths == null) {
			// An unknown base font measures as zero width.
			return 0.0;
		}
		int total = 0;
		int len = text.length();
		for (int k = 0; k < len; k++) {
			int cp = text.codePointAt(k);
			if (Character.isSupplementaryCodePoint(cp)) {
				// A surrogate pair counts once, because the extra step skips its low surrogate.
				k++;
			}
			int b = winAnsiByte(cp);
			int w = b >= 0 && b < widths.length ? widths[b] : 0;
			// A missing, zero or out-of-range width is charged as a space (code 32). Totals are in
			// 1/1000 em, so 500 units at 12 pt gives 6.0 pt.
			total += w > 0 ? w : widths[32];
		}
		return total * fontSizePt / 1000.0;
	}

	/**
	 * Width of text as it will be written to the PDF: WinAnsi stretches use the standard font
	 * metrics, everything else the AWT font's layout advance.
	 */
	private double pdfTextWidth(String text, Font awtFont, String pdfBaseFont, double fontSizePt) {
		if (text == null || text.isEmpty()) {
			return 0.0;
		}
		double width = 0.0;
		int len = text.length();
		int m;
		for (int k = 0; k < len; k = m) {
			int cp0 = text.codePointAt(k);
			boolean winAnsi = winAnsiByte(cp0) != -1;
			// extend the stretch while the WinAnsi-encodability stays the same
			int cp;
			for (m = k + Character.charCount(cp0); m < len; m += Character.charCount(cp)) {
				cp = text.codePointAt(m);
				// Read as (encodable) != winAnsi. The stretch ends at the first code point whose
				// encodability differs from the first one.
				if (winAnsiByte(cp) != -1 != winAnsi) {
					break;
				}
			}
			String sub = text.substring(k, m);
			if (winAnsi) {
				width += pdfStandardStringWidth(sub, pdfBaseFont, fontSizePt);
			} else {
				// Non-WinAnsi stretches are measured at the PDF size, so the advance is already in
				// points.
				Font sizedFont = awtFont.deriveFont((float) fontSizePt);
				width += new TextLayout(sub, sizedFont, DEFAULT_FRC).getAdvance();
			}
		}
		return width;
	}

	/**
	 * Append the content-stream operators for one text run at (pdfX, pdfY). WinAnsi stretches
	 * go out as standard-font text; the rest as embedded glyphs. Returns the x after the run.
	 */
	private double appendPdfText(StringBuilder sb, String text, Color color, Font awtFont, String fontAlias,
			String pdfBaseFont, double pdfX, double pdfY, double fontSizePt, double scale, GlyphRegistry registry) {
		if (text == null || text.isEmpty()) {
			return pdfX;
		}
		// These are the same settings as DEFAULT_FRC: identity transform, antialiased, fractional
		// metrics.
		FontRenderContext frc = new FontRenderContext(null, true, true);
		double x = pdfX;
		int len = text.length();
		int m;
		for (int k = 0; k < len; k = m) {
			int cp0 = text.codePointAt(k);
			boolean winAnsi = winAnsiByte(cp0) != -1;
			int cp;
			for (m = k + Character.charCount(cp0); m < len; m += Character.charCount(cp)) {
				cp = text.codePointAt(m);
				if (winAnsiByte(cp) != -1 != winAnsi) {
					break;
				}
			}
			String sub = text.substring(k, m);
			if (!winAnsi) {
				// run[2] == 1: the primary font can display the run, otherwise use the fallback family
				for (int[] run : fontRuns(sub, awtFont)) {
					Font glyphFont = run[2] == 1 ? awtFont
							: new Font(fallbackFamily(), awtFont.getStyle(), awtFont.getSize());
					x = appendPdfUnicodeGlyphs(sb, sub.substring(run[0], run[1]), glyphFont, color, x, pdfY,
							fontSizePt, scale, frc, registry);
				}
			} else {
				// Fill colour is written as 0..1 components, and again before every stretch.
				sb.append(fmt(color.getRed() / 255.0)).append(' ').append(fmt(color.getGreen() / 255.0)).append(' ')
						.append(fmt(color.getBlue() / 255.0)).append(" rg\n");
				sb.append("BT\n/").append(fontAlias).append(' ').append(fmt(fontSizePt)).append(" Tf\n");
				sb.append(fmt(x)).append(' ').append(fmt(pdfY)).append(" Td\n");
				// A hex string needs no escaping of parentheses or backslashes in the bytes.
				sb.append('<').append(pdfHexDigits(winAnsiBytes(sub))).append("> Tj\nET\n");
				// Advancing by the standard-font metrics keeps the next stretch where a viewer
				// ends this one.
				x += pdfStandardStringWidth(sub, pdfBaseFont, fontSizePt);
			}
		}
		return x;
	}

	/**
	 * Group consecutive glyphs that map to the same character index into clusters and work out
	 * the source text of each cluster (clusters ordered by character index, so this also holds
	 * for right-to-left runs).
	 */
	private static ShapingClusters computeShapingClusters(GlyphVector gv, char[] chars) {
		int numGlyphs = gv.getNumGlyphs();
		int[] glyphCluster = new int[numGlyphs];
		List<Integer> clusterRepChar = new ArrayList<>();
		int prevCi = Integer.MIN_VALUE;
		for (int i = 0; i < numGlyphs; i++) {
			int c = gv.getGlyphCharIndex(i);
			// Only adjacent glyphs with the same char index share a cluster. An index that
			// reappears later starts a new one.
			if (i == 0 || c != prevCi) {
				clusterRepChar.add(c);
			}
			glyphCluster[i] = clusterRepChar.size() - 1;
			prevCi = c;
		}
		int numClusters = clusterRepChar.size();
		Integer[] order = new Integer[numClusters];
		for (int k = 0; k < numClusters; k++) {
			order[k] = k;
		}
		// Each cluster's text runs from its char index to the next higher cluster's index. With
		// indices 0, 2, 3 over 5 chars, the texts are [0,2), [2,3) and [3,5).
		Arrays.sort(order, (first, second) -> Integer.compare(clusterRepChar.get(first), clusterRepChar.get(second)));
		String[] clusterText = new String[numClusters];
		for (int p = 0; p < numClusters; p++) {
			int k = order[p];
			int c0 = clusterRepChar.get(k);
			if (c0 >= 0 && c0 < chars.length) {
				int c1 = p + 1 < numClusters ? clusterRepChar.get(order[p + 1]) : chars.length;
				// Equal indices would give an empty span, so the cluster takes one char instead.
				if (c1 <= c0) {
					c1 = Math.min(chars.length, c0 + 1);
				}
				clusterText[k] = new String(chars, c0, c1 - c0);
			} else {
				clusterText[k] = "";
			}
		}
		return new ShapingClusters(glyphCluster, clusterText);
	}

	/**
	 * Two-pass glyph output: while the registry is still open, register every cluster's outline
	 * and advance; once it is finalized, emit TJ runs that position each glyph by its shaped x.
	 * Returns the x after the text.
	 */
	private double appendPdfUnicodeGlyphs(StringBuilder sb, String text, Font font, Color color, double pdfX,
			double pdfY, double fontSizePt, double scale, FontRenderContext frc, GlyphRegistry registry) {
		if (text.isEmpty()) {
			return pdfX;
		}
		char[] chars = text.toCharArray();
		GlyphVector gv = font.layoutGlyphVector(frc, chars, 0, chars.length, 0);
		int numGlyphs = gv.getNumGlyphs();
		String fontKey = GlyphRegistry.fontKeyFor(font);
		// The first pass only registers and measures, and writes nothing to sb. The emitting pass
		// must see the same text and font, so the shape keys and cluster texts match what was
		// registered.
		if (!registry.finalized) {
			float fontPtSize = font.getSize2D();
			// scale from font points to 1000-unit glyph space
			double toRef = fontPtSize <= 0.0F ? 1.0 : 1000.0 / fontPtSize;
			ShapingClusters sc = computeShapingClusters(gv, chars);
			int j;
			for (int i = 0; i < numGlyphs; i = j) {
				j = extendClusterForTrailingMarks(gv, sc, i, numGlyphs);
				String shapeKey = clusterShapeKey(gv, i, j);
				String unicodeText = extendedClusterText(gv, sc, i, j);
				boolean alreadyRegistered = registry.hasGlyph(fontKey, shapeKey, unicodeText);
				if (alreadyRegistered) {
					// The advance spans from glyph i to glyph j, so absorbed marks are included.
					double advanceRef = (gv.getGlyphPosition(j).getX() - gv.getGlyphPosition(i).getX()) * toRef;
					registry.noteOccurrenceAdvance(fontKey, shapeKey, unicodeText, advanceRef);
				} else {
					Point2D pos0 = gv.getGlyphPosition(i);
					List<int[]> mergedContours = new ArrayList<>();
					double bx0 = Double.MAX_VALUE;
					double by0 = Double.MAX_VALUE;
					double bx1 = -Double.MAX_VALUE;
					double by1 = -Double.MAX_VALUE;
					boolean anyBounds = false;
					for (int g = i; g < j; g++) {
						// Outlines are moved so the cluster's pen position is the glyph origin.
						Shape localOutline = AffineTransform.getTranslateInstance(-pos0.getX(), -pos0.getY())
								.createTransformedShape(gv.getGlyphOutline(g));
						mergedContours.addAll(flattenGlyphContours(localOutline, toRef));
						Rectangle2D b = localOutline.getBounds2D();
						if (!b.isEmpty()) {
							// PDF glyph space has y pointing up
							bx0 = Math.min(bx0, b.getMinX() * toRef);
							bx1 = Math.max(bx1, b.getMaxX() * toRef);
							// Negating y swaps the roles of min and max.
							by0 = Math.min(by0, -b.getMaxY() * toRef);
							by1 = Math.max(by1, -b.getMinY() * toRef);
							anyBounds = true;
						}
					}
					// A cluster with no ink, such as a space, gets zero bounds instead of the
					// ±MAX_VALUE seeds.
					if (!anyBounds) {
						by1 = 0.0;
						bx1 = 0.0;
						by0 = 0.0;
						bx0 = 0.0;
					}
					double advanceRef = (gv.getGlyphPosition(j).getX() - pos0.getX()) * toRef;
					registry.registerGlyph(fontKey, shapeKey, mergedContours, advanceRef, bx0, by0, bx1, by1,
							unicodeText);
				}
			}
			// Position numGlyphs is the pen position after the last glyph, so this is the whole
			// shaped advance.
			return pdfX + gv.getGlyphPosition(numGlyphs).getX() * scale;
		}
		ShapingClusters sc = computeShapingClusters(gv, chars);
		sb.append(fmt(color.getRed() / 255.0)).append(' ').append(fmt(color.getGreen() / 255.0)).append(' ')
				.append(fmt(color.getBlue() / 255.0)).append(" rg\n");
		sb.append("BT\n");
		boolean runOpen = false;
		String runAlias = null;
		double runGy = 0.0;
		double prevGx = 0.0;
		double prevDeclaredWidthPt = 0.0;
		int j;
		for (int i = 0; i < numGlyphs; i = j) {
			j = extendClusterForTrailingMarks(gv, sc, i, numGlyphs);
			String shapeKey = clusterShapeKey(gv, i, j);
			String unicodeText = extendedClusterText(gv, sc, i, j);
			// loc[0] = bank index, loc[1] = code within the bank (0 = not registered)
			int[] loc = registry.lookupCode(fontKey, shapeKey, unicodeText);
			int code = loc[1];
			String alias = code != 0 ? registry.aliasByBankKey.get(fontKey + "#" + loc[0]) : null;
			// An unregistered cluster closes the current TJ run and is not drawn. The returned x
			// still covers its advance.
			if (code != 0 && alias != null) {
				Point2D pos = gv.getGlyphPosition(i);
				double gx = pdfX + pos.getX() * scale;
				// AWT y grows downward and PDF y grows upward.
				double gy = pdfY - pos.getY() * scale;
				GlyphEntry entry = registry.banksByFontKey.get(fontKey).get(loc[0]).glyphs.get(code - 1);
				double declaredWidthPt = entry.advance / 1000.0 * fontSizePt;
				// A new run is needed when the bank alias changes or the baseline moves by 0.01 pt
				// or more.
				boolean sameRun = runOpen && alias.equals(runAlias) && Math.abs(gy - runGy) < 0.01;
				if (!sameRun) {
					if (runOpen) {
						sb.append("] TJ\n");
					}
					sb.append('/').append(alias).append(' ').append(fmt(fontSizePt)).append(" Tf\n");
					// Tm sets the text position absolutely, so runs do not depend on earlier Td/Tm
					// values.
					sb.append("1 0 0 1 ").append(fmt(gx)).append(' ').append(fmt(gy)).append(" Tm\n");
					sb.append('[');
					runOpen = true;
					runAlias = alias;
					runGy = gy;
				} else {
					// TJ adjustment (thousandths of an em) from the declared width to the shaped position
					double desiredDeltaPt = gx - prevGx;
					// TJ numbers are subtracted from the advance. With a declared width of 6 pt, a
					// shaped delta of 5.5 pt and size 12, the value is 0.5 × 1000 / 12 ≈ 41.67,
					// which pulls the glyph 0.5 pt left.
					double adjThousandths = (prevDeclaredWidthPt - desiredDeltaPt) * 1000.0 / fontSizePt;
					sb.append(' ').append(fmt(adjThousandths)).append(' ');
				}
				// The code is written as one 16-bit value, so it must fit in a char.
				sb.append('<').append(pdfHex16Digits(String.valueOf((char) code))).append('>');
				prevGx = gx;
				prevDeclaredWidthPt = declaredWidthPt;
			} else if (runOpen) {
				sb.append("] TJ\n");
				runOpen = false;
			}
		}
		if (runOpen) {
			sb.append("] TJ\n");
		}
		sb.append("ET\n");
		return pdfX + gv.getGlyphPosition(numGlyphs).getX() * scale;
	}

	/** Key for the glyph codes of glyphs [i, j), comma separated. */
	private static String clusterShapeKey(GlyphVector gv, int i, int j) {
		StringBuilder sb = new StringBuilder();
		for (int g = i; g < j; g++) {
			if (g > i) {
				sb.append(',');
			}
			sb.append(gv.getGlyphCode(g));
		}
		return sb.toString();
	}

	private static boolean isCombiningMark(char c) {
		int type = Character.getType(c);
		return type == Character.NON_SPACING_MARK || type == Character.COMBINING_SPACING_MARK
				|| type == Character.ENCLOSING_MARK;
	}

	/**
	 * End (exclusive) of the cluster starting at glyph i, extended over following clusters that
	 * are a single combining mark so a base and its marks are kept together.
	 */
	private static int extendClusterForTrailingMarks(GlyphVector gv, ShapingClusters sc, int i, int numGlyphs) {
		int cl = sc.glyphCluster[i];
		int j;
		// This advances j to the end of glyph i's own cluster.
		for (j = i; j < numGlyphs && sc.glyphCluster[j] == cl; j++) {}
		int j2;
		for (; j < numGlyphs; j = j2) {
			int nextCl = sc.glyphCluster[j];
			String t = sc.clusterText[nextCl];
			// Only a cluster whose text is exactly one combining mark is absorbed.
			if (t.length() != 1 || !isCombiningMark(t.charAt(0))) {
				break;
			}
			for (j2 = j; j2 < numGlyphs && sc.glyphCluster[j2] == nextCl; j2++) {}
		}
		return j;
	}

	/** Source text of the clusters covered by glyphs [i, j). */
	private static String extendedClusterText(GlyphVector gv, ShapingClusters sc, int i, int j) {
		StringBuilder sb = new StringBuilder();
		int lastCl = -1;
		for (int g = i; g < j; g++) {
			int cl = sc.glyphCluster[g];
			if (cl != lastCl) {
				sb.append(sc.clusterText[cl]);
				lastCl = cl;
			}
		}
		return sb.toString();
	}

	/** Hex digits of a byte string (one byte per char). */
	private String pdfHexDigits(String bytes) {
		StringBuilder sb = new StringBuilder(bytes.length() * 2);
		for (int i = 0; i < bytes.length(); i++) {
			// The & 0xff masking writes only the low byte of each char.
			sb.append(String.format(Locale.ROOT, "%02X", bytes.charAt(i) & 0xff));
		}
		return sb.toString();
	}

	/** Four hex digits per char, for two-byte glyph codes. */
	private String pdfHex16Digits(String codes) {
		StringBuilder sb = new StringBuilder(codes.length() * 4);
		for (int i = 0; i < codes.length(); i++) {
			sb.append(String.format(Locale.ROOT, "%04X", (int) codes.charAt(i)));
		}
		return sb.toString();
	}

	/** Hex digits of the UTF-16BE encoding of s, with a byte order mark. */
	private String pdfUtf16Literal(String s) {
		StringBuilder raw = new StringBuilder(2 + s.length() * 2);
		// FE FF is the UTF-16BE byte order mark. Surrogates go out as two separate code units.
		raw.append('\u00fe').append('\u00ff');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			raw.append((char) (c >> 8 & 0xff));
			raw.append((char) (c & 0xff));
		}
		return pdfHexDigits(raw.toString());
	}

	/** WinAnsi bytes of s, one per char; unencodable chars become '?'. */
	private String winAnsiBytes(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			int b = winAnsiByte(s.charAt(i));
			sb.append((char) (b == -1 ? '?' : b));
		}
		return sb.toString();
	}

	/** Nest the flat TOC entries by level: each entry's parent is the closest earlier entry of lower level. */
	private OutlineTree buildOutlineTree(List<TocEntry> entries) {
		int n = entries.size();
		int[] parent = new int[n];
		// The stack never holds more than n entries.
		int[] stackIndex = new int[n];
		int[] stackLevel = new int[n];
		int stackSize = 0;
		for (int i = 0; i < n; i++) {
			int level = entries.get(i).level;
			// Pop every entry at the same or a deeper level. With levels 1,2,2,1,3 the parents are
			// -1,0,0,-1,3, so a skipped level still nests.
			for (; stackSize > 0 && stackLevel[stackSize - 1] >= level; stackSize--) {}
			parent[i] = stackSize > 0 ? stackIndex[stackSize - 1] : -1;
			stackIndex[stackSize] = i;
			stackLevel[stackSize] = level;
			stackSize++;
		}
		int[] firstChild = new int[n];
		int[] lastChild = new int[n];
		int[] nextSibling = new int[n];
		int[] prevSibling = new int[n];
		Arrays.fill(firstChild, -1);
		Arrays.fill(lastChild, -1);
		Arrays.fill(nextSibling, -1);
		Arrays.fill(prevSibling, -1);
		int[] lastChildSeen = new int[n];
		Arrays.fill(lastChildSeen, -1);
		int rootFirstChild = -1;
		int rootLastChild = -1;
		int lastRootChildSeen = -1;
		for (int i = 0; i < n; i++) {
			int p = parent[i];
			if (p == -1) {
				if (lastRootChildSeen == -1) {
					rootFirstChild = i;
				} else {
					nextSibling[lastRootChildSeen] = i;
					prevSibling[i] = lastRootChildSeen;
				}
				rootLastChild = i;
				lastRootChildSeen = i;
			} else {
				if (lastChildSeen[p] == -1) {
					firstChild[p] = i;
				} else {
					nextSibling[lastChildSeen[p]] = i;
					prevSibling[i] = lastChildSeen[p];
				}
				lastChild[p] = i;
				lastChildSeen[p] = i;
			}
		}
		// children always follow their parent, so a backward pass sums the subtrees
		int[] descendantCount = new int[n];
		int rootDescendantCount = 0;
		for (int i = n - 1; i >= 0; i--) {
			int p = parent[i];
			int total = 1 + descendantCount[i];
			if (p == -1) {
				// Every entry ends up counted here, so this equals n.
				rootDescendantCount += total;
			} else {
				descendantCount[p] += total;
			}
		}
		return new OutlineTree(parent, firstChild, lastChild, nextSibling, prevSibling, descendantCount, rootFirstChild,
				rootLastChild, rootDescendantCount);
	}

	// ---- PDF object output -------------------------------------------------

	private String fmt(double v) {
		// Locale.ROOT keeps '.' as the decimal separator whatever the default locale is.
		return String.format(Locale.ROOT, "%.2f", v);
	}

	private void writeObj(ByteArrayOutputStream out, int num, String body) throws IOException {
		// ISO-8859-1 writes chars 0..255 as one byte each.
		out.write((num + " 0 obj\n" + body + "\nendobj\n").getBytes(StandardCharsets.ISO_8859_1));
	}

	private void writeStreamObj(ByteArrayOutputStream out, int num, byte[] content) throws IOException {
		// /Length counts only the content bytes. The newline before endstream is not included.
		out.write((num + " 0 obj\n<< /Length " + content.length + " >>\nstream\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(content);
		out.write("\nendstream\nendobj\n".getBytes(StandardCharsets.ISO_8859_1));
	}

	private void writeStreamObj(ByteArrayOutputStream out, int num, String extraDictEntries, byte[] content)
			throws IOException {
		out.write((num + " 0 obj\n<< " + extraDictEntries + " /Length " + content.length + " >>\nstream\n")
				.getBytes(StandardCharsets.ISO_8859_1));
		out.write(content);
		out.write("\nendstream\nendobj\n".getBytes(StandardCharsets.ISO_8859_1));
	}

	/** JPEG bytes of every distinct image paragraph, keyed by image identity; images that fail to encode are skipped. */
	private Map<Image, byte[]> collectPdfImages() {
		// Identity keys mean a shared Image object is encoded once. Equal but distinct images are
		// encoded separately.
		Map<Image, byte[]> images = new IdentityHashMap<>();
		for (int p = 0; p < document.getParagraphCount(); p++) {
			Paragraph para = document.getParagraph(p);
			if (para.isImage() && !images.containsKey(para.image)) {
				byte[] jpeg = encodeImageAsJpeg(para.image);
				// A failed image is not stored, so it is tried again at each paragraph that uses
				// it.
				if (jpeg != null) {
					images.put(para.image, jpeg);
				}
			}
		}
		return images;
	}
}
