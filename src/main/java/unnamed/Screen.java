/*
 * Holds a menu-owned screen's state: the canvas size read once at construction, and a gameState
 * that freeze parks at 1000 while savedState keeps the running value for unfreeze. Input and
 * render hooks do nothing at this level, and formatTime turns milliseconds into clock text.
 */
package unnamed;

public class Screen extends BaseScreen {
  public MainMenu owner;
  public int gameMode;
  public int gameState;
  public int savedState;
  public int canvasHeight;
  public int canvasWidth;
  public int stateTicks;
  public WrappedText transition;
  public boolean backgroundDrawn;

  public Screen(MainMenu owner)
  {
    this.owner = owner;
    this.canvasWidth = BaseScene.getScreenWidth();
    this.canvasHeight = BaseScene.getScreenHeight();
    this.stateTicks = 1;
  }

  public boolean onPress(int value)
  {
    return false;
  }

  public boolean onRelease(int value)
  {
    return false;
  }

  public void render(SpriteCanvas graphics)
  {
  }
  public final void freeze() {
    // A gameState of 1000 marks a frozen screen, so freezing twice keeps the first saved value.
    if (this.gameState == 1000)
      return;
    this.savedState = this.gameState;
    this.gameState = 1000;
  }
  public void unfreeze() {
    // gameState is restored at once, so a freeze that follows saves the running state.
    this.gameState = this.savedState;
  }
  /**
   * Whole hours and minutes are taken out of the lower units. Minutes get a leading zero only when
   * hours are shown: 3725000 gives "1:02:05", while 65000 gives "1:05".
   */
  public static String formatTime(int millis)
  {
    int seconds = millis / 1000;
    int minutes = seconds / 60;
    int hours = minutes / 60;
    if (minutes > 0) {
      seconds -= minutes * 60;
    }
    if (hours > 0) {
      minutes -= hours * 60;
    }

    String secondsText;
    if (seconds >= 10) {
      secondsText = String.valueOf(seconds);
    }
    else {
      secondsText = "0" + seconds;
    }

    String minutesText;
    if ((minutes < 10) && (hours != 0)) {
      minutesText = "0" + minutes;
    }
    else {
      minutesText = String.valueOf(minutes);
    }

    String result;
    if (hours > 0) {
      result = hours + ":" + minutesText + ":" + secondsText;
    }
    else {
      result = minutesText + ":" + secondsText;
    }

    return result;
  }
}
