/*
 * Provides one shared tool bar of file actions (new, open, save, print) whose handlers each pass
 * the work to a fresh InputOutput object, plus a handler that opens help in the system browser.
 * getInstance creates the stored instance on first use and returns it after that, while the public
 * constructor builds the buttons, their icons and their action commands. actionPerformed maps each
 * command string to a private handler and throws on any string it does not list, so a button's
 * command and its case must match.
 */
package gui.toolBars;

import commons.FontSettings;

import gui.KavanaTextPane;

import norriro.LanguageManager;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.StyleContext;

import textProcessor.InputOutput;

public class ToolBarSTANDARD extends JPanel implements ActionListener {

	private static final long serialVersionUID = 1L;
	private JToolBar stdToolBar;
	private JButton newButton, openButton, settingsButton, saveButton, shareButton, printButton;
	// Document
	protected StyleContext docStyleContext;
	protected DefaultStyledDocument newDoc;
	protected DefaultStyledDocument saveddoc;
	/**
	 * Set only by getInstance; the constructor does not store itself here, so objects built
	 * directly with new are separate from this one.
	 */
	private static ToolBarSTANDARD instance;

	/**
	 * Checks and assigns without synchronization. defaultFont is used only on the call that
	 * creates the instance, and later calls ignore it.
	 */
	public static ToolBarSTANDARD getInstance(String defaultFont) {
		if (instance == null)
			instance = new ToolBarSTANDARD(defaultFont);
		return instance;
	}

	public ToolBarSTANDARD(String defaultFont) {
		this.setSize(this.getPreferredSize());
		KavanaTextPane.getInstance();
		setName("ಸ್ಥಾಯಿ");
		this.setOpaque(true);
		// Same conversion from points to pixels as the other tool bar: 12 points becomes 16
		// pixels, truncated to an int.
		Font buttonFont = new Font(defaultFont, Font.PLAIN, (int) ((FontSettings.defaultFontSize * 96.0 / 72.0)));
		newButton = new JButton("ಆರಂಭ");
		newButton.setFont(buttonFont);
		Image img = null;
		// Each icon has its own try block, so a failed read leaves only that button without an
		// icon and text placement. Its text and font are set before the try and stay.
		try {
			img = ImageIO.read(getClass().getResource("/Resources/newFile.png"));
			Image newimg = img.getScaledInstance(32, 32, java.awt.Image.SCALE_SMOOTH);
			newButton.setIcon(new ImageIcon(newimg));
			newButton.setVerticalTextPosition(SwingConstants.BOTTOM);
			newButton.setHorizontalTextPosition(SwingConstants.CENTER);
		} catch (IOException e) {
			e.printStackTrace();
		}
		openButton = new JButton("ಪುನಃರಾರಂಭ");
		openButton.setFont(buttonFont);
		try {
			img = ImageIO.read(getClass().getResource("/Resources/openFolder.png"));
			Image newimg = img.getScaledInstance(32, 32, java.awt.Image.SCALE_SMOOTH);
			openButton.setIcon(new ImageIcon(newimg));
			openButton.setVerticalTextPosition(SwingConstants.BOTTOM);
			openButton.setHorizontalTextPosition(SwingConstants.CENTER);
		} catch (IOException e) {
			e.printStackTrace();
		}
		settingsButton = new JButton("ಪ್ರಾಶಸ್ತ್ಯ");
		settingsButton.setFont(buttonFont);
		try {
			img = ImageIO.read(getClass().getResource("/Resources/Settings.png"));
			Image newimg = img.getScaledInstance(32, 32, java.awt.Image.SCALE_SMOOTH);
			settingsButton.setIcon(new ImageIcon(newimg));
			settingsButton.setVerticalTextPosition(SwingConstants.BOTTOM);
			settingsButton.setHorizontalTextPosition(SwingConstants.CENTER);
		} catch (IOException e) {
			e.printStackTrace();
		}
		saveButton = new JButton("ಸಂಗ್ರಹ");
		saveButton.setFont(buttonFont);
		try {
			img = ImageIO.read(getClass().getResource("/Resources/Save.png"));
			Image newimg = img.getScaledInstance(32, 32, java.awt.Image.SCALE_SMOOTH);
			saveButton.setIcon(new ImageIcon(newimg));
			saveButton.setVerticalTextPosition(SwingConstants.BOTTOM);
			saveButton.setHorizontalTextPosition(SwingConstants.CENTER);
		} catch (IOException e) {
			e.printStackTrace();
		}

		shareButton = new JButton("ಹಂಚಿಕೆ");
		shareButton.setFont(buttonFont);
		try {
			img = ImageIO.read(getClass().getResource("/Resources/Export.png"));
			Image newimg = img.getScaledInstance(32, 32, java.awt.Image.SCALE_SMOOTH);
			shareButton.setIcon(new ImageIcon(newimg));
			shareButton.setVerticalTextPosition(SwingConstants.BOTTOM);
			shareButton.setHorizontalTextPosition(SwingConstants.CENTER);
		} catch (IOException e) {
			e.printStackTrace();
		}

		printButton = new JButton("ಮುದ್ರಣ");
		printButton.setFont(buttonFont);
		try {
			img = ImageIO.read(getClass().getResource("/Resources/print.png"));
			Image newimg = img.getScaledInstance(32, 32, java.awt.Image.SCALE_SMOOTH);
			printButton.setIcon(new ImageIcon(newimg));
			printButton.setVerticalTextPosition(SwingConstants.BOTTOM);
			printButton.setHorizontalTextPosition(SwingConstants.CENTER);
		} catch (IOException e) {
			e.printStackTrace();
		}

		stdToolBar = new JToolBar("ಸ್ಥಾಯಿ");
		stdToolBar.setFloatable(false);
		stdToolBar.setRollover(true);
		stdToolBar.setOpaque(false);

		stdToolBar.setBorderPainted(false);
		// Only new, open, save and print are placed on the bar, and each is followed by a 5 by 15
		// separator.
		stdToolBar.add(newButton);
		stdToolBar.addSeparator(new Dimension(5, 15));
		stdToolBar.add(openButton);
		stdToolBar.addSeparator(new Dimension(5, 15));
		stdToolBar.add(saveButton);
		stdToolBar.addSeparator(new Dimension(5, 15));
		stdToolBar.add(printButton);
		stdToolBar.addSeparator(new Dimension(5, 15));

		newButton.addActionListener(this);
		openButton.addActionListener(this);
		saveButton.addActionListener(this);
		settingsButton.addActionListener(this);
		shareButton.addActionListener(this);
		printButton.addActionListener(this);
		// These strings are what actionPerformed switches on, so changing one means changing its
		// case too.
		newButton.setActionCommand("ಆರಂಭ");
		openButton.setActionCommand("ಪುನಃರಾರಂಭ");
		saveButton.setActionCommand("ಸಂಗ್ರಹ");
		printButton.setActionCommand("ಮುದ್ರಣ");
		shareButton.setActionCommand("ಹಂಚಿಕೆ");

		// Register for live language changes
		LanguageManager.register(newButton, "button.file.new");
		LanguageManager.register(openButton, "button.file.open");
		LanguageManager.register(saveButton, "button.file.save");
		LanguageManager.register(printButton, "button.file.print");

		this.add(stdToolBar, BorderLayout.NORTH);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String aCommand = e.getActionCommand();
		// A command not listed reaches default and throws IllegalArgumentException inside the
		// event handler, so any new button needs a case here.
		switch (aCommand) {
		case "ಆರಂಭ":
			newFile();
			break;
		case "ಪುನಃರಾರಂಭ":
			OpenFile();
			break;
		case "ಸಂಗ್ರಹ":
			FileSave();
			break;
		case "ಪ್ರತಿಕೃತಿ":
			FileSaveAs();
			break;
		case "ಹಂಚಿಕೆ":
			FileShare();
			break;
		case "ಮುದ್ರಣ":
			PrintFile();
			break;
		case "ಅರಿವು":
			aboutSoftware();
			break;
		case "ಕೈಪಿಡಿ":
			helpContents();
			break;
		default:
			throw new IllegalArgumentException("Unexpected value: " + aCommand);
		}
	}

