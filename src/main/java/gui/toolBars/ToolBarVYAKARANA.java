/*
 * Builds a panel holding a floatable toolbar of Kannada grammar buttons and runs a grammar action
 * when one is clicked. Each button gets a label, a 32x32 icon scaled from a classpath image, an
 * action command equal to that label and a LanguageManager key. Every button reports to this
 * panel's actionPerformed, which shows the command in the status bar and then dispatches on it.
 * The selection-based handlers read the text pane's selection and pass it to an analyser
 * (KriyaPrakarana, NaamaPrakarana, Vibhakti2 or Vakya). They show the result text in a new
 * PanelKriyaPrakarana that replaces everything in the shared right-hand layered pane. The other
 * handlers hand off to KavanaAramba or Vakya, or show a dialog, and setPanelSize keeps the newest
 * result panel fitted to the layered pane across resizes.
 */
package gui.toolBars;

import commons.FontSettings;

import gui.KavanaFrame;
import gui.KavanaStatusBar;
import gui.KavanaTextPane;
import gui.LayeredPaneRight;

import norriro.LanguageManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.IOException;
import java.util.HashMap;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.text.BadLocationException;

import panels.PanelKriyaPrakarana;

import textProcessor.KavanaAramba;

import vyakarana.KriyaPrakarana;
import vyakarana.NaamaPrakarana;
import vyakarana.Vakya;
import vyakarana.Vibhakti2;

public class ToolBarVYAKARANA extends JPanel implements ActionListener{

	/**
	 * ವ್ಯಾಕರಣಕ್ಕೆ ಸಂಭಂಧಿಸಿದ ಎಲ್ಲಾ ವಿಷಯಗಳನ್ನೂ ನಿರ್ವಹಿಸುತ್ತದೆ, 
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Toolbar that holds the buttons and separators; it is the only component this panel adds to
	 * itself.
	 */
	private JToolBar vyakaranaToolBar;
	
	private JButton sandhiButton;
	private JButton vistharaButton;
	private JButton tatsamaButton;
	private JButton samaasaButton;
	private JButton vakyaButton;
	private JButton kriyaVishleshaneButton;
	private JButton namaVishleshaneButton;
	private JButton vibhaktiButton;
	private JButton RoopaNishpattiButton;
	
	/**
	 * Singleton right-hand pane shared with the rest of the GUI; each selection-based handler
	 * clears it completely before adding its own result panel.
	 */
	private JLayeredPane layeredPane;
	/**
	 * Listener most recently added to the layered pane by setPanelSize, kept so the next call can
	 * remove it; it is null until the first call, and AWT ignores removing a null listener.
	 */
	private ComponentAdapter layeredPaneResizeListener;
	/**
	 * Listener most recently added to the frame's content pane by setPanelSize, kept for removal
	 * on the next call in the same way.
	 */
	private ComponentAdapter frameResizeListener;
	/**
	 * Status bar singleton fetched once at construction; actionPerformed writes every incoming
	 * command to it.
	 */
	private KavanaStatusBar statusBar = KavanaStatusBar.getInstance();
	
