/*
 * Builds the application's menu bar and sends each menu choice to the editor, file I/O, grammar,
 * prosody, music, settings, help or language handlers. initialise creates the menus, makes this
 * class the ActionListener of the fixed items, registers them with LanguageManager under keys, and
 * gives them fixed action commands. actionPerformed switches on those commands and calls one
 * private handler per command. Handlers either work on the shared KavanaTextPane singleton,
 * delegate to a fresh InputOutput or KavanaAramba object, or empty the shared right-hand layered
 * pane and place a new panel in it. The recent-files, import and export submenus are rebuilt each
 * time they open.
 */
package gui;

import commons.FileHistory;
import commons.FontSettings;
import commons.UiFonts;

import configuration.ConfigsKavana;

import norriro.LanguageListener;
import norriro.LanguageManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;

import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.StyleContext;

import kagunita.Marker_Kaagunita;
import kagunita.SpellCheckPopup;

import panels.PanelFind;
import panels.PanelFindReplace;
import panels.PanelHosaVrittagalu;
import panels.PanelKriyaPrakarana;
import panels.PanelMeruPrastara;
import panels.PanelRaaga;
import panels.PanelSamyojane;
import panels.PanelSettings;
import panels.PanelSwara;
import panels.PanelTaala;
import panels.PanelUddhistaPratyaya;
import panels.Panel_ISCII2UNICODE;
import panels.SwarachitaChandassu;

import textProcessor.InputOutput;
import textProcessor.KavanaAramba;

import updates.UpdateChecker;

import vyakarana.KriyaPrakarana;
import vyakarana.NaamaPrakarana;
import vyakarana.Vakya;

/**
 * Acts as the single ActionListener for the fixed menu items and dispatches on action command
 * strings, not on the source component. It also implements LanguageListener so it can re-register
 * the editor after a language switch.
 */
public class KavanaMenuBar extends JMenuBar implements ActionListener,LanguageListener {
	private static final long serialVersionUID = 1L;
	/**
	 * Holds the same KavanaTextPane singleton as textPaneKavana, because both are taken from
	 * getInstance in the constructor.
	 */
	KavanaTextPane textPane;
	JLayeredPane layeredPane;
	protected StyleContext docStyleContext;
	protected DefaultStyledDocument newDoc;
	protected DefaultStyledDocument saveddoc;
	private KavanaTextPane textPaneKavana;
	/**
	 * Kept as a field so the menu listener can empty and refill it each time the menu opens.
	 */
	private JMenu menuRecent;
	
	private JMenu FileMenu;
	private JMenu MenuExport;
	private JMenu ImportMenu;
	private JMenu editMenu;
	private JMenu vyakaranaMenu;
	private JMenu chandassuMenu;
	private JMenu sangeetaMenu;
	private JMenu propertyMenu;
	private JMenu aboutMenu;
	private JMenu languageMenu;
	/**
	 * These three items are replaced with new objects each time the import or export menu opens,
	 * so the fields point only at the items from the latest opening.
	 */
	private JMenuItem importpdf;
	private JMenuItem exportpdf;
	private JMenuItem exportpdfwithTOC;
	/**
	 * Holds the resize listeners added by setPanelSize so that the next call can remove them
	 * before adding new ones. Both are null until the first call.
	 */
	private ComponentAdapter layeredResizeListener;
	private ComponentAdapter contentResizeListener;
	
	/**
	 * The settings are read once when the bar is built. The language handler reads them again
	 * before writing, so this early copy is not what gets saved.
	 */
	private ConfigsKavana kavanaConfigurations=new ConfigsKavana();
	private Properties propSettings=kavanaConfigurations.getConfiguration();

