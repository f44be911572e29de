package textProcessor;

import commons.FileHistory;
import commons.FontSettings;

import configuration.ConfigsKavana;

import gui.KavanaFrame;
import gui.KavanaStatusBar;
import gui.KavanaTextPane;
import gui.KavanaTree;
import gui.NavigationPane;

import java.awt.Component;
import java.awt.Font;
import java.awt.HeadlessException;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;

public class InputOutput {
	String text;
	String fileName;
	
	private File saveFile;
	int counter = 0;
	FileInputStream fis = null;    
    FileOutputStream fout = null;      
       
    StringBuilder sb = new StringBuilder(4096);
	private boolean saved = false;
	int count = 0;
	
	private Properties settingKavana;
	
	private String LAST_USED_DIRECTORY= ".";

	private ConfigsKavana kavanaConfigurations;
	private String defaultFont = FontSettings.defaultFontName;
	private KavanaTextPane textPane;

	public InputOutput(){
		kavanaConfigurations = new ConfigsKavana();
		settingKavana = kavanaConfigurations.getConfiguration();
		// Overwrites the "." default. When the property is missing this becomes null, and
		// JFileChooser treats a null path as the user's default directory.
		LAST_USED_DIRECTORY = settingKavana.getProperty("LAST_USED_DIRECTORY");
		
		
		textPane = KavanaTextPane.getInstance();
		
	}
	
