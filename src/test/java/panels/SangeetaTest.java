/*
 * Checks the ಸಂಗೀತ tools: raaga lists from SangithaEntries, playing swaras through MIDI, rewriting
 * selected swaras into another raaga, inserting and removing the raaga summary, and the taala
 * counts. MIDI output goes to Recorder, a synthesizer provider picked through the
 * javax.sound.midi.Synthesizer property that setUp sets. Recorder puts every NOTE_ON key it
 * receives into played, which each playing check clears first. The panels read and change the
 * shared KavanaTextPane, so each test sets its own text and selection.
 */
package panels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gui.KavanaTextPane;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.spi.MidiDeviceProvider;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JTextPane;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The ಸಂಗೀತ tools: raaga data, playing, conversion, the raaga summary and the taala panel. */
class SangeetaTest {

	@TempDir
	static Path config;

	/** The notes the recording synthesizer was told to start. */
	static final List<Integer> played = Collections.synchronizedList(new ArrayList<Integer>());

	/**
	 * A synthesizer that keeps the NOTE_ON notes it receives, offered to MidiSystem through
	 * META-INF/services and chosen with the javax.sound.midi.Synthesizer property.
	 */
	public static class Recorder extends MidiDeviceProvider {
		/**
		 * Info's constructor is protected, hence the empty anonymous subclass; its name is the
		 * Recorder after # in the property value.
		 */
		static final MidiDevice.Info INFO = new MidiDevice.Info("Recorder", "Kavana", "test", "1") {
		};

		@Override
		public MidiDevice.Info[] getDeviceInfo() {
			return new MidiDevice.Info[] { INFO };
		}

		@Override
		public MidiDevice getDevice(MidiDevice.Info info) {
			// The proxy is both the Synthesizer and its own Receiver, so getReceiver returns it
			// and every send comes back to this handler.
			return (MidiDevice) Proxy.newProxyInstance(Recorder.class.getClassLoader(),
					new Class<?>[] { Synthesizer.class, Receiver.class }, (proxy, method, args) -> {
						switch (method.getName()) {
						case "getDeviceInfo":
							return INFO;
						case "getReceiver":
							return proxy;
						case "getMaxReceivers":
							// In javax.sound.midi, -1 means no limit on the number of receivers.
							return -1;
						case "equals":
							return proxy == args[0];
						case "toString":
							return "Recorder";
						case "send":
							ShortMessage message = (ShortMessage) args[0];
							if (message.getCommand() == ShortMessage.NOTE_ON) {
								// Only the key number is kept; channel, velocity and other message
								// types are dropped.
								played.add(message.getData1());
							}
							return null;
						default:
							Class<?> type = method.getReturnType();
							// Every other method returns the default of its primitive return type,
							// 0 or false, read from a fresh one-element array, and null for
							// objects and void.
							return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
						}
					});
		}
	}

	@BeforeAll
	static void setUp() {
		System.setProperty("kavana.config.dir", config.toString());
		// The value is the provider's class name and the device name joined by #, the form
		// MidiSystem reads for this property.
		System.setProperty("javax.sound.midi.Synthesizer", Recorder.class.getName() + "#Recorder");
	}

	@AfterAll
	static void tearDown() {
		// Cleared so later test classes get the default synthesizer again.
		System.clearProperty("javax.sound.midi.Synthesizer");
	}

	@SuppressWarnings("unchecked")
	private static List<JComboBox<String>> combos(JPanel panel) {
		// Looks only at the panel's direct children, in their order, which the indexes used in
		// choose and the tests rely on.
		List<JComboBox<String>> combos = new ArrayList<JComboBox<String>>();
		for (java.awt.Component c : panel.getComponents()) {
			if (c instanceof JComboBox) {
				combos.add((JComboBox<String>) c);
			}
		}
		return combos;
	}

	private static List<JTextField> fields(JPanel panel) {
		List<JTextField> fields = new ArrayList<JTextField>();
		for (java.awt.Component c : panel.getComponents()) {
			if (c instanceof JTextField) {
				fields.add((JTextField) c);
			}
		}
		return fields;
	}

	/** Picks the chakra, mela and janya in the panel's combo boxes, as the user does. */
	private static void choose(JPanel panel, String chakra, String raaga, String janya) {
		combos(panel).get(0).setSelectedItem(chakra);
		combos(panel).get(1).setSelectedItem(raaga);
		combos(panel).get(2).setSelectedItem(janya);
	}

