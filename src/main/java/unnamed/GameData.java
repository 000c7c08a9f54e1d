/*
 * Holds the world state that actors, bullets and the map read through static fields (camera,
 * player, quest counters, boxed bytes, settings and saved progress) and, as a Screen, runs the
 * in-game scene. setScene loads the tables and resources, restores or creates the player, and
 * loads the first stage row; keyPressed is the per-frame step that advances the scene clock, turns
 * a tapped path into direction keys, moves actors, updates bullets, respawns retired enemies,
 * handles NPC talk, checks the quests and repaints. When every quest is met, nextStage saves
 * progress, clears the stage and loads the next row, or leaves for the menu. The static battle
 * field points at the live scene between setScene and stop, so static helpers such as retire reach
 * its instance state.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The world every actor shares (camera, player, quests, direction rules), the settings and the progress,
// and the in-game scene (scene 4): the stages on their tile maps, the bullets and the HUD.
public final class GameData implements Screen {
   /**
    * Pixel offset of the view on the map: Bullet.paint subtracts it to get screen coordinates and
    * pointerPressed adds it to turn a tap into a map cell.
    */
   static int cameraX;
   static int cameraY;
   static MainRole player;
   // [0] = number of quests, then (enemy type, kills, goal) for each
   static byte[] questData = new byte[]{0};
   // enemy names by type - 31
   static String[] names = new String[15];
   static Random random = new Random();
   static StringBuffer nameBuilder = new StringBuffer();
   static String spriteName;
   // boxed bytes 0-126, the keys of the actor and item tables and the steps of the paths
   static Byte[] byteTable = new Byte[127];
   /**
    * Only entry 4 is changed, by setMoveSpeed; isFastMove treats the value 8 there as fast
    * movement.
    */
   static int[] speedTable = new int[]{1, 2, 3, 4, 4};
   /**
    * The combo counter grows with each showCombo call and paint resets it once more than 1000 ms
    * of the scene clock pass after the last one.
    */
   static int comboCount;
   static boolean comboShown;
   static String comboText;
   static long comboTime;
   static boolean debugMode;
   static boolean gamePaused;
   static boolean inputLocked;
   static boolean skillReady;
   // [0] bit 0 = sound on, [1..3] = story chapter 0..2 reached, [6] = challenge levels unlocked;
   // record i + 1 of the store efgame004 holds progress[i]
   public static byte[] progress = new byte[7];
   static String[] storyTitles = new String[]{"\u7b2c\u4e00\u7ae0", "\u7b2c\u4e8c\u7ae0", "\u7b2c\u4e09\u7ae0"};
   // -1 = a new story, else the story chapter to load
   static int chapter = -1;
   // 0 = story, 1 = challenge
   static int mode;
   // the first stage of a challenge level
   static int stage;
   static boolean settingsShown;
   /**
    * battle is set in setScene and nulled in stop, so retire must only run while a scene is live.
    */
   static Runnable updateTask;
   static GameData battle;
   static int[] items = new int[8];
   static Actor target;
   /**
    * Shared by every stage: spawnEffect adds, keyPressed steps and removes, paint draws,
    * clearStage empties.
    */
   private static Vector bullets = new Vector();
   /**
    * Time of the last cast per skill slot 0-3; canCast measures each skill's delay from it, and
    * the initial 0 lets the first cast through.
    */
   long[] castTimes = new long[4];
   int[] castCounts = new int[4];
   private GameScreen canvas;
   private Graphics graphics;
   private TileMap map;
   private DataTable stages;
   private DataTable skills;
   private int stageNo;
   private int lastStage;
   /**
    * The scene clock: now and lastNow change only at the top of keyPressed, so isReady sees one
    * tick per frame.
    */
   private long now;
   private long lastNow;
   private long stageStart;
   /**
    * Dead enemies waiting to respawn, each stamped with its death time by retire.
    */
   private Vector retired = new Vector();
   /**
    * NPC to the line it says when the player presses OK facing it.
    */
   private Hashtable lines = new Hashtable();
   /**
    * Cells (byte[] {col, row}) from TileMap.findPath for a tapped walk; walkStep indexes the cell
    * being walked to.
    */
   private Vector walk;
   private int walkStep;

   public GameData() {
   }

   /**
    * Looks one cell ahead in dir; any dir other than 0, 1 or 2 steps right. The cell is refused
    * off the map, on a negative tile, or when any actor chained there is not a dropped item (kind
    * 4).
    */
   static boolean canMoveTo(int col, int row, int dir, boolean stopOnBlock, boolean stopOnArrive) {
      if(dir == 0) {
         --row;
      } else if(dir == 1) {
         ++row;
      } else if(dir == 2) {
         --col;
      } else {
         ++col;
      }

      if(col < 0 || row < 0 || col >= TileMap.mapWidth || row >= TileMap.mapHeight || TileMap.tiles[row][col] < 0) {
         return false;
      }

      for(Actor actor = Actor.grid[row][col]; actor != null; actor = actor.next) {
         if(actor.kind != 4) {
            return false;
         }
      }

      return true;
   }

   // direction (0 up, 1 down, 2 left, 3 right) from the first point towards the second
   static int directionBetween(int x1, int y1, int x2, int y2) {
      // Ties go vertical: from (0, 0) to (3, 3) gives 1 (down), while to (5, 2) the x distance
      // wins and gives 3 (right).
      if(Math.abs(x2 - x1) > Math.abs(y2 - y1)) {
         return x2 < x1 ? 2 : 3;
      } else {
         return y2 < y1 ? 0 : 1;
      }
   }

   static int chooseMove(Actor from, Actor to) {
      return directionBetween(from.col, from.row, to.col, to.row);
   }

   // the opposite direction
   static int oppositeDirection(int dir) {
      // Flipping bit 0 pairs 0 with 1 and 2 with 3, so this holds only while up/down and
      // left/right keep those numbers.
      return dir ^ 1;
   }

   static void spawnEffect(Bullet bullet) {
      if(bullet != null && !bullets.contains(bullet)) {
         bullet.frameTime = System.currentTimeMillis();
         bullets.addElement(bullet);
      }
   }

   // a dead enemy with respawns left comes back at its home cell a while later
   static void retire(Actor actor) {
      // The count stops at 0, but the actor is queued in retired either way; stateStartTime starts
      // the 5000 ms wait checked in keyPressed.
      if(actor.respawnCount > 0) {
         --actor.respawnCount;
      }

      actor.stateStartTime = System.currentTimeMillis();
      battle.retired.addElement(actor);
   }

   // the HUD shows the enemy the player last hit or was hit by
   static void notifyHit(Actor actor, boolean playerHit) {
      target = actor;
      actor.updateHpPercent();
   }

   // the player earns the victim's experience
   static void onActorDeath(Actor victim) {
      player.xp += victim.xp;

      // A loop, not an if, so one large reward can give several levels; the threshold is read
      // again after each level because it can depend on level. With xp 250 and a threshold staying
      // at 100 this gives two levels and leaves 50.
      while(player.xp >= player.xpForNextLevel()) {
         player.xp -= player.xpForNextLevel();
         ++player.level;
         player.addFloatingNumber((byte)3, 0);
      }
   }

   static void placeActor(byte id, byte col, byte row) {
      Actor actor = Actor.findById(id);
      Actor.moveTo(actor, col, row);
      // Refreshes the drawn pixel position so it matches the new cell.
      actor.updatePixelPosition();
   }

   // digits (and + and - as cells 10 and 11) cut from an image strip
   static void drawLabel(String text, Image strip, int x, int y, int stepWidth, int height, int anchor, Graphics g) {
      int length = text.length();
      // Bit 1 is Graphics.HCENTER: "12" with stepWidth 8 moves x left by 8 so the text is centred;
      // c - 48 maps '0'..'9' to cells 0..9 and anchor 20 is TOP | LEFT.
      if((anchor & 1) != 0) {
         x -= length * stepWidth >> 1;
      }

      for(int i = 0; i < length; ++i) {
         char c = text.charAt(i);
         int cell = c == '+' ? 10 : (c == '-' ? 11 : c - 48);
         g.drawRegion(strip, cell * stepWidth, 0, stepWidth, height, 0, x + i * stepWidth, y, 20);
      }
   }

   static void showCombo() {
      ++comboCount;
      comboShown = true;
      comboText = Integer.toString(comboCount);
      comboTime = System.currentTimeMillis();
   }

   // every hit shakes the map
   static void shakeMap() {
      TileMap.shaking = true;
   }

   // the first dropped item in a cell
   static Actor entityAt(int col, int row) {
      // A grid cell holds a chain of actors linked through next.
      for(Actor actor = Actor.grid[row][col]; actor != null; actor = actor.next) {
         if(actor.kind == 4) {
            return actor;
         }
      }

      return null;
   }

   static void addItem(int id, int count) {
      items[id] += count;
   }

   static void sleepMillis(long ms) {
      try {
         Thread.sleep(ms);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   static boolean contains(int x, int y, int left, int top, int right, int bottom) {
      return x >= left && x <= right && y >= top && y <= bottom;
   }

   static void setSound(byte on, boolean unused) {
      // & -2 clears bit 0 and | on sets it, so on must be 0 or 1 or other bits of progress[0]
      // change; record 1 stores the result.
      progress[0] = (byte)(progress[0] & -2 | on);
      SaveStore.writeRecord(1, progress[0]);
      if(on == 0) {
         Sound.pause();
      } else {
         Sound.resume();
      }
   }

   static boolean isSoundOn() {
      return (progress[0] & 1) != 0;
   }

   static void setMoveSpeed(byte speed) {
      speedTable[4] = speed;
   }

   static boolean isFastMove() {
      return speedTable[4] == 8;
   }

   static void releaseBuffers(byte unused) {
   }

   // true once in each period of ms milliseconds: the scene steps its clock once a frame
   final boolean isReady(int ms) {
      // Example with ms 500: lastNow 1499 and now 1502 give 2 and 3, so true; 1502 and 1520 give 3
      // and 3, so false.
      return this.now / ms != this.lastNow / ms;
   }

   final boolean canCast(ItemTemplate skill, byte slot) {
      return skill != null && player.mp >= skill.mpCost && System.currentTimeMillis() - this.castTimes[slot] >= skill.delayMillis;
   }

   // the special skill is bought (SMS order 15) each time it is cast
   final boolean hasPower(byte order) {
      return this.offer(order);
   }

   // the player died: revive on the spot (SMS order 27) or back to the menu
   final void endBattle() {
      // Declining the revive offer sends the screen to state 0; accepting refills hp and registers
      // the player again so it is back on the grid.
      if(this.offer((byte)27)) {
         player.hp = player.maxHp;
         player.onDirection(player.direction);
         Actor.register(player);
         player.updateStats();
      } else {
         this.canvas.setPendingState((byte)0);
      }
   }

   public final void setScene(GameScreen screen) {
      // battle is set first so statics used during loading see this scene.
      battle = this;
      this.canvas = screen;
      this.graphics = screen.getBackGraphics();
      Resource.loadMapGuiImages();
      Definition.loadAll();
      Hero.loadResource();
      this.skills = ItemTemplate.loadTable();
      // /mi.dat has one row per stage number: map, chapter, title, player col and row, story line, the number of
      // spawns and (m.dat key, col, row, respawns) for each, the number of quests and (enemy type, kills to make)
      // for each, the number of NPCs and (name, sprite type, col, row, line) for each
      this.stages = SaveStore.loadMiFile();
      // Challenge mode plays the five stages stage..stage+4; story mode runs from stage 1 to the
      // last row of the table.
      this.stageNo = mode == 1 ? stage : 1;
      this.lastStage = mode == 1 ? stage + 4 : this.stages.size();

      player = null;
      if(mode == 0 && chapter >= 0) {
         // Skips rows until column 1 equals the saved chapter; this needs some row with that
         // chapter, else the lookup runs past the table.
         while(Integer.parseInt(this.stages.getEntry(Integer.toString(this.stageNo))[1]) != chapter) {
            ++this.stageNo;
         }

         try {
            // The saved player comes from record 1 of efgame005; if reading fails player stays
            // null and a fresh one is built below, and the store is closed in both cases.
            RecordStoreHelper.initRecords("efgame005", 1, null);
            player = new MainRole(RecordStoreHelper.openInputStream(1));
            player.updateStats();
         } catch (Exception e) {
            e.printStackTrace();
         }

         RecordStoreHelper.closeStore();
      }

      if(player == null) {
         // A new player takes the four stats of statTable row 0 behind a leading 1.
         byte[] stats = Actor.statTable[0];
         player = new MainRole((byte)0, "\u8718\u86db\u4fa0", (byte)0, new byte[]{1, stats[0], stats[1], stats[2], stats[3]});
      }

      // Four skill ids, one per slot; openMenu and the HUD buttons read effects[0..3].
      player.effects = new byte[]{2, 3, 4, 5};
      ItemTemplate.loadAll(player, this.skills);
      String[] row = this.stages.getEntry(Integer.toString(this.stageNo));
      this.reach(row);
      this.loadStage(row);
   }

   // story mode reaching a chapter the first time: chapters after the first are unlocked by SMS order 31
   private boolean reach(String[] row) {
      // Chapter c maps to progress[c + 1] and record c + 2: chapter 1 sets progress[2] and writes
      // record 3; chapter 0 gives reached 1 and never asks for payment.
      int reached = Integer.parseInt(row[1]) + 1;
      if(mode == 0 && progress[reached] == 0) {
         if(reached > 1 && !this.offer((byte)31)) {
            return false;
         }

         progress[reached] = 1;
         SaveStore.writeRecord(reached + 1, 1);
      }

      return true;
   }

   private void loadStage(String[] row) {
      TileMap.resetState();
      TileMap.label = row[2];
      this.map = new TileMap(Integer.parseInt(row[0]), this, true);
      TileMap.initBuffer();
      Actor.cache = new Hashtable();
      // The grid is rebuilt to the new map size before any register call, and player.next is
      // cleared so no actor of the old stage stays chained behind the player.
      Actor.grid = new Actor[TileMap.mapHeight][TileMap.mapWidth];
      player.next = null;
      player.resetPosition();
      player.stopMove();
      player.setPosition(Byte.parseByte(row[3]), Byte.parseByte(row[4]));
      player.onDirection(player.direction);
      Actor.register(player);
      // Ids from 1 go to enemies then NPCs in row order; spawn data starts at column 7, right
      // after the count in column 6.
      byte id = 1;
      int i = 7;

      for(int count = Integer.parseInt(row[6]); count > 0; --count) {
         String[] data = Hero.getStringArray(Integer.parseInt(row[i]));
         byte type = Byte.parseByte(data[1]);
         byte col = Byte.parseByte(row[i + 1]);
         byte r = Byte.parseByte(row[i + 2]);
         // Type 41 and types above 42 become Hero, others EnemyTank; names is indexed by type -
         // 31, so types 31..45 fit its 15 entries.
         Actor enemy = type == 41 || type > 42 ? new Hero(id++, data, col, r, (byte)1, true, (byte)0, 0) : new EnemyTank(id++, data, col, r, (byte)1, true, (byte)0, 0);
         enemy.respawnCount = Integer.parseInt(row[i + 3]);
         names[type - 31] = data[0];
         Actor.register(enemy);
         ItemTemplate.loadAll(enemy, this.skills);
         i += 4;
      }

      int quests = Integer.parseInt(row[i++]);
      // Two quests make an array of 7; each kills slot (q + 1) starts at 0 because the array is
      // new, and only the type and goal are read from the row.
      questData = new byte[quests * 3 + 1];
      questData[0] = (byte)quests;

      for(int q = 1; q < questData.length; q += 3) {
         questData[q] = Byte.parseByte(row[i++]);
         questData[q + 2] = Byte.parseByte(row[i++]);
      }

      for(int count = Integer.parseInt(row[i++]); count > 0; --count) {
         // Each NPC takes five columns: name, sprite type, col, row, then the line stored in
         // lines.
         PlayerUnit npc = new PlayerUnit(row[i], id++, Byte.parseByte(row[i + 1]), Byte.parseByte(row[i + 2]), Byte.parseByte(row[i + 3]), (byte)1, true);
         npc.actionDone = false;
         this.lines.put(npc, row[i + 4]);
         Actor.register(npc);
         i += 5;
      }

      // The camera is centred before the first paint so the transition shows the player's area,
      // and say then blocks until the stage's opening line is closed.
      TileMap.centerOn(player);
      this.stageStart = System.currentTimeMillis();
      this.paint(this.graphics);
      this.map.transition(this.graphics, true);
      this.say(row[5]);
   }

   // every quest done: save the player (story), then the next stage, or the menu after the last
   private void nextStage() {
      if(mode == 0) {
         try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            player.saveTo(new DataOutputStream(bytes));
            RecordStoreHelper.initRecords("efgame005", 1, null);
            RecordStoreHelper.saveRecord(bytes.toByteArray(), 1);
            RecordStoreHelper.closeStore();
         } catch (Exception e) {
            e.printStackTrace();
         }

         // Finishing each fifth story stage unlocks one more challenge level, counted once: at
         // stage 10 with progress[6] at 1 it becomes 2 and is written to record 7.
         if(this.stageNo % 5 == 0 && progress[6] < this.stageNo / 5) {
            ++progress[6];
            SaveStore.writeRecord(7, progress[6]);
         }
      }

      this.map.transition(this.graphics, false);
      String[] row = this.stages.getEntry(Integer.toString(this.stageNo + 1));
      // reach may ask to unlock a new chapter; declining ends the game like passing the last
      // stage.
      if(this.stageNo < this.lastStage && this.reach(row)) {
         ++this.stageNo;
         this.clearStage();
         this.loadStage(row);
      } else {
         this.canvas.setPendingState((byte)0);
      }
   }

   private void clearStage() {
      Actor.clearAll();
      // Back to 16 free animation slots for the next stage.
      AnimatedSprite.freeSlots = 16;
      this.map.release();
      bullets.removeAllElements();
      this.retired.removeAllElements();
      this.lines.clear();
      target = null;
      this.walk = null;
   }

   // a line in a chat panel over the scene until a key closes it
   private void say(String line) {
      ChatPanel chat = new ChatPanel(this.canvas);
      chat.addMessage(line, "");
      chat.setSoftKeys((byte)0, (byte)-1);
      this.canvas.pushPopup(chat);

      int key;
      // The chat is drawn until OK (16), key 25 or the right soft key (64); clearing the key state
      // keeps that press from reaching the scene.
      do {
         this.canvas.renderFrame();
         sleepMillis(20L);
      } while((key = GameScreen.getKeyState()) != 16 && key != 25 && key != 64);

      this.canvas.popPopup();
      GameScreen.clearKeyState();
   }

   // an SMS order offered with its message; unpaid, the fail text offers to try again
   private boolean offer(byte id) {
      SmsOrder order = new SmsOrder(id, this.canvas);
      // Declining the first prompt returns false at once; each failed send asks whether to retry,
      // and only a result of 1 counts as paid.
      if(!this.ask(order.message)) {
         return false;
      }

      while(order.sendAndWait(id, id) != 1) {
         if(!this.ask(order.failText)) {
            return false;
         }
      }

      this.ask(order.successText);
      return true;
   }

   private boolean ask(String text) {
      // Left soft key 0 and right key 1, so OK or the left key answer true.
      return Dialog.show(text, 10, (byte)0, (byte)1, (byte)0, this.canvas, true, ScrollMenu.minScreenWidth, ScrollMenu.minScreenHeight, 0, 0, null, null);
   }

   private void openMenu() {
      ScrollMenu menu = new ScrollMenu(ScrollMenu.minScreenWidth, 4, "\u6e38\u620f\u83dc\u5355", new String[]{"\u7ee7\u7eed\u6e38\u620f", "\u6280\u80fd\u8bf4\u660e", "\u8fd4\u56de\u4e3b\u83dc\u5355"}, null, null, this.canvas, this, null);
      menu.setSoftKeys((byte)0, (byte)1);
      byte chosen = menu.runMenuLoop(false, menu, this.canvas, true, false);
      // Choice 1 lists the four skills with their descriptions, choice 2 goes back to the menu
      // (state 0), and choice 0 just returns to the game.
      if(chosen == 1) {
         String[] skillNames = new String[4];
         String[] descriptions = new String[4];
         byte[] ids = new byte[4];

         for(int i = 0; i < 4; ++i) {
            String[] skill = this.skills.getEntry(Integer.toString(player.effects[i]));
            skillNames[i] = skill[0];
            descriptions[i] = skill[1];
            ids[i] = (byte)i;
         }

         ScrollMenu list = new ScrollMenu(ScrollMenu.minScreenWidth, 5, null, skillNames, null, ids, this.canvas, this, null);
         list.setPosition(list.getX(), 10);
         list.setSoftKeys((byte)0, (byte)1);
         ScrollMenu.runSkillMenu(true, list, descriptions, this.canvas, this, 0);
      } else if(chosen == 2) {
         this.canvas.setPendingState((byte)0);
      }

      GameScreen.clearKeyState();
   }

   public final void start() {
      this.canvas.setHints((byte)0, (byte)-1);
   }

   public final void keyPressed(int key) {
      this.lastNow = this.now;
      this.now = System.currentTimeMillis();
      // Key 25 also comes from a tap in the bottom-left corner (see pointerPressed); the menu runs
      // before any scene step this frame.
      if(key == 25) {
         this.openMenu();
         return;
      }

      // a tapped cell: the player walks there one step at a time
      if(key != 0) {
         this.walk = null;
      } else if(this.walk != null && player.state == 0) {
         byte[] cell = (byte[])this.walk.elementAt(this.walkStep);
         // Once the player stands on the current cell the next one is taken, and the path ends
         // after its last cell; otherwise the direction to the cell becomes a key bit, 1 << dir
         // (up 1, down 2, left 4, right 8).
         if(cell[0] == player.col && cell[1] == player.row && ++this.walkStep == this.walk.size()) {
            this.walk = null;
         } else {
            cell = (byte[])this.walk.elementAt(this.walkStep);
            key = 1 << directionBetween(player.col, player.row, cell[0], cell[1]);
         }
      }

      Actor.onTurnAll(key);

      // Walking backwards lets removeElementAt drop finished bullets without skipping the next
      // one.
      for(int i = bullets.size() - 1; i >= 0; --i) {
         if(!((Bullet)bullets.elementAt(i)).update()) {
            bullets.removeElementAt(i);
         }
      }

      for(int i = this.retired.size() - 1; i >= 0; --i) {
         Actor enemy = (Actor)this.retired.elementAt(i);
         // Respawns only after 5000 ms and only when the home cell holds nothing at all, items
         // included.
         if(this.now - enemy.stateStartTime > 5000L && Actor.grid[enemy.homeRow][enemy.homeCol] == null) {
            this.retired.removeElementAt(i);
            enemy.hp = enemy.maxHp;
            enemy.updateHpPercent();
            enemy.resetPosition();
            enemy.present = true;
            enemy.prevState = -1;
            enemy.setPosition((byte)enemy.homeCol, (byte)enemy.homeRow);
            enemy.onDirection(1);
            enemy.state = 0;
            Actor.register(enemy);
         }
      }

      // OK on the NPC in front: it turns to the player and says its line
      if(key == 16 && player.state == 0 && player.targetActor != null && player.targetActor.kind == 1) {
         PlayerUnit npc = (PlayerUnit)player.targetActor;
         npc.saveState(oppositeDirection(player.direction));
         player.targetActor = null;
         this.say((String)this.lines.get(npc));
         npc.restoreState();
      }

      // A stage with no quests starts false here, so it never ends through this check.
      boolean done = questData[0] > 0;

      for(int q = 1; q < questData.length; q += 3) {
         done &= questData[q + 1] >= questData[q + 2];
      }

      if(done) {
         this.nextStage();
      }

      this.paint(this.graphics);
   }

   public final void paint(Graphics g) {
      g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      g.setColor(0);
      g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      TileMap.drawWithBackground(g);

      for(int i = 0; i < bullets.size(); ++i) {
         ((Bullet)bullets.elementAt(i)).paint(g);
      }

      g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      g.setColor(0);
      g.fillRect(3, 3, 72, 15);
      g.setColor(16711680);
      // Bar widths come from Actor.lastHpWidth and lastMpWidth inside a 72 x 15 black frame.
      g.fillRect(4, 4, Actor.lastHpWidth, 6);
      g.setColor(255);
      g.fillRect(4, 11, Actor.lastMpWidth, 6);
      if(target != null && target.hp > 0) {
         g.setColor(0);
         g.fillRect(GameScreen.screenWidth - 100 >> 1, 22, 96, 6);
         g.setColor(16711680);
         g.fillRect((GameScreen.screenWidth - 100 >> 1) + 1, 23, target.hpPercent, 4);
         GameScreen.drawOutlinedText(target.name, GameScreen.screenWidth >> 1, 29, 16777215, 0, 17, g);
      }

      if(comboShown) {
         if(this.now - comboTime > 1000L) {
            comboShown = false;
            comboCount = 0;
         } else {
            GameScreen.drawOutlinedText(comboText + "\u8fde\u51fb", GameScreen.screenWidth - 4, GameScreen.screenHeight / 3, 16776960, 0, 24, g);
         }
      }

      for(int i = 0; i < 5; ++i) {
         g.drawImage(this.button(i, true), this.buttonLeft(i), GameScreen.screenHeight - 2, 36);
      }

      // The stage title shows for the first 3000 ms after loadStage.
      if(this.now - this.stageStart < 3000L) {
         TileMap.drawTitle(g);
      }

      ChatPanel.drawSystemMessages(g);
   }

   // the skill buttons 0-3 (greyed while the skill can't be cast) and the fire button 4, along the bottom edge
   private Image button(int i, boolean greyable) {
      // Greyed images come from ui27Images, normal ones from ui26Images; pointerPressed passes
      // false so hit areas use the normal images.
      return i == 4 ? Resource.fireKeyImage : (greyable && !this.canCast(ItemTemplate.getById(player.effects[i]), (byte)i) ? Resource.ui27Images[i] : Resource.ui26Images[i]);
   }

   private int buttonLeft(int i) {
      // Skill button i sits at 32 + i * (width + 2), so button 2 starts two widths plus 4 px after
      // 32; the fire button ends 32 px before the right edge.
      return i == 4 ? GameScreen.screenWidth - 32 - Resource.fireKeyImage.getWidth() : 32 + i * (Resource.ui26Images[0].getWidth() + 2);
   }

   public final boolean pointerPressed(int x, int y) {
      if(x < 30 && y > GameScreen.screenHeight - 30) {
         GameScreen.keyState = 25;
         return false;
      }

      for(int i = 0; i < 5; ++i) {
         Image image = this.button(i, false);
         if(contains(x, y, this.buttonLeft(i), GameScreen.screenHeight - 2 - image.getHeight(), this.buttonLeft(i) + image.getWidth(), GameScreen.screenHeight - 2)) {
            // Fire maps to 16 (OK); skill buttons 0..3 map to 80, 81, 83 and 84 through 80 + i +
            // (i >> 1).
            GameScreen.keyState = i == 4 ? 16 : 80 + i + (i >> 1);
            return false;
         }
      }

      int col = (x + cameraX) / TileMap.tileWidth;
      int row = (y + cameraY) / TileMap.tileHeight;
      // Only a walkable tile starts a path, and an empty path is dropped so keyPressed never
      // indexes it.
      if(col < TileMap.mapWidth && row < TileMap.mapHeight && TileMap.tiles[row][col] >= 0) {
         this.walk = TileMap.findPath(player.col, player.row, col, row, true);
         this.walkStep = 0;
         if(this.walk.size() == 0) {
            this.walk = null;
         }
      }

      return false;
   }

   public final void stop() {
      // Releases the player, clears the stage, then frees map, GUI and hero resources, and finally
      // nulls battle and player.
      player.release();
      this.clearStage();
      TileMap.resetState();
      Resource.destroyMapGuiImages();
      Hero.releaseResource();
      ChatPanel.clearSystemMessages();
      battle = null;
      player = null;
   }

   public final void resume() {
      Sound.pause();
   }

   public final void pause() {
      GameScreen.pausedForMessage = true;
   }

   public final void release() {
      // Sound comes back only if the sound bit of progress[0] is set.
      GameScreen.pausedForMessage = false;
      if(isSoundOn()) {
         Sound.resume();
      }
   }

   static {
      // Fills byteTable with one Byte for each value 0..126.
      for(byte value = 0; value < byteTable.length; ++value) {
         byteTable[value] = new Byte(value);
      }
   }
}
