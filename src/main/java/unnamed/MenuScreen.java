/*
 * Builds one menu screen as a tree of widgets. The layout is chosen by a mode number in the
 * constructor, and the owning MainMenu is registered as the handler for the button actions and key
 * triggers. Each builder sizes a frame Container from a sprite frame and fills it with a backdrop,
 * labels and button rows made through the owner. Key triggers pair key codes with action numbers.
 * The records screen (mode 6) and the help screen (mode 5) keep page, pageCount, titleLabel and
 * bodyLabel, which changeRecordsPage and changeHelpPage rewrite later. The two sparkle sprites are
 * kept outside the child tree, so update and render drive them after the superclass.
 */
package unnamed;

import java.util.Vector;

/**
 * Apart from the static cheat check, everything this screen shows is built in the constructor.
 * Only the page-change methods modify it afterwards.
 */
public final class MenuScreen extends BaseScreen {

   /**
    * Layout selector read by the constructor's switch. Modes 4 to 18 and 20 have cases. Any other
    * value builds no widgets but still registers the owner as handler.
    */
   public int mode;
   /**
    * Supplies the button-row factories, the game data that is displayed, currentScreen (used to
    * detect an overlay) and music control. It is also registered as this screen's handler.
    */
   private MainMenu owner;
   /**
    * Reassigned by each builder. Frames and button containers are sized from its width and height,
    * so it must be created before those sizes are read.
    */
   private ButtonWidget backdrop;
   /**
    * Besides choosing the font, buildResults also uses this font's height to size its button
    * container.
    */
   private int itemFont;
   private int focusFont;
   /**
    * Non-null only in modes 5 and 6, so the page-change methods can be used only on those screens.
    */
   private WrappedText titleLabel;
   private WrappedText bodyLabel;
   /**
    * Scrolling body container, set only in mode 5. changeHelpPage resets its scroll and
    * recalculates its height, so that method depends on mode 5.
    */
   private Container panel;
   /**
    * Current page index. The page-change methods clamp it into 0 to pageCount-1 when stepping by
    * one.
    */
   private int page;
   private int pageCount;
   /**
    * Animated sprites that are never added as children. They stay null unless a layout calls
    * addLeftSparkles or addRightSparkles.
    */
   private Sprite rightSparkles;
   private Sprite leftSparkles;
   public static int LAYER_BASE = 0;
   public static int LAYER_LOW = 1;
   public static int LAYER_MID = 2;
   public static int LAYER_HIGH = 3;
   /**
    * Equal to LAYER_HIGH, so children added at either value share layer 3.
    */
   public static int LAYER_TOP = 3;
   /**
    * Child index (3 to 6) of the More games banner that is shown and that select opens.
    */
   public static int linkIndex = 3;

   // Advances through the key sequence; a wrong key restarts it.
   public static void checkCheatCode(int keyCode) {
      // Once cheatEntered is set, further keys are ignored. Example with a three-key sequence:
      // correct keys move cheatProgress to 1, 2 and then 3, which equals the length and sets the
      // flag.
      if(!MainMenu.cheatEntered) {
         // cheatProgress is always below cheatKeys.length here, because reaching the length sets
         // cheatEntered and stops further indexing.
         if(keyCode == MainMenu.cheatKeys[MainMenu.cheatProgress]) {
            if(++MainMenu.cheatProgress == MainMenu.cheatKeys.length) {
               MainMenu.cheatEntered = true;
            }
         } else {
            // The key that broke the sequence is not re-tested as a possible first key, so the
            // whole sequence has to be entered again from its start.
            MainMenu.cheatProgress = 0;
         }
      }
   }