	@Test
	void raagaDataFillsTheListsAndTheJanyaShowsItsArohanaAvarohana() throws Exception {
		SangithaEntries entries = new SangithaEntries();
		// Level 1 lists the chakras, level 2 the melas of a chakra, and level 3 the janyas of a
		// chakra and mela, as the calls below use them.
		List<String> chakras = entries.getComboboxList(1, "", "");
		assertEquals(12, chakras.size());
		Set<String> melaScales = new HashSet<String>();
		for (String chakra : chakras) {
			List<String> melas = entries.getComboboxList(2, chakra, "");
			assertEquals(6, melas.size(), chakra);
			for (String mela : melas) {
				// Each mela is also listed among its own janyas.
				assertTrue(entries.getComboboxList(3, chakra, mela).contains(mela), mela);
				// The XPath picks the janya named like its mela; its first entry is taken as that
				// mela's scale.
				melaScales.add(entries.getArohaAvarohana("//Chakra[@Name='" + chakra + "']//Raaga[@Name='" + mela
						+ "']//Janya[@Name='" + mela + "']").get(0));
			}
		}
		// 12 chakras of 6 melas make 72 melas, and their 72 scales must all differ.
		assertEquals(72, melaScales.size());

		PanelRaaga panel = new PanelRaaga();
		assertEquals(12, combos(panel).get(0).getItemCount());
		choose(panel, "ಬಾಣ", "ಧೀರಶಂಕರಾಭರಣ", "ಧೀರಶಂಕರಾಭರಣ");
		assertEquals("ಸ ರಿ೨ ಗ೩ ಮ೧ ಪ ದ೨ ನಿ೩ ಸ\uE000", fields(panel).get(0).getText());
		choose(panel, "ಬಾಣ", "ಧೀರಶಂಕರಾಭರಣ", "ಹಂಸಧ್ವನಿ");
		assertEquals("ಸ ರಿ೨ ಗ೩ ಪ ನಿ೩ ಸ\uE000", fields(panel).get(0).getText());
		assertEquals("ಸ\uE000 ನಿ೩ ಪ ಗ೩ ರಿ೨ ಸ", fields(panel).get(1).getText());
	}