	/**
	 * Asks whether to discard unsaved changes if the document has been modified.
	 * Returns true if it is safe to proceed (no unsaved changes, or the user
	 * chose to discard them); returns false if the operation should be aborted
	 * (the user chose Cancel). Saving, when chosen, happens here.
	 * 
	 */
	private boolean confirmDiscardUnsavedChanges() {
		if (!textPane.isDirty()) {
			return true;
		}
		String prompt = "\u0cb8\u0c82\u0c97\u0ccd\u0cb0\u0cb9\u0cb5\u0cbe\u0c97\u0ca6 \u0cac\u0ca6\u0cb2\u0cbe\u0cb5\u0ca3\u0cc6\u0c97\u0cb3\u0cb3\u0cbf\u0cb5\u0cc6. \u0cae\u0cc1\u0c82\u0ca6\u0cc1\u0cb5\u0cb0\u0cc6\u0caf\u0cc1\u0cb5 \u0cae\u0cca\u0ca6\u0cb2\u0cc1 \u0cb8\u0c82\u0c97\u0ccd\u0cb0\u0cb9\u0cbf\u0cb8\u0cac\u0cc7\u0c95\u0cc6?";
		String title = "\u0cb8\u0c82\u0c97\u0ccd\u0cb0\u0cb9\u0cb5\u0cbe\u0c97\u0ca6 \u0cac\u0ca6\u0cb2\u0cbe\u0cb5\u0ca3\u0cc6\u0c97\u0cb3\u0cc1";
		JLabel msgLabel = new JLabel(prompt);
		// Converts the point size to pixels at 96 dpi, so 12 pt becomes 12*96/72 = 16 px.
		msgLabel.setFont(new Font(defaultFont, Font.PLAIN, FontSettings.defaultFontSize*96/72));
		int choice = JOptionPane.showConfirmDialog(KavanaFrame.getInstance(), msgLabel, title, JOptionPane.YES_NO_CANCEL_OPTION);
		// Closing the dialog with the window button counts as Cancel, so the caller aborts rather
		// than discarding.
		if (choice == JOptionPane.CANCEL_OPTION || choice == JOptionPane.CLOSED_OPTION) {
			return false;
		}
		if (choice == JOptionPane.YES_OPTION) {
			// Save first; only proceed with the discard if the save actually succeeded.
			save();
			// If the user cancels the Save As dialog, nothing is saved and the pane stays dirty,
			// so this returns false and the caller aborts.
			return !textPane.isDirty();
		}
		// NO_OPTION: discard changes and continue.
		return true;
	}
	/**
	 * Opens the given path without a chooser or a large-file check. The path is recorded in the
	 * file history before loading, and its parent directory becomes the next chooser start
	 * directory.
	 */
	public void loadFile(String FileName){
		
		KavanaTextPane kavanaTextPane = KavanaTextPane.getInstance();
		FileHistory fileList = new FileHistory();
		fileList.addFileToHistory(FileName);
		
		
		File iDFile = new File(FileName);
		String dirNameString = iDFile.getParent();
		
		String fileExtentionString = getExtensionByStringHandling(FileName).get();
		if(fileExtentionString.equals("rtf")) {
			kavanaTextPane.loadFromFile(iDFile);
		}
		else if (!fileExtentionString.equals("kdoc")) { kavanaTextPane.loadFromFile(iDFile);}
		kavanaTextPane.setFileName(FileName);
		
		// Puts the caret at the start of the newly loaded document.
		kavanaTextPane.setCaretOffset(0);
		settingKavana.setProperty("LAST_USED_DIRECTORY", dirNameString);
		kavanaConfigurations.saveConfiguration(settingKavana);
		
		NavigationPane navPane = NavigationPane.getInstance();
		// Deferred to the event queue so the heading check runs after events already queued by the
		// load. With no headings, the other navigation source is shown and the tree is rebuilt.
		SwingUtilities.invokeLater(() -> { if (navPane.isSourceEmpty(NavigationPane.HEADINGS_SOURCE)) {
			navPane.setActiveSourceByName("ಪದ್ಯ");
			KavanaTree.getInstance().RefreshTree();
		} else {
			navPane.setActiveSource(NavigationPane.HEADINGS_SOURCE);
		} });
		
	}
	
	
	public void loadFile()
	{
	    // UIManager defaults are global. They must be set before the JFileChooser is constructed,
	    // because its UI reads them at creation, and they stay in effect for later dialogs and
	    // labels.
	    UIManager.put("Label.font", new Font(defaultFont, Font.PLAIN, FontSettings.defaultFontSize*96/72));
		
	    UIManager.put("FileChooser.openButtonText", "ಆರಂಭ");
	    UIManager.put("FileChooser.cancelButtonText", "ಮರೆ"); 
	    UIManager.put("FileChooser.helpButtonText", "ಕೈಪಿಡಿ"); 
	    UIManager.put("FileChooser.openButtonToolTipText", "ಆರಂಭ"); 
	    UIManager.put("FileChooser.cancelButtonToolTipText", "ಮರೆ"); 
	    UIManager.put("FileChooser.updateButtonToolTipText", "ವಾಸ್ತವ");
	    UIManager.put("FileChooser.helpButtonToolTipText", "ಕೈಪಿಡಿ");
	    UIManager.put("FileChooser.lookInLabelText","ಪಥ:");
	    UIManager.put("FileChooser.fileNameLabelText","ಪ್ರತಿಯ ಹೆಸರು:");
	    UIManager.put("FileChooser.filesOfTypeLabelText","ಪ್ರತಿಯ ವಿಧ:");
		
		// Asked before the chooser opens, so cancelling here leaves the current document
		// untouched.
		if (!confirmDiscardUnsavedChanges()) { return; }
		JFileChooser jfc = new JFileChooser(LAST_USED_DIRECTORY) {
			private static final long serialVersionUID = 1L;

			// Overridden only to set the window icon and centre the dialog over its parent. The
			// icon load is allowed to fail.
			protected JDialog createDialog (Component parent) throws HeadlessException  {
			    JDialog dialog = super.createDialog(parent);
			    try { // Failing to load the icon should not prevent the FileChooser from loading
			    	BufferedImage img = ImageIO.read(getClass().getResource("/Resources/logo.png"));
					dialog.setIconImage(img);
				} catch (IOException e) {
					e.printStackTrace();
				}
				dialog.setLocationRelativeTo(parent);
			    return dialog;
			}
		};

        jfc.setDialogTitle("ಪ್ರತಿಯ ಪುನರಾರಂಭ");
       // Set File Selection Mode
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        
        // Removes the "All Files" choice so only the listed formats can be picked.
        jfc.setAcceptAllFileFilterUsed(false);
        FileNameExtensionFilter xdkFilter = new FileNameExtensionFilter("Kavana Document (*.xdk)", "xdk");
 		jfc.addChoosableFileFilter(xdkFilter);
 		jfc.addChoosableFileFilter(new FileNameExtensionFilter("OpenDocument Text (*.odt)", "odt"));
 		jfc.addChoosableFileFilter(new FileNameExtensionFilter("Rich Text Format (*.rtf)", "rtf"));
 		jfc.addChoosableFileFilter(new FileNameExtensionFilter("HTML (*.html, *.htm)", "html", "htm"));
 		jfc.addChoosableFileFilter(new FileNameExtensionFilter("Plain Text (*.txt)", "txt"));
 		jfc.setFileFilter(xdkFilter);
 		String fname = "";
		if(jfc.showOpenDialog(textPane) == JFileChooser.APPROVE_OPTION)
		  {	
			  
			  fname=jfc.getSelectedFile().getAbsolutePath();
			  File iDFile = new File(fname);
			  String dirNameString = iDFile.getParent();
			  jfc.setCurrentDirectory(iDFile);
			  
			  FileHistory fileList = new FileHistory();
			  fileList.addFileToHistory(fname);
			  // The file has already been added to history at this point, even if the user
			  // declines to open it here.
			  if (!confirmLargeFileIfNeeded(jfc.getSelectedFile())) { return; }
			  textPane.loadFromFile(iDFile);
			  // The directory is remembered only after a file is actually loaded.
			  settingKavana.setProperty("LAST_USED_DIRECTORY", dirNameString);
			  kavanaConfigurations.saveConfiguration(settingKavana);
			  NavigationPane navPane = NavigationPane.getInstance();
			  SwingUtilities.invokeLater(() -> { if (navPane.isSourceEmpty(NavigationPane.HEADINGS_SOURCE)) {
				  navPane.setActiveSourceByName("ಪದ್ಯ");
				  KavanaTree.getInstance().RefreshTree();
			  } else {
				  navPane.setActiveSource(NavigationPane.HEADINGS_SOURCE);
			  } });
			  
		  }
		 
	    
		  
	}
	/**
	 * Imports a PDF or image through PdfImporter into the shared text pane. Every Exception from
	 * the import is printed and swallowed, so callers never see import failures.
	 */
	public void readPDFFile() throws IOException, InterruptedException
	{
		
		JFileChooser jfc = new JFileChooser(LAST_USED_DIRECTORY) {
			private static final long serialVersionUID = 1L;

			protected JDialog createDialog (Component parent) throws HeadlessException  {
			    JDialog dialog = super.createDialog(parent);
			    try { // Failing to load the icon should not prevent the FileChooser from loading
			    	BufferedImage img = ImageIO.read(getClass().getResource("/Resources/logo.png"));
					dialog.setIconImage(img);
				} catch (IOException e) {
					e.printStackTrace();
				}
				dialog.setLocationRelativeTo(parent);
			    return dialog;
			}
		};

        jfc.setDialogTitle("ಚಿತ್ರಪಠ್ಯ");
       // Set File Selection Mode
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
 		
        jfc.setAcceptAllFileFilterUsed(false);
        FileNameExtensionFilter pdfFilter = new FileNameExtensionFilter("pdf documents (*.pdf)", "pdf");
 		jfc.addChoosableFileFilter(pdfFilter);
 		jfc.addChoosableFileFilter(new FileNameExtensionFilter("Image Files (*.png, *.jpg, *.jpeg, *.gif, *.bmp)", "png", "jpg", "jpeg", "gif", "bmp"));
 		jfc.setFileFilter(pdfFilter);
 		String fname = "";
 		
 		int extIndex = -1;
 		String fileExt = "";

		if(jfc.showOpenDialog(textPane) == JFileChooser.APPROVE_OPTION)
		  {	
			fname=jfc.getSelectedFile().getAbsolutePath();
			File iDFile = new File(fname);
			
			jfc.setCurrentDirectory(iDFile);
			
			 // Check the file extension of the selected file
			
			extIndex = fname.lastIndexOf(".");
			// Any extension other than pdf is routed to the image importer below.
			fileExt = fname.substring(extIndex + 1);
			
			
			// OCR tuning options.
			PdfImporter.Options opts = new PdfImporter.Options();
			opts.forceOcrAllPages = false;
			opts.ocrLanguage = "eng+kan";
			opts.multiLanguageStrategy = PdfImporter.MultiLanguageStrategy.COMBINED;
			opts.highlightLowConfidenceText = true;
			opts.lowConfidenceThreshold = 65.0;
			// RGB (255, 255, 150), a pale yellow.
			opts.lowConfidenceHighlightColor = new java.awt.Color(0xFF, 0xFF, 0x96);

			// Auto-detect the document language.
			opts.autoDetectLanguage = true;
			String applicationName = "Kavana";
			java.nio.file.Path localSettingsDir = configuration.ConfigsKavana.getLocalConfigDirectory();
			// OCR data, the language list and scratch files all live under one application folder
			// inside the local config directory.
			java.nio.file.Path appData = localSettingsDir.resolve(applicationName);
			opts.tessdataCacheDir = appData.resolve("tessdata");
			opts.knownLanguagesFile = appData.resolve("known-languages.txt");
			opts.scratchDir = appData.resolve("scratch");

			KavanaStatusBar.getInstance().setStatusPane("ಚಿತ್ರ ಪಠ್ಯ ಪ್ರಗತಿಜಲ್ಲಿದೆ ");
			
			
			
			// Because the catch below takes every Exception, the busy flag and status text are
			// reset after a failed import as well.
			textPane.setBusy(true);
			
			try { if(fileExt.equalsIgnoreCase("pdf")) {
				
				// Import PDF file
				PdfImporter.importPdf(iDFile, textPane, opts, null);
				
			} else {
				
				// Import image file
				PdfImporter.importImage(iDFile, textPane, opts, null);
 			}

			System.out.println("Import completed with NO exception thrown");
			} catch (Exception e) {
				System.out.println("Import threw: " + e.getClass().getName());
				System.out.println("Message: " + e.getMessage());
				e.printStackTrace();
				JOptionPane.showMessageDialog(textPane, "Import failed: " + e.getMessage(), "Import", JOptionPane.ERROR_MESSAGE);
			}
			
			textPane.setBusy(false);
			
			KavanaStatusBar.getInstance().setStatusPane("ಸಿದ್ಧ ");
			
		  }
		 
	    
		  
	}
	
