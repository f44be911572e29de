/*
 * Builds a right-hand panel with a swara field, shruti and laya sliders, and play and close
 * buttons. The sliders write ShrutiNote, bpm and ShrutiKaala only when a drag ends; the play
 * button reads those fields, takes the swaras from the field or the document's selection, and
 * hands them to a MidiPlayer run on a new thread, which re-enables the button on the event thread
 * and reports a failed status in the status bar. Close empties the layered pane that holds the
 * panel.
 */
package panels;

import commons.FontSettings;
import commons.ThemeColor;

import gui.KavanaStatusBar;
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
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import player.MidiPlayer;

/**
 * ನುಡಿ: plays the swaras typed in its field or, with the field empty, the swaras selected in the
 * document, at the chosen shruti and laya, through MidiPlayer. Playing runs on its own thread, so
 * the window stays live; the button waits until it ends.
 */
public class PanelSwara extends JPanel implements ActionListener {

	private static final long serialVersionUID = 1L;

	KavanaTextPane textPane;
	JTextField textFieldSwara;
	JButton btnNudi;
	JButton btnClose;
	private JSlider ShrutiSlider;
	private JSlider ShrutiKaalaSlider;

	/**
	 * Start value of the shruti slider and the pitch handed to MidiPlayer until the slider moves.
	 */
	private int ShrutiNote = 60;
	private int bpm = 80;
	/** Milliseconds per beat: 60000 / 80 = 750. */
	private int ShrutiKaala = 60000 / bpm;
	/**
	 * Passed unchanged as MidiPlayer's last argument.
	 */
	private String instrIDText = "Instrument: MidiPlayer";

	public PanelSwara() {
		textPane = KavanaTextPane.getInstance();
		initialise();
	}

