package gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import commons.FontSettings;
import configuration.ConfigsKavana;

import gui.toolBars.KavanaTabbedPane;

import norriro.LanguageManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JScrollBar;
import javax.swing.JSpinner;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import panels.PanelSettings;
import panels.Panel_ISCII2UNICODE;
import panels.SwarachitaChandassu;

/**
 * The window as the program starts it: every menu item and ribbon button is clicked, through the
 * program's own listeners, on a typed document. Those that open a modal dialog (or end the
 * program) are left out; a dialog that opens anyway fails the test.
 */
class MenuAndRibbonTest {

	/**
	 * Commands that open a modal dialog (file choosers, questions on unsaved text, print, about,
	 * help, updates, the layout and notes dialogs) or end the program.
	 */
	static final Set<String> MODAL = Set.of("ಆರಂಭ", "ಪುನಃರಾರಂಭ", "ಸಮಾಪ್ತಿ", "ಸಂಗ್ರಹ", "ಪ್ರತಿಕೃತಿ", "ಮುದ್ರಣ", "ನಿರ್ಗಮನ",
			"ಅರಿವು", "ಕೈಪಿಡಿ", "ಹೊಸ ಆವೃತ್ತಿ", "ಚಿತ್ರಪಠ್ಯ", "PDF", "ಅನುಕ್ರಮಸಹಿತ PDF", "ಚಿತ್ರ", "ಅಳತೆ", "ಅಂಚು", "ಕೋಷ್ಟಕ",
			"ಸಂಖ್ಯಾ ಶೈಲಿ", "ಅಡ್ಡ ಉಲ್ಲೇಖ", "ಟಿಪ್ಪಣಿ", "ಕಂಬಗಳು");