	/**
	 * Empty for null or for a name without a dot. Otherwise returns the text after the last dot,
	 * e.g. "report.final.rtf" gives "rtf", and "notes." gives "".
	 */
	private Optional<String> getExtensionByStringHandling(String filename) {
	    return Optional.ofNullable(filename)
	      .filter(f -> f.contains("."))
	      .map(f -> f.substring(filename.lastIndexOf(".") + 1));
	}
	
	
	/**
	 * A null or empty file name means the document has never been saved, so the user is asked for
	 * a location. addNewDocument sets "" for exactly this reason.
	 */
	public void save()
	{
		
		if(textPane.getFileName()==null || textPane.getFileName().equals(""))
		{
			saveToFileDialog();
		}
		else
		{
			textPane.saveToFile(new File(textPane.getFileName()));
		}
	}
	public void saveToFileDialog()
	{
		
		int extIndex = -1;

		UIManager.put("Label.font", new Font(defaultFont, Font.PLAIN, FontSettings.defaultFontSize*96/72));
		
	    UIManager.put("FileChooser.saveButtonText", "ಸಂಗ್ರಹ"); 
	    UIManager.put("FileChooser.cancelButtonText", "ಮರೆ"); 
	    UIManager.put("FileChooser.saveButtonToolTipText", "ಸಂಗ್ರಹ"); 
	    UIManager.put("FileChooser.helpButtonToolTipText", "ಕೈಪಿಡಿ");
	    UIManager.put("FileChooser.lookInLabelText","ಪಥ:");
	    UIManager.put("FileChooser.fileNameLabelText","ಪ್ರತಿಯ ಹೆಸರು:");
	    UIManager.put("FileChooser.filesOfTypeLabelText","ಪ್ರತಿಯ ವಿಧ:");
	    
		JFileChooser jfc = new JFileChooser(LAST_USED_DIRECTORY) {
			private static final long serialVersionUID = 1L;

			protected JDialog createDialog (Component parent) throws HeadlessException  {
			    JDialog dialog = super.createDialog(parent);
			    try { // Failing to load the icon should not prevent the FileChooser from loading
			    	BufferedImage img = ImageIO.read(getClass().getResource("/Resources/logo.png"));
					dialog.setIconImage(img);
				} catch (IOException e) {
					e.printStackTrace();
				}
				dialog.setLocationRelativeTo(parent);
			    return dialog;
			}
		};

        jfc.setDialogTitle("ಪ್ರತಿಯ ಸಂಗ್ರಹ");
        
 		FileNameExtensionFilter xdkFilter = new FileNameExtensionFilter("Kavana Document (*.xdk)", "xdk");
 		FileNameExtensionFilter odtFilter = new FileNameExtensionFilter("OpenDocument Text (*.odt)", "odt");
 		FileNameExtensionFilter rtfFilter = new FileNameExtensionFilter("Rich Text Format (*.rtf)", "rtf");
 		FileNameExtensionFilter htmlFilter = new FileNameExtensionFilter("HTML (*.html)", "html");
 		FileNameExtensionFilter txtFilter = new FileNameExtensionFilter("Plain Text (*.txt)", "txt");
 		jfc.addChoosableFileFilter(xdkFilter);
 		jfc.addChoosableFileFilter(odtFilter);
 		jfc.addChoosableFileFilter(rtfFilter);
 		jfc.addChoosableFileFilter(htmlFilter);
 		jfc.addChoosableFileFilter(txtFilter);
 		// Default the dialog's filter to match the file's current format, so a
 		// plain Save (Ctrl+S) keeps its format instead of silently defaulting
 		// to .xdk. The user can still pick any other format from the dropdown.
 		FileNameExtensionFilter defaultFilter = xdkFilter;
 		if (textPane.getFileName() != null) {
 			String lower = textPane.getFileName().toLowerCase(java.util.Locale.ROOT);
 			if (lower.endsWith(".odt")) {
 				defaultFilter = odtFilter;
 			} else if (lower.endsWith(".rtf")) {
 				defaultFilter = rtfFilter;
 			} else if (lower.endsWith(".html") || lower.endsWith(".htm")) {
 				defaultFilter = htmlFilter;
 			} else if (lower.endsWith(".txt")) {
 				defaultFilter = txtFilter;
 			}
 		}
 		jfc.setFileFilter(defaultFilter);
 		
		// On Cancel nothing is saved and the file name is unchanged, so the pane stays dirty.
		if(jfc.showSaveDialog(textPane) == JFileChooser.APPROVE_OPTION)
		  {	
			// Guarantees the written file carries the chosen filter's extension, e.g. "notes" with
			// the txt filter becomes "notes.txt".
			File savedFile = appendExtensionIfMissing(jfc.getSelectedFile(), jfc.getFileFilter());
			if(savedFile.exists())
			{
				int choice = JOptionPane.showConfirmDialog(textPane,
						"ಕಡತವ \"" + savedFile.getName() + "\" ಈಗಾಗಲೆ ಲಭ್ಯವಿದೆ.\n \u0cac\u0ca6\u0cb2\u0cbe\u0cb9\u0cbf\u0cb8\u0cb2\u0cc7?", "File Already Exists",
						JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
				if(choice != JOptionPane.YES_OPTION) return;
			}
			textPane.saveToFile(savedFile);
			
			
			String fname = savedFile.getAbsolutePath();
			  
			jfc.setCurrentDirectory(new File(fname));
			 
			extIndex = fname.lastIndexOf(".");
			String tempExt = fname.substring(extIndex + 1);
			
			String fileExtentionString;
			// If no extension given
			if(tempExt.equals("") || extIndex == -1 ) 
			{
				fileExtentionString = ((FileNameExtensionFilter)jfc.getFileFilter()).getExtensions()[0];
				fname = fname + "." + fileExtentionString;
			}
			else
			{
				fileExtentionString = getExtensionByStringHandling(fname).get();
			}
			// The file name is set only after a successful dialog, so later plain saves go
			// straight to this path.
			textPane.setFileName(fname);
			FileHistory fileList = new FileHistory();
			fileList.addFileToHistory(fname);
		  }
	}

	
	/**
	 * Returns the file unchanged when the filter has no extension list or the name already ends
	 * with one of its extensions. The match ignores case, so "A.RTF" matches rtf. Otherwise the
	 * first extension is appended, e.g. "a.doc" with the rtf filter becomes "a.doc.rtf".
	 */
	private File appendExtensionIfMissing(File file, javax.swing.filechooser.FileFilter filter) {
		if (!(filter instanceof FileNameExtensionFilter)) {
			return file;
		}
		String[] extensions = ((FileNameExtensionFilter) filter).getExtensions();
		if (extensions.length == 0) {
			return file;
		}
		String name = file.getName().toLowerCase(java.util.Locale.ROOT);
		for (String ext : extensions) {
			if (name.endsWith("." + ext.toLowerCase(java.util.Locale.ROOT))) {
				return file; // already has a matching extension
			}
		}
		// Doesn't have a matching extension (including when the typed name has
		// a dot but the wrong extension) - append the filter's first extension.
		return new File(file.getPath() + "." + extensions[0]);
	}
	
	/**
	 * Maximum number of pages to open without warning first.
	 * Our approximations are not very reliable, so if this is set too low, legitimate files may be flagged
	 * Set high enough to remain reliable
	 */
	private int maxRecommendedPages = 1000;
	/** Rough lines-per-page used to estimate .txt page count. */
	private static final int ESTIMATED_LINES_PER_PAGE = 45;
	/** Rough bytes-per-page used to estimate page count for formats we can't
	 * read a true page count from without opening them in a full editor. */
	private static final int ESTIMATED_BYTES_PER_PAGE = 3000;
	
	
	/**
	 * Getter method for the value of maxRecommendedPages.
	 * @return the value of maxRecommendedPages
	 */
	public int getMaxRecommendedPages() {
		// With the default of 1000, a warning starts at roughly 45,000 text lines or about
		// 3,000,000 counted bytes.
		return maxRecommendedPages;
	}
	
	/**
	 * Sets the maximum number of pages under which no warning is given.
	 * No validation - Large values will reduce reliability
	 * @param pages Max number of pages
	 */
	public void setMaxRecommendedPages(int pages) {
		this.maxRecommendedPages = pages;
	}
	
	
	/**
	 * Estimates the total uncompressed size of a zipped, XML-backed
	 * format (.xdk's document.xml, .odt's content.xml) by reading the zip
	 * directory alone - no inflation needed, so this stays cheap even for a
	 * multi-megabyte file. Note that invalid files may give erroneous results,
	 * but we take this risk.
	 * @param file The zip file
	 * @param entryName Name of the file within the zip
	 * @return Approximate file size in bytes, or null if unknown
	 */
	private Long xmlEntryUncompressedSize(File file, String entryName) {
		// A corrupt or non-zip file throws ZipException, an IOException, so it yields null and the
		// caller falls back to the raw file size.
		try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(file)) {
			java.util.zip.ZipEntry entry = zip.getEntry(entryName);
			if (entry == null) return null;
			// getSize is -1 when the zip directory does not record the size. That is mapped to
			// null as "unknown".
			long size = entry.getSize();
			return size >= 0 ? size : null;
		} catch (IOException e) {
			return null;
		}
	}
	
