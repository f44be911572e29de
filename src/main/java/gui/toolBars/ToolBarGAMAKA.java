/*
 * Builds a Swing panel holding a two-row grid of eleven buttons, each of which inserts one fixed
 * character into the shared KavanaTextPane. The constructor creates the buttons, labels each with
 * its own display character and registers this panel as the listener for all of them. When a
 * button is clicked, actionPerformed takes the first character of the button's action command,
 * which is its label. It maps that to the character to insert and hands it to the text pane after
 * applying the custom font at the caret. Keyboard focus then returns to the text pane.
 */
package gui.toolBars;

import commons.Custom;
import commons.FontSettings;

import gui.KavanaTextPane;

import java.awt.BorderLayout;
import java.awt.Dimension;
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
 * Acts as both the container and the single ActionListener for every button, so all clicks arrive
 * in one switch keyed by label character.
 */
public class ToolBarGAMAKA extends JPanel implements ActionListener {

	private static final long serialVersionUID = 1L;
		/**
		 * Same singleton that actionPerformed reaches through KavanaTextPane.getInstance(). Here
		 * it is only used to revalidate, repaint and refocus after an insertion.
		 */
		KavanaTextPane textpane;
		String currentFont;
		Font customFont;
		/**
		 * Point size shared by every button font. It is converted to pixels before use, as the
		 * Font calls below show.
		 */
		int fontSize = FontSettings.defaultFontSize;
		public ToolBarGAMAKA(String defaultFont) {
			// The char constants declared below the constructor are already set here, because Java
			// runs all instance field initializers before the constructor body. That is why the
			// btn_char labels are valid when the buttons are created.
			this.customFont = Custom.get_customFont(fontSize);
			textpane = KavanaTextPane.getInstance();
			this.setName("ಗಮಕ");
			// Layout of this panel
			gamakaToolBar = new JToolBar();
			gamakaToolBar.setLayout(new GridBagLayout());
			// A fixed, non-floating bar with no painted border and no opaque background, so the
			// enclosing panel's background shows through.
			gamakaToolBar.setFloatable(false);
			gamakaToolBar.setRollover(true);
			gamakaToolBar.setOpaque(false);
			gamakaToolBar.setBorderPainted(false);

			// kampita
			btnKampita = new JButton(String.valueOf(btn_char_kampita));
			// Scales the point size by 96/72 to get a pixel size at 96 dots per inch. For example,
			// a size of 12 becomes (int)(12 * 1.333...) = 16, and the cast truncates any fraction.
			btnKampita.setFont(new Font(defaultFont, Font.PLAIN,
					(int) (fontSize * 96.00 / 72.00)));
			
			// Each button asks for 20 by 30 pixels. With fill set to BOTH, the GridBagLayout may
			// stretch it to fill its cell.
			btnKampita.setPreferredSize(new Dimension(20, 30));
			btnKampita.addActionListener(this);
			GridBagConstraints gbc1 = new GridBagConstraints();
			gbc1.fill = GridBagConstraints.BOTH;
			// A 5-pixel right inset separates each button from the next column.
			gbc1.insets = new Insets(0, 0, 0, 5);
			gbc1.gridx = 0;
			gbc1.gridy = 0;
			// The first row holds six buttons at gridx 0 through 5.
			gamakaToolBar.add(btnKampita, gbc1);

			// spurita
			btnSpurita = new JButton(String.valueOf(btn_char_spurita));
			btnSpurita.setFont(new Font(defaultFont, Font.PLAIN,
					(int) (fontSize * 96.00 / 72.00)));
			btnSpurita.setPreferredSize(new Dimension(20, 30));
			btnSpurita.addActionListener(this);
			GridBagConstraints gbc2 = new GridBagConstraints();
			gbc2.fill = GridBagConstraints.BOTH;
			gbc2.insets = new Insets(0, 0, 0, 5);
			gbc2.gridx = 1;
			gbc2.gridy = 0;
			gamakaToolBar.add(btnSpurita, gbc2);

			// pratyaghata
			btnPratyaghata = new JButton(String.valueOf(btn_char_pratyaghata));
			btnPratyaghata.setFont(new Font(defaultFont, Font.PLAIN,
					(int) (fontSize * 96.00 / 72.00)));
			btnPratyaghata.setPreferredSize(new Dimension(20, 30));
			btnPratyaghata.addActionListener(this);
			GridBagConstraints gbc3 = new GridBagConstraints();
			gbc3.fill = GridBagConstraints.BOTH;
			gbc3.insets = new Insets(0, 0, 0, 5);
			gbc3.gridx = 2;
			gbc3.gridy = 0;
			gamakaToolBar.add(btnPratyaghata, gbc3);

			// Tiripa or nokku
			btn_Tiripa_or_Nokku = new JButton(String.valueOf(btn_char_Tiripa_or_Nokku));
			btn_Tiripa_or_Nokku.setFont(new Font(defaultFont, Font.PLAIN,
					(int) (fontSize * 96.00 / 72.00)));
			btn_Tiripa_or_Nokku.setPreferredSize(new Dimension(20, 30));
			btn_Tiripa_or_Nokku.addActionListener(this);
			GridBagConstraints gbc4 = new GridBagConstraints();
			gbc4.fill = GridBagConstraints.BOTH;
			gbc4.insets = new Insets(0, 0, 0, 5);
			gbc4.gridx = 3;
			gbc4.gridy = 0;
			gamakaToolBar.add(btn_Tiripa_or_Nokku, gbc4);

			// ravai
			btn_Ravai = new JButton(String.valueOf(btn_char_Ravai));
			btn_Ravai.setFont(new Font(defaultFont, Font.PLAIN,
					(int) (fontSize * 96.00 / 72.00)));
			btn_Ravai.setPreferredSize(new Dimension(20, 30));
			btn_Ravai.addActionListener(this);
			GridBagConstraints gbc5 = new GridBagConstraints();
			gbc5.fill = GridBagConstraints.BOTH;
			gbc5.insets = new Insets(0, 0, 0, 5);
			gbc5.gridx = 4;
			gbc5.gridy = 0;
			gamakaToolBar.add(btn_Ravai, gbc5);

			// khandipu
			btn_Khandipu = new JButton(String.valueOf(btn_char_Khandipu));
			btn_Khandipu.setFont(new Font(defaultFont, Font.PLAIN,
					(int) (fontSize * 96.00 / 72.00)));
			btn_Khandipu.setPreferredSize(new Dimension(20, 30));
			btn_Khandipu.addActionListener(this);
			GridBagConstraints gbc6 = new GridBagConstraints();
			gbc6.fill = GridBagConstraints.BOTH;
			gbc6.insets = new Insets(0, 0, 0, 5);
			gbc6.gridx = 5;
			gbc6.gridy = 0;
			gamakaToolBar.add(btn_Khandipu, gbc6);

			// ವಳಿ
			btn_Vali = new JButton(String.valueOf(btn_char_Vali));
			btn_Vali.setFont(new Font(defaultFont, Font.PLAIN,
					(int) (fontSize * 96.00 / 72.00)));

			btn_Vali.setPreferredSize(new Dimension(20, 30));
			btn_Vali.addActionListener(this);
			GridBagConstraints gbc7 = new GridBagConstraints();
			gbc7.fill = GridBagConstraints.BOTH;
			gbc7.insets = new Insets(0, 0, 0, 5);
			// The second row restarts at gridx 0 and holds five buttons. The grid is therefore six
			// columns wide, and the last cell of row 1 stays empty.
			gbc7.gridx = 0;
			gbc7.gridy = 1;
			gamakaToolBar.add(btn_Vali, gbc7);

			// \
			btn_ದಿಗುಜಾರು = new JButton(String.valueOf(btn_char_ದಿಗುಜಾರು));
			btn_ದಿಗುಜಾರು.setFont(customFont);
			btn_ದಿಗುಜಾರು.setFont(new Font(defaultFont, Font.PLAIN,
					(int) (fontSize * 96.00 / 72.00)));
			btn_ದಿಗುಜಾರು.setPreferredSize(new Dimension(20, 30));
			btn_ದಿಗುಜಾರು.addActionListener(this);
			GridBagConstraints gbc11 = new GridBagConstraints();
			gbc11.fill = GridBagConstraints.BOTH;
			gbc11.insets = new Insets(0, 0, 0, 5);
			gbc11.gridx = 1;
			gbc11.gridy = 1;
			gamakaToolBar.add(btn_ದಿಗುಜಾರು, gbc11);

			// /
			btn_ಎಕ್ಕುಜಾರು = new JButton(String.valueOf(btn_char_ಎಕ್ಕುಜಾರು));
			btn_ಎಕ್ಕುಜಾರು.setFont(new Font(defaultFont, Font.PLAIN,
					(int) (fontSize * 96.00 / 72.00)));
			btn_ಎಕ್ಕುಜಾರು.setPreferredSize(new Dimension(20, 30));
			btn_ಎಕ್ಕುಜಾರು.addActionListener(this);
			GridBagConstraints gbc21 = new GridBagConstraints();
			gbc21.fill = GridBagConstraints.BOTH;
			gbc21.insets = new Insets(0, 0, 0, 5);
			gbc21.gridx = 2;
			gbc21.gridy = 1;
			gamakaToolBar.add(btn_ಎಕ್ಕುಜಾರು, gbc21);

			//odukkal
			btn_odukkal = new JButton(String.valueOf(btn_char_odukkal));
			btn_odukkal.setFont(new Font(defaultFont, Font.PLAIN,
					(int) (fontSize * 96.00 / 72.00)));
			btn_odukkal.setPreferredSize(new Dimension(20, 30));
			btn_odukkal.addActionListener(this);
			GridBagConstraints gbc31 = new GridBagConstraints();
			gbc31.fill = GridBagConstraints.BOTH;
			gbc31.insets = new Insets(0, 0, 0, 5);
			gbc31.gridx = 3;
			gbc31.gridy = 1;
			gamakaToolBar.add(btn_odukkal, gbc31);
			
			//ಓರಿಕ
			btn_ಓರಿಕ = new JButton(String.valueOf(btn_char_ಓರಿಕ));
			btn_ಓರಿಕ.setFont(new Font(defaultFont, Font.PLAIN,
					(int) (fontSize * 96.00 / 72.00)));
			
			btn_ಓರಿಕ.setPreferredSize(new Dimension(20, 30));
			btn_ಓರಿಕ.addActionListener(this);
			GridBagConstraints gbc41 = new GridBagConstraints();
			gbc41.fill = GridBagConstraints.BOTH;
			gbc41.insets = new Insets(0, 0, 0, 5);
			gbc41.gridx = 4;
			gbc41.gridy = 1;
			gamakaToolBar.add(btn_ಓರಿಕ, gbc41);
			
			this.add(gamakaToolBar, BorderLayout.NORTH);
			
		}

