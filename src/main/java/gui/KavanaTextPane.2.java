package gui;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.print.Printable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.swing.JPanel;
import javax.swing.Scrollable;

public class KavanaTextPane extends JPanel implements KeyListener, InputMethodListener, MouseListener,
		MouseMotionListener, MouseWheelListener, Printable, Scrollable {

	// ===== Model =====

	public static final class TableRow {
		List<TableCell> cells = new ArrayList<>();


		TableRow() {
		}

		/**
		 * Creates columnCount empty cells. With zero or fewer, the row has no cells.
		 */
		TableRow(int columnCount) {
			for (int c = 0; c < columnCount; c++) {
				cells.add(new TableCell());
			}
		}

		/**
		 * Deep copy: each cell is copied, not shared.
		 */
		TableRow copy() {
			TableRow r = new TableRow();
			for (TableCell c : cells) {
				r.cells.add(c.copy());
			}
			return r;
		}

		/** Copy used when pasting: each cell is copied with copyForPaste. */
		TableRow copyForPaste() {
			TableRow r = new TableRow();
			for (TableCell c : cells) {
				r.cells.add(c.copyForPaste());
			}
			return r;
		}
	}
	
	static final class StyledChar {
		char ch;
		TextStyle style;
		/** Non-null when this char is part of a cross-reference run.
		 *  Holds the target id. */
		Long crossRefTargetId = null;
		/** Non-null when this char is part of a comment anchor run.
		 *  Holds the comment id. */
		Long commentId = null;


		StyledChar(char ch, TextStyle style) {
			this.ch = ch;
			this.style = style;
		}
	}
	
	/**
	 * Both refresh passes return at once while this is false. Every insertion of a tagged run sets
	 * it.
	 */
	private boolean hasCrossReferences = false;

	// Broken cross-reference tracking: target ids referenced by xref runs
	// whose targets no longer resolve.
	private final java.util.Set<Long> brokenXrefTargets = new java.util.HashSet<>();
	private final java.util.List<Runnable> brokenReferenceListeners = new java.util.ArrayList<>();

	RichDocument document = new RichDocument();
	
	
	int caretLine = 0;
	int caretChar = 0;


	TextStyle currentTypingStyle = TextStyle.defaultStyle();

	/** When != -1, the image at this paragraph index is selected */
	private int selectedImageLine = -1;
	
	// ===== Header/Footer editing state =====
	private boolean editingHeader = false;
	private boolean editingFooter = false;
	private int hfSelAnchor = -1;
	
	// ===== Footnote editing state =====
	/** When non-negative, the user is in footnote-editing mode for the
	 *  footnote with this id. */
	private long editingFootnoteId = -1;
	private int footnoteCaretPos = 0;
	private int footnoteSelAnchor = -1;
	/** Page containing the footnote being edited. */
	private int footnoteEditPageIndex = 0;

	// ===== Table edit mode state =====
	private int tableEditLine = -1; // -1 means not in table edit mode
	private int cellParaIndex = 0;
	private int cellChar = 0;
	
	// ===== Insertion tracking =====
	int lastTypingLine = -1;

	public boolean insertCrossReferenceAtCaret(long targetParagraphId) {
		String text = computeCrossRefDisplayText(targetParagraphId);
		if (text == null || text.isEmpty()) {
			return false;
		}
		if (!hasSelection() && (document.getParagraph(caretLine).isImage()
				|| document.getParagraph(caretLine).isTable()
				|| document.getParagraph(caretLine).isStructuralMarker())) {
			return false;
		}
		int oldFromLine;
		int oldToLine;
		if (hasSelection()) {
			int[] n = normalizedSelection();
			oldFromLine = n[0];
			oldToLine = n[2];
		} else {
			oldFromLine = oldToLine = caretLine;
		}
		// The snapshot is taken before the selection is deleted, so undo restores the selected
		// lines too.
		pushUndoSnapshot(oldFromLine, oldToLine);
		lastTypingLine = -1;
		if (hasSelection()) {
			deleteSelection();
		}
		// Computed after any selection delete, because the caret may have moved.
		int insertOffset = toAbsoluteOffset(new int[]{caretLine, caretChar});
		Paragraph current = document.getParagraph(caretLine);
		int insertAt = caretChar;
		current.insert(insertAt, text, currentTypingStyle);
		// Tag the inserted run with its target so it can be refreshed later
		for (int i = 0; i < text.length(); i++) {
			// Runs are found as consecutive chars with equal target ids, so two adjacent
			// references to the same target merge into one run.
			current.chars.get(insertAt + i).crossRefTargetId = targetParagraphId;
		}
		caretChar = insertAt + text.length();
		hasCrossReferences = true;
		notifyInsert(insertOffset, text.length());
		clearSelection();
		relayoutRange(oldFromLine, oldToLine, caretLine, caretLine);
		ensureCaretVisible();
		fireCaretUpdate();
		return true;
	}

	public boolean copyCrossReferenceLinkToClipboard(long targetParagraphId) {
		String text = computeCrossRefDisplayText(targetParagraphId);
		if (text == null || text.isEmpty()) {
			return false;
		}
		// A detached paragraph that is not in the document. Its chars are tagged so that pasting
		// the clipboard content keeps the link.
		Paragraph piece = new Paragraph();
		piece.insert(0, text, TextStyle.defaultStyle());
		for (int i = 0; i < text.length(); i++) {
			piece.chars.get(i).crossRefTargetId = targetParagraphId;
		}
		hasCrossReferences = true;
		List<Paragraph> selectedParagraphs = Collections.singletonList(piece);
		Transferable transferable;
		try {
			byte[] rtfBytes = paragraphsToRtfBytes(selectedParagraphs);
			transferable = new RichTextTransferable(text, rtfBytes, selectedParagraphs);
		} catch (IOException e) {
			// Fall back to plain text when RTF export fails
			transferable = new StringSelection(text);
		}
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(transferable, null);
		return true;
	}

	public long insertFootnoteAtCaret() {
		if (!hasSelection() && (document.getParagraph(caretLine).isImage() || document.getParagraph(caretLine).isTable()
				|| document.getParagraph(caretLine).isStructuralMarker())) {
			return -1L;
		}
		int oldFromLine;
		int oldToLine;
		if (hasSelection()) {
			int[] n = normalizedSelection();
			oldFromLine = n[0];
			oldToLine = n[2];
		} else {
			oldFromLine = oldToLine = caretLine;
		}
		pushUndoSnapshot(oldFromLine, oldToLine);
		lastTypingLine = -1;
		if (hasSelection()) {
			deleteSelection();
		}
		long footnoteId = Paragraph.allocateId();
		// An empty body is registered before the marker is refreshed, so the new id already has a
		// footnote entry.
		document.footnoteBodies.put(footnoteId, new ArrayList<>());
		int insertOffset = toAbsoluteOffset(new int[]{caretLine, caretChar});
		Paragraph current = document.getParagraph(caretLine);
		int insertAt = caretChar;
		TextStyle markerStyle = currentTypingStyle.withBaselineShift(TextStyle.BaselineShift.SUPERSCRIPT);
		// Temporary number; the refresh below replaces it with the real one
		String placeholder = "1";
		current.insert(insertAt, placeholder, markerStyle);
		for (int i = 0; i < placeholder.length(); i++) {
			current.chars.get(insertAt + i).crossRefTargetId = footnoteId;
		}
		caretChar = insertAt + placeholder.length();
		hasCrossReferences = true;
		notifyInsert(insertOffset, placeholder.length());
		clearSelection();
		relayoutRange(oldFromLine, oldToLine, caretLine, caretLine);
		refreshCrossReferencesAndRelayoutIfNeeded();
		// The refresh may replace the placeholder with a longer number. Example: "1" becoming "12"
		// puts the caret at insertAt + 2. insertAt points at the marker's first char, which is why
		// the lookup finds the run.
		int[] bounds = crossReferenceRunBoundsAt(caretLine, insertAt);
		if (bounds != null) {
			caretChar = bounds[1];
		}
		ensureCaretVisible();
		fireCaretUpdate();
		return footnoteId;
	}

	public boolean setFootnoteText(long footnoteId, String text) {
		if (!document.footnoteBodies.containsKey(footnoteId)) {
			return false;
		}
		pushUndoSnapshot(caretLine, caretLine);
		List<StyledChar> body = new ArrayList<>();
		// Footnote text is 2 points below the default size, never below 6. Example: 12 gives 10,
		// and 7 gives 6.
		TextStyle bodyStyle = TextStyle.defaultStyle().withFontSize(Math.max(6, TextStyle.defaultFontSize - 2));
		if (text != null) {
			for (int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);
				// Footnote bodies are single-line: line breaks are dropped
				if (c != '\n' && c != '\r') {
					body.add(new StyledChar(c, bodyStyle));
				}
			}
		}
		document.footnoteBodies.put(footnoteId, body);
		setChanged(true);
		relayout();
		return true;
	}

	public String getFootnoteText(long footnoteId) {
		List<StyledChar> body = document.footnoteBodies.get(footnoteId);
		if (body == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(body.size());
		for (StyledChar sc : body) {
			sb.append(sc.ch);
		}
		return sb.toString();
	}

	public boolean enterFootnoteEditing(long footnoteId) {
		List<StyledChar> body = document.footnoteBodies.get(footnoteId);
		if (body == null) {
			return false;
		}
		int page = pageContainingFootnote(footnoteId);
		if (page < 0) {
			return false;
		}
		// Footnote editing is exclusive with image selection, header/footer editing and cell
		// editing, so all of them are cleared first.
		selectedImageLine = -1;
		clearSelection();
		editingHeader = false;
		editingFooter = false;
		hfSelAnchor = -1;
		if (isEditingCell()) {
			exitCellEditMode();
		}
		editingFootnoteId = footnoteId;
		footnoteEditPageIndex = page;
		// The caret starts at the end of the body. An anchor of -1 means no selection.
		footnoteCaretPos = body.size();
		footnoteSelAnchor = -1;
		repaint();
		fireCaretUpdate();
		return true;
	}

	public boolean isEditingFootnote() {
		// Any negative id means footnote editing is off. -1 is the value used to reset it.
		return editingFootnoteId >= 0L;
	}

	public void exitFootnoteEditing() {
		if (editingFootnoteId < 0L) {
			return;
		}
		editingFootnoteId = -1L;
		footnoteSelAnchor = -1;
		repaint();
		fireCaretUpdate();
	}

	public void insertFootnoteAtCaretAndEdit() {
		long id = insertFootnoteAtCaret();
		if (id >= 0L) {
			enterFootnoteEditing(id);
		}
	}

	public boolean insertChapterNoteAtCaret() {
		if (!hasSelection() && (document.getParagraph(caretLine).isImage() || document.getParagraph(caretLine).isTable()
				|| document.getParagraph(caretLine).isStructuralMarker())) {
			return false;
		}
		int oldFromLine;
		int oldToLine;
		if (hasSelection()) {
			int[] n = normalizedSelection();
			oldFromLine = n[0];
			oldToLine = n[2];
		} else {
			oldFromLine = oldToLine = caretLine;
		}
		// The note paragraph goes in at chapterEnd, so the snapshot must reach that far. It is
		// clamped because chapterEnd may equal the paragraph count when the note is appended.
		int chapterEnd = chapterEndIndexFor(caretLine);
		int snapshotToLine = Math.max(oldToLine, Math.min(chapterEnd, document.getParagraphCount() - 1));
		pushUndoSnapshot(oldFromLine, snapshotToLine);
		lastTypingLine = -1;
		if (hasSelection()) {
			deleteSelection();
		}
		int insertOffset = toAbsoluteOffset(new int[]{caretLine, caretChar});
		Paragraph current = document.getParagraph(caretLine);
		int insertAt = caretChar;
		TextStyle markerStyle = currentTypingStyle.withBaselineShift(TextStyle.BaselineShift.SUPERSCRIPT);
		// The note paragraph starts with its own number, tagged with its own id
		Paragraph note = new Paragraph();
		note.noteKind = Paragraph.NoteKind.CHAPTER_NOTE;
		String numPlaceholder = "1";
		note.insert(0, numPlaceholder, TextStyle.defaultStyle());
		for (int i = 0; i < numPlaceholder.length(); i++) {
			// The note's leading number carries the note's own id, so a refresh renumbers it
			// together with the marker in the text.
			note.chars.get(i).crossRefTargetId = note.id;
		}
		note.insert(note.length(), ". ", TextStyle.defaultStyle());
		int[] is = new int[2];
		is[0] = chapterEnd;
		int noteInsertOffset = toAbsoluteOffset(is);
		document.insertParagraph(chapterEnd, note);
		// One more than the note's text length is reported for the inserted paragraph.
		notifyInsert(noteInsertOffset, note.length() + 1);
		String placeholder = "1";
		current.insert(insertAt, placeholder, markerStyle);
		for (int i = 0; i < placeholder.length(); i++) {
			current.chars.get(insertAt + i).crossRefTargetId = note.id;
		}
		hasCrossReferences = true;
		notifyInsert(insertOffset, placeholder.length());
		clearSelection();
		relayoutRange(oldFromLine, snapshotToLine, oldFromLine, snapshotToLine + 1);
		refreshCrossReferencesAndRelayoutIfNeeded();
		// The caret moves to the end of the new note, after its "N. " prefix, ready for typing the
		// note text.
		caretLine = chapterEnd;
		caretChar = document.getParagraph(chapterEnd).length();
		ensureCaretVisible();
		fireCaretUpdate();
		return true;
	}

	public int getNearestTableIndexToCaret() {
		int count = document.getParagraphCount();
		if (count == 0) {
			return -1;
		}
		// Clamps a stale caret line into range.
		int line = Math.max(0, Math.min(caretLine, count - 1));
		if (document.getParagraph(line).isTable()) {
			return line;
		}
		// Search backwards first, then forwards
		for (int i = line; i >= 0; i--) {
			if (document.getParagraph(i).isTable()) {
				return i;
			}
		}
		for (int i = line + 1; i < count; i++) {
			if (document.getParagraph(i).isTable()) {
				return i;
			}
		}
		return -1;
	}

	public void insertOrFocusTableNoteAfter(int paraIndex) {
		if (paraIndex < 0 || paraIndex >= document.getParagraphCount()) {
			return;
		}
		Paragraph target = document.getParagraph(paraIndex);
		if (!target.isTable()) {
			return;
		}
		int existingIdx = paraIndex + 1;
		// Only one table note directly after a table is used. If one exists, it is focused instead
		// of adding another.
		if (existingIdx < document.getParagraphCount() && document.getParagraph(existingIdx).isTableNote()) {
			caretLine = existingIdx;
			caretChar = document.getParagraph(existingIdx).length();
			clearSelection();
			ensureCaretVisible();
			repaint();
			fireCaretUpdate();
			return;
		}
		pushUndoSnapshot(paraIndex, paraIndex);
		lastTypingLine = -1;
		Paragraph note = new Paragraph();
		note.noteKind = Paragraph.NoteKind.TABLE_NOTE;
		TextStyle leadInStyle = TextStyle.defaultStyle().withItalic(true)
				.withFontSize(Math.max(6, TextStyle.defaultFontSize - 2));
		note.insert(0, "Note: ", leadInStyle);
		int insertIdx = paraIndex + 1;
		int[] is = new int[2];
		is[0] = insertIdx;
		int insertOffset = toAbsoluteOffset(is);
		document.insertParagraph(insertIdx, note);
		caretLine = insertIdx;
		caretChar = note.length();
		notifyInsert(insertOffset, note.length());
		clearSelection();
		relayoutRange(paraIndex, paraIndex, paraIndex, insertIdx);
		ensureCaretVisible();
		fireCaretUpdate();
	}

	public boolean isEditingTableCell() {
		return isEditingCell();
	}

	public long insertTableNoteAtCellCaret() {
		if (!isEditingCell()) {
			return -1L;
		}
		int tableLine = tableEditLine;
		int insertIdx = tableNoteInsertionIndexFor(tableLine);
		// Clamped because the insertion index may lie past the last paragraph.
		pushUndoSnapshot(tableLine, Math.min(insertIdx, document.getParagraphCount() - 1));
		lastTypingLine = -1;
		TableCell cell = activeCell();
		Paragraph cellPara = cell.paragraphs.get(cellParaIndex);
		int markerAt = cellChar;
		Paragraph note = new Paragraph();
		note.noteKind = Paragraph.NoteKind.TABLE_NOTE;
		String numPlaceholder = "1";
		note.insert(0, numPlaceholder, TextStyle.defaultStyle());
		for (int i = 0; i < numPlaceholder.length(); i++) {
			note.chars.get(i).crossRefTargetId = note.id;
		}
		note.insert(note.length(), ". ", TextStyle.defaultStyle());
		document.insertParagraph(insertIdx, note);
		TextStyle markerStyle = currentTypingStyle.withBaselineShift(TextStyle.BaselineShift.SUPERSCRIPT);
		cellPara.insert(markerAt, numPlaceholder, markerStyle);
		for (int i = 0; i < numPlaceholder.length(); i++) {
			cellPara.chars.get(markerAt + i).crossRefTargetId = note.id;
		}
		hasCrossReferences = true;
		// Leave cell mode before relayout, because the caret moves to the new note in the body.
		exitCellEditMode();
		clearSelection();
		relayout();
		refreshCrossReferencesAndRelayoutIfNeeded();
		caretLine = insertIdx;
		caretChar = document.getParagraph(insertIdx).length();
		ensureCaretVisible();
		fireCaretUpdate();
		repaint();
		return note.id;
	}

	/**
	 * Recomputes the display text of every cross-reference run in the body
	 * paragraphs and records the targets that no longer resolve.
	 */
	private boolean refreshCrossReferences() {
		if (!hasCrossReferences) {
			return false;
		}
		boolean changedAny = false;
		Set<Long> brokenNow = new HashSet<>();
		for (int lineIdx = 0; lineIdx < document.getParagraphCount(); lineIdx++) {
			Paragraph para = document.getParagraph(lineIdx);
			List<StyledChar> chars = para.chars;
			int i = 0;
			while (i < chars.size()) {
				Long targetId = chars.get(i).crossRefTargetId;
				if (targetId == null) {
					i++;
					continue;
				}
				int runStart = i;
				int runEnd = i + 1;
				while (runEnd < chars.size() && targetId.equals(chars.get(runEnd).crossRefTargetId)) {
					runEnd++;
				}
				TextStyle runStyle = chars.get(runStart).style;
				String newText = computeCrossRefDisplayText(targetId);
				// Assumes getPlainText() has one char per StyledChar, so run indexes can be used
				// on the string unchanged.
				String oldText = para.getPlainText().substring(runStart, runEnd);
				boolean stillLive = newText != null && !newText.isEmpty();
				// An unresolved run is left as it is and reported as broken. Superscript-digit
				// note markers are exempt: they fall through, are rewritten with their own old
				// text and lose their tag, becoming plain superscript digits.
				if (!stillLive && !isNoteMarkerRun(para, runStart, runEnd)) {
					brokenNow.add(targetId);
					i = runEnd;
					continue;
				}
				String replacement = stillLive ? newText : oldText;
				// An unchanged run is skipped so that no delete/insert events fire and changedAny
				// stays false.
				if (stillLive && newText.equals(oldText)) {
					i = runEnd;
					continue;
				}
				// Offset is taken before the delete, so the delete and the insert notifications
				// share one start offset.
				int runStartOffset = toAbsoluteOffset(new int[]{lineIdx, runStart});
				para.delete(runStart, runEnd);
				notifyDelete(runStartOffset, runStartOffset + (runEnd - runStart));
				para.insert(runStart, replacement, runStyle);
				notifyInsert(runStartOffset, replacement.length());
				if (stillLive) {
					for (int k = 0; k < replacement.length(); k++) {
						para.chars.get(runStart + k).crossRefTargetId = targetId;
					}
				}
				changedAny = true;
				// Re-read after the edit so the scan continues on the paragraph's current char
				// list.
				chars = para.chars;
				// Resume after the new text, so the new text is not scanned again. Example: run
				// "9" at 4 replaced by "10" resumes at 6.
				i = runStart + replacement.length();
			}
		}
		// The broken set is rebuilt from scratch on every pass. It covers body paragraphs only;
		// runs inside table cells are never counted.
		setBrokenTargets(brokenNow);
		return changedAny;
	}

	/** Recomputes the display text of cross-reference runs inside table cells. */
	private boolean refreshTableNoteMarkersInCells() {
		if (!hasCrossReferences) {
			return false;
		}
		boolean changedAny = false;
		for (int lineIdx = 0; lineIdx < document.getParagraphCount(); lineIdx++) {
			Paragraph tablePara = document.getParagraph(lineIdx);
			if (!tablePara.isTable()) {
				continue;
			}
			for (TableRow row : tablePara.table.rows) {
				for (TableCell cell : row.cells) {
					for (Paragraph cp : cell.paragraphs) {
						List<StyledChar> chars = cp.chars;
						int i = 0;
						while (i < chars.size()) {
							Long targetId = chars.get(i).crossRefTargetId;
							if (targetId == null) {
								i++;
								continue;
							}
							int runStart = i;
							int runEnd = i + 1;
							while (runEnd < chars.size() && targetId.equals(chars.get(runEnd).crossRefTargetId)) {
								runEnd++;
							}
							TextStyle runStyle = chars.get(runStart).style;
							String newText = computeCrossRefDisplayText(targetId);
							// Unlike the body pass, an unresolved run here is never reported as
							// broken. It is rewritten with its old text and untagged, and no
							// insert/delete notifications are sent.
							String oldText = cp.getPlainText().substring(runStart, runEnd);
							boolean stillLive = newText != null && !newText.isEmpty();
							String replacement = stillLive ? newText : oldText;
							if (stillLive && newText.equals(oldText)) {
								i = runEnd;
								continue;
							}
							cp.delete(runStart, runEnd);
							cp.insert(runStart, replacement, runStyle);
							if (stillLive) {
								for (int k = 0; k < replacement.length(); k++) {
									cp.chars.get(runStart + k).crossRefTargetId = targetId;
								}
							}
							changedAny = true;
							chars = cp.chars;
							i = runStart + replacement.length();
						}
					}
				}
			}
		}
		return changedAny;
	}

	private void refreshCrossReferencesAndRelayoutIfNeeded() {
		// Pruning runs before both refresh passes, so they see the document after orphans are
		// removed.
		pruneOrphanedFootnoteBodies();
		pruneOrphanedTableNotes();
		pruneOrphanedComments();
		boolean changed = refreshCrossReferences();
		boolean changedCells = refreshTableNoteMarkersInCells();
		if (changed || changedCells) {
			relayout();
		}
	}

	/** Returns {start, endExclusive} of the cross-reference run at the given position, or null. */
	private int[] crossReferenceRunBoundsAt(int line, int posChar) {
		if (line < 0 || line >= document.getParagraphCount()) {
			return null;
		}
		List<StyledChar> chars = document.getParagraph(line).chars;
		// posChar must index a char, so a caret at the end of the paragraph yields null.
		if (posChar < 0 || posChar >= chars.size()) {
			return null;
		}
		Long tag = chars.get(posChar).crossRefTargetId;
		if (tag == null) {
			return null;
		}
		int start = posChar;
		int end = posChar + 1;
		// Extends over neighbours with the same id on both sides, giving the maximal run.
		while (start > 0 && tag.equals(chars.get(start - 1).crossRefTargetId)) {
			start--;
		}
		while (end < chars.size() && tag.equals(chars.get(end).crossRefTargetId)) {
			end++;
		}
		return new int[]{start, end};
	}

	private int[] crossReferenceRunBoundsInCell(Paragraph cellPara, int posChar) {
		List<StyledChar> chars = cellPara.chars;
		if (posChar < 0 || posChar >= chars.size()) {
			return null;
		}
		Long tag = chars.get(posChar).crossRefTargetId;
		if (tag == null) {
			return null;
		}
		int start = posChar;
		int end = posChar + 1;
		while (start > 0 && tag.equals(chars.get(start - 1).crossRefTargetId)) {
			start--;
		}
		while (end < chars.size() && tag.equals(chars.get(end).crossRefTargetId)) {
			end++;
		}
		return new int[]{start, end};
	}

	private Long crossReferenceTargetIdAt(int line, int posChar) {
		if (line < 0 || line >= document.getParagraphCount()) {
			return null;
		}
		List<StyledChar> chars = document.getParagraph(line).chars;
		if (posChar < 0 || posChar >= chars.size()) {
			return null;
		}
		return chars.get(posChar).crossRefTargetId;
	}

	public void addBrokenReferencesListener(Runnable l) {
		brokenReferenceListeners.add(l);
	}

	public void removeBrokenReferencesListener(Runnable l) {
		brokenReferenceListeners.remove(l);
	}

	private void setBrokenTargets(Set<Long> now) {
		// Repaint and listeners fire only when the broken set actually changes.
		if (now.equals(brokenXrefTargets)) {
			return;
		}
		brokenXrefTargets.clear();
		brokenXrefTargets.addAll(now);
		repaint();
		// Iterate over a copy so listeners may unregister themselves
		for (Runnable l : new ArrayList<>(brokenReferenceListeners)) {
			l.run();
		}
	}

	public boolean hasBrokenCrossReferences() {
		return !brokenXrefTargets.isEmpty();
	}

	/** True when the run consists only of superscript digits, i.e. a note number marker. */
	private boolean isNoteMarkerRun(Paragraph para, int from, int to) {
		for (int k = from; k < to; k++) {
			StyledChar sc = para.chars.get(k);
			// The "1" placeholders written in superscript qualify as note markers. A run mixing
			// digits with other chars does not.
			if (sc.style.baselineShift != TextStyle.BaselineShift.SUPERSCRIPT || !Character.isDigit(sc.ch)) {
				return false;
			}
		}
		return true;
	}
}
