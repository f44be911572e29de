package gui;

import commons.FontSettings;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.print.PrinterGraphics;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import xmlMenu.ExternalXMLControl;

/**
 * The shape layer on the pages: rectangles, ellipses and lines drawn on a page with the mouse.
 * It is the text pane's canvas extension "shapes", so the shapes are painted, saved in the .xdk,
 * undone and written to PDF with the document. The panel holds the buttons that pick a shape and
 * delete the selected one. With no shape picked, a press on a shape selects it and a drag moves it.
 */
public class ShapePanel extends JPanel implements KavanaTextPane.CanvasExtension {
	private static final long serialVersionUID = 1L;

	/** Shape kinds, as saved: 0 rectangle, 1 ellipse, 2 line. */
	private static final int RECTANGLE = 0, ELLIPSE = 1, LINE = 2;

	/** The outline width, and how near a press must come to hit a shape, in page pixels. */
	private static final float STROKE = 1.5f, GRIP = 4f;

	private static final Color SELECTION_COLOR = new Color(51, 153, 255);

	/** One shape on one page, from corner (x1, y1) to corner (x2, y2) in the page's pixels. */
	private static final class PageShape {
		final int kind, page;
		double x1, y1, x2, y2;

		PageShape(int kind, int page, double x1, double y1, double x2, double y2) {
			this.kind = kind;
			this.page = page;
			this.x1 = x1;
			this.y1 = y1;
			this.x2 = x2;
			this.y2 = y2;
		}

		PageShape copy() {
			return new PageShape(kind, page, x1, y1, x2, y2);
		}

		Shape outline() {
			double x = Math.min(x1, x2), y = Math.min(y1, y2), w = Math.abs(x2 - x1), h = Math.abs(y2 - y1);
			switch (kind) {
			case RECTANGLE: return new Rectangle2D.Double(x, y, w, h);
			case ELLIPSE: return new Ellipse2D.Double(x, y, w, h);
			default: return new Line2D.Double(x1, y1, x2, y2);
			}
		}

		/** A line is hit near its stroke, a rectangle or an ellipse anywhere in its box. */
		boolean hits(double x, double y) {
			if (kind == LINE) return Line2D.ptSegDist(x1, y1, x2, y2, x, y) <= GRIP;
			Rectangle2D box = outline().getBounds2D();
			box.setRect(box.getX() - GRIP, box.getY() - GRIP, box.getWidth() + 2 * GRIP, box.getHeight() + 2 * GRIP);
			return box.contains(x, y);
		}
	}

	/** The panel whose shapes the pane holds; a panel built later takes the pane over from it. */
	private static ShapePanel current;

	private final KavanaTextPane textpane;
	private List<PageShape> shapes = new ArrayList<>();
	private PageShape selected;
	/** The shape being drawn; it joins the shapes on release. */
	private PageShape drawing;
	/** Whether the selected shape has been dragged since the press, and where the drag last was. */
	private boolean moved;
	private double lastX, lastY;

	private final JToggleButton btnRectangle, btnEllipse, btnLine;
	private final JButton btnDelete;

