/*
 * Starts the MIDlet through GameDriver and walks the title menu, checking which screen or scene
 * each entry reaches and that exit ends the MIDlet thread. The driver is stopped after each test.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The title menu, through the MIDlet: where each entry leads. */
public class TitleMenuTest {
    @After
    public void stop() throws Exception {
        GameDriver.stop();
    }

    @Test
    public void entriesLeadToTheirScreens() throws Exception {
        GameDriver.start();
        GameDriver.press(GameDriver.DOWN);                 // 旧的回忆, no save: stays
        GameDriver.fire("drawPopup");
        GameDriver.waitGone("drawPopup");
        // Without a save, 旧的回忆 leaves the game on the title in scene 0.
        assertEquals(0, Engine.sceneId);
        GameDriver.press(GameDriver.DOWN);                 // 犹抱琵琶: help
        GameDriver.fire("showPagedMessage");
        GameDriver.press(GameDriver.SOFT2);
        GameDriver.waitGone("showPagedMessage");
        GameDriver.press(GameDriver.DOWN);                 // 疑难杂症 and 武林宝典: the texts
        for (int i = 0; i < 2; i++) {
            GameDriver.fire("showScrollableText");
            GameDriver.press(GameDriver.SOFT2);
            GameDriver.waitGone("showScrollableText");
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.DOWN);                 // wraps to 初入江湖
        GameDriver.fire("drawWrappedText");
        // A new game enters scene 1 with two party members.
        assertEquals(1, Engine.sceneId);
        assertEquals(2, Engine.gameState.memberCount);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        GameDriver.start();
        GameDriver.press(GameDriver.UP);                   // wraps to 退隐江湖
        GameDriver.press(GameDriver.FIRE);
        // Waits up to five seconds for the MIDlet thread to end.
        GameDriver.thread().join(5000);
        assertFalse(GameDriver.thread().isAlive());
        assertFalse(Engine.running);
    }

    @Test
    public void alternateMenuOpensTheClubLink() throws Exception {
        GameDriver.start();
        // The flag and text must be set before initLayout so the rebuilt menu carries the extra
        // entry.
        GameUtil.alternateMenu = true;
        GameUtil.texts[21] = "http://wap.portal.example/x6";
        BattleMenu.initLayout();
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.UP);                   // 5th entry: x6俱乐部
        GameDriver.press(GameDriver.FIRE);
        GameDriver.thread().join(5000);
        assertFalse(Engine.running);
        // Puts the static flag and text back for later tests.
        GameUtil.alternateMenu = false;
        GameUtil.texts[21] = null;
    }
}