   /**
    * The text argument is used only by modes 11 (message body) and 18 (label above the buttons).
    * Every path ends by registering the owner as handler, after all children and triggers exist.
    */
   public MenuScreen(MainMenu owner, int mode, String text) {
      this.owner = owner;
      this.mode = mode;
      this.itemFont = 0;
      this.focusFont = 1;
      this.backdrop = null;
      this.rightSparkles = null;
      this.leftSparkles = null;
      this.titleLabel = null;
      this.bodyLabel = null;
      this.panel = null;
      this.mapKeys = true;
      // Each case adds its own backdrop, frame, buttons, soft keys and triggers. Style is set only
      // in the modes that call setStyle.
      switch(mode) {
      case 4: {
         int logoY;
         // Places the logo so its frame fits above the bottom edge, clamped at 0. Example: on a
         // 128-pixel-high screen with a 140-pixel frame, 128 - 140 = -12 becomes 0.
         if((logoY = MainMenu.screenHeight - SpriteCanvas.getFrameHeight(1)) < 0) {
            logoY = 0;
         }

         this.backdrop = new ButtonWidget(1, 3);
         this.backdrop.setPosition(MainMenu.screenWidth / 2, MainMenu.screenHeight / 2);
         this.addChild(this.backdrop, LAYER_BASE);
         // Label string ids, paired by index with the action ids below: 112 with 20, 49 with 47,
         // and so on. Six buttons are made because count is actions.length.
         int[] labels = new int[]{112, 49, 136, 114, 113, 43};
         ButtonWidget logo = new ButtonWidget(28, 24);
         logo.setPosition(MainMenu.screenWidth, logoY);
         this.addChild(logo, LAYER_BASE);
         ButtonWidget menuFrame = new ButtonWidget(33, 20);
         // Example: a screen 176 wide and a frame 120 wide give (176 - 120) / 8 = 7.
         int frameX = (MainMenu.screenWidth - menuFrame.width) / 8;
         // Centres the frame vertically in the space below the logo's height. Example: screen 208,
         // logo 40, frame 100 gives 40 + 84 - 50 = 74.
         int frameY = logo.height + (MainMenu.screenHeight - logo.height) / 2 - menuFrame.height / 2;
         menuFrame.setPosition(frameX, frameY);
         this.addChild(menuFrame, LAYER_BASE);
         ButtonWidget leftSoftKey = new ButtonWidget(25, 0);
         // This screen gets only a left soft key, anchored to the bottom-left corner.
         placeSoftKeys(leftSoftKey, null);
         this.addChild(leftSoftKey, LAYER_BASE);
         int[] actions = new int[]{20, 47, 49, 21, 32, 28};
         int frameWidth = menuFrame.width;
         int frameHeight = menuFrame.height;
         int centerX = frameX + frameWidth / 2;
         int centerY = frameY + frameHeight / 2;
         // The button panel is centred on the frame and given the frame's full size, so the
         // buttons lay out inside it.
         this.addMenuPanel(labels, actions, actions.length, centerX, centerY, frameWidth, frameHeight);
         // The BaseConfig fields are added here as plain pixel offsets from the frame corners.
         this.addLeftSparkles(frameX + menuFrame.width + BaseConfig.leftSparkleDx, frameY + menuFrame.height - BaseConfig.leftSparkleDy);
         this.addRightSparkles(frameX + BaseConfig.rightSparkleDx, frameY + menuFrame.height / 2 + BaseConfig.rightSparkleDy);
         break;
      }
      case 5: {
         // Six help pages. The title (122) and body (129) strings set below are the same ones
         // changeHelpPage shows for page 0, so no page change is needed at construction.
         this.page = 0;
         this.pageCount = 6;
         this.backdrop = new ButtonWidget(1, 3);
         this.backdrop.setPosition(MainMenu.screenWidth / 2, MainMenu.screenHeight / 2);
         this.addChild(this.backdrop, LAYER_BASE);
         ButtonWidget frame = new ButtonWidget(34, 3);
         frame.setPosition(MainMenu.screenWidth / 2, MainMenu.screenHeight / 2);
         this.addChild(frame, LAYER_BASE);
         this.titleLabel = new WrappedText(StringTable.getString(122), false, 1);
         this.titleLabel.setPosition(MainMenu.screenWidth / 2, frame.getPosY() - frame.height / 2 + 4);
         this.titleLabel.anchor = 17;
         this.addChild(this.titleLabel, LAYER_BASE);
         this.panel = new Container();
         this.panel.active = true;
         this.panel.scrollable = true;
         ButtonWidget upArrow = new ButtonWidget(27, 17);
         ButtonWidget downArrow = new ButtonWidget(26, 33);
         int arrowWidth = SpriteCanvas.getFrameWidth(27);
         int arrowHeight = SpriteCanvas.getFrameHeight(27);
         // The up arrow sits inside the frame's right edge, one arrow width plus the border in,
         // and four arrow heights above the frame's bottom.
         upArrow.setPosition(MainMenu.screenWidth / 2 + frame.width / 2 - arrowWidth - GameConfig.borderWidth, MainMenu.screenHeight / 2 + frame.height / 2 - arrowHeight * 4 - GameConfig.borderWidth / 2);
         // The down arrow shares the up arrow's x and sits one arrow height plus a border above
         // the frame's bottom.
         downArrow.setPosition(MainMenu.screenWidth / 2 + frame.width / 2 - arrowWidth - GameConfig.borderWidth, MainMenu.screenHeight / 2 + frame.height / 2 - arrowHeight - GameConfig.borderWidth);
         this.addChild(upArrow, LAYER_BASE);
         this.addChild(downArrow, LAYER_BASE);
         int lineHeight = SpriteCanvas.getFontHeight(2);
         this.panel.anchor = 3;
         this.panel.setPosition(MainMenu.screenWidth / 2, MainMenu.screenHeight / 2 + lineHeight / 2 + GameConfig.padding / 8);
         // Shrinks the panel by one body line plus padding in height, leaving room for the title
         // drawn above it.
         this.panel.setSize(frame.width - GameConfig.itemHeight, frame.height - lineHeight - GameConfig.padding);
         this.panel.setScrollButtons(upArrow, downArrow);
         this.addChild(this.panel, LAYER_HIGH);
         // Body text is positioned inside the panel and sized to it, then laid out before it is
         // added. The scroll step is one font-2 line, so each scroll moves by one line of body
         // text.
         this.bodyLabel = new WrappedText(StringTable.getString(129), true, 2);
         this.bodyLabel.setPosition(this.panel.width / 2, 0);
         this.bodyLabel.setSize(this.panel.width, this.panel.height);
         this.bodyLabel.anchor = 17;
         this.bodyLabel.relayout();
         this.panel.setScrollStep(lineHeight);
         this.panel.addChild(this.bodyLabel, LAYER_MID);
         ButtonWidget rightSoftKey = new ButtonWidget(24, 36);
         placeSoftKeys(null, rightSoftKey);
         this.addChild(rightSoftKey, LAYER_BASE);
         // Key code to action pairs. Modes 5 and 6 map the same codes -103 and -104, to 33/34 here
         // and to 36/37 in mode 6.
         this.addTrigger(-106, 11, null);
         this.addTrigger(-103, 33, null);
         this.addTrigger(-104, 34, null);
         break;
      }
      case 6: {
         this.page = 0;
         this.pageCount = 3;
         this.backdrop = new ButtonWidget(1, 3);
         this.backdrop.setPosition(MainMenu.screenWidth / 2, MainMenu.screenHeight / 2);
         this.addChild(this.backdrop, LAYER_BASE);
         this.titleLabel = new WrappedText(StringTable.getString(77), false, 1);
         this.titleLabel.anchor = 17;
         // Unlike the mode 5 panel, this container is not scrollable and is not stored in the
         // panel field.
         Container infoPanel = new Container();
         infoPanel.active = true;
         infoPanel.anchor = 3;
         infoPanel.setPosition(MainMenu.screenWidth / 2, MainMenu.screenHeight / 2);
         // Created with string 77 only as a placeholder; changeRecordsPage(0) below replaces it
         // with the page 0 text.
         this.bodyLabel = new WrappedText(StringTable.getString(77), true, 2);
         this.bodyLabel.anchor = 17;
         infoPanel.addChild(this.bodyLabel, LAYER_MID);
         // This must follow the creation of titleLabel and bodyLabel and the setting of
         // page and pageCount, because it writes page 0 into both labels.
         this.changeRecordsPage(0);
         // Read from sprite frame 34 directly, because infoPanel needs these dimensions as well as
         // the widget made from the same frame.
         int frameWidth = SpriteCanvas.getFrameWidth(34);
         int frameHeight = SpriteCanvas.getFrameHeight(34);
         ButtonWidget frame = new ButtonWidget(34, 3);
         frame.setPosition(MainMenu.screenWidth / 2, MainMenu.screenHeight / 2);
         this.addChild(frame, LAYER_BASE);
         infoPanel.setSize(frameWidth, frameHeight);
         this.titleLabel.setPosition(MainMenu.screenWidth / 2, frame.getPosY() - frame.height / 2 + 4);
         this.addChild(this.titleLabel, LAYER_BASE);
         // The body starts one font-1 line plus half the padding from the panel's top, and its
         // height is reduced by that line.
         this.bodyLabel.setPosition(infoPanel.width / 2, SpriteCanvas.getFontHeight(1) + GameConfig.padding / 2);
         this.bodyLabel.setSize(infoPanel.width, infoPanel.height - SpriteCanvas.getFontHeight(1));
         this.addChild(infoPanel, LAYER_HIGH);
         ButtonWidget rightSoftKey = new ButtonWidget(24, 36);
         placeSoftKeys(null, rightSoftKey);
         this.addChild(rightSoftKey, LAYER_BASE);
         this.addTrigger(-106, 11, null);
         this.addTrigger(-103, 36, null);
         this.addTrigger(-104, 37, null);
         // Sparkle layout depends on screen width. Below 160 only the left sprite is used. From
         // 160 to 199 both are used. From 200 up both are used with other offsets. Example: width
         // 176 takes the middle branch.
         if(MainMenu.screenWidth < 160) {
            this.addLeftSparkles(frame.posX, frame.getPosY() + 40);
         } else if(MainMenu.screenWidth < 200) {
            this.addLeftSparkles(frame.posX - frame.width / 2, frame.getPosY() - 40);
            this.addRightSparkles(frame.posX, frame.getPosY() + 40);
         } else {
            this.addRightSparkles(frame.posX - frame.width / 2 + 5, frame.getPosY() - 40);
            this.addLeftSparkles(frame.posX, frame.getPosY() + 60);
         }
         break;
      }
      case 7: {
         // When the owner already has a current screen, the backdrop and left soft key are left
         // out, so the settings panel shows over that screen.
         if(this.owner.currentScreen == null) {
            this.backdrop = new ButtonWidget(1, 3);
            this.backdrop.setPosition(MainMenu.screenWidth / 2, MainMenu.screenHeight / 2);
            this.addChild(this.backdrop, LAYER_BASE);
         }

         WrappedText heading = new WrappedText(StringTable.getString(65), false, 1);
         heading.anchor = 17;
         // buildSettings adds the heading itself, inside its frame.
         this.buildSettings(heading);
         ButtonWidget rightSoftKey = new ButtonWidget(24, 36);
         ButtonWidget leftSoftKey = null;
         if(this.owner.currentScreen == null) {
            leftSoftKey = new ButtonWidget(25, 36);
         }

         placeSoftKeys(leftSoftKey, rightSoftKey);
         this.addChild(rightSoftKey, LAYER_BASE);
         if(this.owner.currentScreen == null) {
            this.addChild(leftSoftKey, LAYER_BASE);
         }

         this.addTrigger(-106, 11, null);
         // Two key codes, -106 and -22, both map to action 11.
         this.addTrigger(-22, 11, null);
         break;
      }
      case 8:
         // buildGameChoice adds its own backdrop, triggers and soft keys.
         this.buildGameChoice();
         this.setStyle(BaseScreen.NO_COLOR, -1, false);
         break;
      case 9: {
         WrappedText heading = new WrappedText(StringTable.getString(59), false, 1);
         heading.anchor = 17;
         // Three buttons: labels 45, 114 and 47 paired with actions 41, 21 and 42.
         this.buildMenuWithLabel(new int[]{45, 114, 47}, new int[]{41, 21, 42}, 3, heading);
         ButtonWidget leftSoftKey = new ButtonWidget(25, 36);
         placeSoftKeys(leftSoftKey, null);
         this.addChild(leftSoftKey, LAYER_BASE);
         this.setStyle(BaseScreen.NO_COLOR, -1, false);
         break;
      }
      case 10: {
         // The trigger is added before the menu is built, and it maps key code -106 to action 39.
         this.addTrigger(-106, 39, null);
         // The two-button choice dialogs (modes 10, 13, 14, 15 and 16) all use labels 60 and 61.
         // Only the question string and the action pair differ: 12/13 here, 14/15, 29/11, 39/11
         // and 31/11.
         this.buildChoiceMenu(new int[]{60, 61}, new int[]{12, 13}, 2, StringTable.getString(58));
         ButtonWidget rightSoftKey = new ButtonWidget(24, 0);
         placeSoftKeys(null, rightSoftKey);
         this.addChild(rightSoftKey, LAYER_BASE);
         this.setStyle(BaseScreen.NO_COLOR, -1, false);
         break;
      }
      case 11:
         this.buildMessage(text);
         this.setStyle(BaseScreen.NO_COLOR, -1, false);
         break;
      case 12:
         this.addTrigger(-106, 29, null);
         this.addTrigger(-105, 11, null);
         this.buildSplashScreen();
         // 16777215 is 0xFFFFFF, passed here and in mode 13 in place of BaseScreen.NO_COLOR.
         this.setStyle(16777215, -1, false);
         break;
      case 13: {
         // Unlike the other choice dialogs, mode 13 adds no key triggers.
         this.buildChoiceMenu(new int[]{60, 61}, new int[]{14, 15}, 2, StringTable.getString(62));
         this.setStyle(16777215, -1, false);
         ButtonWidget leftSoftKey = new ButtonWidget(25, 0);
         placeSoftKeys(leftSoftKey, null);
         this.addChild(leftSoftKey, LAYER_BASE);
         break;
      }
      case 14: {
         this.buildChoiceMenu(new int[]{60, 61}, new int[]{29, 11}, 2, StringTable.getString(63));
         ButtonWidget rightSoftKey = new ButtonWidget(24, 0);
         placeSoftKeys(null, rightSoftKey);
         this.addChild(rightSoftKey, LAYER_BASE);
         this.addTrigger(-106, 11, null);
         this.setStyle(BaseScreen.NO_COLOR, -1, false);
         break;
      }
      case 15: {
         int[] labels = new int[]{60, 61};
         int[] actions = new int[]{39, 11};
         // Music is switched off through the owner before the dialog is built.
         this.owner.setMusic(false);
         this.buildChoiceMenu(labels, actions, 2, StringTable.getString(64));
         this.setStyle(BaseScreen.NO_COLOR, -1, false);
         break;
      }
      case 16:
         this.addTrigger(-106, 11, null);
         // The trigger maps -106 to action 11, the same action as the dialog's second button.
         this.buildChoiceMenu(new int[]{60, 61}, new int[]{31, 11}, 2, StringTable.getString(76));
         this.setStyle(BaseScreen.NO_COLOR, -1, false);
         break;
      case 17:
         // buildResults adds the left soft key itself.
         this.buildResults(new int[]{56, 47}, new int[]{19, 39}, 2);
         this.setStyle(BaseScreen.NO_COLOR, -1, false);
         break;
      case 18: {
         // The caller's text becomes the wrapped label at the top of the frame, above the buttons.
         this.buildLabeledMenu(new int[]{50, 48}, new int[]{47, 39}, 2, text);
         ButtonWidget leftSoftKey = new ButtonWidget(25, 0);
         placeSoftKeys(leftSoftKey, null);
         this.addChild(leftSoftKey, LAYER_BASE);
         break;
      }
      case 20: {
         if(this.owner.currentScreen == null) {
            this.backdrop = new ButtonWidget(1, 3);
            this.backdrop.setPosition(MainMenu.screenWidth / 2, MainMenu.screenHeight / 2);
            this.addChild(this.backdrop, LAYER_BASE);
         }

         // The heading is created but never added to this screen.
         WrappedText heading = new WrappedText("Get More Games", false, 1);
         heading.anchor = 17;
         ButtonWidget rightSoftKey = new ButtonWidget(24, 36);
         ButtonWidget leftSoftKey = null;
         this.backdrop = new ButtonWidget(34, 3);
         this.backdrop.setPosition(80, 80);
         if(this.owner.currentScreen == null) {
            leftSoftKey = new ButtonWidget(25, 36);
         }

         placeSoftKeys(leftSoftKey, rightSoftKey);
         this.addChild(rightSoftKey, LAYER_BASE);
         if(this.owner.currentScreen == null) {
            this.addChild(leftSoftKey, LAYER_BASE);
         }

         // The four banners use sprite frames 20 to 23 and all sit at the screen centre.
         ButtonWidget firstBanner = new ButtonWidget(20, 3);
         firstBanner.setPosition(MainMenu.screenWidth / 2, MainMenu.screenHeight / 2);
         this.addChild(firstBanner, LAYER_BASE);
         // Reset each time this layout is built.
         linkIndex = 3;
         ButtonWidget secondBanner = new ButtonWidget(21, 3);
         secondBanner.setPosition(MainMenu.screenWidth / 2, MainMenu.screenHeight / 2);
         // Of the four banners stacked at the screen centre, only the first stays enabled.
         secondBanner.enabled = false;
         this.addChild(secondBanner, LAYER_BASE);
         ButtonWidget thirdBanner = new ButtonWidget(22, 3);
         thirdBanner.setPosition(MainMenu.screenWidth / 2, MainMenu.screenHeight / 2);
         thirdBanner.enabled = false;
         this.addChild(thirdBanner, LAYER_BASE);
         ButtonWidget fourthBanner = new ButtonWidget(23, 3);
         fourthBanner.setPosition(MainMenu.screenWidth / 2, MainMenu.screenHeight / 2);
         fourthBanner.enabled = false;
         this.addChild(fourthBanner, LAYER_BASE);
         // Key codes -103, -104 and -105 map to actions 51, 52 and 53. Both -106 and -22 map to
         // 11.
         this.addTrigger(-103, 51, null);
         this.addTrigger(-104, 52, null);
         this.addTrigger(-105, 53, null);
         this.addTrigger(-106, 11, null);
         this.addTrigger(-22, 11, null);
         break;
      }
      default:
         break;
      }

      // Registered last, so the owner receives actions from every button and trigger added above.
      this.addHandler(this.owner);
   }