		private JToolBar gamakaToolBar;
		private JButton btnKampita;
		private JButton btnSpurita;
		private JButton btnPratyaghata;
		private JButton btn_Tiripa_or_Nokku;
		private JButton btn_Ravai;
		private JButton btn_Khandipu;
		private JButton btn_Vali;
		private JButton btn_ದಿಗುಜಾರು;
		private JButton btn_ಎಕ್ಕುಜಾರು;
		private JButton btn_odukkal;
		private JButton btn_ಓರಿಕ;
		
		// characters inserted into the text pane
		private final char char_Tiripa_or_Nokku = '\ue00f';
		/**
		 * Each char_ constant is what gets inserted for the button whose btn_char_ constant shares
		 * its suffix. The two slash buttons are the only ones whose label and inserted character
		 * are the same.
		 */
		private final char char_spurita = '\ue00d';
		private final char char_kampita = '\ue00c';
		private final char char_pratyaghata = '\ue00e';
		private final char char_Ravai = '\ue010';
		private final char char_Khandipu = '\ue011';
		private final char char_Vali = '\ue012';
		private final char char_ದಿಗುಜಾರು = '\\';
		private final char char_ಎಕ್ಕುಜಾರು = '/';
		private final char char_odukkal = '\ue015';
		private final char char_ಓರಿಕ = '\ue016';
		
