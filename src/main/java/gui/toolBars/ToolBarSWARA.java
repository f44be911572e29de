/*
 * Builds a two-row grid of buttons that insert Kannada swara syllables and notation marks into the
 * shared KavanaTextPane at its caret. The constructor gives each button a font and a fixed grid
 * cell in an inner, non-floating JToolBar. It registers most buttons with LanguageManager under a
 * button.swara key and wires every button to this panel as its ActionListener. On a click,
 * actionPerformed reads the button's action command and inserts either the bare mark or a space
 * followed by the command text. It then applies the custom font at the caret again and hands focus
 * back to the pane. languageChanged only re-lays out and repaints the panel.
 */
package gui.toolBars;

import commons.Custom;
import commons.FontSettings;

import gui.KavanaTextPane;

import norriro.LanguageListener;
import norriro.LanguageManager;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToolBar;

/**
 * 
 *         ಸ್ವರ - toolbar for inserting swara notation symbols
 */

public class ToolBarSWARA extends JPanel implements ActionListener, LanguageListener {

	private static final long serialVersionUID = 1L;
	/**
	 * Pane captured once at construction; actionPerformed uses it for revalidate, repaint and
	 * focus, while the insertion itself goes through KavanaTextPane.getInstance() on each click.
	 */
	KavanaTextPane textpane;
	String currentFont;
	/**
	 * One Font instance from Custom, shared by every syllable and mark button except the four that
	 * are built from defaultFont.
	 */
	Font customFont;
	/**
	 * Read once from FontSettings when the panel is created; it sizes customFont and is the base
	 * of the scaled size used for the defaultFont buttons.
	 */
	int fontSize = FontSettings.defaultFontSize;
	
	private JToolBar swaraToolBar;
	/**
	 * Fields are grouped by kind: plain syllables, marks and punctuation, bare octave marks,
	 * syllables with char_Mandra, and syllables with char_taara.
	 */
	private JButton btnShadja,btnRishaba,btnGandara,btnMadyama,btnPanchama,btnDaivata,btnNishada;
	private JButton btnAaIli, btnDot,btnTaala,btnAvartha,btnEeDeergha,btnTaara,btnAtiTaara;
	private JButton btnMandra,btnAnuMandra,btnPushpa;
	private JButton btnShadjaMandra,btnRishabaMandra,btnGandaraMandra,btnMadyamaMandra,btnPanchamaMandra,btnDaivataMandra,btnNishadaMandra;
	private JButton btnShadjaStheera,btnRishabaStheera,btnGandaraStheera,btnMadyamaStheera,btnPanchamaStheera,btnDaivataStheera,btnNishadaStheera;
	