	/**
	 * The singletons are fetched before initialise because initialise reads the text pane's undo
	 * and redo state.
	 */
	public KavanaMenuBar() {
		textPane=KavanaTextPane.getInstance();;
		textPaneKavana=KavanaTextPane.getInstance();
		layeredPane=LayeredPaneRight.getInstance();
		initialise();
	}
	/**
	 * Builds the menus in display order, then wires listeners, language keys and action commands.
	 * All of this runs once, from the constructor.
	 */
	private void initialise() {
		this.setOpaque(true);

		// Changes a global UIManager default, so it affects menu bars whose UI is installed after
		// this point, not only this one.
		UIManager.put("MenuBar.background", Color.WHITE);

		FileMenu = new JMenu("ಸ್ಥಾಯಿ");
		this.setOpaque(true);
		this.add(FileMenu);

		JMenuItem mntmNew = new JMenuItem("ಆರಂಭ");
		// getMenuShortcutKeyMaskEx gives the platform's menu shortcut modifier, which is Ctrl on
		// most systems and Command on macOS. The same mask is used for the other accelerators
		// below.
		mntmNew.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
		FileMenu.add(mntmNew);

		JMenuItem mnItemOpen = new JMenuItem("ಪುನಃರಾರಂಭ");
		mnItemOpen.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
		FileMenu.add(mnItemOpen);

		// the recent files list is rebuilt each time the menu opens
		menuRecent = new JMenu("ಸ್ಮರಣೆ");
		menuRecent.addMenuListener(new MenuListener() {

			@Override
			public void menuCanceled(MenuEvent e) {
			}

			@Override
			public void menuDeselected(MenuEvent e) {
			}

			@Override
			public void menuSelected(MenuEvent e) {
				// menuSelected runs before the popup is shown, so the items rebuilt here appear in
				// this same opening.
				CreateSubMenu();
			}
		});
		FileMenu.add(menuRecent);

		JMenuItem mnItemClose = new JMenuItem("ಸಮಾಪ್ತಿ");
		FileMenu.add(mnItemClose);

		FileMenu.addSeparator();

		JMenuItem mntmSave = new JMenuItem("ಸಂಗ್ರಹ");
		mntmSave.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
		FileMenu.add(mntmSave);

		JMenuItem mntmSaveAs = new JMenuItem("ಪ್ರತಿಕೃತಿ");
		FileMenu.add(mntmSaveAs);

		FileMenu.addSeparator();

		JMenuItem mntmPrint = new JMenuItem("ಮುದ್ರಣ");
		mntmPrint.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
		FileMenu.add(mntmPrint);

		JMenuItem mntmShare = new JMenuItem("ಹಂಚಿಕೆ");
		FileMenu.addSeparator();

		ImportMenu = new JMenu("ಆಯಾತ");
		// Uses the same rebuild-on-open pattern as the recent-files menu. Each opening creates new
		// items and a new InputOutput object for them.
		ImportMenu.addMenuListener(new MenuListener() {
			@Override
			public void menuDeselected(MenuEvent e) {
			}
			@Override
			public void menuCanceled(MenuEvent e) {
			}
			@Override
			public void menuSelected(MenuEvent e) {
				createImportMenu();
			}
		});
		FileMenu.add(ImportMenu);	        
		MenuExport = new JMenu("ನಿರ್ಯಾತ");
		MenuExport.addMenuListener(new MenuListener() {
			@Override
			public void menuDeselected(MenuEvent e) {
			}
			@Override
			public void menuCanceled(MenuEvent e) {
			}
			@Override
			public void menuSelected(MenuEvent e) {
				CreateExportMenu();
			}
		});
		FileMenu.add(MenuExport);

		MenuExport.setEnabled(true);
		FileMenu.addSeparator();

		JMenuItem mntmExit = new JMenuItem("ನಿರ್ಗಮನ");
		// Exit uses the platform shortcut with E.
		mntmExit.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));

		FileMenu.add(mntmExit);

		editMenu = new JMenu("ಪರಿಷ್ಕರಣೆ");
		this.add(editMenu);



		JMenuItem mntmUndo = new JMenuItem("ರದ್ದು", KeyEvent.VK_Z);
		mntmUndo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
		// The initial enabled state comes from the text pane. The listener added below keeps both
		// items in step afterwards.
		mntmUndo.setEnabled(textPane.canUndo());
		editMenu.add(mntmUndo);

		JMenuItem mntmRedo = new JMenuItem("ಮರಳು", KeyEvent.VK_Y);
		mntmRedo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
		mntmRedo.setEnabled(textPane.canRedo());
		editMenu.add(mntmRedo);
		// The text pane calls this with both flags whenever its undo state changes, so undo and
		// redo are enabled or disabled together.
		textPane.addUndoStateListener((canUndo, canRedo) -> {
			mntmUndo.setEnabled(canUndo);
			mntmRedo.setEnabled(canRedo);
		});

		editMenu.addSeparator();
		JMenuItem mntmCut = new JMenuItem("ತುಣುಕು", KeyEvent.VK_X);
		editMenu.add(mntmCut);	      

		JMenuItem mntmCopy = new JMenuItem("ನಕಲು", KeyEvent.VK_C);
		mntmCopy.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
		editMenu.add(mntmCopy);



		JMenuItem mntmPaste = new JMenuItem("ಪವಣೆ");
		editMenu.add(mntmPaste);

		editMenu.addSeparator();
		JMenuItem mntmFind = new JMenuItem("ಶೋಧನೆ", KeyEvent.VK_F);
		mntmFind.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
		editMenu.add(mntmFind);

		JMenuItem mntmReplace = new JMenuItem("ಬದಲಾವಣೆ", KeyEvent.VK_H);
		mntmReplace.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_H, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
		editMenu.add(mntmReplace);


		editMenu.addSeparator();

		// Repha modification gets the platform shortcut with R, and R also serves as its mnemonic.
		JMenuItem mntmModifyRepha = new JMenuItem("ರೇಫ ಮಾರ್ಪಾಡು", KeyEvent.VK_R);
		mntmModifyRepha.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
		editMenu.add(mntmModifyRepha);
		 
		vyakaranaMenu = new JMenu("ವ್ಯಾಕರಣ");
		this.add(vyakaranaMenu);
		editMenu.setIcon(null);

		JMenuItem sandhiItem = new JMenuItem("ಸಂಧಿ");
		vyakaranaMenu.add(sandhiItem);
		vyakaranaMenu.setIcon(null);

		JMenuItem vistharaItem = new JMenuItem("ವಿಸ್ತಾರ");
		vyakaranaMenu.add(vistharaItem);
		vyakaranaMenu.setIcon(null);

		vyakaranaMenu.addSeparator();
		JMenuItem tadbhavaMoolaItem	= new JMenuItem("ತತ್ಸಮ");    
		vyakaranaMenu.add(tadbhavaMoolaItem);
		vyakaranaMenu.setIcon(null);

		JMenuItem tadbhavaItem	= new JMenuItem("ತದ್ಬವ");    
		vyakaranaMenu.add(tadbhavaItem);
		vyakaranaMenu.setIcon(null);
		vyakaranaMenu.addSeparator();

		JMenuItem mntmSpellCheck = new JMenuItem("ಕಾಗುಣಿತ",KeyEvent.VK_F7);
		// A modifier of 0 makes plain F7 the trigger. The clear item below works the same way with
		// F3.
		mntmSpellCheck.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0));
		vyakaranaMenu.add(mntmSpellCheck);

		JMenuItem mntmcleanSpellCheck = new JMenuItem("ಶುಭ್ರ",KeyEvent.VK_F3);
		mntmcleanSpellCheck.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0));
		vyakaranaMenu.add(mntmcleanSpellCheck);

		vyakaranaMenu.addSeparator();
		JMenuItem mntmKriyaPada = new JMenuItem("ಕ್ರಿಯಾಪದ");
		vyakaranaMenu.add(mntmKriyaPada);
		JMenuItem mntmNamaPada = new JMenuItem("ನಾಮಪದ");
		vyakaranaMenu.add(mntmNamaPada);
		JMenuItem mntmVakya = new JMenuItem("ವಾಕ್ಯ");
		vyakaranaMenu.add(mntmVakya);


		//Chandassu
		chandassuMenu = new JMenu("ಛಂದಸ್ಸು");
		this.add(chandassuMenu);

		JMenuItem itemVaidikaPtasthara = new JMenuItem("ವೈದಿಕ ಪ್ರಸ್ತಾರ");
		chandassuMenu.add(itemVaidikaPtasthara);
		chandassuMenu.setIcon(null);

		chandassuMenu.addSeparator();
		JMenuItem itemPratyeka = new JMenuItem("ಪ್ರತ್ಯೇಕ");
		chandassuMenu.add(itemPratyeka);
		chandassuMenu.setIcon(null);

		JMenuItem itemPtasthara = new JMenuItem("ಪ್ರಸ್ತಾರ");      	                
		chandassuMenu.add(itemPtasthara);	
		chandassuMenu.setIcon(null);

		JMenuItem itemPrasa = new JMenuItem("ಪ್ರಾಸ");
		chandassuMenu.add(itemPrasa);
		chandassuMenu.setIcon(null);

		chandassuMenu.addSeparator();
		JMenuItem itemMeruPrastara = new JMenuItem("ಮೇರು ಪ್ರಸ್ತಾರ");
		chandassuMenu.add(itemMeruPrastara);
		chandassuMenu.setIcon(null);
		JMenuItem itemPrastaraPratyaya = new JMenuItem("ಪ್ರಸ್ತಾರ ಪ್ರತ್ಯಯ");
		chandassuMenu.add(itemPrastaraPratyaya);
		chandassuMenu.setIcon(null);

		chandassuMenu.addSeparator();
		JMenuItem itemHosaVrutta = new JMenuItem("ಹೊಸ ವೃತ್ತ");
		chandassuMenu.add(itemHosaVrutta);
		chandassuMenu.setIcon(null);
		JMenuItem itemSwarachitha = new JMenuItem("ಸ್ವರಚನೆ");
		chandassuMenu.add(itemSwarachitha);
		chandassuMenu.setIcon(null);

		chandassuMenu.addSeparator();

		JMenuItem itemChokkata = new JMenuItem("ಸ್ವಚ್ಛ");
		chandassuMenu.add(itemChokkata);
		chandassuMenu.setIcon(null);

		sangeetaMenu= new JMenu("ಸಂಗೀತ");
		this.add(sangeetaMenu);
		editMenu.setIcon(null);		            
		JMenuItem RaagaItem = new JMenuItem("ರಾಗ");
		sangeetaMenu.add(RaagaItem);
		RaagaItem.setIcon(null);		          

		JMenuItem TaalaItem= new JMenuItem("ತಾಳ(ಪ್ರಾಯೋಗಿಕ)");	    
		sangeetaMenu.add(TaalaItem);
		sangeetaMenu.setIcon(null);

		JMenuItem NudiItem= new JMenuItem("ನುಡಿ");	    
		sangeetaMenu.add(NudiItem);
		NudiItem.setIcon(null);

		propertyMenu = new JMenu("ಲಕ್ಷಣ");
		this.add(propertyMenu);
		editMenu.setIcon(null);

		JMenuItem mntmPrashastya = new JMenuItem("ಪ್ರಾಶಸ್ತ್ಯಗಳು");
		propertyMenu.add(mntmPrashastya);

		propertyMenu.setIcon(null);

		aboutMenu = new JMenu("ಪರಿಚಯ");
		this.add(aboutMenu);

		JMenuItem mntmAbout = new JMenuItem("ಅರಿವು");
		aboutMenu.add(mntmAbout);


		JMenuItem mntmHelp= new JMenuItem("ಕೈಪಿಡಿ");
		aboutMenu.add(mntmHelp);
		JMenuItem mntmNewRelease= new JMenuItem("ಹೊಸ ಆವೃತ್ತಿ");

		aboutMenu.add(mntmNewRelease);

		languageMenu = new JMenu("🌐");
		languageMenu.setFont(new Font("Dialog", Font.PLAIN, 14));
		
		this.add(languageMenu);
		
		JMenuItem mntmKannada = new JMenuItem("ಕನ್ನಡ");
		// The Kannada item takes its font from UiFonts and FontSettings. The other language items
		// below get a fixed 14-point plain font.
		UiFonts.applyWhereNeeded(mntmKannada,FontSettings.defaultFont);
		
		languageMenu.add(mntmKannada);
		JMenuItem mntmSanskrit = new JMenuItem("संस्कृत");
		mntmSanskrit.setFont(new Font("Nirmala UI", Font.PLAIN, 14));
		JMenuItem mntmTelugu = new JMenuItem("తెలుగు");
		mntmTelugu.setFont(new Font("Nirmala UI", Font.PLAIN, 14));
		
		JMenuItem mntmHindi = new JMenuItem("हिंदी");
		mntmHindi.setFont(new Font("Nirmala UI", Font.PLAIN, 14));
		System.out.println(mntmHindi.getFont());
		System.out.println(FontSettings.defaultFont.getFamily());
		System.out.println(FontSettings.defaultFont.getName());
		JMenuItem mntmMalayalam = new JMenuItem("മലയാളം");
		mntmMalayalam.setFont(new Font("Nirmala UI", Font.PLAIN, 14));
		JMenuItem mntmMarathi = new JMenuItem("मराठी");
		mntmMarathi.setFont(new Font("Nirmala UI", Font.PLAIN, 14));
		JMenuItem mntmBengali = new JMenuItem("বাংলা");
		mntmBengali.setFont(new Font("Nirmala UI", Font.PLAIN, 14));
		JMenuItem mntmGujarati = new JMenuItem("ગુજરાતી");
		mntmGujarati.setFont(new Font("Nirmala UI", Font.PLAIN, 14));
		JMenuItem mntmEnglish = new JMenuItem("English");
		mntmEnglish.setFont(new Font("Nirmala UI", Font.PLAIN, 14));
		languageMenu.add(mntmSanskrit);
		languageMenu.add(mntmTelugu);
		languageMenu.add(mntmHindi);
		languageMenu.add(mntmMalayalam);
		languageMenu.add(mntmMarathi);
		languageMenu.add(mntmBengali);
		languageMenu.add(mntmGujarati);
		languageMenu.add(mntmEnglish);


		// The fixed menu items are wired to this one listener. The recent-file entries, and the
		// PDF import and export items, get their own listeners when their submenus are built.
		mntmNew.addActionListener(this);
		mnItemOpen.addActionListener(this);
		mnItemClose.addActionListener(this);
		mntmSave.addActionListener(this);
		mntmSaveAs.addActionListener(this);
		mntmPrint.addActionListener(this);
		mntmExit.addActionListener(this);
		mntmUndo.addActionListener(this);
		mntmRedo.addActionListener(this);
		mntmCut.addActionListener(this);
		mntmCopy.addActionListener(this);
		mntmPaste.addActionListener(this);
		mntmPrashastya.addActionListener(this);
		mntmFind.addActionListener(this);
		mntmReplace.addActionListener(this);
		mntmSpellCheck.addActionListener(this);
		mntmcleanSpellCheck.addActionListener(this);
		mntmModifyRepha.addActionListener(this);
		mntmKriyaPada.addActionListener(this);
		mntmNamaPada.addActionListener(this);
		mntmVakya.addActionListener(this);
		sandhiItem.addActionListener(this);
		vistharaItem.addActionListener(this);
		tadbhavaItem.addActionListener(this);
		tadbhavaMoolaItem.addActionListener(this);

		itemPratyeka.addActionListener(this);
		itemPtasthara.addActionListener(this);
		itemPrasa.addActionListener(this);
		itemVaidikaPtasthara.addActionListener(this);
		itemMeruPrastara.addActionListener(this);
		itemHosaVrutta.addActionListener(this);
		itemPrastaraPratyaya.addActionListener(this);
		itemChokkata.addActionListener(this);
		itemSwarachitha.addActionListener(this);
		RaagaItem.addActionListener(this);
		TaalaItem.addActionListener(this);
		NudiItem.addActionListener(this);
		mntmAbout.addActionListener(this);
		mntmHelp.addActionListener(this);  
		mntmNewRelease.addActionListener(this);
		mntmKannada.addActionListener(this);
		mntmSanskrit.addActionListener(this);
		mntmTelugu.addActionListener(this);
		mntmHindi.addActionListener(this);
		mntmMalayalam.addActionListener(this);
		mntmMarathi.addActionListener(this);
		mntmBengali.addActionListener(this);
		mntmGujarati.addActionListener(this);
		mntmEnglish.addActionListener(this);
		// Each key links a component to a text entry in LanguageManager. The language items
		// themselves are not registered, so their native-script labels stay the same.
		LanguageManager.register(FileMenu, "menu.file");
		LanguageManager.register(editMenu, "menu.edit");
		LanguageManager.register(vyakaranaMenu, "menu.grammar");
		LanguageManager.register(chandassuMenu, "menu.chandassu");
		LanguageManager.register(sangeetaMenu, "menu.sangeetha");
		LanguageManager.register(propertyMenu, "menu.preferences");
		LanguageManager.register(aboutMenu, "menu.about");
		LanguageManager.register(languageMenu, "menu.language");
		LanguageManager.register(mntmNew, "menu.file.new");
		LanguageManager.register(mnItemOpen, "menu.file.open");
		LanguageManager.register(menuRecent, "menu.file.recent");
		LanguageManager.register(mnItemClose, "menu.file.close");
		LanguageManager.register(mntmSave, "menu.file.save");
		LanguageManager.register(mntmSaveAs, "menu.file.saveAs");
		LanguageManager.register(mntmPrint, "menu.file.print");
		LanguageManager.register(mntmShare, "menu.file.share");
		LanguageManager.register(ImportMenu, "menu.file.import");
		LanguageManager.register(MenuExport, "menu.file.export");
		LanguageManager.register(mntmExit, "menu.file.exit");
		LanguageManager.register(mntmUndo, "menu.edit.undo");
		LanguageManager.register(mntmRedo, "menu.edit.redo");
		LanguageManager.register(mntmCut, "menu.edit.cut");
		LanguageManager.register(mntmCopy, "menu.edit.copy");
		LanguageManager.register(mntmPaste, "menu.edit.paste");
		LanguageManager.register(mntmFind, "menu.edit.find");
		LanguageManager.register(mntmReplace, "menu.edit.replace");
		LanguageManager.register(mntmModifyRepha, "menu.edit.modify_repha");
		LanguageManager.register(sandhiItem, "menu.grammar.sandhi");
		LanguageManager.register(vistharaItem, "menu.grammar.vistara");
		LanguageManager.register(tadbhavaMoolaItem, "menu.grammar.tatsama");
		LanguageManager.register(tadbhavaItem, "menu.grammar.tadbhava");
		LanguageManager.register(mntmSpellCheck, "menu.grammar.spellcheck");
		LanguageManager.register(mntmcleanSpellCheck, "menu.grammar.clear");
		LanguageManager.register(mntmKriyaPada, "menu.grammar.verb");
		LanguageManager.register(mntmNamaPada, "menu.grammar.noun");
		LanguageManager.register(mntmVakya, "menu.grammar.sentence");
		LanguageManager.register(itemVaidikaPtasthara, "menu.chandassu.vaidika");
		LanguageManager.register(itemPratyeka, "menu.chandassu.separate");
		LanguageManager.register(itemPtasthara, "menu.chandassu.prastara");
		LanguageManager.register(itemPrasa, "menu.chandassu.prasa");
		LanguageManager.register(itemMeruPrastara, "menu.chandassu.meru_prastara");
		LanguageManager.register(itemPrastaraPratyaya, "menu.chandassu.prastara_pratyaya");
		LanguageManager.register(itemHosaVrutta, "menu.chandassu.new_prosody");
		LanguageManager.register(itemSwarachitha, "menu.chandassu.new_rule");
		LanguageManager.register(itemChokkata, "menu.chandassu.clean");
		LanguageManager.register(RaagaItem, "menu.sangeetha.raaga");
		LanguageManager.register(TaalaItem, "menu.sangeetha.taala");
		LanguageManager.register(NudiItem, "menu.sangeetha.play");
		LanguageManager.register(mntmPrashastya, "menu.preferences.settings");
		LanguageManager.register(mntmAbout, "menu.about.information");
		LanguageManager.register(mntmHelp, "menu.about.help");
		LanguageManager.register(mntmNewRelease, "menu.about.updates");
		
		// actionPerformed matches these command strings rather than the visible label. Because of
		// that, a label can change or be translated without breaking dispatch. A JMenuItem without
		// an explicit command reports its label as its command.
		this.FileMenu.setActionCommand("ಸ್ಥಾಯಿ");
		this.editMenu.setActionCommand("ಪರಿಷ್ಕರಣೆ");
		this.vyakaranaMenu.setActionCommand("ವ್ಯಾಕರಣ");
    	this.chandassuMenu.setActionCommand("ಛಂದಸ್ಸು");
    	this.sangeetaMenu.setActionCommand("ಸಂಗೀತ");
    	this.propertyMenu.setActionCommand("ಲಕ್ಷಣ");
    	this.aboutMenu.setActionCommand("ಪರಿಚಯ");
    	this.languageMenu.setActionCommand("🌐");
    	mntmNew.setActionCommand("ಆರಂಭ");
    	mnItemOpen.setActionCommand("ಪುನಃರಾರಂಭ");
    	menuRecent.setActionCommand("ಸ್ಮರಣೆ");
    	mnItemClose.setActionCommand("ಸಮಾಪ್ತಿ");
    	mntmSave.setActionCommand("ಸಂಗ್ರಹ");
    	mntmSaveAs.setActionCommand("ಪ್ರತಿಕೃತಿ");
    	mntmPrint.setActionCommand("ಮುದ್ರಣ");
    	mntmShare.setActionCommand("ಹಂಚಿಕೆ");
    	mntmExit.setActionCommand("ನಿರ್ಗಮನ");
    	mntmUndo.setActionCommand("ರದ್ದು");
    	mntmRedo.setActionCommand("ಮರಳು");
    	mntmCut.setActionCommand("ತುಣುಕು");
    	mntmCopy.setActionCommand("ನಕಲು");
    	mntmPaste.setActionCommand("ಪವಣೆ");
    	mntmFind.setActionCommand("ಶೋಧನೆ");
    	mntmReplace.setActionCommand("ಬದಲಾವಣೆ");
    	mntmModifyRepha.setActionCommand("ರೇಫ ಮಾರ್ಪಾಡು");
    	sandhiItem.setActionCommand("ಸಂಧಿ");
    	vistharaItem.setActionCommand("ವಿಸ್ತಾರ");
    	tadbhavaMoolaItem.setActionCommand("ತತ್ಸಮ");
    	tadbhavaItem.setActionCommand("ತದ್ಬವ");
    	mntmSpellCheck.setActionCommand("ಕಾಗುಣಿತ");
    	mntmcleanSpellCheck.setActionCommand("ಶುಭ್ರ");
    	mntmKriyaPada.setActionCommand("ಕ್ರಿಯಾಪದ");
    	mntmNamaPada.setActionCommand("ನಾಮಪದ");
    	mntmVakya.setActionCommand("ವಾಕ್ಯ");
    	itemVaidikaPtasthara.setActionCommand("ವೈದಿಕ ಪ್ರಸ್ತಾರ");
    	itemPratyeka.setActionCommand("ಪ್ರತ್ಯೇಕ");
    	itemPtasthara.setActionCommand("ಪ್ರಸ್ತಾರ");
    	itemPrasa.setActionCommand("ಪ್ರಾಸ");
    	itemMeruPrastara.setActionCommand("ಮೇರು ಪ್ರಸ್ತಾರ");
    	itemPrastaraPratyaya.setActionCommand("ಪ್ರಸ್ತಾರ ಪ್ರತ್ಯಯ");
    	itemHosaVrutta.setActionCommand("ಹೊಸ ವೃತ್ತ");
    	itemSwarachitha.setActionCommand("ಸ್ವರಚನೆ");
    	itemChokkata.setActionCommand("ಸ್ವಚ್ಛ");
    	RaagaItem.setActionCommand("ರಾಗ");
    	// The label of this item is "ತಾಳ(ಪ್ರಾಯೋಗಿಕ)", but its command is "ತಾಳ". That command is
    	// the value the switch case expects.
    	TaalaItem.setActionCommand("ತಾಳ");
    	NudiItem.setActionCommand("ನುಡಿ");
    	mntmPrashastya.setActionCommand("ಪ್ರಾಶಸ್ತ್ಯಗಳು");
    	mntmAbout.setActionCommand("ಅರಿವು");
    	mntmHelp.setActionCommand("ಕೈಪಿಡಿ");
    	mntmNewRelease.setActionCommand("ಹೊಸ ಆವೃತ್ತಿ");
	}
 
	@Override
	public void actionPerformed(ActionEvent e) {
		// The command is either one set explicitly in initialise or createImportMenu, or the label
		// text of a language item.
		String aCommand = e.getActionCommand();
			switch (aCommand){
				case "ನುಡಿ":  launchNudiPanel(); return;
				case "ಪ್ರಾಶಸ್ತ್ಯಗಳು": updatePreferences(); return;
				case "ತಾಳ": launchTaalaPanel(); return;
				case "ರಾಗ": launchRaagaPanel();return;
				case "ಕೈಪಿಡಿ" : helpContents();return;
				case "ಅರಿವು" : aboutSoftware(); return;
				case "ಆರಂಭ": newFile(); return;
				case "ಪುನಃರಾರಂಭ": OpenFile(); return;
				case "ಸಮಾಪ್ತಿ": CloseFile(); return;
				case "ಮುದ್ರಣ": PrintFile(); return;
				case "ಹಂಚಿಕೆ": FileShare(); return;
				case "ನಿರ್ಗಮನ":  CloseApp(); return;
				case "ಸಂಗ್ರಹ": FileSave(); return;
				case "ಪ್ರತಿಕೃತಿ": FileSaveAs(); return;
				case "ರದ್ದು": undoActions(); return;
				case "ಮರಳು": redoActions(); return;
				case "ತುಣುಕು": cutSelected(); return;
				case "ನಕಲು": copySelected(); return;
				case "ಪವಣೆ": pasteSelected(); return;
				case "ಶೋಧನೆ": findSentence(); return;
				case "ಬದಲಾವಣೆ": replaceSentence(); return;
				case "ಸಂಧಿ": getSandhi(); return;
				case "ತದ್ಬವ": getTadbhava(); return;
				case "ತತ್ಸಮ": getMoolaPada(); return;
				case "ವಿಸ್ತಾರ": getVisthara(); return;
				case "ಪ್ರತ್ಯೇಕ": actionPratyeka();return;
				case "ಪ್ರಸ್ತಾರ": actionPrasthara(); return;
				case "ಮೇರು ಪ್ರಸ್ತಾರ": actionMeruPrastara();return;
				case "ಹೊಸ ವೃತ್ತ": actionHosaVrittagalu(); return;
				case "ಪ್ರಾಸ": AddPrasa(); return;
				case "ಕ್ರಿಯಾಪದ": actionKriyaPrakarana();return;
				case "ನಾಮಪದ": actionNamaPrakarana();return;
				case "ವಾಕ್ಯ": actionVakya(); return;
				case "ಸ್ವರಚನೆ": actionSwarachane(); return;
				case "ವೈದಿಕ ಪ್ರಸ್ತಾರ": actionVaidikaPrastara(); return;
				case "ಕಾಗುಣಿತ": spellcheck(); return;
				case "ಶುಭ್ರ": cleanspellcheck(); return;
				// checkUpdate declares MalformedURLException. It is caught and printed here so the
				// menu action does not throw.
				case "ಹೊಸ ಆವೃತ್ತಿ": try {
					checkUpdate();
				} catch (MalformedURLException e1) {
					e1.printStackTrace();
				} return;
				case "ಪ್ರಸ್ತಾರ ಪ್ರತ್ಯಯ": actionUddistaPratyaya(); return;
				case "ಸ್ವಚ್ಛ": cleanVishleshane();return;
				case "ರೇಫ ಮಾರ್ಪಾಡು": KavanaTextPane.getInstance().addJoinerAfterInitialRepha(true);
				return;
				// This command comes from the ISCII item that createImportMenu adds with this
				// class as its listener.
				case "ISCII-UNICODE": convert_iscii_uc(); return;
				// The language items have no explicit command, so their label text is the command.
				// For example, choosing "English" stores "English" as SelectedLanguage.
				case "ಕನ್ನಡ":
				case "संस्कृत":
				case "తెలుగు":
				case "हिंदी":
				case "മലയാളം":
				case "मराठी":
				case "বাংলা":
				case "ગુજરાતી":
				case "English":
					break;
				// Any new item wired to this listener needs its own case here. Otherwise clicking
				// it throws IllegalArgumentException on the event thread.
				default:
					throw new IllegalArgumentException("Unexpected value: " + aCommand);
			}
			// language selection
			// The choice is written into the settings as saved now, so the keys saved since this
			// bar was built keep their values.
			propSettings=kavanaConfigurations.getConfiguration();
			// The chosen label text is saved under "SelectedLanguage" and passed to
			// LanguageManager.setLanguage.
			propSettings.setProperty("SelectedLanguage",aCommand);
			kavanaConfigurations.saveConfiguration(propSettings);
			// The settings are saved before the language switch, and languageChanged is then
			// called directly.
			LanguageManager.setLanguage(aCommand);languageChanged();
	}
	/**
	 * A new InputOutput is created per call. Any state it needs must come from the shared
	 * singletons it uses, since nothing is kept here between calls.
	 */
	private void CloseFile() {
		InputOutput io=new InputOutput();
		io.closeFile();
	}
	/**
	 * Rebuilds the recent-files submenu from the stored history each time the menu is selected.
	 * removeAll comes first so entries from earlier openings do not pile up.
	 */
	private void CreateSubMenu() {
		menuRecent.removeAll();
		FileHistory fileList=new FileHistory();
        // The order of the returned list becomes the order of the menu entries.
        LinkedList<String> recentFiles=fileList.readHistory();
        Iterator<String> files=recentFiles.iterator();
        while(files.hasNext()) {
        	String fileName = files.next();
        	// Empty history entries are skipped. For example, a history of "a.txt", "" and "b.txt"
        	// gives two menu items.
        	if(!fileName.equals("")) {
                JMenuItem item = new JMenuItem(fileName);
                item.addActionListener(
                new ActionListener() {
                   public void actionPerformed(ActionEvent e) {
                	   // Each listener captures its own fileName from this pass of the loop, so
                	   // each entry opens its own file.
                	   OpenRecentFile(fileName);
                   }
                });
                menuRecent.add(item);
        	}
        }

        // The menu is revalidated and repainted after its children change, so the new item list is
        // laid out and drawn.
        menuRecent.revalidate();
        menuRecent.repaint();
        FileMenu.revalidate();
        FileMenu.repaint();
		
	}
	/**
	 * Rebuilds the import submenu on each opening. The OCR item calls readPDFFile on an
	 * InputOutput made for this opening, and the ISCII item goes through actionPerformed.
	 */
	private void createImportMenu() {
		ImportMenu.removeAll();
	    importpdf = new JMenuItem("ಚಿತ್ರಪಠ್ಯ");
		InputOutput io=new InputOutput();
		// IOException and InterruptedException are only printed, so a failed import gives the user
		// no message from this code.
		importpdf.addActionListener(e -> {
			try {
				io.readPDFFile();
			} catch (IOException e1) {
				e1.printStackTrace();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			} 
		});
        ImportMenu.add(importpdf);
        LanguageManager.register(importpdf, "menu.file.import.ocr");
        // The explicit command "ISCII-UNICODE" lets the switch find this item even after
        // LanguageManager relabels it.
        JMenuItem importIscii = new JMenuItem("ISCII → ಯೂನಿಕೋಡ್");
        importIscii.setActionCommand("ISCII-UNICODE");
        importIscii.addActionListener(this);
        ImportMenu.add(importIscii);
        LanguageManager.register(importIscii, "menu.file.import.iscii");
        ImportMenu.revalidate();
        ImportMenu.repaint();
        FileMenu.revalidate();
        FileMenu.repaint();
}

	/**
	 * Rebuilds the export submenu on each opening. Both items share one InputOutput, and they
	 * differ only in calling saveToPDF or saveToPDFwithTOC.
	 */
	private void CreateExportMenu() {
		MenuExport.removeAll();
		
		InputOutput io=new InputOutput();
		exportpdf = new JMenuItem("PDF");
		exportpdfwithTOC = new JMenuItem("ಅನುಕ್ರಮಸಹಿತ PDF");
		exportpdf.addActionListener(e -> {
			io.saveToPDF();
		});
		exportpdfwithTOC.addActionListener(e -> {
			io.saveToPDFwithTOC();
		});
        MenuExport.add(exportpdf);
        MenuExport.add(exportpdfwithTOC);
        LanguageManager.register(exportpdf, "menu.file.export.pdf");
        LanguageManager.register(exportpdfwithTOC, "menu.file.export.PDFwtTOC");
        MenuExport.revalidate();
        MenuExport.repaint();
        FileMenu.revalidate();
        FileMenu.repaint();
}
	
	/**
	 * Follows the panel-swap pattern used by most panel handlers: remove whatever the right-hand
	 * pane holds, add the new panel with getGBC, then repaint and revalidate. The panel's minimum
	 * size is set to the menu bar's current size.
	 */
	private void convert_iscii_uc() {
		Panel_ISCII2UNICODE pnl_iscii_uc=new Panel_ISCII2UNICODE();
		pnl_iscii_uc.setMinimumSize(this.getSize());
		layeredPane.removeAll();	 
		layeredPane.add(pnl_iscii_uc,getGBC());
		layeredPane.repaint();
		layeredPane.revalidate();

	}
	/**
	 * Needs a selection in the text pane. With none, it only writes a prompt to the status bar.
	 * Otherwise it analyses the selected verb and shows the result in a new panel.
	 */
	private void actionKriyaPrakarana() {
		// This local variable hides the field of the same name, but both refer to the same
		// singleton.
		KavanaTextPane textPane=KavanaTextPane.getInstance();
		String SelectedText="";
		SelectedText=textPane.getSelectedText();
		if(SelectedText==null ||SelectedText.equals("")) {
			KavanaStatusBar.getInstance().setStatusPane("ಕ್ರಿಯಾಪದವನ್ನು ಆಯ್ಕೆ ಮಾಡಿ ಮುಂದುವರೆಸಿ.");
			return;
		}
		else {
			// If the selection ends with a carriage return, every carriage return in it is
			// removed. For example, "ab\rc\r" becomes "abc".
			if (SelectedText.endsWith("\r")) {
				String endText="\r";
				int place=SelectedText.lastIndexOf(endText);
				if(place!=-1) {
					SelectedText=SelectedText.replace("\r", "");
				}
			}	        
		KriyaPrakarana kriyaPrakarana=new KriyaPrakarana();
		PanelKriyaPrakarana panelKriyaPrakarana=new PanelKriyaPrakarana("ಕ್ರಿಯಾಪ್ರಕರಣ", "ಕ್ರಿಯಾಪದದ ಲಕ್ಷಣಗಳು");
		// The analysis result is turned into text by Convert_HashMapToString before it is put in
		// the panel's text area.
		panelKriyaPrakarana.setTextAreaKriyaPada(kriyaPrakarana.Convert_HashMapToString(kriyaPrakarana.kriyaPrakaranaVishleshane(SelectedText)));
		layeredPane.removeAll();
		layeredPane.add(panelKriyaPrakarana,getGBC());
		layeredPane.repaint();
		layeredPane.revalidate();
		return;
		}
	}
	/**
	 * Works like actionKriyaPrakarana but for nouns. It does not strip carriage returns from the
	 * selection.
	 */
	private void actionNamaPrakarana() {
		String SelectedText=KavanaTextPane.getInstance().getSelectedText();
		if(SelectedText==null ||SelectedText.equals("")) {
			KavanaStatusBar.getInstance().setStatusPane("ನಾಮಪದವನ್ನು ಆಯ್ಕೆ ಮಾಡಿ ಮುಂದುವರೆಸಿ.");
			return;
		}
		NaamaPrakarana prakarana=new NaamaPrakarana();
		PanelKriyaPrakarana panelKriyaPrakarana=new PanelKriyaPrakarana("ನಾಮಪ್ರಕರಣ", "ನಾಮಪದದ ಲಕ್ಷಣಗಳು");
		// Reuses PanelKriyaPrakarana and passes titles for the noun analysis.
		panelKriyaPrakarana.setTextAreaKriyaPada(prakarana.Convert_HashMapToString(prakarana.check_ನಾಮಪ್ರಕರಣ(SelectedText)));
		layeredPane.removeAll();
		layeredPane.add(panelKriyaPrakarana,getGBC());
		layeredPane.repaint();
		layeredPane.revalidate();
	}
	/**
	 * Delegates entirely to a new Vakya instance. No selection check is made here.
	 */
	private void actionVakya() {
		new Vakya().processVakya();
	}
	
	/**
	 * Sets the panel's minimum size to the menu bar's current size before the swap.
	 */
	private void launchRaagaPanel() {
		PanelRaaga raagaPane= new PanelRaaga();
		raagaPane.setMinimumSize(this.getSize());
		layeredPane.removeAll();	 
		layeredPane.add(raagaPane,getGBC());
		layeredPane.repaint();
		layeredPane.revalidate();
	}
	
	private void launchTaalaPanel() {
		PanelTaala panelTaala=new PanelTaala();
		panelTaala.setMinimumSize(this.getSize());
		layeredPane.removeAll();	 
		layeredPane.add(panelTaala,getGBC());
		layeredPane.repaint();
		layeredPane.revalidate();
	}
	
	private void launchNudiPanel() {
		PanelSwara nudiPane= new PanelSwara();
		nudiPane.setMinimumSize(this.getSize());
		layeredPane.removeAll();	 
		layeredPane.add(nudiPane,getGBC());
		layeredPane.repaint();
		layeredPane.revalidate();
	}
	
	private void launchSamyojane() {
		PanelSamyojane sangeethaPane= new PanelSamyojane();
		sangeethaPane.setMinimumSize(this.getSize());
		layeredPane.removeAll();	
		layeredPane.add(sangeethaPane,getGBC());
		layeredPane.repaint();
		layeredPane.revalidate();
	}
	
	/**
	 * Creates new constraints on each call. They anchor the panel top-left, let it fill both
	 * directions, and give it all extra space through weight 1.0.
	 */
	private GridBagConstraints getGBC() {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.FIRST_LINE_START;
		gbc.fill   = GridBagConstraints.BOTH;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		
		return gbc;
	}
	
	/**
	 * The file handlers below each create a new InputOutput and delegate one call to it.
	 */
	private void newFile() {
		InputOutput io=new InputOutput();
		io.addNewDocument();
	}
	private void OpenFile() {
		InputOutput io=new InputOutput();
		io.loadFile();
	}
	/**
	 * Called from a recent-files entry with the path shown in that entry.
	 */
	private void OpenRecentFile(String FileName) {		
		InputOutput io=new InputOutput();
		io.loadFile(FileName);
	}
	
	/**
	 * An empty or null file name means the document has no file yet, so Save falls back to the
	 * Save As dialog.
	 */
	private void FileSave() {
		String fname=KavanaTextPane.getInstance().getFileName();
		if(fname!=null && !fname.equals("")) {
			InputOutput io=new InputOutput();
			io.save();
		}
		else {
			FileSaveAs();
		}
	}
	/**
	 * Also the fallback from FileSave when the document has no file name.
	 */
	private void FileSaveAs() {
		InputOutput io=new InputOutput();
		io.saveToFileDialog();
	}
	private void PrintFile() {
		InputOutput io=new InputOutput();
		io.print();	
	}
	
	private void FileShare() {
	}
	/**
	 * dispose closes the main frame, and System.exit then ends the JVM no matter what other
	 * windows are open. This handler itself does not check for unsaved changes.
	 */
	private void CloseApp() {
		KavanaFrame.getInstance().dispose();
		System.exit(0);
	}


	/**
	 * requestFocus returns keyboard focus to the text pane after the menu closes, so typing can
	 * continue right away. The edit handlers below do the same.
	 */
	private void undoActions() {
		KavanaTextPane.getInstance().undo();
		textPane.requestFocus();
	}
	private void redoActions() {
		KavanaTextPane.getInstance().redo();
		textPane.requestFocus();
	}	
	
	private void cutSelected() {
		textPane.cut();
		textPane.requestFocus();
	}
	private void copySelected() {
		textPane.copy();
		textPane.requestFocus();
	}
	private void pasteSelected() {
		textPane.paste();
		textPane.requestFocus();
	}
	/**
	 * The 450-by-450 bounds are set before the panel is added. The pane's layout may replace them.
	 */
	private void findSentence() {
		PanelFind panelFind	= new PanelFind();
		panelFind.setBounds(0,0,450,450);
	    layeredPane.removeAll();
	    // Moves the layered pane back to the origin of its parent before adding the panel.
	    layeredPane.setLocation(0,0);
		layeredPane.add(panelFind,getGBC());
		layeredPane.repaint();
		layeredPane.revalidate();	
	}
	private void replaceSentence() {
		PanelFindReplace panelFindReplace=new PanelFindReplace();
		panelFindReplace.setBounds(0,0,450,450);
	    layeredPane.removeAll();
	    layeredPane.setLocation(0,0);
		layeredPane.add(panelFindReplace,getGBC());
		layeredPane.repaint();
		layeredPane.revalidate();	
	}

	/**
	 * Shows the settings panel with the same swap steps as findSentence.
	 */
	private void updatePreferences() {
		PanelSettings panelSettings= new PanelSettings();
		panelSettings.setBounds(0,0,450,450);
	    layeredPane.removeAll();
	    layeredPane.setLocation(0,0);	
		layeredPane.add(panelSettings,getGBC());
		layeredPane.repaint();
		layeredPane.revalidate();
	}
 
	/**
	 * The SpellCheckPopup is created only for the effects of its constructor, because the
	 * reference is not kept. The underlining is then done by a separate Marker_Kaagunita.
	 */
	private void spellcheck() {
		new SpellCheckPopup();
		Marker_Kaagunita wrdunderliner=new Marker_Kaagunita();
		wrdunderliner.underlineWord();
	}
	/**
	 * Clears only the underlines, using a new Marker_Kaagunita.
	 */
	private void cleanspellcheck() {
		Marker_Kaagunita wrdunderliner=new Marker_Kaagunita();
		wrdunderliner.removeUnderLines();
	}
	/**
	 * The analysis handlers below each create a new KavanaAramba and call one method on it.
	 * Sandisu is the only one here that needs no BadLocationException handling.
	 */
	private void getSandhi() {	
		KavanaAramba analyse=new KavanaAramba();
		analyse.Sandisu();
	}	
	
	/**
	 * The "ತದ್ಬವ" command reaches tatsamaTadbhava here, while "ತತ್ಸಮ" reaches tadbhavaTatsama in
	 * getMoolaPada.
	 */
	private void getTadbhava() {
		KavanaAramba analyse=new KavanaAramba();
		try 
		{
			analyse.tatsamaTadbhava();
		} 
		catch (BadLocationException e) 
		{
			// BadLocationException from the document is only printed, so the user sees no error.
			// The same handling is used in the handlers below.
			e.printStackTrace();
		}
	}
	
	private void getMoolaPada() {
		KavanaAramba analyse=new KavanaAramba();
		try 
		{
			analyse.tadbhavaTatsama();
		} 
		catch (BadLocationException e) 
		{
			e.printStackTrace();
		}
	}
	
	private void getVisthara() {
		KavanaAramba analyse=new KavanaAramba();
		try {
			analyse.vibhajisu();		
		} catch (BadLocationException e) {
		 
			e.printStackTrace();
		}
	}


	private void actionPratyeka() {
		KavanaAramba analyse=new KavanaAramba();
		try 
		{
			analyse.GroupAkshara();
		} 
		catch (BadLocationException e) 
		{	 
			e.printStackTrace();
		}
		
	}
	private void actionPrasthara() {
		KavanaAramba analyse=new KavanaAramba();
		try 
		{
			analyse.AddChandassu();
		} 
		catch (BadLocationException e) 
		{	 
			e.printStackTrace();
		}
		
	}
	
	private void AddPrasa() {
		KavanaAramba analyse=new KavanaAramba();
		try 
		{
			analyse.AddPrasa();
		} 
		catch (BadLocationException e) 
		{	 
			e.printStackTrace();
		}
	}
	
	private void cleanVishleshane() {
		KavanaAramba analyse=new KavanaAramba();
		try {
			analyse.cleanVishleshane();		
		} catch (BadLocationException e) {
		 
			e.printStackTrace();
		}
		 
	}
	private void actionVaidikaPrastara() {
		KavanaAramba analyse=new KavanaAramba();
		try {
			analyse.AddChandassuVaidika();		
		} catch (BadLocationException e) {
		 
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Uses the swap steps with fixed 350-by-450 bounds, and resets the layered pane's location as
	 * findSentence does.
	 */
	private void actionMeruPrastara() {
		PanelMeruPrastara meruPrastaraPane= new PanelMeruPrastara(); 
		meruPrastaraPane.setBounds(0,0,350,450);
	    layeredPane.removeAll();
	    layeredPane.setLocation(0,0);
		layeredPane.add(meruPrastaraPane,getGBC());
		layeredPane.repaint();
		layeredPane.revalidate();
	}
	/**
	 * Unlike actionMeruPrastara, this does not reset the layered pane's location.
	 */
	private void actionHosaVrittagalu() {
		PanelHosaVrittagalu HosaVrittagaluPane= new PanelHosaVrittagalu(); 
		HosaVrittagaluPane.setBounds(0,0,350,600);
	    layeredPane.removeAll();
		layeredPane.add(HosaVrittagaluPane,getGBC());
		layeredPane.repaint();
		layeredPane.revalidate();
	}
	private void actionUddistaPratyaya() {
		PanelUddhistaPratyaya uddhistaPratyayaPane= new PanelUddhistaPratyaya(); 
		uddhistaPratyayaPane.setBounds(0,0,350,600);
	    layeredPane.removeAll();
		layeredPane.add(uddhistaPratyayaPane,getGBC());
		layeredPane.repaint();
		layeredPane.revalidate();
	}
	
	/**
	 * Sizes the panel and installs resize listeners through setPanelSize, then replaces the pane's
	 * contents.
	 */
	private void actionSwarachane() {
		SwarachitaChandassu swarachanePane= new SwarachitaChandassu(); 
		setPanelSize(swarachanePane);
	    layeredPane.removeAll();
	    // These bounds fill the pane from x 0 and override the offset set by setPanelSize. They
	    // hold until the next resize, when the listeners apply the 5-pixel gap.
	    swarachanePane.setBounds(0, 0, layeredPane.getWidth(), layeredPane.getHeight());
	    // Add resize listener for responsive behavior
	    KavanaFrame.getInstance().setupResizeListener(layeredPane, swarachanePane);
		// This panel goes into JLayeredPane.DEFAULT_LAYER instead of using getGBC, so its size
		// depends on the bounds and listeners set above.
		layeredPane.add(swarachanePane,JLayeredPane.DEFAULT_LAYER);
		layeredPane.repaint();
		layeredPane.revalidate();
	}
	
	/**
	 * The main frame is passed to AboutBox so the dialog is tied to it.
	 */
	private void aboutSoftware() {	   
		AboutBox aboutbox=new AboutBox(KavanaFrame.getInstance());
		aboutbox.setVisible(true);
	}
 
	/**
	 * Opens the help page. It first tries the Desktop browse action, then the macOS "open"
	 * command, then "xdg-open" on Unix-like systems, and finally shows a message.
	 */
	private void helpContents() {  
		String url = "https://www.docs-portal.example/%E0%B2%95%E0%B3%88%E0%B2%AA%E0%B2%BF%E0%B2%A1%E0%B2%BF-1";
		// os.name is lowercased so the substring checks below match regardless of case.
		String myOS = System.getProperty("os.name").toLowerCase();
		try{         
			// isDesktopSupported only says the Desktop API exists, so the browse action is checked
			// too. If browse then fails, the IOException goes to the catch below.
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)){
				Desktop desktop = Desktop.getDesktop();
				desktop.browse(new URI(url));
			}
			else
			{
				Runtime runtime = Runtime.getRuntime();
				// Each command is passed as an argument array, so the page address stays one
				// argument.
				if (myOS.contains("mac") )
				{
					runtime.exec(new String[]{"open", url});
				}
				else if(myOS.contains("nix") || myOS.contains("nux")){
					runtime.exec(new String[]{"xdg-open", url});
				}
				else{
					JOptionPane.showMessageDialog(null, "Unable to launch a browser, please visit www.docs-portal.example for the help contents");
				}
			}
		}
		catch (IOException | URISyntaxException eek){
			// A failed browse, a failed exec, or a malformed address all end here as a message
			// dialog.
			JOptionPane.showMessageDialog(null, "**Error: " + eek.getMessage());
		}

	}
	/**
	 * Passes true to UpdateChecker.checkForUpdates. The exception is left for actionPerformed to
	 * catch.
	 */
	private void checkUpdate() throws MalformedURLException
	{
		  UpdateChecker.checkForUpdates(true); 
		  
	}
	
	/**
	 * Sets the panel's bounds relative to the layered pane. Initially it leaves a 10-pixel gap on
	 * the left. After any resize the gap is 5 pixels. For example, with width 800 the first bounds
	 * are x 10, width 790; after a resize to 800 they become x 5, width 795. Each call replaces
	 * the two resize listeners of the previous call with two new ones tied to this panel.
	 */
	private void setPanelSize(Component panel) {
		int totalWidth = layeredPane.getWidth();
	    int panelWidth = totalWidth - 10;
	    int height = layeredPane.getHeight();
			    
	    // Set panel bounds - start from right edge
	    panel.setBounds(totalWidth - panelWidth, 0, panelWidth, height);
		    
		// Add component listener to handle window resizing
		layeredPane.removeComponentListener(layeredResizeListener);
		// Removing the previous listeners stops an earlier panel from still being resized. On the
		// first call both fields are null, and Component.removeComponentListener ignores null.
		KavanaFrame.getInstance().getContentPane().removeComponentListener(contentResizeListener);
		// The assignment inside the call saves the new listener in the field, so the next
		// setPanelSize call can remove it.
		layeredPane.addComponentListener(layeredResizeListener = new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
		        // The panel is resized from the layered pane's new size with a 5-pixel gap. For
		        // example, a width of 800 gives x 5 and width 795.
		        int width = layeredPane.getWidth();
		        int height = layeredPane.getHeight();		        	    
		        // Recalculate right panel width 
		        int rightWidth = width - 5;		        
		        panel.setBounds(width - rightWidth, 0, rightWidth, height);
		    }
		});
		
	    // The second listener sizes the panel from the layered pane whenever the content pane is
	    // resized.
	    KavanaFrame.getInstance().getContentPane().addComponentListener(contentResizeListener = new ComponentAdapter() {
	        @Override
	        public void componentResized(ComponentEvent e) {
	            // This listener fires on content-pane resizes, but it measures the layered pane,
	            // so both listeners compute the same bounds.
	            Dimension newSize = layeredPane.getSize();
	            int newRightWidth = newSize.width - 5;
	            panel.setBounds(newSize.width - newRightWidth, 0, newRightWidth, newSize.height);
	            panel.revalidate();
	            panel.repaint();
	        }
	    });		
	}

	@Override
	public void languageChanged() {
		LanguageManager.registerEditor(KavanaTextPane.getInstance());

	}

}
