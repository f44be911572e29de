package kagunita;

import gui.KavanaStatusBar;
import gui.KavanaTextPane;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Marks the words the Kannada dictionary does not know. The words come from aspell (-l kn), run
 * as a command; the marks are the pane's search highlights, so the document itself is unchanged.
 */
public class Marker_Kaagunita {

	/** The colour of a mark; SpellCheckPopup offers suggestions only on words marked with it. */
	static final Color MARK = new Color(255, 180, 180);
	private static final long TIMEOUT_SECONDS = 20;
	private static final Pattern PADA = Pattern.compile("[\\p{L}\\p{M}\\u200C\\u200D]+");

	/** Marks every unknown word of the document, after clearing the old marks. */
	public void underlineWord() {
		KavanaTextPane textPane = KavanaTextPane.getInstance();
		String text = textPane.getPlainText();
		textPane.clearSearchHighlights();
		try {
			Set<String> unknown = new HashSet<>(Arrays.asList(aspell(text, "list").split("\\s+")));
			Matcher m = PADA.matcher(text);
			while (m.find()) {
				if (unknown.contains(m.group())) {
					textPane.addSearchHighlight(m.start(), m.end(), MARK);
				}
			}
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
			KavanaStatusBar.getInstance().setStatusPane("ಕಾಗುಣಿತ ಪರಿಶೀಲನೆ ನಡೆಯಲಿಲ್ಲ: aspell, aspell-kn ಬೇಕು.");
		}
	}

	/** ಶುಭ್ರ: clears the marks. */
	public void removeUnderLines() {
		KavanaTextPane.getInstance().clearSearchHighlights();
	}

	/** aspell's suggestions for one word, best first; none when it knows the word. */
	static List<String> suggestions(String word) throws IOException, InterruptedException {
		// "^" keeps a word that starts with an aspell command character from being read as one.
		for (String line : aspell("^" + word + "\n", "-a").split("\n")) {
			if (line.startsWith("& ")) {
				return Arrays.asList(line.substring(line.indexOf(": ") + 2).trim().split(", "));
			}
		}
		return new ArrayList<>();
	}

	/**
	 * Runs aspell with the Kannada dictionary on the input and returns what it prints. Input and
	 * output go through their own threads, so a full pipe cannot block; a run past the timeout is
	 * killed.
	 */
	private static String aspell(String input, String mode) throws IOException, InterruptedException {
		Process process = new ProcessBuilder("aspell", "-l", "kn", "--encoding=utf-8", mode)
				.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Thread reader = new Thread(() -> {
			try {
				process.getInputStream().transferTo(out);
			} catch (IOException ignored) {
			}
		}, "aspell-stdout");
		Thread writer = new Thread(() -> {
			try (OutputStream stdin = process.getOutputStream()) {
				stdin.write(input.getBytes(StandardCharsets.UTF_8));
			} catch (IOException ignored) {
			}
		}, "aspell-stdin");
		reader.start();
		writer.start();
		if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
			process.destroyForcibly();
			throw new IOException("aspell timed out after " + TIMEOUT_SECONDS + "s");
		}
		reader.join();
		if (process.exitValue() != 0) {
			throw new IOException("aspell failed (exit " + process.exitValue() + ")");
		}
		return out.toString(StandardCharsets.UTF_8);
	}
}
