/*
 * Drives stage 1 of the running game with keys and checks actors, the camera, hit labels, drops,
 * quests and pathfinding. Before each test, enterStage walks the main menu into the story with
 * GameData.gamePaused set, so every actor is still on its spawn cell. Tests then move actors with
 * put and clear the pause where they need movement. Private fields are read and written by
 * reflection through Host's get and set, and every wait goes through until, so an unmet condition
 * ends in a timeout rather than a hang. The static entered flag persists across tests, so only the
 * first setup goes through the logos and the sound question.
 */
package unnamed;

import java.util.HashSet;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/** The actors in stage 1 (player 3,3; EnemyTank 31 at 10,3 and 15,8; Hero 41 at 9,11; NPC 村民 at 5,2). */
public class ActorTest extends Host {
    /**
     * Set by the first setup. Later setups skip toMenu, and if the last test left a stage on
     * screen they set pending state 0 and wait for the menu bar.
     */
    static boolean entered;
    /** GameData.random always 0: enemies' first drop, Hero's melee attack. */
    static final Random FIRST = new Random() {
        // Only the no-argument nextInt returns 0. Other Random methods such as nextInt(int) keep
        // their random values.
        public int nextInt() {
            return 0;
        }
    };
    MainRole p;
    Actor tank, hero, npc;

    /** Stage 1 through the menu, the AI paused (GameData.gamePaused) before its first frame: every actor on its spawn cell. */
    @Before
    public void enterStage() throws Exception {
        // A fresh Random undoes any FIRST installed by the previous test.
        GameData.random = new Random();
        if (!entered) toMenu();
        else if (scene() instanceof GameData) GameScreen.instance.setPendingState((byte) 0);
        entered = true;
        // State 2 of the main screen is the menu bar. It must be up before the left key steps
        // selectedIndex back to 0, the story entry.
        until("the menu bar", () -> scene() instanceof MainScreen && (Byte) get(scene(), "state") == 2);
        while ((Integer) get(MainScreen.class, "selectedIndex") != 0) key(-3);
        key(-5);
        until("the story line", () -> popup() instanceof ChatPanel);
        // Pausing between the story line opening and closing keeps the AI from running a frame
        // before the fields below are read.
        GameData.gamePaused = true;
        key(-5);
        // Pending state 1 with no popup means the story line has closed and the stage is running.
        until("the stage", () -> popup() == null && (Byte) get(GameScreen.instance, "pendingState") == 1);
        p = GameData.player;
        // Ids 1, 3 and 4 are the tank at 10,3, the Hero and the villager. The respawn and wander
        // tests confirm this by the cells they return to or leave.
        tank = Actor.findById(1);
        hero = Actor.findById(3);
        npc = Actor.findById(4);
    }

    /**
     * Moves the grid cell, the pixel position and the target cell together, so all three agree on
     * the new place.
     */
    static void put(Actor a, int col, int row) {
        Actor.moveTo(a, col, row);
        a.updatePixelPosition();
        a.targetCol = col;
        a.targetRow = row;
    }

    /** Presses the key until done, then waits for the player to stand. */
    void press(int code, Callable<Boolean> done) throws Exception {
        // At most 30 presses. If done never holds, the until below fails with a timeout.
        for (int i = 0; i < 30 && !done.call(); i++) key(code);
        // Standing means state 0 with no scheduled move, besides the key's own effect.
        until("the player to stand", () -> done.call() && p.state == 0 && !p.scheduled);
    }

    static Label label(Actor a) throws Exception {
        // The last floating text added to the actor, which is the one from its latest hit.
        return (Label) ((Vector<?>) get(a, "floatingTexts")).lastElement();
    }

    static boolean said(String line) throws Exception {
        // An exact match against the chat panel's static list of system lines.
        return ((Vector<?>) get(ChatPanel.class, "systemMessages")).contains(line);
    }

