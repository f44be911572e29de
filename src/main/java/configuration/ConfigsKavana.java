/*
 * Settings are read and written whole. getConfiguration loads a fresh Properties on each call,
 * empty when the file is missing or fails to read. saveConfiguration overwrites the file with the
 * given set, so a caller must read, change and save the full set to keep the other keys.
 */
package configuration;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * The settings, as java.util.Properties in getLocalConfigDirectory()/Kavana/kavana.properties.
 * The system property kavana.config.dir points the folder elsewhere (tests and tries use it).
 */
public class ConfigsKavana {

	public static final String CONFIG_DIR_PROPERTY = "kavana.config.dir";

	public static Path getLocalConfigDirectory() throws IOException {
		String dir = System.getProperty(CONFIG_DIR_PROPERTY);
		// With no system property, XDG_CONFIG_HOME is used when it is set and not empty, and
		// ~/.config otherwise.
		if (dir == null) {
			String xdg = System.getenv("XDG_CONFIG_HOME");
			dir = xdg != null && !xdg.isEmpty() ? xdg : Paths.get(System.getProperty("user.home"), ".config").toString();
		}
		Path path = Paths.get(dir);
		// Made on every call, so callers can resolve a path below it and write there at once.
		Files.createDirectories(path);
		return path;
	}

	private static Path configFile() throws IOException {
		return getLocalConfigDirectory().resolve("Kavana").resolve("kavana.properties");
	}

	public Properties getConfiguration() {
		Properties properties = new Properties();
		try {
			Path file = configFile();
			if (Files.exists(file)) {
				try (InputStream in = Files.newInputStream(file)) {
					properties.load(in);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return properties;
	}

	public void saveConfiguration(Properties properties) {
		try {
			Path file = configFile();
			Files.createDirectories(file.getParent());
			try (OutputStream out = Files.newOutputStream(file)) {
				properties.store(out, "Kavana");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
