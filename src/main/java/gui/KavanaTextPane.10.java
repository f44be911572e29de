package gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.font.FontRenderContext;
import java.awt.font.TextHitInfo;
import java.awt.font.TextLayout;
import java.awt.image.BufferedImage;
import java.awt.print.Printable;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.Scrollable;

public class KavanaTextPane extends JPanel implements KeyListener, InputMethodListener, MouseListener, MouseMotionListener, MouseWheelListener, Printable, Scrollable {

    /**
     * One wrapped line of a paragraph, or one row of a table paragraph. offsetInRealLine and
     * length are in characters within that paragraph. yOnPage is measured from the top of the
     * page's text area, below the padding and header.
     */
    static final class VisualLine {
        int realLineIndex;
        final int offsetInRealLine;
        final int length;
        int height;
        int ascent;
        int pageIndex;
        int yOnPage;
        /**
         * -1 marks an unset reference position.
         */
        int refYOnPage=-1;
        boolean isLastLineOfParagraph;
        int columns=1;
        int columnIndex;
        int columnX;
        boolean landscape;
        TextLayout layout;
        double contentWidth;
        AttributedString attributedText;
        boolean hasBaselineShift;
        /**
         * -1 for lines that are not table rows; otherwise the row of the table paragraph this line
         * paints.
         */
        int tableRowIndex=-1;
        VisualLine(int realLineIndex, int offsetInRealLine, int length) {
            this.realLineIndex = realLineIndex;
            this.offsetInRealLine = offsetInRealLine;
            this.length = length;
        }
    }

    public static final class TableRow {
        List<TableCell> cells=new ArrayList<>();
        TableRow(){}
        /**
         * Starts the row with columnCount empty cells, so the row has the table's width.
         */
        TableRow(int columnCount){for(int c=0;c<columnCount;c++)cells.add(new TableCell());}
        /**
         * Copies each cell, so the copy shares no cell objects with this row.
         */
        TableRow copy(){TableRow r=new TableRow(); for(TableCell c:cells)r.cells.add(c.copy()); return r;}
        TableRow copyForPaste(){TableRow r=new TableRow(); for(TableCell c:cells)r.cells.add(c.copyForPaste()); return r;}
    }

    /**
     * Millimetres to inches to pixels; for example 210 mm at 96 DPI gives (210/25.4)*96, about
     * 793.7, truncated to 793.
     */
    private int PAGE_WIDTH=(int)((pageWidthMm/25.4)*DPI);
    private int PAGE_HEIGHT=(int)((pageHeightMm/25.4)*DPI);
    private static final int MARGIN=(int)(0.1968503937007874*DPI);
    private int PADDING_TOP=(int)(0.9645669291338583*DPI);
    private int PADDING_LEFT=(int)(1.0*DPI);
    /**
     * Never less than 2 px, so cell text keeps a gap from the borders at low DPI.
     */
    private static final int TABLE_CELL_PADDING_PX=Math.max(2,(int)(0.05905511811023623*DPI));
    private int HEADER_HEIGHT; 

    RichDocument document = new RichDocument();
    private final java.util.List<VisualLine> visualLines = new ArrayList<>();
    private int selectedImageLine=-1;
    private boolean resizingImage=false;
    private boolean editingHeader=false, editingFooter=false;
    private long editingFootnoteId=-1L;
    private int tableEditLine=-1, tableEditRow=-1, tableEditCol=-1;
    private int cellParaIndex=0, cellChar=0;
    private double zoomFactor=1.0;
    private boolean showParagraphNumbers=false, showFormattingMarks=false;
    private boolean[] pageLandscapeFlags=new boolean[0];