		// characters shown on the buttons, also used as action commands
		private final char btn_char_kampita = '\ue01c';
		/**
		 * These must stay final with constant initializers, because that makes them compile-time
		 * constants, which the switch in actionPerformed needs for its case labels. They must also
		 * all differ, since duplicate case labels do not compile.
		 */
		private final char btn_char_spurita = '\ue01d';
		private final char btn_char_pratyaghata = '\ue01e';
		private final char btn_char_Tiripa_or_Nokku = '\ue01f';
		private final char btn_char_Ravai = '\ue020';
		private final char btn_char_Khandipu = '\ue021';
		private final char btn_char_Vali = '\ue022';
		private final char btn_char_ದಿಗುಜಾರು = '\\';
		private final char btn_char_ಎಕ್ಕುಜಾರು = '/';
		private final char btn_char_odukkal = '\ue025';
		private final char btn_char_ಓರಿಕ = '\ue026';

		char jaaru_before ='\u293B';
		char jaaru_after ='\u293A';
		String hold = "::";
		char char_accent =  '\u0710';
		char char_decent =  '\u0711';

		/**
		 * Swing calls this on the event dispatch thread for each click of any of the eleven
		 * buttons.
		 */
		public void actionPerformed(ActionEvent e) {
			// apply the custom font at the caret before inserting
			 Custom.applyCustomFontAtCaret();
			// A JButton created with text and no explicit action command reports its text as the
			// command. So charAt(0) yields the label character, for example '/' for the
			// btn_ಎಕ್ಕುಜಾರು button. An empty command would throw StringIndexOutOfBoundsException
			// here.
			char cmdAction = e.getActionCommand().charAt(0);
			switch (cmdAction) {
			case btn_char_Tiripa_or_Nokku:				
				KavanaTextPane.getInstance().insertTextAtCaret(Character.toString(char_Tiripa_or_Nokku));
				break;
			case btn_char_spurita:			
				KavanaTextPane.getInstance().insertTextAtCaret(Character.toString(char_spurita));
				break;
			case btn_char_kampita:			
				KavanaTextPane.getInstance().insertTextAtCaret(Character.toString(char_kampita));
				break;
			case btn_char_pratyaghata:			
				KavanaTextPane.getInstance().insertTextAtCaret(Character.toString(char_pratyaghata));
				break;
			case btn_char_Ravai:			
				KavanaTextPane.getInstance().insertTextAtCaret(Character.toString(char_Ravai));
				break;
			case btn_char_Khandipu:			
				KavanaTextPane.getInstance().insertTextAtCaret(Character.toString(char_Khandipu));
				break;
			case btn_char_Vali:			
				KavanaTextPane.getInstance().insertTextAtCaret(Character.toString(char_Vali));
				break;
			// Backslash and slash map to themselves, so these two cases insert exactly the label
			// the user sees.
			case btn_char_ದಿಗುಜಾರು:
				KavanaTextPane.getInstance().insertTextAtCaret(Character.toString(char_ದಿಗುಜಾರು));
				break;
			case btn_char_ಎಕ್ಕುಜಾರು:
				KavanaTextPane.getInstance().insertTextAtCaret(Character.toString(char_ಎಕ್ಕುಜಾರು));
				break;
			case btn_char_odukkal:
				 Custom.applyCustomFontAtCaret(); 
					KavanaTextPane.getInstance().insertTextAtCaret(Character.toString(char_odukkal));
				break;
			case btn_char_ಓರಿಕ:
				 Custom.applyCustomFontAtCaret(); 
					KavanaTextPane.getInstance().insertTextAtCaret(Character.toString(char_ಓರಿಕ));
				break;
			default:
				// A command character that matches no case is inserted with one space in front of
				// it, for example 'x' becomes " x".
				String text=" "+cmdAction;
				Custom.applyCustomFontAtCaret(); 
				KavanaTextPane.getInstance().insertTextAtCaret(text);
			}
			// Runs after every branch, including default, so the custom font is applied at the
			// caret once more after each insertion.
			Custom.applyCustomFontAtCaret();
			textpane.revalidate();
			textpane.repaint();
			// Clicking a button moves keyboard focus onto it. Requesting focus back lets the user
			// keep typing in the text pane without clicking it first.
			textpane.requestFocus();
		}
}
