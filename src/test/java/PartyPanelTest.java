/*
 * Drives the party panel from a new game through GameDriver key presses and named screens, then
 * checks the game state those screens change. Each test starts on the hero list: the setup caches
 * Engine.gameState and its first two members, presses the right soft key and waits for selectHero.
 * Bag contents are read with getTradeLimit(id, store, true), which gives the count held in store 0
 * (items) or 1 (equipment). The five tests cover the hero, equipment, items, manuals and quests
 * tabs.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The party panel (right soft key in the scene): its five tabs on the party's data. */
public class PartyPanelTest {
    private Hero han;
    private Hero lu;
    private GameState bag;

    @Before
    public void openPanel() throws Exception {
        GameDriver.newGame();
        bag = Engine.gameState;
        // han and lu are the objects the panel edits, so reading their fields after a step shows
        // the panel's changes.
        han = bag.members[0];
        lu = bag.members[1];
        GameDriver.press(GameDriver.SOFT2);
        GameDriver.waitFor("selectHero");
    }

    @After
    public void stop() throws Exception {
        // The paid answer is static, so it is reset here; otherwise a test that turned it on would
        // carry it into the next one.
        SmsBilling.answerPaid(false);
        GameDriver.stop();
    }

    /** Confirms, and closes the message that answers. */
    private static void popup(String back) throws Exception {
        GameDriver.fire("drawPopup");
        GameDriver.fire(back);
    }

    @Test
    public void heroDetailsEquipAndUnequip() throws Exception {
        // Reads stats()[2] before equipping, so the asserts below can check that 布衣 adds exactly 6
        // and that taking it off gives the same value back.
        int defence = han.getStats()[2];
        GameDriver.fire("showSelectMenu");
        GameDriver.fire("selectMenuItem");                            // 详细属性: the five slots
        GameDriver.press(GameDriver.DOWN);
        GameDriver.fire("selectEquipment");                           // 卸下装备, 布衣
        GameDriver.press(GameDriver.DOWN);
        GameDriver.fire("selectMenuItem");
        // Equipping moves 布衣 (equipment id 3) from the bag into slot 1, so its held count falls
        // from 1 to 0.
        assertEquals(3, han.getEquipment(1).id);
        assertEquals(defence + 6, han.getStats()[2]);
        assertEquals(0, bag.getTradeLimit(3, 1, true));
        GameDriver.fire("selectEquipment");
        GameDriver.fire("selectMenuItem");                            // 卸下装备
        assertNull(han.getEquipment(1));
        assertEquals(defence, han.getStats()[2]);
        // Unequipping empties the slot and returns the piece to the equipment store, bringing the
        // count back to 1.
        assertEquals(1, bag.getTradeLimit(3, 1, true));
        // The right soft key backs out to the hero list.
        GameDriver.press(GameDriver.SOFT2);
        GameDriver.waitFor("selectHero");
    }