    /**
     * Paints one table row at (x, y): backgrounds, borders, block highlight, cell text and the
     * cell caret, restoring the caller's colour and stroke at the end.
     */
    private void drawTableRow(Graphics2D g,int tableLineIndex,Paragraph tableParagraph,int rowIndex,int x,int y,int rowHeight,boolean drawCellCaret){
        if(!tableParagraph.isTable())return;
        TableData table=tableParagraph.table;
        if(rowIndex<0||rowIndex>=table.rowCount())return;
        TableRow row=table.rows.get(rowIndex);
        int totalWidth=table.totalWidthPx();
        boolean showBorders=table.bordersVisible();
        // cell backgrounds first, so borders and text are painted over them
        int fillCellX=x;
        for(int c=0;c<row.cells.size();c++){
            // Cells beyond the stored column widths get width 0 and take no space.
            int fillColWidth=c<table.columnWidths.size()?table.columnWidths.get(c).intValue():0;
            Color bg=row.cells.get(c).backgroundColor;
            if(bg!=null){Color prevFill=g.getColor(); g.setColor(bg); g.fillRect(fillCellX,y,fillColWidth,rowHeight); g.setColor(prevFill);}
            fillCellX+=fillColWidth;
        }
        Color prevColor=g.getColor(); Stroke prevStroke=g.getStroke();
        if(showBorders){
            g.setColor(Color.BLACK); g.setStroke(new BasicStroke(Math.max(1,table.borderWidthPx)));
            // Horizontal rules are indexed by boundary, so row r owns boundary r on top and r+1
            // below. Rows sharing a boundary both draw it.
            if(!table.rowLineHidden(rowIndex))g.drawLine(x,y,x+totalWidth,y);
            if(!table.rowLineHidden(rowIndex+1))g.drawLine(x,y+rowHeight,x+totalWidth,y+rowHeight);
            // Outer vertical boundaries are 0 and columnCount; inner ones are drawn per cell
            // below.
            if(!table.columnLineHidden(0))g.drawLine(x,y,x,y+rowHeight);
            if(!table.columnLineHidden(table.columnCount()))g.drawLine(x+totalWidth,y,x+totalWidth,y+rowHeight);
        }
        int cellX=x;
        for(int c=0;c<row.cells.size();c++){
            int colWidth=c<table.columnWidths.size()?table.columnWidths.get(c).intValue():0;
            // This uses the black border stroke set above or at the end of the previous cell,
            // before the reset on the next line.
            if(c>0&&showBorders&&!table.columnLineHidden(c))g.drawLine(cellX,y,cellX,y+rowHeight);
            g.setColor(prevColor); g.setStroke(prevStroke);
            TableCell cell=row.cells.get(c);
            boolean isActiveCell=drawCellCaret&&tableEditLine==tableLineIndex&&tableEditRow==rowIndex&&tableEditCol==c;
            // The block selection is {startRow, startCol, endRow, endCol}, inclusive on both ends.
            if(drawCellCaret&&tableEditLine==tableLineIndex&&hasBlockCellSelection()){
                int[] blockSel=normalizedBlockCellSelection();
                if(rowIndex>=blockSel[0]&&rowIndex<=blockSel[2]&&c>=blockSel[1]&&c<=blockSel[3]){
                    Color prevBlock=g.getColor(); g.setColor(new Color(51,153,255,70)); g.fillRect(cellX,y,colWidth,rowHeight); g.setColor(prevBlock);
                }
            }
            if(cell.cachedLinesPerParagraph!=null){
                int cy=y+TABLE_CELL_PADDING_PX, cx=cellX+TABLE_CELL_PADDING_PX;
                // The in-cell text selection only shows in the active cell, and only when no block
                // selection exists. Its layout is {startPara, startChar, endPara, endChar}.
                int[] cellSel=isActiveCell&&!hasBlockCellSelection()&&hasCellSelection()?normalizedCellSelection():null;
                // Stops at whichever list is shorter, so a cache out of step with the paragraphs
                // does not index past either.
                for(int pi=0;pi<cell.paragraphs.size()&&pi<cell.cachedLinesPerParagraph.size();pi++){
                    Paragraph cellPara=cell.paragraphs.get(pi);
                    for(VisualLine cvl:cell.cachedLinesPerParagraph.get(pi)){
                        if(cellSel!=null&&pi>=cellSel[0]&&pi<=cellSel[2]){
                            int visStart=cvl.offsetInRealLine, visEnd=visStart+cvl.length;
                            int selStart=pi==cellSel[0]?cellSel[1]:0;
                            // Paragraphs after the first selected one are selected from the line
                            // start; MAX_VALUE is clipped to the line end below.
                            int selEnd=pi==cellSel[2]?cellSel[3]:Integer.MAX_VALUE;
                            int hiStart=Math.max(selStart,visStart), hiEnd=Math.min(selEnd,visEnd);
                            if(hiStart<hiEnd){
                                double hx1=caretXInLine(cvl,hiStart), hx2=caretXInLine(cvl,hiEnd);
                                Color prevHi=g.getColor(); g.setColor(new Color(51,153,255,110));
                                g.fillRect((int)Math.round(cx+hx1),cy,(int)Math.round(hx2-hx1),cvl.height); g.setColor(prevHi);
                            }
                        }
                        drawVisualLineText(g,cvl,cellPara,cx,cy+cvl.ascent);
                        cy+=cvl.height;
                    }
                }
            }
            // The cell caret is hidden while the header, footer or a footnote is being edited, or
            // without focus.
            if(drawCellCaret&&hasFocus()&&!editingHeader&&!editingFooter&&editingFootnoteId<0L
                    &&tableEditLine==tableLineIndex&&tableEditRow==rowIndex&&tableEditCol==c){
                double[] cg=caretGeometryInCell(cell,cellParaIndex,cellChar);
                int caretX=cellX+TABLE_CELL_PADDING_PX+(int)Math.round(cg[0]);
                int caretTopY=y+TABLE_CELL_PADDING_PX+(int)Math.round(cg[1]);
                int caretH=Math.max(1,(int)Math.round(cg[2]));
                g.setColor(Color.BLACK); g.drawLine(caretX,caretTopY,caretX,caretTopY+caretH);
            }
            // Restores the border stroke for the next cell's left divider.
            g.setColor(Color.BLACK); g.setStroke(new BasicStroke(Math.max(1,table.borderWidthPx)));
            cellX+=colWidth;
        }
        g.setColor(prevColor); g.setStroke(prevStroke);
    }

