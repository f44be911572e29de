/*
 * Builds a find-and-replace panel with search and replacement fields and three action buttons on a
 * GridBagLayout. Each button press goes to a new FindReplace that works on the text pane fetched
 * at construction. The constructor first calls intialise to install the layout and title. It then
 * adds the other widgets by grid cell and registers this panel as the listener for the three
 * action buttons. actionPerformed picks the operation from the pressed button's action command,
 * which is its label, while the close button has its own listener that empties the enclosing
 * layered pane.
 */
package panels;

import Edit.FindReplace;

import commons.FontSettings;
import commons.ThemeColor;

import gui.KavanaTextPane;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class PanelFindReplace extends JPanel  implements ActionListener {

	private static final long serialVersionUID = 1L;
	/**
	 * Read only when a button is pressed, so the search uses whatever the field holds at click
	 * time; textFieldReplace is read the same way.
	 */
	private JTextField textFieldSearch;
	private JTextField textFieldReplace;
	/**
	 * Target of every find and replace; set once in the constructor and never reassigned.
	 */
	private KavanaTextPane textPane;

	
	


	/**
	 * Create the panel.
	 */
	public PanelFindReplace() {
		final String defaultFont = FontSettings.defaultFontName;
		final Color customBgColor = ThemeColor.getThemeColor();
		setMinimumSize(new Dimension(250, 450));
		// Set before any button exists, so it is already filled when actionPerformed can first
		// run.
		textPane = KavanaTextPane.getInstance();
		// Must run before the add calls below: it installs the GridBagLayout, and each add hands
		// its constraints to the layout current at that moment, so a layout installed afterwards
		// would not know them.
		intialise();
		this.setBackground(customBgColor);
		
		JButton btnCancel = new JButton("X");
		// Converts the point size to pixels at 96 per inch: a size of 12 gives (12*96.0)/72 = 16,
		// and the cast drops any fraction. Every widget in this panel uses the same formula.
		btnCancel.setFont(new Font(defaultFont, Font.PLAIN, (int)((FontSettings.defaultFontSize*96.0)/72)));
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Requires this panel's direct parent to be a JLayeredPane, or the cast throws
				// ClassCastException; removeAll empties that whole pane, this panel included, and
				// revalidate and repaint then refresh the display.
				JLayeredPane parentLayered =(JLayeredPane)getParent();
					parentLayered.removeAll();
					parentLayered.repaint();
					parentLayered.revalidate();
			}
		});
		GridBagConstraints gbc_btnCancel = new GridBagConstraints();
		gbc_btnCancel.anchor = GridBagConstraints.SOUTHEAST;
		gbc_btnCancel.insets = new Insets(0, 0, 5, 5);
		// Column 8 of row 0 puts the close button at the right end of the title row, past the five
		// columns the title spans.
		gbc_btnCancel.gridx = 8;
		gbc_btnCancel.gridy = 0;
		add(btnCancel, gbc_btnCancel);
		
		JLabel lblSearchWord = new JLabel("ಶೋಧಿತ ಪದ");
		lblSearchWord.setFont(new Font(defaultFont, Font.PLAIN, (int)((FontSettings.defaultFontSize*96.0)/72)));
		lblSearchWord.setHorizontalAlignment(SwingConstants.LEFT);
		GridBagConstraints gbc_lblSearchWord = new GridBagConstraints();
		gbc_lblSearchWord.anchor = GridBagConstraints.WEST;
		gbc_lblSearchWord.gridwidth = 2;
		gbc_lblSearchWord.insets = new Insets(0, 0, 5, 5);
		gbc_lblSearchWord.gridx = 0;
		gbc_lblSearchWord.gridy = 2;
		add(lblSearchWord, gbc_lblSearchWord);
		
		textFieldSearch = new JTextField();
		textFieldSearch.setFont(new Font(defaultFont, Font.PLAIN, (int)((FontSettings.defaultFontSize*96.0)/72)));
		GridBagConstraints gbc_textFieldSearch = new GridBagConstraints();
		// Spans columns 2 to 8, right of the two-column label, and fill HORIZONTAL stretches it
		// across them.
		gbc_textFieldSearch.gridwidth = 7;
		gbc_textFieldSearch.insets = new Insets(0, 0, 5, 5);
		gbc_textFieldSearch.fill = GridBagConstraints.HORIZONTAL;
		gbc_textFieldSearch.gridx = 2;
		gbc_textFieldSearch.gridy = 2;
		add(textFieldSearch, gbc_textFieldSearch);
		textFieldSearch.setColumns(10);
		
		JLabel lblArasidapada = new JLabel("ಅರಸಿದ ಪದ");
		lblArasidapada.setFont(new Font(defaultFont, Font.PLAIN, (int)((FontSettings.defaultFontSize*96.0)/72)));
		lblArasidapada.setHorizontalAlignment(SwingConstants.LEFT);
		GridBagConstraints gbc_lblArasidapada = new GridBagConstraints();
		gbc_lblArasidapada.anchor = GridBagConstraints.WEST;
		gbc_lblArasidapada.gridwidth = 2;
		gbc_lblArasidapada.insets = new Insets(0, 0, 5, 5);
		gbc_lblArasidapada.gridx = 0;
		gbc_lblArasidapada.gridy = 4;
		add(lblArasidapada, gbc_lblArasidapada);
		
		textFieldReplace = new JTextField();
		textFieldReplace.setFont(new Font(defaultFont, Font.PLAIN, (int)((FontSettings.defaultFontSize*96.0)/72)));
		GridBagConstraints gbc_textFieldReplace = new GridBagConstraints();
		gbc_textFieldReplace.gridwidth = 7;
		gbc_textFieldReplace.insets = new Insets(0, 0, 5, 5);
		gbc_textFieldReplace.fill = GridBagConstraints.HORIZONTAL;
		gbc_textFieldReplace.gridx = 2;
		gbc_textFieldReplace.gridy = 4;
		add(textFieldReplace, gbc_textFieldReplace);
		textFieldReplace.setColumns(10);
		
		JButton btnSearch = new JButton("ಶೋಧನೆ");
		btnSearch.setFont(new Font(defaultFont, Font.PLAIN, (int)((FontSettings.defaultFontSize*96.0)/72)));
		GridBagConstraints gbc_btnSearch = new GridBagConstraints();
		gbc_btnSearch.anchor = GridBagConstraints.SOUTH;
		gbc_btnSearch.insets = new Insets(0, 0, 5, 5);
		gbc_btnSearch.gridwidth = 2;
		gbc_btnSearch.gridx = 0;
		gbc_btnSearch.gridy = 6;
		add(btnSearch, gbc_btnSearch);
		
		JButton btnReplace = new JButton("ಬದಲಾವಣೆ");
		btnReplace.setFont(new Font(defaultFont, Font.PLAIN, (int)((FontSettings.defaultFontSize*96.0)/72)));
		GridBagConstraints gbc_btnReplace = new GridBagConstraints();
		gbc_btnReplace.gridwidth = 3;
		gbc_btnReplace.insets = new Insets(0, 0, 5, 5);
		gbc_btnReplace.gridx = 3;
		gbc_btnReplace.gridy = 6;
		add(btnReplace, gbc_btnReplace);
		
		// The label also serves as the action command matched in actionPerformed, so changing this
		// text without changing the matching case stops the button from working; the same holds
		// for the search and replace buttons.
		JButton btnReplaceAll = new JButton("ಸರ್ವ ಬದಲಾವಣೆ");
		btnReplaceAll.setFont(new Font(defaultFont, Font.PLAIN, (int)((FontSettings.defaultFontSize*96.0)/72)));
		GridBagConstraints gbc_btnReplaceAll = new GridBagConstraints();
		gbc_btnReplaceAll.gridwidth = 2;
		gbc_btnReplaceAll.insets = new Insets(0, 0, 5, 5);
		gbc_btnReplaceAll.gridx = 7;
		gbc_btnReplaceAll.gridy = 6;
		add(btnReplaceAll, gbc_btnReplaceAll);
		
		// Row 7 is the only row with vertical weight, so all spare height goes below the buttons
		// and rows 0 to 6 stay at the top.
		Component verticalGlue = Box.createVerticalGlue();
		GridBagConstraints gbc_verticalGlue = new GridBagConstraints();
		gbc_verticalGlue.gridx = 0;
		gbc_verticalGlue.gridy = 7;
		gbc_verticalGlue.weighty = 1.0;
		gbc_verticalGlue.fill = GridBagConstraints.VERTICAL;
		add(verticalGlue, gbc_verticalGlue);

		// The close button already has its own listener; these three buttons share
		// actionPerformed.
		btnSearch.addActionListener(this);
		btnReplace.addActionListener(this);
		btnReplaceAll.addActionListener(this);
		
		try {
		    // Sets the look and feel for the whole application, not just this panel; any failure
		    // is only printed and construction still completes.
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
	
	/**
	 * Column 0 is at least 5 pixels wide and the others 30, and row 0 is at least 5 high and the
	 * others 30. All weights are zero, so only the vertical glue takes extra space. The title then
	 * spans five columns of row 0.
	 */
	private void intialise()
	{
		
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[]{5, 30, 30, 30, 30, 30, 30, 30, 30, 30};
		gridBagLayout.rowHeights = new int[]{5, 30, 30, 30, 30, 30, 30, 30, 30};
		gridBagLayout.columnWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0};
		gridBagLayout.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0};
		this.setLayout(gridBagLayout);
		final String defaultFont = FontSettings.defaultFontName;
		JLabel lblTitle = new JLabel("ಶೋಧನೆ - ಬದಲಾವಣೆ");
		lblTitle.setFont(new Font(defaultFont, Font.PLAIN, (int)((FontSettings.defaultFontSize*96.0)/72)));
		lblTitle.setHorizontalAlignment(SwingConstants.LEFT);
		GridBagConstraints gbc_lblTitle = new GridBagConstraints();
		gbc_lblTitle.anchor = GridBagConstraints.WEST;
		gbc_lblTitle.gridwidth = 5;
		gbc_lblTitle.insets = new Insets(0, 0, 5, 5);
		gbc_lblTitle.gridx = 0;
		gbc_lblTitle.gridy = 0;
		this.add(lblTitle, gbc_lblTitle);
		
		
	}
	
	
	@Override
	public void actionPerformed( ActionEvent e)
	{
		// A JButton's action command defaults to its label, so these cases must match the Kannada
		// button texts exactly; a command with no matching case does nothing.
		String command = e.getActionCommand();
		switch (command)
		{
		case "ಶೋಧನೆ":
		{
			String findText = textFieldSearch.getText();
			// A new FindReplace is made on each press, and this panel keeps none between presses.
			FindReplace findrep = new FindReplace();
			findrep.find(textPane,findText);
			break;
		}
		case "ಬದಲಾವಣೆ":
		{
			String findText = textFieldSearch.getText();
			String replacetxt = textFieldReplace.getText();
			FindReplace findrep = new FindReplace();
			findrep.replace(textPane,findText,replacetxt);
			
			break;
		}
		case "ಸರ್ವ ಬದಲಾವಣೆ":
		{
			String findText = textFieldSearch.getText();
			String replacetxt = textFieldReplace.getText();
			FindReplace findrep = new FindReplace();
			// Same inputs as the single replace, but handed to replaceAll.
			findrep.replaceAll(textPane,findText,replacetxt);
			break;
		}
		}
		
	}

}
