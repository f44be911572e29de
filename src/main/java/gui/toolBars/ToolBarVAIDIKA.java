/*
 * Builds a fixed toolbar of two buttons stacked in one column, each labelled with a private-use
 * character, and clicking one inserts that character at the caret of the shared KavanaTextPane.
 * The constructor sets the fonts and layout and gives each button the action command "1" or "2".
 * actionPerformed maps the command back to its character, inserts it, reapplies the custom font at
 * the caret, then refreshes and refocuses the pane.
 */
package gui.toolBars;

import commons.Custom;
import commons.FontSettings;

import gui.KavanaTextPane;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JToolBar;
import javax.swing.UIManager;

public class ToolBarVAIDIKA extends JToolBar implements ActionListener {

	private static final long serialVersionUID = 1L;
	KavanaTextPane textpane;
	String currentFont;
	Font customFont;
	int fontSize = FontSettings.defaultFontSize;
	private JButton btnSvarita;
	private JButton btnAnudatta;
	
	/**
	 * These characters are both the button labels and the inserted text, so changing one changes
	 * what is shown and what is typed.
	 */
	private final char btn_char_svarita = '\ue005';
    private final char btn_char_anudatta = '\ue006';
	public ToolBarVAIDIKA(String defaultFont) {
    	
        this.setSize( this.getPreferredSize() );
        this.setName("ವೈದಿಕ");
        customFont = Custom.get_customFont( fontSize);
        // UIManager.put changes the default font for every JButton created afterwards anywhere in
        // the application, not only here; the two buttons below still set their own font.
        UIManager.put("Button.font", customFont);
        textpane = KavanaTextPane.getInstance();


        this.setFloatable(false);
        this.setRollover(true);
        this.setBorderPainted( false );
        this.setOpaque( false );
        this.setMinimumSize( this.getPreferredSize() );


        this.add( Box.createHorizontalStrut(-10) );

        setLayout(new GridBagLayout());
        
        btnSvarita = new JButton(String.valueOf(btn_char_svarita));
        btnSvarita.setPreferredSize(new Dimension(30,30));
        btnSvarita.setMinimumSize(new Dimension(30,30));
        // Points are scaled by 96/72 to a pixel size, so a font size of 12 gives 16, and the int
        // cast drops fractions, so 10 gives 13.
        btnSvarita.setFont(new Font(defaultFont, Font.PLAIN, (int)(fontSize * 96.0 / 72.0 )) );
        btnSvarita.setVerticalTextPosition(AbstractButton.CENTER);
        btnSvarita.setHorizontalTextPosition(AbstractButton.CENTER);
        btnSvarita.addActionListener(this);
        // The action command, not the label, chooses the character in actionPerformed, so the two
        // must stay in step.
        btnSvarita.setActionCommand("1");
        GridBagConstraints gbc1 = new GridBagConstraints();
        gbc1.fill = GridBagConstraints.BOTH;
        gbc1.insets = new Insets(5, 5, 5, 5); // Top, left, bottom, right padding
        gbc1.gridx = 0;
        gbc1.gridy = 0;
        gbc1.gridheight = 1;
        add(btnSvarita, gbc1);
        
        btnAnudatta = new JButton(String.valueOf(btn_char_anudatta));
        btnAnudatta.setPreferredSize(new Dimension(30,30));
        btnAnudatta.setVerticalTextPosition(AbstractButton.CENTER);
        btnAnudatta.setHorizontalTextPosition(AbstractButton.CENTER);
        btnAnudatta.setFont(new Font(defaultFont, Font.PLAIN, (int)(fontSize * 96.0 / 72.0 )) );
        btnAnudatta.addActionListener(this);
        btnAnudatta.setActionCommand("2");
        GridBagConstraints gbc2 = new GridBagConstraints();
        gbc2.fill = GridBagConstraints.BOTH;
        gbc2.insets = new Insets(5, 5, 5, 5); // Top, left, bottom, right padding
        gbc2.gridx = 0;
        // Same column as the first button but the next row, so the buttons stack vertically with 5
        // pixels of padding on every side.
        gbc2.gridy = 1;
        gbc2.gridheight = 1;
        add(btnAnudatta, gbc2);
        
        
	}
	public void actionPerformed( ActionEvent e)
	{
		String cmdAction = e.getActionCommand();
		switch( cmdAction)
		{
		case "1":
			KavanaTextPane.getInstance().insertTextAtCaret( Character.toString(btn_char_svarita));
			break;
		case "2":
			KavanaTextPane.getInstance().insertTextAtCaret( Character.toString(btn_char_anudatta));
			break;
		// Any other command is inserted with a leading space, for example "x" becomes " x".
		default:
			String text = " " + cmdAction;
			KavanaTextPane.getInstance().insertTextAtCaret(text);
		}
		
    	Custom.applyCustomFontAtCaret();
        textpane.revalidate();
        textpane.repaint();
        // Clicking a button takes focus away from the pane, so focus is handed back to let typing
        // continue at the caret.
        textpane.requestFocus();
		

	}




}