    /**
     * Drops an image selection whose paragraph was removed or is no longer an image.
     */
    private void validateSelectedImage(){
        if(selectedImageLine>=0 && (selectedImageLine>=document.getParagraphCount() || !document.getParagraph(selectedImageLine).isImage())){
            selectedImageLine=-1; resizingImage=false;
        }
    }

    /**
     * Uses the first visual line of the paragraph. Returns null when the index is out of range,
     * the paragraph is not an image, or it has no laid-out line.
     */
    private Rectangle imageRectFor(int paraLine){
        if(paraLine<0||paraLine>=document.getParagraphCount())return null;
        Paragraph para=document.getParagraph(paraLine);
        if(!para.isImage())return null;
        for(VisualLine vl:visualLines){
            if(vl.realLineIndex!=paraLine)continue;
            int pageX=pageXFor(vl.pageIndex), pageY=pageYFor(vl.pageIndex);
            int lineX=pageX+PADDING_LEFT+headingIndent(para)+imageStartXOffset(para,paraLine);
            int lineTopY=pageY+PADDING_TOP+HEADER_HEIGHT+vl.yOnPage;
            return new Rectangle(lineX,lineTopY,para.imageDisplayWidth,para.imageDisplayHeight);
        }
        return null;
    }

    /**
     * Later matches overwrite earlier ones, so where images overlap the last one in layout order
     * wins. Returns -1 when none contains the point.
     */
    private int imageParagraphAtPoint(int logicalX,int logicalY){
        int found=-1;
        for(VisualLine vl:visualLines){
            Paragraph para=document.getParagraph(vl.realLineIndex);
            if(!para.isImage())continue;
            Rectangle r=imageRectFor(vl.realLineIndex);
            if(r!=null&&r.contains(logicalX,logicalY))found=vl.realLineIndex;
        }
        return found;
    }

