/*
 * Drives the running game through its main menu bar with simulated key presses and taps, reading
 * and setting private fields through Host's reflective get and set. Tests share one MIDlet and the
 * static GameData state, so each helper starts from whatever the previous test left. bar()
 * restarts the MIDlet if needed and waits for an idle bar, and select() and quit() build on it.
 * ask() quits and clears the static flags so that the next start asks the sound question again.
 */
package unnamed;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import efgame.GameMIDlet;

import static org.junit.Assert.*;

public class MenuTest extends Host {
    /**
     * Negative key codes sent through key() and the display. LEFT and RIGHT move the bar's
     * selection, OK opens an item, and YES and NO answer the dialogs.
     */
    static final int LEFT = -3, RIGHT = -4, OK = -5, YES = -6, NO = -7;

    /** The menu bar, from wherever the last test left the MIDlet. */
    static MainScreen bar() throws Exception {
        // Starts a MIDlet only when the current one is not a GameMIDlet, for example after quit()
        // ended it in an earlier test.
        if (!(midlet() instanceof GameMIDlet)) start();
        // Until the sound question has been answered, toMenu's result is returned without the idle
        // check below.
        if (!GameData.settingsShown) return toMenu();
        // State 2 is the value the intro reaches (asserted in the first test); it also requires no
        // popup, so a dialog left open makes this wait fail.
        until("the menu bar", () -> scene() instanceof MainScreen && popup() == null && (Byte) get(scene(), "state") == 2);
        return (MainScreen) scene();
    }

    static int selected() throws Exception { return (Integer) get(MainScreen.class, "selectedIndex"); }

    static void select(int item) throws Exception {
        bar();
        // There are seven items and RIGHT wraps, so six presses reach any item; the bound of 30
        // stops the loop, and the assertion reports an item that never came.
        for (int n = 0; n < 30 && selected() != item; n++) key(RIGHT);
        assertEquals(item, selected());
    }

    /** Held until the slow paged-text loop has surely read it. */
    static void hold(int code) throws Exception {
        // Sends the press and release straight to the display with a pause, so the key stays down
        // long enough for the paged-text loop to see it.
        display().keyPressed(code);
        Thread.sleep(250);
        display().keyReleased(code);
        Thread.sleep(100);
    }

    /** Ends the MIDlet the way a user does: 退出游戏, yes. */
    static void quit() throws Exception {
        select(6);
        key(OK);
        until("the exit question", () -> popup() instanceof MessageBox);
        assertEquals("确定要退出游戏吗？", dialogText());
        // Keeps the instance before YES, so the wait passes once midlet() returns anything else.
        MIDlet m = midlet();
        key(YES);
        until("the MIDlet ended", () -> midlet() != m);
    }

    /** The sound question: the first start asks it; later, a restart as if never answered. */
    static void ask() throws Exception {
        // When the question was already answered, quits and resets the static flags and the logo
        // counter, so start() runs as a first start.
        if (GameData.settingsShown) {
            quit();
            GameData.settingsShown = false;
            set(MainScreen.class, "splashShown", false); // as in a new JVM: the logos and the intro again
            set(MainScreen.class, "introPhase", (byte) 0);
            LogoCanvas.logoIndex = 0;
            start();
        }
        until("the sound question", () -> popup() instanceof MessageBox);
        // By the time the question shows, the logo counter has moved from 0 to 1.
        assertEquals(1, LogoCanvas.logoIndex);
        assertEquals("是否要打开声音？", dialogText());
    }

    @Test
    public void logosSoundQuestionYesOnNoOffThenIntroToMenuBar() throws Exception {
        ask();
        key(YES);
        until("the menu", () -> GameData.settingsShown);
        assertTrue(GameData.isSoundOn());
        until("the intro to reach the menu bar", () -> (Byte) get(scene(), "state") == 2);
        // The intro ends with introPhase at 8 and the bar in state 2.
        assertEquals((byte) 8, get(MainScreen.class, "introPhase"));
        ask();
        key(NO);
        until("the menu", () -> GameData.settingsShown);
        assertFalse(GameData.isSoundOn());
    }

