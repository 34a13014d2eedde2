/*
 * Holds game-wide tuning values as public static ints that other classes read directly. None is
 * final, so any code can change a value at runtime and every reader then sees the new one; nothing
 * here checks ranges or relations between values.
 */
package unnamed;

public final class Tuning {
    public static int cellSize = 8;
    public static int lastColumn = 5;
    public static int layoutCount = 3;
    public static int maxColours = 7;
    public static int levelMessageCount = 21;
    public static int tipCount = 11;
    public static int framesPerColour = 8;
    public static int startTimeLimit = 30429;
    public static int levelTimeLimit = 60429;
    /**
     * Each key bit is a distinct power of two (2, 4, 16, 32, 64, 256, 512), so several keys can be
     * set in one int mask and each tested with &.
     */
    public static int upKeyBit = 2;
    public static int downKeyBit = 64;
    public static int leftKeyBit = 4;
    public static int rightKeyBit = 32;
    public static int fireKeyBit = 256;
    public static int poundKeyBit = 512;
    public static int starKeyBit = 16;
    public static int maxLevel = 1000;
    public static int splashDelay = 3000;
    public static int hintDuration = 2000;
    public static int hudMargin = 5;
    public static int startExtrasPeriod = 10;
    public static int shortDelay = 500;
    public static int chainSettleTime = 1000;
    public static int longDelay = 2000;
    public static int bannerTime = 5000;
    public static int fadeSteps = 20;
    public static int maxCombo = 15;
    public static int goalCloseBlocks = 10;
    public static int goalLastBlocks = 5;
    public static int progressBarColour = 16301860;
    public static int leftBound = -21;
    public static int topBound = -22;
    public static int scoreLimit = 10000;
    public static int minGroupSize = 3;
    public static int percentFull = 100;
    public static int maxPacketSize = 1400;
    public static int connectTimeout = 3000;
    public static int minLevel = 2;
    public static int maxTargetStep = 4;
    public static int targetGrowth = 15;
    public static int targetPerStep = 40;
    public static int pauseDelay = 500;
    public static int startColours = 4;
    public static int rowSpan = 26;
    public static int pulseRate = 5;
    public static int fullBonusChain = 6;
    public static int maxScroll = 50;
    /**
     * The three time bonus chain lengths rise 6, 9, 15, and the largest equals maxCombo.
     */
    public static int timeBonusChain = 6;
    public static int doubleTimeBonusChain = 9;
    public static int tripleTimeBonusChain = 15;
    public static int timeBonus = 4000;
    public static int rollRange = 100;
    public static int goalNearBlocks = 20;
    public static int queueLimit = 100;
    public static int rangeLimit = 2500;
    public static int pageCount = 3;
    public static int stepCount = 2;
    public static int listMargin = 40;
    public static int bombScoreStep = 1000;
    public static int maxBombs = 3;
    public static int spawnsPerRaise = 10;
    public static int bonusTargetStep = 2;
    public static int comboDivisor = 4;
    public static int comboPoints = 10;
    public static int levelBonusFactor = 10;
    public static int blockScore = 100;
    public static int specialScore = 500;
    /**
     * Rolls of 0 to 99 above this redraw the rare colour, so it is kept about one time in ten.
     */
    public static int rareThreshold = 9;
    public static int indicatorGap = 4;
}
