package unnamed;

/**
 * Shared defaults kept as mutable statics. GameConfig extends this class with layout values.
 */
public class BaseConfig {
    public static int titleLevel = 5;          
    public static int labelSize = 15;           
    public static int soundEnabled = 0;          
    public static int vibrateEnabled = 0;    
    public static int maxLives = 6;              
    public static int lineSpacing = 5;    
    public static int splashDelayMs = 4000;       
}
