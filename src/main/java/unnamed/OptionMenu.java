/*
 * Draws a full-screen panel with a band across the middle and a centred label. Unless the menu is
 * label-only, it also draws a row of four overlapping buttons that advanceProgress reveals in a
 * repeating cycle. Only the no-argument constructor builds the buttons.
 */
package unnamed;

public final class OptionMenu {
  public static int ITEM_COUNT = 4;

  private boolean labelOnly;
  public int progressStep;
  public ButtonWidget[] items;

  public OptionMenu(boolean labelOnly) {
    this.labelOnly = labelOnly;
    progressStep = -1;
  }

  public OptionMenu() {
    SpriteCanvas.preloadImage(67);
    int[] frameIds = new int[ITEM_COUNT];
    frameIds[0] = 68;
    frameIds[1] = 69;
    frameIds[2] = 70;
    frameIds[3] = 71;
    // Adjacent buttons overlap by 13 pixels, so the strip is centred on frame 67's width minus
    // three overlaps. For example, a width of 200 on a 240 screen gives totalWidth 161 and a first
    // x of 40.
    int totalWidth = SpriteCanvas.getFrameWidth(67) - 13 * (ITEM_COUNT - 1);
    items = new ButtonWidget[ITEM_COUNT];
    int x = MainMenu.screenWidth / 2 - totalWidth / 2;
    for (int i = 0; i < ITEM_COUNT; i++) {
      items[i] = new ButtonWidget(frameIds[i], 36);
      items[i].setPosition(x, MainMenu.screenHeight / 2);
      items[i].enabled = false;
      x += SpriteCanvas.getFrameWidth(frameIds[i]) - 13;
    }
    progressStep = -1;
  }

  public final void resetProgress(int count) {
    progressStep = -1;
  }

  public final void advanceProgress(int loaded) {
    progressStep++;
    // The step cycles through 0 to 5. Above 0, the first progressStep buttons are shown, and
    // all four from 5 on. At 0 the buttons keep their last state.
    if (progressStep > 5) {
      progressStep = 0;
    }
    // Example: step 3 gives last 2, so buttons 0 to 2 are enabled and button 3 is disabled.
    if (progressStep > 0) {
      int last = progressStep - 1;
      for (int i = 0; i < ITEM_COUNT; i++) {
       if (last >= i) {
                   items[i].enabled = true;
               } else {
                   items[i].enabled = false;
               }
      }
    }
  }

  public final void draw(SpriteCanvas canvas) {
    canvas.fillColor = 0;
    canvas.drawFlags = 1;
    canvas.drawRect(0, 0, MainMenu.screenWidth, MainMenu.screenHeight);
    canvas.fillColor = 6824218;
    canvas.drawRect(0, MainMenu.screenHeight / 2 - 11, MainMenu.screenWidth, 22);
    canvas.fillColor = 9138501;
    canvas.drawRect(0, MainMenu.screenHeight / 2 - 13, MainMenu.screenWidth, 1);
    canvas.drawRect(0, MainMenu.screenHeight / 2 + 13, MainMenu.screenWidth, 1);
    if (!labelOnly) {
      for (int i = 0; i < ITEM_COUNT; i++) {
        items[i].render(canvas);
      }
    }
    canvas.setFont(1);
    String label = StringTable.getString(54);
    // The LEFT bit in both anchors makes drawText use labelX as given. Anchor 6 (LEFT | VCENTER)
    // centres the text on the band, while 20 (LEFT | TOP) puts its top at mid-screen.
    int spareWidth = MainMenu.screenWidth - SpriteCanvas.stringWidth(1, label);
    int labelX = spareWidth / 2;
    if (labelOnly) {
      canvas.drawText(label, labelX, MainMenu.screenHeight / 2, 6);
    } else {
      canvas.drawText(label, labelX, MainMenu.screenHeight / 2, 20);
    }
  }
}
