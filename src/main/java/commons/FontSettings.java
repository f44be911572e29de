/*
 * Builds one font per script at a size chosen from the screen width and lets the program switch
 * the shared default font by a language label. The static block runs once at class load: it picks
 * the size with calculateFontSize, loads each font file through Custom.get_customFont and records
 * the default font, name and size. setSelectedLanguage then swaps defaultFont for one of those
 * preloaded fonts, points DefaultFontFile at the matching file through setDefaultFontFile, and
 * reloads that file only to refresh defaultFontName. All state is static, so a call on any
 * instance changes it for the whole program.
 */
package commons;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;

public class FontSettings {
	
	/**
	 * Starts as the font loaded from DefaultFontFile and is replaced by setSelectedLanguage with
	 * one of the per-script fonts below.
	 */
	public static Font defaultFont;
	public static Font KannadaFont;
	public static Font TeluguFont;
	public static Font MarathiFont;
	public static Font DevnagariFont;
	public static Font EnglishFont;
	public static Font BengaliFont;
	public static Font TamilFont;
	public static Font PunjabiFont;
	public static Font GujaratiFont;
	public static Font OdiyaFont;
	public static Font MalayalamFont;

	/**
	 * Taken from a fresh load of DefaultFontFile, not read from defaultFont, so it stays correct
	 * only while the file and font switches agree.
	 */
	public static String defaultFontName;
	
	/**
	 * Set once by the static block; setSelectedLanguage reuses it when reloading a font for its
	 * name.
	 */
	public static int defaultFontSize;
	public static int defaultTextFontSize = 11;

	/**
	 * Public and mutable: setDefaultFontFile overwrites it, and the name refresh in
	 * setSelectedLanguage reads it afterwards.
	 */
	public static String DefaultFontFile = "KavanaSans-Regular.ttf";

	
	/**
	 * Per-script file names, read by the static block to load fonts and by setDefaultFontFile to
	 * repoint DefaultFontFile.
	 */
	private static String KannadaFontFile = "KavanaSans-Regular.ttf";
	private static String TeluguFontFile = "KavanaSans-Regular.ttf";
	private static String MarathiFontFile = "KavanaSans-Regular.ttf";
	private static String DevnagariFontFile = "KavanaSans-Regular.ttf";
	private static String EnglishFontFile = "KavanaSans-Regular.ttf";
	private static String BengaliFontFile = "KavanaSans-Regular.ttf";
	private static String TamilFontFile = "KavanaSans-Regular.ttf";
	private static String PunjabiFontFile = "KavanaSans-Regular.ttf";
	private static String OdiyaFontFile = "KavanaSans-Regular.ttf";
	private static String GujaratiFontFile = "KavanaSans-Regular.ttf";
	private static String MalayalamFontFile = "KavanaSans-Regular.ttf";


	static {
        Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
        int screenWidth = dim.width;               
        
        // The float is truncated to int, so a 1366-pixel-wide screen gives 10.0f and a size of 10.
        int fontSize = (int) calculateFontSize(screenWidth);
        
        defaultFont = Custom.get_customFont(fontSize, DefaultFontFile);
       defaultFontName = Custom.get_customFont(fontSize, DefaultFontFile).getFontName();
       defaultFontSize = fontSize;
       
    
       // Every script font uses the same screen-based size, so switching language changes the face
       // but not the size.
       KannadaFont = Custom.get_customFont(fontSize, KannadaFontFile);
       TeluguFont = Custom.get_customFont(fontSize, TeluguFontFile);
       MarathiFont = Custom.get_customFont(fontSize, MarathiFontFile);
       DevnagariFont = Custom.get_customFont(fontSize, DevnagariFontFile);
       EnglishFont = Custom.get_customFont(fontSize, EnglishFontFile);
       BengaliFont = Custom.get_customFont(fontSize, BengaliFontFile);
       TamilFont = Custom.get_customFont(fontSize, TamilFontFile);
       PunjabiFont = Custom.get_customFont(fontSize, PunjabiFontFile);
       OdiyaFont = Custom.get_customFont(fontSize, OdiyaFontFile);
       GujaratiFont = Custom.get_customFont(fontSize, GujaratiFontFile);
       MalayalamFont = Custom.get_customFont(fontSize, MalayalamFontFile);

    }
	
