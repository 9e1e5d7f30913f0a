/*
 * Shows one scene by id. paint fills the screen and centres the scene name, and choose offers
 * talk, shop and fight from the scene's TEXT and DATA rows. Talking shows the speaker's words and
 * hands out the scene's quest, and winning its fight marks that quest done. questSlots is static,
 * so it outlives every Page and tests set it directly.
 */
import javax.microedition.lcdui.Graphics;

/** A scene of the game: a plain background with its name, a speaker with a quest, a shop and a fight. */
public class Page {
    /** Fifteen quest slots: {index into questTexts, state}; state 1 taken, 3 done. */
    public static byte[][] questSlots = new byte[15][];
    /** Per quest: {title, text}. */
    public static final String[][] questTexts = {{"剿灭山贼", "王老伯说镇外山贼作乱,|请少侠出手除掉他们。"}};
    // Per scene id: {name, speaker, words}; scene 0 is the title menu
    private static final String[][] TEXT = {{""}, {"云溪镇", "王老伯", "少侠请留步!|镇外来了一伙#FF0000山贼#000000,|抢了不少乡亲的东西,|还请少侠为民除害!"}};
    // Per scene id: {quest, shop type, stage index, enemy group}
    private static final int[][] DATA = {{}, {0, 0, 2, 0}};
    public final int id;
    public final String name;

    /**
     * choose reads DATA[id][0..3], so it needs a scene whose DATA row has all four entries; scene
     * 0's row is empty.
     */
    public Page(int id) {
        this.id = id;
        name = TEXT[id][0];
    }

    public void paint(Graphics g) {
        g.setColor(0x2f4f2f);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xffffff);
        Engine.painter.drawString(g, name, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
    }

    /** The scene's own menu: talk, shop or fight. */
    void choose(Graphics g) {
        // Results 0, 1 and 2 match the three options; any other result does nothing.
        switch (BattleMenu.showSelectMenu(g, name, new String[] {"交谈", "商店", "战斗"}, true, false)) {
            case 0:
                paint(g);
                BattleMenu.drawSpeechBubble(g, TEXT[id][1], TEXT[id][2], 10, 8, 200, 224, 110, false);
                giveQuest(DATA[id][0]);
                break;
            case 1:
                BattleMenu.runShop(g, DATA[id][1], this);
                break;
            case 2:
                Engine.stageIndex = DATA[id][2];
                // Only a win marks the quest done; fleeing or defeat leaves it taken.
                if (BattleField.fight(DATA[id][3]))
                    setQuestState(DATA[id][0], 3);
                break;
        }
    }

    /** Puts the quest into the first free slot, unless it is there already. */
    static void giveQuest(int quest) {
        int free = -1;
        // Scans from the end so free ends at the lowest empty slot: with slots 0 and 2 empty it is
        // 0. A slot already holding the quest stops the call early.
        for (int i = questSlots.length - 1; i >= 0; i--) {
            if (questSlots[i] == null)
                free = i;
            else if (questSlots[i][0] == quest)
                return;
        }
        // With all fifteen slots full, the quest is not given.
        if (free >= 0)
            questSlots[free] = new byte[] {(byte) quest, 1};
    }

    static void setQuestState(int quest, int state) {
        // Does nothing when no slot holds the quest, as when the fight is won before talking.
        for (int i = 0; i < questSlots.length; i++)
            if (questSlots[i] != null && questSlots[i][0] == quest)
                questSlots[i][1] = (byte) state;
    }
}