    @Test
    public void leftRightCycleSevenItemsAndWrap() throws Exception {
        select(0);
        String[] items = (String[]) get(scene(), "menuItems");
        Set<String> seen = new HashSet<>();
        for (int i = 1; i <= 7; i++) {
            // At i = 7 this gives 0, so the seventh RIGHT must wrap from item 6 back to item 0.
            int next = i % 7;
            key(RIGHT);
            until("item " + next, () -> selected() == next);
            seen.add(items[next]);
        }
        assertEquals(7, seen.size());
        // LEFT from item 0 wraps back to item 6.
        key(LEFT);
        until("the last item", () -> selected() == 6);
    }

    @Test
    public void settingsToggleSoundAndKeepItAfterRestart() throws Exception {
        select(3);
        boolean on = GameData.isSoundOn();
        key(OK);
        until("the options", () -> popup() instanceof ScrollMenu);
        // The options' first row names the current sound state, so its text flips after the
        // toggle.
        assertEquals(on ? "声音-已开" : "声音-已关", ((String[]) get(popup(), "items"))[0]);
        key(OK);
        until("the toggle", () -> popup() == null && GameData.isSoundOn() != on);
        key(OK);
        until("the options", () -> popup() instanceof ScrollMenu);
        assertEquals(on ? "声音-已关" : "声音-已开", ((String[]) get(popup(), "items"))[0]);
        key(NO);
        quit();
        // Flips bit 0 of progress[0] in memory before the restart, so the assertion after start()
        // checks the value start() leaves, not the one the toggle set.
        GameData.progress[0] ^= 1;
        start();
        assertEquals(!on, GameData.isSoundOn());
    }

    @Test
    public void aboutAndHelpShowPagedTextSoftKeysPageAndClose() throws Exception {
        select(4);
        key(OK);
        until("the about text", () -> (Boolean) get(GameScreen.class, "textActive"));
        until("its first line", () -> ((String[]) get(GameScreen.instance, "wrappedLines"))[0].startsWith("游戏名称"));
        // Holding NO closes the about text and clears textActive.
        hold(NO);
        until("the menu bar", () -> !(Boolean) get(GameScreen.class, "textActive"));
        select(5);
        key(OK);
        until("the help text", () -> ((String[]) get(GameScreen.instance, "wrappedLines"))[0].startsWith("游戏简介"));
        Object page1 = get(GameScreen.instance, "wrappedLines");
        hold(YES);
        // The first YES leaves the same wrappedLines array in place, so it does not turn the page.
        assertSame(page1, get(GameScreen.instance, "wrappedLines"));
        hold(YES); // the next page, where this machine's font needs one
        until("the last page", () -> {
            String[] shown = (String[]) get(GameScreen.instance, "wrappedLines");
            // The last page is reached when its final wrapped line is the end of introText.
            return MainScreen.introText.endsWith(shown[shown.length - 1]);
        });
        hold(NO);
        until("the menu bar", () -> !(Boolean) get(GameScreen.class, "textActive"));
        bar();
    }

    @Test
    public void loadWithNothingSavedStartsNewStory() throws Exception {
        select(1);
        // Zero in progress[1..3] means nothing is saved.
        assertEquals(0, GameData.progress[1] | GameData.progress[2] | GameData.progress[3]);
        // Set to 2 so that the -1 asserted after OK shows that loading reset it.
        GameData.chapter = 2;
        key(OK);
        until("the game scene", () -> scene() instanceof GameData);
        assertEquals(-1, GameData.chapter);
        assertEquals(0, GameData.mode);
        until("the story line", () -> popup() instanceof ChatPanel);
        key(OK);
        until("the game running", () -> popup() == null && (Byte) get(GameScreen.instance, "pendingState") == 1);
        // Clears the running state by hand, then waits for the menu bar again.
        GameScreen.instance.setPendingState((byte) 0);
        bar();
    }

