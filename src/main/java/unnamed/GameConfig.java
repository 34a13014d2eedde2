package unnamed;

/**
 * Shared layout and timing values kept as mutable statics. PlayScene subtracts itemWidth from the
 * resume banner's origin.
 */
public final class GameConfig extends BaseConfig {
    public static int requestTimeoutMs = 5000;       
    public static int maxRetries = 3;               
    public static int maxGarbageRows = 5;               
    /**
     * Milliseconds between piece spawns when a game starts. GameScreen.enterLevel takes 500 off
     * at levels 5, 15, 20, 25, 30, 35 and 40, reaching its 500 floor at level 40.
     */
    public static int startSpawnInterval = 4000;
    public static int bannerHeight = 20;           
    public static int menuColumns = 4;              
    public static int offsetX = 0;                 
    public static int offsetY = 0;                  
    public static int markerFrameCount = 6;
    public static int challengeTarget = 24;
    public static int itemWidth = 20;
    public static int itemHeight = 45;
    public static int padding = 20;
    public static int borderWidth = 4;
    /**
     * Pixels a steered piece moves per frame at 25 frames a second while an arrow is held;
     * Playfield.shift scales it to the frame rate GameScreen measures.
     */
    public static int moveStep = 2;
}
