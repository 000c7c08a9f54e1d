package unnamed;

import org.junit.Test;

import static org.junit.Assert.*;

public class MenuTest extends Host {
    @Test
    public void soundQuestionThenIntroThenMenuBar() throws Exception {
        until("the sound question", () -> popup() instanceof MessageBox);
        assertEquals("是否要打开声音？", dialogText());
        key(-6);
        until("the menu", () -> GameData.settingsShown);
        assertEquals(1, GameData.progress[0] & 1);
        key(-5);
        until("the menu bar", () -> (Byte) get(scene(), "state") == 2);
    }
}
