/*
 * Checks the rules under the screens by calling them directly instead of driving the UI: key
 * queueing in KeyInput, the bag's per-id stores and trade limits, a hero's use, learn and level
 * rules, and text splitting, wrapping and colour ramps. The game is run once and stopped to set up
 * its static state. A new game then goes into Engine.gameState for useItem and learn.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the screens rest on: keys, the bag's stores, a hero's rules, text wrapping. */
public class RulesTest {
    @BeforeClass
    public static void game() throws Exception {
        GameDriver.start();
        GameDriver.stop();
        Engine.gameState = GameState.newGame();
    }

    @Test
    public void keysComeOnePerFrameAndStayReadableUntilTheNextPoll() {
        // Three events queue with no poll in between: a DOWN press, a SOFT2 press and a DOWN
        // repeat.
        KeyInput k = Engine.painter;
        k.keyPressed(GameDriver.DOWN);
        k.keyPressed(GameDriver.SOFT2);
        k.keyRepeated(GameDriver.DOWN);
        // One poll takes one event, so only the first press reads as held.
        KeyInput.pollKeys();
        assertTrue(KeyInput.isKeyPressed(16));
        assertFalse(KeyInput.isBackPressed());
        KeyInput.clearKeys();                              // the piled-up repeat goes, the press stays
        assertTrue(KeyInput.isKeyPressed(16));
        // The next poll delivers SOFT2 as back.
        KeyInput.pollKeys();
        assertTrue(KeyInput.isBackPressed());
        // The third poll finds the queue empty, since clearKeys dropped the repeat.
        KeyInput.pollKeys();
        assertFalse(KeyInput.isBackPressed() || KeyInput.isKeyRepeated(16));
        k.keyPressed(GameDriver.SOFT1);
        KeyInput.pollKeys();
        assertTrue(KeyInput.isConfirmPressed());
        // The releases leave no key held for later tests.
        k.keyReleased(GameDriver.SOFT1);
        k.keyReleased(GameDriver.DOWN);
    }

    @Test
    public void storesCountPerIdAndLimitTrades() {
        GameState s = new GameState();
        s.addItem(2, 3);
        s.addEquipment(2, 1);
        s.addItem(4, 1);
        s.addItem(1, 1);
        // Removing 5 of 3 leaves 0 and does not touch the equipment with the same id.
        s.removeItem(2, 5);
        assertEquals(0, s.getTradeLimit(2, 0, true));
        assertEquals(1, s.getTradeLimit(2, 1, true));
        // With false, it gives the room left: MAX_COUNT minus the 1 held.
        assertEquals(GameState.MAX_COUNT - 1, s.getTradeLimit(4, 0, false));
        Item[] grouped = s.getItems(new int[] {3, 0}, true);
        assertEquals(4, grouped[0].id);
        assertEquals(1, grouped[1].id);
        assertEquals(4, s.getItems(new int[] {3, 0}, false)[0].id);
        assertEquals("青钢剑", ItemFactory.create(0, 1).name);
        // An unknown id gives an empty name rather than an exception.
        assertEquals("", ItemFactory.create(2, 99).name);
    }

    @Test
    public void heroRulesRefuseWithAReason() {
        Hero han = new Hero(0);
        Hero lu = new Hero(1);
        Item sword = ItemFactory.create(0, 2);
        assertTrue(han.canUse(0, sword));
        assertFalse(lu.canUse(0, sword));
        // The reason for the refusal is left in message.
        assertEquals("陆青岚不能装备龙泉剑", lu.message);
        assertFalse(han.canEquip(0, ItemFactory.create(0, 1)));   // not in the bag
        Item potion = ItemFactory.create(1, 1);
        assertFalse(han.canUse(1, potion));                // full HP
        han.hp = 100;
        han.useItem(Engine.gameState, potion);
        // At 100 of 120 HP, the potion is capped at maxHp, and restoreAmount records the 20
        // actually gained.
        assertEquals(han.maxHp, han.hp);
        assertEquals(20, han.restoreAmount);
        han.hp = 0;
        // A fallen hero cannot take a potion, and item 4 is refused as well.
        assertFalse(han.canUse(1, potion));
        assertFalse(han.canUse(1, ItemFactory.create(1, 4)));
        Item skill = ItemFactory.create(2, 1);             // 10 % of 60 MP + 5
        han.mp = 10;
        // 10 MP is short of the 11 needed; 11 is exact, and paying leaves 0.
        assertFalse(han.canUse(2, skill));
        han.mp = 11;
        assertTrue(han.canUse(2, skill));
        han.paySkill(skill);
        assertEquals(0, han.mp);
        assertTrue(han.canLearn(1, ItemFactory.create(1, 110)));
        han.learn(Engine.gameState, ItemFactory.create(1, 110));
        // A manual already learned cannot be learned again.
        assertFalse(han.canLearn(1, ItemFactory.create(1, 110)));
        assertNull(han.gainExperience(99));
        assertNotNull(han.gainExperience(200));            // 299: two levels
        // maxHp grows by 20 per level from 120, so level 3 gives 160.
        assertEquals(3, han.level);
        assertEquals(120 + 2 * 20, han.maxHp);
    }

    @Test
    public void textSplitsAtTheSeparatorAndWrapsToTheWidth() {
        int w = KeyInput.font.charWidth('中');
        assertEquals(0, GameUtil.splitLines("", '|', 100).length);
        // The width fits two characters, so "中中中" breaks into "中中" and "中", and the second segment
        // is kept whole with its colour code.
        String[] lines = GameUtil.splitLines("中中中|#FF0000中中", '|', 2 * w);
        assertEquals(3, lines.length);
        assertEquals("中", lines[1]);
        assertEquals("#FF0000中中", lines[2]);
        // Out-of-range values wrap to the other end: −1 becomes 4 and 5 becomes 0.
        assertEquals(4, GameUtil.wrap(-1, 0, 4));
        assertEquals(0, GameUtil.wrap(5, 0, 4));
        int[] ramp = GameUtil.makeColorTable(3, 0x0000ff, 0xff0000);
        // Each channel moves halfway, so red goes from 0 to 0x7f and blue from 0xff to 0x80.
        assertEquals(0x7f0080, ramp[1]);
    }
}