   // Anchors the soft keys to the bottom corners of the screen.
   private static void placeSoftKeys(ButtonWidget leftKey, ButtonWidget rightKey) {
      // Either argument may be null, and that key is then skipped. The right key is anchored to
      // the bottom-right screen corner and the left key to the bottom-left.
      if(rightKey != null) {
         rightKey.anchor = 40;
         rightKey.setPosition(MainMenu.screenWidth, MainMenu.screenHeight);
      }

      if(leftKey != null) {
         leftKey.anchor = 36;
         leftKey.setPosition(0, MainMenu.screenHeight);
      }

   }

   /**
    * The sparkle sprites are outside the child tree, so they are advanced here with the same
    * delta, after the children.
    */
   public final void update(int delta) {
      super.update(delta);
      if(this.leftSparkles != null) {
         this.leftSparkles.update(delta);
      }

      if(this.rightSparkles != null) {
         this.rightSparkles.update(delta);
      }

   }

   /**
    * Painting after super.render draws both sparkle sprites over every child widget.
    */
   public final void render(SpriteCanvas canvas) {
      super.render(canvas);
      if(this.leftSparkles != null) {
         this.leftSparkles.paint(canvas);
      }

      if(this.rightSparkles != null) {
         this.rightSparkles.paint(canvas);
      }

   }

