/** Builds Items from the game's equipment (0), item (1) and skill (2) tables. */
public class ItemFactory {
    // {id, slot, wearer, price, attackMin, attackMax, defence, hitRate, dodgeRate, agility, magicAttack, magicDefence}
    private static final int[][] EQUIPMENT = {
        {1, 0, 0, 120, 8, 12, 0, 500, 0, 0, 0, 0},
        {2, 0, 1, 300, 15, 22, 0, 800, 0, 1, 0, 0},
        {3, 1, 0, 100, 0, 0, 6, 0, 200, 0, 0, 2},
        {4, 2, 0, 80, 0, 0, 3, 0, 300, 2, 0, 0},
        {5, 3, 2, 150, 0, 0, 2, 0, 0, 0, 6, 4},
        {6, 4, 0, 90, 0, 0, 1, 200, 100, 3, 0, 0},
        {84, 0, 0, 800, 30, 40, 5, 1000, 0, 0, 10, 0},
    };
    /**
     * Matched to EQUIPMENT by row position, not by id, so both tables must gain or lose rows
     * together and in the same order.
     */
    private static final String[][] EQUIPMENT_TEXT = {
        {"青钢剑", "寻常铁匠打造的长剑"}, {"龙泉剑", "剑身如水|只有男子能用"}, {"布衣", "粗布缝制的衣裳"},
        {"草鞋", "轻便的草鞋"}, {"玉簪", "女子所用的发簪"}, {"护腕", "皮制护腕"},
        {"倚天剑", "神兵利器|削铁如泥"},
    };
    // {id, type, subType, price, power, skillId}
    private static final int[][] ITEMS = {
        {1, 0, 0, 20, 50, 0}, {2, 0, 1, 30, 30, 0}, {3, 0, 2, 80, 40, 0}, {4, 3, 0, 0, 0, 0},
        {101, 1, 0, 200, 0, 20}, {102, 1, 0, 200, 0, 21}, {103, 1, 0, 200, 0, 22}, {104, 1, 0, 200, 0, 23},
        {105, 1, 0, 200, 0, 24}, {106, 1, 0, 200, 0, 25}, {107, 1, 0, 200, 0, 26}, {108, 1, 0, 200, 0, 27},
        {109, 1, 0, 200, 0, 28}, {110, 1, 0, 155, 0, 2},
    };
    /**
     * Matched to ITEMS by row position in the same way.
     */
    private static final String[][] ITEM_TEXT = {
        {"金创药", "恢复单人气血五十"}, {"回气丹", "恢复单人内力三十"}, {"大还丹", "全体恢复气血四十"},
        {"家书", "交给亲人的书信|不能使用"},
        {"百会秘籍", "记载打通百会穴之法"}, {"巨骨秘籍", "记载打通巨骨穴之法"}, {"璇玑秘籍", "记载打通璇玑穴之法"},
        {"曲池秘籍", "记载打通曲池穴之法"}, {"伏兔秘籍", "记载打通伏兔穴之法"}, {"地机秘籍", "记载打通地机穴之法"},
        {"大都秘籍", "记载打通大都穴之法"}, {"膻中秘籍", "记载打通膻中穴之法"}, {"脾关秘籍", "记载打通脾关穴之法"},
        {"刀法入门", "记载横扫千军的刀谱"},
    };
    // {id, type, power, mpPercent, mpBonus, energyPercent, energyBonus}
    private static final int[][] SKILLS = {
        {0, 0, 30, 0, 5, 0, 0}, {1, 0, 45, 10, 5, 0, 0}, {2, 1, 25, 0, 10, 10, 0},
        {20, 2, 60, 10, 10, 0, 5}, {21, 2, 60, 10, 10, 0, 5}, {22, 2, 60, 10, 10, 0, 5},
        {23, 2, 70, 10, 15, 0, 5}, {24, 2, 70, 10, 15, 0, 5}, {25, 2, 70, 10, 15, 0, 5},
        {26, 2, 80, 15, 15, 5, 5}, {27, 2, 80, 15, 15, 5, 5}, {28, 2, 90, 15, 20, 5, 5},
    };
    /**
     * Matched to SKILLS by row position in the same way.
     */
    private static final String[][] SKILL_TEXT = {
        {"直刺", "一剑刺向敌人"}, {"连环剑", "连出三剑"}, {"横扫千军", "刀光横扫一群敌人"},
        {"百会诀", "以百会穴运气伤敌"}, {"巨骨诀", "以巨骨穴运气伤敌"}, {"璇玑诀", "以璇玑穴运气伤敌"},
        {"曲池诀", "以曲池穴运气伤敌"}, {"伏兔诀", "以伏兔穴运气伤敌"}, {"地机诀", "以地机穴运气伤敌"},
        {"大都诀", "以大都穴运气伤敌"}, {"膻中诀", "以膻中穴运气伤敌"}, {"脾关诀", "以脾关穴运气伤敌"},
    };

