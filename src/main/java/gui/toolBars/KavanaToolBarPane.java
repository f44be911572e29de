/*
 * Lays out one tab's components. It builds a GroupLayout for this panel with a parallel horizontal
 * group and a sequential vertical group, in argument order, then sets a left-aligned FlowLayout
 * and an opaque background.
 */
package gui.toolBars;

import java.awt.FlowLayout;

import javax.swing.GroupLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class KavanaToolBarPane extends JPanel {
	private static final long serialVersionUID = 1L;
    JPanel ToolBarPane = new JPanel();
    
    public KavanaToolBarPane(JComponent... args)
    {
    	toolBarPanel(args);
    	setLayout(new FlowLayout(FlowLayout.LEFT));
    	setOpaque(true);
        updateUI();
   }
    
    
    private void toolBarPanel(JComponent... args)
    {
		GroupLayout grpToolBar = new GroupLayout(this);
		
		GroupLayout.Group grp = grpToolBar.createParallelGroup();
	
		for(JComponent arg: args)
		{
			// The sizes are minimum DEFAULT_SIZE, preferred PREFERRED_SIZE and maximum
			// Short.MAX_VALUE, so each component may widen to the group's width.
			grp.addComponent(arg, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE);
		}
        grpToolBar.setHorizontalGroup(grp);                
            
		GroupLayout.Group grp2 = grpToolBar.createSequentialGroup();

		for(int i = 0;i<args.length; i++)
		{
			grp2.addComponent(args[i]);	
		}
		
		grpToolBar.setVerticalGroup(grp2);        
    }
}