	public ShapePanel() {
		textpane = KavanaTextPane.getInstance();
		if (current != null) textpane.removeExtension(current);
		current = this;
		textpane.addExtension(this);

		int fontSize = FontSettings.defaultFontSize;
		Font glyphFont = new Font("DejaVu Sans", Font.PLAIN, (int) (fontSize * 96.0 / 72));
		btnRectangle = new JToggleButton("\u25AD");
		btnEllipse = new JToggleButton("\u25EF");
		btnLine = new JToggleButton("\u2571");
		btnDelete = new JButton("\u2715");
		btnRectangle.setToolTipText("ಆಯತ");
		btnEllipse.setToolTipText("ದೀರ್ಘವೃತ್ತ");
		btnLine.setToolTipText("ರೇಖೆ");
		btnDelete.setToolTipText("ಆಕೃತಿ ಅಳಿಸು");
		setLayout(new GridLayout(1, 4, 5, 5));
		setOpaque(false);
		JToggleButton[] tools = { btnRectangle, btnEllipse, btnLine };
		for (JToggleButton b : tools) {
			// Picking a shape unpicks the others; a second click on it unpicks it.
			b.addActionListener(e -> {
				for (JToggleButton other : tools) {
					if (other != b) other.setSelected(false);
				}
			});
		}
		btnDelete.addActionListener(e -> {
			if (selected != null) {
				textpane.beginExtensionEdit();
				shapes.remove(selected);
				select(null);
			}
			textpane.requestFocusInWindow();
		});
		for (AbstractButton b : new AbstractButton[] { btnRectangle, btnEllipse, btnLine, btnDelete }) {
			b.setFont(glyphFont);
			b.setMargin(new Insets(0, 0, 0, 0));
			b.setPreferredSize(new Dimension(30, 30));
			add(b);
		}

		// The pane hears its own mouse first and cannot leave a press to an extension, so its
		// listeners are put behind this layer: a press the layer takes (with a shape picked, or
		// on a shape) goes no further, nor do the drags, release and click after it.
		MouseListener[] paneMouse = textpane.getMouseListeners();
		MouseMotionListener[] paneMotion = textpane.getMouseMotionListeners();
		for (MouseListener l : paneMouse) textpane.removeMouseListener(l);
		for (MouseMotionListener l : paneMotion) textpane.removeMouseMotionListener(l);
		MouseAdapter layer = new MouseAdapter() {
			private boolean taken;

			@Override public void mousePressed(MouseEvent e) {
				taken = current == ShapePanel.this && press(e);
				if (!taken) for (MouseListener l : paneMouse) l.mousePressed(e);
			}
			@Override public void mouseReleased(MouseEvent e) {
				if (taken) release();
				else for (MouseListener l : paneMouse) l.mouseReleased(e);
			}
			@Override public void mouseClicked(MouseEvent e) {
				if (!taken) for (MouseListener l : paneMouse) l.mouseClicked(e);
			}
			@Override public void mouseEntered(MouseEvent e) {
				for (MouseListener l : paneMouse) l.mouseEntered(e);
			}
			@Override public void mouseExited(MouseEvent e) {
				for (MouseListener l : paneMouse) l.mouseExited(e);
			}
			@Override public void mouseDragged(MouseEvent e) {
				if (taken) drag(e);
				else for (MouseMotionListener l : paneMotion) l.mouseDragged(e);
			}
			@Override public void mouseMoved(MouseEvent e) {
				for (MouseMotionListener l : paneMotion) l.mouseMoved(e);
			}
		};
		textpane.addMouseListener(layer);
		textpane.addMouseMotionListener(layer);
	}

	private int pickedKind() {
		return btnRectangle.isSelected() ? RECTANGLE : btnEllipse.isSelected() ? ELLIPSE : btnLine.isSelected() ? LINE : -1;
	}

	/** Starts a shape, or selects the shape under the press; false leaves the press to the pane. */
	private boolean press(MouseEvent e) {
		if (!SwingUtilities.isLeftMouseButton(e) || e.isPopupTrigger()) return false;
		Point2D.Double p = textpane.componentToLogical(e.getX(), e.getY());
		int page = textpane.getPageIndexForLogicalY(p.y);
		Rectangle bounds = textpane.getPageBounds(page);
		double x = p.x - bounds.x, y = p.y - bounds.y;
		int kind = pickedKind();
		if (kind >= 0) {
			if (!bounds.contains(p)) return false;
			drawing = new PageShape(kind, page, x, y, x, y);
			return true;
		}
		PageShape hit = null;
		// The last shape drawn lies on top, so it wins.
		for (PageShape s : shapes) {
			if (s.page == page && s.hits(x, y)) hit = s;
		}
		select(hit);
		moved = false;
		lastX = x;
		lastY = y;
		return hit != null;
	}

	private void drag(MouseEvent e) {
		PageShape s = drawing != null ? drawing : selected;
		if (s == null) return;
		// Kept on the shape's own page.
		Point2D.Double p = textpane.componentToLogical(e.getX(), e.getY());
		Rectangle bounds = textpane.getPageBounds(s.page);
		double x = Math.max(0, Math.min(bounds.width, p.x - bounds.x));
		double y = Math.max(0, Math.min(bounds.height, p.y - bounds.y));
		if (s == drawing) {
			s.x2 = x;
			s.y2 = y;
		} else {
			if (!moved) {
				textpane.beginExtensionEdit();
				moved = true;
			}
			double dx = x - lastX, dy = y - lastY;
			s.x1 += dx;
			s.x2 += dx;
			s.y1 += dy;
			s.y2 += dy;
			lastX = x;
			lastY = y;
		}
		textpane.repaint();
	}

	private void release() {
		if (drawing == null) return;
		// A click without a drag draws nothing.
		if (drawing.x1 != drawing.x2 || drawing.y1 != drawing.y2) {
			textpane.beginExtensionEdit();
			shapes.add(drawing);
			btnRectangle.setSelected(false);
			btnEllipse.setSelected(false);
			btnLine.setSelected(false);
			select(drawing);
		}
		drawing = null;
		textpane.repaint();
	}

	private void select(PageShape s) {
		if (s == selected) return;
		selected = s;
		textpane.notifyExtensionSelectionChanged();
		textpane.repaint();
	}