	/**
	 * defaultFont is a font family name, used only for the taala, dot, pushpa and avartha buttons;
	 * every other button uses customFont.
	 */
	public ToolBarSWARA(String defaultFont) {
		// The cast relies on JPanel's default FlowLayout; if another layout were installed before
		// this line, it would throw ClassCastException.
		FlowLayout flowLayout = (FlowLayout) getLayout();
		flowLayout.setAlignment(FlowLayout.LEFT);
		flowLayout.setAlignOnBaseline(true);
		
		customFont = Custom.get_customFont(fontSize);
		textpane = KavanaTextPane.getInstance();
		
		setName("ಸ್ವರ");
		setOpaque(true);
		
		swaraToolBar = new JToolBar();
		// Replaces the toolbar's usual single-line layout so buttons can be placed by gridx and
		// gridy into two rows.
		swaraToolBar.setLayout(new GridBagLayout()); // Set layout manager
		
		// Basic Settings
		swaraToolBar.setFloatable(false);
		// Rollover lets the button borders show on mouse hover, while the toolbar itself draws no
		// border and no background.
		swaraToolBar.setRollover(true);
		swaraToolBar.setOpaque(false);
		swaraToolBar.setBorderPainted(false);
		
		//ಮಂದ್ರ & ತಾರ 
			char char_taara          = '\uE000';
			// Together with char_taara above, these private-use code points (U+E000 to U+E004) are
			// the same literals matched as case labels in actionPerformed; if one changes here but
			// not there, its button falls to the default branch, which prefixes a space.
			char char_atitaara         = '\uE001';
			char char_Mandra        = '\uE002';
			char char_anuMandra       = '\uE003';
			char char_pushpa        = '\uE004';
			
			// Row 0, columns 0 to 6, holds each syllable followed by char_Mandra. The label is
			// also the action command, so a click inserts a space, the syllable and the mark.
			btnShadjaMandra    = new JButton("ಸ"+char_Mandra); btnShadjaMandra.setFont(customFont); btnShadjaMandra.addActionListener(this);
			
			// Each button gets its own constraints object. Fill BOTH stretches a button to its
			// cell, so every button in a column is as wide as the widest one. The right inset of 5
			// px leaves a gap before the next column.
			GridBagConstraints gbc1 = new GridBagConstraints();
			gbc1.fill = GridBagConstraints.BOTH;
			gbc1.insets = new Insets(0, 0, 0, 5);
			gbc1.gridx = 0;
			gbc1.gridy = 0;
			swaraToolBar.add(btnShadjaMandra, gbc1);
			
			btnRishabaMandra     = new JButton("ರಿ"+char_Mandra); btnRishabaMandra.setFont(customFont); btnRishabaMandra.addActionListener(this);			
			GridBagConstraints gbc2 = new GridBagConstraints();
			gbc2.fill = GridBagConstraints.BOTH;
			gbc2.insets = new Insets(0, 0, 0, 5);
			gbc2.gridx = 1;
			gbc2.gridy = 0;
			swaraToolBar.add(btnRishabaMandra, gbc2);
			
			btnGandaraMandra    = new JButton("ಗ"+char_Mandra); btnGandaraMandra.setFont(customFont); btnGandaraMandra.addActionListener(this);			
			GridBagConstraints gbc3 = new GridBagConstraints();
			gbc3.fill = GridBagConstraints.BOTH;
			gbc3.insets = new Insets(0, 0, 0, 5);
			gbc3.gridx = 2;
			gbc3.gridy = 0;
			swaraToolBar.add(btnGandaraMandra, gbc3);
			
			btnMadyamaMandra   = new JButton("ಮ"+char_Mandra); btnMadyamaMandra.setFont(customFont); btnMadyamaMandra.addActionListener(this);			
			GridBagConstraints gbc4 = new GridBagConstraints();
			gbc4.fill = GridBagConstraints.BOTH;
			gbc4.insets = new Insets(0, 0, 0, 5);
			gbc4.gridx = 3;
			gbc4.gridy = 0;
			swaraToolBar.add(btnMadyamaMandra, gbc4);
			
			btnPanchamaMandra    = new JButton("ಪ"+char_Mandra); btnPanchamaMandra.setFont(customFont); btnPanchamaMandra.addActionListener(this);			
			GridBagConstraints gbc5 = new GridBagConstraints();
			gbc5.fill = GridBagConstraints.BOTH;
			gbc5.insets = new Insets(0, 0, 0, 5);
			gbc5.gridx = 4;
			gbc5.gridy = 0;
			swaraToolBar.add(btnPanchamaMandra, gbc5);
			
			btnDaivataMandra   = new JButton("ದ"+char_Mandra); btnDaivataMandra.setFont(customFont); btnDaivataMandra.addActionListener(this);			
			GridBagConstraints gbc6 = new GridBagConstraints();
			gbc6.fill = GridBagConstraints.BOTH;
			gbc6.insets = new Insets(0, 0, 0, 5);
			gbc6.gridx = 5;
			gbc6.gridy = 0;
			swaraToolBar.add(btnDaivataMandra, gbc6);
			
			btnNishadaMandra  = new JButton("ನಿ"+char_Mandra); btnNishadaMandra.setFont(customFont); btnNishadaMandra.addActionListener(this);			
			GridBagConstraints gbc7 = new GridBagConstraints();
			gbc7.fill = GridBagConstraints.BOTH;
			gbc7.insets = new Insets(0, 0, 0, 5);
			gbc7.gridx = 6;
			gbc7.gridy = 0;
			swaraToolBar.add(btnNishadaMandra, gbc7);

			//---------------------------------------------------------
			
			btnShadja    = new JButton("ಸ"); btnShadja.setFont(customFont); btnShadja.addActionListener(this);			
			// The plain syllables continue row 0 at columns 7 to 13; clicking ಸ reaches the
			// default branch and inserts " ಸ".
			GridBagConstraints gbc11 = new GridBagConstraints();
			gbc11.fill = GridBagConstraints.BOTH;
			gbc11.insets = new Insets(0, 0, 0, 5);
			gbc11.gridx = 7;
			gbc11.gridy = 0;
			swaraToolBar.add(btnShadja, gbc11);
			
			btnRishaba     = new JButton("ರಿ"); btnRishaba.setFont(customFont); btnRishaba.addActionListener(this);			
			GridBagConstraints gbc21 = new GridBagConstraints();
			gbc21.fill = GridBagConstraints.BOTH;
			gbc21.insets = new Insets(0, 0, 0, 5);
			gbc21.gridx = 8;
			gbc21.gridy = 0;
			swaraToolBar.add(btnRishaba, gbc21);
			
			btnGandara    = new JButton("ಗ"); btnGandara.setFont(customFont); btnGandara.addActionListener(this);			
			GridBagConstraints gbc31 = new GridBagConstraints();
			gbc31.fill = GridBagConstraints.BOTH;
			gbc31.insets = new Insets(0, 0, 0, 5);
			gbc31.gridx = 9;
			gbc31.gridy = 0;
			swaraToolBar.add(btnGandara, gbc31);
			
			btnMadyama   = new JButton("ಮ"); btnMadyama.setFont(customFont); btnMadyama.addActionListener(this);			
			GridBagConstraints gbc41 = new GridBagConstraints();
			gbc41.fill = GridBagConstraints.BOTH;
			gbc41.insets = new Insets(0, 0, 0, 5);
			gbc41.gridx = 10;
			gbc41.gridy = 0;
			swaraToolBar.add(btnMadyama, gbc41);
			
			btnPanchama    = new JButton("ಪ"); btnPanchama.setFont(customFont); btnPanchama.addActionListener(this);			
			GridBagConstraints gbc51 = new GridBagConstraints();
			gbc51.fill = GridBagConstraints.BOTH;
			gbc51.insets = new Insets(0, 0, 0, 5);
			gbc51.gridx = 11;
			gbc51.gridy = 0;
			swaraToolBar.add(btnPanchama, gbc51);
			
			btnDaivata   = new JButton("ದ"); btnDaivata.setFont(customFont); btnDaivata.addActionListener(this);			
			GridBagConstraints gbc61 = new GridBagConstraints();
			gbc61.fill = GridBagConstraints.BOTH;
			gbc61.insets = new Insets(0, 0, 0, 5);
			gbc61.gridx = 12;
			gbc61.gridy = 0;
			swaraToolBar.add(btnDaivata, gbc61);
			
			btnNishada = new JButton("ನಿ"); btnNishada.setFont(customFont); btnNishada.addActionListener(this);			
			GridBagConstraints gbc71 = new GridBagConstraints();
			gbc71.fill = GridBagConstraints.BOTH;
			gbc71.insets = new Insets(0, 0, 0, 5);
			gbc71.gridx = 13;
			gbc71.gridy = 0;
			swaraToolBar.add(btnNishada, gbc71);
	    	
			/* ಸ್ಥಾಯಿ - MIDDLE ROW */
			//***********************************************************************************
			
			btnShadjaStheera    = new JButton("ಸ"+char_taara); btnShadjaStheera.setFont(customFont); btnShadjaStheera.addActionListener(this);			
			// Row 1, columns 0 to 6, repeats the seven syllables in the same order as row 0, each
			// followed by char_taara, so every button sits under its char_Mandra counterpart.
			GridBagConstraints gbc12 = new GridBagConstraints();
			gbc12.fill = GridBagConstraints.BOTH;
			gbc12.insets = new Insets(0, 0, 0, 5);
			gbc12.gridx = 0;
			gbc12.gridy = 1;
			swaraToolBar.add(btnShadjaStheera, gbc12);
			
			btnRishabaStheera     = new JButton("ರಿ"+char_taara); btnRishabaStheera.setFont(customFont); btnRishabaStheera.addActionListener(this);			
			GridBagConstraints gbc22 = new GridBagConstraints();
			gbc22.fill = GridBagConstraints.BOTH;
			gbc22.insets = new Insets(0, 0, 0, 5);
			gbc22.gridx = 1;
			gbc22.gridy = 1;
			swaraToolBar.add(btnRishabaStheera, gbc22);
			
			btnGandaraStheera    = new JButton("ಗ"+char_taara); btnGandaraStheera.setFont(customFont); btnGandaraStheera.addActionListener(this);			
			GridBagConstraints gbc32 = new GridBagConstraints();
			gbc32.fill = GridBagConstraints.BOTH;
			gbc32.insets = new Insets(0, 0, 0, 5);
			gbc32.gridx = 2;
			gbc32.gridy = 1;
			swaraToolBar.add(btnGandaraStheera, gbc32);
			
			btnMadyamaStheera   = new JButton("ಮ"+char_taara); btnMadyamaStheera.setFont(customFont); btnMadyamaStheera.addActionListener(this);			
			GridBagConstraints gbc42 = new GridBagConstraints();
			gbc42.fill = GridBagConstraints.BOTH;
			gbc42.insets = new Insets(0, 0, 0, 5);
			gbc42.gridx = 3;
			gbc42.gridy = 1;
			swaraToolBar.add(btnMadyamaStheera, gbc42);
			
			btnPanchamaStheera    = new JButton("ಪ"+char_taara); btnPanchamaStheera.setFont(customFont); btnPanchamaStheera.addActionListener(this);			
			GridBagConstraints gbc52 = new GridBagConstraints();
			gbc52.fill = GridBagConstraints.BOTH;
			gbc52.insets = new Insets(0, 0, 0, 5);
			gbc52.gridx = 4;
			gbc52.gridy = 1;
			swaraToolBar.add(btnPanchamaStheera, gbc52);
			
			btnDaivataStheera   = new JButton("ದ"+char_taara); btnDaivataStheera.setFont(customFont); btnDaivataStheera.addActionListener(this);			
			GridBagConstraints gbc62 = new GridBagConstraints();
			gbc62.fill = GridBagConstraints.BOTH;
			gbc62.insets = new Insets(0, 0, 0, 5);
			gbc62.gridx = 5;
			gbc62.gridy = 1;
			swaraToolBar.add(btnDaivataStheera, gbc62);
			
			btnNishadaStheera = new JButton("ನಿ"+char_taara); btnNishadaStheera.setFont(customFont); btnNishadaStheera.addActionListener(this);			
			GridBagConstraints gbc72 = new GridBagConstraints();
			gbc72.fill = GridBagConstraints.BOTH;
			gbc72.insets = new Insets(0, 0, 0, 5);
			gbc72.gridx = 6;
			gbc72.gridy = 1;
			swaraToolBar.add(btnNishadaStheera, gbc72);
			
			//COMBINATION MATRARTHAGALU
			
			GridBagConstraints gbc82s = new GridBagConstraints();
			gbc82s.fill = GridBagConstraints.BOTH;
			gbc82s.insets = new Insets(0, 0, 0, 5);
			gbc82s.gridx = 7;
			gbc82s.gridy = 1;
			// ಾ is a dependent vowel sign with its own case in actionPerformed, so it is inserted
			// with no leading space and joins the syllable before the caret.
			btnAaIli = new JButton("ಾ");btnAaIli.setFont(customFont); btnAaIli.addActionListener(this);
			swaraToolBar.add(btnAaIli, gbc82s);
						
			GridBagConstraints gbc92s = new GridBagConstraints();
			gbc92s.fill = GridBagConstraints.BOTH;
			gbc92s.insets = new Insets(0, 0, 0, 5);
			gbc92s.gridx = 8;
			gbc92s.gridy = 1;
			// ೀ is handled the same way as ಾ: an exact case label, inserted bare.
			btnEeDeergha = new JButton("ೀ"); btnEeDeergha.setFont(customFont); btnEeDeergha.addActionListener(this);
			swaraToolBar.add(btnEeDeergha, gbc92s);
			
			
			//ಮಂದ್ರ & ತಾರ 
			btnMandra = new JButton(String.valueOf(char_Mandra));btnMandra.setFont(customFont); btnMandra.addActionListener(this);
			// Columns 9 to 12 of row 1 hold the bare marks. Each label is one private-use
			// character that actionPerformed inserts as is, so a mark can be added after a
			// syllable already typed.
			GridBagConstraints gbc102 = new GridBagConstraints();
			gbc102.fill = GridBagConstraints.BOTH;
			gbc102.insets = new Insets(0, 0, 0, 5);
			gbc102.gridx = 9;
			gbc102.gridy = 1;
			swaraToolBar.add(btnMandra, gbc102);
		
			btnTaara = new JButton(String.valueOf(char_taara));btnTaara.setFont(customFont); btnTaara.addActionListener(this);
			GridBagConstraints gbc112 = new GridBagConstraints();
			gbc112.fill = GridBagConstraints.BOTH;
			gbc112.insets = new Insets(0, 0, 0, 5);
			gbc112.gridx = 10;
			gbc112.gridy = 1;
			swaraToolBar.add(btnTaara, gbc112);
						
			btnAnuMandra = new JButton(String.valueOf(char_anuMandra));btnAnuMandra.setFont(customFont); btnAnuMandra.addActionListener(this);
			GridBagConstraints gbc162 = new GridBagConstraints();
			gbc162.fill = GridBagConstraints.BOTH;
			gbc162.insets = new Insets(0, 0, 0, 5);
			gbc162.gridx = 11;
			gbc162.gridy = 1;
			swaraToolBar.add(btnAnuMandra, gbc162);
			
			btnAtiTaara = new JButton(String.valueOf(char_atitaara));btnAtiTaara.setFont(customFont); btnAtiTaara.addActionListener(this);
			GridBagConstraints gbc152 = new GridBagConstraints();
			gbc152.fill = GridBagConstraints.BOTH;
			gbc152.insets = new Insets(0, 0, 0, 5);
			gbc152.gridx = 12;
			gbc152.gridy = 1;
			swaraToolBar.add(btnAtiTaara, gbc152);
			
			// krama-taala qual
			
			btnTaala = new JButton("|");
			// The size is scaled by 96/72 and truncated by the int cast. For example, a fontSize
			// of 18 gives 24, and 13 gives 17, from 17.33.
			btnTaala.setFont(new Font(defaultFont, Font.PLAIN, (int)(fontSize * 96.0 / 72.0)));
			btnTaala.addActionListener(this);			
			GridBagConstraints gbc122 = new GridBagConstraints();
			gbc122.fill = GridBagConstraints.BOTH;
			gbc122.insets = new Insets(0, 0, 0, 5);
			// The taala bar takes column 14 of row 0, the only cell there past the plain
			// syllables; row 0 has no button in column 15, which row 1 uses for avartha.
			gbc122.gridx = 14;
			gbc122.gridy = 0;
			swaraToolBar.add(btnTaala, gbc122);
		
			// "|" and "." match no case, so they insert " |" and " ." with a leading space.
			btnDot = new JButton(".");btnDot.setFont(new Font(defaultFont, Font.PLAIN, (int)(fontSize * 96.0 / 72.0))); btnDot.addActionListener(this);
			GridBagConstraints gbc142 = new GridBagConstraints();
			gbc142.fill = GridBagConstraints.BOTH;
			gbc142.insets = new Insets(0, 0, 0, 5);
			gbc142.gridx = 13;
			gbc142.gridy = 1;
			swaraToolBar.add(btnDot, gbc142);
				
			
			btnPushpa = new JButton(String.valueOf(char_pushpa));btnPushpa.setFont(new Font(defaultFont, Font.PLAIN, (int)(fontSize * 96.0 / 72.0))); btnPushpa.addActionListener(this);
			GridBagConstraints gbc151 = new GridBagConstraints();
			gbc151.fill = GridBagConstraints.BOTH;
			gbc151.insets = new Insets(0, 0, 0, 5);
			gbc151.gridx = 14;
			gbc151.gridy = 1;
			swaraToolBar.add(btnPushpa, gbc151);
	    	
			
			// "||" goes through the default branch and inserts " ||".
			btnAvartha = new JButton("||");btnAvartha.setFont(new Font(defaultFont, Font.PLAIN, (int)(fontSize * 96.0 / 72.0))); btnAvartha.addActionListener(this);			
			GridBagConstraints gbc132 = new GridBagConstraints();
			gbc132.fill = GridBagConstraints.BOTH;
			gbc132.insets = new Insets(0, 0, 0, 5);
			gbc132.gridx = 15;
			gbc132.gridy = 1;
			swaraToolBar.add(btnAvartha, gbc132);
			
	    	
	    	//  REGISTER TOOLBAR ELEMENTS TO LANGUAGE MANAGER  
	    	
			LanguageManager.register(btnShadja,  "button.swara.Shadja");
			LanguageManager.register(btnRishaba, "button.swara.Rishaba");
			LanguageManager.register(btnGandara, "button.swara.Gandara");

			LanguageManager.register(btnMadyama, "button.swara.Madyama");
			LanguageManager.register(btnPanchama,"button.swara.Panchama");
			LanguageManager.register(btnDaivata, "button.swara.Daivata");
			LanguageManager.register(btnNishada, "button.swara.Nishada");

			LanguageManager.register(btnEeDeergha, "button.swara.EeDeergha");
			
			LanguageManager.register(btnTaara,"button.swara.Taara");
			LanguageManager.register(btnAtiTaara,"button.swara.AtiTaara");
			LanguageManager.register(btnMandra,   "button.swara.Mandra");
			LanguageManager.register(btnAnuMandra, "button.swara.AnuMandra");
			LanguageManager.register(btnPushpa,"button.swara.Pushpa");
			
			// Mandra
			LanguageManager.register(btnShadjaMandra,  "button.swara.ShadjaMandra");
			LanguageManager.register(btnRishabaMandra, "button.swara.RishabaMandra");
			LanguageManager.register(btnGandaraMandra, "button.swara.GandaraMandra");

			LanguageManager.register(btnMadyamaMandra, "button.swara.MadyamaMandra");
			LanguageManager.register(btnPanchamaMandra,"button.swara.PanchamaMandra");
			LanguageManager.register(btnDaivataMandra, "button.swara.DaivataMandra");
			LanguageManager.register(btnNishadaMandra, "button.swara.NishadaMandra");
			
			//TaraStheera
			LanguageManager.register(btnShadjaStheera,  "button.swara.ShadjaStheera");
			LanguageManager.register(btnRishabaStheera, "button.swara.RishabaStheera");
			LanguageManager.register(btnGandaraStheera, "button.swara.GandaraStheera");

			LanguageManager.register(btnMadyamaStheera, "button.swara.MadyamaStheera");
			LanguageManager.register(btnPanchamaStheera,"button.swara.PanchamaStheera");
			LanguageManager.register(btnDaivataStheera, "button.swara.DaivataStheera");
			LanguageManager.register(btnNishadaStheera, "button.swara.NishadaStheera");
	    	
			
			add(swaraToolBar,BorderLayout.NORTH); // Add toolbar to the panel
	    }	
	
