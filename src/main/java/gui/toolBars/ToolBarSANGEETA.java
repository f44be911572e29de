/*
 * Builds a non-floating tool bar of four icon buttons and, when one is clicked, swaps the matching
 * panel into the shared right-hand layered pane from LayeredPaneRight. The constructor gives each
 * button an action command equal to a string that actionPerformed switches on, so a command and
 * its case must stay in step. setPanelSize fits each new panel to the pane and keeps it fitted
 * through one resize listener held in layeredResizeListener, which each click replaces. The nudi
 * case then swaps that listener for one that fills the whole pane.
 */
package gui.toolBars;

import commons.FontSettings;

import gui.LayeredPaneRight;

import norriro.LanguageListener;
import norriro.LanguageManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;

import panels.PanelParivartane;
import panels.PanelRaaga;
import panels.PanelSwara;
import panels.PanelTaala;

public class ToolBarSANGEETA extends JPanel implements ActionListener, LanguageListener {

	private static final long serialVersionUID = 1L;
	private JToolBar sangeetaToolBar;
	private JButton taalaButton, raagaButton, parivartaneButton, nudiButton;
	/**
	 * Shared pane: each click clears it and installs one panel, so panels from earlier clicks
	 * never stack.
	 */
	private JLayeredPane rightPaneLayered;
	// Shared resize listener reference for center pane
	private ComponentListener layeredResizeListener;

	public ToolBarSANGEETA(String defaultFont) {
		// Converts points to pixels at 96 per 72: 12 becomes 12 * 96.0 / 72.0 = 16, and the cast
		// truncates, so 10 gives 13.33 and then 13.
		final Font buttonFont = new Font(defaultFont, Font.PLAIN, (int) ((FontSettings.defaultFontSize * 96.0 / 72.0)));
		this.setSize(this.getPreferredSize());
		setName("sangeeta");
		// UIManager defaults are application-wide, so this font becomes the default for any button
		// whose UI is installed after this call, not only these four.
		UIManager.put("Button.font", buttonFont);
		this.setOpaque(true);
		rightPaneLayered = LayeredPaneRight.getInstance();

		taalaButton = new JButton("ತಾಳ(ಪ್ರಾಯೋಗಿಕ)");
		raagaButton = new JButton("ರಾಗ");
		parivartaneButton = new JButton("ಪರಿವರ್ತನೆ");
		nudiButton = new JButton("ನುಡಿ");
		// Commands are set explicitly, so changing a button's visible text alone does not change
		// which case in actionPerformed runs.
		taalaButton.setActionCommand("ತಾಳ(ಪ್ರಾಯೋಗಿಕ)");
		raagaButton.setActionCommand("ರಾಗ");
		parivartaneButton.setActionCommand("ಪರಿವರ್ತನೆ");
		nudiButton.setActionCommand("ನುಡಿ");

		// All four icons load in one try block. If a read fails, the button being set up and those
		// after it in this order (raaga, taala, parivartane, nudi) get no icon, font or text
		// placement, while the rest of the constructor still runs.
		try {
			Image img = ImageIO.read(getClass().getResource("/Resources/Raaga_48x.png"));
			// Each source image is scaled to 32 by 32 whatever its original size, and the label is
			// centred below it.
			Image newimg = img.getScaledInstance(32, 32, java.awt.Image.SCALE_SMOOTH);
			raagaButton.setIcon(new ImageIcon(newimg));
			raagaButton.setFont(buttonFont);
			raagaButton.setVerticalTextPosition(SwingConstants.BOTTOM);
			raagaButton.setHorizontalTextPosition(SwingConstants.CENTER);
			img = ImageIO.read(getClass().getResource("/Resources/Taala2.png"));
			newimg = img.getScaledInstance(32, 32, java.awt.Image.SCALE_SMOOTH);
			taalaButton.setIcon(new ImageIcon(newimg));
			taalaButton.setFont(buttonFont);
			taalaButton.setVerticalTextPosition(SwingConstants.BOTTOM);
			taalaButton.setHorizontalTextPosition(SwingConstants.CENTER);
			img = ImageIO.read(getClass().getResource("/Resources/Parivartane.png"));
			newimg = img.getScaledInstance(32, 32, java.awt.Image.SCALE_SMOOTH);
			parivartaneButton.setIcon(new ImageIcon(newimg));
			parivartaneButton.setFont(buttonFont);
			parivartaneButton.setVerticalTextPosition(SwingConstants.BOTTOM);
			parivartaneButton.setHorizontalTextPosition(SwingConstants.CENTER);
			img = ImageIO.read(getClass().getResource("/Resources/Nudi_48x.png"));
			newimg = img.getScaledInstance(32, 32, java.awt.Image.SCALE_SMOOTH);
			nudiButton.setIcon(new ImageIcon(newimg));
			nudiButton.setFont(buttonFont);
			nudiButton.setVerticalTextPosition(SwingConstants.BOTTOM);
			nudiButton.setHorizontalTextPosition(SwingConstants.CENTER);
		} catch (IOException e) {
			e.printStackTrace();
		}
		taalaButton.addActionListener(this);
		raagaButton.addActionListener(this);
		parivartaneButton.addActionListener(this);
		nudiButton.addActionListener(this);

		sangeetaToolBar = new JToolBar("ಸಂಗೀತ");
		// Fixed in place, highlighted on rollover and transparent, so the opaque panel behind it
		// shows through.
		sangeetaToolBar.setFloatable(false);
		sangeetaToolBar.setRollover(true);
		sangeetaToolBar.setOpaque(false);

		sangeetaToolBar.setSize(240, 100);
		sangeetaToolBar.add(raagaButton);
		sangeetaToolBar.addSeparator(new Dimension(5, 15));
		sangeetaToolBar.add(taalaButton);
		sangeetaToolBar.addSeparator(new Dimension(5, 15));
		sangeetaToolBar.add(parivartaneButton);
		sangeetaToolBar.addSeparator(new Dimension(5, 15));
		sangeetaToolBar.add(nudiButton);
		sangeetaToolBar.setBorderPainted(false);
		
		this.add(sangeetaToolBar, BorderLayout.NORTH);

		// Register for live language changes
		LanguageManager.register(taalaButton, "button.sangeeta.taala");
		LanguageManager.register(raagaButton, "button.sangeeta.raaga");
		LanguageManager.register(parivartaneButton, "button.sangeeta.parivartane");
		LanguageManager.register(nudiButton, "button.sangeeta.nudi");
	}

