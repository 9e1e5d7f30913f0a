/*
 * Drives whole fights through the emulated keypad. Each test starts a new game, marks quest 0 as
 * taken and picks 战斗 from the scene menu. It then presses keys, waits for screens named after the
 * game's methods, and checks heroes, bag, quest state and whether BattleField.instance is gone.
 * After each test the billing answer is reset and the game thread stopped.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The scene's fight: the action ring, attacks, skills, items, the discount shop, flight, victory and defeat. */
public class BattleTest {
    private Hero han;
    private Hero lu;
    private GameState bag;

    @Before
    public void startFight() throws Exception {
        GameDriver.newGame();
        bag = Engine.gameState;
        han = bag.members[0];
        lu = bag.members[1];
        // Quest 0 is set as taken so the win and flee tests can see whether it turns to 3.
        Page.questSlots[0] = new byte[] {0, 1};
        // The ring cursor is static and outlives earlier tests, so it is reset to keep the RIGHT
        // and LEFT counts below landing on the same actions.
        BattleMenu.ringCursor = 0;
        GameDriver.fire("showSelectMenu");
        // Two steps down from 交谈 reach the third option.
        GameDriver.press(GameDriver.DOWN, 2);
        GameDriver.fire("selectBattleAction");                        // 战斗
    }

    @After
    public void stop() throws Exception {
        SmsBilling.answerPaid(false);
        GameDriver.stop();
    }

    private static HeroStats enemy(int i) {
        return BattleField.instance.enemies[i];
    }

    @Test
    public void attacksWinWithDoubleExperience() throws Exception {
        // Left at 2 here; GameDriver.start puts it back to 1 for the next test.
        Engine.expRate = 2;
        // One hit point each, so every attack ends an enemy.
        enemy(0).hp = 1;
        enemy(1).hp = 1;
        GameDriver.fire("selectTargets");
        GameDriver.fire("selectBattleAction");                        // the first falls; the next hero's turn
        assertEquals(0, enemy(0).hp);
        GameDriver.fire("selectTargets");
        GameDriver.fire("drawPopup");                                 // victory: two lines
        // A sentinel: the popup's second line must leave it at -1.
        BattleMenu.remainingWidth = -1;
        GameDriver.fire("drawPopup");
        assertEquals(-1, BattleMenu.remainingWidth);       // the second line reads no '|' of the first
        GameDriver.fire("drawStatBars");                              // both level up
        GameDriver.fire("drawStatBars");
        GameDriver.fire("sceneFrame");
        assertNull(BattleField.instance);
        // Money starts at 500, as the flee test shows, so the win paid 110.
        assertEquals(610, bag.money);
        assertEquals(300, han.experience);
        assertEquals(3, han.level);
        assertEquals(3, lu.level);
        assertEquals(3, Page.questSlots[0][1]);
    }

    @Test
    public void skillsCostWhatTheHeroCanPay() throws Exception {
        // 直刺 costs 0% plus 5 MP, so 4 is refused and 6 leaves 1.
        han.mp = 4;
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.fire("selectItem");                                // skill: 直刺 costs 5 MP
        GameDriver.fire("drawPopup");                                 // 内力不足
        GameDriver.fire("selectItem");
        han.mp = 6;
        enemy(0).hp = enemy(0).maxHp = 100;
        GameDriver.fire("selectTargets");
        GameDriver.fire("selectBattleAction");
        assertEquals(1, han.mp);
        int hp = enemy(0).hp;
        // Power 30 plus han's attack roll of 10 to 14, less 2.
        assertTrue(100 - hp >= 30 + 10 - 2 && 100 - hp <= 30 + 14 - 2);
        GameDriver.press(GameDriver.LEFT);                 // 陆青岚 attacks: at least 1
        GameDriver.fire("selectTargets");
        GameDriver.fire("selectBattleAction");
        assertTrue(enemy(0).hp < hp);
    }

    @Test
    public void itemsHealAndTheDiscountShopSells() throws Exception {
        han.hp = 20;
        // 金创药 restores 50, and 20 of 120 HP has room for all of it.
        GameDriver.press(GameDriver.RIGHT, 2);
        GameDriver.fire("selectItem");                                // item: 金创药
        GameDriver.fire("selectBattleAction");
        assertEquals(70, han.hp);
        assertEquals(2, bag.getTradeLimit(1, 0, true));
        // Two cards are set here; start resets the count to 1.
        Engine.discountCards = 2;
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.fire("showDiscountList");
        GameDriver.fire("showTradeDialog");
        GameDriver.fire("drawPopup");
        GameDriver.fire("showDiscountList");
        // 14 was paid out of 500 for the one extra 金创药.
        assertEquals(486, bag.money);
        assertEquals(3, bag.getTradeLimit(1, 0, true));
        // SOFT2 is the right soft key, backing out of the shop to the ring.
        GameDriver.press(GameDriver.SOFT2);
        GameDriver.waitFor("selectBattleAction");
    }

    @Test
    public void defeatReturnsToTheTitle() throws Exception {
        // One HP each, so the enemies' reply ends the fight in defeat.
        han.hp = 1;
        lu.hp = 1;
        GameDriver.fire("selectTargets");
        GameDriver.fire("selectBattleAction");
        GameDriver.fire("selectTargets");
        GameDriver.fire("drawPopup");                                 // both fall to the enemies' strikes
        GameDriver.fire("showMainMenu");
        assertEquals(0, Engine.sceneId);
        assertNull(BattleField.instance);
    }

    @Test
    public void fleeingEndsTheFightWithoutReward() throws Exception {
        // From the reset cursor, LEFT selects flight.
        GameDriver.press(GameDriver.LEFT);
        GameDriver.fire("sceneFrame");
        assertNull(BattleField.instance);
        assertEquals(500, bag.money);
        assertEquals(0, han.experience);
        assertEquals(1, Page.questSlots[0][1]);
    }
}
