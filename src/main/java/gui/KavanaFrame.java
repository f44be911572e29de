package gui;

import commons.FontSettings;

import configuration.ConfigsKavana;

import gui.toolBars.KavanaTabbedPane;

import norriro.LanguageListener;
import norriro.LanguageManager;

import panels.PanelFindReplace;
import panels.PanelSettings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * The main window, a singleton. The instance is set before the children are built, so a child
 * that reaches getInstance() from its constructor gets this frame.
 */
public class KavanaFrame extends JFrame {

	private static final long serialVersionUID = 1L;
	private static KavanaFrame instance;

	public static synchronized KavanaFrame getInstance() {
		if (instance == null) {
			new KavanaFrame();
		}
		return instance;
	}

	private KavanaFrame() {
		super("ಕವನ");
		instance = this;
		KavanaTextPane textPane = KavanaTextPane.getInstance();
		JScrollPane scrollPane = new JScrollPane(textPane);
		textPane.setScrollPane(scrollPane);
		scrollPane.setColumnHeaderView(new KavanaTextPane.Ruler(textPane));
		scrollPane.setRowHeaderView(new KavanaTextPane.VerticalRuler(textPane));

		NavigationPane navigationPane = NavigationPane.getInstance();
		navigationPane.addCustomComponentSource("ಪದ್ಯ", new JScrollPane(KavanaTree.getInstance()));

		// The ribbon above the text pane; its home tab holds the shape panel, the pane's shape layer.
		ShapePanel shapePanel = new ShapePanel();
		LanguageManager.setShapePanel(shapePanel);
		add(new KavanaTabbedPane(scrollPane, shapePanel), BorderLayout.NORTH);
		setJMenuBar(new KavanaMenuBar());
		add(scrollPane, BorderLayout.CENTER);
		add(navigationPane, BorderLayout.WEST);
		add(LayeredPaneRight.getInstance(), BorderLayout.EAST);
		add(KavanaStatusBar.getInstance(), BorderLayout.SOUTH);

		try {
			setIconImage(ImageIO.read(getClass().getResource("/Resources/logo.png")));
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Started here because nothing else starts them.
		LanguageManager.registerEditor(textPane);
		textPane.setFindReplaceRequestHandler(() -> {
			LayeredPaneRight rightPane = LayeredPaneRight.getInstance();
			rightPane.removeAll();
			rightPane.add(new PanelFindReplace());
			rightPane.revalidate();
			rightPane.repaint();
		});
		try (InputStream words = getClass().getResourceAsStream("/thesaurus.txt")) {
			new Thesaurus().setLabels("ಸಮಾನಾರ್ಥಕ", "ವಿರುದ್ಧಾರ್ಥಕ").load(words).install(textPane);
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			// The Kavana folder is made here: on a first start nothing else has made it yet.
			textPane.enableAutoRecovery(Files.createDirectories(ConfigsKavana.getLocalConfigDirectory()
					.resolve("Kavana")).resolve("recovery.xdk").toFile(), 60);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Toolbars and menus that follow the language are found wherever they sit in the window.
		addLanguageListeners(getRootPane());

		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setSize(Toolkit.getDefaultToolkit().getScreenSize());
		setExtendedState(JFrame.MAXIMIZED_BOTH);
	}

	private static void addLanguageListeners(Component component) {
		if (component instanceof LanguageListener) {
			LanguageManager.addListener((LanguageListener) component);
		}
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				addLanguageListeners(child);
			}
		}
	}

	/** Keeps the panel filling the whole layered pane from x 0 whenever the pane is resized. */
	public void setupResizeListener(JLayeredPane pane, Component panel) {
		pane.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				panel.setBounds(0, 0, pane.getWidth(), pane.getHeight());
				panel.revalidate();
				panel.repaint();
			}
		});
	}

	public static void main(String[] args) {
		// First, because the toolbars and dialogs read look-and-feel defaults when they are built.
		try {
			UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The saved interface language is applied before any component reads the fonts or labels.
		String language = new ConfigsKavana().getConfiguration().getProperty("SelectedLanguage");
		if (language != null) {
			new FontSettings().setSelectedLanguage(language);
			LanguageManager.setLanguage(language);
		}
		PanelSettings.applySavedFont();
		SwingUtilities.invokeLater(() -> {
			getInstance().setVisible(true);
			getInstance().offerRecovery();
		});
	}

	/** Offers the document that auto-recovery kept when the program last ended without saving it. */
	private void offerRecovery() {
		KavanaTextPane textPane = KavanaTextPane.getInstance();
		if (!textPane.hasRecoverableDocument()) {
			return;
		}
		int choice = JOptionPane.showConfirmDialog(this, "ಉಳಿಸದ ದಾಖಲೆಯೊಂದು ದೊರೆತಿದೆ.\n ಅದನ್ನು ಮರಳಿ ತೆರೆಯಲೇ?",
				"ಮರುಪಡೆಯುವಿಕೆ", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
		if (choice == JOptionPane.YES_OPTION) {
			try {
				textPane.recoverDocument();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			textPane.clearRecoveryData();
		}
	}
}
