/*
 * Checks that ConfigsKavana keeps settings in a Kavana folder under the directory named by
 * kavana.config.dir and reads them back equal, and that FileHistory keeps recent files newest
 * first, without duplicates and at most ten.
 */
package configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import commons.FileHistory;

class SettingsTest {

	@TempDir
	Path config;

	@BeforeEach
	void configDir() {
		// Set before each test, so settings and history go to that test's fresh folder and the
		// first read starts empty.
		System.setProperty("kavana.config.dir", config.toString());
	}

	@Test
	void settingsSavedAreReadBackFromTheConfigFolder() {
		Properties p = new ConfigsKavana().getConfiguration();
		assertTrue(p.isEmpty());
		p.setProperty("LAST_USED_DIRECTORY", "/home/ಕವಿ/ದಾಖಲೆ");
		p.setProperty("SelectedLanguage", "ಕನ್ನಡ");
		new ConfigsKavana().saveConfiguration(p);
		assertEquals(p, new ConfigsKavana().getConfiguration());
		assertTrue(Files.isDirectory(config.resolve("Kavana")));
	}

	@Test
	void recentFilesKeepTheNewestFirstWithoutDuplicates() {
		FileHistory history = new FileHistory();
		// /a.xdk added a second time moves to the front instead of appearing twice, giving c, a,
		// ಬ.
		for (String f : new String[] {"/a.xdk", "/ಬ.odt", "/a.xdk", "/c.rtf"}) {
			history.addFileToHistory(f);
		}
		assertEquals(List.of("/c.rtf", "/a.xdk", "/ಬ.odt"), new FileHistory().readHistory());
		// Twelve more names push the list past ten; the oldest drop off and the last added,
		// /f11.txt, is first.
		for (int i = 0; i < 12; i++) {
			history.addFileToHistory("/f" + i + ".txt");
		}
		LinkedList<String> list = new FileHistory().readHistory();
		assertEquals(10, list.size());
		assertEquals("/f11.txt", list.getFirst());
	}
}
