/*
 * Builds a find panel with a title, a close button, a search field and a search button on a fixed
 * GridBagLayout grid, using the theme background colour and the default font scaled to pixels.
 * Pressing the search button passes the field's text and the shared KavanaTextPane to a new
 * FindReplace. The close button empties the layered pane that holds the panel.
 */
package panels;

import Edit.FindReplace;

import commons.FontSettings;
import commons.ThemeColor;

import gui.KavanaTextPane;

import java.awt.Color;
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

/**
  * This panel appears at the right side of the Kavana GUI to enable a search to find a word. 
  */
public class PanelFind extends JPanel implements ActionListener {

	private static final long serialVersionUID = 1L;
	private JTextField textFieldSearch;
	/**
	 * Fetched once in the constructor and reused by every search.
	 */
	private KavanaTextPane textPane;

	/**
	 * Create the panel.
	 */
	public PanelFind() {
		String defaultFont = FontSettings.defaultFontName;
		Color customBgColor = ThemeColor.getThemeColor();
		

		setMinimumSize(new Dimension(250, 450));
		textPane = KavanaTextPane.getInstance();
		// Must run before the adds below: intialise installs the GridBagLayout, and the
		// constraints passed to add only take effect under it, because JPanel's default FlowLayout
		// ignores them.
		intialise();
		
		// apply theme color
		setBackground(customBgColor);
		// button short name X
		JButton btnCancel = new JButton("X");
		btnCancel.setFont(new Font(defaultFont, Font.PLAIN, (int) (FontSettings.defaultFontSize * 96.0 / 72.0)));
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Assumes the parent is a JLayeredPane, so any other parent throws
				// ClassCastException; removeAll clears every child of that pane, not only this
				// panel.
				JLayeredPane parentLayered = (JLayeredPane) getParent(); // referencing to the layeredpane where PanelFind is added.
				parentLayered.removeAll(); // clearing layeredpane
				parentLayered.repaint(); // with no references left, this PanelFind can be garbage collected
				parentLayered.revalidate();  

			}
		});
		GridBagConstraints gbc_btnCancel = new GridBagConstraints();
		gbc_btnCancel.anchor = GridBagConstraints.EAST;
		gbc_btnCancel.insets = new Insets(5, 0, 5, 5);
		// Column 8 of row 0 puts the close button at the right end of the title row, while the
		// title spans columns 0 to 4.
		gbc_btnCancel.gridx = 8;
		gbc_btnCancel.gridy = 0;
		add(btnCancel, gbc_btnCancel);

		JLabel lblSearchWord = new JLabel("ಶೋಧಿತ ಪದ");
		lblSearchWord.setFont(new Font(defaultFont, Font.PLAIN, (int) (FontSettings.defaultFontSize * 96.0 / 72.0)));
		lblSearchWord.setHorizontalAlignment(SwingConstants.LEFT);
		GridBagConstraints gbc_lblSearchWord = new GridBagConstraints();
		gbc_lblSearchWord.anchor = GridBagConstraints.WEST;
		gbc_lblSearchWord.gridwidth = 2;
		gbc_lblSearchWord.insets = new Insets(0, 0, 5, 5);
		gbc_lblSearchWord.gridx = 0;
		gbc_lblSearchWord.gridy = 2;
		add(lblSearchWord, gbc_lblSearchWord);

		textFieldSearch = new JTextField();
		textFieldSearch.setFont(
				new Font(defaultFont, Font.PLAIN, (int) (FontSettings.defaultFontSize * 96.0 / 72.0)));
		GridBagConstraints gbc_textFieldSearch = new GridBagConstraints();
		// Spans columns 2 to 8, beside the two-column label in the same row.
		gbc_textFieldSearch.gridwidth = 7;
		gbc_textFieldSearch.insets = new Insets(0, 0, 5, 5);
		gbc_textFieldSearch.fill = GridBagConstraints.HORIZONTAL;
		gbc_textFieldSearch.gridx = 2;
		gbc_textFieldSearch.gridy = 2;
		add(textFieldSearch, gbc_textFieldSearch);
		textFieldSearch.setColumns(10);

		JButton btnSearch = new JButton("ಶೋಧನೆ");
		btnSearch.setFont(new Font(defaultFont, Font.PLAIN, (int) (FontSettings.defaultFontSize * 96.0 / 72.0)));
		GridBagConstraints gbc_btnSearch = new GridBagConstraints();
		gbc_btnSearch.anchor = GridBagConstraints.SOUTH;
		gbc_btnSearch.insets = new Insets(0, 0, 5, 5);
		gbc_btnSearch.gridwidth = 2;
		gbc_btnSearch.gridx = 7;
		gbc_btnSearch.gridy = 4;
		add(btnSearch, gbc_btnSearch);
		// Add vertical filler to push components to top
		GridBagConstraints filler = new GridBagConstraints();
		filler.gridx = 0;
		filler.gridy = 5;
		// The glue row takes all extra height through weighty 1.0, which keeps rows 0 to 4 at the
		// top.
		filler.weighty = 1.0;
		filler.fill = GridBagConstraints.VERTICAL;
		add(Box.createVerticalGlue(), filler);
		

		// No action command is set, so JButton reports its own text, and that text is what the
		// case in actionPerformed compares against.
		btnSearch.addActionListener(this);

		try {
			// This changes the look and feel for the whole application, but only for components
			// whose UI is created later; the components built above keep their current UI unless
			// it is updated.
			UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		} catch (InstantiationException e1) {
			e1.printStackTrace();
		} catch (IllegalAccessException e1) {
			e1.printStackTrace();
		} catch (UnsupportedLookAndFeelException e) {
			e.printStackTrace();
		}

	}
	


	private void intialise() {

		GridBagLayout gridBagLayout = new GridBagLayout();
		// These are minimum sizes in pixels; with all grid weights at 0, the filler's weighty
		// supplies the only stretch.
		gridBagLayout.columnWidths = new int[] { 5, 30, 30, 30, 30, 30, 30, 30, 30, 30 };
		gridBagLayout.rowHeights = new int[] { 27, 30, 30, 30, 30, 30, 30, 30, 30 };
		gridBagLayout.columnWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0 };
		gridBagLayout.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0 };
		setLayout(gridBagLayout);

		String defaultFont = FontSettings.defaultFontName;

		
		//------------- tittle label
		JLabel lblTitle = new JLabel("ಶೋಧನೆ");
		lblTitle.setFont(new Font(defaultFont, Font.PLAIN, (int) (FontSettings.defaultFontSize * 96.0 / 72.0)));
		lblTitle.setHorizontalAlignment(SwingConstants.LEFT);
		GridBagConstraints gbc_lblTitle = new GridBagConstraints();
		gbc_lblTitle.anchor = GridBagConstraints.WEST;
		gbc_lblTitle.gridwidth = 5;
		gbc_lblTitle.insets = new Insets(0, 0, 5, 5);
		gbc_lblTitle.gridx = 0;
		gbc_lblTitle.gridy = 0;
		add(lblTitle, gbc_lblTitle);
		
		
	}




	@Override
	public void actionPerformed(ActionEvent e) {
		final String aCommand= e.getActionCommand();

		// A command that matches no case does nothing, so changing the search button's text
		// without changing this case would silently disable searching.
		switch (aCommand) {
	case "ಶೋಧನೆ":
		String findText = this.textFieldSearch.getText();
		FindReplace findrep = new FindReplace();
		findrep.find(textPane, findText);
		break;
		}
	}
}