   /**
    * Each call replaces any earlier left sprite. Eight frames use sprite frames 3 to 10, each with
    * the value 100, and the sprite is centred with anchor 3.
    */
   private void addLeftSparkles(int x, int y) {
      this.leftSparkles = new Sprite();
      this.leftSparkles.setMode(Sprite.MODE_STATIC);

      for(int frame = 0; frame < 8; ++frame) {
         this.leftSparkles.addFrame(frame, 3 + frame, 100);
      }

      this.leftSparkles.anchor = 3;
      this.leftSparkles.setPosition(x, y);
      this.leftSparkles.play(-1, true);
   }

   /**
    * Same structure as the left sparkles, but using sprite frames 12 to 19 with the value 75. It
    * also replaces any earlier right sprite.
    */
   private void addRightSparkles(int x, int y) {
      this.rightSparkles = new Sprite();
      this.rightSparkles.setMode(Sprite.MODE_STATIC);

      for(int frame = 0; frame < 8; ++frame) {
         this.rightSparkles.addFrame(frame, 12 + frame, 75);
      }

      this.rightSparkles.setPosition(x, y);
      this.rightSparkles.anchor = 3;
      this.rightSparkles.play(-1, true);
   }

   /**
    * Centres a container the size of sprite frame 34 on the screen. The backdrop, label and button
    * row are placed inside it using the container's own width and height.
    */
   private void buildLabeledMenu(int[] labels, int[] actions, int count, String text) {
      int lineHeight = SpriteCanvas.getFontHeight(1);
      this.backdrop = new ButtonWidget(34, 3);
      Container frame = new Container();
      frame.active = true;
      frame.setPosition(MainMenu.screenWidth / 2, MainMenu.screenHeight / 2);
      frame.anchor = 3;
      frame.setSize(this.backdrop.width, this.backdrop.height);
      this.addChild(frame, LAYER_LOW);
      this.backdrop.setPosition(frame.width / 2, frame.height / 2);
      frame.addChild(this.backdrop, LAYER_BASE);
      int centerX = frame.width / 2;
      WrappedText label = new WrappedText(text, true, 1);
      label.setPosition(centerX, 5);
      label.anchor = 17;
      // The label's width is reduced by half a font-1 line, and it is laid out before being added.
      label.setSize(this.backdrop.width - lineHeight / 2, this.backdrop.height);
      label.relayout();
      frame.addChild(label, LAYER_MID);
      Container buttons = new Container();
      buttons.active = true;
      // The button row is three font-1 lines high and pinned to the frame's bottom through anchor
      // 33, so it sits under the label.
      buttons.setSize(this.backdrop.width, lineHeight * 3);
      buttons.setPosition(frame.width / 2, frame.height);
      buttons.anchor = 33;
      // Every button row on this screen uses itemFont 0 and focusFont 1, as set in the constructor.
      this.owner.addButtonRow(buttons, this.itemFont, this.focusFont, labels, actions, null, null, count, 0, false);
      frame.addChild(buttons, LAYER_HIGH);
   }

