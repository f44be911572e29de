/*
 * A Swing panel for picking a metre from a fixed list and writing output files about it. The combo
 * box's item listener looks up the syllable count for the chosen index and fills three read-only
 * fields: the count, a minimum that is always 1, and a maximum of 2 to the power of the count. The
 * first button reads the selection again, then calls UddhistaPratyayaToTextFile. That method asks
 * for a folder, remembers it in user Preferences and calls the PrastaraPratyaya printers that the
 * two check boxes enable. The second button clears the parent layered pane.
 */
package panels;

import chandassu.PrastaraPratyaya;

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
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

import textProcessor.KavanaAramba;

public class PanelUddhistaPratyaya extends JPanel {

	private static final long serialVersionUID = -7040737543868481620L;


	/**
	 * Preferences key under which the last chosen output folder is stored. When nothing is stored
	 * yet, the chooser opens at the absolute path of the working directory.
	 */
	private static final String LAST_USED_FOLDER_KEY = ".";

	private JTextField textFieldAksharagalu;
	private JTextField textFieldKanista;
	private JTextField textFieldGarista;
	private KavanaTextPane textPane;
	private String _chandassuType; //ಛಂದಸ್ಸುವಿನ ಹೆಸರು
	private int _aksharaCount;  //ಒಟ್ಟು ಅಕ್ಷರಗಳ ಸಂಖ್ಯೆ
	private boolean _pratyaya;
	private boolean _lakshana;

	/**
	 * Never changed anywhere in this class, so the minimum field always shows 1.
	 */
	private int _kanista = 1;
	/**
	 * Recomputed as 2^_aksharaCount on every selection; for example, 8 syllables gives 256.
	 */
	private int _garista;

	private JCheckBox boxPratyaya;
	private JCheckBox boxLakshana;

	private String  defaultFont = FontSettings.defaultFontName;

    /**
     * Parallel to listAksharaCount: index i in both arrays describes the same metre, and both hold
     * 24 entries. Reordering one without the other shows wrong counts.
     */
    private String[] ChandassuList = {"ಅತ್ಯುಕ್ತೆ" ,"ಪ್ರತಿಷ್ಠೆ" ,"ಸುಪ್ರತಿಷ್ಠೆ" , "ಗಾಯತ್ರಿ",  "ಉಷ್ಣಿಕೆ" , 
    		   "ಅನುಷ್ಟುಪ",   "ಬೃಹತಿ" ,             "ಪಙ್ಕ್ತಿ",              "ತ್ರಿಷ್ಟುಪ್",
    		   "ಜಗತಿ",  "ಅತಿಜಗತಿ" ,"ಶಕ್ವರಿ" ,         "ಅತಿಶಕ್ವರಿ",        "ಅಷ್ಟಿ" ,                "ಅತ್ಯಷ್ಟಿ",         "ಧೃತಿ" ,
    		   "ಅತಿಧೃತಿ",                      "ಕೃತಿ",            "ಪ್ರಕೃತಿ" ,       "ಆಕೃತಿ"    ,          "ವಿಕೃತಿ","ಸಂಸ್ಕೃತಿ", "ಅಭಿಕೃತಿ", "ಉತ್ಕ್ರತಿ"};
   
    /**
     * Syllable count per metre name; 3 is skipped, so index 0 is 2 and index 1 is 4. The largest
     * value, 26, gives a maximum of 67108864, which still fits in an int.
     */
    private int[] listAksharaCount = {2, 4, 5, 6, 7 ,8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26};
    