    @Test
    public void challengeWithNothingUnlockedSaysPlayStoryFirst() throws Exception {
        select(2);
        // progress[6] of 0 means no challenge level is unlocked.
        assertEquals(0, GameData.progress[6]);
        key(OK);
        until("the message", () -> popup() instanceof MessageBox);
        assertEquals("先进行剧情模式,才能选择挑战模式", dialogText());
        key(YES);
        assertSame(scene(), bar());
    }

    @Test
    public void exitAsksNoStaysYesEnds() throws Exception {
        select(6);
        MainScreen menu = bar();
        key(OK);
        until("the exit question", () -> popup() instanceof MessageBox);
        assertEquals("确定要退出游戏吗？", dialogText());
        key(NO);
        // NO keeps the same MainScreen instance, and exitRequested stays false until quit()
        // answers YES.
        assertSame(menu, bar());
        assertFalse(GameMIDlet.exitRequested);
        quit();
        assertTrue(GameMIDlet.exitRequested);
    }

    @Test
    public void hiddenThenShownAsksForOkThenResumes() throws Exception {
        select(0);
        Display display = Display.getDisplay(midlet());
        // Making a blank Canvas current hides GameScreen, which sets pendingState to -1.
        display.setCurrent(new Canvas() {
            protected void paint(Graphics g) { }
        });
        until("hidden", () -> (Byte) get(GameScreen.instance, "pendingState") == -1);
        display.setCurrent(GameScreen.instance);
        // wait for the message on screen: a key before it would go to the menu
        int x = GameScreen.screenWidth / 2, y = GameScreen.screenHeight / 2 - 10, black[] = {0};
        // Counts consecutive polls in which the pixel 10 above the centre is black, and resets the
        // count on any other colour; it needs six in a row. The one-slot array lets the lambda
        // change the count.
        until("the message screen (the title's place black for frames)", () -> (black[0] = pixel(x, y) == 0 ? black[0] + 1 : 0) > 5);
        assertTrue(GameScreen.pausedForMessage);
        key(OK);
        until("resumed", () -> !GameScreen.pausedForMessage);
        // A move from item 0 to 1 proves the menu takes keys again after the resume.
        key(RIGHT);
        until("the menu taking keys", () -> selected() == 1);
        assertSame(scene(), bar());
    }

    @Test
    public void aTapOnAScrolledMenuSelectsTheRowShown() throws Exception {
        // Six rows with three shown; the four command pairs below scroll the view to rows 2-4.
        ScrollMenu menu = new ScrollMenu(ScrollMenu.minScreenWidth, 3, null, new String[]{"0", "1", "2", "3", "4", "5"}, null, null, GameScreen.instance, bar(), null);
        for (int i = 0; i < 4; i++) {
            menu.handleCommand(2);
            menu.handleCommand(0);
        }
        int row = (Integer) get(menu, "rowHeight");
        menu.handlePointer(menu.x + 20, menu.y + 1); // rows 2-4 shown
        assertEquals(2, menu.getSelectedIndex(false));
        // A tap below the third shown row keeps the selection at 2 instead of choosing a hidden
        // row.
        menu.handlePointer(menu.x + 20, menu.y + 3 * row + 1); // below the last row shown
        assertEquals(2, menu.getSelectedIndex(false));
    }

    @Test
    public void touchOnMenuBarLeftMiddleRight() throws Exception {
        select(3);
        MainScreen menu = bar();
        int mid = GameScreen.screenWidth / 2, half = (Integer) get(menu, "panelWidth") / 2;
        // The bar's panel is centred horizontally; this y is its vertical middle, 28 pixels above
        // the bottom minus half the panel's height.
        int y = GameScreen.screenHeight - 28 - (Integer) get(menu, "panelHeight") / 2;
        // A tap near the left edge moves from item 3 to 2, one near the right edge moves back to
        // 3, and one in the middle opens item 3's options.
        tap(mid - half + 10, y);
        until("the item before", () -> selected() == 2);
        tap(mid + half - 10, y);
        until("the item after", () -> selected() == 3);
        tap(mid, y);
        until("the options", () -> popup() instanceof ScrollMenu);
        key(NO);
        bar();
    }
}
