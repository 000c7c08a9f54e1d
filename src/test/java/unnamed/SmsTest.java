package unnamed;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

public class SmsTest extends Host {
    static final String FAIL = "发送失败,是否再试试?", PAID = "恭喜您,发送成功,可以返回继续游戏!";

    @Before
    public void menu() throws Exception {
        if (!GameData.settingsShown) toMenu();
        menuBar();
    }

    /** A story from stage 1 with its enemies gone (nothing else hits the player); true: the player is dealt a deadly hit. */
    static MainRole play(boolean die) throws Exception {
        choose(0);
        stage(1);
        // The enemy is read before the removal so it can still be the source of the hit.
        Actor enemy = Actor.findById(1);
        for (int id = 1; id <= 3; id++) Actor.removeById(id);
        MainRole player = GameData.player;
        if (die) {
            player.hp = 1;
            // With hp at 1, this hit is meant to be deadly.
            player.receiveHit(enemy, 0, null, false);
        }
        key(-5);
        return player;
    }

    /** Waits for the offer of order id. */
    static void offer(int id) throws Exception {
        // The order is built only to read the text of its offer.
        box(new SmsOrder((byte) id, null).message, null);
    }

    /** Waits for the message box showing text (a different box than the one given) and returns it. */
    static UiWidget box(String text, UiWidget not) throws Exception {
        // Checking `not` tells a box shown again with the same text apart from the one still on
        // screen.
        until(text, () -> popup() instanceof MessageBox && popup() != not && dialogText().equals(text));
        return popup();
    }

    @Test
    public void reviveUnpaidOrDeclinedGoesToMenu() throws Exception {
        play(true);
        offer(27);
        key(-7);
        menuBar();
        play(true);
        offer(27);
        key(-5);
        UiWidget fail = box(FAIL, null);
        // Retrying while unpaid fails again and shows a new box with the same text.
        key(-6);
        box(FAIL, fail);
        key(-7);
        menuBar();
    }

    @Test
    public void revivePaidRestoresHp() throws Exception {
        MainRole player = play(true);
        offer(27);
        pay();
        until("the revive", () -> popup() == null && player.state == 0);
        assertEquals(player.maxHp, player.hp);
        assertSame(player, Actor.findById(0));
        assertTrue(scene() instanceof GameData);
        leaveGame();
    }

    @Test
    public void skillFourUnpaidCastsNothing() throws Exception {
        MainRole player = play(false);
        // Key code 57 is KEY_NUM9; it asks for skill four, which shows offer 15 first.
        key(57);
        offer(15);
        key(-5);
        box(FAIL, null);
        key(-7);
        until("the game", () -> popup() == null);
        // Index 3 is skill four.
        assertEquals(0, GameData.battle.castTimes[3]);
        assertEquals(player.maxMp, player.mp);
        leaveGame();
    }

    @Test
    public void skillFourPaidCasts() throws Exception {
        MainRole player = play(false);
        key(57);
        offer(15);
        pay();
        until("the cast", () -> GameData.battle.castTimes[3] > 0);
        // A paid cast costs the mpCost of item 5.
        assertEquals(player.maxMp - ItemTemplate.getById((byte) 5).mpCost, player.mp);
        leaveGame();
    }

    /** Accepts the offer shown with the billing stand-in set paid for this call only, and closes the success box. */
    static void pay() throws Exception {
        XConnection.paid = true;
        try {
            key(-5);
            box(PAID, null);
            key(-5);
        } finally {
            // This is reset in finally so that a failed wait does not leave later tests paid.
            XConnection.paid = false;
        }
    }

    /** Story stages 1 and 2 (chapter 0) finished, with chapter 1 not reached yet: the offer 31. */
    static void finishChapterZero() throws Exception {
        // Chapter 1 must be unreached, or offer 31 is not shown.
        GameData.progress[2] = 0;
        choose(0);
        stage(1);
        finishQuests();
        key(-5);
        stage(2);
        finishQuests();
        key(-5);
        offer(31);
    }

    @Test
    public void storyUnpaidGoesToMenu() throws Exception {
        finishChapterZero();
        key(-5);
        box(FAIL, null);
        key(-7);
        menuBar();
        // Declining leaves chapter 1 locked.
        assertEquals(0, GameData.progress[2]);
    }

    @Test
    public void storyPaidStartsChapterOne() throws Exception {
        finishChapterZero();
        pay();
        stage(3);
        assertEquals(1, GameData.progress[2]);
        key(-5);
        leaveGame();
    }
}
