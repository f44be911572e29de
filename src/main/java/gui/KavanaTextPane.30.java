package gui;
import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.print.Printable;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntUnaryOperator;
import javax.swing.JPanel;
import javax.swing.Scrollable;

public class KavanaTextPane extends JPanel
		implements KeyListener, InputMethodListener, MouseListener, MouseMotionListener, MouseWheelListener, Printable, Scrollable {

	// ----- page metrics -----
    public static final int DPI = Toolkit.getDefaultToolkit().getScreenResolution();
	/**
	 * Millimetres to pixels through 25.4 mm per inch. For example, 210 mm at 96 DPI gives 793.7,
	 * truncated to 793.
	 */
	private int PAGE_WIDTH = (int) (pageWidthMm / 25.4 * KavanaTextPane.DPI);
	private int PAGE_HEIGHT = (int) (pageHeightMm / 25.4 * KavanaTextPane.DPI);

	//page padding top
	private int PADDING_TOP = (int) (0.9645669291338583 * KavanaTextPane.DPI);
	
	//page padding bottom
	private int PADDING_BOTTOM = (int) (1.0 * KavanaTextPane.DPI);

    /**
     * Stays 0 unless assigned elsewhere. It is subtracted from the TOC usable height.
     */
    private int HEADER_HEIGHT;
    
  //Header style default
    private TextStyle headerStyle = TextStyle.of(true, false, false, false, TextStyle.BaselineShift.NORMAL, Color.DARK_GRAY, null, "Serif", 14);
    private TextStyle footerStyle = TextStyle.of(true, false, false, false, TextStyle.BaselineShift.NORMAL, new Color(165, 165, 165), null, "Serif", 14);


	/**
	 * The text document.
	 */
	RichDocument document = new RichDocument();
	private int totalPages = 1;
	TextStyle currentTypingStyle = TextStyle.defaultStyle();

	/**
	 * One row in the table of contents: a heading label, its indent level, and the
	 * flat character offset inside the document where the heading paragraph
	 * starts. The offset is resolved to a PDF page and a link rectangle at export
	 * time.
	 */
	public static final class TocEntry {
		public final String label;
		public final int level;
		public final int offset;
		/** Whether a page break precedes this entry. */
		public final boolean pageBreakBefore;
		/** When false the page number is omitted from the TOC row. */
		public final boolean showPageNumber;

		/**
		 * Defaults are no page break before the entry and the page number shown.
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

	// ── Internal helpers ─

	/** A single character together with its formatting style. */
	static final class StyledChar {
		char ch;
		TextStyle style;
		/**
		 * Null for characters that are not a cross-reference.
		 */
		Long crossRefTargetId;

		/**
		 * Identifies the comment this character belongs to, or null for ordinary text.
		 */
		Long commentId;

		StyledChar(char ch, TextStyle style) {
			this.ch = ch;
			this.style = style;
		}

	}

	/**
	 * Outline tree built from the TOC entries: for each entry its parent, first and
	 * last child, next and previous sibling and descendant count (-1 where there is
	 * none), plus the same links for the synthetic root.
	 */
	private static final class OutlineTree {
		/** Immediate-parent index into the entries list for each entry, or -1. */
		final int[] parent;
		final int[] firstChild;
		final int[] lastChild;
		final int[] nextSibling;
		final int[] prevSibling;
		/** Full descendant count (not just direct children) — the PDF /Count value. */
		final int[] descendantCount;
		/** First/last/count for the synthetic root. */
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

	private void writeSimplePdfWithToc(File file, List<TocEntry> entries, Collection<Integer> pagesBeforeToc) throws IOException {
        // PDF user space is 1/72 inch. At 96 DPI the scale is 0.75, so a 794 px page becomes 595.5
        // pt.
        double scale = 72.0 / DPI;
        double pageW = PAGE_WIDTH * scale;
        double pageH = PAGE_HEIGHT * scale;

		// ── geometry ──────────────────────────────────────────────────────────
        int tocRowH = scaledFontSize(22);
        // One row height is held back on top of the paddings and header.
        int tocUsable = PAGE_HEIGHT - PADDING_TOP - HEADER_HEIGHT - PADDING_BOTTOM - tocRowH;
        // At least one entry per page, so a tiny page still makes progress. For example, 800 px
        // usable with 29 px rows gives 27 entries.
        int entriesPerTocPage = Math.max(1, tocUsable / tocRowH);
        java.util.List<Integer> tocPageStart = computeTocPageStarts(entries, entriesPerTocPage);
        int tocPageCount = tocPageStart.size();

		// ── page-index mapping ────────────────────────────────────────────────
        int docGuiPages = Math.max(1, totalPages);
        int totalPdfPages = tocPageCount + docGuiPages;
        boolean[] isFront = frontPageFlags(pagesBeforeToc, docGuiPages);
        int frontCount = 0;
        for (boolean b : isFront) {
            if (b) {
                frontCount++;
            }
        }
        int[] docToPdfSlot = pageSlotsWithTocInserted(isFront, tocPageCount);
        java.util.function.IntUnaryOperator docToPdf = i -> docToPdfSlot[i];

		// ── collect all font keys that can reach the PDF ──────────────────────
        LinkedHashSet<String> usedFontKeys = new LinkedHashSet<>();
        for (int p = 0; p < document.getParagraphCount(); p++) {
            for (StyledChar sc : document.getParagraph(p).chars) {
                usedFontKeys.add(pdfFontKey(sc.style));
            }
        }
        // These fonts are always registered, so header, footer, TOC and default text resolve on
        // every page even when no body character uses them.
        usedFontKeys.add("Times-Roman");
        usedFontKeys.add("Times-Bold");
        usedFontKeys.add(pdfFontKey(headerStyle)); // header/footer
        usedFontKeys.add(pdfFontKey(footerStyle));
        usedFontKeys.add(pdfFontKey(currentTypingStyle));
        usedFontKeys.add(pdfFontKey(TextStyle.defaultStyle()));
        usedFontKeys.addAll(footnoteRelatedPdfFontKeys());
        if (usedFontKeys.isEmpty()) {
            usedFontKeys.add("Helvetica");
        }

		// ── object numbering ──────────────────────────────────────────────────
        int objCat = 1;
        int objPages = 2;
        int nextObj = 3;

        Map<String, Integer> fontObjOf = new LinkedHashMap<>();
        for (String key : usedFontKeys) {
            fontObjOf.put(key, nextObj++);
        }
        // Iterates the same LinkedHashSet as fontObjOf, so F1, F2, … line up with the font objects
        // in insertion order.
        Map<String, String> fontAlias = new LinkedHashMap<>();
        {
            int ai = 1;
            for (String key : usedFontKeys) {
                fontAlias.put(key, "F" + ai++);
            }
        }

        GlyphRegistry bank = new GlyphRegistry();

		// Pre-build every TOC and document page so that all glyphs reach the
		// registry, and record the first spot of each comment.
        for (int ti = 0; ti < tocPageCount; ti++) {
            // This pass is only for glyph registration; its content string and the throwaway maps
            // are discarded.
            buildTocPageContent(ti, entries, tocPageStart, tocRowH, scale, pageH, fontAlias, bank, new LinkedHashMap<>(), new ArrayList<>());
        }
        Map<Long, Object[]> comment1stSpot = new LinkedHashMap<>();
        for (int dp = 0; dp < docGuiPages; dp++) {
            List<Object[]> pageSpots = new ArrayList<>();
            buildPdfPageContent(dp, scale, fontAlias, bank, pageSpots);
            buildPdfHeaderFooterContent(dp, scale, fontAlias, bank);
            for (Object[] spot : pageSpots) {
                // Pages are visited in ascending order, so putIfAbsent keeps each comment's first
                // page. The stored spot is {doc page, spot[1], spot[2]}.
                comment1stSpot.putIfAbsent(((Long) spot[0]), new Object[] {dp, spot[1], spot[2]});
            }
        }
        // The registry is now fully populated; allocate the embedded fonts and
        // freeze it before the page content is built again.

        int[] objNumHolder = new int[] {nextObj};
        EmbeddedFontLayout embeddedLayout = allocateEmbeddedFontObjects(bank, objNumHolder);
        nextObj = objNumHolder[0];
        bank.aliasByBankKey.putAll(embeddedLayout.alias);
        // Aliases are merged before freezing. The second build pass below must touch only glyphs
        // seen in the first pass.
        bank.finalized = true;

        Map<Image, byte[]> pdfImages = collectPdfImages();
        // Keyed by Image instance identity, not by equals.
        Map<Image, String> pdfImageAlias = new IdentityHashMap<>();
        Map<Image, Integer> pdfImageObj = allocatePdfImageObjects(pdfImages, pdfImageAlias, objNumHolder);
        nextObj = objNumHolder[0];

		// ── page/content objects ──────────────────────────────────────────────
        int[] pageObjArr = new int[totalPdfPages];
        int[] contentObjArr = new int[totalPdfPages];
        // Page and content objects are interleaved: slot i gets a page number and the content
        // number right after it.
        for (int i = 0; i < totalPdfPages; i++) {
            pageObjArr[i] = nextObj++;
            contentObjArr[i] = nextObj++;
        }

		// ── link annotation objects (one per TOC entry) ───────────────────────
        int[] annotObjArr = new int[entries.size()];
        for (int ti = 0; ti < annotObjArr.length; ti++) {
            annotObjArr[ti] = nextObj++;
        }

		// ── comment annotation objects (one per comment, on its first page) ───
        List<Long> comment1stOrder = new ArrayList<>(comment1stSpot.keySet());
        int[] annotObjArr2 = new int[comment1stOrder.size()];
        for (int ti = 0; ti < annotObjArr2.length; ti++) {
            annotObjArr2[ti] = nextObj++;
        }

		// page-slot index → indices into {@code annotObjArr2} that live on that page
        Map<Integer, List<Integer>> annotsByDocPdfPage = new HashMap<>();
        for (int ci = 0; ci < comment1stOrder.size(); ci++) {
            Object[] spot = comment1stSpot.get(comment1stOrder.get(ci));
            int ps = (Integer) spot[0];
            // Keyed by PDF slot, not by document page, because the lookup while writing pages uses
            // pdfIdx.
            annotsByDocPdfPage.computeIfAbsent(docToPdf.applyAsInt(ps), k -> new ArrayList<>()).add(ci);
        }

		// ── resolve each TOC entry's target page object before pages are written ─
        int[] entryTargetPageObjNum = new int[entries.size()];
        for (int ti = 0; ti < entries.size(); ti++) {
            TocEntry e = entries.get(ti);
            // The heading's page is clamped to the last document page, so an offset past the
            // laid-out text still links somewhere.
            int tp = Math.min(pageIndexForOffset(e.offset), docGuiPages - 1);
            entryTargetPageObjNum[ti] = pageObjArr[docToPdf.applyAsInt(tp)];
        }

		// ── outline/bookmark objects (one per TOC entry + one root) ───────────
		// Skipped entirely when there is no TOC.
        boolean hasOutline = !entries.isEmpty();
        OutlineTree outlineTree = hasOutline ? buildOutlineTree(entries) : null;
        // The root is numbered before its items. Without a TOC no outline numbers are used, and
        // the catalog omits /Outlines.
        int outlineRootObj = hasOutline ? nextObj++ : -1;
        int[] outlineItemObj = hasOutline ? new int[entries.size()] : new int[0];
        for (int i = 0; i < outlineItemObj.length; i++) {
            outlineItemObj[i] = nextObj++;
        }

		// ── write PDF ─────────────────────────────────────────────────────────
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write("%PDF-1.4\n".getBytes(StandardCharsets.ISO_8859_1));
        // A comment line of bytes above 127 right after the header marks the file as binary, so
        // transfer tools do not rewrite line endings and shift the xref offsets.
        bos.write(new byte[] {'%', (byte) 0xe2, (byte) 0xe3, (byte) 0xcf, (byte) 0xd3, '\n'});

        int maxObj = nextObj - 1;
        // Indexed by object number. Slot 0 is the free-list head, so it never gets an offset.
        // Every number handed out from nextObj must be written below, or its xref entry points at
        // byte 0.
        int[] offsets = new int[maxObj + 1];

        offsets[objCat] = bos.size();
        // /PageMode /UseOutlines opens the bookmark panel when the file is shown.
        writeObj(bos, objCat, "<< /Type /Catalog /Pages " + objPages + " 0 R" + (hasOutline ? " /Outlines " + outlineRootObj + " 0 R /PageMode /UseOutlines" : "") + " >>");

        StringBuilder kids = new StringBuilder();
        for (int pi : pageObjArr) {
            kids.append(pi).append(" 0 R ");
        }
        offsets[objPages] = bos.size();
        // Kids follow slot order, so reading order is slot order even though TOC pages are written
        // before document pages. The xref offsets make write order irrelevant.
        writeObj(bos, objPages, "<< /Type /Pages /Kids [ " + kids.toString().trim() + " ] /Count " + totalPdfPages + " >>");

		// font objects
        for (Map.Entry<String, Integer> fe : fontObjOf.entrySet()) {
            offsets[fe.getValue()] = bos.size();
            // Standard Type1 base fonts named by key, not embedded, using WinAnsi encoding.
            writeObj(bos, fe.getValue(), "<< /Type /Font /Subtype /Type1 /BaseFont /" + fe.getKey() + " /Encoding /WinAnsiEncoding >>");
        }
        writeEmbeddedFontObjects(bos, offsets, bank, embeddedLayout);
        writePdfImageObjects(bos, offsets, pdfImages, pdfImageObj);

        // One font dictionary is shared by every page, TOC pages included.
        StringBuilder fontDictBuf = new StringBuilder("<< ");
        for (String key : usedFontKeys) {
            fontDictBuf.append("/").append(fontAlias.get(key)).append(" ").append(fontObjOf.get(key)).append(" 0 R ");
        }
        for (String bankKey : embeddedLayout.bankKeys) {
            fontDictBuf.append("/").append(embeddedLayout.alias.get(bankKey)).append(" ").append(embeddedLayout.type0FontObjNum.get(bankKey)).append(" 0 R ");
        }
        fontDictBuf.append(">>");
        String fontDict = fontDictBuf.toString();
        String xobjDict = buildPdfImageResourceDict(pdfImageAlias, pdfImageObj);

		// TOC pages
        Map<Integer, double[]> tocEntryRectPdf = new LinkedHashMap<>();
        for (int ti = 0; ti < tocPageCount; ti++) {
            List<Integer> annotEntryIdxs = new ArrayList<>();
            String tocContent = buildTocPageContent(ti, entries, tocPageStart, tocRowH, scale, pageH, fontAlias, bank, tocEntryRectPdf, annotEntryIdxs);
            // ISO-8859-1 encoding turns any char above 0xFF into '?', so content streams must hold
            // only single-byte characters.
            byte[] tocBytes = tocContent.getBytes(StandardCharsets.ISO_8859_1);

			// link annotations for this TOC page
            StringBuilder annotRefs = new StringBuilder();
            if (!annotEntryIdxs.isEmpty()) {
                annotRefs.append(" /Annots [ ");
                for (int ei : annotEntryIdxs) {
                    annotRefs.append(annotObjArr[ei]).append(" 0 R ");
                }
                annotRefs.append("]");
            }

            // TOC pages occupy slots frontCount through frontCount + tocPageCount - 1, right after
            // the front pages. This must match the layout produced by pageSlotsWithTocInserted.
            offsets[pageObjArr[frontCount + ti]] = bos.size();
            String pageDict = "<< /Type /Page /Parent " + objPages + " 0 R" + " /MediaBox [0 0 " + fmt(pageW) + " " + fmt(pageH) + "]" + " /Resources << /Font " + fontDict + " /XObject " + xobjDict + " >>"
                    + " /Contents " + contentObjArr[frontCount + ti] + " 0 R" + annotRefs + " >>";
            writeObj(bos, pageObjArr[frontCount + ti], pageDict);

            offsets[contentObjArr[frontCount + ti]] = bos.size();
            writeStreamObj(bos, contentObjArr[frontCount + ti], tocBytes);
        }

		// document pages
        for (int dpdf = 0; dpdf < docGuiPages; dpdf++) {
            String pageContent = buildPdfPageContent(dpdf, scale, fontAlias, bank, pdfImageAlias);
            pageContent += buildPdfHeaderFooterContent(dpdf, scale, fontAlias, bank);
            byte[] pageBytes = pageContent.getBytes(StandardCharsets.ISO_8859_1);
            int pdfIdx = docToPdf.applyAsInt(dpdf);
            // Document pages may have their own size; TOC pages always use the default page size.
            double docPageW = pageWidthFor(dpdf) * scale;
            double docPageH = pageHeightFor(dpdf) * scale;

            // comment annotations whose first occurrence lies on this page
            String commentAnnotRefs = "";
            {
                List<Integer> annotIdxs = annotsByDocPdfPage.get(pdfIdx);
                if (annotIdxs != null && !annotIdxs.isEmpty()) {
                    StringBuilder r = new StringBuilder(" /Annots [ ");
                    for (int ai : annotIdxs) {
                        r.append(annotObjArr2[ai]).append(" 0 R ");
                    }
                    r.append("]");
                    commentAnnotRefs = r.toString();
                }
            }

            offsets[pageObjArr[pdfIdx]] = bos.size();
            String dp0 = "<< /Type /Page /Parent " + objPages + " 0 R" + " /MediaBox [0 0 " + fmt(docPageW) + " " + fmt(docPageH) + "]" + " /Resources << /Font " + fontDict
                    + " /XObject " + xobjDict + " >>" + " /Contents " + contentObjArr[pdfIdx] + " 0 R" + commentAnnotRefs + " >>";
            writeObj(bos, pageObjArr[pdfIdx], dp0);

            offsets[contentObjArr[pdfIdx]] = bos.size();
            writeStreamObj(bos, contentObjArr[pdfIdx], pageBytes);
        }

		// link annotation objects
        for (int ti = 0; ti < entries.size(); ti++) {
            // Filled by the second TOC build. Every entry index must get a rectangle on some TOC
            // page, or rect is null here.
            double[] rect = tocEntryRectPdf.get(ti);
            offsets[annotObjArr[ti]] = bos.size();
            // A zero border hides the link box. /Fit shows the whole target page.
            String annot = "<< /Type /Annot /Subtype /Link" + " /Rect [" + fmt(rect[0]) + " " + fmt(rect[1]) + " " + fmt(rect[2]) + " " + fmt(rect[3]) + "] /Border [0 0 0]" + " /Dest [" + entryTargetPageObjNum[ti] + " 0 R /Fit] >>";
            writeObj(bos, annotObjArr[ti], annot);
        }

		// comment annotation objects, referenced from their first page's /Annots array
        writePdfCommentAnnotObjects(bos, offsets, comment1stOrder, annotObjArr2, comment1stSpot);

		// outline/bookmark objects
		//
		// Root outline object first, then one item object per TocEntry. The root
		// lists the top-level entries as /First…/Last children and a total
		// descendant /Count; each item carries its own /Title plus parent,
		// sibling and child links computed by buildOutlineTree(). /Dest points at
		// the same page as the corresponding TocEntry's link annotation.
        if (hasOutline) {
            offsets[outlineRootObj] = bos.size();
            int rootCount = outlineTree.rootDescendantCount;
            writeObj(bos, outlineRootObj, "<< /Type /Outlines /First " + outlineItemObj[outlineTree.rootFirstChild] + " 0 R /Last " + outlineItemObj[outlineTree.rootLastChild] + " 0 R /Count " + rootCount + " >>");

            for (int ti = 0; ti < entries.size(); ti++) {
                // The angle brackets make the title a PDF hex string.
                StringBuilder sb = new StringBuilder("<< /Title <").append(pdfUtf16Literal(entries.get(ti).label)).append(">");
                int parentObj = outlineTree.parent[ti] == -1 ? outlineRootObj : outlineItemObj[outlineTree.parent[ti]];
                sb.append(" /Parent ").append(parentObj).append(" 0 R");
                if (outlineTree.nextSibling[ti] != -1) {
                    sb.append(" /Next ").append(outlineItemObj[outlineTree.nextSibling[ti]]).append(" 0 R");
                }
                if (outlineTree.prevSibling[ti] != -1) {
                    sb.append(" /Prev ").append(outlineItemObj[outlineTree.prevSibling[ti]]).append(" 0 R");
                }
                if (outlineTree.firstChild[ti] != -1) {
                    sb.append(" /First ").append(outlineItemObj[outlineTree.firstChild[ti]]).append(" 0 R");
                    sb.append(" /Last ").append(outlineItemObj[outlineTree.lastChild[ti]]).append(" 0 R");
                    // A positive /Count makes the item open with its descendants visible.
                    sb.append(" /Count ").append(outlineTree.descendantCount[ti]);
                }
                sb.append(" /Dest [").append(entryTargetPageObjNum[ti]).append(" 0 R /Fit] >>");
                offsets[outlineItemObj[ti]] = bos.size();
                writeObj(bos, outlineItemObj[ti], sb.toString());
            }
        }

        int xrefOff = bos.size();
        bos.write(("xref\n0 " + (maxObj + 1) + "\n").getBytes(StandardCharsets.ISO_8859_1));
        bos.write("0000000000 65535 f \n".getBytes(StandardCharsets.ISO_8859_1));
        // Each xref entry must be exactly 20 bytes: a 10-digit offset, a space, generation 00000,
        // a space, n, a space and a newline. Locale.ROOT keeps the digits ASCII.
        for (int i = 1; i <= maxObj; i++) {
            bos.write(String.format(Locale.ROOT, "%010d 00000 n \n", offsets[i]).getBytes(StandardCharsets.ISO_8859_1));
        }
        // startxref gives the byte offset of the xref keyword.
        bos.write(("trailer\n<< /Size " + (maxObj + 1) + " /Root " + objCat + " 0 R >>\n" + "startxref\n" + xrefOff + "\n%%EOF").getBytes(StandardCharsets.ISO_8859_1));

        // The whole file is built in memory first, so an exception before this point never opens
        // or truncates the target file.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            bos.writeTo(fos);
        }
    }
}