	public PanelUddhistaPratyaya() {

		Color customBgColor = ThemeColor.getThemeColor();
		setMinimumSize(new Dimension(250, 450));
		textPane = KavanaTextPane.getInstance();
		setBackground(customBgColor);

		GridBagLayout gridBagLayout = new GridBagLayout();
		// Column 2 carries the only non-zero column weight, so it absorbs any extra width and the
		// controls spanning it stretch.
		gridBagLayout.columnWidths = new int[]{30, 30, 30, 30, 30, 30, 30, 30};
		gridBagLayout.rowHeights = new int[]{30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 0, 30, 0};
		gridBagLayout.columnWeights = new double[]{0.0, 0.0, 1.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
		gridBagLayout.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
		setLayout(gridBagLayout);
		
		JLabel lblTitle = new JLabel("ಪ್ರಸ್ತಾರ ಪ್ರತ್ಯಯ");
		// Converts the point size to pixels at 96 per inch; a defaultFontSize of 12 becomes (int)
		// 16.0 = 16. The same formula sizes every label, field, box and button here.
		lblTitle.setFont(new Font(defaultFont, Font.PLAIN, (int) (FontSettings.defaultFontSize*96.0/72.0)));
		GridBagConstraints gbc_lblTitle = new GridBagConstraints();
		gbc_lblTitle.gridwidth = 4;
		gbc_lblTitle.insets = new Insets(0, 0, 5, 5);
		gbc_lblTitle.gridx = 2;
		gbc_lblTitle.gridy = 1;
		add(lblTitle, gbc_lblTitle);

		JLabel lblChandassu = new JLabel("ಛಂದಸ್ಸು");
		lblChandassu.setFont(new Font(defaultFont, Font.PLAIN, (int) (FontSettings.defaultFontSize*96.0/72.0)));
		lblChandassu.setHorizontalAlignment(SwingConstants.LEFT);
		GridBagConstraints gbc_lblChandassu = new GridBagConstraints();
		gbc_lblChandassu.anchor = GridBagConstraints.WEST;
		gbc_lblChandassu.gridwidth = 2;
		gbc_lblChandassu.insets = new Insets(0, 0, 5, 5);
		gbc_lblChandassu.gridx = 0;
		gbc_lblChandassu.gridy = 2;
		add(lblChandassu, gbc_lblChandassu);
		
		final JComboBox<String> comboBoxChandassu = new JComboBox<String>(ChandassuList);
		comboBoxChandassu.setFont(new Font(defaultFont, Font.PLAIN, (int) (FontSettings.defaultFontSize*96.0/72.0)));
		// JComboBox sends an event for the deselected item and another for the selected one, but
		// each call reads getSelectedIndex, so both write the values of the new choice.
		comboBoxChandassu.addItemListener(new ItemListener() {
		    @Override
		    public void itemStateChanged(ItemEvent e) {
		       // Index 3, for example, gives a count of 6, a minimum of 1 and a maximum of 2^6 =
		       // 64.
		       int index = comboBoxChandassu.getSelectedIndex();
		       _chandassuType = ChandassuList[index];
		       _aksharaCount = listAksharaCount[index];
		       textFieldAksharagalu.setText(String.valueOf(_aksharaCount));
		       textFieldKanista.setText(String.valueOf(_kanista));
		       
		        // Math.pow returns a double; the cast is exact for every count in the table.
		        _garista = (int) Math.pow(2, _aksharaCount);
		       textFieldGarista.setText(String.valueOf(_garista));
		      
		    }
		});

		GridBagConstraints gbc_comboBox = new GridBagConstraints();
		gbc_comboBox.gridwidth = 6;
		gbc_comboBox.insets = new Insets(0, 0, 5, 0);
		gbc_comboBox.fill = GridBagConstraints.HORIZONTAL;
		gbc_comboBox.gridx = 2;
		gbc_comboBox.gridy = 2;
		add(comboBoxChandassu, gbc_comboBox);



		JLabel lblAksharagalu = new JLabel("ಆಕ್ಷರಗಳು");
		lblAksharagalu.setFont(new Font(defaultFont, Font.PLAIN, (int) (FontSettings.defaultFontSize*96.0/72.0)));
		lblAksharagalu.setHorizontalAlignment(SwingConstants.LEFT);
		GridBagConstraints gbc_lblAksharagalu = new GridBagConstraints();
		gbc_lblAksharagalu.anchor = GridBagConstraints.WEST;
		gbc_lblAksharagalu.gridwidth = 2;
		gbc_lblAksharagalu.insets = new Insets(0, 0, 5, 5);
		gbc_lblAksharagalu.gridx = 0;
		gbc_lblAksharagalu.gridy = 4;
		add(lblAksharagalu, gbc_lblAksharagalu);

		textFieldAksharagalu = new JTextField();
		textFieldAksharagalu.setFont(new Font("Arial", Font.PLAIN, (int) (FontSettings.defaultFontSize*96.0/72.0)));
		// The field only displays derived values; users change the metre only through the combo
		// box.
		textFieldAksharagalu.setEditable(false);
		GridBagConstraints gbc_textFieldAksharagalu = new GridBagConstraints();
		gbc_textFieldAksharagalu.gridwidth = 6;
		gbc_textFieldAksharagalu.insets = new Insets(0, 0, 5, 0);
		gbc_textFieldAksharagalu.fill = GridBagConstraints.HORIZONTAL;
		gbc_textFieldAksharagalu.gridx = 2;
		gbc_textFieldAksharagalu.gridy = 4;
		add(textFieldAksharagalu, gbc_textFieldAksharagalu);
		textFieldAksharagalu.setColumns(10);

		JLabel lblKanista = new JLabel("ಕನಿಷ್ಠ");
		lblKanista.setFont(new Font(defaultFont, Font.PLAIN, (int) (FontSettings.defaultFontSize*96.0/72.0)));
		lblKanista.setHorizontalAlignment(SwingConstants.LEFT);
		GridBagConstraints gbc_lblKanista = new GridBagConstraints();
		gbc_lblKanista.anchor = GridBagConstraints.WEST;
		gbc_lblKanista.gridwidth = 2;
		gbc_lblKanista.insets = new Insets(0, 0, 5, 5);
		gbc_lblKanista.gridx = 0;
		gbc_lblKanista.gridy = 6;
		add(lblKanista, gbc_lblKanista);

		textFieldKanista = new JTextField();
		textFieldKanista.setFont(new Font("Arial", Font.PLAIN, (int) (FontSettings.defaultFontSize*96.0/72.0)));
		textFieldKanista.setEditable(false);
		GridBagConstraints gbc_textFieldKanista = new GridBagConstraints();
		gbc_textFieldKanista.gridwidth = 6;
		gbc_textFieldKanista.insets = new Insets(0, 0, 5, 0);
		gbc_textFieldKanista.fill = GridBagConstraints.HORIZONTAL;
		gbc_textFieldKanista.gridx = 2;
		gbc_textFieldKanista.gridy = 6;
		add(textFieldKanista, gbc_textFieldKanista);
		textFieldKanista.setColumns(10);

		JLabel lblGarista = new JLabel("ಗರಿಷ್ಠ");
		lblGarista.setFont(new Font(defaultFont, Font.PLAIN, (int) (FontSettings.defaultFontSize*96.0/72.0)));
		lblGarista.setHorizontalAlignment(SwingConstants.LEFT);
		GridBagConstraints gbc_lblGarista = new GridBagConstraints();
		gbc_lblGarista.anchor = GridBagConstraints.WEST;
		gbc_lblGarista.gridwidth = 2;
		gbc_lblGarista.insets = new Insets(0, 0, 5, 5);
		gbc_lblGarista.gridx = 0;
		gbc_lblGarista.gridy = 8;
		add(lblGarista, gbc_lblGarista);

		textFieldGarista = new JTextField();
		textFieldGarista.setFont(new Font("Arial", Font.PLAIN, (int) (FontSettings.defaultFontSize*96.0/72.0)));
		textFieldGarista.setEditable(false);
		GridBagConstraints gbc_textFieldGarista = new GridBagConstraints();
		gbc_textFieldGarista.gridwidth = 6;
		gbc_textFieldGarista.insets = new Insets(0, 0, 5, 0);
		gbc_textFieldGarista.fill = GridBagConstraints.HORIZONTAL;
		gbc_textFieldGarista.gridx = 2;
		gbc_textFieldGarista.gridy = 8;
		add(textFieldGarista, gbc_textFieldGarista);
		textFieldGarista.setColumns(10);

		// Fills the fields for the combo's initial first item by hand, because the listener only
		// runs on later changes. _chandassuType stays null until the listener or the button sets
		// it.
		_aksharaCount = listAksharaCount[0];
		textFieldAksharagalu.setText(String.valueOf(_aksharaCount));
		textFieldKanista.setText(String.valueOf(_kanista));	
	       _garista = (int) Math.pow(2, _aksharaCount);
	       textFieldGarista.setText(String.valueOf(_garista));	
	       
	       
	       boxPratyaya = new JCheckBox("ಪ್ರತ್ಯಯ");
	       // Selected by default; when checked, the button writes the PrintPrastaraPratyaya
	       // output.
	       boxPratyaya.setSelected(true);
	       boxPratyaya.setFont(new Font(defaultFont, Font.PLAIN, (int) (FontSettings.defaultFontSize*96.0/72.0)));
	       GridBagConstraints gbc_boxPratyaya = new GridBagConstraints();
	       gbc_boxPratyaya.anchor = GridBagConstraints.WEST;
	       gbc_boxPratyaya.gridwidth = 2;
	       gbc_boxPratyaya.insets = new Insets(0, 0, 5, 5);
	       gbc_boxPratyaya.gridx = 1;
	       gbc_boxPratyaya.gridy = 10;
	       add(boxPratyaya, gbc_boxPratyaya);

	       JButton btnOK = new JButton("ಪಂಕ್ತಿ");
	       btnOK.setFont(new Font(defaultFont, Font.PLAIN, (int) (FontSettings.defaultFontSize*96.0/72.0))); 
	       
	       // Reads the combo index again so the count used for writing always matches the visible
	       // selection. It then constructs a KavanaAramba and, after that, runs the folder dialog
	       // and file writing on the event thread.
	       btnOK.addActionListener( new ActionListener() {
	    	   @Override
	    	   public void actionPerformed(ActionEvent e) {
	    		       int index = comboBoxChandassu.getSelectedIndex();
	 	   		       _chandassuType = ChandassuList[index];
	 	   		       _aksharaCount = listAksharaCount[index];
	    	    	new KavanaAramba();
	    			UddhistaPratyayaToTextFile();
	    		
	    	   }
	       
	       });
	       
	       
	       

	       boxLakshana = new JCheckBox("ಲಕ್ಷಣ");
	       // Selected by default; when checked, the button also writes the
	       // PrintPrastaraPratyayaLakshana output.
	       boxLakshana.setSelected(true);
	       boxLakshana.setFont(new Font(defaultFont, Font.PLAIN, (int) (FontSettings.defaultFontSize*96.0/72.0)));
	       GridBagConstraints gbc_boxLakshana= new GridBagConstraints();
		gbc_boxLakshana.gridwidth = 2;
		gbc_boxLakshana.insets = new Insets(0, 0, 5, 5);
		gbc_boxLakshana.gridx = 4;
		gbc_boxLakshana.gridy = 10;
		add(boxLakshana, gbc_boxLakshana);

		GridBagConstraints gbc_btnOK = new GridBagConstraints();
		gbc_btnOK.anchor = GridBagConstraints.SOUTH;
		gbc_btnOK.insets = new Insets(0, 0, 5, 5);
		gbc_btnOK.gridwidth = 2;
		gbc_btnOK.gridx = 1;
		gbc_btnOK.gridy = 12;
		add(btnOK, gbc_btnOK);

		JButton btnCancel = new JButton("ಮರೆ");
		btnCancel.setFont(new Font(defaultFont, Font.PLAIN, (int) (FontSettings.defaultFontSize*96.0/72.0)));   
		btnCancel.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The cast throws ClassCastException if this panel is placed in any container
				// other than a JLayeredPane. removeAll drops this panel along with its siblings,
				// and repaint and revalidate then refresh the emptied pane.
				JLayeredPane parentLayered = (JLayeredPane) getParent();
				parentLayered.removeAll();
				parentLayered.repaint();
				parentLayered.revalidate();
			}

		});
		
		GridBagConstraints gbc_btnCancel = new GridBagConstraints();
		gbc_btnCancel.anchor = GridBagConstraints.SOUTH;
		gbc_btnCancel.insets = new Insets(0, 0, 5, 0);
		gbc_btnCancel.gridwidth = 3;
		gbc_btnCancel.gridx = 5;
		gbc_btnCancel.gridy = 12;
		add(btnCancel, gbc_btnCancel);
		
		   // Add a filler to push content to the top
        GridBagConstraints filler = new GridBagConstraints();
        filler.gridx = 0;
        filler.gridy = 13; // Next row
        filler.weighty = 1.0;
        filler.fill = GridBagConstraints.VERTICAL;
        add(Box.createVerticalGlue(), filler);
				
     }
	
	private void initialise() {
		setSize(new Dimension(50, 0));
		this.setLayout(new BoxLayout(this, 128));
	}
	
	//save the UddhistaPratyaye list to a file
	public final void UddhistaPratyayaToTextFile() {

		// UIManager keys are global, so these labels and the 14-point label font also apply to
		// every later JFileChooser and JLabel created in the application.
		UIManager.put("Label.font", new FontUIResource(defaultFont, Font.PLAIN, 14));
		UIManager.put("FileChooser.openButtonText", "ಆಯ್ಕೆ");
		UIManager.put("FileChooser.cancelButtonText", "ಮರೆ");
		UIManager.put("FileChooser.helpButtonText", "ಕೈಪಿಡಿ");
		UIManager.put("FileChooser.openButtonToolTipText", "ಆಯ್ಕೆ");
		UIManager.put("FileChooser.cancelButtonToolTipText", "ಮರೆ");
		UIManager.put("FileChooser.updateButtonToolTipText", "ವಾಸ್ತವ");
		UIManager.put("FileChooser.helpButtonToolTipText", "ಕೈಪಿಡಿ");
		UIManager.put("FileChooser.lookInLabelText", "ಪಥ:");
		UIManager.put("FileChooser.folderNameLabelText", "ಪಥ ವಿಳಾಸ:");
		UIManager.put("FileChooser.filesOfTypeLabelText", "ಪ್ರತಿಯ ವಿಧ:");


		// Replaced with the chosen folder only when the dialog is approved; otherwise nothing is
		// written.
		String filePath = ".";
		// The node is named after this class, so the remembered folder is shared by every instance
		// of the panel for the current OS user.
		Preferences prefs = Preferences.userRoot().node(this.getClass().getName());
		JFileChooser jfc = new JFileChooser((prefs.get(LAST_USED_FOLDER_KEY, new File(".").getAbsolutePath())));
		jfc.setDialogTitle("ಪಥದ ಆಯ್ಕೆ");
		// Only directories can be selected, so getSelectedFile returns the output folder itself,
		// not a file inside it.
		jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		jfc.setAcceptAllFileFilterUsed(false);

		// If the dialog is cancelled or closed, the method returns without writing, storing a
		// preference or showing a message.
		if (jfc.showOpenDialog(this.getParent()) == JFileChooser.APPROVE_OPTION) {
			jfc.getCurrentDirectory();
			File selection = jfc.getSelectedFile();
			// The folder is saved before the writing starts, so the next dialog reopens there even
			// if a printer call fails.
			prefs.put(LAST_USED_FOLDER_KEY, selection.getAbsolutePath());
			// Ends with the platform separator, so the printer methods receive the folder path
			// followed by a separator.
			filePath = selection.getAbsolutePath() + File.separator;
			
			// Each check box is tested independently: both checked writes both outputs; neither
			// checked writes nothing, yet the confirmation below still appears.
			PrastaraPratyaya prastarapratyaya = new PrastaraPratyaya();
			if(boxPratyaya.isSelected())
				prastarapratyaya.PrintPrastaraPratyaya(_aksharaCount, filePath);
			
			if(boxLakshana.isSelected())
				prastarapratyaya.PrintPrastaraPratyayaLakshana(_aksharaCount, filePath);
			
			// Shows the folder path that was passed to the printers, including its trailing
			// separator.
			JOptionPane.showMessageDialog(this,
					"ಪ್ರಸ್ತಾರ ಪ್ರತ್ಯಯದ ಪ್ರತಿಗಳನ್ನು ಈ ಕೆಳಗೆ ಸಂರಕ್ಷಿಸಿದೆ\n" + filePath);
		}
	}
	
	
}