	// rounded corners
	private static class RoundedBorder implements Border {

		private int radius;

		RoundedBorder(int radius) {
			this.radius = radius;
		}

		/**
		 * Insets are top, left, bottom, right: radius plus one, radius plus one, radius plus two
		 * and radius. With radius 8 that is 9, 9, 10, 8.
		 */
		public Insets getBorderInsets(Component c) {
			return new Insets(this.radius + 1, this.radius + 1, this.radius + 2, this.radius);
		}

		public boolean isBorderOpaque() {
			return true;
		}

		public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
			// Width and height are cut by one so the right and bottom edges of the outline fall
			// inside the bounds; radius is both arc width and arc height.
			g.drawRoundRect(x, y, width - 1, height - 1, radius, radius);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Matches the command strings set in the constructor; any other command falls to default
		// and does nothing.
		switch (e.getActionCommand()) {
		case ("ರಾಗ"):
			// A new panel is built on every click, so whatever state the panel shown before held
			// is dropped when removeAll takes it out.
			PanelRaaga raagaPane = new PanelRaaga();
			setPanelSize(raagaPane);
			rightPaneLayered.removeAll();
			rightPaneLayered.add(raagaPane);
			rightPaneLayered.repaint();
			rightPaneLayered.revalidate();
			break;
		case ("ತಾಳ(ಪ್ರಾಯೋಗಿಕ)"):
			PanelTaala taalaPane = new PanelTaala();
			setPanelSize(taalaPane);
			rightPaneLayered.removeAll();
			rightPaneLayered.add(taalaPane);
			rightPaneLayered.repaint();
			rightPaneLayered.revalidate();
			break;

		case ("ಪರಿವರ್ತನೆ"):
			PanelParivartane parivartanePane = new PanelParivartane();
			setPanelSize(parivartanePane);
			rightPaneLayered.removeAll();
			rightPaneLayered.add(parivartanePane);
			rightPaneLayered.repaint();
			rightPaneLayered.revalidate();
			break;

		case ("ನುಡಿ"):
			PanelSwara nudiPane = new PanelSwara();
			setPanelSize(nudiPane);
			rightPaneLayered.removeAll();
			// Unlike the other cases, the panel is added to the default layer explicitly.
			rightPaneLayered.add(nudiPane, JLayeredPane.DEFAULT_LAYER);
			// Resize NudiPane to fill layered pane area
			nudiPane.setBounds(0, 0, rightPaneLayered.getWidth(), rightPaneLayered.getHeight());
			// Make sure it scales when the LayeredPaneRight scales
			for (ComponentListener l : rightPaneLayered.getComponentListeners()) {
				rightPaneLayered.removeComponentListener(l); // prevent duplicates
			}
			// The loop above removes every component listener on the pane, including the one
			// setPanelSize just added, so this one is left alone. The nudi pane therefore fills
			// the pane from x 0 instead of keeping setPanelSize's 10 pixel offset.
			layeredResizeListener = new ComponentAdapter() {
				@Override
				public void componentResized(ComponentEvent e) {
					// Reads the size on each resize: a pane grown to 1024 by 700 makes the nudi
					// pane 1024 by 700.
					nudiPane.setBounds(0, 0, rightPaneLayered.getWidth(), rightPaneLayered.getHeight());
					nudiPane.revalidate();
				}
			};
			rightPaneLayered.addComponentListener(layeredResizeListener);
			rightPaneLayered.repaint();
			rightPaneLayered.revalidate();
			break;

		default:
			break;
		}
	}

	/**
	 * Ensure the given panel fits within the current center pane (rightPaneLayered)
	 * and updates on resize. 10 px padding on the left side.
	 */
	private void setPanelSize(final Component panel) {
		// Only the listener stored by the previous call is removed, so repeated clicks do not pile
		// resize listeners onto the shared pane.
		if (layeredResizeListener != null) {
			rightPaneLayered.removeComponentListener(layeredResizeListener);
		}
		// The closure captures panel, so the listener always resizes the panel passed on this
		// call.
		final Runnable fit = () -> {
			int w = rightPaneLayered.getWidth();
			int h = rightPaneLayered.getHeight();
			// Leaves a 10 pixel gap on the left and clamps the width at zero: a pane of 800 by 600
			// gives bounds (10, 0, 790, 600), and a pane 6 pixels wide gives width 0 instead of
			// -4.
			panel.setBounds(10, 0, Math.max(0, w - 10), h);
			panel.revalidate();
			panel.repaint();
		};
		layeredResizeListener = new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				fit.run();
			}
		};
		rightPaneLayered.addComponentListener(layeredResizeListener);
		// Initial fit
		fit.run();
	}

	/**
	 * The body is empty, so a language change starts no work in this class.
	 */
	@Override
	public void languageChanged() {
	}
}
