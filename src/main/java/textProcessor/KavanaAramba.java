package textProcessor;

import javax.swing.text.BadLocationException;

/**
 * The analyses the ವ್ಯಾಕರಣ, ಛಂದಸ್ಸು, ಅಲಂಕಾರ and ಸಂಗೀತ tools run on the shared text pane: on the
 * selection or, with none, on the whole document. Each reports on the status bar.
 */
public class KavanaAramba {

	// ===== ವ್ಯಾಕರಣ =====

	public void Sandisu() {
	}

	public void vibhajisu() throws BadLocationException {
	}

	public void tatsamaTadbhava() throws BadLocationException {
	}

	public void tadbhavaTatsama() throws BadLocationException {
	}

	// ===== ಛಂದಸ್ಸು ಮತ್ತು ಅಲಂಕಾರ =====

	public void GroupAkshara() throws BadLocationException {
	}

	public void AddChandassu() throws BadLocationException {
	}

	public void AddChandassuVaidika() throws BadLocationException {
	}

	public void AddPrasa() throws BadLocationException {
	}

	public void AddAlankara() throws BadLocationException {
	}

	public void cleanVishleshane() throws BadLocationException {
	}

	// ===== ಸಂಗೀತ =====

	public void Parivartane(String arohana, String avarohana) {
	}
}