    @Test
    public void acupointsRefuseThenLearnWithThePaidUnlock() throws Exception {
        GameDriver.fire("showSelectMenu");
        GameDriver.press(GameDriver.DOWN);
        GameDriver.fire("showUnlockMenu");                            // 输气通穴
        GameDriver.press(GameDriver.DOWN);                 // 巨骨: the bag holds only 百会's manual
        GameDriver.fire("showSelectMenu");
        // Without its manual, the acupoint is refused with a popup, and then the menu comes back.
        GameDriver.fire("drawPopup");
        GameDriver.fire("showUnlockMenu");
        GameDriver.press(GameDriver.UP);
        GameDriver.fire("showSelectMenu");
        GameDriver.fire("showMessageDialog");                         // the unlock prompt; the service answers unpaid
        GameDriver.fire("drawPopup");
        GameDriver.waitFor("showUnlockMenu");
        // While the service answers unpaid, the unlock stays closed.
        assertFalse(Engine.channelingOpen);
        // The same prompt is tried again, now answered paid.
        SmsBilling.answerPaid(true);
        GameDriver.fire("showSelectMenu");
        GameDriver.fire("showMessageDialog");
        GameDriver.fire("drawPopup");
        GameDriver.waitFor("showUnlockMenu");
        assertTrue(Engine.channelingOpen);
        // Opening the unlock does not use the 百会 manual (item 101), so one copy is still held.
        assertEquals(1, bag.getTradeLimit(101, 0, true));
        GameDriver.fire("showSelectMenu");
        GameDriver.fire("drawPopup");                                 // 穴位打通成功
        GameDriver.fire("showUnlockMenu");
        assertTrue(GameUtil.contains(20, han.learnedSkills));
        assertEquals(1, han.openedAcupoints);
        // Learning consumes the manual, adds skill 20 and counts one opened acupoint.
        assertEquals(0, bag.getTradeLimit(101, 0, true));
        bag.addItem(101, 1);                               // already learned
        GameDriver.fire("showSelectMenu");
        popup("showUnlockMenu");
        // The refused copy is left in the bag.
        assertEquals(1, bag.getTradeLimit(101, 0, true));
        GameDriver.press(GameDriver.DOWN);                 // 打通条件
        GameDriver.fire("showSelectMenu");
        GameDriver.press(GameDriver.DOWN);
        GameDriver.fire("showDialog");
    }

    @Test
    public void skillsShowTheirNextLevel() throws Exception {
        GameDriver.fire("showSelectMenu");
        // Two Downs move to the third entry of the hero's menu.
        GameDriver.press(GameDriver.DOWN, 2);
        GameDriver.fire("drawSkillPage");                             // 查看技能
        GameDriver.fire("showSelectMenu");
        GameDriver.fire("showDialog");                                // 下级威力
        GameDriver.fire("drawSkillPage");
    }

    @Test
    public void equipmentTabEquipsRefusesAndSells() throws Exception {
        // Right moves from the hero tab to the equipment tab.
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.waitFor("runListMenu");                 // 龙泉剑, 布衣
        GameDriver.fire("showSelectMenu");
        GameDriver.fire("showSelectMenu");                            // 装备使用: choose the hero
        // Down picks 陆青岚 as the wearer.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.fire("drawPopup");                                 // 陆青岚 cannot wear it
        GameDriver.fire("runListMenu");
        // The refusal leaves 陆青岚's weapon slot empty.
        assertNull(lu.getEquipment(0));
        GameDriver.fire("showSelectMenu");
        GameDriver.fire("showSelectMenu");
        // A comparison is drawn before the piece goes on.
        GameDriver.fire("drawEquipCompare");
        GameDriver.fire("drawPopup");                                 // 装备成功
        GameDriver.fire("runListMenu");
        assertEquals(2, han.getEquipment(0).id);
        // 龙泉剑 (equipment id 2) has left the bag for slot 0 of 韩定远.
        assertEquals(0, bag.getTradeLimit(2, 1, true));
        GameDriver.fire("showSelectMenu");                            // 布衣 is now first
        GameDriver.press(GameDriver.DOWN);
        GameDriver.fire("showTradeDialog");                           // 淘汰出售
        GameDriver.fire("runListMenu");
        // Selling 布衣 takes money from the new game's 500 to 550, so it sells for 50.
        assertEquals(550, bag.money);
        assertEquals(0, bag.getTradeLimit(3, 1, true));
    }

