package norriro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import gui.KavanaTextPane;
import gui.toolBars.ToolBarSWARA;
import xmlMenu.ExternalXMLControl;

class LanguageManagerTest {

	/** The names LanguageManager.setLanguage takes, and the bundle locale each one selects. */
	static final String[][] LANGUAGES = {
		{"ಕನ್ನಡ", "kn-IN"}, {"English", "en-GB"}, {"हिंदी", "hi-IN"}, {"मराठी", "mr-IN"}, {"తెలుగు", "te-IN"},
		{"മലയാളം", "ml-IN"}, {"ગુજરાતી", "gu-IN"}, {"বাংলা", "bn-IN"}, {"संस्कृत", "sa-IN"}};

	@TempDir
	static Path config;
	static Locale jvmLocale;

	/** An English JVM locale must not turn the Kannada root bundle into English. */
	@BeforeAll
	static void englishMachine() {
		System.setProperty("kavana.config.dir", config.toString());
		jvmLocale = Locale.getDefault();
		Locale.setDefault(Locale.UK);
	}

	@AfterAll
	static void restore() throws Exception {
		SwingUtilities.invokeAndWait(() -> LanguageManager.setLanguage("ಕನ್ನಡ"));
		Locale.setDefault(jvmLocale);
	}

	/** The bundle file of one locale alone, without the root bundle behind it. */
	static ResourceBundle own(String tag) throws IOException {
		Locale locale = tag.equals("kn-IN") ? Locale.ROOT : Locale.forLanguageTag(tag);
		return new ExternalXMLControl().newBundle("language", locale, "xml", LanguageManagerTest.class.getClassLoader(), false);
	}

	@Test
	void switchingToEachLanguageRelabelsARegisteredButton() throws Exception {
		JButton open = new JButton("ಪುನಃರಾರಂಭ");
		JMenu globe = new JMenu();
		SwingUtilities.invokeAndWait(() -> {
			LanguageManager.register(open, "menu.file.open");
			LanguageManager.register(globe, "menu.language");
		});
		String kannada = own("kn-IN").getString("menu.file.open");
		for (String[] language : LANGUAGES) {
			SwingUtilities.invokeAndWait(() -> LanguageManager.setLanguage(language[0]));
			assertEquals(own(language[1]).getString("menu.file.open"), open.getText(), language[0]);
			if (!language[1].equals("kn-IN")) {
				assertNotEquals(kannada, open.getText(), language[0]);
			}
			assertEquals("🌐", globe.getText(), language[0]);
		}
	}

	@Test
	void everyBundleHoldsEveryKeyTheCodeUses() throws Exception {
		TreeSet<String> keys = new TreeSet<>();
		Pattern call = Pattern.compile("LanguageManager\\.(?:register|get)\\((.*?)\\);", Pattern.DOTALL);
		Pattern literal = Pattern.compile("\"([^\"]*)\"");
		try (Stream<Path> files = Files.walk(Path.of("src/main/java"))) {
			for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator) {
				String src = Files.readString(file);
				Matcher m = call.matcher(src);
				while (m.find()) {
					String args = m.group(1);
					List<String> lits = literals(literal, args);
					String[] parts = args.split(",");
					if (lits.isEmpty() && !args.contains("[")) {
						// register(button, key) inside a helper: the keys are the helper's arguments
						continue;
					}
					if (lits.isEmpty()) {
						// register(item, tags[i]): every key of the tags array
						keys.addAll(arrayLiterals(literal, src, parts[parts.length - 1].trim().replaceAll("\\[.*", "")));
					} else if (lits.get(lits.size() - 1).endsWith(".")) {
						// register(array, "prefix."): prefix + 0 .. length - 1
						String prefix = lits.get(lits.size() - 1);
						int n = arrayLiterals(literal, src, parts[0].trim()).size();
						for (int i = 0; i < n; i++) keys.add(prefix + i);
					} else {
						keys.add(lits.get(lits.size() - 1));
					}
				}
			}
		}
		for (Method method : KavanaTextPane.Labels.class.getDeclaredMethods()) {
			if (method.getParameterCount() == 0 && method.getReturnType() == String.class) {
				keys.add("label.popup." + method.getName());
			}
		}
		assertTrue(keys.size() > 200 && keys.contains("array.color.15") && keys.contains("button.swara.Taara")
				&& keys.contains("menu.color.Cyan") && keys.contains("label.popup.viewComment"), keys.toString());
		for (String[] language : LANGUAGES) {
			ResourceBundle bundle = own(language[1]);
			List<String> missing = new ArrayList<>(keys);
			missing.removeAll(bundle.keySet());
			assertEquals(List.of(), missing, language[1]);
		}
	}

	static List<String> literals(Pattern literal, String text) {
		List<String> out = new ArrayList<>();
		for (Matcher m = literal.matcher(text); m.find(); ) out.add(m.group(1));
		return out;
	}

	static List<String> arrayLiterals(Pattern literal, String src, String name) {
		Matcher m = Pattern.compile("\\b" + Pattern.quote(name) + "\\s*=\\s*\\{([^}]*)\\}").matcher(src);
		assertTrue(m.find(), "array " + name);
		return literals(literal, m.group(1));
	}

	/** ToolBarSWARA inserts by its button labels, so the Kannada bundle must give back the code's own. */
	@Test
	void swaraButtonsInsertTheirNotesUnderTheKannadaBundle() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			LanguageManager.setLanguage("ಕನ್ನಡ");
			KavanaTextPane pane = KavanaTextPane.getInstance();
			pane.newDocument();
			ToolBarSWARA bar = new ToolBarSWARA("Serif");
			for (String label : new String[] {"ಸ\uE002", "ರಿ", "\uE000", "ೀ"}) {
				button(bar, label).doClick();
			}
			assertEquals(" ಸ\uE002 ರಿ\uE000ೀ", pane.getPlainText());
		});
	}

	static AbstractButton button(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton b && text.equals(b.getText())) return b;
			if (child instanceof Container inner) {
				AbstractButton found = button(inner, text);
				if (found != null) return found;
			}
		}
		return null;
	}
}