	@Test
	void midiPlayerPlaysTheSwaraLineAndRefusesAnUnreadableSwara() throws Exception {
		PanelRaaga panel = new PanelRaaga();
		played.clear();
		// Mandra ನಿ೩, variants given or ಮಾಯಾಮಾಳವಗೌಳ's, a long ಗಾ held by ".", a bar, taara ಸ.
		assertTrue(panel.SaraleNuditha("ನಿ೩\uE002 ಸ ರಿ೨ ಗಾ . | ಮ೨ ಪ ದ ನಿ ಸ\uE000".split(" "), 1, 60, 1));
		assertEquals(List.of(59, 60, 62, 64, 66, 67, 68, 71, 72), played);

		played.clear();
		// An unreadable swara makes it return false before any note sounds, even the readable ಸ
		// ahead of it.
		assertFalse(panel.SaraleNuditha(new String[] { "ಸ", "ಕ" }, 1, 60, 1));
		// ಮ೩ also counts as unreadable, and played stays empty.
		assertFalse(panel.SaraleNuditha(new String[] { "ಮ೩" }, 1, 60, 1));
		assertEquals(List.of(), played);

		// ನುಡಿ plays the arohana, a pause, then the avarohana, away from the event thread.
		choose(panel, "ಬಾಣ", "ಧೀರಶಂಕರಾಭರಣ", "ಹಂಸಧ್ವನಿ");
		JButton nudi = null;
		for (java.awt.Component c : panel.getComponents()) {
			if (c instanceof JSlider && ((JSlider) c).getMaximum() == 300) {
				((JSlider) c).setValue(300);
			} else if (c instanceof JButton && ((JButton) c).getText().equals("ನುಡಿ")) {
				nudi = (JButton) c;
			}
		}
		nudi.doClick();
		// The button stays disabled while the notes play and is enabled again once they end; the
		// loop below waits for that, for at most ten seconds.
		assertFalse(nudi.isEnabled());
		JButton playing = nudi;
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
			while (!playing.isEnabled()) {
				Thread.sleep(20);
			}
		});
		// ಹಂಸಧ್ವನಿ's arohana 60 62 64 67 71 72, then the same keys in reverse for the avarohana;
		// the pause plays no note.
		assertEquals(List.of(60, 62, 64, 67, 71, 72, 72, 71, 67, 64, 62, 60), played);
	}

	@Test
	void nudiPlaysTheSwarasSelectedInTheDocument() throws Exception {
		KavanaTextPane pane = KavanaTextPane.getInstance();
		pane.setPlainText("ಪಲ್ಲವಿ ಸ ಪ\nಸ\uE000 ಕೊನೆ");
		pane.setSelection(7, 14);
		PanelSwara panel = new PanelSwara();
		for (java.awt.Component c : panel.getComponents()) {
			if (c instanceof JSlider && ((JSlider) c).getMaximum() == 300) {
				((JSlider) c).setValue(300);
			}
		}
		played.clear();
		panel.btnNudi.doClick();
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
			while (!panel.btnNudi.isEnabled()) {
				Thread.sleep(20);
			}
		});
		assertEquals(List.of(60, 67, 72), played);
	}

	@Test
	void parivartaneRewritesTheSelectedSwarasIntoTheChosenRaaga() {
		KavanaTextPane pane = KavanaTextPane.getInstance();
		pane.setPlainText("ಮೊದಲು ಮ\nಪಲ್ಲವಿ ಪ ದ ನಿ | ಸ\uE000 ನಿ ದ ಪ ಮ");
		// Offset 8 is the start of the second line, so the ಮ on the first line stays bare.
		pane.setSelection(8, pane.getPlainText().length());

		PanelParivartane panel = new PanelParivartane();
		// ಭೈರವಿ rises through ದ೨ and falls through ದ೧.
		choose(panel, "ವೇದ", "ನಠಭೈರವಿ", "ಭೈರವಿ");
		panel.btnParivartane.doClick();

		// ಪಲ್ಲವಿ and the bar are left as they were; ದ becomes ದ೨ going up and ದ೧ coming down, ನಿ
		// becomes ನಿ೨ and ಮ becomes ಮ೧.
		assertEquals("ಮೊದಲು ಮ\nಪಲ್ಲವಿ ಪ ದ೨ ನಿ೨ | ಸ\uE000 ನಿ೨ ದ೧ ಪ ಮ೧", pane.getPlainText());
	}

	@Test
	void raagaSummaryIsInsertedOnceAndFoundAgainByTheMarkers() throws Exception {
		KavanaTextPane pane = KavanaTextPane.getInstance();
		pane.setPlainText("ಮೊದಲು\n");
		// The summary goes in at the caret, here the end of the text.
		pane.setCaretOffset(pane.getPlainText().length());
		PanelRaaga panel = new PanelRaaga();
		choose(panel, "ಬಾಣ", "ಹರಿಕಾಂಭೋಜಿ", "ಮೋಹನ");
		panel.btnSaramsha.doClick();

		String text = pane.getPlainText();
		String start = "===============ರಾಗ========================";
		// The start marker appears only once, so the block went in once.
		assertEquals(text.indexOf(start), text.lastIndexOf(start));
		assertTrue(text.contains("ಜನ್ಯ\t\t :ಮೋಹನ\nಆರೋಹಣ\t :ಸ ರಿ೨ ಗ೩ ಪ ದ೨ ಸ\uE000\n"), text);

		JTextPane copy = new JTextPane();
		copy.setText(text);
		copy.setCaretPosition(0);
		// cleanRaaga finds the block by its markers and removes it, leaving only the text before
		// it.
		panel.cleanRaaga(copy);
		assertEquals("ಮೊದಲು\n", copy.getText());

		// With the caret after the block and text still after the caret, the search wraps round.
		copy.setText(text + "ಕೊನೆ ".repeat(20));
		// Caret at the end of the inserted block, with more text after it.
		copy.setCaretPosition(text.length());
		panel.cleanRaaga(copy);
		assertEquals("ಮೊದಲು\n" + "ಕೊನೆ ".repeat(20), copy.getText());
		copy.setText(text + "ಕೊನೆ ".repeat(20));
		copy.setCaretPosition(text.length());
		new PanelParivartane().cleanRaaga(copy);
		assertEquals("ಮೊದಲು\n" + "ಕೊನೆ ".repeat(20), copy.getText());

		// A block at the very start of the document goes too.
		copy.setText(text.substring("ಮೊದಲು\n".length()));
		panel.cleanRaaga(copy);
		assertEquals("", copy.getText());
		copy.setText(text.substring("ಮೊದಲು\n".length()));
		new PanelParivartane().cleanRaaga(copy);
		assertEquals("", copy.getText());
	}

	@Test
	void taalaPanelCountsAksharakaalas() {
		PanelTaala panel = new PanelTaala();
		// It opens on ತ್ರಿಪುಟ in ಚತುರಶ್ರ ಜಾತಿ (aadi taala): 4 + 2 + 2.
		assertEquals("೮", panel.textFieldAkshara.getText());

		// ಝಂಪೆ in ಮಿಶ್ರ ಜಾತಿ is 7 + 1 + 2 = 10 aksharakaalas, the three parts of the pettu line;
		// at kaala index 2 each aksharakaala holds 4 swaras, so 10 × 4 = 40.
		panel.cmbTaala.setSelectedItem("ಝಂಪೆತಾಳ");
		panel.cmbJaati.setSelectedItem("ಮಿಶ್ರಜಾತಿ(೭)");
		panel.cmbKaala.setSelectedIndex(2);
		assertEquals("೧೦", panel.textFieldAkshara.getText());
		assertEquals("೪೦", panel.textFieldSwara.getText());
		assertEquals("ತ ೨ ೩ ೪ ೫ ೬ ೭ | ತ | ತ ವೀ", panel.textFieldPettu.getText());
	}
}
