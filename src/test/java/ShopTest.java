/*
 * Opens the scene's shop from a new game and buys through the trade dialog, checking money and bag
 * counts against the shop's prices. The setup picks the second entry of the scene's menu, and each
 * test then opens the goods list or the artifact view. The helper buy walks to a row, opens the
 * dialog and raises the count. The new game's 500 money and starting bag are the base of every
 * worked number.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The scene's shop: buying with the price and money rules, the limit, and the artifact. */
public class ShopTest {
    private GameState bag;

    @Before
    public void openShop() throws Exception {
        GameDriver.newGame();
        bag = Engine.gameState;
        GameDriver.fire("showSelectMenu");                            // 交谈 商店 战斗
        GameDriver.press(GameDriver.DOWN);
        GameDriver.fire("showSelectMenu");                            // 欢迎光临
    }

    @After
    public void stop() throws Exception {
        GameDriver.stop();
    }

    /** Buys count of the goods at row in the list (the list is open). */
    private static void buy(int row, int count) throws Exception {
        GameDriver.press(GameDriver.DOWN, row);
        GameDriver.fire("showTradeDialog");
        // The count starts at 1, so count − 1 Downs reach it.
        GameDriver.press(GameDriver.DOWN, count - 1);
        GameDriver.fire("drawPopup");
        GameDriver.waitFor("runListMenu");
    }

    @Test
    public void buyingAddsToTheBagAndTakesTheMoney() throws Exception {
        GameDriver.fire("runListMenu");                               // 购买商品
        buy(0, 3);                                         // 金创药 at 20
        // 3 × 20 = 60 is taken from 500, and the three already held become six.
        assertEquals(440, bag.money);
        assertEquals(6, bag.getTradeLimit(1, 0, true));
        GameDriver.press(GameDriver.SOFT2);
        GameDriver.waitFor("showSelectMenu");
        GameDriver.press(GameDriver.DOWN, 2);
        GameDriver.fire("sceneFrame");                                // 退出商店
    }

    @Test
    public void theCardSellsAtSeventyPercentTruncated() throws Exception {
        // This is the value the card purchase leaves, so the shop prices drop.
        Engine.discountCards = 2;
        GameDriver.fire("runListMenu");
        buy(6, 1);                                         // 刀法入门 at 155: 108
        // 155 × 70 % = 108.5, truncated to 108, and 500 − 108 = 392.
        assertEquals(392, bag.money);
        assertEquals(1, bag.getTradeLimit(110, 0, true));
    }

    @Test
    public void shortMoneyBuysNothingAndOffersMoney() throws Exception {
        bag.money = 10;
        GameDriver.fire("runListMenu");
        GameDriver.press(GameDriver.DOWN, 2);              // 大还丹 at 80
        GameDriver.fire("showTradeDialog");
        GameDriver.fire("drawPopup");                                 // 您的钱不够!
        GameDriver.waitFor("showMessageDialog");           // the money offer; the service answers unpaid
        GameDriver.fire("drawPopup");
        GameDriver.fire("runListMenu");
        // The unpaid offer leaves money at 10 and the one starting 大还丹 untouched.
        assertEquals(10, bag.money);
        assertEquals(1, bag.getTradeLimit(3, 0, true));
    }

    @Test
    public void noDialogAtTheLimit() throws Exception {
        // Fills item 2 to MAX_COUNT so no more can be bought.
        bag.addItem(2, GameState.MAX_COUNT);
        GameDriver.fire("runListMenu");
        GameDriver.press(GameDriver.DOWN);
        GameDriver.fire("drawPopup");                                 // 已经达到最大数量
        GameDriver.waitFor("runListMenu");
        // Firing at the limit goes straight to the popup, with no dialog and no charge.
        assertEquals(500, bag.money);
        assertEquals(GameState.MAX_COUNT, bag.getTradeLimit(2, 0, true));
    }

    @Test
    public void theArtifactCanBeViewedAndBought() throws Exception {
        bag.money = 1000;
        // Down picks 鉴赏神器, the shop's second entry.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.fire("runEquipmentPanel");                         // 鉴赏神器
        GameDriver.fire("showTradeDialog");
        GameDriver.fire("drawPopup");
        GameDriver.waitFor("showSelectMenu");
        // 1000 − 800 = 200, and the artifact, equipment 84, is now in the bag.
        assertEquals(200, bag.money);
        assertEquals(1, bag.getTradeLimit(84, 1, true));
    }
}
