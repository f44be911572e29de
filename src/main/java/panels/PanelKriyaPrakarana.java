/*
 * Shows a title, a heading and a block of text in a scrollable, line-wrapping text area that fills
 * most of a GridBagLayout, plus a close button that empties the enclosing layered pane. The
 * constructor takes the title and heading strings and calls intialise to install the layout before
 * any add. It then places the widgets. The text is supplied afterwards through
 * setTextAreaKriyaPada, and actionPerformed handles only the close button, matched by its label.
 */
package panels;

import commons.FontSettings;
import commons.ThemeColor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class PanelKriyaPrakarana extends JPanel  implements ActionListener {

	private static final long serialVersionUID = 1L;
	private JTextArea textAreaKriyaPada;

	/**
	 * Replaces the whole contents of the text area; it can be used only after the constructor has
	 * created the area, since the field is null until then.
	 */
	public void setTextAreaKriyaPada(String kriyaPadaVishleshane) {
		this.textAreaKriyaPada.setText(kriyaPadaVishleshane);
	}





	/**
	 * Create the panel.
	 */
	public PanelKriyaPrakarana(String PanelTitleText,String HeadingText) {
		final String defaultFont = FontSettings.defaultFontName;
		final Color customBgColor = ThemeColor.getThemeColor();
		setMinimumSize(new Dimension(250, 450));
		// Installs the layout first so that the constraints passed to each add below go to the
		// GridBagLayout.
		intialise();
		this.setBackground(customBgColor);
		
		JLabel lblKriyaPanel = new JLabel(PanelTitleText);
		lblKriyaPanel.setFont(new Font(defaultFont, Font.PLAIN, (int)((FontSettings.defaultFontSize*96.0)/72)));
		lblKriyaPanel.setHorizontalAlignment(SwingConstants.LEFT);
		GridBagConstraints gbc_lblKriyaPanel = new GridBagConstraints();
		gbc_lblKriyaPanel.anchor = GridBagConstraints.WEST;
		gbc_lblKriyaPanel.gridwidth = 5;
		gbc_lblKriyaPanel.insets = new Insets(0, 0, 5, 5);
		gbc_lblKriyaPanel.gridx = 3;
		gbc_lblKriyaPanel.gridy = 0;
		add(lblKriyaPanel, gbc_lblKriyaPanel);
		
		JButton btnCancel = new JButton("X");
		btnCancel.setToolTipText("ಮರೆ");
		btnCancel.setFont(new Font(defaultFont, Font.PLAIN, (int)((FontSettings.defaultFontSize*96.0)/72)));
		btnCancel.setVerticalTextPosition(SwingConstants.CENTER);
		btnCancel.setHorizontalTextPosition(SwingConstants.CENTER);
		GridBagConstraints gbc_btnCancel = new GridBagConstraints();
		gbc_btnCancel.fill = GridBagConstraints.NONE;
		gbc_btnCancel.anchor = GridBagConstraints.CENTER;
		// Column 14 is the last column the text area spans (3 + 12 - 1), so the button sits above
		// its right edge.
		gbc_btnCancel.gridx = 14;
		gbc_btnCancel.gridy = 0;
		add(btnCancel, gbc_btnCancel);
		
		JLabel lblHeading = new JLabel(HeadingText);
		lblHeading.setFont(new Font(defaultFont, Font.PLAIN, (int)((FontSettings.defaultFontSize*96.0)/72)));
		lblHeading.setHorizontalAlignment(SwingConstants.LEFT);
		GridBagConstraints gbc_lblHeading = new GridBagConstraints();
		gbc_lblHeading.anchor = GridBagConstraints.WEST;
		gbc_lblHeading.gridwidth = 5;
		gbc_lblHeading.insets = new Insets(0, 0, 5, 5);
		gbc_lblHeading.gridx = 3;
		gbc_lblHeading.gridy = 1;
		add(lblHeading, gbc_lblHeading);
		
		textAreaKriyaPada = new JTextArea();
		textAreaKriyaPada.setLineWrap(true); // enable wraping text
		textAreaKriyaPada.setFont(new Font(defaultFont, Font.PLAIN, (int)((FontSettings.defaultFontSize*96.0)/72)));
		GridBagConstraints gbc_textAreaKriyaPada = new GridBagConstraints();
		gbc_textAreaKriyaPada.insets = new Insets(0, 0, 5, 5);
		// Covers columns 3 to 14 and rows 2 to 16; with weights of 1.0 and fill BOTH it takes
		// spare space in both directions.
		gbc_textAreaKriyaPada.gridheight = 15;
		gbc_textAreaKriyaPada.gridwidth = 12;
		gbc_textAreaKriyaPada.fill = GridBagConstraints.BOTH;
		gbc_textAreaKriyaPada.gridx = 3;
		gbc_textAreaKriyaPada.gridy = 2;
		gbc_textAreaKriyaPada.weightx= 1.0;
	    gbc_textAreaKriyaPada.weighty = 1.0;
		gbc_textAreaKriyaPada.anchor = GridBagConstraints.CENTER;
		// These constraints go to the scroll pane rather than the text area, because the scroll
		// pane is the component added to this panel.
		JScrollPane scrollpane = new JScrollPane(textAreaKriyaPada);
		this.add(scrollpane,gbc_textAreaKriyaPada);

		// Sends the close click to actionPerformed, which matches it by the label X.
		btnCancel.addActionListener(this);
		
		try {
		    UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
		} 
		catch (ClassNotFoundException e) {
			e.printStackTrace()	; 
		}
		catch (InstantiationException e) {
			e.printStackTrace()	; 
		}
		catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		catch (UnsupportedLookAndFeelException e) {
			e.printStackTrace();
		}
		
	}
	
	private void intialise()
	{
		
		GridBagLayout gridBagLayout = new GridBagLayout();
		// Columns 3 to 14 have weight 1.0, exactly the text area's span, so extra width is shared
		// among them. Only row 2 has weight, so extra height goes to the text area's first row.
		gridBagLayout.columnWeights = new double[]{0.0, 0.0, 0.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 0.0, 0.0, 0.0};
		gridBagLayout.rowWeights = new double[]{0.0, 0.0,1.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0};
		this.setLayout(gridBagLayout);
		
	}
	
	
	@Override
	public void actionPerformed( ActionEvent e)
	{
		String command = e.getActionCommand();
		switch (command)
		{
		case "X" : 
    	{
		// Requires the direct parent to be a JLayeredPane; removeAll clears every component in it,
		// this panel included.
		JLayeredPane parentLayered =(JLayeredPane)getParent();
			parentLayered.removeAll();
			parentLayered.repaint();
			parentLayered.revalidate();
    	}
		break;
		}
		
	}

}
