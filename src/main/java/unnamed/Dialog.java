package unnamed;

// The modal message box: shows the text until a soft key (or OK) answers it.
public final class Dialog {
   static void show(String text, int maxLines, byte leftKey, byte rightKey, byte style, GameScreen screen, boolean paintScene) {
      show(text, maxLines, leftKey, rightKey, style, screen, paintScene, ScrollMenu.minScreenWidth, ScrollMenu.minScreenHeight, 0, 0, null, null);
   }

   // true when answered with the left soft key or OK, false with the right soft key
   static boolean show(String text, int maxLines, byte leftKey, byte rightKey, byte style, GameScreen screen, boolean paintScene, int width, int height, int x, int y, Object unused1, Object unused2) {
      MessageBox box = new MessageBox(screen, width, height);
      box.setText(text, maxLines);
      box.setPosition((GameScreen.screenWidth - width >> 1) + x, (GameScreen.screenHeight - box.getHeight() >> 1) + y);
      box.setSoftKeys(leftKey, rightKey);
      screen.pushPopup(box);
      if(paintScene) {
         screen.getCurrentScene().paint(screen.getBackGraphics());
      }

      while(true) {
         int key = GameScreen.getKeyState();
         if(leftKey != -1 && (key == 25 || key == 16) || rightKey != -1 && key == 64) {
            screen.popPopup();
            GameScreen.clearKeyState();
            return key != 64;
         }

         screen.renderFrame();
         GameData.sleepMillis(20L);
      }
   }
}
