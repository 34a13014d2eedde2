package unnamed;

/**
 * The fields are public and non-final, so any code may change them, and readers see the value at
 * the time of use.
 */
public final class Tuning {
    public static int cellSize = 8;
    public static int initialLives = 5;
    public static int startDelay = 3;
    public static int bonusTimer = 7;
    public static int menuRowHeight = 21;
    public static int textPadding = 11;
    public static int iconSize = 8;
    public static int seedA = 30429;
    public static int seedB = 60429;
    public static int playerSpeed = 2;
    public static int tileWidth = 64;
    public static int borderWidth = 4;
    public static int halfTile = 32;
    public static int bufferSize = 256;
    public static int maxBuffer = 512;
    public static int frameSize = 16;
    public static int msPerSecond = 1000;
    public static int splashDelay = 3000;
    public static int hintDelay = 2000;
    public static int hudMargin = 5;
    public static int scoreStep = 10;
    public static int shortDelay = 500;
    public static int mediumDelay = 1000;
    public static int longDelay = 2000;
    public static int bannerDelay = 5000;
    public static int fadeSteps = 20;
    public static int maxCombo = 15;
    public static int comboWindow = 10;
    public static int pauseLimit = 5;
    /**
     * Packed 0xRRGGBB, here 0xF8BF24.
     */
    public static int backgroundColor = 16301860;
    public static int leftBound = -21;
    public static int topBound = -22;
    public static int scoreLimit = 10000;
    public static int retryCount = 3;
    public static int percentFull = 100;
    public static int maxPacketSize = 1400;
    public static int connectTimeout = 3000;
    public static int minLevel = 2;
    public static int spawnCount = 4;
    public static int titleRowHeight = 15;
    public static int panelMargin = 40;
    public static int pauseDelay = 500;
    public static int iconRows = 4;
    public static int rowSpan = 26;
    public static int pulseRate = 5;
    public static int turnLimit = 6;
    public static int maxScroll = 50;
    public static int flashCount = 6;
    public static int gridSteps = 9;
    public static int hitRadius = 15;
    public static int cacheDelay = 4000;
    public static int maxEntries = 100;
    public static int alertDelay = 20;
    public static int queueLimit = 100;
    public static int rangeLimit = 2500;
    public static int pageCount = 3;
    public static int stepCount = 2;
    public static int listMargin = 40;
    public static int bombScoreStep = 1000;
    public static int maxBombs = 3;
    public static int cellRowCount = 10;
    public static int bonusTargetStep = 2;
    public static int comboDivisor = 4;
    public static int comboPoints = 10;
    public static int levelBonusFactor = 10;
    public static int lineScore = 100;
    public static int specialScore = 500;
    /**
     * Rolls of 0 to 99 above this redraw the rare colour, so it is kept about one time in ten.
     */
    public static int rareThreshold = 9;
    public static int indicatorGap = 4;
}
