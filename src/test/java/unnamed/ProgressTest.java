/*
 * Plays story and challenge stages from the menu, ending and restarting the MIDlet where needed,
 * and checks the static GameData.progress bytes and the saved player. Each test sets progress
 * entries directly to arrange its case, and @Before brings the shared MIDlet back to the menu bar.
 * Key -5 is the OK code of MenuTest.
 */
package unnamed;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import efgame.GameMIDlet;

import static org.junit.Assert.*;

public class ProgressTest extends Host {
    @Before
    public void menu() throws Exception {
        // toMenu() is needed only while the sound question is unanswered.
        if (!GameData.settingsShown) toMenu();
        menuBar();
    }

    /** The menu of 读取进度 (1) or 挑战模式 (2): its items. */
    static String[] list(int item) throws Exception {
        choose(item);
        until("the list", () -> popup() instanceof ScrollMenu);
        return (String[]) get(popup(), "items");
    }

    @Test
    public void progressSurvivesRestart() throws Exception {
        // Clears progress[1] in memory and in SaveStore record 2, so the 1 asserted after the
        // restart comes from playing stage 1.
        GameData.progress[1] = 0;
        SaveStore.writeRecord(2, 0);
        choose(0);
        stage(1);
        key(-5);
        leaveGame();
        choose(6);
        until("the exit question", () -> popup() instanceof MessageBox);
        key(-6);
        until("the end", () -> !(midlet() instanceof GameMIDlet));
        // Zeroes every progress byte, so only what start() reads back can make the assertions
        // pass.
        Arrays.fill(GameData.progress, (byte) 0); // as in a new JVM
        start();
        menuBar();
        assertEquals(1, GameData.progress[0] & 1);
        assertEquals(1, GameData.progress[1]);
    }

    /** Story stage 1 finished by a player of level 7 with 3 xp and 9 hp lost (the game saves it), then the menu. */
    static MainRole savePlayer() throws Exception {
        choose(0);
        stage(1);
        MainRole saved = GameData.player;
        // hp drops 9 from its value at stage start; the load test expects maxHp - 9, so the player
        // starts the stage at full hp.
        saved.level = 7;
        saved.xp = 3;
        saved.hp -= 9;
        finishQuests();
        key(-5);
        stage(2);
        key(-5);
        leaveGame();
        return saved;
    }

    @Test
    public void loadingChapterRestoresSavedPlayer() throws Exception {
        MainRole saved = savePlayer();
        assertArrayEquals(GameData.storyTitles, list(1));
        key(-5);
        stage(1);
        MainRole loaded = GameData.player;
        // Loading builds a new MainRole instead of reusing the saved object.
        assertNotSame(saved, loaded);
        assertEquals(7, loaded.level);
        assertEquals(3, loaded.xp);
        assertEquals(saved.maxHp - 9, loaded.hp);
        // Width of the red hp bar: with hp 91 of maxHp 100, 70 * 91 / 100 = 63, so the pixel at x
        // 66 is red and the one at 67 is black.
        int w = 70 * loaded.hp / loaded.maxHp;
        assertTrue("the hp bar from the first frame", pixel(3 + w, 5) == 0xFF0000 && pixel(4 + w, 5) == 0);
        key(-5);
        leaveGame();
    }

    @Test
    public void challengeLevelRunsItsFiveStagesThenTheMenu() throws Exception {
        GameData.progress[6] = 1;
        assertArrayEquals(new String[]{"第一关"}, list(2));
        key(-5);
        for (int n = 1; n <= 5; n++) {
            stage(n);
            finishQuests();
            key(-5);
        }
        menuBar();
        // Running the challenge's five stages leaves progress[6] at 1.
        assertEquals(1, GameData.progress[6]);
    }

    @Test
    public void unreachedChapterIsRefused() throws Exception {
        GameData.progress[1] = 1;
        GameData.progress[2] = 0;
        Screen menu = scene();
        list(1);
        keys(-2, -5);
        until("the list closed", () -> popup() == null);
        Thread.sleep(300);
        // After 300 ms the scene is still the menu and pendingState is still 1, so no stage was
        // started.
        assertSame(menu, scene());
        assertEquals((byte) 1, get(GameScreen.instance, "pendingState"));
    }

    @Test
    public void progressSixCountsBlocksOfFive() throws Exception {
        // progress[6] stays 0 through stages 1 to 4 and becomes 1 only after the fifth is
        // finished.
        GameData.progress[2] = GameData.progress[3] = 1;
        GameData.progress[6] = 0;
        choose(0);
        for (int n = 1; n <= 5; n++) {
            stage(n);
            assertEquals(0, GameData.progress[6]);
            finishQuests();
            key(-5);
        }
        menuBar();
        assertEquals(1, GameData.progress[6]);
        assertEquals(-1, SaveStore.readDelta(7, 0));
        list(1);
        // Replaying stage 5 from the chapter list must leave progress[6] at 1.
        keys(-2, -2, -5);
        stage(5);
        finishQuests();
        key(-5);
        menuBar();
        assertEquals("a replay of stage 5", 1, GameData.progress[6]);
    }
}
