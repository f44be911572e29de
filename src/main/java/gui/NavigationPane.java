package gui;

import commons.FontSettings;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

/**
 * A side panel listing navigation entries of the {@link KavanaTextPane}.
 * Clicking an entry scrolls the editor to the entry's position near the
 * top of the view.
 * <p>
 * Entries come from pluggable {@link NavigationSource}s:
 * 
 * <ul>
 * <li><b>Heading entries</b> — the numbered heading hierarchy, provided by
 * {@link #HEADINGS_SOURCE}.</li>
 * <li><b>Figure / table entries</b> — caption paragraphs of the respective
 * kind, numbered independently, provided by {@link #FIGURES_SOURCE} and
 * {@link #TABLES_SOURCE}.</li>
 * <li><b>Broken references</b> — unresolved cross-reference links, provided
 * by {@link #BROKEN_SOURCE}.</li>
 * </ul>
 * <p>
 * The active source is selected at runtime with the combo box at the
 * top of the panel. The combo is hidden whenever it offers fewer than two
 * choices. Custom components can also be registered as additional tabs.
 */
public class NavigationPane extends JPanel {

	private static final long serialVersionUID = 1L;

	private static NavigationPane instance;

	/** Returns the shared pane, creating it for the shared editor on first use. */
	public static synchronized NavigationPane getInstance() {
		if (instance == null) {
			// Created lazily on first call, bound to the shared editor instance.
			instance = new NavigationPane(KavanaTextPane.getInstance());
		}
		return instance;
	}

	/** A pseudo-row in the navigation list — what the user clicks. */
	public static final class Entry {
		/** Display label, e.g. "3.1  Implementation". */
		public final String label;

		/** Indentation level (1 = top-level heading). */
		public final int level;

		/** Offset in the document the click should scroll to. */
		public final int startOffset;

		/**
		 * Stable identity of the underlying paragraph, or {@code -1}
		 * for entries that are not linkable (e.g. broken-reference
		 * entries).
		 */
		public final long paragraphId;

		/**
		 * {@code true} when this entry represents an unresolved /
		 * broken cross-reference link. Such entries are rendered in
		 * red and carry no copy-link.
		 */
		public final boolean broken;

		/**
		 * Identifier of the dangling link (unresolved target id) for
		 * {@link #broken} entries, or {@code -1} otherwise. Used by the
		 * relink / unlink menu actions.
		 */
		public final long deadTargetId;

		public Entry(String label, int level, int startOffset) {
			// Entries built without a paragraph id get -1 and so are not linkable.
			this(label, level, startOffset, -1L);
		}

		public Entry(String label, int level, int startOffset, long paragraphId) {
			this(label, level, startOffset, paragraphId, false, -1L);
		}

		public Entry(String label, int level, int startOffset, long paragraphId, boolean broken,
				long deadTargetId) {
			this.label = label;
			this.level = level;
			this.startOffset = startOffset;
			this.paragraphId = paragraphId;
			this.broken = broken;
			this.deadTargetId = deadTargetId;
		}