   /**
    * Used only by mode 4. The caller gives the centre and size, so this container matches the menu
    * frame exactly.
    */
   private void addMenuPanel(int[] labels, int[] actions, int count, int x, int y, int width, int height) {
      Container buttons = new Container();
      buttons.active = true;
      buttons.anchor = 3;
      buttons.setPosition(x, y);
      buttons.setSize(width, height);
      this.owner.addButtonRow(buttons, this.itemFont, this.focusFont, labels, actions, null, null, count, 0, false);
      this.addChild(buttons, LAYER_HIGH);
   }

   /**
    * Message dialog on the smaller sprite frame 35. The label is sized to that frame's width and a
    * height of 20, then laid out before the frame exists.
    */
   private void buildMessage(String text) {
      WrappedText label = new WrappedText(text, true, 1);
      label.anchor = 3;
      label.setSize(SpriteCanvas.getFrameWidth(35), 20);
      label.relayout();
      this.backdrop = new ButtonWidget(35, 3);
      Container frame = new Container();
      frame.active = true;
      frame.anchor = 3;
      frame.setPosition(MainMenu.screenWidth / 2, MainMenu.screenHeight / 2);
      frame.setSize(this.backdrop.width, this.backdrop.height);
      this.backdrop.setPosition(frame.width / 2, frame.height / 2);
      frame.addChild(this.backdrop, LAYER_BASE);
      this.addChild(frame, LAYER_HIGH);
      label.setPosition(frame.width / 2, frame.height / 2);
      frame.addChild(label, LAYER_MID);
   }