	/**
	 * The defaultFont argument is a font family name used for every button label; the size comes
	 * from FontSettings, not from the caller.
	 */
	public ToolBarVYAKARANA(String defaultFont){
		layeredPane = LayeredPaneRight.getInstance();
		
		this.setSize(this.getPreferredSize());
		this.setName("ವ್ಯಾಕರಣ");
		
		this.setOpaque(true);
		
		// Converts the configured point size to pixels at 96 per inch, truncating: a size of 12
		// gives 12*96/72 = 16, and 13 gives 17.33, which becomes 17.
		Font buttonFont = new Font(defaultFont, Font.PLAIN, (int)(FontSettings.defaultFontSize*96.0/72.0));
		
		//ಸಂಧಿ
		sandhiButton = new JButton("ಸಂಧಿ");
		sandhiButton.setFont(buttonFont);
		// One Image variable is reused by every icon block below; each block reads into it again
		// before scaling.
		Image img = null;
		try {
			// If the resource is absent, getResource returns null and ImageIO.read throws
			// IllegalArgumentException, which this catch does not handle; only IOException from
			// reading an existing image is caught here.
			img = ImageIO.read(getClass().getResource("/Resources/Sandhi32.png"));
			// Any source image is scaled to exactly 32x32, so icon files of any size give buttons
			// of the same look.
			Image newimg = img.getScaledInstance(32, 32,java.awt.Image.SCALE_SMOOTH); 
			sandhiButton.setIcon(new ImageIcon(newimg));
			// Size and text position are set inside the try, so if the icon fails to load the
			// button keeps its default size and text layout.
			sandhiButton.setPreferredSize(new Dimension(80,80));
			sandhiButton.setVerticalTextPosition(AbstractButton.BOTTOM);;
			sandhiButton.setHorizontalTextPosition(AbstractButton.CENTER);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		//ವಿಸ್ತಾರ
		vistharaButton = new JButton("ವಿಸ್ತಾರ");
		vistharaButton.setFont(buttonFont);
		try {
			img = ImageIO.read(getClass().getResource("/Resources/Vibhajane32.png"));
			Image newimg = img.getScaledInstance(32, 32,java.awt.Image.SCALE_SMOOTH); 
			vistharaButton.setIcon(new ImageIcon(newimg));
			vistharaButton.setPreferredSize(new Dimension(80,80));
			vistharaButton.setVerticalTextPosition(AbstractButton.BOTTOM);;
			vistharaButton.setHorizontalTextPosition(AbstractButton.CENTER);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		//ಸಮಾಸ
		samaasaButton = new JButton("ಸಮಾಸ");
		samaasaButton.setFont(buttonFont);
		try {
			img = ImageIO.read(getClass().getResource("/Resources/Samaasa.png"));
			Image newimg = img.getScaledInstance(32, 32,java.awt.Image.SCALE_SMOOTH); 
			samaasaButton.setIcon(new ImageIcon(newimg));
			samaasaButton.setPreferredSize(new Dimension(80,80));
			samaasaButton.setVerticalTextPosition(AbstractButton.BOTTOM);;
			samaasaButton.setHorizontalTextPosition(AbstractButton.CENTER);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		//ತತ್ಸಮ ತದ್ಭವ		tatsamaButton
		tatsamaButton = new JButton("ತತ್ಸಮ ತದ್ಭವ");
		tatsamaButton.setFont(buttonFont);
		try {
			img = ImageIO.read(getClass().getResource("/Resources/Tatsama.png"));
			Image newimg = img.getScaledInstance(32, 32,java.awt.Image.SCALE_SMOOTH); 
			tatsamaButton.setIcon(new ImageIcon(newimg));
			tatsamaButton.setPreferredSize(new Dimension(80,80));
			tatsamaButton.setVerticalTextPosition(AbstractButton.BOTTOM);;
			tatsamaButton.setHorizontalTextPosition(AbstractButton.CENTER);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		//ಕ್ರಿಯಾಪದ
		kriyaVishleshaneButton = new JButton("ಕ್ರಿಯಾಪದ");
		kriyaVishleshaneButton.setFont(buttonFont);
		try {
			img = ImageIO.read(getClass().getResource("/Resources/KriyaPada32.png"));
			Image newimg = img.getScaledInstance(32, 32,java.awt.Image.SCALE_SMOOTH); 
			kriyaVishleshaneButton.setIcon(new ImageIcon(newimg));
			kriyaVishleshaneButton.setPreferredSize(new Dimension(80,80));
			kriyaVishleshaneButton.setVerticalTextPosition(AbstractButton.BOTTOM);;
			kriyaVishleshaneButton.setHorizontalTextPosition(AbstractButton.CENTER);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		//ನಾಮಪದ
		namaVishleshaneButton = new JButton("ನಾಮಪದ");
		namaVishleshaneButton.setFont(buttonFont);
		try {
			img = ImageIO.read(getClass().getResource("/Resources/Naamapada.png"));
			Image newimg = img.getScaledInstance(32, 32,java.awt.Image.SCALE_SMOOTH); 
			namaVishleshaneButton.setIcon(new ImageIcon(newimg));
			namaVishleshaneButton.setPreferredSize(new Dimension(80,80));
			namaVishleshaneButton.setVerticalTextPosition(AbstractButton.BOTTOM);;
			namaVishleshaneButton.setHorizontalTextPosition(AbstractButton.CENTER);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		//ವಿಭಕ್ತಿ
		vibhaktiButton = new JButton("ವಿಭಕ್ತಿ");
		vibhaktiButton.setFont(buttonFont);
		try {
			img = ImageIO.read(getClass().getResource("/Resources/Vibhakti.png"));
			Image newimg = img.getScaledInstance(32, 32,java.awt.Image.SCALE_SMOOTH); 
			vibhaktiButton.setIcon(new ImageIcon(newimg));
			vibhaktiButton.setPreferredSize(new Dimension(80,80));
			vibhaktiButton.setVerticalTextPosition(AbstractButton.BOTTOM);;
			vibhaktiButton.setHorizontalTextPosition(AbstractButton.CENTER);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		//ವಾಕ್ಯ
		vakyaButton = new JButton("ವಾಕ್ಯ");
		vakyaButton.setFont(buttonFont);
		try {
			img = ImageIO.read(getClass().getResource("/Resources/Vaakya.png"));
			Image newimg = img.getScaledInstance(32, 32,java.awt.Image.SCALE_SMOOTH); 
			vakyaButton.setIcon(new ImageIcon(newimg));
			vakyaButton.setPreferredSize(new Dimension(80,80));
			vakyaButton.setVerticalTextPosition(AbstractButton.BOTTOM);;
			vakyaButton.setHorizontalTextPosition(AbstractButton.CENTER);
		} catch (IOException e) {
			e.printStackTrace();
		}

		//ರೂಪನಿಷ್ಪತ್ತಿ
		RoopaNishpattiButton = new JButton("ರೂಪನಿಷ್ಪತ್ತಿ");
		RoopaNishpattiButton.setFont(buttonFont);
		try {
			img = ImageIO.read(getClass().getResource("/Resources/RoopaNishpatti.png"));
			Image newimg = img.getScaledInstance(32, 32,java.awt.Image.SCALE_SMOOTH); 
			RoopaNishpattiButton.setIcon(new ImageIcon(newimg));
			// This button is 82 pixels wide where the others are 80.
			RoopaNishpattiButton.setPreferredSize(new Dimension(82,80));
			RoopaNishpattiButton.setVerticalTextPosition(AbstractButton.BOTTOM);;
			RoopaNishpattiButton.setHorizontalTextPosition(AbstractButton.CENTER);
		} catch (IOException e) {
			e.printStackTrace();
		}

		
		// Every button uses this panel as its listener, so all clicks end in the single switch in
		// actionPerformed.
		sandhiButton.addActionListener(this);
		vistharaButton.addActionListener(this);
		tatsamaButton.addActionListener(this);
		samaasaButton.addActionListener(this);
		kriyaVishleshaneButton.addActionListener(this);
		namaVishleshaneButton.addActionListener(this);
		vibhaktiButton.addActionListener(this);
		vakyaButton.addActionListener(this);
		RoopaNishpattiButton.addActionListener(this);
		
		// The toolbar can be dragged out of the panel because it is floatable; rollover gives
		// buttons a hover effect.
		vyakaranaToolBar = new JToolBar("ವ್ಯಾಕರಣ");
		vyakaranaToolBar.setFloatable(true);		
		vyakaranaToolBar.setRollover(true);
		vyakaranaToolBar.setOpaque(false);
		vyakaranaToolBar.setBorderPainted(false);
		
		//ಸಂಧಿ
		vyakaranaToolBar.add(sandhiButton);
		// A sized separator adds a fixed 5x10 gap with no line, while the JSeparator entries below
		// draw a visible vertical line between button groups.
		vyakaranaToolBar.addSeparator(new Dimension(5, 10));
		//ವಿಸ್ತಾರ
		vyakaranaToolBar.add(vistharaButton);
		vyakaranaToolBar.addSeparator(new Dimension(5, 10));
		vyakaranaToolBar.add(new JSeparator(SwingConstants.VERTICAL));
		vyakaranaToolBar.addSeparator(new Dimension(5, 10));
		//ತತ್ಸಮ ತದ್ಭವ
		vyakaranaToolBar.add(tatsamaButton);
		vyakaranaToolBar.addSeparator(new Dimension(5, 10));
		vyakaranaToolBar.add(new JSeparator(SwingConstants.VERTICAL));
		vyakaranaToolBar.addSeparator(new Dimension(5, 10));
		//ಕ್ರಿಯಾಪದ
		vyakaranaToolBar.add(kriyaVishleshaneButton);
		vyakaranaToolBar.addSeparator(new Dimension(5, 10));
		//ನಾಮಪದ
		vyakaranaToolBar.add(namaVishleshaneButton);
		vyakaranaToolBar.addSeparator(new Dimension(5, 10));
		//ವಿಭಕ್ತಿ
		vyakaranaToolBar.add(vibhaktiButton);
		vyakaranaToolBar.addSeparator(new Dimension(5, 10));
		//ವಾಕ್ಯ
		vyakaranaToolBar.add(vakyaButton);
		vyakaranaToolBar.addSeparator(new Dimension(5, 10));
		//ರೂಪನಿಷ್ಪತ್ತಿ
		vyakaranaToolBar.add(RoopaNishpattiButton);		
		
		// Commands are set apart from the button text, so dispatch compares against these fixed
		// strings, not against the label a button shows; each string here must match a case in
		// actionPerformed.
		sandhiButton.setActionCommand("ಸಂಧಿ");
		vistharaButton.setActionCommand("ವಿಸ್ತಾರ");
		tatsamaButton.setActionCommand("ತತ್ಸಮ ತದ್ಭವ");
		samaasaButton.setActionCommand("ಸಮಾಸ");
		kriyaVishleshaneButton.setActionCommand("ಕ್ರಿಯಾಪದ");
		namaVishleshaneButton.setActionCommand("ನಾಮಪದ");
		vibhaktiButton.setActionCommand("ವಿಭಕ್ತಿ");
		vakyaButton.setActionCommand("ವಾಕ್ಯ");
		RoopaNishpattiButton.setActionCommand("ರೂಪನಿಷ್ಪತ್ತಿ");
		
		// Each key is passed to LanguageManager together with its button; the action commands
		// above stay unchanged by these calls.
		LanguageManager.register(sandhiButton, "button.grammar.sandhi");
		LanguageManager.register(vistharaButton, "button.grammar.vistara");
		LanguageManager.register(tatsamaButton, "button.grammar.tatsama");
		LanguageManager.register(samaasaButton, "button.grammar.samaasa");
		LanguageManager.register(kriyaVishleshaneButton, "button.grammar.verb");
		LanguageManager.register(namaVishleshaneButton, "button.grammar.noun");
		LanguageManager.register(vibhaktiButton, "button.grammar.vibhakti");
		LanguageManager.register(vakyaButton, "button.grammar.sentence");
		LanguageManager.register(RoopaNishpattiButton, "button.grammar.roopaNishpatti");
		
		//add the toolbar to the panel
		add(vyakaranaToolBar, BorderLayout.PAGE_START);
		
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The status bar is updated before dispatch, so even a command with no matching case still
		// appears there and nothing else happens.
		String aCommand = e.getActionCommand();
		statusBar.setStatusPane(aCommand);
		switch(aCommand){
		case "ಸಂಧಿ" : {
			actionSandhi();
			break;
		}
			
		case "ವಿಭಕ್ತಿ" : {
			actionVibhakti();
			break;
		}
			
		case "ವಿಸ್ತಾರ" : {
			actionVisthara();
			break;
		}
			
		case "ತತ್ಸಮ ತದ್ಭವ" : {
			actionTatsamaTadbhava();
			break;
		}
			
		case "ಸಮಾಸ" : {
			// The compound-word action only shows a message dialog centred on the main frame, with
			// the label in the default font.
			action_ಸಮಾಸ();
			break;
		}			
		
		case "ನಾಮಪದ" : {			
			actionNamaPrakarana();
			break;
		}
			
		case "ಕ್ರಿಯಾಪದ" : {
			actionKriyaPrakarana();
			break;
		}
		
		case "ವಾಕ್ಯ" : {
			actionVakya();
			break;
		}
		
		case "ರೂಪನಿಷ್ಪತ್ತಿ" : {
			action_ರೂಪನಿಷ್ಪತ್ತಿ();
			break;
		}
		}
	}
	
	
	private void action_ಸಮಾಸ() {
		JLabel msglbl = new JLabel("ಸಮಾಸ ವಿಶ್ಲೇಷಣೆಯನ್ನು ಅಭಿವೃದ್ಧಿ ಮಾಡಲಾಗುತ್ತಿದೆ!..");
		msglbl.setFont(FontSettings.defaultFont);
		JOptionPane.showMessageDialog(KavanaFrame.getInstance(), msglbl);
	}

	private void actionTatsamaTadbhava() {
		// A new KavanaAramba is created for each click; a BadLocationException from the text work
		// is printed and the click otherwise has no effect.
		KavanaAramba analyse = new KavanaAramba();
		try {
			analyse.tadbhavaTatsama();
		} catch (BadLocationException e3) {
			e3.printStackTrace();
		}
	}	
	
	/**
	 * Returns a fresh constraints object on each call, anchored top-left, filling both ways, with
	 * weight 1.0 on both axes so the panel may take all spare space the layout manager gives.
	 */
	private GridBagConstraints getGBC(){
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;

		return gbc;
	}
	
	/**
	 * The sentence action delegates fully to Vakya; nothing is shown from here.
	 */
	private void actionVakya() {
		Vakya vakya = new Vakya();
		vakya.processVakya();
	}
	
	
	/**
	 * Analyses the selected sentence and shows the returned text in a result panel titled for
	 * sentence form analysis.
	 */
	private void action_ರೂಪನಿಷ್ಪತ್ತಿ() {
		KavanaTextPane textPane = KavanaTextPane.getInstance();		
		String SelectedText="";
		// JTextComponent.getSelectedText returns null when nothing is selected, so the
		// empty-string start value is always replaced and the null check below is needed.
		SelectedText = textPane.getSelectedText();
		
		if (SelectedText != null && !SelectedText.equals("")) {
			//ಕೊನೆಗೆ \r trim ಮಾಡಬೇಕು.
			//ಇದಕ್ಕೆ lastIndex of ಸರ್ವೋತ್ತಮ. 
			if(SelectedText.endsWith("\r")){
				// Runs only when the selection ends in a carriage return, and then removes every
				// carriage return in it, not just the last: "ab\r\ncd\r" becomes "ab\ncd", while a
				// selection ending in "\r\n" is left unchanged.
				String endText = "\r";
				int place = SelectedText.lastIndexOf(endText);

				if(place != -1){
					SelectedText = SelectedText.replace("\r", "");
				}
			}
			
			Vakya vakya = new Vakya();
			// The analyser returns one formatted string that is shown in the panel as-is.
			String vakyaPrakaranaString = vakya.analyseVakya(SelectedText);
			
			PanelKriyaPrakarana panelKriyaPrakarana = new PanelKriyaPrakarana("ವಾಕ್ಯ", "ರೂಪನಿಷ್ಪತ್ತಿ");			
			// The minimum size is this toolbar panel's size at the moment of the click.
			panelKriyaPrakarana.setMinimumSize(this.getSize());
			panelKriyaPrakarana.setTextAreaKriyaPada(vakyaPrakaranaString);				//ಒಂದು String ಬರುತ್ತದೆ. 
			// Sizing happens before the old content is removed; from this call on, the resize
			// listeners track this panel rather than any earlier one.
			setPanelSize(panelKriyaPrakarana);
			// removeAll also drops any component other code put in the shared pane, not only an
			// earlier result panel.
			layeredPane.removeAll();
			layeredPane.add(panelKriyaPrakarana, getGBC());
			
			layeredPane.repaint();
			layeredPane.revalidate();
		}
		else {
			// Without a selection only a red status message is shown; the other handlers use the
			// plain status call.
			KavanaStatusBar.getInstance().setStatusPane("ವಾಕ್ಯವನ್ನು ಆಯ್ಕೆ ಮಾಡಿ ಮುಂದುವರೆಸಿ.", Color.RED);
		}
		
	}
	
	/**
	 * KriyaPrakarana - ON Click of Kriya Vishleshane Button
	 */
	private void actionKriyaPrakarana(){
			
		KavanaTextPane textPane = KavanaTextPane.getInstance();		
		String SelectedText="";
		// Same selection rule as the form analysis: null or empty text skips the analysis and only
		// updates the status bar.
		SelectedText = textPane.getSelectedText();
		
		if (SelectedText != null && !SelectedText.equals("")) {
			//ಕೊನೆಗೆ \r trim ಮಾಡಬೇಕು.
			//ಇದಕ್ಕೆ lastIndex of ಸರ್ವೋತ್ತಮ. 
			if(SelectedText.endsWith("\r")){
				String endText = "\r";
				int place = SelectedText.lastIndexOf(endText);

				if(place != -1){
					SelectedText = SelectedText.replace("\r", "");
				}
			}
			KriyaPrakarana kriyaPrakarana = new KriyaPrakarana();			
			// The analyser returns a map of verb features, which the same KriyaPrakarana instance
			// then turns into display text.
			HashMap<String, String> kriya_Vishleshane = kriyaPrakarana.kriyaPrakaranaVishleshane(SelectedText);
						
			String kriyaPrakaranaString = kriyaPrakarana.Convert_HashMapToString(kriya_Vishleshane);
			// Unlike the other result handlers, this one sets no minimum size on the panel.
			PanelKriyaPrakarana panelKriyaPrakarana = new PanelKriyaPrakarana("ಕ್ರಿಯಾಪ್ರಕರಣ", "ಕ್ರಿಯಾಪದದ ಲಕ್ಷಣಗಳು");			
			panelKriyaPrakarana.setTextAreaKriyaPada(kriyaPrakaranaString);				//ಒಂದು String ಬರುತ್ತದೆ. 
			setPanelSize(panelKriyaPrakarana);
			layeredPane.removeAll();
			layeredPane.add(panelKriyaPrakarana, getGBC());
			
			layeredPane.repaint();
			layeredPane.revalidate();
		}
		else {
			KavanaStatusBar.getInstance().setStatusPane("ಕ್ರಿಯಾಪದವನ್ನು ಆಯ್ಕೆ ಮಾಡಿ ಮುಂದುವರೆಸಿ.");
		}
	}
	
	
	
	/**
	 * NaamaPrakarana - ON Click of Naama Vishleshane Button
	 */
	private void actionNamaPrakarana(){
		KavanaTextPane textPane = KavanaTextPane.getInstance();		
		String SelectedText="";
		// This handler removes no carriage returns, so the selection goes to the noun analyser
		// exactly as selected.
		SelectedText = textPane.getSelectedText();
		
		if (SelectedText != null && !SelectedText.equals("")) {
			NaamaPrakarana prakarana = new NaamaPrakarana();
			HashMap<String, String> map = prakarana.check_ನಾಮಪ್ರಕರಣ(SelectedText);
			
			PanelKriyaPrakarana panelKriyaPrakarana = new PanelKriyaPrakarana("ನಾಮಪ್ರಕರಣ", "ನಾಮಪದದ ಲಕ್ಷಣಗಳು");			
			panelKriyaPrakarana.setMinimumSize(this.getSize());
			
			// The map from check_ನಾಮಪ್ರಕರಣ is turned into text by the same NaamaPrakarana instance
			// that produced it.
			String outputText = prakarana.Convert_HashMapToString(map);
			panelKriyaPrakarana.setTextAreaKriyaPada(outputText);  			
			
			setPanelSize(panelKriyaPrakarana);
			layeredPane.removeAll();
			layeredPane.add(panelKriyaPrakarana, getGBC());			
			layeredPane.repaint();
			layeredPane.revalidate();
		}
		else {
			KavanaStatusBar.getInstance().setStatusPane("ನಾಮಪದವನ್ನು ಆಯ್ಕೆ ಮಾಡಿ ಮುಂದುವರೆಸಿ.");
			
		}
	}
	
	
	
	/**
	 * Vibhakti - for the ವಿಭಕ್ತಿ action command
	 */
	private void actionVibhakti(){
		KavanaTextPane textPane = KavanaTextPane.getInstance();		
		String SelectedText="";
		SelectedText = textPane.getSelectedText();
		
		if (SelectedText != null && !SelectedText.equals("")) 
		{
			Vibhakti2 vibhakti = new Vibhakti2();
			// The returned map is read by five fixed keys below; keys the analyser did not fill
			// yield null.
			HashMap<String, String> vibhaktiOutput = vibhakti.get_VibhakthiPratyaya(SelectedText);
			
			// Uses the same panel titles as the noun handler, so the two results look alike apart
			// from their text.
			PanelKriyaPrakarana panelKriyaPrakarana = new PanelKriyaPrakarana("ನಾಮಪ್ರಕರಣ", "ನಾಮಪದದ ಲಕ್ಷಣಗಳು");			
			panelKriyaPrakarana.setMinimumSize(this.getSize());
			
			StringBuilder buildString = new StringBuilder();
			// Each line is "label, two tabs, colon, value"; a missing key is formatted by %s as
			// "null", so a map without the root entry gives the line "ಮೂಲ\t\t: null".
			buildString.append(String.format("ನಾಮಪದ\t\t: %s\n", vibhaktiOutput.get("ನಾಮಪದ")));
			buildString.append(String.format("ವಿಭಕ್ತಿ\t\t: %s\n", vibhaktiOutput.get("ವಿಭಕ್ತಿ")));
			buildString.append(String.format("ಪ್ರತ್ಯಯ\t\t: %s\n", vibhaktiOutput.get("ಪ್ರತ್ಯಯ")));
			buildString.append(String.format("ಕಾರಕಾರ್ಥ\t\t: %s\n", vibhaktiOutput.get("ಕಾರಕಾರ್ಥ")));
			buildString.append(String.format("ಮೂಲ\t\t: %s\n", vibhaktiOutput.get("ಮೂಲ")));
			
			panelKriyaPrakarana.setTextAreaKriyaPada(buildString.toString());
			
			setPanelSize(panelKriyaPrakarana);
			layeredPane.removeAll();
			layeredPane.add(panelKriyaPrakarana, getGBC());
			
			layeredPane.repaint();
			layeredPane.revalidate();
		} else {
			KavanaStatusBar.getInstance().setStatusPane("ನಾಮಪದವನ್ನು ಆಯ್ಕೆ ಮಾಡಿ ಮುಂದುವರೆಸಿ.");
			
		}
	}

	/**
	 * ON Click of ಸಂಧಿ Button
	 */
	public void actionSandhi() {
			// Sandisu is called outside any try, so it raises no checked exception; its work and
			// any output are handled inside KavanaAramba.
			KavanaAramba analyse = new KavanaAramba();
			analyse.Sandisu();
	}
	
	
	public void actionVisthara() {
		KavanaAramba analyse = new KavanaAramba();
		try {
			// A BadLocationException from vibhajisu is printed and otherwise ignored.
			analyse.vibhajisu();
		} catch (BadLocationException e1) {
			e1.printStackTrace();
		}
	}
	
	
	/**
	 * Sizes the result panel to the layered pane and keeps it sized when the pane or the frame is resized.
	 */
	private void setPanelSize(Component panel){
		// The first placement leaves a 10-pixel left margin: with a 400-pixel pane, rightWidth is
		// 390 and the bounds are x=10, width 390, full height.
		int totalWidth = layeredPane.getWidth();
		int rightWidth = totalWidth - 10;
		int height = layeredPane.getHeight();		
		panel.setBounds(totalWidth-rightWidth,0,rightWidth,height);
		// Each call replaces the two listeners added by the previous call, so only the latest
		// panel keeps getting resized on later resize events.
		layeredPane.removeComponentListener(layeredPaneResizeListener);
		KavanaFrame.getInstance().getContentPane().removeComponentListener(frameResizeListener);
		// Assigning inside the call stores the new listener in the field, so the next setPanelSize
		// call can find and remove it.
		layeredPane.addComponentListener(layeredPaneResizeListener = new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				int width = layeredPane.getWidth();
				int height = layeredPane.getHeight();
				// Later resizes use a 5-pixel margin instead of the first 10: a pane grown to 600
				// gives x=5 and width 595.
				int rightWidth = width - 5;
				
				panel.setBounds(width-rightWidth,0,rightWidth,height);			
			}			
		});
		
		// The content pane gets its own listener, so resizing the frame refits the panel with the
		// same 5-pixel margin even if no resize event reaches the layered pane.
		KavanaFrame.getInstance().getContentPane().addComponentListener(frameResizeListener = new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				// This sizes the panel to the layered pane whenever the frame's content pane is
				// resized.
				Dimension newSize = layeredPane.getSize();
				int newRightWidth = newSize.width-5;
				panel.setBounds(newSize.width-newRightWidth, 0, newRightWidth, newSize.height);
				// Revalidating and repainting after the new bounds makes the panel lay out its
				// contents again at the new size.
				panel.revalidate();
				panel.repaint();
			}			
		});
	}
	
}