	   /**
	    * A null label makes the String switch throw NullPointerException before any field changes.
	    */
	   public void setSelectedLanguage(String SelectedLanguage) {
		   switch (SelectedLanguage) {
	        case "\u0c95\u0ca8\u0ccd\u0ca8\u0ca1":
	            defaultFont = KannadaFont;
	            break;
	        case "\u0c24\u0c46\u0c32\u0c41\u0c17\u0c41":
	            defaultFont = TeluguFont;
	            break;
	        case "\u092e\u0930\u093e\u0920\u0940":
	            defaultFont = MarathiFont;
	            break;
	        case "\u0939\u093f\u0902\u0926\u0940":
	            defaultFont = DevnagariFont;
	            break;
	        // This label and the one before it both map to DevnagariFont.
	        case "\u0938\u0902\u0938\u094d\u0915\u0943\u0924":
	            defaultFont= DevnagariFont;
	            break;
	        case "English":
	            defaultFont = EnglishFont;
	            break;
	        case "\u09ac\u09be\u0982\u09b2\u09be":
	            defaultFont = BengaliFont;
	            break;
	        case "\u0ba4\u0bae\u0bbf\u0bb4\u0bcd":
	           defaultFont = TamilFont;
	            break;
	        case "\u0a2a\u0a70\u0a1c\u0a3e\u0a2c\u0a40":
	           defaultFont = PunjabiFont;
	            break;
	        case "\u0a97\u0ac1\u0a9c\u0ab0\u0abe\u0aa4\u0ac0":
	           defaultFont = GujaratiFont;
	            break;
	        case "\u0b13\u0b21\u0b3c\u0b3f\u0b06":
	           defaultFont = OdiyaFont;
	            break;
	        case "\u0d2e\u0d32\u0d2f\u0d3e\u0d33\u0d02":
	           defaultFont = MalayalamFont;
	            break;
	        // An unlisted label falls back to KannadaFont; setDefaultFontFile has the same
	        // fallback, so the font and its recorded name still match.
	        default:
	            defaultFont = KannadaFont;
	     }
		   // Must run before the next line, which reads DefaultFontFile to get the new font name.
		   setDefaultFontFile(SelectedLanguage);
		   defaultFontName = Custom.get_customFont(defaultFontSize, DefaultFontFile).getFontName();
	   }
	   
	   /**
	    * Uses the same labels and fallback as setSelectedLanguage; a label added to only one
	    * switch would pair that font with the fallback file's name.
	    */
	   private static void setDefaultFontFile(String SelectedLanguage) {
		   switch (SelectedLanguage) {
	        case "\u0c95\u0ca8\u0ccd\u0ca8\u0ca1":
	        	DefaultFontFile = KannadaFontFile;
	            break;
	        case "\u0c24\u0c46\u0c32\u0c41\u0c17\u0c41":
	        	DefaultFontFile = TeluguFontFile;
	            break;
	        case "\u092e\u0930\u093e\u0920\u0940":
	        	DefaultFontFile = MarathiFontFile;
	            break;
	        case "\u0939\u093f\u0902\u0926\u0940":
	        	DefaultFontFile = DevnagariFontFile;
	            break;
	        case "\u0938\u0902\u0938\u094d\u0915\u0943\u0924":
	        	DefaultFontFile= DevnagariFontFile;
	            break;
	        case "English":
	        	DefaultFontFile = EnglishFontFile;
	            break;
	        case "\u09ac\u09be\u0982\u09b2\u09be":
	        	DefaultFontFile = BengaliFontFile;
	            break;
	        case "\u0ba4\u0bae\u0bbf\u0bb4\u0bcd":
	        	DefaultFontFile = TamilFontFile;
	            break;
	        case "\u0a2a\u0a70\u0a1c\u0a3e\u0a2c\u0a40":
	        	DefaultFontFile = PunjabiFontFile;
	            break;
	        case "\u0a97\u0ac1\u0a9c\u0ab0\u0abe\u0aa4\u0ac0":
	        	DefaultFontFile = GujaratiFontFile;
	            break;
	        case "\u0b13\u0b21\u0b3c\u0b3f\u0b06":
	        	DefaultFontFile = OdiyaFontFile;
	            break;
	        case "\u0d2e\u0d32\u0d2f\u0d3e\u0d33\u0d02":
	        	DefaultFontFile = MalayalamFontFile;
	            break;
	        default:
	        	DefaultFontFile = KannadaFontFile;
	     }
	   }

	    /**
	     * Bounds are inclusive: up to 800 gives 8, 801 to 1200 gives 9, 1201 to 1920 gives 10, and
	     * anything wider, such as 2560, gives 11.
	     */
	    private static float calculateFontSize(int screenWidth) {
	        if (screenWidth <= 800) {
	            return 8.0f;
	        } else if (screenWidth <= 1200) {
	            return 9.0f;
	        } else if (screenWidth <= 1920) {
	            return 10.0f;
	        } else {
	            return 11.0f;
	        }
	    }
	
}
