/*
 * Builds a Swing toolbar of icon-and-label buttons that either run a text analysis step or swap a
 * panel into the application's shared right-hand layered pane. The constructor loads and scales
 * each icon, applies one font, wires every button to this object as its ActionListener and fixes
 * each button's action command. actionPerformed switches on that command to pick a private
 * handler. Analysis handlers create a fresh KavanaAramba per click and call one of its methods,
 * while panel handlers create a fresh panel, clear the right pane and add the panel. setPanelSize
 * keeps one resize listener of its own on the right pane and one on the frame's content pane,
 * swapping both each time it places a panel.
 */
package gui.toolBars;

import commons.FontSettings;

import gui.KavanaFrame;
import gui.KavanaStatusBar;
import gui.LayeredPaneRight;

import norriro.LanguageManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLayeredPane;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.text.BadLocationException;

import panels.PanelHosaVrittagalu;
import panels.PanelMeruPrastara;
import panels.PanelUddhistaPratyaya;
import panels.SwarachitaChandassu;

import textProcessor.KavanaAramba;

/**
 * Acts as the single ActionListener for all of its buttons, so dispatch relies on distinct action
 * command strings rather than on which button fired the event.
 */
public class ToolBarCHANDASSU extends javax.swing.JToolBar implements ActionListener {

    private static final long serialVersionUID = 1L;
    private javax.swing.JButton pratyekaButton;
    private javax.swing.JButton prastaraButton;
    private javax.swing.JButton prasaButton;
    private javax.swing.JButton chokkataButton;
    private javax.swing.JButton meruPrastaraButton;
    private javax.swing.JButton hosaVruttagaluButton;
    private javax.swing.JButton uddhistraPratyayaButton;
    private javax.swing.JButton swarachaneButton;
    private JLayeredPane rightPaneLayered;
    /**
     * Holds the listener that setPanelSize last put on the right pane, so the next call can remove
     * it before adding one for the new panel; it is null until the first panel handler that uses
     * setPanelSize runs.
     */
    private ComponentAdapter rightPaneResizeListener;
    /**
     * Same role as rightPaneResizeListener, but for the listener placed on the frame's content
     * pane.
     */
    private ComponentAdapter contentPaneResizeListener;
    private javax.swing.JButton vaidikaChandassuButton;
    /**
     * Obtained once at construction; actionPerformed writes to it before and after every handler.
     */
    private KavanaStatusBar statusBar = KavanaStatusBar.getInstance();

