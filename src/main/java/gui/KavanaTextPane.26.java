package gui;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.print.Printable;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import javax.swing.JPanel;
import javax.swing.Scrollable;

/*
 * Builds the binary font tables for a generated TrueType subset and chooses
 * PDF base font names for styled text.
 */
public class KavanaTextPane extends JPanel implements KeyListener, InputMethodListener, MouseListener, MouseMotionListener,
		MouseWheelListener, Printable, Scrollable {

	RichDocument document = new RichDocument();

	// -----------------------------------------------------------------------

	/**
	 * Per-character styled text: pairs a char with its TextStyle.
	 */
	static final class StyledChar {
		char ch;
		TextStyle style;
		// Optional cross-reference target and comment anchors.
		Long crossRefTargetId = null;
		Long commentId = null;
		StyledChar(char c, TextStyle s) { this.ch = c; this.style = s; }
	}

	// -----------------------------------------------------------------------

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

	private static final class GlyphBank {
		final List<GlyphEntry> glyphs = new ArrayList<>();
		final Map<String, Integer> codeByGlyphId = new LinkedHashMap<>();

		boolean isFull() {
			// Together with glyph 0 this caps the font at 65535 glyphs, the most numGlyphs can
			// hold in 16 bits.
			return glyphs.size() >= 65534;
		}
	}

	private static byte[] buildHheaTable(int unitsPerEm, int advanceWidthMax, int minLsb, int minRsb, int xMaxExtent, int numGlyphs) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeInt(0x00010000);
		// Ascender and descender are 0.9 and -0.2 em, 900 and -200 at 1000 units; OS/2 repeats
		// these typo metrics.
		d.writeShort((int) Math.round(unitsPerEm * 0.9));
		d.writeShort((int) Math.round(-unitsPerEm * 0.2));
		d.writeShort(0);
		d.writeShort(advanceWidthMax);
		d.writeShort(minLsb);
		d.writeShort(minRsb);
		d.writeShort(xMaxExtent);
		// caretSlopeRise 1 with run 0 gives an upright caret.
		d.writeShort(1);
		d.writeShort(0);
		d.writeShort(0);
		d.writeShort(0);
		d.writeShort(0);
		d.writeShort(0);
		d.writeShort(0);
		d.writeShort(0);
		// numberOfHMetrics equals numGlyphs because hmtx writes a full advance/lsb pair for every
		// glyph.
		d.writeShort(numGlyphs);
		return b.toByteArray();
	}

	private static byte[] buildMaxpTable(int numGlyphs, int maxPoints, int maxContours) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeInt(0x00010000);
		d.writeShort(numGlyphs);
		d.writeShort(maxPoints);
		d.writeShort(maxContours);
		d.writeShort(0);
		d.writeShort(0);
		d.writeShort(2);
		d.writeShort(0);
		d.writeShort(0);
		d.writeShort(0);
		d.writeShort(0);
		d.writeShort(0);
		d.writeShort(0);
		d.writeShort(0);
		d.writeShort(0);
		return b.toByteArray();
	}

	private static byte[] buildPostTable() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		// Version 3.0 carries no glyph names.
		d.writeInt(0x00030000);
		d.writeInt(0);
		d.writeShort(-100);
		d.writeShort(50);
		d.writeInt(0);
		d.writeInt(0);
		d.writeInt(0);
		d.writeInt(0);
		d.writeInt(0);
		return b.toByteArray();
	}

	private static byte[] buildOS2Table(int unitsPerEm, int advanceWidthMax, int yMax, int yMin) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeShort(0);
		// Falls back to 0.6 em, 600 units at 1000, when no glyph has a positive advance.
		d.writeShort(advanceWidthMax > 0 ? advanceWidthMax : (int) Math.round(unitsPerEm * 0.6));
		d.writeShort(400);
		d.writeShort(5);
		d.writeShort(0);
		for (int i = 0; i < 8; i++)
			d.writeShort(0);
		d.writeShort(0);
		d.writeShort(0);
		d.writeShort(0);
		for (int i = 0; i < 10; i++)
			d.writeByte(0);
		d.writeInt(0);
		d.writeInt(0);
		d.writeInt(0);
		d.writeInt(0);
		d.writeBytes("NONE");
		d.writeShort(0x0040);
		d.writeShort(0x0020);
		d.writeShort(0xFFFF);
		d.writeShort((int) Math.round(unitsPerEm * 0.9));
		d.writeShort((int) Math.round(-unitsPerEm * 0.2));
		d.writeShort(0);
		// winDescent is stored as a positive distance below the baseline, so both values are
		// clamped at zero.
		d.writeShort(Math.max(0, yMax));
		d.writeShort(Math.max(0, -yMin));
		return b.toByteArray();
	}

	private static byte[] buildNameTable(String subsetTag) throws IOException {
		// Only ASCII letters and digits are kept, since the name also serves as the PostScript
		// name (ID 6).
		String psName = (subsetTag + "A4CanvasSubset").replaceAll("[^A-Za-z0-9]", "");
		if (psName.isEmpty())
			psName = "A4CanvasSubset";
		int[] nameIds = new int[] { 1, 2, 3, 4, 6 };
		String[] values = new String[] { psName, "Regular", psName, psName, psName };
		ByteArrayOutputStream stringsOut = new ByteArrayOutputStream();
		int[] strOffsets = new int[nameIds.length];
		int[] strLens = new int[nameIds.length];
		for (int i = 0; i < nameIds.length; i++) {
			// Platform 3, encoding 1 records must hold UTF-16BE strings.
			byte[] utf16be = values[i].getBytes(StandardCharsets.UTF_16BE);
			strOffsets[i] = stringsOut.size();
			strLens[i] = utf16be.length;
			stringsOut.write(utf16be);
		}
		byte[] stringData = stringsOut.toByteArray();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeShort(0);
		d.writeShort(nameIds.length);
		// String storage starts after the 6-byte header and 12-byte records, at 66 for five names.
		d.writeShort(6 + 12 * nameIds.length);
		for (int i = 0; i < nameIds.length; i++) {
			d.writeShort(3);
			d.writeShort(1);
			d.writeShort(0x0409);
			d.writeShort(nameIds[i]);
			d.writeShort(strLens[i]);
			d.writeShort(strOffsets[i]);
		}
		d.write(stringData);
		return b.toByteArray();
	}

	private static byte[] buildCmapTable(GlyphBank bank) throws IOException {
		TreeMap<Integer, Integer> cpToGid = new TreeMap<>();
		for (int gi = 0; gi < bank.glyphs.size(); gi++) {
			String u = bank.glyphs.get(gi).unicodeText;
			// Only glyphs whose text is exactly one code point are mapped; ligatures and empty
			// text stay reachable by glyph ID alone.
			if (u == null || u.isEmpty() || u.codePointCount(0, u.length()) != 1)
				continue;
			int cp = u.codePointAt(0);
			// Format 4 covers only the BMP, so supplementary code points get no cmap entry.
			if (cp >= 0 && cp <= 0xFFFF)
				cpToGid.putIfAbsent(cp, gi + 1);
		}
		List<int[]> segs = new ArrayList<>();
		for (var e : cpToGid.entrySet()) {
			int cp = e.getKey();
			int gid = e.getValue();
			// The idDelta makes cp + delta equal gid modulo 65536; cp 65 with gid 3 gives delta
			// 65474, and 65 + 65474 = 65539, which wraps to 3.
			segs.add(new int[] { cp, cp, (gid - cp) & 0xFFFF });
		}
		// Format 4 requires a final segment ending at 0xFFFF; delta 1 wraps 0xFFFF to glyph 0.
		segs.add(new int[] { 0xFFFF, 0xFFFF, 1 });
		int segCount = segs.size();
		int searchRange = 1;
		int entrySelector = 0;
		while (searchRange * 2 <= segCount) {
			searchRange *= 2;
			entrySelector++;
		}
		// searchRange is twice the largest power of two not above segCount; 5 segments give
		// searchRange 8, entrySelector 2 and rangeShift 2.
		searchRange *= 2;
		int rangeShift = segCount * 2 - searchRange;
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream bd = new DataOutputStream(body);
		bd.writeShort(segCount * 2);
		bd.writeShort(searchRange);
		bd.writeShort(entrySelector);
		bd.writeShort(rangeShift);
		for (int[] s : segs)
			bd.writeShort(s[1]);
		bd.writeShort(0);
		for (int[] s : segs)
			bd.writeShort(s[0]);
		for (int[] s : segs)
			bd.writeShort(s[2]);
		// All idRangeOffsets are zero, so lookups use idDelta alone and no glyphIdArray follows.
		for (int i = 0; i < segCount; i++)
			bd.writeShort(0);
		byte[] bodyBytes = body.toByteArray();
		ByteArrayOutputStream sub = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(sub);
		d.writeShort(4);
		d.writeShort(6 + bodyBytes.length);
		d.writeShort(0);
		d.write(bodyBytes);
		byte[] subtableBytes = sub.toByteArray();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream cd = new DataOutputStream(b);
		cd.writeShort(0);
		cd.writeShort(1);
		cd.writeShort(3);
		cd.writeShort(1);
		cd.writeInt(12);
		cd.write(subtableBytes);
		return b.toByteArray();
	}

	/**
	 * Sums big-endian 32-bit words modulo 2^32, treating bytes past the end as zero.
	 */
	private static long tableChecksum(byte[] paddedData) {
		long sum = 0;
		for (int i = 0; i < paddedData.length; i += 4) {
			long word = ((long) (paddedData[i] & 0xFF) << 24)
					| ((long) (i + 1 < paddedData.length ? paddedData[i + 1] & 0xFF : 0) << 16)
					| ((long) (i + 2 < paddedData.length ? paddedData[i + 2] & 0xFF : 0) << 8)
					| (i + 3 < paddedData.length ? paddedData[i + 3] & 0xFF : 0);
			sum = (sum + word) & 0xFFFFFFFFL;
		}
		return sum;
	}

	private static byte[] assembleSfnt(Map<String, byte[]> tables) throws IOException {
		int numTables = tables.size();
		int searchRange = 1;
		int entrySelector = 0;
		while (searchRange * 2 <= numTables) {
			searchRange *= 2;
			entrySelector++;
		}
		// searchRange is 16 times the largest power of two not above numTables; 10 tables give
		// 128, entrySelector 3 and rangeShift 32.
		searchRange *= 16;
		int rangeShift = numTables * 16 - searchRange;
		int headerSize = 12 + 16 * numTables;
		int offset = headerSize;
		Map<String, Integer> tableOffsets = new LinkedHashMap<>();
		Map<String, Integer> tablePaddedLen = new LinkedHashMap<>();
		for (var e : tables.entrySet()) {
			tableOffsets.put(e.getKey(), offset);
			// Each table starts on a 4-byte boundary; a 13-byte table occupies 16.
			int padded = (e.getValue().length + 3) & ~3;
			tablePaddedLen.put(e.getKey(), padded);
			offset += padded;
		}
		ByteArrayOutputStream fontOut = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(fontOut);
		dos.writeInt(0x00010000);
		dos.writeShort(numTables);
		dos.writeShort(searchRange);
		dos.writeShort(entrySelector);
		dos.writeShort(rangeShift);
		int headTableOffsetInFile = -1;
		for (var e : tables.entrySet()) {
			String tag = e.getKey();
			byte[] padded4 = Arrays.copyOf(e.getValue(), tablePaddedLen.get(tag));
			for (int ci = 0; ci < 4; ci++)
				dos.writeByte(ci < tag.length() ? tag.charAt(ci) : ' ');
			dos.writeInt((int) tableChecksum(padded4));
			dos.writeInt(tableOffsets.get(tag));
			dos.writeInt(e.getValue().length);
			if (tag.equals("head"))
				headTableOffsetInFile = tableOffsets.get(tag);
		}
		for (var e : tables.entrySet()) {
			byte[] data = e.getValue();
			dos.write(data);
			int pad = tablePaddedLen.get(e.getKey()) - data.length;
			for (int p = 0; p < pad; p++)
				dos.writeByte(0);
		}
		byte[] font = fontOut.toByteArray();
		// This sum covers the directory and all padded tables, and it is taken before the
		// adjustment is written.
		long sum = 0;
		for (int i = 0; i < font.length; i += 4) {
			long word = ((long) (font[i] & 0xFF) << 24)
					| ((long) (i + 1 < font.length ? font[i + 1] & 0xFF : 0) << 16)
					| ((long) (i + 2 < font.length ? font[i + 2] & 0xFF : 0) << 8)
					| (i + 3 < font.length ? (font[i + 3] & 0xFF) : 0);
			sum = (sum + word) & 0xFFFFFFFFL;
		}
		// head.checkSumAdjustment makes the whole-font checksum equal 0xB1B0AFBA
		long checksumAdjustment = (0xB1B0AFBAL - sum) & 0xFFFFFFFFL;
		// checkSumAdjustment sits 8 bytes into head, so the tables map must contain "head" for
		// this patch to land inside that table.
		int adj = headTableOffsetInFile + 8;
		font[adj] = (byte) ((checksumAdjustment >>> 24) & 0xFF);
		font[adj + 1] = (byte) ((checksumAdjustment >>> 16) & 0xFF);
		font[adj + 2] = (byte) ((checksumAdjustment >>> 8) & 0xFF);
		font[adj + 3] = (byte) (checksumAdjustment & 0xFF);
		return font;
	}

	private byte[] buildTrueTypeFont(GlyphBank bank, String subsetTag) throws IOException {
		// One extra slot for the outline-less .notdef glyph at ID 0.
		int numGlyphs = bank.glyphs.size() + 1;
		int unitsPerEm = 1000;
		byte[][] glyfPerGlyph = new byte[numGlyphs][];
		glyfPerGlyph[0] = new byte[0];
		int maxPoints = 0;
		int maxContours = 0;
		int globalXMin = 0, globalYMin = 0, globalXMax = 0, globalYMax = 0;
		boolean anyGlyphBbox = false;
		int advanceWidthMax = 0;
		int minLsb = Integer.MAX_VALUE;
		int minRsb = Integer.MAX_VALUE;
		int xMaxExtent = Integer.MIN_VALUE;
		int[] advanceWidths = new int[numGlyphs];
		int[] leftSideBearings = new int[numGlyphs];
		for (int gi = 0; gi < bank.glyphs.size(); gi++) {
			GlyphEntry ge = bank.glyphs.get(gi);
			int gid = gi + 1;
			int advance = Math.max(0, (int) Math.round(ge.advance));
			advanceWidths[gid] = advance;
			advanceWidthMax = Math.max(advanceWidthMax, advance);
			if (!ge.contours.isEmpty()) {
				int xMin = Integer.MAX_VALUE, yMin = Integer.MAX_VALUE, xMax = Integer.MIN_VALUE, yMax = Integer.MIN_VALUE;
				int pointCount = 0;
				for (int[] contour : ge.contours) {
					// Contours are flat x,y arrays, so each point takes two ints.
					pointCount += contour.length / 2;
					for (int p = 0; p < contour.length; p += 2) {
						xMin = Math.min(xMin, contour[p]);
						xMax = Math.max(xMax, contour[p]);
						yMin = Math.min(yMin, contour[p + 1]);
						yMax = Math.max(yMax, contour[p + 1]);
					}
				}
				maxPoints = Math.max(maxPoints, pointCount);
				maxContours = Math.max(maxContours, ge.contours.size());
				if (!anyGlyphBbox) {
					globalXMin = xMin;
					globalYMin = yMin;
					globalXMax = xMax;
					globalYMax = yMax;
					anyGlyphBbox = true;
				} else {
					globalXMin = Math.min(globalXMin, xMin);
					globalYMin = Math.min(globalYMin, yMin);
					globalXMax = Math.max(globalXMax, xMax);
					globalYMax = Math.max(globalYMax, yMax);
				}
				leftSideBearings[gid] = xMin;
				minLsb = Math.min(minLsb, xMin);
				// Right side bearing is advance minus xMax; an advance of 600 with xMax 550 gives
				// 50.
				minRsb = Math.min(minRsb, advance - xMax);
				xMaxExtent = Math.max(xMaxExtent, xMax);
				glyfPerGlyph[gid] = encodeSimpleGlyph(ge.contours, xMin, yMin, xMax, yMax);
			} else {
				glyfPerGlyph[gid] = new byte[0];
				leftSideBearings[gid] = 0;
			}
		}
		// These sentinels survive only when no glyph has an outline, so zeros are written instead.
		if (minLsb == Integer.MAX_VALUE)
			minLsb = 0;
		if (minRsb == Integer.MAX_VALUE)
			minRsb = 0;
		if (xMaxExtent == Integer.MIN_VALUE)
			xMaxExtent = 0;
		ByteArrayOutputStream glyfOut = new ByteArrayOutputStream();
		// loca needs numGlyphs + 1 entries; the last marks the end of glyf, and an empty glyph has
		// equal consecutive offsets.
		long[] loca = new long[numGlyphs + 1];
		for (int gid = 0; gid < numGlyphs; gid++) {
			loca[gid] = glyfOut.size();
			byte[] g = glyfPerGlyph[gid];
			glyfOut.write(g);
			int pad = (4 - (g.length % 4)) % 4;
			for (int p = 0; p < pad; p++)
				glyfOut.write(0);
		}
		loca[numGlyphs] = glyfOut.size();
		byte[] glyfBytes = glyfOut.toByteArray();
		ByteArrayOutputStream locaOut = new ByteArrayOutputStream();
		DataOutputStream locaDos = new DataOutputStream(locaOut);
		// Offsets are written as 32-bit values, the long loca format.
		for (long off : loca)
			locaDos.writeInt((int) off);
		byte[] locaBytes = locaOut.toByteArray();
		ByteArrayOutputStream hmtxOut = new ByteArrayOutputStream();
		DataOutputStream hmtxDos = new DataOutputStream(hmtxOut);
		for (int gid = 0; gid < numGlyphs; gid++) {
			hmtxDos.writeShort(advanceWidths[gid]);
			hmtxDos.writeShort(leftSideBearings[gid]);
		}
		byte[] hmtxBytes = hmtxOut.toByteArray();
		// A TreeMap keeps the directory sorted by tag as the sfnt format requires, and because
		// ordering is by char code, "OS/2" sorts ahead of every lowercase tag.
		Map<String, byte[]> tables = new TreeMap<>();
		tables.put("cmap", buildCmapTable(bank));
		tables.put("glyf", glyfBytes);
		tables.put("head", buildHeadTable(unitsPerEm, globalXMin, globalYMin, globalXMax, globalYMax));
		tables.put("hhea", buildHheaTable(unitsPerEm, advanceWidthMax, minLsb, minRsb, xMaxExtent, numGlyphs));
		tables.put("hmtx", hmtxBytes);
		tables.put("loca", locaBytes);
		tables.put("maxp", buildMaxpTable(numGlyphs, maxPoints, maxContours));
		tables.put("name", buildNameTable(subsetTag));
		tables.put("OS/2", buildOS2Table(unitsPerEm, advanceWidthMax, globalYMax, globalYMin));
		tables.put("post", buildPostTable());
		return assembleSfnt(tables);
	}

	private Set<String> footnoteRelatedPdfFontKeys() {
		Set<String> keys = new LinkedHashSet<>();
		// Without footnotes no keys are needed, so the set comes back empty.
		if (document.footnoteBodies.isEmpty())
			return keys;
		// The default style two points smaller, floored at 6: 12 gives 10 and 7 gives 6. The set
		// dedups and keeps first-seen order.
		keys.add(pdfFontKey(TextStyle.defaultStyle().withFontSize(Math.max(6, TextStyle.defaultFontSize - 2))));
		for (List<StyledChar> body : document.footnoteBodies.values())
			for (StyledChar sc : body)
				keys.add(pdfFontKey(sc.style));
		return keys;
	}

	private String pdfFontKey(TextStyle style) {
		// Locale.ROOT keeps lowercasing independent of the default locale; a null family falls
		// through to Times.
		String family = style.fontFamily == null ? "" : style.fontFamily.toLowerCase(Locale.ROOT);
		boolean mono = family.contains("mono") || family.contains("courier") || family.contains("consolas")
				|| family.contains("lucida console") || family.contains("menlo") || family.contains("monaco")
				|| family.contains("terminal") || family.contains("cascadia") || family.contains("fixed");
		boolean sans = family.contains("sans") || family.contains("arial") || family.contains("helvetica")
				|| family.contains("verdana") || family.contains("tahoma") || family.contains("calibri")
				|| family.contains("segoe") || family.contains("trebuchet") || family.contains("candara")
				|| family.contains("century gothic") || family.contains("corbel") || family.contains("roboto")
				|| family.contains("noto sans") || family.contains("open sans") || family.contains("lucida sans")
				|| family.contains("franklin gothic") || family.contains("gill sans") || family.contains("optima")
				|| family.contains("futura") || family.contains("avant garde");
		// Monospace is tested first, so "Noto Sans Mono" maps to Courier, not Helvetica.
		if (mono) {
			if (style.bold && style.italic)
				return "Courier-BoldOblique";
			if (style.bold)
				return "Courier-Bold";
			if (style.italic)
				return "Courier-Oblique";
			return "Courier";
		}
		if (sans) {
			if (style.bold && style.italic)
				return "Helvetica-BoldOblique";
			if (style.bold)
				return "Helvetica-Bold";
			if (style.italic)
				return "Helvetica-Oblique";
			return "Helvetica";
		}
		if (style.bold && style.italic)
			return "Times-BoldItalic";
		if (style.bold)
			return "Times-Bold";
		if (style.italic)
			return "Times-Italic";
		return "Times-Roman";
	}

}
