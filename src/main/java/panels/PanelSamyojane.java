package panels;

import javax.swing.JPanel;

/**
 * ಸಂಯೋಜನೆ: KavanaMenuBar.launchSamyojane places it in the right pane, but nothing calls that
 * launcher and nothing says what the panel shows, so it is an empty panel.
 */
public class PanelSamyojane extends JPanel {

	private static final long serialVersionUID = 1L;

}
