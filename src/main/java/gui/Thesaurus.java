package gui;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * Synonyms and antonyms for a text pane's right-click menu.
 * <p>
 * Data is added with the {@code load} methods, which all read the same line
 * format, or directly with {@link #addSynonyms(String...)} and
 * {@link #addAntonyms(String[], String[])}. Replacement keeps the case of the
 * word it replaces, and {@link #install(KavanaTextPane)} adds the menus to a
 * pane's context menu.
 */
public class Thesaurus {

    /**
     * Keyed by key() of the headword. Each value maps the key of a related word to its display
     * form, in insertion order.
     */
    private final Map<String, LinkedHashMap<String, String>> synonyms = new HashMap<>();
    private final Map<String, LinkedHashMap<String, String>> antonyms = new HashMap<>();
    /**
     * Read at link time only, so changing it later leaves existing entries as they are.
     */
    private boolean symmetric = true;
    private int maxItems = 40;
    private boolean selectReplacement = true;
    private String synonymsLabel = "Synonyms";
    private String antonymsLabel = "Antonyms";
    private int skippedLines;
    /**
     * Identity keys mean each pane object gets its own contributor, whatever its equals does.
     */
    private final Map<KavanaTextPane, KavanaTextPane.ContextMenuContributor> installed = new IdentityHashMap<>();

    public synchronized Thesaurus setSymmetric(boolean symmetric) {
        this.symmetric = symmetric;
        return this;
    }

    public synchronized Thesaurus setMaxItems(int n) {
        // Kept at least 1 so every submenu has an entry.
        this.maxItems = Math.max(1, n);
        return this;
    }

    public synchronized Thesaurus setSelectReplacement(boolean b) {
        this.selectReplacement = b;
        return this;
    }

    public synchronized Thesaurus setLabels(String synonymsLabel, String antonymsLabel) {
        if (synonymsLabel != null && !synonymsLabel.isEmpty()) this.synonymsLabel = synonymsLabel;
        if (antonymsLabel != null && !antonymsLabel.isEmpty()) this.antonymsLabel = antonymsLabel;
        return this;
    }

    /**
     * Number of lines skipped as unreadable while loading.
     */
    public synchronized int getSkippedLines() {
        return skippedLines;
    }

    /**
     * Load entries from a file, adding them to what is already loaded.
     */
    public Thesaurus load(File file) throws IOException {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            return load(in);
        }
    }

    /**
     * Load entries from a stream (UTF-8).
     */
    public Thesaurus load(InputStream in) throws IOException {
        return load(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    /**
     * Load entries line by line, adding them to what is already loaded. A
     * byte order mark at the start of the first line is dropped.
     */
    public synchronized Thesaurus load(Reader reader) throws IOException {
        BufferedReader br = reader instanceof BufferedReader ? (BufferedReader) reader : new BufferedReader(reader);
        boolean first = true;
        String line;
        while ((line = br.readLine()) != null) {
            if (first) {
                first = false;
                // a BOM would glue itself to the first word and quietly fail
                // that word's lookups
                if (!line.isEmpty() && line.charAt(0) == '\uFEFF') line = line.substring(1);
            }
            parseLine(line);
        }
        return this;
    }

    /**
     * Read one line: a {@code syn:} group of words, an {@code ant:} line with
     * {@code |} between the two sides, or a comma- or tab-separated row of
     * headword, synonyms and optionally antonyms. Blank lines and lines
     * starting with {@code #} or {@code //} are ignored; other unreadable
     * lines are counted as skipped.
     */
    private void parseLine(String raw) {
        String line = raw.trim();
        if (line.isEmpty() || line.startsWith("#") || line.startsWith("//")) return;

        // The lowercase copy is used only to match the prefix. The body comes from the original
        // line, so the words keep their case.
        String lower = line.toLowerCase(Locale.ROOT);
        String body = null;
        boolean isSyn = false, isAnt = false;

        for (String p : new String[]{"synonyms:", "synonym:", "syn:"}) {
            if (lower.startsWith(p)) {
                isSyn = true;
                body = line.substring(p.length());
                break;
            }
        }
        if (!isSyn) {
            for (String p : new String[]{"antonyms:", "antonym:", "ant:"}) {
                if (lower.startsWith(p)) {
                    isAnt = true;
                    body = line.substring(p.length());
                    break;
                }
            }
        }

        if (isSyn) {
            // With the bar allowed here, "syn: a | b" is one group of synonyms, not an antonym
            // pair. A group needs at least two words.
            List<String> words = splitWords(body, true);
            if (words.size() < 2) {
                skippedLines++;
                return;
            }
            addSynonyms(words.toArray(new String[0]));
            return;
        }
        if (isAnt) {
            // Only the first bar divides the two sides.
            int bar = body.indexOf('|');
            if (bar < 0) {
                skippedLines++;
                return;
            }
            List<String> left = splitWords(body.substring(0, bar), false);
            List<String> right = splitWords(body.substring(bar + 1), false);
            if (left.isEmpty() || right.isEmpty()) {
                skippedLines++;
                return;
            }
            addAntonyms(left.toArray(new String[0]), right.toArray(new String[0]));
            return;
        }

        // One tab anywhere makes the whole row tab-separated. For example, "happy<TAB>glad,
        // joyful" gives two cells, and the second splits into glad and joyful.
        char delim = line.indexOf('\t') >= 0 ? '\t' : ',';
        List<String> cells = splitCsv(line, delim);
        // A comma row with four or more cells is skipped, so several words in one cell must be
        // separated with ; or |.
        if (cells.size() < 2 || cells.size() > 3) {
            skippedLines++;
            return;
        }
        String head = cells.get(0).trim();
        if (head.isEmpty()) {
            skippedLines++;
            return;
        }
        // a header row is neither data nor an error, so it is not counted as
        // skipped
        if (head.equalsIgnoreCase("word") || head.equalsIgnoreCase("headword")) return;

        boolean any = false;
        // in a tab-separated row, commas also separate the words of a cell
        for (String s : splitCell(cells.get(1), delim == '\t')) {
            // A row links the headword to each word but not those words to each other, unlike a
            // syn: line.
            link(synonyms, head, s);
            any = true;
        }
        if (cells.size() == 3) {
            for (String a : splitCell(cells.get(2), delim == '\t')) {
                link(antonyms, head, a);
                any = true;
            }
        }
        // A row whose word cells hold only separators, such as "happy,", counts as skipped.
        if (!any) skippedLines++;
    }

    /**
     * Split a group of words on {@code ,} and {@code ;}, and on {@code |} too
     * when {@code barToo} is set.
     */
    private static List<String> splitWords(String s, boolean barToo) {
        List<String> out = new ArrayList<>();
        for (String w : s.split(barToo ? "[,;|]" : "[,;]")) {
            w = w.trim();
            if (!w.isEmpty()) out.add(w);
        }
        return out;
    }

    private static List<String> splitCell(String cell, boolean commaToo) {
        List<String> out = new ArrayList<>();
        for (String w : cell.split(commaToo ? "[;|,]" : "[;|]")) {
            w = w.trim();
            if (!w.isEmpty()) out.add(w);
        }
        return out;
    }

    /**
     * Split one line on <code>delim</code>, honoring double quotes: a quote
     * opens a quoted run in which <code>""</code> is a literal quote and
     * <code>delim</code> is part of the cell, and the next single quote closes it.
     */
    static List<String> splitCsv(String line, char delim) {
        // The result always has at least one cell, and a trailing delimiter adds an empty one. A
        // quote anywhere opens a quoted run, and a run that is never closed takes the rest of the
        // line.
        List<String> cells = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (quoted) {
                if (c == '"') {
                    if (i + 1 < line.length() && line.charAt(i + 1) == '"') {
                        cur.append('"');
                        i++;
                    } else {
                        quoted = false;
                    }
                } else {
                    cur.append(c);
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == delim) {
                cells.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        cells.add(cur.toString());
        return cells;
    }

    /**
     * Add a group of words that are all synonyms of each other.
     */
    public synchronized Thesaurus addSynonyms(String... words) {
        // Every ordered pair is linked, so three words make six calls. Repeats are dropped by
        // putIfAbsent on the key.
        for (int i = 0; i < words.length; i++) {
            for (int j = 0; j < words.length; j++) {
                if (i == j) continue;
                link(synonyms, words[i], words[j]);
            }
        }
        return this;
    }

    public synchronized Thesaurus addAntonyms(String[] left, String[] right) {
        for (String a : left) {
            for (String b : right) {
                link(antonyms, a, b);
            }
        }
        return this;
    }

    private void link(Map<String, LinkedHashMap<String, String>> map, String a, String b) {
        String ka = key(a), kb = key(b);
        // Words with no word characters have empty keys and are ignored, as are links from a word
        // to itself.
        if (ka.isEmpty() || kb.isEmpty() || ka.equals(kb)) return;
        // putIfAbsent keeps the first spelling we saw, so that is how it comes
        // back to the menu, not whichever case came last
        map.computeIfAbsent(ka, k -> new LinkedHashMap<>()).putIfAbsent(kb, display(b));
        if (symmetric) {
            map.computeIfAbsent(kb, k -> new LinkedHashMap<>()).putIfAbsent(ka, display(a));
        }
    }

    public synchronized List<String> synonymsOf(String word) {
        return lookup(synonyms, word);
    }

    public synchronized List<String> antonymsOf(String word) {
        return lookup(antonyms, word);
    }

    public synchronized boolean knows(String word) {
        return !lookup(synonyms, word).isEmpty() || !lookup(antonyms, word).isEmpty();
    }

    public synchronized int size() {
        // Counts distinct headwords across both maps, so a word with both synonyms and antonyms
        // counts once.
        Set<String> all = new HashSet<>(synonyms.keySet());
        all.addAll(antonyms.keySet());
        return all.size();
    }

    public synchronized boolean isEmpty() {
        return synonyms.isEmpty() && antonyms.isEmpty();
    }

    private List<String> lookup(Map<String, LinkedHashMap<String, String>> map, String word) {
        if (word == null) return Collections.emptyList();
        LinkedHashMap<String, String> m = map.get(key(word));
        // Returns a copy in insertion order, so callers cannot change the stored entries.
        return m == null ? Collections.emptyList() : new ArrayList<>(m.values());
    }

    /**
     * Letters, digits, combining marks, and ZWNJ/ZWJ, which hold words
     * together in scripts that use them.
     */
    private static boolean isWordChar(char c) {
        if (Character.isLetterOrDigit(c)) return true;
        int t = Character.getType(c);
        if (t == Character.NON_SPACING_MARK || t == Character.COMBINING_SPACING_MARK
                || t == Character.ENCLOSING_MARK
                || c == '\u200C' || c == '\u200D') return true;
        return false;
    }

    /**
     * The start (inclusive) and end (exclusive) of the word characters, with
     * any leading and trailing punctuation or space dropped.
     */
    static int[] core(String s) {
        // If there are no word characters, both ends meet at the string length, giving an empty
        // range. For example, "(happy)," gives [1, 6].
        int a = 0, b = s.length();
        while (a < b && !isWordChar(s.charAt(a))) a++;
        while (b > a && !isWordChar(s.charAt(b - 1))) b--;
        return new int[]{a, b};
    }

    /**
     * A word as it is shown in the menu: trimmed and NFC-normalized.
     */
    private static String display(String s) {
        return Normalizer.normalize(s.trim(), Normalizer.Form.NFC);
    }

    /**
     * The lookup key of a word: its core, NFC-normalized, without ZWNJ/ZWJ,
     * lowercased, with runs of whitespace collapsed to one space.
     */
    static String key(String s) {
        // Lowercasing uses Locale.ROOT so keys do not change with the default locale. Collapsing
        // whitespace makes "ice  cream" and "ice cream" one key.
        if (s == null) return "";
        int[] c = core(s);
        String t = Normalizer.normalize(s.substring(c[0], c[1]), Normalizer.Form.NFC);
        // NFC does not remove ZWNJ/ZWJ, so a word written without them must hit
        // the same entry as one with them
        t = t.replace("\u200C", "").replace("\u200D", "");
        return t.toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
    }

    /**
     * Examples: "Happy" with "glad" gives "Glad", "HAPPY" gives "GLAD", and "happy" gives "glad"
     * as written. A one-letter capital such as "A" only capitalizes the first character, so it is
     * not treated as all caps.
     */
    public static String matchCase(String original, String replacement) {
        if (original == null || replacement == null || replacement.isEmpty()) return replacement;
        // Count letters by code point; anything without case is skipped.
        int letters = 0, upper = 0;
        boolean firstUpper = false, firstSeen = false;
        for (int i = 0; i < original.length(); ) {
            int cp = original.codePointAt(i);
            i += Character.charCount(cp);
            if (!Character.isLetter(cp)) continue;
            letters++;
            boolean up = Character.isUpperCase(cp) || Character.isTitleCase(cp);
            if (!firstSeen) {
                firstSeen = true;
                firstUpper = up;
            }
            if (up) upper++;
        }

        // A word that does not start with a capital keeps the replacement as
        // written; an all-caps word of two or more letters makes it all caps;
        // otherwise only its first character is capitalized.
        if (letters == 0 || !firstUpper) return replacement;
        if (letters >= 2 && upper == letters) return replacement.toUpperCase(Locale.ROOT);

        // The first code point is title-cased, not just the first char, so a replacement starting
        // with a surrogate pair stays intact and a digraph letter gets its title form.
        int cp = replacement.codePointAt(0);
        return new String(Character.toChars(Character.toTitleCase(cp)))
                + replacement.substring(Character.charCount(cp));
    }

    /**
     * Put the synonym and antonym menus in the canvas's right-click menu. Safe
     * to call more than once per canvas; re-calling does nothing.
     */
    public synchronized void install(KavanaTextPane canvas) {
        if (installed.containsKey(canvas)) return;
        // The lambda is stored so uninstall can remove this same instance.
        KavanaTextPane.ContextMenuContributor c = (start, end, text) -> menuItems(canvas, start, end, text);
        installed.put(canvas, c);
        canvas.addContextMenuContributor(c);
    }

    public synchronized void uninstall(KavanaTextPane canvas) {
        KavanaTextPane.ContextMenuContributor c = installed.remove(canvas);
        if (c != null) canvas.removeContextMenuContributor(c);
    }

    private List<JMenuItem> menuItems(KavanaTextPane canvas, int start, int end, String text) {
        int[] c = core(text);
        // Null means this contributor adds nothing for a token without word characters.
        if (c[1] <= c[0]) return null;

        String word = text.substring(c[0], c[1]);
        // replace the core, not the token, so surrounding punctuation stays
        int from = start + c[0], to = start + c[1];
        List<String> syn, ant;
        int max;
        String synLabel, antLabel;
        // Lookups and settings are copied under the lock, and the Swing items are built outside
        // it, so the menu reflects the state at the moment it opens.
        synchronized (this) {
            syn = lookup(synonyms, word);
            ant = lookup(antonyms, word);
            max = maxItems;
            synLabel = synonymsLabel;
            antLabel = antonymsLabel;
        }

        List<JMenuItem> out = new ArrayList<>();
        if (!syn.isEmpty()) out.add(submenu(canvas, synLabel, syn, max, word, from, to));
        if (!ant.isEmpty()) out.add(submenu(canvas, antLabel, ant, max, word, from, to));
        return out.isEmpty() ? null : out;
    }

    private JMenu submenu(KavanaTextPane canvas, String label, List<String> entries,
                          int max, String word, int from, int to) {
        JMenu menu = new JMenu(label);
        // Only the first max entries are shown.
        for (String entry : entries.subList(0, Math.min(max, entries.size()))) {
            JMenuItem item = new JMenuItem(entry);
            item.addActionListener(e -> replace(canvas, from, to, word, entry));
            menu.add(item);
        }
        return menu;
    }

    /**
     * Replace the range with the entry in the case of the original word, and
     * select the result if so configured.
     */
    void replace(KavanaTextPane canvas, int from, int to, String word, String entry) {
        String text = matchCase(word, entry);
        canvas.replaceText(from, to, text);
        boolean select;
        synchronized (this) {
            // Read under the lock because the setter can run on another thread.
            select = selectReplacement;
        }
        if (select) canvas.setSelection(from, from + text.length());
    }
}
