/*
 * Right-hand layered pane, created lazily as a single shared instance by getInstance. That
 * instance's anonymous subclass stretches every child to fill the pane beyond a 10-pixel left
 * inset and reports fixed preferred and minimum sizes. The constructor sizes the pane from the
 * screen width and the page size in Properties.
 */
package gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.JLayeredPane;

public class LayeredPaneRight extends JLayeredPane {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Public and assigned only by getInstance, which creates it on first call.
	 */
	public static LayeredPaneRight instance;

	/** Returns the singleton instance. */
	public static LayeredPaneRight getInstance() {		
			if (instance == null) {
				instance = new LayeredPaneRight() {
					@Override
					public void doLayout() {
						for( Component c : getComponents() ) {

							// A pane 300 wide puts each child at x=10 with width 290; below 10 the
							// width clamps to 0.
							c.setBounds(10, 0, Math.max(0,getWidth()-10),getHeight());
						}
					}
					@Override
					public Dimension getPreferredSize() {
						// These fixed values are what this getter returns, regardless of the
						// preferred size set in initialise.
						return new Dimension(350,600);
				    }

					@Override
				    public Dimension getMinimumSize() {
						return new Dimension(200,400);
				    }
				};				
			}
		return instance;
	}
	
	public LayeredPaneRight() {
		super();
		initialise();
	}
	
	
	private void initialise() 
	{	
		// With no layout manager, child placement comes from the doLayout override.
		setLayout(null);
		
	    Dimension DimMax = Toolkit.getDefaultToolkit().getScreenSize();
	    int marginSpace = 10;   

		// The pane takes half the width left beside the page: a 1920-wide screen with pageWidth
		// 800 gives (1920-10-800)/2 = 555.
		int lrPanelWidth = (DimMax.width - marginSpace - Properties.pageWidth) / 2;  
        
		setSize(new Dimension(lrPanelWidth, Properties.pageHeight));
		setOpaque(true);
		setPreferredSize(new Dimension(lrPanelWidth, Properties.pageHeight));
		setMaximumSize(new Dimension(lrPanelWidth, Properties.pageHeight));		
	}
	

	
}