	static KavanaFrame frame;
	static Thread closer;
	static final List<Throwable> uncaught = Collections.synchronizedList(new ArrayList<>());
	static final List<String> dialogs = Collections.synchronizedList(new ArrayList<>());

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("kavana.config.dir", Files.createTempDirectory("kavana-menus").toString());
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
		KavanaFrame.main(new String[0]);
		SwingUtilities.invokeAndWait(() -> frame = KavanaFrame.getInstance());
		// Any modal dialog is noted and closed, so a click that opens one cannot hang the test.
		closer = new Thread(() -> {
			while (true) {
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && ((JDialog) w).isModal() && w.isShowing()) {
						boolean chooser = !all((JDialog) w, JFileChooser.class, new ArrayList<>()).isEmpty();
						dialogs.add((chooser ? "chooser " : "") + ((JDialog) w).getTitle());
						SwingUtilities.invokeLater(w::dispose);
					}
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		closer.setDaemon(true);
		closer.start();
	}

	@AfterAll
	static void restore() throws Exception {
		// Later test classes answer their own dialogs.
		closer.interrupt();
		closer.join();
		Thread.setDefaultUncaughtExceptionHandler(null);
		SwingUtilities.invokeAndWait(() -> {
			new FontSettings().setSelectedLanguage("ಕನ್ನಡ");
			LanguageManager.setLanguage("ಕನ್ನಡ");
		});
	}

	static <T> List<T> all(Container c, Class<T> type, List<T> into) {
		for (Component child : c instanceof JMenu ? ((JMenu) c).getMenuComponents() : c.getComponents()) {
			if (type.isInstance(child)) {
				into.add(type.cast(child));
			}
			if (child instanceof Container) {
				all((Container) child, type, into);
			}
		}
		return into;
	}

	/** Types the text into the pane as key events, Enter for a line break. */
	static void type(String text) throws Exception {
		KavanaTextPane pane = KavanaTextPane.getInstance();
		SwingUtilities.invokeAndWait(() -> {
			for (char c : text.toCharArray()) {
				if (c == '\n') {
					pane.dispatchEvent(new KeyEvent(pane, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
				} else {
					pane.dispatchEvent(new KeyEvent(pane, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
				}
			}
		});
	}

	/** Clicks the button on the event thread; the click's exception, if any, fails the test. */
	static void click(AbstractButton b, List<String> failures) throws Exception {
		int before = dialogs.size();
		try {
			SwingUtilities.invokeAndWait(b::doClick);
		} catch (java.lang.reflect.InvocationTargetException e) {
			failures.add(b.getActionCommand() + ": " + e.getCause());
		}
		SwingUtilities.invokeAndWait(() -> {});
		Thread.sleep(50);
		if (dialogs.size() > before) {
			failures.add(b.getActionCommand() + ": opened a dialog " + dialogs.subList(before, dialogs.size()));
		}
	}

	@Test
	void everyMenuItemAndRibbonButtonReachesItsHandler() throws Exception {
		KavanaTextPane pane = KavanaTextPane.getInstance();
		SwingUtilities.invokeAndWait(pane::newDocument);
		type("ರಾಮನು ವನಕ್ಕೆ ಹೋದನು\nಸ ರಿ ಗ ಮ ಪ ದ ನಿ");
		assertEquals("ರಾಮನು ವನಕ್ಕೆ ಹೋದನು\nಸ ರಿ ಗ ಮ ಪ ದ ನಿ", pane.getPlainText());
		List<String> failures = new ArrayList<>();
		List<String> commands = new ArrayList<>();
		JMenu globe = frame.getJMenuBar().getMenu(frame.getJMenuBar().getMenuCount() - 1);
		List<JMenuItem> languages = all(globe, JMenuItem.class, new ArrayList<>());
		assertEquals(9, languages.size());

		for (JMenu menu : all(frame.getJMenuBar(), JMenu.class, new ArrayList<>())) {
			// The recent-files, import and export submenus fill themselves when they open.
			SwingUtilities.invokeAndWait(() -> {
				menu.setSelected(true);
				menu.setSelected(false);
			});
		}
		for (JMenuItem item : all(frame.getJMenuBar(), JMenuItem.class, new ArrayList<>())) {
			String command = item.getActionCommand();
			if (item instanceof JMenu || MODAL.contains(command) || languages.contains(item)) {
				continue;
			}
			// A selection for the analyses that work on one.
			SwingUtilities.invokeAndWait(() -> pane.setSelection(0, 5));
			click(item, failures);
			commands.add(command);
			if (command.equals("ISCII-UNICODE")) {
				assertTrue(LayeredPaneRight.getInstance().getComponent(0) instanceof Panel_ISCII2UNICODE);
			}
		}

		KavanaTabbedPane ribbon = all(frame.getContentPane(), KavanaTabbedPane.class, new ArrayList<>()).get(0);
		for (int tab = 0; tab < ribbon.getTabCount(); tab++) {
			int index = tab;
			SwingUtilities.invokeAndWait(() -> ribbon.setSelectedIndex(index));
			for (AbstractButton button : all((Container) ribbon.getComponentAt(tab), AbstractButton.class, new ArrayList<>())) {
				boolean part = SwingUtilities.getAncestorOfClass(JComboBox.class, button) != null
						|| SwingUtilities.getAncestorOfClass(JSpinner.class, button) != null
						|| SwingUtilities.getAncestorOfClass(JScrollBar.class, button) != null;
				if (part || MODAL.contains(button.getActionCommand())) {
					continue;
				}
				SwingUtilities.invokeAndWait(() -> pane.setSelection(0, 5));
				click(button, failures);
				commands.add(button.getActionCommand());
			}
		}

		// The language items last, ending in Kannada again.
		for (JMenuItem item : languages) {
			click(item, failures);
		}
		click(languages.get(0), failures);
		assertEquals("ಸ್ಥಾಯಿ", frame.getJMenuBar().getMenu(0).getText());
		assertEquals(List.of(), failures);
		assertEquals(List.of(), uncaught);
		assertTrue(commands.size() > 100 && commands.contains("ISCII-UNICODE") && commands.contains("ಪ್ರಾಶಸ್ತ್ಯಗಳು")
				&& commands.contains("+") && commands.contains("-"), commands.toString());
	}

	/** Save with no file name falls back to Save As; help with no browser action shows a message, not an exception. */
	@Test
	void saveWithoutNameAsksForOneAndHelpDoesNotThrow() throws Exception {
		SwingUtilities.invokeAndWait(KavanaTextPane.getInstance()::newDocument);
		List<String> seen = new ArrayList<>();
		for (JMenuItem item : all(frame.getJMenuBar(), JMenuItem.class, new ArrayList<>())) {
			if (item.getActionCommand().equals("ಸಂಗ್ರಹ") || item.getActionCommand().equals("ಕೈಪಿಡಿ")) {
				int before = dialogs.size();
				SwingUtilities.invokeLater(item::doClick);
				for (int i = 0; i < 50 && dialogs.size() == before; i++) {
					Thread.sleep(100);
				}
				SwingUtilities.invokeAndWait(() -> {});
				seen.add(item.getActionCommand() + ": " + (dialogs.size() > before ? dialogs.get(before).startsWith("chooser") : "none"));
			}
		}
		// On a machine with a browser launcher, help opens it and shows no dialog.
		assertTrue(seen.get(0).equals("ಸಂಗ್ರಹ: true") && seen.get(1).matches("ಕೈಪಿಡಿ: (false|none)"), seen.toString());
		assertEquals(List.of(), uncaught);
	}

	/** The labels of the buttons in c, scroll bars' aside, that are not shown whole inside the window. */
	static List<String> cutOff(Container c) throws Exception {
		return cutOff(c, false);
	}

	/** As cutOff(c), each button first scrolled sideways into view, as the scroll bar does, where scroll is set. */
	static List<String> cutOff(Container c, boolean scroll) throws Exception {
		List<String> cut = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			frame.validate();
			for (AbstractButton b : all(c, AbstractButton.class, new ArrayList<>())) {
				JViewport view = (JViewport) SwingUtilities.getAncestorOfClass(JViewport.class, b);
				if (scroll && view != null) {
					b.scrollRectToVisible(new Rectangle(b.getSize()));
					view.setViewPosition(new Point(view.getViewPosition().x, 0));
				}
				boolean whole = b.isShowing() && b.getVisibleRect().equals(new Rectangle(b.getSize()));
				if (!whole && SwingUtilities.getAncestorOfClass(JScrollBar.class, b) == null) {
					cut.add(b.getText() + " " + b.getToolTipText());
				}
			}
		});
		return cut;
	}

	@Test
	void everyHomeTabButtonShowsInTheWindow() throws Exception {
		KavanaTabbedPane ribbon = all(frame.getContentPane(), KavanaTabbedPane.class, new ArrayList<>()).get(0);
		SwingUtilities.invokeAndWait(() -> ribbon.setSelectedIndex(0));
		assertEquals(1600, frame.getWidth());
		assertEquals(List.of(), cutOff((Container) ribbon.getComponentAt(0)));
		// In the widest language the tab scrolls sideways: each button scrolled into view shows whole.
		JMenu globe = frame.getJMenuBar().getMenu(frame.getJMenuBar().getMenuCount() - 1);
		for (JMenuItem item : all(globe, JMenuItem.class, new ArrayList<>())) {
			if (item.getActionCommand().equals("മലയാളം")) {
				SwingUtilities.invokeAndWait(item::doClick);
			}
		}
		// Laid out once, the scroll bar shows, and the ribbon is laid out again when cutOff validates.
		SwingUtilities.invokeAndWait(frame::validate);
		try {
			assertEquals(List.of(), cutOff((Container) ribbon.getComponentAt(0), true));
		} finally {
			SwingUtilities.invokeAndWait(all(globe, JMenuItem.class, new ArrayList<>()).get(0)::doClick);
		}
	}

	@Test
	void everyGanaButtonOfSwarachaneShows() throws Exception {
		KavanaTabbedPane ribbon = all(frame.getContentPane(), KavanaTabbedPane.class, new ArrayList<>()).get(0);
		SwingUtilities.invokeAndWait(() -> {
			ribbon.setSelectedIndex(2);
			for (AbstractButton b : all((Container) ribbon.getComponentAt(2), AbstractButton.class, new ArrayList<>())) {
				if (b.getActionCommand().equals("ಸ್ವರಚನೆ")) {
					b.doClick();
				}
			}
		});
		Container panel = (Container) LayeredPaneRight.getInstance().getComponent(0);
		assertTrue(panel instanceof SwarachitaChandassu);
		assertEquals(List.of(), cutOff(panel));
	}

	@Test
	void languageSwitchKeepsSavedPreferences() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			PanelSettings settings = new PanelSettings();
			all(settings, JComboBox.class, new ArrayList<>()).get(1).setSelectedItem("Monospaced");
			all(settings, JSpinner.class, new ArrayList<>()).get(0).setValue(15);
			for (AbstractButton b : all(settings, AbstractButton.class, new ArrayList<>())) {
				if (b.getActionCommand().equals("ಉಳಿಸು")) {
					b.doClick();
				}
			}
		});
		JMenu globe = frame.getJMenuBar().getMenu(frame.getJMenuBar().getMenuCount() - 1);
		SwingUtilities.invokeAndWait(all(globe, JMenuItem.class, new ArrayList<>()).get(0)::doClick);
		Properties saved = new ConfigsKavana().getConfiguration();
		assertEquals("ಕನ್ನಡ", saved.getProperty("SelectedLanguage"));
		assertEquals("Monospaced", saved.getProperty("DefaultFontFamily"));
		assertEquals("15", saved.getProperty("DefaultFontSize"));
		assertTrue(saved.getProperty("ThemeColor").startsWith("#"), saved.toString());
	}
}
