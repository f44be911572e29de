/*
 * Keeps the recent-files list as one path per UTF-8 line in Kavana/history.txt. addFileToHistory
 * reads the list, moves the path to the front, trims the list and rewrites the whole file.
 * readHistory gives an empty list when the file is absent or cannot be read.
 */
package commons;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedList;

import configuration.ConfigsKavana;

/** Recent files, newest first and without duplicates, kept in the settings folder. */
public class FileHistory {

	private static final int MAX_ENTRIES = 10;

	private Path historyFile() throws IOException {
		return ConfigsKavana.getLocalConfigDirectory().resolve("Kavana").resolve("history.txt");
	}

	public void addFileToHistory(String path) {
		LinkedList<String> history = readHistory();
		// Drops an earlier copy of the same path, so it appears only once after addFirst; with no
		// copy nothing changes.
		history.remove(path);
		history.addFirst(path);
		while (history.size() > MAX_ENTRIES) {
			history.removeLast();
		}
		try {
			Path file = historyFile();
			Files.createDirectories(file.getParent());
			Files.write(file, history, StandardCharsets.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public LinkedList<String> readHistory() {
		try {
			Path file = historyFile();
			if (Files.exists(file)) {
				return new LinkedList<>(Files.readAllLines(file, StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return new LinkedList<>();
	}
}
