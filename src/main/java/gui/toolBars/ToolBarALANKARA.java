/*
 * Two icon buttons sit in a fixed, borderless JToolBar, and both report to this panel's
 * actionPerformed. That method shows the command in the shared status bar, runs the matching
 * KavanaAramba operation on a fresh instance, then resets the status text. Errors from the
 * operation are shown in a dialog rather than thrown.
 */
package gui.toolBars;

import commons.FontSettings;

import gui.KavanaStatusBar;

import norriro.LanguageManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.text.BadLocationException;

import textProcessor.KavanaAramba;

public class ToolBarALANKARA extends JPanel implements ActionListener{
	private static final long serialVersionUID = 1L;
	private JToolBar alankaraToolBar;
	private JButton prasaButton;
	private JButton alankaraButton;

	/**
	 * The status bar comes from KavanaStatusBar.getInstance() once, when the panel is constructed.
	 */
	private KavanaStatusBar statusBar = KavanaStatusBar.getInstance();
	
	public ToolBarALANKARA(String defaultFont) { 
	  this.setOpaque(true);
	  this.setSize(this.getPreferredSize());
	  setName("ಅಲಂಕಾರ");
	  // Font for Tool Buttons
	  Font buttonFont = new Font(defaultFont, Font.PLAIN,(int) (FontSettings.defaultFontSize * ( 96.0/72.0)));
			
	  Image img = null;

	  alankaraButton = new JButton("ಅಲಂಕಾರ");
	    	alankaraButton.setFont(buttonFont);
        // The icon, the 80x80 size and the text positions are all set inside the try. On an
        // IOException the button keeps only its text and default size.
        try {
            img = ImageIO.read(getClass().getResource("/Resources/Alankara32.png"));
            // The image is scaled to 32x32, and the text is placed centred below it inside the
            // 80x80 button.
            Image newimg = img.getScaledInstance( 32, 32,  java.awt.Image.SCALE_SMOOTH ) ;
            alankaraButton.setIcon(new ImageIcon(newimg));
 	    	alankaraButton.setPreferredSize(new Dimension(80, 80));
    		alankaraButton.setVerticalTextPosition(SwingConstants.BOTTOM);
 	    	alankaraButton.setHorizontalTextPosition(SwingConstants.CENTER);
        } catch (IOException e) 
          {e.printStackTrace();}

         prasaButton = new JButton("ಪ್ರಾಸ");
         try {
             img = ImageIO.read(getClass().getResource("/Resources/Prasa32.png"));
             Image newimg = img.getScaledInstance( 32, 32,  java.awt.Image.SCALE_SMOOTH ) ;
             prasaButton.setIcon(new ImageIcon(newimg));
  	    	prasaButton.setPreferredSize(new Dimension(80, 80));
     		prasaButton.setVerticalTextPosition(SwingConstants.BOTTOM);
  	    	prasaButton.setHorizontalTextPosition(SwingConstants.CENTER);
         } catch (IOException e) 
           {e.printStackTrace();}
	 
	     alankaraButton.addActionListener(this);
	     prasaButton.addActionListener(this);

		    alankaraToolBar = new JToolBar("ಅಲಂಕಾರ");
		    alankaraToolBar.setFloatable(false);
		    alankaraToolBar.setRollover(true);
		    alankaraToolBar.setOpaque(false);
		    alankaraToolBar.setBorderPainted(false);
		     
		    alankaraToolBar.add(alankaraButton);
		    alankaraToolBar.addSeparator(new Dimension(2,15));
		    alankaraToolBar.add(prasaButton);
		    alankaraToolBar.addSeparator(new Dimension(5,10));
		    // In Swing, a button's action command falls back to its text when unset. Setting it
		    // explicitly keeps the switch strings matching even if the label text changes.
		    prasaButton.setActionCommand("ಪ್ರಾಸ");
		    alankaraButton.setActionCommand("ಅಲಂಕಾರ");
	
		    LanguageManager.register(prasaButton, "button.alankara.prasa");
		    LanguageManager.register(alankaraButton, "button.alankara.alankara");	     
	      
		    add(alankaraToolBar, BorderLayout.PAGE_START);
	}

	/**
	 * The status pane shows the command while the action runs on the event thread. Afterwards it
	 * is always reset, including for commands that match no case.
	 */
	public void actionPerformed(ActionEvent e) {
		 String aCommand	=	e.getActionCommand();
     statusBar.setStatusPane(aCommand);
	 switch (aCommand) {
     	   case "ಅಲಂಕಾರ":    		   actionAlankara();       		      		   
     		   break;
           case "ಯಮಕ":
           	   break;
     	   case "ಪ್ರಾಸ":    		   AddPrasa();
     		   break;
       }
		statusBar.setStatusPane("ಸಿದ್ಧ");
	 }

/**
 * A new KavanaAramba is made per click. A BadLocationException is printed and shown in a dialog
 * titled with the button's current text.
 */
private void actionAlankara()
 {KavanaAramba analyse = new KavanaAramba();
  try { analyse.AddAlankara(); }
    catch (BadLocationException e3) {e3.printStackTrace();
      JOptionPane.showMessageDialog(this, e3.toString(), alankaraButton.getText(), JOptionPane.ERROR_MESSAGE);}
  }
    
   /**
    * Handled in the same way as actionAlankara, but the dialog is titled with the prasa button's
    * text.
    */
   private void AddPrasa() {
    	KavanaAramba analyse = new KavanaAramba();
    	try {analyse.AddPrasa(); }
    	catch (BadLocationException e1)     {e1.printStackTrace();
    	  JOptionPane.showMessageDialog(this, e1.toString(), prasaButton.getText(), JOptionPane.ERROR_MESSAGE);}
      }  
}
