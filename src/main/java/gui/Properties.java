package gui;

/** The page size in screen pixels (A4 at the screen resolution), as the text pane lays it out. */
public class Properties {
	public static int pageWidth = (int) ((210.0 / 25.4) * KavanaTextPane.DPI);
	public static int pageHeight = (int) ((297.0 / 25.4) * KavanaTextPane.DPI);
}
