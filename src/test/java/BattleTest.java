import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The scene's fight: the action ring, attacks, skills, items, the discount shop, flight, victory and defeat. */
public class BattleTest {
    private Hero li;
    private Hero lin;
    private GameState bag;

    @Before
    public void startFight() throws Exception {
        GameDriver.newGame();
        bag = Engine.gameState;
        li = bag.members[0];
        lin = bag.members[1];
        Page.questSlots[0] = new byte[] {0, 1};
        BattleMenu.counter = 0;
        fire("showSelectMenu");
        GameDriver.press(GameDriver.DOWN, 2);
        fire("selectBattleTarget");                        // 战斗
    }

    @After
    public void stop() throws Exception {
        SmsBilling.answerPaid(false);
        GameDriver.stop();
    }

    private static void fire(String screen) throws Exception {
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(screen);
    }

    private static HeroStats enemy(int i) {
        return BattleField.instance.enemies[i];
    }

    @Test
    public void attacksWinWithDoubleExperience() throws Exception {
        Engine.expRate = 2;
        enemy(0).hp = 1;
        enemy(1).hp = 1;
        fire("selectTargets");
        fire("selectBattleTarget");                        // the first falls; the next hero's turn
        assertEquals(0, enemy(0).hp);
        fire("selectTargets");
        fire("drawPopup");                                 // victory: two lines
        fire("drawPopup");
        fire("drawStatBars");                              // both level up
        fire("drawStatBars");
        fire("sceneFrame");
        assertNull(BattleField.instance);
        assertEquals(610, bag.money);
        assertEquals(300, li.experience);
        assertEquals(3, li.level);
        assertEquals(3, lin.level);
        assertEquals(3, Page.questSlots[0][1]);
    }

    @Test
    public void skillsCostWhatTheHeroCanPay() throws Exception {
        li.mp = 4;
        GameDriver.press(GameDriver.RIGHT);
        fire("selectItem");                                // skill: 直刺 costs 5 MP
        fire("drawPopup");                                 // 内力不足
        fire("selectItem");
        li.mp = 6;
        enemy(0).hp = enemy(0).maxHp = 100;
        fire("selectTargets");
        fire("selectBattleTarget");
        assertEquals(1, li.mp);
        int hp = enemy(0).hp;
        assertTrue(100 - hp >= 30 + 10 - 2 && 100 - hp <= 30 + 14 - 2);
        GameDriver.press(GameDriver.LEFT);                 // 林月如 attacks: at least 1
        fire("selectTargets");
        fire("selectBattleTarget");
        assertTrue(enemy(0).hp < hp);
    }

    @Test
    public void itemsHealAndTheDiscountShopSells() throws Exception {
        li.hp = 20;
        GameDriver.press(GameDriver.RIGHT, 2);
        fire("selectItem");                                // item: 金创药
        fire("selectBattleTarget");
        assertEquals(70, li.hp);
        assertEquals(2, bag.getTradeLimit(1, 0, true));
        Engine.discountCards = 2;
        GameDriver.press(GameDriver.RIGHT);
        fire("showDiscountList");
        fire("showTradeDialog");
        fire("drawPopup");
        fire("showDiscountList");
        assertEquals(486, bag.money);
        assertEquals(3, bag.getTradeLimit(1, 0, true));
        GameDriver.press(GameDriver.SOFT2);
        GameDriver.waitFor("selectBattleTarget");
    }

    @Test
    public void defeatReturnsToTheTitle() throws Exception {
        li.hp = 1;
        lin.hp = 1;
        fire("selectTargets");
        fire("selectBattleTarget");
        fire("selectTargets");
        fire("drawPopup");                                 // both fall to the enemies' strikes
        fire("showMainMenu");
        assertEquals(0, Engine.sceneId);
        assertNull(BattleField.instance);
    }

    @Test
    public void fleeingEndsTheFightWithoutReward() throws Exception {
        GameDriver.press(GameDriver.LEFT);
        fire("sceneFrame");
        assertNull(BattleField.instance);
        assertEquals(500, bag.money);
        assertEquals(0, li.experience);
        assertEquals(1, Page.questSlots[0][1]);
    }
}
