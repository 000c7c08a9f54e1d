/*
 * Plays story mode from the main menu and checks stage 1's map, actors and quest, the move to
 * stage 2 once the quest is met, returning to the menu, tap-to-walk, the skill descriptions and
 * talking to the villager. Other tests call GameData helpers directly: canMoveTo,
 * directionBetween, isReady and the quest count. enterStage1 brings the game from wherever the
 * last test left it into stage 1 with its story line open and the AI paused, so tests that need a
 * still map keep that line open. kill ends an actor without combat by setting hp to 1 and hitting
 * it once.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;


import org.junit.Test;

import static org.junit.Assert.*;

public class GameDataTest extends Host {
    @Test
    public void storyModeEntersStage1() throws Exception {
        enterStage1();
        assertEquals("城外山贼作乱，先去清剿他们。", chatText());
        assertEquals("城郊荒野", TileMap.label);
        // tiles is [row][col]. Tile 6,4 is the left end of the wall; 6,3 beside it is walkable.
        assertTrue(TileMap.mapWidth == 20 && TileMap.tiles[6][4] < 0 && TileMap.tiles[6][3] >= 0);
        // Actor.grid is also [row][col]: the player at column 3, row 3, and the tanks at 10,3 and
        // 15,8.
        assertSame(GameData.player, Actor.grid[3][3]);
        assertEquals(31, ((EnemyTank) Actor.grid[3][10]).typeId);
        assertEquals(31, ((EnemyTank) Actor.grid[8][15]).typeId);
        assertEquals(41, ((Hero) Actor.grid[11][9]).typeId);
        assertEquals("村民", ((PlayerUnit) Actor.grid[2][5]).name);
        // One quest: type 31, no kills yet, goal 2.
        assertArrayEquals(new byte[]{1, 31, 0, 2}, GameData.questData);
        until("the hp and mp bars", () -> pixel(5, 5) == 0xFF0000 && pixel(5, 12) == 0x0000FF);
        until("the stage title", () -> pixel(GameScreen.screenWidth - 3 - 5 * GameScreen.cjkCharWidth + 8, 4) == 0xAC151D);
        press(-5, "the story line closes", () -> popup() == null);
    }

    @Test
    public void finishingTheQuestStartsStage2() throws Exception {
        enterStage1();
        MainRole p = GameData.player;
        p.moveStep = 12; // the last kill lands mid-step and mid-dash
        p.beginMove(1, 12, 1, true, true, false);
        kill(Actor.grid[3][10]);
        kill(Actor.grid[8][15]);
        press(-5, "the story line closes", () -> popup() == null);
        // Two kills meet the goal of 2, so after the line closes, stage 2 loads with its own label
        // and quest.
        until("stage 2's story line", () -> popup() instanceof ChatPanel && "林间小道".equals(TileMap.label));
        assertEquals("林中有妖人出没，小心行事。", chatText());
        assertArrayEquals(new byte[]{1, 35, 0, 2}, GameData.questData);
        assertEquals(35, Actor.grid[4][12].typeId);
        // The same MainRole object carries over and stands on 3,3 again.
        assertSame(p, Actor.grid[3][3]);
        press(-5, "the story line closes", () -> popup() == null);
        press(-4, "a step right", () -> p.col == 4);
        until("standing", () -> p.state == 0 && !p.scheduled);
        // One step right puts x at the cell centre, 4 * 24 + 12 = 108, and y at the row's top, 3 *
        // 24 = 72.
        assertEquals("drawn on its cell", p.col * 24 + 12, p.pixelX);
        assertEquals(3 * 24, p.pixelY);
    }

    @Test
    public void inGameMenuBackToTheMainMenuThenStoryStartsClean() throws Exception {
        enterStage1();
        kill(Actor.grid[3][10]);
        press(-5, "the story line closes", () -> popup() == null);
        // Leaving only after the kill is counted checks that its quest line doesn't survive into
        // the next story start.
        until("the kill counted", () -> GameData.questData[2] == 1);
        toMainMenu();
        enterStage1();
        assertFalse("the last stage's quest line", ChatPanel.hasSystemMessages());
    }

    @Test
    public void tapOnAWalkableCellWalksThePlayerThereAlongFindPath() throws Exception {
        enterStage1();
        press(-5, "the story line closes", () -> popup() == null);
        List<String> path = new ArrayList<>();
        // findPath's cells as "col,row" strings, to compare with the cells the player walks
        // through.
        for (Object cell : TileMap.findPath(3, 3, 6, 7, true)) path.add(((byte[]) cell)[0] + "," + ((byte[]) cell)[1]);
        MainRole p = GameData.player;
        List<String> visited = new ArrayList<>();
        // Cell 6,7's centre is map pixel 156,180; subtracting the camera gives the screen point to
        // tap.
        tap(6 * 24 + 12 - GameData.cameraX, 7 * 24 + 12 - GameData.cameraY); // around the wall on row 6
        // Each poll records the player's cell. Vector.add always returns true, so the recording
        // never cuts the check short.
        until("the player at 6,7", () -> visited.add(p.col + "," + p.row) && p.col == 6 && p.row == 7 && p.state == 0);
        // Every visited cell lies on findPath's route, which passes 3,6 round the wall's left end.
        assertTrue(visited + " along " + path, path.containsAll(visited) && visited.contains("3,6"));
    }

    @Test
    public void skillDescriptionsThroughTheInGameMenu() throws Exception {
        enterStage1();
        press(-5, "the story line closes", () -> popup() == null);
        press(-6, "the game menu", () -> popup() instanceof ScrollMenu);
        press(-2, "技能说明 selected", () -> (Integer) get(popup(), "selectedIndex") == 1);
        // popupTop holds the description bar, while the end of the popup chain is the skill list.
        press(-5, "the skill list", () -> get(GameScreen.instance, "popupTop") instanceof MessageBox && popup() instanceof ScrollMenu);
        assertArrayEquals(new String[]{"破空斩", "旋风斩", "护体罡气", "天雷破"}, (String[]) get(popup(), "items"));
        assertEquals("向前方劈出一道剑气，伤害+15", text(get(GameScreen.instance, "popupTop")));
        press(-2, "the next description", () -> "挥刀横扫四周，伤害+20".equals(text(get(GameScreen.instance, "popupTop"))));
        press(-7, "back in the game", () -> popup() == null && scene() instanceof GameData);
    }

    @Test
    public void aDescriptionLongerThanItsBarScrollsByItselfWhateverItsLastColour() throws Exception {
        MessageBox bar = new MessageBox(GameScreen.instance, GameScreen.screenWidth, GameScreen.fontHeight << 1, null); // as runSkillMenu builds it
        bar.setTitle("技能说明");
        bar.enableAnimation(true);
        bar.setTextScaled("向前方劈出一道剑气，剑气所到之处敌人皆受重创，剑气可穿过多个敌人，距离越远伤害越低，被击中的敌人会短暂停顿，无法移动和攻击，停顿的时间随技能等级的提升而变长，#r伤害+15#", 4, (byte) 2);
        // More than two lines means the text overflows the bar, which is two font heights tall.
        assertTrue(bar.totalLines > 2);
        javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(240, 320).getGraphics();
        // Only draw is called, with no keys, so a scrollIndex above 0 shows the bar scrolls on its
        // own.
        until("it scrolls", () -> { bar.draw(g); return bar.scrollIndex > 0; });
    }

    @Test
    public void okOnTheNpcInFrontTurnsItAndShowsItsLine() throws Exception {
        enterStage1();
        PlayerUnit npc = (PlayerUnit) Actor.grid[2][5];
        MainRole p = GameData.player;
        Actor.moveTo(p, 4, 2);
        p.updatePixelPosition();
        // Player at 4,2 facing right (3) toward the villager at 5,2.
        p.onDirection(3);
        press(-5, "the story line closes", () -> popup() == null);
        press(-5, "the villager's line", () -> popup() instanceof ChatPanel);
        assertEquals("山贼就在前面，大侠小心！", chatText());
        // While speaking, the villager faces the player (direction 2, left). After the line closes
        // it faces 1 again.
        assertEquals(2, npc.direction);
        press(-5, "the line closes", () -> popup() == null);
        assertEquals(1, npc.direction);
    }

    @Test
    public void canMoveToStopsAtMapEdgesBlockedTilesAndOccupiedCells() throws Exception {
        enterStage1(); // the story line is open: nobody moves
        // Directions 0 to 3 are up, down, left and right, as directionBetween's cases show. These
        // four moves leave the 20x20 map.
        assertFalse(GameData.canMoveTo(0, 5, 2, false, false));
        assertFalse(GameData.canMoveTo(19, 5, 3, false, false));
        assertFalse(GameData.canMoveTo(5, 0, 0, false, false));
        assertFalse(GameData.canMoveTo(5, 19, 1, false, false));
        assertFalse(GameData.canMoveTo(4, 5, 1, false, false)); // the wall at 4,6
        assertTrue(GameData.canMoveTo(3, 5, 1, false, false));
        assertFalse(GameData.canMoveTo(9, 3, 3, false, false)); // the archer at 10,3
        assertFalse(GameData.canMoveTo(4, 2, 3, false, false)); // the villager at 5,2
        Definition coin = Definition.find((byte) 3);
        // A coin at 9,4 alone doesn't block the step, but an archer moved onto the same cell does.
        new AnimatedSprite(100, coin.name, coin.flags, (byte) 9, (byte) 4, coin);
        assertTrue("an item alone", GameData.canMoveTo(8, 4, 3, false, false));
        Actor.moveTo(Actor.grid[3][10], 9, 4);
        assertFalse("an archer on the item", GameData.canMoveTo(8, 4, 3, false, false));
    }

    @Test
    public void directionBetweenCellsFollowsTheLongerAxis() {
        // From 5,5 to 6,1: dx 1, dy -4. The vertical axis is longer and points up, so the result
        // is 0.
        assertEquals(0, GameData.directionBetween(5, 5, 6, 1));
        assertEquals(1, GameData.directionBetween(5, 5, 4, 9));
        assertEquals(2, GameData.directionBetween(5, 5, 1, 6));
        assertEquals(3, GameData.directionBetween(5, 5, 9, 4));
        // dx and dy are both 3. The result 1 (down) shows that a tie goes to the vertical axis.
        assertEquals(1, GameData.directionBetween(5, 5, 8, 8));
    }

    @Test
    public void questCountStopsAtTheGoal() throws Exception {
        enterStage1();
        // Two triples: type 31 with 1 kill of goal 1, and type 41 with 0 of 1.
        GameData.questData = new byte[]{2, 31, 1, 1, 41, 0, 1}; // the archers already at their goal
        kill(Actor.grid[3][10]);
        press(-5, "the story line closes", () -> popup() == null);
        Vector<?> lines = (Vector<?>) get(ChatPanel.class, "systemMessages");
        // Either line ends the wait, so a count past the goal fails on the assertion below instead
        // of timing out.
        until("the quest line", () -> lines.contains("[任务]杀死山贼弓手:1/1完成") || lines.contains("[任务]杀死山贼弓手:2/1"));
        assertTrue(lines.contains("[任务]杀死山贼弓手:1/1完成"));
    }

    @Test
    public void isReadyOncePerPeriod() throws Exception {
        GameData scene = new GameData();
        // 1090 - 1000 = 90 ms is short of 100. At 1100, periods of 100 and 30 are met but 500 is
        // not.
        clock(scene, 1000, 1090);
        assertFalse(scene.isReady(100));
        clock(scene, 1000, 1100);
        assertTrue(scene.isReady(100));
        assertTrue(scene.isReady(30));
        assertFalse(scene.isReady(500));
    }

    /** Stage 1 through the menu, from wherever the last test left the game; returns with its story line open.
     *  The enemies and the villager hold still (GameData.gamePaused): no test here is about them. */
    static void enterStage1() throws Exception {
        // Set first, so even the stage it enters holds still.
        GameData.gamePaused = true;
        // settingsShown is still false before the sound question, so the full start from the logos
        // is needed.
        if (!GameData.settingsShown) toMenu();
        if (scene() instanceof GameData) {
            // Up to five right soft key presses close stacked popups before the in-game menu is
            // opened.
            for (int i = 0; i < 5 && popup() != null; i++) key(-7);
            toMainMenu();
        }
        menuBar();
        // The left key goes back to index 0 when index 1, load progress, is selected.
        if ((Integer) get(MainScreen.class, "selectedIndex") == 1) press(-3, "剧情模式 selected", () -> (Integer) get(MainScreen.class, "selectedIndex") == 0);
        press(-5, "stage 1's story line", () -> scene() instanceof GameData && popup() instanceof ChatPanel);
    }

    /** The in-game menu's 返回主菜单 (up from the first item wraps to the last). */
    static void toMainMenu() throws Exception {
        press(-6, "the game menu", () -> popup() instanceof ScrollMenu);
        press(-1, "返回主菜单 selected", () -> (Integer) get(popup(), "selectedIndex") == 2);
        press(-5, "the main menu", () -> scene() instanceof MainScreen);
    }

    static void kill(Actor a) {
        a.hp = 1;
        // With 1 hp, one hit from the player kills, and the drop and quest count follow as in
        // play.
        a.receiveHit(GameData.player, 0, null, false);
    }

    static String chatText() throws Exception {
        StringBuilder s = new StringBuilder();
        // The chat panel's message lines joined with no separator.
        for (Object line : (Vector<?>) get(popup(), "messages")) s.append(line);
        return s.toString();
    }

    /**
     * Setting both fields by reflection lets isReady be checked without running the game loop.
     */
    static void clock(GameData scene, long lastNow, long now) throws Exception {
        set(scene, "lastNow", lastNow);
        set(scene, "now", now);
    }
}