	/**
	 * Approximates the text content (excluding base64 image data) byte size of
	 * an HTML file. Reads the whole file once, then strips out inline
	 * data:...;base64 image values (which are counted by their encoded, raw
	 * bytes in the real file but don't contribute textual page content).
	 * Note that this is a very rough approximation and not valid for edge cases.
	 * @param file The HTML file
	 * @return Approximate file size (bytes), excluding images IN THE HTML (not .png files loaded as images!)
	 * @throws IOException
	 */
	private long htmlTextBytesExcludingEmbeddedImages(File file) throws IOException {
		String html = new String(Files.readAllBytes(file.toPath()), java.nio.charset.StandardCharsets.UTF_8);
		// Drops inline base64 payloads, e.g. src="data:image/png;base64,iVBOR..." becomes src="".
		// The rest is counted in UTF-8 bytes, so each Kannada character counts as 3 bytes.
		String stripped = html.replaceAll("data:[^\"']*;base64,[A-Za-z0-9+/=]*", "");
		return stripped.getBytes(java.nio.charset.StandardCharsets.UTF_8).length;
	}
	
	/**
	 * Estimates how many pages a document will have, based on the file size
	 * (except for .txt, where page count is estimated based on lines in the file).
	 * Note that this only gives a rough estimate of the actual number of pages.
	 * @param file The file to estimate the page number of
	 * @return Approximate number of pages
	 * @throws IOException
	 */
	private int estimatePageCount(File file) throws IOException {
		String name = file.getName().toLowerCase(Locale.ROOT);
		
		if (name.endsWith(".txt")) {
			try (Stream<String> lines = Files.lines(file.toPath(), java.nio.charset.StandardCharsets.ISO_8859_1)) {
				long lineCount = lines.count();
				// Integer division floors the result, e.g. 100 lines gives 2 pages. Math.max keeps
				// empty or short files at 1 page rather than 0.
				return (int) Math.max(1, lineCount / ESTIMATED_LINES_PER_PAGE);
			}
		}
		
		if (name.endsWith(".xdk") || name.endsWith(".odt")) {
			// Each format keeps its body text in a different zip entry. Only that entry's size is
			// used, not images or styles.
			String entry = name.endsWith(".xdk") ? "document.xml" : "content.xml";
			Long textBytes = xmlEntryUncompressedSize(file, entry);
			if (textBytes != null) {
				return (int) Math.max(1, textBytes / ESTIMATED_BYTES_PER_PAGE);
			}
			// Fall through to raw file size if entry size is invalid
		}
		
		if (name.endsWith(".html") || name.endsWith(".htm")) {
			return (int) Math.max(1, htmlTextBytesExcludingEmbeddedImages(file) / ESTIMATED_BYTES_PER_PAGE);
		}
		
		// Default (rtf, pdf, images, anything else): overall file size is the best
		// rough estimate available.
		long bytes = file.length();
		// e.g. a 600,000-byte RTF is estimated at 200 pages.
		return (int) Math.max(1, bytes / ESTIMATED_BYTES_PER_PAGE);
	}
	