    @Test
    public void itemsTabUsesOnOneOrAllAndSells() throws Exception {
        // HP is lowered so the first potion has something to restore.
        han.hp = 10;
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.waitFor("runListMenu");
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.waitFor("runListMenu");                 // 金创药 x3, 大还丹, 家书
        GameDriver.fire("showSelectMenu");
        GameDriver.fire("showSelectMenu");                            // 使用物品 on 韩定远
        GameDriver.fire("drawBarAnimation");
        GameDriver.fire("runListMenu");
        // 10 + 50 = 60, and one of the three 金创药 (item 1) is used up.
        assertEquals(60, han.hp);
        assertEquals(2, bag.getTradeLimit(1, 0, true));
        // At full HP, the pill finds no target.
        han.hp = han.maxHp;
        GameDriver.press(GameDriver.DOWN);                 // 大还丹: nobody needs it
        GameDriver.fire("showSelectMenu");
        popup("runListMenu");
        // The refused 大还丹 (item 3) stays in the bag.
        assertEquals(1, bag.getTradeLimit(3, 0, true));
        // Both heroes are hurt, so the single pill works on the whole party.
        han.hp = 50;
        lu.hp = 1;
        GameDriver.fire("showSelectMenu");
        GameDriver.fire("drawBarAnimation");
        GameDriver.fire("runListMenu");
        assertEquals(90, han.hp);
        assertEquals(41, lu.hp);
        // 50 → 90 and 1 → 41, which is 40 each from one pill, and the pill is gone.
        assertEquals(0, bag.getTradeLimit(3, 0, true));
        GameDriver.press(GameDriver.DOWN);                 // 家书 cannot be used or sold
        GameDriver.fire("showSelectMenu");
        popup("runListMenu");
        GameDriver.fire("showSelectMenu");
        GameDriver.press(GameDriver.DOWN);
        popup("runListMenu");
        // Both refusals leave the one 家书 (item 4) in the bag.
        assertEquals(1, bag.getTradeLimit(4, 0, true));
        GameDriver.press(GameDriver.UP);                   // sell two 金创药
        GameDriver.fire("showSelectMenu");
        GameDriver.press(GameDriver.DOWN);
        GameDriver.fire("showTradeDialog");
        // Down raises the sale count from 1 to 2.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.fire("runListMenu");
        // Two sold at 10 each gives 500 + 20, and the two left after the earlier use are gone.
        assertEquals(520, bag.money);
        assertEquals(0, bag.getTradeLimit(1, 0, true));
    }

    @Test
    public void manualsTabIsBehindTheUnlockForAcupoints() throws Exception {
        // Adds one 刀法入门 (item 110) so the manuals tab lists it.
        bag.addItem(110, 1);
        // Left reaches the quests tab first, and a second Left reaches the manuals.
        GameDriver.press(GameDriver.LEFT);
        GameDriver.waitFor("runQuestMenu");
        GameDriver.press(GameDriver.LEFT);
        GameDriver.waitFor("runListMenu");                 // 百会秘籍, 刀法入门
        GameDriver.fire("showSelectMenu");
        GameDriver.fire("showSelectMenu");
        GameDriver.fire("showMessageDialog");                         // the acupoint manual wants the unlock
        GameDriver.fire("drawPopup");
        GameDriver.waitFor("runListMenu");
        // After the refused unlock, manual 101 stays and skill 20 is not learned.
        assertEquals(1, bag.getTradeLimit(101, 0, true));
        assertFalse(GameUtil.contains(20, han.learnedSkills));
        GameDriver.press(GameDriver.DOWN);                 // 刀法入门 needs none
        GameDriver.fire("showSelectMenu");
        GameDriver.fire("showSelectMenu");
        popup("runListMenu");
        assertTrue(GameUtil.contains(2, han.learnedSkills));
        // 刀法入门 is consumed and teaches skill 2.
        assertEquals(0, bag.getTradeLimit(110, 0, true));
    }

    @Test
    public void questsTabOpensATakenQuest() throws Exception {
        // Puts a taken quest in the first slot so the quests tab has something to open.
        Page.questSlots[0] = new byte[] {0, 3};
        GameDriver.press(GameDriver.LEFT);
        GameDriver.waitFor("runQuestMenu");
        // Fire on the filled slot shows its text, and the next fire returns to the list.
        GameDriver.fire("showDialog");
        GameDriver.fire("runQuestMenu");
        GameDriver.press(GameDriver.DOWN);                 // an empty slot opens nothing
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("runQuestMenu");
        // The right soft key leaves the panel for the scene.
        GameDriver.press(GameDriver.SOFT2);
        GameDriver.waitFor("sceneFrame");
    }
}