   /**
    * count must be at least 2, because childAt(0) and childAt(1) are changed after the row is
    * built.
    */
   private void buildChoiceMenu(int[] labels, int[] actions, int count, String text) {
      this.backdrop = new ButtonWidget(35, 3);
      Container frame = new Container();
      frame.active = true;
      frame.anchor = 3;
      frame.setPosition(MainMenu.screenWidth / 2, MainMenu.screenHeight / 2);
      frame.setSize(this.backdrop.width, this.backdrop.height);
      this.backdrop.setPosition(frame.width / 2, frame.height / 2);
      frame.addChild(this.backdrop, LAYER_BASE);
      Container buttons = new Container();
      buttons.active = true;
      buttons.anchor = 17;
      buttons.setPosition(frame.width / 2, 0);
      buttons.setSize(this.backdrop.width, this.backdrop.height);
      // This is the only builder besides buildMenuWithLabel that passes true as the last argument.
      this.owner.addButtonRow(buttons, this.itemFont, this.focusFont, labels, actions, null, null, count, 0, true);
      frame.addChild(buttons, LAYER_HIGH);
      // Makes the second button the active one when the dialog opens.
      buttons.childAt(0).active = false;
      buttons.childAt(1).active = true;
      this.addChild(frame, LAYER_HIGH);
      WrappedText label = new WrappedText(text, false, 1);
      label.setPosition(frame.width / 2, 5);
      label.anchor = 3;
      frame.addChild(label, LAYER_MID);
   }

   /**
    * Shared by modes 8 and 9. The caller creates the heading, which is placed 4 pixels below the
    * frame's top.
    */
   private void buildMenuWithLabel(int[] labels, int[] actions, int count, WrappedText heading) {
      this.backdrop = new ButtonWidget(34, 3);
      Container frame = new Container();
      frame.active = true;
      frame.anchor = 3;
      frame.setPosition(MainMenu.screenWidth / 2, MainMenu.screenHeight / 2);
      frame.setSize(this.backdrop.width, this.backdrop.height);
      this.backdrop.setPosition(frame.width / 2, frame.height / 2);
      frame.addChild(this.backdrop, LAYER_BASE);
      Container buttons = new Container();
      buttons.active = true;
      buttons.anchor = 3;
      buttons.setPosition(frame.width / 2, frame.height / 2);
      buttons.setSize(this.backdrop.width, this.backdrop.height);
      this.owner.addButtonRow(buttons, this.itemFont, this.focusFont, labels, actions, null, null, count, 0, true);
      frame.addChild(buttons, LAYER_HIGH);
      heading.setPosition(frame.width / 2, 4);
      frame.addChild(heading, LAYER_MID);
      this.addChild(frame, LAYER_HIGH);
      // Both sparkle sprites are placed from the frame's screen position, so they must be added
      // after the frame is positioned.
      this.addLeftSparkles(frame.posX + frame.width / 2 - 20, frame.getPosY() + frame.height / 2 - 5);
      this.addRightSparkles(frame.posX - frame.width / 2, frame.getPosY() + frame.height / 2 - 25);
   }

   /**
    * Builds the two sound options: 67 (music) and 68 (effects). Each gets one left action, one
    * right action and one select action. Example: music 0 and effects 1 give selectActions [25,
    * 26] and valueLabels [70, 74].
    */
   private void buildSettings(WrappedText heading) {
      Vector optionLabels = new Vector();
      Vector valueLabels = new Vector();
      Vector selectActions = new Vector();
      Vector leftActions = new Vector();
      Vector rightActions = new Vector();
      optionLabels.addElement(new Integer(67));
      // Only states 0 and 1 add a value label. Any other state adds none, so valueLabels can be
      // shorter than optionLabels.
      switch(this.owner.gameData.music) {
      case 0:
         valueLabels.addElement(new Integer(70));
         break;
      case 1:
         valueLabels.addElement(new Integer(74));
         break;
      default:
         break;
      }

      // State 0 selects the second action of each pair (25, 27). Any other state selects the first
      // (24, 26). selectActions always ends with one entry per option.
      if(this.owner.gameData.music == 0) {
         selectActions.addElement(new Integer(25));
      } else {
         selectActions.addElement(new Integer(24));
      }

      // Each option's left and right actions are fixed (24/25 for music, 26/27 for effects),
      // whatever the current state.
      leftActions.addElement(new Integer(24));
      rightActions.addElement(new Integer(25));
      optionLabels.addElement(new Integer(68));
      switch(this.owner.gameData.effects) {
      case 0:
         valueLabels.addElement(new Integer(70));
         break;
      case 1:
         valueLabels.addElement(new Integer(74));
         break;
      default:
         break;
      }

      if(this.owner.gameData.effects == 0) {
         selectActions.addElement(new Integer(27));
      } else {
         selectActions.addElement(new Integer(26));
      }

      leftActions.addElement(new Integer(26));
      rightActions.addElement(new Integer(27));
      Container frame = new Container();
      frame.active = true;
      frame.anchor = 3;
      frame.setPosition(MainMenu.screenWidth / 2, MainMenu.screenHeight / 2);
      this.backdrop = new ButtonWidget(34, 3);
      frame.setSize(this.backdrop.width, this.backdrop.height);
      this.backdrop.setPosition(frame.width / 2, frame.height / 2);
      frame.addChild(this.backdrop, LAYER_BASE);
      Container optionRow = new Container();
      optionRow.active = true;
      optionRow.anchor = 3;
      optionRow.setPosition(frame.width / 2, frame.height / 2);
      optionRow.setSize(this.backdrop.width, this.backdrop.height);
      // The count comes from selectActions, which always holds two entries.
      this.owner.addVectorButtonRow(optionRow, this.itemFont, this.focusFont, optionLabels, selectActions, leftActions, rightActions, selectActions.size(), false);
      frame.addChild(optionRow, LAYER_HIGH);
      Container valueRow = new Container();
      valueRow.active = true;
      valueRow.anchor = 3;
      valueRow.setPosition(frame.width / 2, frame.height / 2);
      valueRow.setSize(this.backdrop.width, this.backdrop.height);
      // The value row has no actions and counts its own entries, so a missing value label only
      // shortens this row.
      this.owner.addVectorButtonRow(valueRow, this.itemFont, this.focusFont, valueLabels, null, null, null, valueLabels.size(), true);
      frame.addChild(valueRow, LAYER_HIGH);
      heading.setPosition(frame.width / 2, 4);
      frame.addChild(heading, LAYER_MID);
      this.addChild(frame, LAYER_HIGH);
   }

