/*
 * Runs the front screen: setScene loads images and on first use shows two logo canvases and a
 * sound prompt, then paint plays a one-time intro animation before switching to state 2, where
 * menuItems[selectedIndex] is drawn alone on a panel. keyPressed and the taps that pointerPressed
 * turns into key codes move the selection or dispatch menuActions. Those actions set GameData
 * fields and request pending state 4, or open dialogs, paged text and ScrollMenu popups whose
 * results come back through the Listener callbacks. keyPressed always ends by calling paint, so
 * every call also advances the animation. stop releases images, sparks and caches, so setScene
 * must run again before the next paint.
 */
package unnamed;

import efgame.GameMIDlet;

import java.util.Enumeration;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainScreen implements Listener, Screen {
   /**
    * The GameScreen this screen draws on, set by setScene and used for hints, popups,
    * pending-state requests and the back buffer.
    */
   private GameScreen canvas;
   private String[] menuItems;
   private String[] levelNames;
   /**
    * Parallel to menuItems: entry i is the action code that keyPressed switches on when item i is
    * confirmed.
    */
   private byte[] menuActions;
   private int screenWidth;
   private int screenHeight;
   private ScrollMenu activeMenu;
   /**
    * Static, so the highlighted item survives new MainScreen instances; setScene only overrides it
    * when saved progress exists.
    */
   private static int selectedIndex;
   private Graphics graphics;
   private Image titleImage;
   private int menuCount;
   /**
    * 0 while the intro runs and 2 once the menu is live; paint sets 2 when introPhase reaches 8.
    */
   private byte state;
   /**
    * Has two uses: in phase 4 it is the height of each black bar closing in, and in phase 5 it is
    * half the side of the square that reveals the title.
    */
   private int curtainHeight;
   /**
    * Static, so the intro sequence runs only the first time in a run; it takes the values 0 to 5
    * and then 8, which it keeps.
    */
   private static byte introPhase;
   private Image introImage;
   private Image curtainImage;
   private int introX;
   private int introY;
   private int introWidth;
   private int introHeight;
   private Image panelImage;
   private int panelWidth;
   private int panelHeight;
   /**
    * Static guard so the two logo screens are shown once per class load.
    */
   private static boolean splashShown;
   /**
    * Counts keyPressed calls during phase 0; every sixth call refills free spark slots.
    */
   private byte tickCounter;
   private String hintText;
   private int blinkCounter;
   private long phaseStartTime;
   private long currentTime;
   /**
    * One counter shared by every fadeStep call; a full flash takes 11 calls, after which it is
    * back at 0.
    */
   private byte flashCounter;
   public static String introText;
   /**
    * Set by resume and cleared by pause, so each of those only acts on a change of state.
    */
   private boolean paused;

   public MainScreen() {
      // Five entries; the challenge menu shows the first GameData.progress[6] of them.
      this.levelNames = new String[]{"\u7b2c\u4e00\u5173", "\u7b2c\u4e8c\u5173", "\u7b2c\u4e09\u5173", "\u7b2c\u56db\u5173", "\u7b2c\u4e94\u5173"};
      this.tickCounter = 0;
      this.hintText = "";
      this.flashCounter = 0;
   }

   /**
    * Must run before start, keyPressed or paint, since it fills canvas, graphics, the menu arrays
    * and the images they use.
    */
   public final void setScene(GameScreen gameScreen) {
      this.canvas = gameScreen;
      this.graphics = gameScreen.getBackGraphics();
      this.screenWidth = GameScreen.getScreenWidth();
      this.screenHeight = GameScreen.getScreenHeight();
      // ScrollMenu lays out for a minimum size, and the surplus is split evenly to centre it. If
      // the canvas is 64 pixels wider than minScreenWidth, then (64) >> 1 gives offsetX 32. The
      // subtraction binds before the shift.
      if(gameScreen.getWidth() > ScrollMenu.minScreenWidth) {
         ScrollMenu.offsetX = gameScreen.getWidth() - ScrollMenu.minScreenWidth >> 1;
      }

      if(gameScreen.getHeight() > ScrollMenu.minScreenHeight) {
         ScrollMenu.offsetY = gameScreen.getHeight() - ScrollMenu.minScreenHeight >> 1;
      }

      this.graphics.setColor(0);
      this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
      gameScreen.resetHints();

      try {
         this.curtainHeight = 0;
         this.menuItems = new String[]{"\u5267\u60c5\u6a21\u5f0f", "\u8bfb\u53d6\u8fdb\u5ea6", "\u6311\u6218\u6a21\u5f0f", "\u6e38\u620f\u8bbe\u7f6e", "\u5173\u4e8e\u6211\u4eec", "\u6e38\u620f\u8bf4\u660e", "\u9000\u51fa\u6e38\u620f"};
         // Same length and order as menuItems, so menuCount is the number of selectable items (7).
         this.menuActions = new byte[]{0, 1, 7, 3, 5, 4, 6};
         this.menuCount = this.menuActions.length;
         // Any saved progress in slots 1 to 3 starts the cursor on the second item; otherwise the
         // earlier static value is kept.
         if(GameData.progress[1] != 0 || GameData.progress[2] != 0 || GameData.progress[3] != 0) {
            selectedIndex = 1;
         }

         this.titleImage = Image.createImage("/title.png");
         // Sparks and the intro images are only needed while the intro has not started, so they
         // are skipped when the screen is rebuilt later in a run.
         if(introPhase == 0) {
            Spark.instances = new Spark[30];
            int length = Spark.instances.length;

            for(int i = 0; i < length; ++i) {
               Spark.instances[i] = new Spark();
            }

            this.introImage = GameScreen.loadImage("/ui_28");
            this.curtainImage = GameScreen.loadImage("/ui_29");
            this.introX = 0;
            // Centres the intro strip vertically; the shift applies to the whole difference.
            this.introY = this.screenHeight - this.introImage.getHeight() >> 1;
            this.introWidth = this.introImage.getWidth();
            this.introHeight = this.introImage.getHeight();
         }

         this.panelImage = GameScreen.loadImage("/ui_31");
         this.panelWidth = this.panelImage.getWidth();
         this.panelHeight = this.panelImage.getHeight();
         // This blocks the calling thread for about 3.1 seconds in total. It repaints the logo
         // canvas every 100 ms until 1550 ms have passed for each logoIndex, then hands the
         // display back to the game canvas.
         if(!splashShown) {
            // show the two logo screens for about 1.5 seconds each
            Display display = Display.getDisplay(gameScreen.getMidlet());
            LogoCanvas logoCanvas = new LogoCanvas();
            long startTime = System.currentTimeMillis();
            display.setCurrent(logoCanvas);
            LogoCanvas.logoIndex = 0;

            while(System.currentTimeMillis() - startTime < 1550L) {
               try {
                  logoCanvas.repaint();
                  Thread.sleep(100L);
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }

            LogoCanvas.logoIndex = 1;
            startTime = System.currentTimeMillis();

            while(System.currentTimeMillis() - startTime < 1550L) {
               try {
                  logoCanvas.repaint();
                  Thread.sleep(100L);
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }

            // Drops the logo images and collects garbage twice around a short sleep before the
            // game canvas is shown again.
            logoCanvas.logos = null;
            System.gc();

            try {
               Thread.sleep(100L);
            } catch (Exception e) {
               ;
            }

            System.gc();
            splashShown = true;
            Display.getDisplay(gameScreen.getMidlet()).setCurrent(gameScreen);
         }

         // The sound question is asked only once. A true result from Dialog.show turns sound on
         // and any other result turns it off.
         if(!GameData.settingsShown) {
            if(Dialog.show("\u662f\u5426\u8981\u6253\u5f00\u58f0\u97f3\uff1f", 3, (byte)0, (byte)1, (byte)0, gameScreen, true, ScrollMenu.minScreenWidth, ScrollMenu.minScreenHeight, 0, 0, null, null)) {
               GameData.setSound((byte)1, false);
            } else {
               GameData.setSound((byte)0, false);
            }
         }

         // paint only runs the intro once this flag is set. If an exception skips this line, the
         // intro animation never starts.
         GameData.settingsShown = true;
         this.state = 0;
      } catch (Exception e) {
         e.printStackTrace();
      }

      // Sound starts after the settings prompt, so the player's answer is already stored.
      if(GameData.isSoundOn()) {
         Sound.play((byte)3, (byte)-1);
      }

      System.gc();
   }

   public final void start() {
      this.canvas.setHints((byte)0, (byte)-1);
   }

   /**
    * Releases every resource setScene built and the shared Spark and AssetLoader data. paint and
    * the phase-0 branch of keyPressed dereference these afterwards, so neither may run again until
    * setScene has been called.
    */
   public final void stop() {
      this.titleImage = null;
      if(this.menuItems != null) {
         int length = this.menuItems.length;

         for(int i = 0; i < length; ++i) {
            this.menuItems[i] = null;
         }

         this.menuItems = null;
      }

      this.hintText = null;
      if(this.levelNames != null) {
         int length = this.levelNames.length;

         for(int i = 0; i < length; ++i) {
            this.levelNames[i] = null;
         }

         this.levelNames = null;
      }

      this.introImage = null;
      this.curtainImage = null;
      this.panelImage = null;
      this.menuActions = null;
      if(Spark.instances != null) {
         int count = Spark.instances.length;

         for(int i = 0; i < count; ++i) {
            Spark.instances[i].palette = null;
            Spark.instances[i].steps = null;
            Spark.instances[i].lineLengths = null;
            Spark.instances[i] = null;
         }

         Spark.instances = null;
      }

      this.graphics = null;
      // Each cached entry has its fields cleared before the table is emptied, so any reference
      // still held to an entry no longer keeps its image or data alive.
      if(AssetLoader.cache != null) {
         Enumeration elements = AssetLoader.cache.elements();

         AssetLoader entry;
         while(elements.hasMoreElements()) {
            (entry = (AssetLoader)elements.nextElement()).image = null;
            entry.data = null;
            entry.path = null;
            entry.bytes = null;
         }

         AssetLoader.cache.clear();
      }

      AssetLoader.clear();
      GameData.releaseBuffers((byte)100);
      System.gc();
      GameData.sleepMillis(30L);
   }

   /**
    * In state 0 each call advances the spark effect and lets any pending key skip the intro. In
    * state 2 the key code drives the menu. Both paths end in paint.
    */
   public final void keyPressed(int key) {
      if(this.state == 0) {
         if(introPhase == 0) {
            ++this.tickCounter;
            // Runs on every sixth call. The outer loop runs once per slot, and each pass takes the
            // first slot whose frame is -1, so after it finishes every free slot holds a new
            // spark.
            if(this.tickCounter > 5) {
               int count = Spark.instances.length;

               for(int spawn = 0; spawn < count; ++spawn) {
                  // look for an unused spark slot
                  int slot = 0;
                  int freeSlot;

                  while(true) {
                     int total = Spark.instances.length;
                     freeSlot = -1;
                     if(slot >= total) {
                        break;
                     }

                     if(Spark.instances[slot].frame == -1) {
                        freeSlot = slot;
                        break;
                     }

                     ++slot;
                  }

                  if(freeSlot != -1) {
                     // Roughly half of the new sparks start on the top edge at a random x; the
                     // others start at x = 1 at a random height.
                     if(Math.abs(Spark.nextRandom()) % 100 > 50) {
                        Spark.instances[freeSlot].init(Math.abs(Spark.nextRandom()) % GameScreen.screenWidth, 0);
                     } else {
                        Spark.instances[freeSlot].init(1, Math.abs(Spark.nextRandom()) % GameScreen.screenHeight);
                     }
                  }
               }

               this.tickCounter = 0;
            }

            int length = Spark.instances.length;

            for(int i = 0; i < length; ++i) {
               if(Spark.instances[i].frame != -1) {
                  Spark spark;
                  // A live spark keeps moving only while it is inside the screen, with its dx and
                  // dy extents taken into account. Each call moves it step pixels across and step
                  // + 15 down. Once it leaves, frame -1 frees its slot for the next refill.
                  if((spark = Spark.instances[i]).startX + spark.dx >= 0 && spark.startX <= GameScreen.screenWidth && spark.startY >= 0 && spark.startY - spark.dy <= GameScreen.screenHeight) {
                     spark.startX += spark.step;
                     spark.startY += spark.step + 15;
                  } else {
                     spark.frame = -1;
                  }
               }
            }
         }

         // Any held key jumps straight to phase 8. The next paint then shows the title and sets
         // state 2, so the menu becomes usable at once.
         if(GameScreen.getKeyState() != 0) {
            GameScreen.clearKeyState();
            introPhase = 8;
         }
      } else if(this.state == 2) {
         // Codes 4 and 8 step the selection backwards and forwards with wrap-around. With 7 items,
         // going back from 0 gives 6 and going forward from 6 gives 0.
         if(key == 4) {
            --selectedIndex;
            if(selectedIndex < 0) {
               selectedIndex = this.menuCount - 1;
            }
         } else if(key == 8) {
            ++selectedIndex;
            if(selectedIndex >= this.menuCount) {
               selectedIndex = 0;
            }
         } else if(key == 16 || key == 25) {
            byte action = this.menuActions[selectedIndex];
            switch(action) {
            case 0:
               // A chapter of -1 with mode 0 starts story mode from the beginning; the game state
               // itself changes when GameScreen acts on pending state 4.
               GameData.chapter = -1;
               GameData.mode = 0;
               this.canvas.setPendingState((byte)4);
               break;
            case 1:
               byte[] saved = new byte[]{GameData.progress[1], GameData.progress[2], GameData.progress[3]};
               String[] titles = null;

               // The chapter list is only built if at least one of progress slots 1 to 3 is
               // non-zero; otherwise the case falls through to a new story start.
               for(byte value : saved) {
                  if(value != 0) {
                     titles = new String[]{GameData.storyTitles[0], GameData.storyTitles[1], GameData.storyTitles[2]};
                     break;
                  }
               }

               if(titles != null) {
                  ScrollMenu chapterMenu;
                  (chapterMenu = new ScrollMenu(this.screenWidth, titles.length + 1, "\u6545\u4e8b\u8fdb\u5ea6", titles, null, null, this.canvas, this, null)).setPosition(this.screenWidth - ScrollMenu.minScreenWidth >> 1, (this.screenHeight >> 1) - (chapterMenu.getHeight() >> 1));
                  chapterMenu.setBounds(ScrollMenu.minScreenWidth, chapterMenu.getHeight());
                  chapterMenu.setSoftKeys((byte)0, (byte)1);
                  byte chosen;
                  // runMenuLoop blocks until the player chooses or cancels. A chapter loads only
                  // when its progress slot (chosen + 1) equals exactly 1; a cancel (-1) or any
                  // other value leaves the menu as it was.
                  if((chosen = chapterMenu.runMenuLoop(false, chapterMenu, this.canvas, true, false)) != -1 && GameData.progress[chosen + 1] == 1) {
                     GameData.chapter = chosen;
                     GameData.mode = 0;
                     this.canvas.setPendingState((byte)4);
                  }
                  // This break stops the fresh-start code below from running once the chapter menu
                  // has been shown, even if it was cancelled.
                  break;
               }

               GameData.chapter = -1;
               GameData.mode = 0;
               this.canvas.setPendingState((byte)4);
               break;
            case 3:
               // The ids 0 and 1 let onConfirm tell the sound row from the speed row. Each label
               // shows the current setting so it can be toggled.
               byte[] optionIds = new byte[]{0, 1};
               String[] options = new String[]{GameData.isSoundOn()?"\u58f0\u97f3-\u5df2\u5f00":"\u58f0\u97f3-\u5df2\u5173", GameData.isFastMove()?"\u79fb\u52a8\u901f\u5ea6-\u5feb":"\u79fb\u52a8\u901f\u5ea6-\u6162"};
               this.activeMenu = new ScrollMenu(this.screenWidth, optionIds.length + 1, "\u7cfb\u7edf\u9009\u9879", options, null, optionIds, this.canvas, this, null);
               this.activeMenu.setPosition(ScrollMenu.offsetX, (this.screenHeight >> 1) - (this.activeMenu.getHeight() >> 1));
               this.activeMenu.setBounds(ScrollMenu.minScreenWidth, this.activeMenu.getHeight());
               this.activeMenu.setListener(this);
               this.activeMenu.setSoftKeys((byte)0, (byte)1);
               // Unlike the blocking chapter and level menus, this popup is pushed onto the canvas
               // and its result arrives later in onConfirm or onBack.
               this.canvas.pushPopup(this.activeMenu);
               break;
            case 4:
               GameScreen.clearKeyState();
               this.canvas.resetHints();
               this.canvas.showPagedText(introText, 60L);
               this.canvas.setHints((byte)0, (byte)1);
               break;
            case 5:
               GameScreen.clearKeyState();
               this.canvas.resetHints();
               this.canvas.showPagedText("\u6e38\u620f\u540d\u79f0:\u8718\u86db\u4fa0\u6b63\u7248-\u90fd\u5e02\u6551\u8d4e\n\u516c\u53f8\u540d\u79f0:\u793a\u4f8b\u6e38\u620f\u5de5\u4f5c\u5ba4\n\u5ba2\u670d\u7535\u8bdd\uff1a0000000000\n\u5ba2\u670d\u90ae\u7bb1\uff1asupport@studio.example\n\u624b\u6e38\u7cbe\u54c1\uff0c\u793a\u4f8b\u6e38\u620f\u5de5\u4f5c\u5ba4", 60L);
               this.canvas.setHints((byte)0, (byte)-1);
               break;
            case 6:
               if(Dialog.show("\u786e\u5b9a\u8981\u9000\u51fa\u6e38\u620f\u5417\uff1f", 3, (byte)0, (byte)1, (byte)0, this.canvas, true, ScrollMenu.minScreenWidth, ScrollMenu.minScreenHeight, 0, 0, null, null)) {
                  GameMIDlet.exitRequested = true;
               }
               break;
            case 7:
               // progress[6] is the number of unlocked challenge entries; with 0 only a notice is
               // shown.
               if(GameData.progress[6] == 0) {
                  Dialog.show("\u5148\u8fdb\u884c\u5267\u60c5\u6a21\u5f0f,\u624d\u80fd\u9009\u62e9\u6311\u6218\u6a21\u5f0f", 3, (byte)0, (byte)1, (byte)0, this.canvas, true, ScrollMenu.minScreenWidth, ScrollMenu.minScreenHeight, 0, 0, null, null);
               } else {
                  String[] unlocked = new String[GameData.progress[6]];
                  System.arraycopy(this.levelNames, 0, unlocked, 0, GameData.progress[6]);
                  ScrollMenu levelMenu;
                  (levelMenu = new ScrollMenu(this.screenWidth, unlocked.length + 1, "\u9009\u62e9\u5173\u5361", unlocked, null, null, this.canvas, this, null)).setPosition(this.screenWidth - ScrollMenu.minScreenWidth >> 1, (this.screenHeight >> 1) - (levelMenu.getHeight() >> 1));
                  levelMenu.setBounds(ScrollMenu.minScreenWidth, levelMenu.getHeight());
                  levelMenu.setSoftKeys((byte)0, (byte)1);
                  byte level;
                  if((level = levelMenu.runMenuLoop(false, levelMenu, this.canvas, true, false)) != -1) {
                     // each level entry starts a block of five stages
                     GameData.stage = level * 5 + 1;
                     System.out.println("\u8fdb\u5165\u5173\u5361\uff1a " + GameData.stage);
                     GameData.mode = 1;
                     this.canvas.setPendingState((byte)4);
                  }
               }
            }
         }

         // Clears the key latch after every state-2 call so one press cannot act twice.
         GameScreen.clearKeyState();
      }

      this.paint(this.graphics);
   }

   /**
    * Redraws the whole frame on each call and advances the intro by one step per call, so its
    * speed depends on how often paint runs.
    */
   public final void paint(Graphics g) {
      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      g.setColor(0);
      g.fillRect(0, 0, this.screenWidth, this.screenHeight);
      if(this.hintText != null) {
         // Draws the hint text centred along the bottom edge in white with a black outline; anchor
         // 17 is TOP | HCENTER.
         GameScreen.drawOutlinedText(this.hintText, this.screenWidth >> 1, this.screenHeight - GameScreen.fontHeight - 2, 16777215, 0, 17, g);
      }

      // Counts 0 to 16 and wraps, advancing once per paint.
      ++this.blinkCounter;
      if(this.blinkCounter > 16) {
         this.blinkCounter = 0;
      }

      // intro sequence: slide in, flash, hold, flash, close curtains, reveal title
      if(GameData.settingsShown) {
         if(introPhase == 0) {
            // The image is drawn at introX and slides 2 pixels left per frame until its right edge
            // meets the screen's right edge. The short flash runs only while introX is between -21
            // and -49. If the image is no wider than the screen, the phase ends on the first
            // frame.
            g.drawImage(this.introImage, this.introX, this.introY, 20);
            if(this.introX < -20 && this.introX > -50) {
               this.fadeStep(g, 16777215, 0, this.introY, this.screenWidth, this.introHeight);
            }

            if(this.introX > this.screenWidth - this.introWidth) {
               this.introX -= 2;
            } else {
               // The counter is reset here because the flash during the slide may have stopped
               // partway through.
               this.flashCounter = 0;
               this.introX = this.screenWidth - this.introWidth;
               introPhase = 1;
            }

            // Sparks are clipped to the intro strip so they never draw over the black area above
            // or below it.
            g.setClip(0, this.introY, GameScreen.screenWidth, this.introHeight);
            int count = Spark.instances.length;

            for(int i = 0; i < count; ++i) {
               if(Spark.instances[i].frame != -1) {
                  Spark.instances[i].draw(g);
               }
            }
         } else if(introPhase == 1) {
            // The phase ends only when fadeStep reports that its 11 calls are done; it then
            // records the start time for the 1500 ms hold in phase 2.
            if(this.fadeStep(g, 16777215, 0, this.introY, this.screenWidth, this.introHeight)) {
               introPhase = 2;
               this.phaseStartTime = System.currentTimeMillis();
            }

            g.setClip(0, this.introY, GameScreen.screenWidth, this.introHeight);
            int count = Spark.instances.length;

            for(int i = 0; i < count; ++i) {
               if(Spark.instances[i].frame != -1) {
                  Spark.instances[i].draw(g);
               }
            }
         } else if(introPhase == 2) {
            g.drawImage(this.introImage, this.introX, this.introY, 20);
            if(System.currentTimeMillis() - this.phaseStartTime >= 1500L) {
               introPhase = 3;
            }

            g.setClip(0, this.introY, GameScreen.screenWidth, this.introHeight);
            int count = Spark.instances.length;

            for(int i = 0; i < count; ++i) {
               if(Spark.instances[i].frame != -1) {
                  Spark.instances[i].draw(g);
               }
            }
         } else if(introPhase == 3) {
            if(this.fadeStep(g, 16777215, 0, this.introY, this.screenWidth, this.introHeight)) {
               introPhase = 4;
            }

            g.setClip(0, this.introY, GameScreen.screenWidth, this.introHeight);
            int count = Spark.instances.length;

            for(int i = 0; i < count; ++i) {
               if(Spark.instances[i].frame != -1) {
                  Spark.instances[i].draw(g);
               }
            }
         } else if(introPhase == 4) {
            g.setClip(0, this.introY, GameScreen.screenWidth, this.introHeight);
            g.drawImage(this.introImage, this.introX, this.introY, 20);
            int count = Spark.instances.length;

            for(int i = 0; i < count; ++i) {
               if(Spark.instances[i].frame != -1) {
                  Spark.instances[i].draw(g);
               }
            }

            g.setColor(0);
            // Black bars grow 5 pixels per frame from the top and bottom of the strip until they
            // meet. With introHeight 100 that takes 10 frames, up to curtainHeight 50.
            g.fillRect(0, this.introY, this.screenWidth, this.curtainHeight);
            g.fillRect(0, this.introY + this.introHeight - this.curtainHeight, this.screenWidth, this.curtainHeight);
            this.curtainHeight += 5;
            if(this.curtainHeight >= this.introHeight >> 1) {
               introPhase = 5;
               // curtainHeight restarts at 10 for its second use, as the half-size of the reveal
               // square.
               this.curtainHeight = 10;
            }
         } else if(introPhase == 5) {
            // The title is revealed through a centred square clip whose side is 2 * curtainHeight
            // and which grows 20 pixels per frame. On a 240x320 screen, growth stops counting once
            // curtainHeight reaches 240, and the end-of-phase flash then runs.
            g.setClip((this.screenWidth >> 1) - this.curtainHeight, (this.screenHeight >> 1) - this.curtainHeight, this.curtainHeight << 1, this.curtainHeight << 1);
            g.drawImage(this.titleImage, this.screenWidth >> 1, this.screenHeight >> 1, 3);
            this.curtainHeight += 10;
            if(this.screenWidth < this.screenHeight ? this.curtainHeight >= this.screenWidth : this.curtainHeight >= this.screenHeight) {
               if(this.fadeStep(g, 16777215, 0, 0, this.screenWidth, this.screenHeight)) {
                  introPhase = 8;
                  this.phaseStartTime = System.currentTimeMillis();
                  GameScreen.clearKeyState();
                  if(GameScreen.keyState != 16 && GameScreen.keyState != 25) {
                     this.canvas.setHints((byte)0, (byte)-1);
                  }
               }
            }
         } else if(introPhase == 8) {
            g.drawImage(this.titleImage, this.screenWidth >> 1, this.screenHeight >> 1, 3);
            this.currentTime = System.currentTimeMillis();
            // Every 10 seconds on the title, a flash runs over 11 paints and the timer then
            // restarts. The && skips fadeStep until the wait is over, so flashCounter does not
            // advance before then. If the intro was skipped before phase 2, phaseStartTime is
            // still 0, so the first flash starts at once.
            if(this.currentTime - this.phaseStartTime >= 10000L && this.fadeStep(g, 16777215, 0, 0, this.screenWidth, this.screenHeight)) {
               this.phaseStartTime = this.currentTime;
            }

            // Set on every phase-8 frame; this is the only place that enables the menu.
            this.state = 2;
         }
      }

      if(this.state == 2) {
         // The panel is centred horizontally with its bottom 28 pixels above the screen bottom.
         // pointerPressed hit-tests this same rectangle.
         g.drawImage(this.panelImage, this.screenWidth >> 1, this.screenHeight - 28 - this.panelHeight, 17);
         String label = this.menuItems[selectedIndex];
         int centerX = this.screenWidth >> 1;
         // Centres one line of text vertically inside the panel.
         int textY = this.screenHeight - 28 - this.panelHeight + (this.panelHeight - GameScreen.fontHeight >> 1);
         g.setColor(0);
         // Four black copies offset by one pixel under the white text give it an outline.
         g.drawString(label, centerX - 1, textY, 17);
         g.drawString(label, centerX, textY - 1, 17);
         g.drawString(label, centerX + 1, textY, 17);
         g.drawString(label, centerX + 1, textY + 1, 17);
         g.setColor(16777215);
         g.drawString(label, centerX, textY, 17);
      }

   }

   /**
    * Each call advances flashCounter and draws one frame of a flash. Calls 1, 4 and 7 fill the
    * rectangle with white; the others redraw curtainImage, but only in phases 0, 1 and 3. Call 11
    * resets the counter and returns true, so a caller sees true once every 11 calls.
    */
   private boolean fadeStep(Graphics g, int color, int unusedColor, int y, int width, int height) {
      ++this.flashCounter;
      if(this.flashCounter > 10) {
         this.flashCounter = 0;
         return true;
      } else {
         if(this.flashCounter == 1 || this.flashCounter == 4 || this.flashCounter == 7) {
            g.setColor(16777215);
            g.fillRect(0, y, width, height);
         } else {
            if(introPhase == 0) {
               g.drawImage(this.curtainImage, this.introX, this.introY, 20);
            }

            if(introPhase == 1 || introPhase == 3) {
               // Anchor 24 is TOP | RIGHT, so the image's right edge lines up with the screen's
               // right edge.
               g.drawImage(this.curtainImage, this.screenWidth, this.introY, 24);
            }
         }

         return false;
      }
   }

   /**
    * Handles a confirm in the settings popup. It toggles the chosen setting, updates that row's
    * label, and then closes the popup, so each confirm changes one setting and returns to the main
    * menu.
    */
   public final void onConfirm(UiWidget widget) {
      if(widget == this.activeMenu) {
         if(this.activeMenu.getSelectedId() == 0) {
            if(GameData.isSoundOn()) {
               GameData.setSound((byte)0, false);
               this.activeMenu.setItem("\u58f0\u97f3-\u5df2\u5173", this.activeMenu.getSelectedIndex(true));
            } else {
               GameData.setSound((byte)1, false);
               this.activeMenu.setItem("\u58f0\u97f3-\u5df2\u5f00", this.activeMenu.getSelectedIndex(true));
            }
         } else if(this.activeMenu.getSelectedId() == 1) {
            if(GameData.isFastMove()) {
               // A move speed of 4 is labelled slow and 8 is labelled fast, matching what
               // isFastMove reports.
               GameData.setMoveSpeed((byte)4);
               this.activeMenu.setItem("\u79fb\u52a8\u901f\u5ea6-\u6162", this.activeMenu.getSelectedIndex(true));
            } else {
               GameData.setMoveSpeed((byte)8);
               this.activeMenu.setItem("\u79fb\u52a8\u901f\u5ea6-\u5feb", this.activeMenu.getSelectedIndex(true));
            }
         }

         // activeMenu is cleared before the popup is popped, so later callbacks for that widget
         // fail the identity check.
         this.activeMenu = null;
         this.canvas.popPopup();
         GameScreen.clearKeyState();
         this.canvas.setHints((byte)0, (byte)-1);
      }

   }

   /**
    * Turns touches into the key codes keyPressed understands. The bottom-left 30x30 corner gives
    * 25 (confirm) and the bottom-right corner gives 64. Within the panel, the left 30 pixels give
    * 4, the right 30 give 8 and the rest gives 16. With screen width 240 and panel width 160, x
    * below 70 steps back, x above 170 steps forward, and anything between confirms. The method
    * always returns false.
    */
   public final boolean pointerPressed(int x, int y) {
      // arrowMode is set to 3 for every touch and to 1 only when a region is hit; switchPanel then
      // receives whichever value is current.
      GameScreen.instance.setArrowMode((byte)3);
      if(x > 0 && x < 30 && y > GameScreen.screenHeight - 30) {
         GameScreen.keyState = 25;
         GameScreen.instance.setArrowMode((byte)1);
      } else if(x > GameScreen.screenWidth - 30 && x < GameScreen.screenWidth && y > GameScreen.screenHeight - 30) {
         GameScreen.keyState = 64;
         GameScreen.instance.setArrowMode((byte)1);
      } else if(GameData.contains(x, y, this.screenWidth - this.panelWidth >> 1, this.screenHeight - 28 - this.panelHeight, (this.screenWidth - this.panelWidth >> 1) + this.panelWidth, this.screenHeight - 28)) {
         // left and right edges of the panel switch items, the middle confirms
         if(x < (this.screenWidth - this.panelWidth >> 1) + 30) {
            GameScreen.keyState = 4;
         } else if(x > (this.screenWidth + this.panelWidth >> 1) - 30) {
            GameScreen.keyState = 8;
         } else {
            GameScreen.keyState = 16;
         }

         GameScreen.instance.setArrowMode((byte)1);
      }

      this.canvas.switchPanel(this.canvas.arrowMode, x, y);
      return false;
   }

   /**
    * Closes the settings popup without changing any setting, using the same teardown as onConfirm.
    */
   public final void onBack(UiWidget widget) {
      if(widget == this.activeMenu) {
         this.activeMenu = null;
         this.canvas.popPopup();
         GameScreen.clearKeyState();
         this.canvas.setHints((byte)0, (byte)-1);
      }

   }

   public final void onFire(UiWidget widget) {
      this.onConfirm(widget);
   }

   /**
    * Acts only after the splash has been shown and only if resume set paused. It fetches the
    * back-buffer Graphics again and raises GameScreen.pausedForMessage.
    */
   public final void pause() {
      if(splashShown) {
         if(this.paused) {
            this.graphics = this.canvas.getBackGraphics();
            GameScreen.pausedForMessage = true;
            this.paused = false;
         }
      }
   }

   /**
    * After the splash, the first call pauses Sound and sets paused; repeated calls do nothing
    * until pause clears the flag.
    */
   public final void resume() {
      if(splashShown) {
         if(!this.paused) {
            Sound.pause();
            this.paused = true;
         }
      }
   }

   public final void release() {
      GameScreen.pausedForMessage = false;
      // Sound resumes only when the lowest bit of progress[0] is set.
      if((GameData.progress[0] & 1) != 0) {
         Sound.resume();
      }

   }

   static {
      // Runs once per class load, so the splash and intro appear once per run while later
      // MainScreen instances go straight to the title and menu.
      splashShown = false;
      introPhase = 0;
      introText = "\u6e38\u620f\u7b80\u4ecb\uff1a\u5f7c\u5f97-\u5e15\u514b\uff0c\u8718\u86db\u4fa0\u7684\u4e3b\u4eba\u4e3a\u4e86\u5411\u4e16\u4eba\u5c55\u73b0\u4ed6\u7684\u8d85\u4eba\u80fd\u529b\uff0c\u5c61\u6b21\u8eab\u6b63\u4e49\u7684\u8718\u86db\u4fa0\uff0c\u5728\u57ce\u5e02\u7684\u6bcf\u4e2a\u89d2\u843d\u7ef4\u62a4\u7740\u6cbb\u5b89\u3002\u800c\u81ea\u5df1\u6b63\u5f53\u8d77\u62a5\u793e\u6444\u5f71\u8bb0\u8005\uff0c\u4e13\u95e8\u4e3a\u8718\u86db\u4fa0\u62cd\u4e0b\u4e00\u5e45\u5e45\u6b63\u4e49\u7684\u65b0\u95fb\u7167\u7247\u3002\u4f7f\u8718\u86db\u4fa0\u6210\u4e3a\u4e86\u8718\u86db\u82f1\u96c4\u3002\n\u64cd\u4f5c\u8bf4\u660e\uff1a\n\u65b9\u5411\u952e\u4e0a/\u6570\u5b57\u952e2\uff1a\u83dc\u5355\u6307\u4ee4\u5411\u4e0a\u79fb\u52a8/\u4eba\u7269\u5411\u4e0a\u79fb\u52a8\n\u65b9\u5411\u952e\u4e0b/\u6570\u5b57\u952e8\uff1a\u83dc\u5355\u6307\u4ee4\u5411\u4e0b\u79fb\u52a8/\u4eba\u7269\u5411\u4e0b\u79fb\u52a8 \n\u65b9\u5411\u952e\u5de6/\u6570\u5b57\u952e4\uff1a\u83dc\u5355\u6307\u4ee4\u5411\u5de6\u79fb\u52a8/\u4eba\u7269\u5411\u5de6\u79fb\u52a8\n\u65b9\u5411\u952e\u53f3/\u6570\u5b57\u952e6\uff1a\u83dc\u5355\u6307\u4ee4\u5411\u53f3\u79fb\u52a8/\u4eba\u7269\u5411\u53f3\u79fb\u52a8\n\u6570\u5b57\u952e1\u30013\u30017\u30019\uff1a\u65bd\u653e\u653b\u51fb\u6280\u80fd\n\u5bfc\u822a\u4e2d\u5fc3\u952e/\u6570\u5b57\u952e5\uff1a\u5bf9\u8bdd/\u786e\u8ba4\n\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a/\u6e38\u620f\u4e2d\u8c03\u51fa\u83dc\u5355\n\u53f3\u8f6f\u952e\uff1a\u53d6\u6d88/\u8fd4\u56de\n\u89e6\u6478\u5c4f\u64cd\u4f5c\uff1a\n\u83dc\u5355\u9009\u9879\u65f6\uff0c\u70b9\u51fb\u5de6\u4e0b\u89d2\u6309\u94ae\u662f\u5bf9\u8bdd/\u786e\u8ba4\uff0c\u53f3\u4e0b\u89d2\u6309\u94ae\u662f\u53d6\u6d88/\u8fd4\u56de\uff1a\n\u5728\u573a\u666f\u65f6\uff0c\u70b9\u51fb\u573a\u666f\u7684\u9053\u8def\u4eba\u7269\u4f1a\u81ea\u52a8\u79fb\u52a8\u8fc7\u53bb\n\u653b\u51fb\u654c\u4eba\u65f6\uff0c\u70b9\u51fb\u5c4f\u5e55\u53f3\u4e0b\u65b9\u6309\u94ae\u8fdb\u884c\u653b\u51fb\uff0c\u4e14\u53ef\u6309\u7167\u5c4f\u5e55\u4e0b\u65b94\u79cd\u6280\u80fd\u6309\u94ae\u65bd\u653e\u653b\u51fb\u6280\u80fd";
   }
}
