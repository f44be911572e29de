/*
 * Builds the tabbed tool strip: it creates every tool bar once, groups several of them into
 * GridBagLayout panels, wraps each group in a KavanaToolBarPane and adds five tabs. The scroll
 * pane and shape panel passed in are kept only to be handed to the notes-and-breaks tool bar. All
 * of the work runs once, from the constructor. Afterwards each tab's content component is
 * registered with LanguageManager under its own key.
 */
package gui.toolBars;

import commons.FontSettings;

import gui.ShapePanel;

import norriro.LanguageManager;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

public class KavanaTabbedPane extends JTabbedPane {
	private JScrollPane scrollPane;
	private ShapePanel shapePanel;
	private static final long serialVersionUID = 1L;
	/**
	 * Field initializers run before the constructor body, so defaultFont is already set when
	 * initialise() reads it.
	 */
	private String defaultFont = FontSettings.defaultFontName;
	
	public KavanaTabbedPane(JScrollPane scrollPane,ShapePanel shapePanel)
	{		
		// Both fields must be assigned before initialise(), because it passes them to
		// ToolBarNOTESnBREAKS; calling it first would hand over nulls.
		this.scrollPane = scrollPane;
		this.shapePanel = shapePanel;
		initialise();
	}
	
	private void initialise()
	{
		// Point size is converted to pixels at 96 per 72 points, and the cast truncates: a size of
		// 12 gives 16, and 13 gives 17.33, which becomes 17.
		Font buttonFont = new Font(defaultFont, Font.PLAIN,
				(int) (FontSettings.defaultFontSize * ( 96.0/72.0)));
		this.setFont(buttonFont);
		
		// Unlike the other bars, the standard bar comes from a static getInstance factory rather
		// than a constructor.
		ToolBarSTANDARD stdBar = ToolBarSTANDARD.getInstance(defaultFont);
		ToolBarFORMAT formatTBar = new ToolBarFORMAT(defaultFont);
		ToolBarVYAKARANA kanTbBar = new ToolBarVYAKARANA(defaultFont);
		ToolBarCHANDASSU ChandassuTBar = new ToolBarCHANDASSU(defaultFont);		
		ToolBarSANGEETA sangeetaTBar = new ToolBarSANGEETA(defaultFont);
		ToolBarSWARA swaraBar = new ToolBarSWARA(defaultFont);
		ToolBarGAMAKA gamakaBar = new ToolBarGAMAKA(defaultFont);
		ToolBarALANKARA alankaraBar = new ToolBarALANKARA(defaultFont);
	    ToolBarPARAGRAPH kanTbParagraph = new ToolBarPARAGRAPH(defaultFont);
		ToolBarLAYOUT kanTbLayout = new ToolBarLAYOUT(defaultFont);
		ToolBarNOTESnBREAKS kavTbNotesBreaks = new ToolBarNOTESnBREAKS(defaultFont,scrollPane, shapePanel);

		// The home panel is one GridBag row (gridy 0). The standard bar spans columns 0 to 5 and
		// two rows, and the other bars start at columns 6, 11, 21 and 31. WEST anchoring keeps
		// each bar at the left of its cell.
		JPanel stdPanel = new JPanel(new GridBagLayout());
 	    GridBagConstraints gbcstd1= new GridBagConstraints();
 	    gbcstd1.gridx=0;gbcstd1.gridy=0;
 	    gbcstd1.gridwidth=6;gbcstd1.gridheight=2;
 	    gbcstd1.anchor=GridBagConstraints.WEST;
 	    stdPanel.add(stdBar,gbcstd1);
 	    GridBagConstraints gbcstd2= new GridBagConstraints();
 	    gbcstd2.gridx=6;gbcstd2.gridy=0;
 	    gbcstd2.gridwidth=4;gbcstd2.gridheight=1;
 	    gbcstd2.anchor=GridBagConstraints.WEST;
 	    stdPanel.add(formatTBar,gbcstd2);
 	    GridBagConstraints gbcstd3= new GridBagConstraints();
 	    gbcstd3.gridx=11;gbcstd3.gridy=0;
 	    gbcstd3.gridwidth=10;gbcstd3.gridheight=1;
 	    gbcstd3.anchor=GridBagConstraints.WEST;
 	    stdPanel.add(kanTbParagraph,gbcstd3);
 	    GridBagConstraints gbcstd7= new GridBagConstraints();
 	    gbcstd7.gridx=21;gbcstd7.gridy=0;
 	    gbcstd7.gridwidth=10;gbcstd7.gridheight=1;
 	    gbcstd7.anchor=GridBagConstraints.WEST;
 	    stdPanel.add(kanTbLayout,gbcstd7);
 	    GridBagConstraints gbcstd8= new GridBagConstraints();
 	    gbcstd8.gridx=31;gbcstd8.gridy=0;
 	    gbcstd8.gridwidth=4;gbcstd8.gridheight=1;
 	    gbcstd8.anchor=GridBagConstraints.WEST;
 	    stdPanel.add(kavTbNotesBreaks,gbcstd8);
	    
	    // Only column 0 has weight, so spare width goes to it. With HORIZONTAL fill below, the bar
	    // in that column stretches to take it.
	    GridBagLayout gbl_sangeetaPanel = new GridBagLayout();
	    gbl_sangeetaPanel.columnWeights = new double[]{1.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0};
	    JPanel sangeetaPanel = new JPanel(gbl_sangeetaPanel);
 	    GridBagConstraints gbcstd4= new GridBagConstraints();
 	    gbcstd4.gridwidth=6;gbcstd4.fill=GridBagConstraints.HORIZONTAL;
 	    gbcstd4.gridx=0;gbcstd4.gridy=0;
 	    gbcstd4.gridheight=2;
 	    sangeetaPanel.add(sangeetaTBar,gbcstd4);
 	    GridBagConstraints gbcstd5= new GridBagConstraints();
 	    gbcstd5.gridx=6;gbcstd5.gridy=0;
 	    gbcstd5.gridwidth=14;
 	    gbcstd5.gridheight=2;
 	    gbcstd5.fill=GridBagConstraints.WEST;
 	    sangeetaPanel.add(swaraBar,gbcstd5);
 	    GridBagConstraints gbcstd6= new GridBagConstraints();
 	    gbcstd6.gridx=7;gbcstd6.gridy=0;
 	    gbcstd6.gridwidth=14;
 	    gbcstd6.gridheight=2;
 	    gbcstd6.fill=GridBagConstraints.WEST;
 	    sangeetaPanel.add(gamakaBar);
 	    
		this.setFocusable( false );
		
		this.setBorder(BorderFactory.createEmptyBorder());
		// These client properties only change the look under look-and-feels that read them; other
		// look-and-feels ignore them.
		this.putClientProperty("JComponent.focusWidth", 0);
		this.putClientProperty("TabbedPane.showFocusIndicator", false);
		this.setFocusable( true );
		// The tab area takes the pane's background as it is at this moment, not a value that
		// follows later changes.
		this.putClientProperty("JTabbedPane.tabAreaBackground", this.getBackground());
		
	 	JPanel homePanel = new KavanaToolBarPane(stdPanel);
	 	// The home tab scrolls sideways where its labels are wider than the window. The scroll bar,
	 	// while it shows, is added under the tab rather than taken from the tab's height.
	 	JScrollPane homeScroll = new JScrollPane(homePanel, JScrollPane.VERTICAL_SCROLLBAR_NEVER,
	 			JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED) {
	 		private static final long serialVersionUID = 1L;
	 		@Override
	 		public Dimension getPreferredSize() {
	 			// For example, a 90-pixel-high panel with a visible 12-pixel scroll bar reports
	 			// 102, so the viewport keeps its full 90.
	 			Dimension size = super.getPreferredSize();
	 			if (getHorizontalScrollBar().isVisible()) {
	 				size.height += getHorizontalScrollBar().getPreferredSize().height;
	 			}
	 			return size;
	 		}
	 	};
	 	homeScroll.setBorder(BorderFactory.createEmptyBorder());
	 	// getPreferredSize depends on the scroll bar's visibility, so layout must be redone
	 	// whenever it appears or disappears. revalidate() here resolves to the enclosing tabbed
	 	// pane, since ComponentAdapter has no such method.
	 	homeScroll.getHorizontalScrollBar().addComponentListener(new ComponentAdapter() {
	 		@Override
	 		public void componentShown(ComponentEvent e) {
	 			revalidate();
	 		}
	 		@Override
	 		public void componentHidden(ComponentEvent e) {
	 			revalidate();
	 		}
	 	});
	 	JPanel vyakaranaPanel = new KavanaToolBarPane(kanTbBar);
	 	JPanel chandassuPanel = new KavanaToolBarPane(ChandassuTBar);
	 	JPanel alankaraPanel = new KavanaToolBarPane(alankaraBar);
	 	JPanel sangeethaPanel = new KavanaToolBarPane(sangeetaPanel);
	 	
	 	// Tabs are indexed 0 to 4 in this order, and the titles given here are the initial ones.
	 	this.addTab("ಸ್ಥಾಯಿ", homeScroll);
	 	this.addTab("ವ್ಯಾಕರಣ", vyakaranaPanel);
	 	this.addTab("ಛಂದಸ್ಸು", chandassuPanel);
	 	this.addTab("ಅಲಂಕಾರ", alankaraPanel);
	 	this.addTab("ಸಂಗೀತ", sangeethaPanel);

	 	// Each registration pairs this pane with the exact component object that was added as a
	 	// tab, plus one key per tab.
	 	LanguageManager.register(this, homeScroll, "tab.home");
	 	LanguageManager.register(this, vyakaranaPanel, "tab.vyakarana");
	 	LanguageManager.register(this, chandassuPanel, "tab.chandas");
	 	LanguageManager.register(this, alankaraPanel, "tab.alankara");
	 	LanguageManager.register(this, sangeethaPanel, "tab.sangeetha");
	}
	
	}