    /**
     * Converts a paragraph-wide index to a line-local one and clamps it. For example, a line at
     * offset 40 with length 20 and index 65 gives local 20, the line end. Returns 0 when the line
     * has no layout.
     */
    private double caretXInLine(VisualLine vl,int globalCharIndex){
        if(vl.layout==null)return 0;
        int local=globalCharIndex-vl.offsetInRealLine;
        local=Math.max(0,Math.min(local,vl.length));
        return vl.layout.getCaretInfo(TextHitInfo.leading(local))[0];
    }

    /**
     * Identity transform with antialiasing and fractional metrics, so text measurement does not
     * depend on the screen or zoom.
     */
    private static final FontRenderContext DEFAULT_FRC = new FontRenderContext(null, true, true);
    private static final BufferedImage PDF_METRICS_IMAGE = new BufferedImage(1,1,BufferedImage.TYPE_INT_ARGB);
    private FontRenderContext getFRC(){return DEFAULT_FRC;}
    // metrics taken from an offscreen image, independent of the screen device
    private FontMetrics pdfFontMetrics(Font font){
        Graphics2D g2=PDF_METRICS_IMAGE.createGraphics();
        try{
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,RenderingHints.VALUE_FRACTIONALMETRICS_ON);
            return g2.getFontMetrics(font);
        }finally{g2.dispose();}
    }
    /**
     * If any page is landscape, the widest page is PAGE_HEIGHT wide.
     */
    private int maxPageWidth(){for(int i=0;i<pageLandscapeFlags.length;i++){if(pageLandscapeFlags[i])return PAGE_HEIGHT;} return PAGE_WIDTH;}
    /**
     * Centres narrower pages within the widest one. For example, widest 1123 and page 794 gives
     * MARGIN + 164.
     */
    private int pageXFor(int p){return MARGIN+(maxPageWidth()-pageWidthFor(p))/2;}


    public int getMaxPageWidth(){return maxPageWidth();}
    public int getPageX(int p){return pageXFor(p);}
    public int getPageY(int p){return pageYFor(p);}
    public int getPageHeight(int p){return pageHeightFor(p);}


    public int getTotalDocumentHeight(){return totalDocumentHeight();}
    public int getPageIndexAtY(int y){return pageIndexAtY(y);}

    /**
     * Unzoomed size, margins on both sides, scaled by the zoom factor.
     */
    @Override public Dimension getPreferredSize(){
        int w=MARGIN*2+maxPageWidth();
        int h=totalDocumentHeight();
        return new Dimension((int)Math.round(w*zoomFactor),(int)Math.round(h*zoomFactor));
    }
    @Override public Dimension getPreferredScrollableViewportSize(){return getPreferredSize();}
    @Override public int getScrollableUnitIncrement(Rectangle r,int o,int d){return 16;}
    @Override public int getScrollableBlockIncrement(Rectangle r,int o,int d){return 100;}
    /**
     * Stretches to the viewport only when the viewport is wider than the pages. The extra width is
     * then split by centeringOffsetX; otherwise the view scrolls horizontally.
     */
    @Override public boolean getScrollableTracksViewportWidth(){
        Container p=getParent();
        return p instanceof JViewport && p.getWidth()>getPreferredSize().width;
    }
    @Override public boolean getScrollableTracksViewportHeight(){return false;}
    private int centeringOffsetX(){
        int naturalW=(int)Math.round((MARGIN*2+maxPageWidth())*zoomFactor);
        // For example, width 1200 and natural width 1000 give 100. It is never negative.
        return Math.max(0,(getWidth()-naturalW)/2);
    }

    @Override protected void paintComponent(Graphics g){
        super.paintComponent(g);
        // Clears a stale image selection before its handles could be drawn.
        validateSelectedImage();
        Graphics2D g2=(Graphics2D)g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
        // Translation comes before scaling, so the centring offset is in device pixels and the
        // clip bounds read back in unzoomed coordinates.
        g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,RenderingHints.VALUE_FRACTIONALMETRICS_ON); int offsetX=centeringOffsetX(); g2.translate(offsetX,0); g2.scale(zoomFactor,zoomFactor); Rectangle clip=g2.getClipBounds();

        int[] range=(clip!=null)?findVisibleVisualLineRange(clip.y,clip.y+clip.height):new int[]{0,visualLines.size()};
        // Counters are rebuilt up to the first visible line, so numbering during a partial repaint
        // matches a full one. Heading levels use indices 1 to 5.
        int iStart=range[0], iEnd=range[1]; int lastPage=-1; int[] headingCounters=showParagraphNumbers?headingCountersBeforeIndex(iStart):new int[6]; int[] listCtrs=listCountersBeforeIndex(iStart); int[] captionCtrs=captionCountersBeforeIndex(iStart);
        for(int i=iStart;i<iEnd;i++){
            VisualLine vl=visualLines.get(i);
            // A page's footnote band is drawn when painting moves past it. The last page's band is
            // drawn after the loop.
            if(vl.pageIndex!=lastPage){
                if(lastPage!=-1){drawFootnoteBand(g2,lastPage);}
                lastPage=vl.pageIndex; drawPageFrame(g2,vl.pageIndex);}
            Paragraph para=document.getParagraph(vl.realLineIndex);
            int x=pageXFor(vl.pageIndex)+PADDING_LEFT+headingTextExtraOffset(para,vl)+listIndent(para)+captionTextExtraOffset(para,vl)+(para.isImage()?imageStartXOffset(para,vl.realLineIndex):lineStartXOffset(vl));
            int y=pageYFor(vl.pageIndex)+PADDING_TOP+HEADER_HEIGHT+vl.yOnPage;
            if(para.isImage()){
                drawParagraphImage(g2,para,x,y);
                drawImageSelectionUi(g2,vl.realLineIndex,x,y,para);
            } else if(para.isTable()){
                drawTableRow(g2,vl.realLineIndex,para,vl.tableRowIndex,x,y,vl.height,true);
            } else {
                drawSelectionHighlight(g2,vl,x,y); drawVisualLineText(g2,vl,x,y+vl.ascent); drawSearchHighlights(g2,vl,x,y);
                drawCrossReferenceMarks(g2,vl,x,y);
                if(showFormattingMarks)drawFormattingMarks(g2,vl,para,x,y);
            }
            // Skipped when the paragraph also breaks the page, since the page-break marker is
            // drawn for it.
            if(vl.offsetInRealLine==0 && para.columnBreakBefore && vl.columns>1 && i>0 && !para.pageBreakBefore){ drawColumnBreakMarker(g2,i); }
            // Every paragraph start is passed to the list counters, but only list paragraphs get a
            // marker.
            if(vl.offsetInRealLine==0&&para.listType!=Paragraph.ListType.NONE){accumulateListCounter(listCtrs,para);int lvl=clampListLevel(para.listLevel);drawListMarker(g2,vl,pageXFor(vl.pageIndex),y,listCtrs[lvl]);}
            else if(vl.offsetInRealLine==0){accumulateListCounter(listCtrs,para);}
            if(vl.offsetInRealLine==0&&document.getParagraph(vl.realLineIndex).pageBreakBefore&&i>0){
                VisualLine prev=visualLines.get(i-1);
                int pX=pageXFor(prev.pageIndex),pY=pageYFor(prev.pageIndex);
                int lineBottomY=pY+PADDING_TOP+HEADER_HEIGHT+prev.yOnPage+prev.height;
                // With columns, the previous line need not be the lowest on its page. Scan back
                // over that page's lines for the deepest bottom.
                if(prev.columns>1){for(int k=i-1;k>=0&&visualLines.get(k).pageIndex==prev.pageIndex;k--){VisualLine v=visualLines.get(k);lineBottomY=Math.max(lineBottomY,pY+PADDING_TOP+HEADER_HEIGHT+v.yOnPage+v.height);}}
                drawPageBreakMarker(g2,pX,lineBottomY+scaledFontSize(4),prev.pageIndex,document.getParagraph(vl.realLineIndex));}
            if(showParagraphNumbers&&vl.offsetInRealLine==0){
                int lvl=document.getParagraph(vl.realLineIndex).headingLevel;
                // Increments this level, sets any zero ancestor to 1 and clears deeper levels. For
                // example, a first heading at level 3 shows 1.1.1.
                if(lvl>0){headingCounters[lvl]++;for(int k=1;k<lvl;k++){if(headingCounters[k]==0)headingCounters[k]=1;}for(int k=lvl+1;k<=5;k++){headingCounters[k]=0;}drawParagraphNumber(g2,vl,pageXFor(vl.pageIndex),y,headingCounters,lvl);}}
            if(vl.offsetInRealLine==0 && para.isCaption()){
                accumulateCaptionCounter(captionCtrs,para);
                drawCaptionLabel(g2,vl,pageXFor(vl.pageIndex),y,captionCtrs);
            }
        }
        if(visualLines.isEmpty()) drawPageFrame(g2,0);
        else drawFootnoteBand(g2,lastPage);
        // The caret is drawn last, so nothing paints over it.
        drawCaret(g2,iStart,iEnd);
    }

    private void drawImageSelectionUi(Graphics2D g2,int idx,int x,int y,Paragraph p){
        if(idx!=selectedImageLine)return; Rectangle r=new Rectangle(x,y,p.imageDisplayWidth,p.imageDisplayHeight);
        Graphics2D g=(Graphics2D)g2.create(); g.setColor(new Color(51,153,255)); g.setStroke(new BasicStroke(2f)); g.drawRect(r.x,r.y,r.width,r.height);
        Rectangle h=imageHandleRectFor(r); g.setColor(Color.WHITE); g.fillRect(h.x,h.y,h.width,h.height); g.setColor(new Color(51,153,255)); g.drawRect(h.x,h.y,h.width,h.height); g.dispose();
    }
    /**
     * A 10 px square centred on the image's bottom-right corner.
     */
    private Rectangle imageHandleRectFor(Rectangle r){int hs=5;return new Rectangle(r.x+r.width-hs,r.y+r.height-hs,hs*2,hs*2);}    private double[] caretGeometryInCell(TableCell cell,int paraIdx,int ch){
        // Returns {x, top y, height} relative to the cell's content origin. Without cached lines,
        // the caret sits at the origin with height 14.
        if(cell.cachedLinesPerParagraph==null)return new double[]{0,0,14};
        int y=0;
        for(int pi=0;pi<cell.cachedLinesPerParagraph.size();pi++){
            for(VisualLine vl:cell.cachedLinesPerParagraph.get(pi)){
                // The end boundary is inclusive, so at a wrap point the caret goes to the end of
                // the earlier line.
                if(pi==paraIdx&&ch>=vl.offsetInRealLine&&ch<=vl.offsetInRealLine+vl.length){
                    double x=0;
                    if(vl.layout!=null){int local=Math.min(ch-vl.offsetInRealLine,vl.length);x=vl.layout.getCaretInfo(TextHitInfo.leading(local))[0];}
                    return new double[]{x,y,vl.height};
                }
                y+=vl.height;
            }
        }
        // If nothing matched, a 14 px caret is placed at the bottom of the laid-out text, clamped
        // to 0.
        return new double[]{0,Math.max(0,y-14),14};
    }
}
