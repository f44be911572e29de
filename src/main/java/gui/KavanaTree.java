package gui;

import commons.FontSettings;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * The "ಪದ್ಯ" (verse) navigator tab: the stanzas of the shared pane, split at blank lines, each
 * named by its first line and holding its lines. Choosing a node moves the editor there.
 */
public class KavanaTree extends JTree {

	private static final long serialVersionUID = 1L;
	private static KavanaTree instance;

	private final KavanaTextPane textPane = KavanaTextPane.getInstance();
	private final DefaultMutableTreeNode root = new DefaultMutableTreeNode("ಪದ್ಯ");

	private record Line(String text, int offset) {
		@Override
		public String toString() {
			return text;
		}
	}

	public static synchronized KavanaTree getInstance() {
		if (instance == null) {
			instance = new KavanaTree();
		}
		return instance;
	}

	private KavanaTree() {
		setModel(new DefaultTreeModel(root));
		setRootVisible(false);
		setShowsRootHandles(true);
		setFont(FontSettings.defaultFont);
		addTreeSelectionListener(e -> {
			Object node = getLastSelectedPathComponent();
			if (node instanceof DefaultMutableTreeNode
					&& ((DefaultMutableTreeNode) node).getUserObject() instanceof Line line) {
				textPane.scrollToTop(line.offset());
				textPane.requestFocusInWindow();
			}
		});
		RefreshTree();
	}

	/** Rebuilds the tree from the pane's current text. */
	public void RefreshTree() {
		root.removeAllChildren();
		DefaultMutableTreeNode stanza = null;
		int offset = 0;
		for (int i = 0; i < textPane.getParagraphCount(); i++) {
			KavanaTextPane.ParagraphInfo info = textPane.getParagraphInfoByIndex(i, offset);
			offset = info.endOffset + 1;
			String text = info.text.trim();
			if (text.isEmpty()) {
				stanza = null;
				continue;
			}
			Line line = new Line(text, info.startOffset);
			if (stanza == null) {
				stanza = new DefaultMutableTreeNode(line);
				root.add(stanza);
			}
			stanza.add(new DefaultMutableTreeNode(line));
		}
		((DefaultTreeModel) getModel()).reload();
		for (int row = 0; row < getRowCount(); row++) {
			expandRow(row);
		}
	}
}