	/**
	 * Checks whether the specified file is probably large. If so, asks the
	 * user for confirmation if they wish to open it.
	 * @param file The file to open
	 * @return True if the file is not large or the user indicates they want
	 * 		to open it anyway. False otherwise.
	 */
	private boolean confirmLargeFileIfNeeded(File file) {
		try {
			int estimatedPages = estimatePageCount(file);
			
			// The limit is inclusive: exactly maxRecommendedPages pages opens without a prompt.
			if (estimatedPages <= this.maxRecommendedPages) {
				return true;
			}
			String message = "This document is approximately " + estimatedPages
					+ " pages, which exceeds this editor's recommended limit of " + this.maxRecommendedPages
					+ " pages. Opening it may be slow, or the application may become unresponsive while it loads. Continue anyway?";
			int choice = JOptionPane.showConfirmDialog(KavanaFrame.getInstance(), message,
					"Large Document", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			
			// Closing the warning dialog returns CLOSED_OPTION, which is treated as No.
			if (choice == JOptionPane.YES_OPTION)
				return true;
			else
				return false;
		} catch (IOException e) {
			// If size cannot be read, we skip the large file check and try to open it
			return true;
		}
	}
	
	public void addNewDocument() {
		if (!confirmDiscardUnsavedChanges()) {
			return;
		}
		KavanaTextPane.getInstance().newDocument();
		// The tree refresh is queued to run after the new empty document is in place.
		SwingUtilities.invokeLater(() -> KavanaTree.getInstance().RefreshTree());
		// Clearing the name makes the next save() open the Save As dialog instead of overwriting
		// the previous file.
		KavanaTextPane.getInstance().setFileName("");
		
	}
	
	public void closeFile() {
		if (!confirmDiscardUnsavedChanges()) {
			return;
		}
		KavanaTextPane.getInstance().newDocument();
		SwingUtilities.invokeLater(() -> KavanaTree.getInstance().RefreshTree());
	}
	
	public void saveToPDF()
	{
		UIManager.put("Label.font", new Font(defaultFont, Font.PLAIN, FontSettings.defaultFontSize*96/72));
		
	    UIManager.put("FileChooser.saveButtonText", "ಸಂಗ್ರಹ");
	    UIManager.put("FileChooser.cancelButtonText", "ಮರೆ");
	    UIManager.put("FileChooser.saveButtonToolTipText", "ಸಂಗ್ರಹ");
	    UIManager.put("FileChooser.helpButtonToolTipText", "ಕೈಪಿಡಿ");
	    UIManager.put("FileChooser.lookInLabelText", "ಪಥ:");
	    UIManager.put("FileChooser.fileNameLabelText", "ಪ್ರತಿಯ ಹೆಸರು:");
	    UIManager.put("FileChooser.filesOfTypeLabelText", "ಪ್ರತಿಯ ವಿಧ:");
	    
	    JFileChooser chooser = new JFileChooser(LAST_USED_DIRECTORY) {
	        private static final long serialVersionUID = 1L;

	        @Override
	        protected JDialog createDialog(Component parent) throws HeadlessException {
	            JDialog dialog = super.createDialog(parent);
	            try {
	                BufferedImage img = ImageIO.read(getClass().getResource("/Resources/logo.png"));
	                dialog.setIconImage(img);
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	            dialog.setLocationRelativeTo(parent);
	            return dialog;
	        }
	    };
	    
	    chooser.setDialogTitle("ಪ್ರತಿಯ ಸಂಗ್ರಹ");

	    FileNameExtensionFilter pdfFilter = new FileNameExtensionFilter("pdf documents (*.pdf)", "pdf");
	    chooser.addChoosableFileFilter(pdfFilter);
	    chooser.setFileFilter(pdfFilter);
	    
	    if(chooser.showSaveDialog(textPane) == JFileChooser.APPROVE_OPTION)
	    {
	    	File f = chooser.getSelectedFile();
	    	// The .pdf extension is appended when missing, e.g. "book" becomes "book.pdf", and the
	    	// overwrite check below uses this final name.
	    	if(!f.getName().toLowerCase().endsWith(".pdf"))
	    	{
	    		f = new File(f.getParentFile(), f.getName() + ".pdf");
	    	}
	    	
	    	if(f.exists())
	    	{
	    		int choice = JOptionPane.showConfirmDialog(textPane,
	    				"ಕಡತವ \"" + f.getName() + "\" ಈಗಾಗಲೆ ಲಭ್ಯವಿದೆ.\n \u0cac\u0ca6\u0cb2\u0cbe\u0cb9\u0cbf\u0cb8\u0cb2\u0cc7?", "File Already Exists",
	    						JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
	    		// OK_OPTION and YES_OPTION share the same value, so only Yes proceeds; No and
	    		// closing the dialog skip the save.
	    		if(choice != JOptionPane.OK_OPTION) return;
	    	}
	        boolean ok = textPane.saveAsPdf(f);
	        // saveAsPdf reports failure by its return value, so the failure dialog is driven from
	        // that value.
	        if (!ok) JOptionPane.showMessageDialog(textPane, "PDF ಗೆ ಬದಲಾಯಿಸುವಲ್ಲಿ ವೈಪಲ್ಯ");
	    }
	    textPane.requestFocusInWindow();
	}
	
	/**
	 * Saves the document as a PDF with a table of contents built from the
	 * current headings navigator.
	 */
	public void saveToPDFwithTOC() {
		NavigationPane navPane = NavigationPane.getInstance();
		// Without headings there is no table of contents to build; save a plain PDF instead.
		if (navPane.isSourceEmpty(NavigationPane.HEADINGS_SOURCE)) {
			saveToPDF();
			return;
		}
		
		UIManager.put("Label.font", new Font(defaultFont, Font.PLAIN, FontSettings.defaultFontSize*96/72));
		
	    UIManager.put("FileChooser.saveButtonText", "ಸಂಗ್ರಹ");
	    UIManager.put("FileChooser.cancelButtonText", "ಮರೆ");
	    UIManager.put("FileChooser.saveButtonToolTipText", "ಸಂಗ್ರಹ");
	    UIManager.put("FileChooser.helpButtonToolTipText", "ಕೈಪಿಡಿ");
	    UIManager.put("FileChooser.lookInLabelText", "ಪಥ:");
	    UIManager.put("FileChooser.fileNameLabelText", "ಪ್ರತಿಯ ಹೆಸರು:");
	    UIManager.put("FileChooser.filesOfTypeLabelText", "ಪ್ರತಿಯ ವಿಧ:");
	    
	    JFileChooser chooser = new JFileChooser(LAST_USED_DIRECTORY) {
	        private static final long serialVersionUID = 1L;

	        @Override
	        protected JDialog createDialog(Component parent) throws HeadlessException {
	            JDialog dialog = super.createDialog(parent);
	            try {
	                BufferedImage img = ImageIO.read(getClass().getResource("/Resources/logo.png"));
	                dialog.setIconImage(img);
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	            dialog.setLocationRelativeTo(parent);
	            return dialog;
	        }
	    };
	    
	    chooser.setDialogTitle("ಪ್ರತಿಯ ಸಂಗ್ರಹ");

	    FileNameExtensionFilter pdfFilter = new FileNameExtensionFilter("pdf documents (*.pdf)", "pdf");
	    chooser.addChoosableFileFilter(pdfFilter);
	    chooser.setFileFilter(pdfFilter);
	    // Entries are read from the navigator before the dialog opens, so the TOC reflects the
	    // headings at the time of the request, whichever tab the navigator shows.
	    List<KavanaTextPane.TocEntry> tocEntries = navPane.getAllEntriesAsToc();
	    
	    // Default the Save dialog's filename to the document's own name with
	    // a .pdf extension instead of a blank prompt.
	    String path = textPane.getFileName();
	    // Strips only the last extension, e.g. "book.v2.xdk" gives "book.v2.pdf". An unsaved
	    // document (null name) defaults to "Untitled.pdf".
	    String baseName = path != null && !path.isEmpty() ? new File(path).getName().replaceFirst("\\.[^.]+$", "") : "Untitled";
	    chooser.setSelectedFile(new File(baseName + ".pdf"));
	    
	    if(chooser.showSaveDialog(textPane) == JFileChooser.APPROVE_OPTION)
	    {
	    	File file = chooser.getSelectedFile();
	    	if(!file.getName().toLowerCase().endsWith(".pdf"))
	    	{
	    		file = new File(file.getParentFile(), file.getName() + ".pdf");
	    	}
	    	if(file.exists())
	    	{
	    		int choice = JOptionPane.showConfirmDialog(textPane,
	    				"ಕಡತವ \"" + file.getName() + "\" ಈಗಾಗಲೆ ಲಭ್ಯವಿದೆ.\n \u0cac\u0ca6\u0cb2\u0cbe\u0cb9\u0cbf\u0cb8\u0cb2\u0cc7?", "ಕಡತ ಲಭ್ಯ",
	    						JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
	    		if(choice != JOptionPane.OK_OPTION) { textPane.requestFocusInWindow(); return; }
	    	}
	    	boolean ok = textPane.saveAsPdfWithToc(file, tocEntries);
	    	// The result is reported in the status bar, including the number of TOC entries
	    	// written.
	    	KavanaStatusBar.getInstance().setStatusPane(ok
	    		? "ಅನುಕ್ರಮಸಹಿತ PDF ನ್ನು "+ tocEntries.size() + " ಅನುಕ್ರಮಗಳ ಸಮೆತ ಸಂಗ್ರಹಿಸಲಾಗಿದೆ: " + file.getName()
	    		: "ಅನುಕ್ರಮಸಹಿತ PDF ನ್ನು ಸಂಗ್ರಹಿಸಲು ಸಾಧ್ಯವಾಗಲಿಲ್ಲ.");
	    }
	    textPane.requestFocusInWindow();
	}
	
	public void print()
	{
		KavanaTextPane textpane = KavanaTextPane.getInstance();
		textpane.printDocument();
		
	}
	
	
}
