package player;

import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Synthesizer;

/**
 * Plays a line of swaras on the default synthesizer, one note after another, from the shruti
 * (the MIDI note of madhya ಸ). A swara is ಸ ರಿ ಗ ಮ ಪ ದ ನಿ, or its long form ಸಾ ರೀ ಗಾ ಮಾ ಪಾ ದಾ ನೀ
 * that lasts two kaalas; then the variant as a digit (ರಿ೧ ರಿ೨ ರಿ೩, ಗ೧ ಗ೨ ಗ೩, ಮ೧ ಮ೨, ದ೧ ದ೨ ದ೩,
 * ನಿ೧ ನಿ೨ ನಿ೩) and the octave marks of ToolBarSWARA: U+E000 taara, U+E001 atitaara, U+E002
 * mandra, U+E003 anumandra. Other private-use marks and the jaaru slashes are gamakas and are not
 * played. "." holds the note before it one kaala more; "|" and "||" are taala bars.
 */
public class MidiPlayer implements Runnable {

	private static final String[] SWARA_AKSHARA = { "ಸ", "ರಿ", "ಗ", "ಮ", "ಪ", "ದ", "ನಿ" };
	private static final String[] SWARA_DEERGHA = { "ಸಾ", "ರೀ", "ಗಾ", "ಮಾ", "ಪಾ", "ದಾ", "ನೀ" };
	/** Semitones above ಸ of each swara's variants 1, 2 and 3; ಸ and ಪ have one. */
	private static final int[][] SWARA_STHANA = { { 0 }, { 1, 2, 3 }, { 2, 3, 4 }, { 5, 6 }, { 7 }, { 8, 9, 10 },
			{ 9, 10, 11 } };
	/**
	 * A swara written without a digit: ಮಾಯಾಮಾಳವಗೌಳ's (ರಿ೧ ಗ೩ ಮ೧ ದ೧ ನಿ೩), the raaga of the sarale
	 * exercises.
	 */
	private static final int[] DEFAULT_VARIANT = { 1, 1, 3, 1, 1, 1, 3 };

	private final String[] notes;
	private final int msPerBeat;
	private final int saMidiNote;
	private final int swaraKaala;
	private final String instrId;
	private boolean status = false;

	/**
	 * @param notes      the swaras, one per entry; empty entries are skipped
	 * @param msPerBeat  milliseconds of one kaala
	 * @param saMidiNote the MIDI note of madhya ಸ
	 * @param swaraKaala kaalas per swara
	 * @param instrId    names the player in error output
	 */
	public MidiPlayer(String[] notes, int msPerBeat, int saMidiNote, int swaraKaala, String instrId) {
		this.notes = notes;
		this.msPerBeat = msPerBeat;
		this.saMidiNote = saMidiNote;
		this.swaraKaala = swaraKaala;
		this.instrId = instrId;
	}

	/** True once every swara was read and played; false on an unreadable swara or no synthesizer. */
	public boolean getStatus() {
		return status;
	}

	@Override
	public void run() {
		// Each entry is {MIDI note, kaalas}; -1 is silence. The whole line is read before a note
		// sounds, so a bad swara plays nothing.
		List<int[]> swaras = new ArrayList<int[]>();
		for (String note : notes) {
			if (note.isEmpty() || note.equals("|") || note.equals("||")) {
				continue;
			}
			if (note.equals(".")) {
				if (swaras.isEmpty()) {
					swaras.add(new int[] { -1, 0 });
				}
				swaras.get(swaras.size() - 1)[1]++;
				continue;
			}
			int[] swara = readSwara(note);
			if (swara == null) {
				System.err.println(instrId + ": ಓದಲಾಗದ ಸ್ವರ \"" + note + "\"");
				return;
			}
			swaras.add(swara);
		}

		Synthesizer synth = null;
		try {
			synth = MidiSystem.getSynthesizer();
			synth.open();
			Receiver receiver = synth.getReceiver();
			for (int[] swara : swaras) {
				if (swara[0] >= 0) {
					receiver.send(new ShortMessage(ShortMessage.NOTE_ON, 0, swara[0], 90), -1);
				}
				Thread.sleep((long) msPerBeat * swaraKaala * swara[1]);
				if (swara[0] >= 0) {
					receiver.send(new ShortMessage(ShortMessage.NOTE_OFF, 0, swara[0], 0), -1);
				}
			}
			status = true;
		} catch (MidiUnavailableException | InvalidMidiDataException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			if (synth != null) {
				synth.close();
			}
		}
	}

	/** {MIDI note, kaalas} of one written swara, or null when it cannot be read. */
	private int[] readSwara(String note) {
		int index = -1;
		int kaala = 1;
		String rest = null;
		for (int i = 0; i < SWARA_AKSHARA.length && index < 0; i++) {
			if (note.startsWith(SWARA_DEERGHA[i])) {
				index = i;
				kaala = 2;
				rest = note.substring(SWARA_DEERGHA[i].length());
			} else if (note.startsWith(SWARA_AKSHARA[i])) {
				index = i;
				rest = note.substring(SWARA_AKSHARA[i].length());
			}
		}
		if (index < 0) {
			return null;
		}
		int variant = DEFAULT_VARIANT[index];
		int octave = 0;
		for (char c : rest.toCharArray()) {
			if (Character.isDigit(c)) {
				variant = Character.getNumericValue(c);
				if (variant < 1 || variant > SWARA_STHANA[index].length) {
					return null;
				}
			} else if (c >= '\uE000' && c <= '\uE003') {
				octave += new int[] { 1, 2, -1, -2 }[c - '\uE000'];
			} else if (!(c >= '\uE004' && c <= '\uF8FF') && c != '\\' && c != '/') {
				return null;
			}
		}
		return new int[] { saMidiNote + SWARA_STHANA[index][variant - 1] + 12 * octave, kaala };
	}
}