	private void initialise() {
		Color customBgColor = ThemeColor.getThemeColor();
		setSize(new Dimension(450, 600));
		String strDefaultFont = FontSettings.defaultFontName;
		Font panelDefaultFont = new Font(strDefaultFont, Font.PLAIN, (int) ((FontSettings.defaultFontSize) * 96.0 / 72.0));
		setBackground(customBgColor);

		GridBagLayout gridBagLayout = new GridBagLayout();
		// Column 0 takes the labels' width; columns 1 to 8 are the 30-pixel columns the field, the
		// sliders and the two buttons span.
		gridBagLayout.columnWidths = new int[] { 0, 30, 30, 30, 30, 30, 30, 30, 30, 0 };
		setLayout(gridBagLayout);

		JLabel lblNudi = new JLabel("ನುಡಿ");
		lblNudi.setFont(panelDefaultFont);
		GridBagConstraints gbc_lblNudi = new GridBagConstraints();
		gbc_lblNudi.gridwidth = 3;
		gbc_lblNudi.insets = new Insets(0, 0, 5, 5);
		gbc_lblNudi.gridx = 3;
		gbc_lblNudi.gridy = 0;
		add(lblNudi, gbc_lblNudi);

		JLabel lblSwara = new JLabel("ಸ್ವರಗಳು");
		lblSwara.setFont(panelDefaultFont);
		lblSwara.setHorizontalAlignment(SwingConstants.TRAILING);
		GridBagConstraints gbc_lblSwara = new GridBagConstraints();
		gbc_lblSwara.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblSwara.insets = new Insets(0, 0, 5, 5);
		gbc_lblSwara.gridx = 0;
		gbc_lblSwara.gridy = 1;
		add(lblSwara, gbc_lblSwara);

		textFieldSwara = new JTextField();
		textFieldSwara.setFont(panelDefaultFont);
		textFieldSwara.setToolTipText("ಖಾಲಿಯಿದ್ದರೆ ಪಠ್ಯದಲ್ಲಿ ಆಯ್ದ ಸ್ವರಗಳು");
		GridBagConstraints gbc_textFieldSwara = new GridBagConstraints();
		gbc_textFieldSwara.gridwidth = 8;
		gbc_textFieldSwara.insets = new Insets(0, 0, 5, 5);
		gbc_textFieldSwara.fill = GridBagConstraints.BOTH;
		gbc_textFieldSwara.gridx = 1;
		gbc_textFieldSwara.gridy = 1;
		add(textFieldSwara, gbc_textFieldSwara);
		textFieldSwara.setColumns(10);

		JLabel lblShruti = new JLabel("ಶೃತಿ");
		lblShruti.setFont(panelDefaultFont);
		lblShruti.setHorizontalAlignment(SwingConstants.TRAILING);
		GridBagConstraints gbc_lblShruti = new GridBagConstraints();
		gbc_lblShruti.insets = new Insets(0, 0, 5, 5);
		gbc_lblShruti.gridx = 0;
		gbc_lblShruti.gridy = 2;
		add(lblShruti, gbc_lblShruti);

		// The same shruti (24 to 96 in octaves) and laya (25 to 300 beats a minute) sliders as
		// the raaga panel's.
		ShrutiSlider = new JSlider(24, 96, ShrutiNote);
		ShrutiSlider.setToolTipText("ಶೃತಿ");
		ShrutiSlider.setPaintLabels(true);
		ShrutiSlider.setSnapToTicks(true);
		ShrutiSlider.setPaintTicks(true);
		// With only major ticks at 12 and snapping on, the shruti moves in whole steps of 12: 24,
		// 36, … 96.
		ShrutiSlider.setMajorTickSpacing(12);
		// Slider labels use a fixed 8-point font so the tick numbers fit under the track.
		ShrutiSlider.setFont(new Font(strDefaultFont, Font.PLAIN, 8));
		ShrutiSlider.addChangeListener(e -> {
			// While the knob is dragged the value is ignored; only the value where the drag ends
			// is kept.
			if (!ShrutiSlider.getValueIsAdjusting()) {
				ShrutiNote = ShrutiSlider.getValue();
			}
		});
		GridBagConstraints gbc_sliderShruti = new GridBagConstraints();
		gbc_sliderShruti.fill = GridBagConstraints.HORIZONTAL;
		gbc_sliderShruti.gridwidth = 8;
		gbc_sliderShruti.insets = new Insets(0, 0, 5, 5);
		gbc_sliderShruti.gridx = 1;
		gbc_sliderShruti.gridy = 2;
		add(ShrutiSlider, gbc_sliderShruti);

		JLabel lblShrutiKaala = new JLabel("ಲಯ");
		lblShrutiKaala.setFont(panelDefaultFont);
		lblShrutiKaala.setHorizontalAlignment(SwingConstants.TRAILING);
		GridBagConstraints gbc_lblShrutiKaala = new GridBagConstraints();
		gbc_lblShrutiKaala.insets = new Insets(0, 0, 5, 5);
		gbc_lblShrutiKaala.gridx = 0;
		gbc_lblShrutiKaala.gridy = 3;
		add(lblShrutiKaala, gbc_lblShrutiKaala);

		ShrutiKaalaSlider = new JSlider(25, 300, bpm);
		ShrutiKaalaSlider.setToolTipText("ಪೆಟ್ಟುಗಳು");
		// Snapping to the minor ticks keeps the laya on multiples of 5, from 25 to 300.
		ShrutiKaalaSlider.setMinorTickSpacing(5);
		ShrutiKaalaSlider.setMajorTickSpacing(25);
		ShrutiKaalaSlider.setPaintLabels(true);
		ShrutiKaalaSlider.setSnapToTicks(true);
		ShrutiKaalaSlider.setPaintTicks(true);
		ShrutiKaalaSlider.setFont(new Font(strDefaultFont, Font.PLAIN, 8));
		ShrutiKaalaSlider.addChangeListener(e -> {
			if (!ShrutiKaalaSlider.getValueIsAdjusting()) {
				bpm = ShrutiKaalaSlider.getValue();
				// Ends of the range: 60000 / 25 = 2400 ms and 60000 / 300 = 200 ms a beat; the
				// minimum of 25 keeps the divisor above zero.
				ShrutiKaala = 60000 / bpm;
			}
		});
		GridBagConstraints gbc_slider = new GridBagConstraints();
		gbc_slider.fill = GridBagConstraints.HORIZONTAL;
		gbc_slider.gridwidth = 8;
		gbc_slider.insets = new Insets(0, 0, 5, 5);
		gbc_slider.gridx = 1;
		gbc_slider.gridy = 3;
		add(ShrutiKaalaSlider, gbc_slider);

		btnNudi = new JButton("ನುಡಿ");
		btnNudi.setFont(panelDefaultFont);
		GridBagConstraints gbc_btnNudi = new GridBagConstraints();
		gbc_btnNudi.gridwidth = 3;
		gbc_btnNudi.insets = new Insets(0, 0, 5, 5);
		gbc_btnNudi.gridx = 1;
		gbc_btnNudi.gridy = 4;
		add(btnNudi, gbc_btnNudi);
		btnNudi.addActionListener(this);

		btnClose = new JButton("ಮರೆ");
		btnClose.setFont(panelDefaultFont);
		GridBagConstraints gbc_btnCancel = new GridBagConstraints();
		gbc_btnCancel.insets = new Insets(0, 0, 5, 5);
		gbc_btnCancel.gridwidth = 3;
		gbc_btnCancel.gridx = 6;
		gbc_btnCancel.gridy = 4;
		add(btnClose, gbc_btnCancel);
		btnClose.addActionListener(this);

		GridBagConstraints filler = new GridBagConstraints();
		filler.gridx = 0;
		// Only this glue row has vertical weight, so spare height goes below the controls and they
		// stay at the top.
		filler.gridy = 5;
		filler.weighty = 1.0;
		filler.fill = GridBagConstraints.VERTICAL;
		add(Box.createVerticalGlue(), filler);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource().equals(btnNudi)) {
			String swaras = textFieldSwara.getText().trim();
			if (swaras.isEmpty()) {
				// The field takes precedence; the document's selection is read only when the field
				// is blank after trimming.
				swaras = textPane.getSelectedText().trim();
			}
			if (swaras.isEmpty()) {
				KavanaStatusBar.getInstance().setStatusPane("ಸ್ವರಗಳನ್ನು ಬರೆಯಿರಿ ಅಥವಾ ಪಠ್ಯದಲ್ಲಿ ಆಯ್ಕೆಮಾಡಿ");
				return;
			}
			// Swaras may sit on several lines of the selection, so any whitespace separates them.
			MidiPlayer player = new MidiPlayer(swaras.split("\\s+"), ShrutiKaala, ShrutiNote, 1, instrIDText);
			// Disabled before the thread starts, so a second click cannot start another player
			// while one is playing.
			btnNudi.setEnabled(false);
			new Thread(() -> {
				player.run();
				// Swing components are touched only on the event thread, so the button and status
				// bar are updated through invokeLater once run has returned and the status is
				// final.
				SwingUtilities.invokeLater(() -> {
					btnNudi.setEnabled(true);
					if (!player.getStatus()) {
						KavanaStatusBar.getInstance().setStatusPane("ಸ್ವರಗಳಲ್ಲಿ ದೋಷವಿದೆ");
					}
				});
			}).start();

		} else if (e.getSource().equals(btnClose)) {
			// As in the other right-hand panels, the direct parent is taken to be the layered
			// pane, and all of its children are removed.
			JLayeredPane parentLayered = (JLayeredPane) getParent();
			parentLayered.removeAll();
			parentLayered.repaint();
			parentLayered.revalidate();
		}
	}
}
