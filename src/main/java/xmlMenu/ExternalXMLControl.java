/*
 * Plugs into ResourceBundle.getBundle as a Control so that each candidate bundle is looked for
 * only as an XML properties resource, parsed with Properties.loadFromXML and wrapped in an
 * anonymous ResourceBundle backed by those properties. Because getFallbackLocale returns null, the
 * lookup never retries with the default locale.
 */
package xmlMenu;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

/** Reads the language bundles from properties-XML files: language.xml, language_ll_CC.xml. */
public class ExternalXMLControl extends ResourceBundle.Control {

	private static final String FORMAT = "xml";

	@Override
	public List<String> getFormats(String baseName) {
		// Only this one format is offered, so getBundle calls newBundle with "xml" alone.
		return List.of(FORMAT);
	}

	/** No fallback to the JVM's locale: kn_IN is the root bundle and must not turn into English. */
	@Override
	public Locale getFallbackLocale(String baseName, Locale locale) {
		return null;
	}

	@Override
	public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload)
			throws IOException {
		if (!FORMAT.equals(format)) {
			return null;
		}
		// toBundleName gives for example language_en_GB from language and en_GB, and
		// toResourceName turns dots into slashes and adds .xml.
		String resource = toResourceName(toBundleName(baseName, locale), FORMAT);
		try (InputStream in = loader.getResourceAsStream(resource)) {
			if (in == null) {
				// A null return tells getBundle this candidate does not exist, so it goes on to
				// the next, shorter one.
				return null;
			}
			Properties properties = new Properties();
			properties.loadFromXML(in);
			return new ResourceBundle() {
				@Override
				protected Object handleGetObject(String key) {
					return properties.getProperty(key);
				}

				@Override
				public Enumeration<String> getKeys() {
					return Collections.enumeration(properties.stringPropertyNames());
				}
			};
		}
	}
}
