package norriro;

/** Told by LanguageManager after the interface language changes. */
public interface LanguageListener {
	void languageChanged();
}