    @Test
    public void playerTurnsWalksTileByTileAndTheCameraFollows() throws Exception {
        // The first right press (-4) only turns the player to direction 3. The presses after it
        // walk.
        press(-4, () -> p.direction == 3);
        press(-4, () -> p.col == 8);
        assertEquals(3, p.row);
        // Pixel x is the cell's centre: 8 * 24 + 12 = 204.
        assertEquals(8 * 24 + 12, p.pixelX);
        // The camera keeps the player at mid-screen: 204 - 240 / 2 = 84 on the 240-wide display.
        assertEquals(p.pixelX - GameScreen.screenWidth / 2, GameData.cameraX);
        press(-3, () -> p.direction == 2);
        // a jump of several tiles (as at a dash's end) redraws the map in place: the wall on column 13 at x 72-95
        put(p, 16, 15);
        TileMap.centerOn(p);
        // Centring alone would give 396 - 120 = 276. The expected 240 is the 480-pixel map width
        // minus the 240-pixel screen.
        assertEquals(240, GameData.cameraX);
        // Gives the game thread time to redraw the back buffer before its pixels are read.
        Thread.sleep(200);
        // Column 13 spans map x 312-335, which is screen x 72-95 after subtracting cameraX 240.
        // Pixels 74 and 93 lie inside the wall; 100 lies outside.
        assertEquals(pixel(74, 100), pixel(93, 100));
        assertNotEquals(pixel(93, 100), pixel(100, 100));
    }

    @Test
    public void okComboHitsTheEnemyInTheHitBoxWithFloatingNumbersAndTheFourthKnocksItBack() throws Exception {
        // The tank goes just below the player at 3,3, and the down key (-2) turns the player to
        // face it (direction 1).
        put(tank, 3, 4);
        // With 999 hp, four combo hits can't kill it.
        tank.hp = tank.maxHp = 999;
        press(-2, () -> p.direction == 1);
        for (int i = 1; i <= 4; i++) {
            final int hp = tank.hp;
            key(-5);
            until("hit " + i, () -> tank.hp < hp);
            // The floating label shows exactly the hp the hit took.
            assertEquals("" + (hp - tank.hp), label(tank).text);
            if (i < 4) {
                // The first three hits leave the tank on row 4. Each waits for the attack to end,
                // so the next press continues the combo.
                assertEquals(4, tank.row);
                until("the attack to end", () -> p.state == 0);
            }
        }
        // Either state 12 or state 64 is accepted as knocked down.
        until("knocked down", () -> tank.state == 12 || tank.state == 64);
        // Knocked from row 4 to row 7, three rows away from the player.
        until("knocked back", () -> tank.row == 7);
        until("up again", () -> tank.state == 0);
        // The tank goes back to row 4 beside the player, to check that a single press after the
        // combo is a plain hit that moves nothing.
        final int row = p.row + 1, hp = tank.hp;
        put(tank, 3, row);
        key(-5);
        until("a plain hit again", () -> tank.hp < hp && p.state == 0);
        assertTrue("only flinches", tank.row == row && tank.state == 0);
    }

    @Test
    public void skillsCostMpRespectTheirDelayAndHitWhatTheyCross() throws Exception {
        // The tank is one cell right of the player and the Hero three cells right, both on row 3,
        // in line with the skills that travel.
        put(tank, 4, 3);
        put(hero, 6, 3);
        tank.hp = hero.hp = tank.maxHp = hero.maxHp = 999;
        press(-4, () -> p.direction == 3);
        // From this baseline, the expected mp drops give each skill's cost: skill 2 costs 15,
        // skill 1 costs 10 (mp - 25), and skill 3 costs 20 (mp - 45).
        final int mp = p.mp, t = tank.hp;
        // Key 51 ('3') casts skill 2. Keys 49 ('1') and 55 ('7') below cast skills 1 and 3.
        key(51);
        until("skill 2's sweep", () -> p.mp == mp - 15 && p.state == 0);
        assertTrue("skill 2 hits the enemy beside the player", tank.hp < t);
        final int t1 = tank.hp, h1 = hero.hp;
        key(49);
        until("skill 1's blade through both", () -> p.mp == mp - 25 && tank.hp < t1 && hero.hp < h1);
        until("the cast to end", () -> p.state == 0);
        // Pressed right after the cast ends, so mp stays at mp - 25 while skill 1 is still on its
        // delay.
        key(49);
        assertEquals("skill 1 again before its 1 s delay", mp - 25, p.mp);
        final int t2 = tank.hp, h2 = hero.hp;
        key(55);
        until("skill 3's wave", () -> p.mp == mp - 45 && tank.hp < t2 && hero.hp < h2);
        until("the hero knocked down", () -> hero.state == 12 || hero.state == 64);
        until("the hero up again", () -> hero.state == 0 && p.state == 0);
        key(49);
        until("skill 1 after its delay", () -> p.mp == mp - 55);
    }