	/** Relabels the buttons' tips from the language bundle of {@code locale}. */
	public void setLanguage(Locale locale) {
		ResourceBundle bundle = ResourceBundle.getBundle("language", locale,
				Thread.currentThread().getContextClassLoader(), new ExternalXMLControl());
		btnRectangle.setToolTipText(bundle.getString("label.shape.rectangle"));
		btnEllipse.setToolTipText(bundle.getString("label.shape.ellipse"));
		btnLine.setToolTipText(bundle.getString("label.shape.line"));
		btnDelete.setToolTipText(bundle.getString("label.shape.delete"));
	}

	@Override
	public String getExtensionName() {
		return "shapes";
	}

	/** One line a shape: kind, page and the two corners. */
	@Override
	public byte[] saveState() {
		if (shapes.isEmpty()) return null;
		StringBuilder sb = new StringBuilder();
		for (PageShape s : shapes) {
			sb.append(s.kind).append(' ').append(s.page).append(' ').append(s.x1).append(' ').append(s.y1)
					.append(' ').append(s.x2).append(' ').append(s.y2).append('\n');
		}
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	/** A null state (a document without shapes) clears the layer. */
	@Override
	public void loadState(byte[] state) {
		List<PageShape> loaded = new ArrayList<>();
		if (state != null) {
			for (String line : new String(state, StandardCharsets.UTF_8).split("\n")) {
				if (line.isBlank()) continue;
				String[] f = line.trim().split(" ");
				loaded.add(new PageShape(Integer.parseInt(f[0]), Integer.parseInt(f[1]), Double.parseDouble(f[2]),
						Double.parseDouble(f[3]), Double.parseDouble(f[4]), Double.parseDouble(f[5])));
			}
		}
		shapes = loaded;
		drawing = null;
		select(null);
		textpane.repaint();
	}

	@Override
	public Object captureUndoState() {
		List<PageShape> copy = new ArrayList<>();
		for (PageShape s : shapes) copy.add(s.copy());
		return copy;
	}

	/** Copied again, so a later move does not change the state kept for redo. */
	@Override
	public void restoreUndoState(Object state) {
		List<PageShape> restored = new ArrayList<>();
		for (Object s : (List<?>) state) restored.add(((PageShape) s).copy());
		shapes = restored;
		drawing = null;
		select(null);
		textpane.repaint();
	}

	@Override
	public void paintPage(Graphics2D g, int pageIndex) {
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setStroke(new BasicStroke(STROKE));
		g.setColor(Color.BLACK);
		for (PageShape s : shapes) {
			if (s.page == pageIndex) g.draw(s.outline());
		}
		if (drawing != null && drawing.page == pageIndex) g.draw(drawing.outline());
		// The selection frame is for the screen only, not for paper.
		if (selected != null && selected.page == pageIndex && !(g instanceof PrinterGraphics)) {
			Rectangle2D box = selected.outline().getBounds2D();
			g.setColor(SELECTION_COLOR);
			g.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] { 4f, 3f }, 0f));
			g.draw(new Rectangle2D.Double(box.getX() - GRIP, box.getY() - GRIP, box.getWidth() + 2 * GRIP,
					box.getHeight() + 2 * GRIP));
		}
	}

	/** The outlines as a stroked path each, in points with y up from the page's foot. */
	@Override
	public String pdfPageOperators(int pageIndex, double pageHeightPt, double ptPerPx) {
		AffineTransform toPdf = new AffineTransform(ptPerPx, 0, 0, -ptPerPx, 0, pageHeightPt);
		StringBuilder sb = new StringBuilder();
		double[] c = new double[6];
		for (PageShape s : shapes) {
			if (s.page != pageIndex) continue;
			for (PathIterator it = s.outline().getPathIterator(toPdf); !it.isDone(); it.next()) {
				switch (it.currentSegment(c)) {
				case PathIterator.SEG_MOVETO: sb.append(pt(c[0])).append(' ').append(pt(c[1])).append(" m\n"); break;
				case PathIterator.SEG_LINETO: sb.append(pt(c[0])).append(' ').append(pt(c[1])).append(" l\n"); break;
				case PathIterator.SEG_CUBICTO:
					sb.append(pt(c[0])).append(' ').append(pt(c[1])).append(' ').append(pt(c[2])).append(' ')
							.append(pt(c[3])).append(' ').append(pt(c[4])).append(' ').append(pt(c[5])).append(" c\n");
					break;
				case PathIterator.SEG_CLOSE: sb.append("h\n"); break;
				}
			}
			sb.append("S\n");
		}
		if (sb.length() == 0) return null;
		return "q 0 0 0 RG " + pt(STROKE * ptPerPx) + " w\n" + sb + "Q";
	}

	private static String pt(double v) {
		return String.format(Locale.ROOT, "%.2f", v);
	}
}