    public ToolBarCHANDASSU(String defaultFont) {
        this.setSize(this.getPreferredSize());

        // The right pane is a shared singleton, so every instance of this toolbar works on the
        // same pane.
        this.rightPaneLayered = LayeredPaneRight.getInstance();

        setName("ಛಂದಸ್ಸು");

        // Converts the configured point size to pixels at 96 pixels per inch, truncating: a
        // default size of 12 gives 12 * 96 / 72 = 16, and 10 gives 13.33, cast down to 13.
        Font buttonFont = new Font(defaultFont, Font.PLAIN, (int) (FontSettings.defaultFontSize * 96.0 / 72.0));
        // Stores the font as the look-and-feel default for Button.font, so buttons whose UI is
        // installed after this point anywhere in the application take it as their default font,
        // not only the ones built here.
        UIManager.put("Button.font", buttonFont);
        this.setFloatable(true);
        this.setRollover(true);
        this.setBorderPainted(false);
        this.setOpaque(false);

        pratyekaButton = new JButton("ಪ್ರತ್ಯೇಕ");
        // Reused across the loading blocks below; each block reads a PNG from the classpath and
        // scales it to 32x32 with smooth filtering.
        Image img = null;
        try {
            // The leading slash makes the resource path absolute on the classpath rather than
            // relative to this class's package.
            img = ImageIO.read(getClass().getResource("/Resources/Pratyeka32.png"));
            Image newimg = img.getScaledInstance(32, 32, Image.SCALE_SMOOTH);
            pratyekaButton.setIcon(new ImageIcon(newimg));
            pratyekaButton.setPreferredSize(new Dimension(80, 80));
            pratyekaButton.setVerticalTextPosition(AbstractButton.BOTTOM);
            pratyekaButton.setHorizontalTextPosition(AbstractButton.CENTER);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        prastaraButton = new JButton("ಪ್ರಸ್ತಾರ");
        try {
            img = ImageIO.read(getClass().getResource("/Resources/Prastara32.png"));
            Image newimg = img.getScaledInstance(32, 32, Image.SCALE_SMOOTH);
            prastaraButton.setIcon(new ImageIcon(newimg));
            prastaraButton.setPreferredSize(new Dimension(80, 80));
            prastaraButton.setVerticalTextPosition(AbstractButton.BOTTOM);
            prastaraButton.setHorizontalTextPosition(AbstractButton.CENTER);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        prasaButton = new JButton("ಪ್ರಾಸ");
        try {
            img = ImageIO.read(getClass().getResource("/Resources/Prasa32.png"));
            Image newimg = img.getScaledInstance(32, 32, Image.SCALE_SMOOTH);
            prasaButton.setIcon(new ImageIcon(newimg));
            prasaButton.setPreferredSize(new Dimension(80, 80));
            prasaButton.setVerticalTextPosition(AbstractButton.BOTTOM);
            prasaButton.setHorizontalTextPosition(AbstractButton.CENTER);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        chokkataButton = new JButton("ಸ್ವಚ್ಛ");
        try {
            img = ImageIO.read(getClass().getResource("/Resources/CleanVishleshane32.png"));
            Image newimg = img.getScaledInstance(32, 32, Image.SCALE_SMOOTH);
            chokkataButton.setIcon(new ImageIcon(newimg));
            chokkataButton.setPreferredSize(new Dimension(80, 80));
            chokkataButton.setVerticalTextPosition(AbstractButton.BOTTOM);
            chokkataButton.setHorizontalTextPosition(AbstractButton.CENTER);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        hosaVruttagaluButton = new JButton("ಹೊಸ ವೃತ್ತ");
        try {
            img = ImageIO.read(getClass().getResource("/Resources/Vrutta32.png"));
            Image newimg = img.getScaledInstance(32, 32, Image.SCALE_SMOOTH);
            hosaVruttagaluButton.setIcon(new ImageIcon(newimg));
            hosaVruttagaluButton.setPreferredSize(new Dimension(80, 80));
            hosaVruttagaluButton.setVerticalTextPosition(AbstractButton.BOTTOM);
            hosaVruttagaluButton.setHorizontalTextPosition(AbstractButton.CENTER);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        swarachaneButton = new JButton("ಸ್ವರಚನೆ");
        try {
            img = ImageIO.read(getClass().getResource("/Resources/Swarachane.png"));
            Image newimg = img.getScaledInstance(32, 32, Image.SCALE_SMOOTH);
            swarachaneButton.setIcon(new ImageIcon(newimg));
            swarachaneButton.setPreferredSize(new Dimension(80, 80));
            swarachaneButton.setVerticalTextPosition(AbstractButton.BOTTOM);
            swarachaneButton.setHorizontalTextPosition(AbstractButton.CENTER);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        meruPrastaraButton = new JButton("ಮೇರು ಪ್ರಸ್ತಾರ");
        // Only this button gets leading horizontal alignment; it and the vaidika button get a
        // wider 90x80 preferred size, the others 80x80.
        meruPrastaraButton.setHorizontalAlignment(SwingConstants.LEADING);
        try {
            img = ImageIO.read(getClass().getResource("/Resources/MeruPrastara.png"));
            Image newimg = img.getScaledInstance(32, 32, Image.SCALE_SMOOTH);
            meruPrastaraButton.setIcon(new ImageIcon(newimg));
            meruPrastaraButton.setPreferredSize(new Dimension(90, 80));
            meruPrastaraButton.setVerticalTextPosition(AbstractButton.BOTTOM);
            meruPrastaraButton.setHorizontalTextPosition(AbstractButton.CENTER);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        uddhistraPratyayaButton = new JButton("ಪ್ರಸ್ತಾರ ಪ್ರತ್ಯಯ");
        try {
            img = ImageIO.read(getClass().getResource("/Resources/txtFile.png"));
            Image newimg = img.getScaledInstance(32, 32, Image.SCALE_SMOOTH);
            uddhistraPratyayaButton.setIcon(new ImageIcon(newimg));
            uddhistraPratyayaButton.setPreferredSize(new Dimension(80, 80));
            uddhistraPratyayaButton.setVerticalTextPosition(AbstractButton.BOTTOM);
            uddhistraPratyayaButton.setHorizontalTextPosition(AbstractButton.CENTER);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        vaidikaChandassuButton = new JButton("ವೈದಿಕ ಪ್ರಸ್ತಾರ");
        try {
            img = ImageIO.read(getClass().getResource("/Resources/VaidikaPrastara32.png"));
            Image newimg = img.getScaledInstance(32, 32, Image.SCALE_SMOOTH);
            vaidikaChandassuButton.setIcon(new ImageIcon(newimg));
            vaidikaChandassuButton.setPreferredSize(new Dimension(90, 80));
            vaidikaChandassuButton.setVerticalTextPosition(AbstractButton.BOTTOM);
            vaidikaChandassuButton.setHorizontalTextPosition(AbstractButton.CENTER);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // Set the font for the buttons
        pratyekaButton.setFont(buttonFont);
        prastaraButton.setFont(buttonFont);
        prasaButton.setFont(buttonFont);
        chokkataButton.setFont(buttonFont);
        meruPrastaraButton.setFont(buttonFont);
        hosaVruttagaluButton.setFont(buttonFont);
        uddhistraPratyayaButton.setFont(buttonFont);
        swarachaneButton.setFont(buttonFont);

        // Each button reports its clicks to this object's actionPerformed.
        pratyekaButton.addActionListener(this);
        prastaraButton.addActionListener(this);
        prasaButton.addActionListener(this);
        chokkataButton.addActionListener(this);
        meruPrastaraButton.addActionListener(this);
        hosaVruttagaluButton.addActionListener(this);
        uddhistraPratyayaButton.addActionListener(this);
        swarachaneButton.addActionListener(this);
        vaidikaChandassuButton.addActionListener(this);


        // A nested toolbar built with the same font name; it is added directly after the vaidika
        // button, with no separator between them.
        ToolBarVAIDIKA vaidikaTBar = new ToolBarVAIDIKA(defaultFont);

        // Buttons alternate with spacing separators, and a visible vertical JSeparator line framed
        // by spaces divides the groups; the add order is the on-screen order.
        this.add(pratyekaButton);
        this.addSeparator(new Dimension(2, 15));
        this.add(prastaraButton);
        this.addSeparator(new Dimension(5, 15));
        this.add(new javax.swing.JSeparator(JSeparator.VERTICAL));
        this.addSeparator(new Dimension(2, 15));

        this.add(hosaVruttagaluButton);
        this.addSeparator(new Dimension(5, 15));
        this.add(swarachaneButton);
        this.addSeparator(new Dimension(5, 15));
        this.add(new javax.swing.JSeparator(JSeparator.VERTICAL));
        this.addSeparator(new Dimension(5, 15));
        this.add(meruPrastaraButton);
        this.addSeparator(new Dimension(5, 15));
        this.add(uddhistraPratyayaButton);
        this.addSeparator(new Dimension(5, 15));
        this.add(new javax.swing.JSeparator(JSeparator.VERTICAL));
        this.addSeparator(new Dimension(5, 15));

        this.add(vaidikaChandassuButton);
        this.add(vaidikaTBar);

        this.addSeparator(new Dimension(5, 15));
        this.add(new javax.swing.JSeparator(JSeparator.VERTICAL));
        this.addSeparator(new Dimension(5, 15));
        

        // Add action Command
        vaidikaChandassuButton.setActionCommand("ವೈದಿಕ ಪ್ರಸ್ತಾರ");
        // These explicit commands keep dispatch independent of the labels: without
        // setActionCommand, AbstractButton reports the button's current text as its command, so
        // any change to the visible text would stop matching the cases in actionPerformed.
        pratyekaButton.setActionCommand("ಪ್ರತ್ಯೇಕ");
        prastaraButton.setActionCommand("ಪ್ರಸ್ತಾರ");
        meruPrastaraButton.setActionCommand("ಮೇರು ಪ್ರಸ್ತಾರ");
        uddhistraPratyayaButton.setActionCommand("ಪ್ರಸ್ತಾರ ಪ್ರತ್ಯಯ");
        hosaVruttagaluButton.setActionCommand("ಹೊಸ ವೃತ್ತ");
        swarachaneButton.setActionCommand("ಸ್ವರಚನೆ");
        chokkataButton.setActionCommand("ಸ್ವಚ್ಛ");

        //---Register language---//
        LanguageManager.register(vaidikaChandassuButton, "button.chandassu.vaidika");
        // Registration under a key is separate from the action commands above, which remain the
        // values actionPerformed matches.
        LanguageManager.register(pratyekaButton, "button.chandassu.separate");
        LanguageManager.register(prastaraButton, "button.chandassu.prastara");
        LanguageManager.register(meruPrastaraButton, "button.chandassu.meru_prastara");
        LanguageManager.register(uddhistraPratyayaButton, "button.chandassu.prastara_pratyaya");
        LanguageManager.register(hosaVruttagaluButton, "button.chandassu.new_prosody");
        LanguageManager.register(swarachaneButton, "button.chandassu.new_rule");
        LanguageManager.register(chokkataButton, "button.chandassu.clean");
        
        // Added after everything else, including the trailing separator, so this button sits at
        // the far end of the toolbar.
        this.add(chokkataButton);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // The command is the fixed string set in the constructor, so the same string is shown in the
      // status bar and selects the case.
      final String aCommand = e.getActionCommand();
      statusBar.setStatusPane(aCommand);
      // Each case runs its handler synchronously on the thread delivering the event, the event
      // dispatch thread for button clicks, so the toolbar does not respond until the handler
      // returns.
      switch (aCommand) {
            case "ಪ್ರತ್ಯೇಕ":
                actionPratyeka();
                break;
            case "ಪ್ರಸ್ತಾರ":
                actionPrasthara();
                break;
            case "ಪ್ರಾಸ":
                AddPrasa();
                break;
            case "ಮೇರು ಪ್ರಸ್ತಾರ":
                actionMeruPrastara();
                break;
            case "ಪ್ರಸ್ತಾರ ಪ್ರತ್ಯಯ":
                actionUddistaPratyaya();
                break;
            case "ಹೊಸ ವೃತ್ತ":
                actionHosaVrittagalu();
                break;
            case "ಸ್ವರಚನೆ":
                actionSwarachane();
                break;
            case "ಸ್ವಚ್ಛ":
                cleanVishleshane();
                break;
            case "ವೈದಿಕ ಪ್ರಸ್ತಾರ":
                actionVaidikaPrastara();
                break;
            // Unmatched commands do nothing, but the status bar is still reset below.
            default:
                break;
        }
        // Runs after every case, including the default, so the status text set above is replaced
        // once the handler returns; an unchecked exception thrown by a handler would skip this
        // line.
        statusBar.setStatusPane("ಸಿದ್ಧ");
    }
    /**
     * Builds constraints that anchor at the top-left and let the component fill and take all extra
     * space in both directions; a new object is returned each call, so callers never share mutable
     * constraints. JLayeredPane receives it as the add constraint, and since it is not an Integer
     * the panel goes on the default layer.
     */
    private GridBagConstraints getGBC() {
        final GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        return gbc;
    }

    /**
     * Unlike the other panel handlers, this one does not call setPanelSize: it sizes the panel to
     * the full pane from x = 0 and leaves resizing to KavanaFrame.setupResizeListener.
     */
    private void actionSwarachane() {
        SwarachitaChandassu swarachanePane = new SwarachitaChandassu();
        rightPaneLayered.removeAll();
        // Bounds come from the pane's current size: an 800x700 pane gives (0, 0, 800, 700).
        swarachanePane.setBounds(0, 0, rightPaneLayered.getWidth(), rightPaneLayered.getHeight());

        KavanaFrame.getInstance().setupResizeListener(rightPaneLayered, swarachanePane);
        rightPaneLayered.add(swarachanePane, JLayeredPane.DEFAULT_LAYER);
        // repaint and revalidate follow the add so the removed contents disappear and the new
        // panel is laid out and drawn.
        rightPaneLayered.repaint();
        rightPaneLayered.revalidate();
        
    }

    /**
     * A new KavanaAramba is created per click; a BadLocationException is only printed, so the user
     * sees no error dialog and the status bar still resets.
     */
    private void cleanVishleshane() {
        KavanaAramba analyse = new KavanaAramba();
        try {
            analyse.cleanVishleshane();
        } catch (BadLocationException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * setPanelSize runs before removeAll: it reads the pane's current size and moves the resize
     * listeners to the new panel, then removeAll drops whatever panel was shown before.
     */
    private void actionMeruPrastara() {
        PanelMeruPrastara meruPrastaraPane = new PanelMeruPrastara();
        setPanelSize(meruPrastaraPane);
        rightPaneLayered.removeAll();
        rightPaneLayered.add(meruPrastaraPane, getGBC());
        rightPaneLayered.repaint();
        rightPaneLayered.revalidate();
    }

    /**
     * Same sequence as actionMeruPrastara; a new panel is built on each click, so a previously
     * shown one is never reused.
     */
    private void actionHosaVrittagalu() {
        PanelHosaVrittagalu HosaVrittagaluPane = new PanelHosaVrittagalu();
        setPanelSize(HosaVrittagaluPane);
        rightPaneLayered.removeAll();
        rightPaneLayered.add(HosaVrittagaluPane, getGBC());
        rightPaneLayered.repaint();
        rightPaneLayered.revalidate();
    }

    /**
     * Same sequence as actionMeruPrastara, with a new PanelUddhistaPratyaya per click.
     */
    private void actionUddistaPratyaya() {
        PanelUddhistaPratyaya uddhistaPratyayaPane = new PanelUddhistaPratyaya();
        setPanelSize(uddhistaPratyayaPane);
        rightPaneLayered.removeAll();
        rightPaneLayered.add(uddhistaPratyayaPane, getGBC());
        rightPaneLayered.repaint();
        rightPaneLayered.revalidate();
    }

    /**
     * Same structure as cleanVishleshane, calling GroupAkshara instead.
     */
    private void actionPratyeka() {
        KavanaAramba analyse = new KavanaAramba();
        try {
            analyse.GroupAkshara();
        } catch (BadLocationException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same structure as cleanVishleshane, calling AddChandassu.
     */
    private void actionPrasthara() {
        KavanaAramba analyse = new KavanaAramba();
        try {
            analyse.AddChandassu();
        } catch (BadLocationException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same structure as cleanVishleshane, calling the analyser's AddPrasa.
     */
    private void AddPrasa() {
        KavanaAramba analyse = new KavanaAramba();
        try {
            analyse.AddPrasa();
        } catch (BadLocationException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same structure as cleanVishleshane, calling AddChandassuVaidika.
     */
    private void actionVaidikaPrastara() {
        KavanaAramba analyse = new KavanaAramba();
        try {
            analyse.AddChandassuVaidika();
        } catch (BadLocationException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets the event source's background to light gray; it takes an ActionEvent rather than
     * overriding a MouseListener method, so it runs only when code calls it directly.
     */
    public void mouseEntered(ActionEvent e) {
        ((Component) e.getSource()).setBackground(Color.LIGHT_GRAY);
    }

    /**
     * Restores the source's background to the look-and-feel's control color.
     */
    public void mouseExited(ActionEvent e) {
        ((Component) e.getSource()).setBackground(UIManager.getColor("control"));
    }

    /**
     * A Border that draws a one-pixel rounded outline whose corner arc width and height both equal
     * the radius.
     */
    private static class RoundedBorder implements Border {

        private int radius;

        RoundedBorder(int radius) {
            this.radius = radius;
        }

        @Override
        public Insets getBorderInsets(Component c) {
            // Insets grow with the radius: radius 10 gives top 11, left 11, bottom 12, right 10.
            return new Insets(this.radius + 1, this.radius + 1, this.radius + 2, this.radius);
        }

        @Override
        public boolean isBorderOpaque() {
            return true;
        }

        @Override
        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            // Subtracting one keeps the outline inside the component, since drawRoundRect covers
            // width + 1 by height + 1 pixels.
            g.drawRoundRect(x, y, width - 1, height - 1, radius, radius);
        }
    }

    /**
     * Places the panel with a 10-pixel gap on the left: an 800x700 right pane gives panelWidth 790
     * and bounds (10, 0, 790, 700). It needs the pane's real size, since a pane not yet laid out
     * has width 0 and yields bounds (10, 0, -10, 0).
     */
    private void setPanelSize(Component panel) {
        int totalWidth = rightPaneLayered.getWidth();
        int panelWidth = totalWidth - 10;
        int height = rightPaneLayered.getHeight();
        panel.setBounds(totalWidth - panelWidth, 0, panelWidth, height);
        // Each call replaces the listener that the previous call added to the long-lived right
        // pane.
        rightPaneLayered.removeComponentListener(rightPaneResizeListener);
        // The removal above does nothing on the first call, when the field is still null, because
        // Component ignores a null listener.
        rightPaneResizeListener = new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // Recomputes from the pane's new size with a 5-pixel left gap: a pane resized to
                // 1000x600 gives bounds (5, 0, 995, 600).
                int width = rightPaneLayered.getWidth();
                int height = rightPaneLayered.getHeight();
                int rightWidth = width - 5;
                panel.setBounds(width - rightWidth, 0, rightWidth, height);
            }
        };
        // The anonymous listener captures this panel, so the pane keeps resizing it until the next
        // setPanelSize call removes the listener.
        rightPaneLayered.addComponentListener(rightPaneResizeListener);
        // This listener sizes the panel from the right pane whenever the content pane is resized.
        // Example: a right pane of 800x700 gives bounds (5, 0, 795, 700).
        KavanaFrame.getInstance().getContentPane().removeComponentListener(contentPaneResizeListener);
        // Replacing the stored listener means the content pane holds at most one listener from
        // this method, and the panel shown before stops being resized.
        contentPaneResizeListener = new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                Dimension newSize = rightPaneLayered.getSize();
                int newRightWidth = newSize.width - 5;
                panel.setBounds(newSize.width - newRightWidth, 0, newRightWidth, newSize.height);
                // Unlike the right-pane listener, this one also revalidates and repaints the panel
                // so its children are laid out for the new bounds.
                panel.revalidate();
                panel.repaint();
            }
        };
        KavanaFrame.getInstance().getContentPane().addComponentListener(contentPaneResizeListener);
    }
}