	private void newFile() {
		// A new InputOutput is made for each action, so this class carries no file state from one
		// click to the next.
		InputOutput io = new InputOutput();
		io.addNewDocument();
	}

	private void OpenFile() {
		InputOutput io = new InputOutput();
		io.loadFile();
	}

	private void FileSave() {
		InputOutput io = new InputOutput();
		io.save();
	}

	private void FileSaveAs() {
		InputOutput io = new InputOutput();
		io.saveToFileDialog();
	}

	private void PrintFile() {
		InputOutput io = new InputOutput();
		io.print();
	}

	private void FileShare() {
	}

	private void aboutSoftware() {
	}

	private void helpContents() {
		String url = "https://www.help-site.example";

		// Read first so that, without Desktop support, the fallback can pick a launcher by the
		// name of the operating system.
		String myOS = System.getProperty("os.name").toLowerCase();
		try {
			// The Desktop API is tried first. Only when it is unsupported does the code run an
			// external command: a name containing mac uses open, and one containing nix or nux
			// uses xdg-open, so "linux" matches through "nux". Any other system gets a message
			// dialog.
			if (Desktop.isDesktopSupported()) {
				Desktop desktop = Desktop.getDesktop();
				desktop.browse(new URI(url));
			} else {
				Runtime runtime = Runtime.getRuntime();
				if (myOS.contains("mac")) {
					runtime.exec(new String[] { "open", url });
				} else if (myOS.contains("nix") || myOS.contains("nux")) {
					runtime.exec(new String[] { "xdg-open", url });
				} else
					JOptionPane.showMessageDialog(null,
							"Unable to launch a browser, please visit www.help-site.example for the help contents");
			}
		} catch (IOException | URISyntaxException eek) {
			// Launch and URI errors show the exception message in a dialog rather than leaving
			// this method.
			JOptionPane.showMessageDialog(null, "**Error: " + eek.getMessage());
		}
	}

}