	//ACTION LISTNER
	    @Override
		public void actionPerformed(ActionEvent e) {
			// Called on both sides of the insertion, first here on the caret position where the
			// new text will go and again after it.
			Custom.applyCustomFontAtCaret();
			
			// No button sets an explicit action command, so Swing returns the button's current
			// text; whatever label a button shows at click time is what gets matched and inserted.
			String cmdAction = e.getActionCommand();
			// Assigned only in the default branch.
			String text ;
			// A case matches only a command that equals the whole single-character string. A
			// syllable combined with a mark, such as "ಸ" plus char_Mandra, is two characters and
			// goes to the default branch.
			switch (cmdAction) 
			{
				// Each mark case rebuilds the same one-character string it matched and inserts it
				// with no space.
				case "\uE000": {//Tara 	
					char chr = '\uE000';
					KavanaTextPane.getInstance().insertTextAtCaret(Character.toString(chr));
				} break;
				case "\uE001": {//atiTaara
					char chr = '\uE001';
					KavanaTextPane.getInstance().insertTextAtCaret(Character.toString(chr));
				} break;
				case "\uE002": {//Mandra
					char chr = '\uE002';
					KavanaTextPane.getInstance().insertTextAtCaret(Character.toString(chr));
				} break;
				case "\uE003": {//Anu_Mandra
					char chr = '\uE003';
					KavanaTextPane.getInstance().insertTextAtCaret(Character.toString(chr));
				} break;
				case "\uE004": {//Pushpa
					char chr = '\uE004';
					KavanaTextPane.getInstance().insertTextAtCaret(Character.toString(chr));
				} break;
				
				case "ಾ": { // Ā
					char chr = 'ಾ';
					KavanaTextPane.getInstance().insertTextAtCaret(Character.toString(chr));
				} break;
				case "ೀ": {// ii
					char chr = 'ೀ';
					KavanaTextPane.getInstance().insertTextAtCaret(Character.toString(chr));
				} break;
					
				// Any label not matched above, whether a syllable, a syllable with a mark, or a
				// bar or dot, is inserted after a single space. For example, ರಿ becomes " ರಿ" and
				// "||" becomes " ||".
				default:
					text = " "+cmdAction;
					KavanaTextPane.getInstance().insertTextAtCaret(text);
			}
			
			
			// This second call applies the font at the caret as it stands after the inserted text.
			Custom.applyCustomFontAtCaret();
			// Revalidate and repaint make the pane lay out and redraw the new text at once.
			textpane.revalidate();	
			textpane.repaint();		
			// Clicking a button moves keyboard focus onto it; giving focus back to the pane lets
			// typing continue at the caret.
			textpane.requestFocus(); //retain focus
			
		}
	    @Override
	    public void languageChanged() {
	        // Only re-lays out and repaints this panel, so any change in the size of the button
	        // text takes effect in the grid; the button text is not set here.
	        revalidate();
			repaint();	
	    }
}