   /**
    * Results panel. Stat lines are stacked from lineY downward, and the button row is pinned near
    * the frame's bottom.
    */
   private void buildResults(int[] labels, int[] actions, int count) {
      Container frame = new Container();
      frame.active = true;
      frame.setPosition(MainMenu.screenWidth / 2, MainMenu.screenHeight / 2);
      frame.anchor = 3;
      this.addChild(frame, LAYER_LOW);
      // The first stat line starts one font-1 line plus 5 below the top. Each further line adds a
      // font-2 height plus 1. Example: with heights 12 and 10, the lines are at 17, 28, 39, 50 and
      // 61.
      int lineY = SpriteCanvas.getFontHeight(1) + 5;
      int lineStep = SpriteCanvas.getFontHeight(2) + 1;
      this.backdrop = new ButtonWidget(34, 3);
      frame.setSize(this.backdrop.width, this.backdrop.height);
      this.backdrop.setPosition(frame.width / 2, frame.height / 2);
      frame.addChild(this.backdrop, LAYER_BASE);
      int centerX = frame.width / 2;
      addLabel(frame, StringTable.getString(57), centerX, 5, LAYER_MID, 1);
      String caption;
      // gameMode 1 shows three stats, plus two more unless timed is set. Any other value
      // shows only the first two.
      if(this.owner.gameData.gameMode == 1) {
         caption = StringTable.getString(22);
         caption = caption + ": ";
         addLabel(frame, caption + this.owner.gameData.gameScore, centerX, lineY, LAYER_MID + 1, 2);
         lineY += lineStep;
         caption = StringTable.getString(4);
         caption = caption + ": ";
         addLabel(frame, caption + this.owner.gameData.gameLevel, centerX, lineY, LAYER_MID + 2, 2);
         lineY += lineStep;
         caption = StringTable.getString(81);
         caption = caption + ": ";
         addLabel(frame, caption + this.owner.gameData.totalBlocks, centerX, lineY, LAYER_MID + 3, 2);
         lineY += lineStep;
         if(!this.owner.gameData.timed) {
            caption = StringTable.getString(82);
            caption = caption + ": ";
            addLabel(frame, caption + this.owner.gameData.gameBestBonus, centerX, lineY, LAYER_MID + 4, 2);
            lineY += lineStep;
            caption = StringTable.getString(83);
            caption = caption + ": ";
            addLabel(frame, caption + this.owner.gameData.gameBestChain, centerX, lineY, LAYER_MID + 5, 2);
         }
      } else {
         caption = StringTable.getString(22);
         caption = caption + ": ";
         addLabel(frame, caption + this.owner.gameData.gameScore, centerX, lineY, LAYER_MID + 1, 2);
         lineY += lineStep;
         caption = StringTable.getString(4);
         caption = caption + ": ";
         addLabel(frame, caption + this.owner.gameData.gameLevel, centerX, lineY, LAYER_MID + 2, 2);
      }

      Container buttons = new Container();
      buttons.active = true;
      buttons.anchor = 33;
      buttons.setPosition(frame.width / 2, frame.height - 4);
      // The row holds one itemFont line per button plus 5. With two buttons and a 12-pixel font,
      // it is 29 high.
      buttons.setSize(this.backdrop.width, SpriteCanvas.getFontHeight(this.itemFont) * count + 5);
      this.owner.addButtonRow(buttons, this.itemFont, this.focusFont, labels, actions, null, null, count, 0, false);
      frame.addChild(buttons, LAYER_HIGH);
      ButtonWidget leftSoftKey = new ButtonWidget(25, 36);
      placeSoftKeys(leftSoftKey, null);
      this.addChild(leftSoftKey, LAYER_BASE);
   }