    /**
     * Linear search on column 0; returns the first matching row or -1, so equipment id 84 gives
     * row 6 and an absent id gives -1.
     */
    private static int row(int[][] table, int id) {
        for (int i = 0; i < table.length; i++)
            if (table[i][0] == id)
                return i;
        return -1;
    }

    /** The item of that category and id; a skill id with no entry gives a blank skill. */
    public static Item create(int category, int id) {
        // Name and description start empty, so even a blank skill carries non-null text.
        Item item = new Item();
        item.id = id;
        item.name = "";
        item.description = "";
        if (category == 0) {
            int r = row(EQUIPMENT, id);
            // An unknown equipment id gives null rather than an Item; Hero.read stores that as an
            // empty slot.
            if (r < 0)
                return null;
            int[] e = EQUIPMENT[r];
            item.slot = e[1];
            item.type = e[2];
            item.price = e[3];
            item.attackMin = e[4];
            item.attackMax = e[5];
            item.defence = e[6];
            item.hitRate = e[7];
            item.dodgeRate = e[8];
            item.agility = e[9];
            item.magicAttack = e[10];
            item.magicDefence = e[11];
            item.name = EQUIPMENT_TEXT[r][0];
            item.description = EQUIPMENT_TEXT[r][1];
        } else if (category == 1) {
            int r = row(ITEMS, id);
            // An unknown item id gives null as well.
            if (r < 0)
                return null;
            int[] e = ITEMS[r];
            item.type = e[1];
            item.subType = e[2];
            item.price = e[3];
            item.power = e[4];
            item.skillId = e[5];
            item.name = ITEM_TEXT[r][0];
            item.description = ITEM_TEXT[r][1];
        } else {
            int r = row(SKILLS, id);
            // An unknown skill id returns here with zero power and costs, before sellPrice is set.
            if (r < 0)
                return item;
            int[] e = SKILLS[r];
            item.type = e[1];
            item.power = e[2];
            item.mpPercent = e[3];
            item.mpBonus = e[4];
            item.energyPercent = e[5];
            item.energyBonus = e[6];
            item.name = SKILL_TEXT[r][0];
            item.description = SKILL_TEXT[r][1];
            // Next level's power is one and a half times, rounded down: 45 gives 45 + 22 = 67.
            item.nextPower = "威力" + (item.power + item.power / 2);
            item.nextDescription = item.description + "|下一级威力更强";
        }
        // Half price rounded down: 155 sells for 77, and skills with no price sell for 0.
        item.sellPrice = item.price / 2;
        return item;
    }

    public static Item[] createList(int category, short[] ids) {
        Item[] list = new Item[ids.length];
        // Each short id is widened to int; entries are null where create returns null.
        for (int i = 0; i < ids.length; i++)
            list[i] = create(category, ids[i]);
        return list;
    }
}