    @Test
    public void enemiesFindAPathToThePlayerAndAttack() throws Exception {
        // The villager goes far away and the Hero goes to 7,7, below the row-6 wall, so its route
        // to the player at 3,3 has to go round the wall.
        put(npc, 16, 16);
        put(hero, 7, 7);
        GameData.random = FIRST;
        GameData.gamePaused = false;
        // GameData.target changes between polls, so the flags remember each attacker once it has
        // been seen.
        final boolean[] hit = new boolean[2];
        until("a melee hit by the hero and a shot by the tank", () -> {
            hit[0] |= GameData.target == hero;
            hit[1] |= GameData.target == tank;
            return hit[0] && hit[1];
        });
        // Melee reach: the same row or column as the player at 3,3, at most 2 cells away.
        assertTrue("the hero in line within 2 of the player, past the wall", (hero.col == 3 || hero.row == 3) && Math.abs(hero.col - 3) + Math.abs(hero.row - 3) <= 2);
        assertEquals("the tank at shooting range", 9, tank.col);
    }

    @Test
    public void aShotIsLaunchedOnce() throws Exception {
        put(tank, 5, 3); // two cells from the player: the shot lands before the attack ends
        // The bullets list is replaced with one that records every addElement call, so a bullet
        // added twice appears twice in launched.
        final Vector<Object> launched = new Vector<>();
        set(GameData.class, "bullets", new Vector<Object>() {
            public synchronized void addElement(Object bullet) {
                launched.addElement(bullet);
                super.addElement(bullet);
            }
        });
        GameData.gamePaused = false;
        // State 3 counts as the tank's attack. Waiting for it to end makes sure the whole attack
        // has run.
        until("the tank's attack over", () -> !launched.isEmpty() && tank.state != 3);
        set(GameData.class, "bullets", new Vector<Object>());
        // A plain list is restored first so later tests don't keep recording. Equal sizes with the
        // HashSet mean no bullet object was added twice.
        assertEquals(new HashSet<Object>(launched).size(), launched.size());
    }

    @Test
    public void enemiesDieAfterBlinkingDropAnItemCountForTheQuestAndRespawn() throws Exception {
        GameData.random = FIRST;
        // Tank on the right and Hero on the left, each with 1 hp, so one hit each kills them.
        put(tank, 4, 3);
        put(hero, 2, 3);
        tank.hp = hero.hp = 1;
        press(-4, () -> p.direction == 3);
        key(-5);
        press(-3, () -> p.direction == 2);
        key(-5);
        // present goes false during the blink. Each flag catches that once, even though the actor
        // may be visible again when the drops are checked.
        final boolean[] blinked = new boolean[2];
        until("both blink and go", () -> {
            blinked[0] |= !tank.present;
            blinked[1] |= !hero.present;
            return blinked[0] && blinked[1] && GameData.entityAt(tank.col, tank.row) != null && GameData.entityAt(hero.col, hero.row) != null;
        });
        assertEquals("金创药", GameData.entityAt(tank.col, tank.row).name);
        assertEquals("金创药", GameData.entityAt(hero.col, hero.row).name);
        // questData is a quest count followed by triples of type id, kills and goal. {1, 31, 0, 2}
        // is one quest for type 31 needing 2 kills, so index 2 is the kill count.
        until("the quest count", () -> GameData.questData[2] == 1 && said("[任务]杀死山贼弓手:1/2"));
        // findById returns the same objects, so the dead actors themselves respawn, back at 10,3
        // and 9,11.
        until("both back home", () -> Actor.findById(1) == tank && Actor.findById(3) == hero);
        assertEquals(10, tank.col);
        assertEquals(11, hero.row);
        assertEquals(tank.maxHp, tank.hp);
        assertEquals(0, tank.respawnCount);
        assertEquals(0, hero.respawnCount);
    }

    @Test
    public void okOnADroppedItemRestoresHpOrMpOrAddsItAndSaysSo() throws Exception {
        for (int i = 1; i <= 3; i++) {
            // Definitions 1 to 3 are placed at 4,3, 5,3 and 6,3, right of the player. The later
            // assertions show they are a healing item, an mp item and a coin.
            Definition d = Definition.find((byte) i);
            new AnimatedSprite(100, d.name, d.flags, (byte) (3 + i), (byte) 3, d);
        }
        final Actor coin = GameData.entityAt(6, 3);
        // frameCounter reaching 8 and dropping back shows one full blink before the pickups.
        until("it blinks", () -> (Integer) get(coin, "frameCounter") >= 8);
        until("it blinks back", () -> (Integer) get(coin, "frameCounter") < 8);
        // Low values make the restores visible: +60 hp gives 160, and +40 mp gives 50.
        p.hp = 100;
        p.mp = 10;
        // items[4] holds the coin count, expected to grow by one.
        final int coins = GameData.items[4];
        press(-4, () -> p.col == 4);
        key(-5);
        until("healed", () -> p.hp == 160 && said("获取 金创药 一个") && GameData.entityAt(4, 3) == null);
        press(-4, () -> p.col == 5);
        key(-5);
        until("mp", () -> p.mp == 50 && said("获取 回气丹 一个"));
        press(-4, () -> p.col == 6);
        key(-5);
        until("the coin kept", () -> GameData.items[4] == coins + 1 && said("获取 铜钱 一个"));
    }

