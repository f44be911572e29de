/*
 * Keeps one locale-dependent ResourceBundle and pushes its strings into registered buttons,
 * labels, tab titles and String arrays, each tied to a bundle key. Registering stores the target
 * and applies its text at once. setLocale or setLanguage reloads the bundle, reapplies every
 * stored key, notifies listeners and relabels the editor and shape panel. All state is static and
 * shared, and the bundle is first loaded by the static block when the class initialises. Text
 * passes through decodeUnicodeEscapes, so escape sequences left in bundle values become real
 * characters.
 */
package norriro;

import commons.FontSettings;

import gui.KavanaTextPane;
import gui.ShapePanel;

import java.awt.Component;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;

import xmlMenu.ExternalXMLControl;

public final class LanguageManager {
	
	/**
	 * Tab entries keep the component instead of an index, so a title still lands on the right tab
	 * after tabs are inserted or reordered.
	 */
	private record TabEntry(JTabbedPane pane, Component component, String key) {}
	private record ArrayEntry(String[] array, String prefix) {}

	private LanguageManager() {}
	
	/**
	 * Replaces the shared bundle only; components keep their old strings until the caller
	 * reapplies the keys.
	 */
	private static void loadBundle() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        bundle = ResourceBundle.getBundle(
                "language",
                currentLocale,
                loader,
                new ExternalXMLControl()
        );
    }

    private static ResourceBundle bundle;

    private static Locale currentLocale = new Locale.Builder().setLanguage("kn").setRegion("IN").build();
    
    private static final Map<AbstractButton, String> buttonMap = new HashMap<>();
    private static final List<LanguageListener> listeners = new ArrayList<>();
    
    private static KavanaTextPane editor;
    private static final Map<JLabel, String> labelMap = new HashMap<>();

    private static ShapePanel shapePanel;


    /**
     * Scans left to right: a backslash, the letter u and four hex digits become one char, so the
     * six characters backslash, u, 0, 0, 4, 1 give 'A'. The i + 5 < length check needs all six
     * characters present, so a cut-off escape at the end is copied unchanged. Non-hex digits reach
     * the catch, which copies only the backslash and goes on. Null returns null.
     */
    private static String decodeUnicodeEscapes(String text) {
        if (text == null) return null;
        
        StringBuilder result = new StringBuilder();
        int i = 0;
        
        while (i < text.length()) {
            if (i + 5 < text.length() && 
                text.charAt(i) == '\\' && 
                text.charAt(i + 1) == 'u') {
                
                String hex = text.substring(i + 2, i + 6);
                try {
                    int codePoint = Integer.parseInt(hex, 16);
                    result.append((char) codePoint);
                    i += 6;
                } catch (NumberFormatException e) {
                    result.append(text.charAt(i));
                    i++;
                }
            } else {
                result.append(text.charAt(i));
                i++;
            }
        }
        
        return result.toString();
    }
    
    public static void registerEditor(KavanaTextPane editorPane) {
        editor = editorPane;
        applyLabelsToEditor();
    }

    private static void applyLabelsToEditor() {
        // The editor may not be registered yet when the locale changes; its labels are then
        // applied later by registerEditor.
        if (editor == null) return;
        // Map KavanaTextPane.Labels fields -> keys in your language bundle.
        // labelPrefix: use "label.popup." to read label.popup.solution etc. 
        editor.setLabels(KavanaTextPane.Labels.fromResourceBundle(bundle, "label.popup."));
        editor.setCommentBalloonFont(FontSettings.defaultFont);

    }
    
    /**
     * getString throws MissingResourceException for a key absent from the new bundle, which stops
     * the refresh partway through.
     */
    public static void setLocale(Locale locale) {
        currentLocale = locale;
        loadBundle();

        // Update all registered buttons
        buttonMap.forEach((button, key) ->
                button.setText(decodeUnicodeEscapes(bundle.getString(key)))
        );

        // update all registered labels
        labelMap.forEach((label, key) -> {
            label.setText(decodeUnicodeEscapes(bundle.getString(key)));
            label.setFont(FontSettings.defaultFont);
        });

        // Update tabs and arrays, then notify listeners (e.g. JTable models, combo boxes)
        tabEntries.forEach(LanguageManager::applyTabTitle);
        arrayEntries.forEach(LanguageManager::applyArray);
        // Listeners run after buttons, labels, tabs and arrays are refreshed, so a listener that
        // reads a registered array sees the new strings.
        listeners.forEach(LanguageListener::languageChanged);
		applyLabelsToEditor();
		applyLabelsToShapePanel();
    }

	private static void applyLabelsToShapePanel() {
		if (shapePanel != null) {
			shapePanel.setLanguage(currentLocale);
		}

	}

	public static void setShapePanel(ShapePanel panel) {
    	shapePanel = panel;
    	applyLabelsToShapePanel();
	}

    /**
     * The map is keyed by button, so registering the same button again replaces its key instead of
     * adding a second entry.
     */
    public static void register(AbstractButton button, String key) {
        buttonMap.put(button, key);

        // apply immediately
        button.setText(decodeUnicodeEscapes(bundle.getString(key)));
    }
	
	private static final List<TabEntry> tabEntries = new ArrayList<>();
	private static final List<ArrayEntry> arrayEntries = new ArrayList<>();

	/**
	 * Static initialisers run in textual order, so this block must stay below the currentLocale
	 * declaration; above it, loadBundle would see a null locale.
	 */
	static
	{
		loadBundle();
	}
    /** Add a JTabbedPane whose tabs you want to localise. */
    public static void register(JTabbedPane pane,
                                Component tabComponent,
                                String key) {

        TabEntry entry = new TabEntry(pane, tabComponent, key);
        // Unlike buttons and labels, tab entries go into a list, so registering the same pane and
        // component twice keeps and refreshes two entries.
        tabEntries.add(entry);

        applyTabTitle(entry); // apply immediately
    }

    /** Remove when pane is no longer visible (optional safety) */
    public static void unregister(JTabbedPane pane) {
        // Removes every entry for this pane by identity, whatever its component or key.
        tabEntries.removeIf(e -> e.pane() == pane);
    }

    private static void applyTabTitle(TabEntry e) {
        int index = e.pane().indexOfComponent(e.component());
        // An index of -1 means the component is no longer in the pane; the entry stays registered
        // but is skipped.
        if (index >= 0) {
            e.pane().setTitleAt(index, decodeUnicodeEscapes(bundle.getString(e.key())));
        }
    }
    
    /**
     * Returns the raw bundle value with no escape decoding.
     */
    public static String get(String key) {
        return bundle.getString(key);
    }

    public static void addListener(LanguageListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(LanguageListener listener) {
        listeners.remove(listener);
    }

	public static void setLanguage(String selected_language) {
		Locale newLocale;
		
		// Matches the language's own name; any string not listed falls back to kn-IN, the same as
		// the initial locale.
		switch(selected_language) {
        case "ಕನ್ನಡ": newLocale = new Locale.Builder().setLanguage("kn").setRegion("IN").build(); break;
        case "English": newLocale = new Locale.Builder().setLanguage("en").setRegion("GB").build(); break;
        case "हिंदी": newLocale = new Locale.Builder().setLanguage("hi").setRegion("IN").build(); break;
        case "मराठी": newLocale = new Locale.Builder().setLanguage("mr").setRegion("IN").build(); break;
        case "తెలుగు": newLocale = new Locale.Builder().setLanguage("te").setRegion("IN").build(); break;
        case "മലയാളം": newLocale = new Locale.Builder().setLanguage("ml").setRegion("IN").build(); break;
        case "ગુજરાતી": newLocale = new Locale.Builder().setLanguage("gu").setRegion("IN").build(); break;
        case "বাংলা": newLocale = new Locale.Builder().setLanguage("bn").setRegion("IN").build(); break;
        case "संस्कृत": newLocale = new Locale.Builder().setLanguage("sa").setRegion("IN").build(); break;
        default: newLocale = new Locale.Builder().setLanguage("kn").setRegion("IN").build();
    }
    setLocale(newLocale);
	
	}

	/**
	 * Registers a String array for localisation.
	 *
	 * Keys are built as:
	 *   keyPrefix + index
	 *
	 * Example:
	 *   register(Antaras, "antaras.")
	 *   → antaras.0, antaras.1, ...
	 */
	public static void register(String[] array, String keyPrefix) {

	    ArrayEntry entry = new ArrayEntry(array, keyPrefix);
	    arrayEntries.add(entry);

	    applyArray(entry); // apply immediately
	}

	private static void applyArray(ArrayEntry e) {
	    // Overwrites the caller's array in place, so code holding that array sees the new strings
	    // without reading them again; with prefix "antaras." and length 3 it reads antaras.0 to
	    // antaras.2.
	    for (int i = 0; i < e.array().length; i++) {
	        e.array()[i] = decodeUnicodeEscapes(
	            bundle.getString(e.prefix() + i)
	        );
	    }
	}

    // register/unregister for JLabel titles
    public static void register(JLabel label, String key) {
        labelMap.put(label, key);
        // apply immediately
        label.setText(decodeUnicodeEscapes(bundle.getString(key)));
        label.setFont(FontSettings.defaultFont);
    }

    public static void unregister(JLabel label) {
        // After removal the label keeps its last text and no longer follows locale changes.
        labelMap.remove(label);
    }

}