		/** {@code true} when this entry can be turned into a copyable link. */
		public boolean isLinkable() {
			// Zero counts as a valid id; only negative ids mean "not linkable".
			return paragraphId >= 0;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	/**
	 * A pluggable provider of {@link Entry} rows — one per
	 * "kind" of navigation (headings, figures, tables, …).
	 */
	public interface NavigationSource {

		/** Label shown in the source-selector combo. */
		String getName();

		/**
		 * Builds the entries to display for this source, walking
		 * the supplied editor.
		 */
		List<Entry> buildEntries(KavanaTextPane editor);
	}

	// ---------------------------------------------------------------
	// Heading source.
	// ---------------------------------------------------------------

	/**
	 * Navigation source for the document heading hierarchy. Walks the
	 * paragraphs, emitting a hierarchically numbered line for each
	 * heading paragraph.
	 */
	public static final NavigationSource HEADINGS_SOURCE = new NavigationSource() {

		@Override
		public String getName() {
			return "ಅನುಕ್ರಮಗಳು";
		}

		@Override
		public List<Entry> buildEntries(KavanaTextPane editor) {
			List<Entry> entries = new ArrayList<>();
			// Counters indexed by level (1..5).
			int[] counters = new int[6];

			int count = editor.getParagraphCount();
			int runningOffset = 0;
			for (int i = 0; i < count; i++) {
				KavanaTextPane.ParagraphInfo info = editor.getParagraphInfoByIndex(i, runningOffset);
				// Advance the offset hint before any skip, so non-heading paragraphs still move it
				// forward; the lookup for index i+1 is handed the position one past this
				// paragraph's end.
				runningOffset = info.endOffset + 1;
				int level = info.headingLevel;
				if (level <= 0)
					continue;
				// Increment this level; reset deeper levels; backfill skipped higher levels.
				counters[level]++;
				// A heading that skips a level, such as level 3 straight after level 1, gets 1 in
				// the skipped slot rather than 0.
				for (int l = 1; l < level; l++)
					if (counters[l] == 0)
						counters[l] = 1;
				// Clearing the deeper slots makes the next subheading under this heading start
				// again at 1.
				for (int l = level + 1; l <= 5; l++)
					counters[l] = 0;

				String number = editor.formatHeadingNumber(counters, level);
				String text = info.text.trim();
				// A heading with blank text still gets a row, shown with a placeholder label.
				if (text.isEmpty())
					text = "(ಶೀರ್ಷಿಕೆರಹಿತ)";
				entries.add(new Entry(number + "  " + text, level, info.startOffset, info.paragraphId));
			}
			return entries;
		}
	};

	// ---------------------------------------------------------------
	// Figure / Table sources — caption paragraphs.
	// ---------------------------------------------------------------

	/**
	 * Shared routine for the figure and table sources: collects the
	 * paragraphs of the given {@link KavanaTextPane.Paragraph.CaptionKind}
	 * and numbers them in document order with a separate counter per list.
	 * Paragraphs of another kind are ignored.
	 */
	private static List<Entry> buildCaptionEntries(KavanaTextPane editor,
			KavanaTextPane.Paragraph.CaptionKind kind, String labelWord) {
		List<Entry> entries = new ArrayList<>();
		int count = editor.getParagraphCount();
		int runningOffset = 0;
		int n = 0;
		for (int i = 0; i < count; i++) {
			KavanaTextPane.ParagraphInfo info = editor.getParagraphInfoByIndex(i, runningOffset);
			runningOffset = info.endOffset + 1;
			if (info.captionKind != kind)
				continue;
			// n counts only paragraphs of this kind, so figures and tables are numbered
			// separately, each starting at 1.
			n++;
			String text = info.text.trim();
			// Gives "word number: text"; the colon and text are left out when the caption is
			// empty.
			String label = labelWord + " " + editor.formatCaptionNumber(n)
					+ (text.isEmpty() ? "" : ": " + text);
			// Level 0 gives no extra indent and no bold in EntryRenderer.
			entries.add(new Entry(label, 0, info.startOffset, info.paragraphId));
		}
		return entries;
	}

	/** Navigation source for the list of figures ({@code FIGURE} captions). */
	public static final NavigationSource FIGURES_SOURCE = new NavigationSource() {
		@Override
		public String getName() {
			return "ಚಿತ್ರಗಳು";
		}

		@Override
		public List<Entry> buildEntries(KavanaTextPane editor) {
			return buildCaptionEntries(
					editor, KavanaTextPane.Paragraph.CaptionKind.FIGURE, editor.getLabels().captionFigure());
		}
	};

	/**
	 * Navigation source for the tables list; the mirror of
	 * {@link #FIGURES_SOURCE} for {@code TABLE} captions.
	 */
	public static final NavigationSource TABLES_SOURCE = new NavigationSource() {
		@Override
		public String getName() {
			return "ಕೋಷ್ಟಕಗಳು";
		}

		@Override
		public List<Entry> buildEntries(KavanaTextPane editor) {
			return buildCaptionEntries(
					editor, KavanaTextPane.Paragraph.CaptionKind.TABLE, editor.getLabels().captionTable());
		}
	};

	/**
	 * Navigation source listing the document's unresolved (broken)
	 * cross-reference links. Each entry is rendered in red; while there
	 * are none, the combo entry is hidden.
	 */
	public static final NavigationSource BROKEN_SOURCE = new NavigationSource() {
		@Override
		public String getName() {
			return "ಸಂಪರ್ಕರಹಿತ ಉಲ್ಲೇಖಗಳು";
		}

		@Override
		public List<Entry> buildEntries(KavanaTextPane editor) {
			List<Entry> entries = new ArrayList<>();
			for (KavanaTextPane.BrokenReference b : editor.getBrokenCrossReferences()) {
				// The context is appended only when it differs from the link text.
				String label = b.context.equals(b.text) ? b.text : b.text + "   -   " + b.context;
				// paragraphId -1 keeps broken entries non-linkable; the target id is what relink
				// and unlink act on.
				entries.add(new Entry(label, 0, b.startOffset, -1L, true, b.targetId));
			}
			return entries;
		}
	};

	// ---------------------------------------------------------------
	// State.
	// ---------------------------------------------------------------

	private final KavanaTextPane editor;
	private final DefaultListModel<Entry> model = new DefaultListModel<>();
	private final JList<Entry> list = new JList<>(model);
	private final JComboBox<String> sourceSelector = new JComboBox<>();
	/**
	 * LinkedHashMap keeps the combo in registration order; re-registering an existing name keeps
	 * its original position.
	 */
	private final Map<String, NavigationSource> sources = new LinkedHashMap<>();

	/** Card name of the built-in entry list inside {@link #contentPanel}. */
	private static final String LIST_CARD = "__navigationPaneList__";

	/** Card-layout host: holds the entry list and any custom components. */
	private final CardLayout cardLayout = new CardLayout();
	private final JPanel contentPanel = new JPanel(cardLayout);

	/** Custom (non-entry) components registered as navigation tabs,
	 * keyed by the tab name shown in the combo box. */
	private final Map<String, JComponent> customComponents = new LinkedHashMap<>();

	/**
	 * The most recently selected source other than the broken-reference
	 * one. When the last broken link is repaired while that tab is
	 * active, the pane falls back to this source.
	 */
	private NavigationSource lastRegularSource = HEADINGS_SOURCE;

	/** The source whose entries are shown, or {@code null} for a custom tab. */
	private NavigationSource activeSource;

	/** Name of the active tab. */
	private String activeName;
	/** True while the combo is being updated programmatically. */
	private boolean updatingSelector = false;
	/** True while the list selection is being updated programmatically. */
	private boolean updatingSelection = false;

	/**
	 * Constructs a navigation pane attached to the given editor with
	 * the heading source as the initial active source.
	 */
	public NavigationPane(KavanaTextPane editor) {
		this(editor, HEADINGS_SOURCE);
	}

	/**
	 * Constructs a navigation pane with a caller-supplied initial
	 * source as the active source.
	 */
	public NavigationPane(KavanaTextPane editor, NavigationSource initialSource) {
		super(new BorderLayout());
		this.editor = editor;
		// Width 220 with height 0 leaves the height to the enclosing layout.
		setPreferredSize(new Dimension(220, 0));

		JPanel header = new JPanel(new BorderLayout());
		// Title shown above the source combo.
		JLabel title = new JLabel("ಅನುಕ್ರಮ", SwingConstants.CENTER);
		title.setFont(FontSettings.defaultFont);
		title.setBorder(BorderFactory.createEmptyBorder(6, 0, 4, 0));
		header.add(title, BorderLayout.NORTH);

		// Hidden until refreshSourceSelectorItems finds more than one item.
		sourceSelector.setVisible(false);
		sourceSelector.setFont(FontSettings.defaultFont);
		// Render the broken-reference combo entry in red (like the
		// red entries in the navigation list).
		sourceSelector.setRenderer(new SourceNameRenderer());
		// A zero minimum width lets the combo shrink with the narrow side panel while keeping its
		// natural height.
		sourceSelector.setMinimumSize(new Dimension(0, sourceSelector.getPreferredSize().height));
		sourceSelector.addActionListener(e -> {
			// removeAllItems, addItem and setSelectedItem all fire action events; without this
			// guard, rebuilding or syncing the combo would re-activate a source from inside the
			// rebuild.
			if (updatingSelector)
				return;
			String name = (String) sourceSelector.getSelectedItem();
			if (name != null)
				setActiveSourceByName(name);
		});
		header.add(sourceSelector, BorderLayout.SOUTH);
		add(header, BorderLayout.NORTH);

		list.setCellRenderer(new EntryRenderer());
		list.addListSelectionListener(e -> {
			// Programmatic selection, from refresh or a right-click, must not scroll the editor or
			// take focus. Only a settled user selection navigates.
			if (e.getValueIsAdjusting() || updatingSelection)
				return;
			Entry selected = list.getSelectedValue();
			if (selected == null)
				return;
			editor.scrollToTop(selected.startOffset);
			// Hand focus back to the editor after jumping to the entry.
			editor.requestFocusInWindow();
		});

		installCopyLinkMenu();

		contentPanel.add(new JScrollPane(list), LIST_CARD);
		add(contentPanel, BorderLayout.CENTER);

		// Register the built-in sources.
		addSource(HEADINGS_SOURCE);
		addSource(FIGURES_SOURCE);
		addSource(TABLES_SOURCE);
		addSource(BROKEN_SOURCE);

		// The caller-supplied source becomes the active source.
		addSource(initialSource);
		// Activation also refreshes the list. It runs before the editor listeners are attached.
		setActiveSource(initialSource);

		// Every text change rebuilds the active list by walking all paragraphs.
		editor.addTextChangeListener(text -> refresh());
		// Re-evaluate the broken tab whenever the set of broken links changes.
		editor.addBrokenReferencesListener(this::brokenReferencesChanged);
	}

	// ---------------------------------------------------------------
	// Right-click menu on the entry list: "Copy link" for linkable
	// entries, "Relink" / "Unlink" for broken-reference entries.
	// ---------------------------------------------------------------

	/**
	 * Installs the right-click popup menu on the entry list. The copy-link
	 * item is shown for non-broken entries and enabled only when the entry
	 * is linkable (see {@link Entry#isLinkable}); broken entries show the
	 * relink / unlink items instead.
	 */
	private void installCopyLinkMenu() {
		JPopupMenu menu = new JPopupMenu();
		JMenuItem copyItem = new JMenuItem("ಉಲ್ಲೇಖ ನಕಲು");
		menu.add(copyItem);

		// Relink / Unlink actions for broken entries. Both operate on the
		// unresolved link identified by the entry's {@code deadTargetId}.
		JMenuItem relinkItem = new JMenuItem(editor.getLabels().relinkReference());
		JMenuItem unlinkItem = new JMenuItem(editor.getLabels().unlinkReference());
		relinkItem.setFont(FontSettings.defaultFont);
		unlinkItem.setFont(FontSettings.defaultFont);
		menu.add(relinkItem);
		menu.add(unlinkItem);
		relinkItem.addActionListener(e -> {
			Entry selected = list.getSelectedValue();
			if (selected != null && selected.broken)
				editor.showRelinkDialog(selected.deadTargetId);
		});
		unlinkItem.addActionListener(e -> {
			Entry selected = list.getSelectedValue();
			if (selected != null && selected.broken)
				editor.unlinkBrokenCrossReferences(selected.deadTargetId);
		});

		copyItem.addActionListener(e -> {
			Entry selected = list.getSelectedValue();
			if (selected != null && selected.isLinkable())
				editor.copyCrossReferenceLinkToClipboard(selected.paragraphId);
		});

		list.addMouseListener(new MouseAdapter() {
			private void maybeShow(MouseEvent e) {
				if (!e.isPopupTrigger())
					return;
				// Select the row under the cursor so the menu targets it.
				int row = list.locationToIndex(e.getPoint());
				if (row < 0)
					return;
				// Select the row under the cursor with the guard set, so a right-click targets the
				// row without scrolling the editor.
				updatingSelection = true;
				try {
					list.setSelectedIndex(row);
				} finally {
					updatingSelection = false;
				}
				Entry entry = model.get(row);
				// Regular rows get the copy-link item;
				// broken (dead) rows instead get relink / unlink.
				copyItem.setVisible(!entry.broken);
				copyItem.setEnabled(entry.isLinkable());
				// Labels are read again each time the menu opens, so a changed label set shows up
				// without rebuilding the menu.
				relinkItem.setText(editor.getLabels().relinkReference());
				unlinkItem.setText(editor.getLabels().unlinkReference());
				relinkItem.setVisible(entry.broken);
				unlinkItem.setVisible(entry.broken);
				menu.show(list, e.getX(), e.getY());
			}

			// The popup trigger fires on press on some platforms and on release on others, so both
			// are checked.
			@Override
			public void mousePressed(MouseEvent e) {
				maybeShow(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				maybeShow(e);
			}
		});
	}

	// ---------------------------------------------------------------
	// Source registry.
	// ---------------------------------------------------------------

	/**
	 * Registers an additional navigation source. Re-adding the same
	 * name replaces the previous entry. The source-selector combo is
	 * shown only while it offers more than one choice.
	 */
	public void addSource(NavigationSource source) {
		// Keyed by name: a different source with the same name silently replaces the earlier one.
		sources.put(source.getName(), source);
		refreshSourceSelectorItems();
	}

	/**
	 * Registers a <em>custom</em> (non-entry-list) component as an
	 * additional navigation tab. Selecting its name in the combo shows
	 * {@code component} instead of the standard entry list. Re-adding the
	 * same name replaces the component. Ignored when {@code name} is null
	 * or empty or {@code component} is null.
	 */
	public void addCustomComponentSource(String name, JComponent component) {
		if (name == null || name.isEmpty() || component == null)
			return;
		JComponent existing = customComponents.put(name, component);
		// Remove the replaced component first; otherwise two components would sit in the card
		// panel under the same name.
		if (existing != null)
			contentPanel.remove(existing);
		contentPanel.add(component, name);
		refreshSourceSelectorItems();
		contentPanel.revalidate();
		contentPanel.repaint();
	}

	/**
	 * Sets the source whose entries the list should display. The
	 * combo selection is updated to reflect the new source. Calling
	 * this also implicitly registers the source if not already
	 * present.
	 */
	public void setActiveSource(NavigationSource source) {
		if (!sources.containsKey(source.getName()))
			addSource(source);
		activeSource = source;
		activeName = source.getName();
		// The broken tab is never remembered here, so the fallback in brokenReferencesChanged
		// never lands on it.
		if (source != BROKEN_SOURCE)
			lastRegularSource = source;
		// A custom card may be showing, so switch back to the entry list.
		cardLayout.show(contentPanel, LIST_CARD);
		selectInDropdown(source.getName());
		refresh();
		contentPanel.revalidate();
		contentPanel.repaint();
	}

	/**
	 * Activates the source or custom component registered under
	 * {@code name}; no-op if neither is registered.
	 */
	public void setActiveSourceByName(String name) {
		if (name == null)
			return;
		NavigationSource s = sources.get(name);
		if (s != null) {
			setActiveSource(s);
			return;
		}
		if (customComponents.containsKey(name)) {
			// A null activeSource makes refresh a no-op and getCurrentEntriesAsToc return an empty
			// list while a custom tab is shown.
			activeSource = null;
			activeName = name;
			cardLayout.show(contentPanel, name);
			selectInDropdown(name);
			contentPanel.revalidate();
			contentPanel.repaint();
		}
	}

	/**
	 * Re-creates the combo's items from {@link #sources} and the custom
	 * components. The broken-reference source is excluded while there are
	 * no unresolved links.
	 */
	private void refreshSourceSelectorItems() {
		updatingSelector = true;
		try {
			sourceSelector.removeAllItems();
			for (String name : sources.keySet()) {
				// The broken tab is offered only while unresolved links exist.
				if (name.equals(BROKEN_SOURCE.getName()) && !editor.hasBrokenCrossReferences())
					continue;
				sourceSelector.addItem(name);
			}
			// Append the custom (non-entry-list) tabs after the built-in ones.
			for (String name : customComponents.keySet())
				sourceSelector.addItem(name);
			// removeAllItems clears the selection, so restore the active tab's name afterwards.
			if (activeName != null)
				sourceSelector.setSelectedItem(activeName);
		} finally {
			updatingSelector = false;
		}
		sourceSelector.setMinimumSize(new Dimension(0, sourceSelector.getPreferredSize().height));
		// Only show the combo when there's an actual choice.
		sourceSelector.setVisible(sourceSelector.getItemCount() > 1);
	}

	/**
	 * Called by the editor whenever the set of unresolved links changes.
	 * Falls back to the last regular source if the broken tab is active
	 * and no broken links remain, updates the combo items, and refreshes
	 * the list if the broken tab is still active.
	 */
	private void brokenReferencesChanged() {
		// Repaired everything while the broken tab is active → fall back.
		if (activeSource == BROKEN_SOURCE && !editor.hasBrokenCrossReferences())
			setActiveSource(lastRegularSource);
		refreshSourceSelectorItems();
		if (activeSource == BROKEN_SOURCE)
			refresh();
	}

	private void selectInDropdown(String name) {
		updatingSelector = true;
		try {
			sourceSelector.setSelectedItem(name);
		} finally {
			updatingSelector = false;
		}
	}

	/** Returns the active source, or {@code null} when a custom tab is shown. */
	public NavigationSource getActiveSource() {
		return activeSource;
	}

	/** Returns the name of the active tab. */
	public String getActiveSourceName() {
		return activeName;
	}

	/**
	 * {@code true} when the list currently shows no entries.
	 */
	public boolean isEmpty() {
		return model.isEmpty();
	}

	/** Number of entries currently displayed. */
	public int getEntryCount() {
		return model.getSize();
	}

	// ---------------------------------------------------------------
	// Empty-state notification.
	// ---------------------------------------------------------------

	/**
	 * Listener fired when the displayed list transitions between
	 * "has entries" and "no entries".
	 */
	public interface EmptyStateListener {
		void onEmptyStateChanged(boolean nowEmpty);
	}

	private final List<EmptyStateListener> emptyStateListeners = new ArrayList<>();
	/**
	 * Starts as empty, so listeners hear nothing until the first non-empty refresh, which reports
	 * false.
	 */
	private boolean lastKnownEmpty = true;

	/** Registers a listener for empty-state transitions. */
	public void addEmptyStateListener(EmptyStateListener l) {
		emptyStateListeners.add(l);
	}

	/** Removes a previously-registered listener. */
	public void removeEmptyStateListener(EmptyStateListener l) {
		emptyStateListeners.remove(l);
	}

	/**
	 * Returns {@code true} when the supplied source would currently
	 * produce no entries from {@code editor}.
	 * 
	 * @param source which navigation source to inspect
	 */
	public boolean isSourceEmpty(NavigationSource source) {
		// Builds the full entry list just to test for emptiness.
		return source.buildEntries(editor).isEmpty();
	}

	/**
	 * Returns a {@link KavanaTextPane.TocEntry} for each entry the
	 * <em>current</em> (active) source would display, in the same order and
	 * with the same labels/levels as the navigation list. Returns an empty
	 * list when a custom tab is active.
	 */
	public List<KavanaTextPane.TocEntry> getCurrentEntriesAsToc() {
		List<KavanaTextPane.TocEntry> result = new ArrayList<>();
		if (activeSource == null)
			return result;
		for (Entry e : activeSource.buildEntries(editor))
			result.add(new KavanaTextPane.TocEntry(e.label, e.level, e.startOffset));
		return result;
	}

	/**
	 * Builds the combined table-of-contents payload: first every heading
	 * (in reading order), then a "Table of Figures" section header with
	 * every figure, then a "Table of Tables" section header with every
	 * table.
	 */
	public List<KavanaTextPane.TocEntry> getAllEntriesAsToc() {
		List<KavanaTextPane.TocEntry> result = new ArrayList<>();
		for (Entry e : HEADINGS_SOURCE.buildEntries(editor))
			result.add(new KavanaTextPane.TocEntry(e.label, e.level, e.startOffset));
		appendTocSection(result, editor.getLabels().tableOfFigures(), FIGURES_SOURCE.buildEntries(editor));
		appendTocSection(result, editor.getLabels().tableOfTables(), TABLES_SOURCE.buildEntries(editor));
		return result;
	}

	/**
	 * Appends one section (divider header + entries) to the TOC payload. The
	 * header is level 1 and marked as a header; entries are indented under
	 * it. Nothing is appended for an empty source, so a document with no
	 * figures/tables gets no dangling header.
	 */
	private void appendTocSection(List<KavanaTextPane.TocEntry> result, String dividerLabel,
			List<Entry> sectionEntries) {
		if (sectionEntries.isEmpty())
			return;
		// The section header takes the first entry's offset, so it points at the first caption of
		// its section.
		result.add(new KavanaTextPane.TocEntry(dividerLabel, 1, sectionEntries.get(0).startOffset, true, false));
		for (Entry e : sectionEntries)
			// +2 indents the caption entries under the section header.
			result.add(new KavanaTextPane.TocEntry(e.label, e.level + 2, e.startOffset));
	}

	// ---------------------------------------------------------------
	// Refresh.
	// ---------------------------------------------------------------

	/**
	 * Sets the uniform font applied to every entry of the navigation
	 * list.
	 */
	public void setEntryFont(Font font) {
		list.setFont(font);
		list.revalidate();
		list.repaint();
	}

	/** Returns the font of the navigation list entries. */
	public Font getEntryFont() {
		return list.getFont();
	}

	/** Rebuilds the entry list from the active source. */
	public void refresh() {
		if (activeSource == null)
			return;
		List<Entry> entries = activeSource.buildEntries(editor);
		updatingSelection = true;
		try {
			// Capture the selection before clearing the model. It is matched back by startOffset,
			// so an edit that shifts the entry's offset drops the selection. When offsets repeat,
			// the first row with that offset wins.
			Entry previouslySelected = list.getSelectedValue();
			model.clear();
			for (Entry e : entries)
				model.addElement(e);
			// Try to preserve the selected entry across edits.
			if (previouslySelected != null)
				for (int i = 0; i < model.size(); i++)
					if (model.get(i).startOffset == previouslySelected.startOffset) {
						list.setSelectedIndex(i);
						break;
					}
		} finally {
			updatingSelection = false;
		}
		// Notify listeners if the empty-state transition flipped.
		boolean nowEmpty = model.isEmpty();
		// Listeners fire only on a change of state, not on every refresh.
		if (nowEmpty != lastKnownEmpty) {
			lastKnownEmpty = nowEmpty;
			for (EmptyStateListener l : emptyStateListeners)
				l.onEmptyStateChanged(nowEmpty);
		}
	}

	/** Red used for broken cross-reference entries in the navigation list. */
	private static final Color BROKEN_RED = new Color(0xC6, 0x28, 0x28);

	// ---------------------------------------------------------------
	// Source-selector renderer: turns the broken-reference entry's name
	// red. Mirrors EntryRenderer but for the entry-source combo items.
	// ---------------------------------------------------------------
	private final class SourceNameRenderer extends DefaultListCellRenderer {

		private static final long serialVersionUID = 1L;

		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			JLabel c = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			// Selected cells keep the selection colours so their text stays readable.
			if (!isSelected && BROKEN_SOURCE.getName().equals(value))
				c.setForeground(BROKEN_RED);
			return c;
		}
	}

	// ---------------------------------------------------------------
	// Renderer: indentation by level, bold for level 1.
	// ---------------------------------------------------------------
	private static final class EntryRenderer extends DefaultListCellRenderer {

		private static final long serialVersionUID = 1L;

		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			JLabel c = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			if (value instanceof Entry) {
				Entry e = (Entry) value;
				c.setText(e.label);
				// Left inset is 8 plus 16 per level beyond 1: level 1 gives 8, level 3 gives 40,
				// level 0 stays at 8.
				c.setBorder(BorderFactory.createEmptyBorder(3, 8 + Math.max(0, e.level - 1) * 16, 3, 8));
				c.setFont(c.getFont().deriveFont(e.level == 1 ? Font.BOLD : Font.PLAIN));
				// Broken cross-reference links are rendered in red
				// so the user can spot them at a glance.
				if (e.broken && !isSelected)
					c.setForeground(BROKEN_RED);
			}
			return c;
		}
	}
}