   /**
    * Game-mode choice over a full backdrop. Two labels, 120 and 121, share action 44.
    */
   private void buildGameChoice() {
      ButtonWidget background = new ButtonWidget(1, 3);
      background.setPosition(MainMenu.screenWidth / 2, MainMenu.screenHeight / 2);
      this.addChild(background, LAYER_BASE);
      WrappedText heading = new WrappedText(StringTable.getString(116), false, 1);
      heading.setPosition(MainMenu.screenWidth / 2, 4);
      heading.anchor = 17;
      this.addTrigger(-106, 11, null);
      // The heading's screen position set above is replaced inside buildMenuWithLabel by
      // (frame.width / 2, 4) within the frame.
      this.buildMenuWithLabel(new int[]{117, 120, 121}, new int[]{16, 44, 44}, 3, heading);
      ButtonWidget rightSoftKey = new ButtonWidget(24, 36);
      ButtonWidget leftSoftKey = new ButtonWidget(25, 36);
      placeSoftKeys(leftSoftKey, rightSoftKey);
      this.addChild(rightSoftKey, LAYER_BASE);
      this.addChild(leftSoftKey, LAYER_BASE);
   }

   /**
    * Moves by step, clamps the index, then rewrites the title (77 + page) and the body. Example:
    * from page 0 a step of +1 gives page 1, title string 78 and the timed records.
    */
   public final void changeRecordsPage(int step) {
      this.page += step;
      if(this.page < 0) {
         this.page = 0;
      }

      // Only an index exactly equal to pageCount is pulled back, so callers must step by -1, 0 or
      // +1. With pageCount 6, a step of +2 from index 5 would leave index 7.
      if(this.page == this.pageCount) {
         this.page = this.pageCount - 1;
      }

      // The title string depends on page, so the page must be clamped before this lookup.
      this.titleLabel.setText(StringTable.getString(77 + this.page), false);
      String text = null;
      String caption;
      String line;
      // Mode 6 sets pageCount to 3, so indexes 0 to 2 all have a case. Any other index would pass
      // null text to setText.
      switch(this.page) {
      // Page 0 shows four records (score, level, bonus, chain), one per line, each as a caption,
      // ": " and a value.
      case 0:
         caption = StringTable.getString(55);
         line = caption + ": ";
         line = line + this.owner.gameData.bestScore;
         line = line + "\n" + StringTable.getString(80);
         line = line + ": ";
         line = line + this.owner.gameData.bestLevel;
         line = line + "\n" + StringTable.getString(88);
         line = line + ": ";
         line = line + this.owner.gameData.bestBonus;
         line = line + "\n" + StringTable.getString(87);
         line = line + ": ";
         line = line + this.owner.gameData.bestChain;
         text = line;
         break;
      // Pages 1 and 2 show only score and level, from the timed and challenge record fields.
      case 1:
         caption = StringTable.getString(55);
         line = caption + ": ";
         line = line + this.owner.gameData.timedBestScore;
         line = line + "\n" + StringTable.getString(80);
         line = line + ": ";
         line = line + this.owner.gameData.timedBestLevel;
         text = line;
         break;
      case 2:
         caption = StringTable.getString(55);
         line = caption + ": ";
         line = line + this.owner.gameData.challengeBestScore;
         line = line + "\n" + StringTable.getString(80);
         line = line + ": ";
         line = line + this.owner.gameData.challengeBestLevel;
         text = line;
         break;
      default:
         break;
      }

      this.bodyLabel.setText(text, true);
      this.bodyLabel.relayout();
   }

   /**
    * Same clamping as changeRecordsPage. The title is 122 + page and the body is 129 + page.
    * Example: page 2 shows strings 124 and 131.
    */
   public final void changeHelpPage(int step) {
      this.page += step;
      if(this.page < 0) {
         this.page = 0;
      }

      // Only an index exactly equal to pageCount is pulled back, so steps must be -1, 0 or +1.
      if(this.page == this.pageCount) {
         this.page = this.pageCount - 1;
      }

      // Uses the panel, so this method must only be called on a mode 5 screen.
      this.titleLabel.setText(StringTable.getString(122 + this.page), false);
      // Index 5 is the last page in mode 5 (pageCount 6). It is built from the MIDlet-Version
      // application property instead of the string at 129 + 5.
      if(this.page == 5) {
         String version = BaseScene.getProperty("MIDlet-Version");
         String text = StringTable.getString(134) + version;
         text = text + StringTable.getString(135);
         this.bodyLabel.setText(text, true);
      } else {
         this.bodyLabel.setText(StringTable.getString(129 + this.page), true);
      }

      // Scrolling back to the top comes first. The body is laid out with its new text before the
      // panel recalculates its height from it.
      this.panel.resetScroll();
      this.bodyLabel.relayout();
      this.panel.recalcHeight();
   }

   /**
    * Makes a wrapped label in the given font, anchor 1, at the given layer. buildResults passes a
    * different layer for each stat line.
    */
   private static void addLabel(Container parent, String text, int x, int y, int layer, int font) {
      WrappedText label = new WrappedText(text, true, font);
      label.setPosition(x, y);
      label.anchor = 1;
      parent.addChild(label, layer);
   }

   /**
    * Splash built the same way as buildMessage, but with the fixed string 115 in font 2.
    */
   private void buildSplashScreen() {
      WrappedText label = new WrappedText(StringTable.getString(115), true, 2);
      label.anchor = 3;
      label.setSize(SpriteCanvas.getFrameWidth(35), 20);
      label.relayout();
      this.backdrop = new ButtonWidget(35, 3);
      Container frame = new Container();
      frame.active = true;
      frame.anchor = 3;
      frame.setPosition(MainMenu.screenWidth / 2, MainMenu.screenHeight / 2);
      frame.setSize(this.backdrop.width, this.backdrop.height);
      this.backdrop.setPosition(frame.width / 2, frame.height / 2);
      frame.addChild(this.backdrop, LAYER_BASE);
      this.addChild(frame, LAYER_HIGH);
      label.setPosition(frame.width / 2, frame.height / 2);
      frame.addChild(label, LAYER_MID);
   }
}
