/*
 * Plays the scene and its system menu from a new game. The tests cover talking to get a quest,
 * toggling music, saving and loading through the record store, quitting to the title, and the paid
 * purchases. Entries are reached with pick. Purchases go through SmsBilling, whose paid answer is
 * reset after every test, along with stopping the driver.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** The game scene: talk, and the system menu (left soft key): music, save and load, purchases, quit. */
public class SceneTest {
    @After
    public void stop() throws Exception {
        SmsBilling.answerPaid(false);
        GameDriver.stop();
    }

    /** Opens the system menu from the scene and picks entry n (Up wraps to the last entry first). */
    private static void pick(int n) throws Exception {
        GameDriver.press(GameDriver.SOFT1);
        GameDriver.waitFor("showSystemMenu");
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.DOWN, n + 1);
        GameDriver.press(GameDriver.FIRE);
    }

    @Test
    public void talkHandsOutTheQuestOnce() throws Exception {
        GameDriver.newGame();
        // Talking twice hands the quest out only once.
        for (int i = 0; i < 2; i++) {
            GameDriver.fire("showSelectMenu");
            GameDriver.fire("drawSpeechBubble");
            GameDriver.fire("sceneFrame");                 // fire shows the rest, and fire again ends it
        }
        // The quest lands in the first slot, and the second slot stays empty.
        assertArrayEquals(new byte[] {0, 1}, Page.questSlots[0]);
        assertNull(Page.questSlots[1]);
    }

    @Test
    public void musicEntryTogglesAndClosesTheMenu() throws Exception {
        GameDriver.newGame();
        // The first toggle turns music off, and the second turns it back on.
        pick(3);
        GameDriver.waitFor("sceneFrame");
        assertFalse(GameUtil.musicOn);
        pick(3);
        GameDriver.waitFor("sceneFrame");
        assertTrue(GameUtil.musicOn);
        GameDriver.press(GameDriver.SOFT1);
        GameDriver.waitFor("showSystemMenu");
        // The right soft key closes the menu without picking.
        GameDriver.press(GameDriver.SOFT2);
        GameDriver.waitFor("sceneFrame");
        assertFalse(GameDriver.showing("showSystemMenu"));
    }

    @Test
    public void saveLoadAndQuitToTheTitle() throws Exception {
        GameDriver.newGame();
        // Four of item 2 go into the bag before the save so the load can be checked against them.
        Engine.gameState.addItem(2, 4);
        pick(4);
        GameDriver.waitFor("showAlert");
        GameDriver.fire("sceneFrame");
        // These changes come after the save, so the load must undo them.
        Engine.gameState.money = 1;
        Engine.gameState.members[0].level = 7;
        pick(5);
        GameDriver.waitFor("showAlert");
        GameDriver.fire("sceneFrame");
        // The load restores the saved 500 money, level 1 and the four items.
        assertEquals(500, Engine.gameState.money);
        assertEquals(1, Engine.gameState.members[0].level);
        assertEquals(4, Engine.gameState.getTradeLimit(2, 0, true));
        pick(6);
        GameDriver.waitFor("showAlert");
        GameDriver.fire("showMainMenu");
        assertEquals(0, Engine.sceneId);
        // Down picks the title's second entry, which now has a save to load.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.fire("sceneFrame");
        assertEquals(1, Engine.sceneId);
    }

    @Test
    public void savingIsRefusedInNoSaveScenes() throws Exception {
        GameDriver.newGame();
        // Scene 8 is one where saving is refused.
        Engine.sceneId = 8;
        pick(4);
        GameDriver.waitFor("drawPopup");
        assertFalse(GameDriver.showing("showAlert"));
        GameDriver.waitFor("showSystemMenu");
        // No record store was ever created; listRecordStores gives null when there are none.
        assertNull(RecordStore.listRecordStores());
    }

    @Test
    public void purchasesAreRefusedUnlessTheServiceAnswersPaid() throws Exception {
        GameDriver.newGame();
        pick(0);                                           // declined
        GameDriver.waitFor("showMessageDialog");
        // The right soft key declines, giving a popup and sending no message.
        GameDriver.press(GameDriver.SOFT2);
        GameDriver.waitFor("drawPopup");
        assertNull(SmsBilling.lastMessage);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);                 // confirmed, unpaid
        GameDriver.waitFor("showMessageDialog");
        GameDriver.fire("drawPopup");
        assertNotNull(SmsBilling.lastMessage);
        // A message was sent, but the unpaid answer leaves expRate at 1.
        assertEquals(1, Engine.expRate);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.DOWN, 2);              // the card, paid
        SmsBilling.answerPaid(true);
        GameDriver.fire("showMessageDialog");
        GameDriver.fire("drawPopup");
        // The paid card sets discountCards and leaves expRate alone.
        assertEquals(2, Engine.discountCards);
        assertEquals(1, Engine.expRate);
        // Opening without create throws if "game2" is missing, so this checks that the card
        // purchase was stored.
        RecordStore.openRecordStore("game2", false).closeRecordStore();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);                 // held already: no prompt
        GameDriver.waitFor("drawPopup");
        assertFalse(GameDriver.showing("showMessageDialog"));
    }
}