    @Test
    public void npcWandersAndIdlesAgain() throws Exception {
        GameData.gamePaused = false;
        until("the villager wanders", () -> npc.col != 5 || npc.row != 2);
        until("and idles again", () -> npc.state == 0);
        set(Actor.class, "random", FIRST); // up and no steps: it stays on the map's edge
        put(npc, 0, 2);
        // The battle clock has to pass 1000 ms more, which shows the loop keeps running while the
        // villager is on column 0.
        final long now = (Long) get(GameData.battle, "now");
        until("the game going on with the villager on the edge", () -> (Long) get(GameData.battle, "now") > now + 1000);
        set(Actor.class, "random", new Random());
    }

    @Test
    public void damageIsAttackPlusSkillBonusMinusDefenseAtLeastOne() throws Exception {
        tank.hp = 999;
        // Once plain, once with item 2's damage bonus, then against defense 500 to reach the floor
        // of 1.
        hit(null);
        hit(ItemTemplate.getById((byte) 2));
        tank.defense = 500;
        hit(null);
    }

    void hit(ItemTemplate skill) throws Exception {
        int hp = tank.hp;
        assertTrue(tank.receiveHit(p, 0, skill, false));
        // Label kind 1 is counted as a doubled hit.
        int n = (p.attack + (skill == null ? 0 : skill.damage)) * (label(tank).kind == 1 ? 2 : 1);
        // For example, attack 30 against defense 10 takes 20 hp; against defense 500 it still
        // takes 1.
        assertEquals(Math.max(1, n - tank.defense), hp - tank.hp);
    }

    @Test
    public void pathGoesRoundAnObstacle() throws Exception {
        // row 6 is wall from col 4 to 9: round its left end, or with an actor there, round its right end
        assertPath(TileMap.findPath(6, 5, 6, 7, true), 9);
        // The 9 cells above go from 6,5 left to 3,5, down to 3,7 and right to 6,7. With the tank
        // on 3,6 that way is shut, and going round column 10 takes 11 cells.
        put(tank, 3, 6);
        assertPath(TileMap.findPath(6, 5, 6, 7, true), 11);
        // With false, actors are left out of the search, so the 9-cell route comes back.
        assertPath(TileMap.findPath(6, 5, 6, 7, false), 9);
        // The goal 6,6 is itself wall, so the result is an empty Vector, not null.
        assertEquals(0, TileMap.findPath(6, 5, 6, 6, true).size());
    }

    static void assertPath(Vector<?> path, int cells) {
        assertEquals(cells, path.size());
        byte[] a = (byte[]) path.firstElement();
        assertArrayEquals(new byte[] {6, 5}, a);
        for (Object o : path) {
            byte[] b = (byte[]) o;
            // tiles is indexed [row][col]. Each cell must be walkable (non-negative) and at most
            // one step from the one before it; the first compares with itself.
            assertTrue(TileMap.tiles[b[1]][b[0]] >= 0 && Math.abs(b[0] - a[0]) + Math.abs(b[1] - a[1]) <= 1);
            a = b;
        }
        assertArrayEquals(new byte[] {6, 7}, a);
    }

    @Test
    public void respawnCountAtZeroEndsTheEnemy() throws Exception {
        put(hero, 4, 3);
        hero.hp = 1;
        // With no respawns left, the kill ends the Hero. findById gives null, the Hero stays in
        // state 5, and it isn't queued in the battle's retired list.
        hero.respawnCount = 0;
        press(-4, () -> p.direction == 3);
        key(-5);
        until("gone", () -> Actor.findById(3) == null && hero.state == 5);
        assertFalse(hero.present);
        assertFalse(((Vector<?>) get(GameData.battle, "retired")).contains(hero));
    }
}
