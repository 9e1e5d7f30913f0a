/*
 * Models one party member from a per-hero row index. It keeps a working copy of the base stats
 * that grows on level-up, five equipment slots whose bonuses total() adds on top, and the ids of
 * learned skills. The menus call canUse, canEquip or canLearn first, and these leave any refusal
 * text in message. Only then do they call useItem, equip, learn or paySkill, which change state
 * without checking again. Equipment moves between slot and bag through Engine.gameState, and write
 * and read handle the same fields in the same order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** A member of the party: levels, equipment, skills and the rules for using items on him. */
public class Hero extends HeroStats {
    // Per hero: {maxHp, maxMp, maxEnergy, attackMin, attackMax, defence, hitRate, dodgeRate, agility, magicAttack, magicDefence}
    private static final int[][] BASE = {
        {120, 60, 50, 10, 14, 5, 8000, 1000, 6, 5, 4},
        {100, 90, 40, 7, 10, 4, 8500, 1500, 8, 9, 6},
    };
    /**
     * Added to base on every level-up, column for column with BASE; hero 0's maxHp goes 120, 140,
     * 160.
     */
    private static final int[][] GROWTH = {
        {20, 8, 5, 2, 3, 1, 100, 50, 1, 1, 1},
        {15, 12, 4, 1, 2, 1, 100, 100, 1, 2, 1},
    };
    private static final String[] NAMES = {"韩定远", "陆青岚"};
    /**
     * learn and read give learnedSkills a new array, so these shared rows are never written
     * through it.
     */
    private static final int[][] FIRST_SKILLS = {{0}, {1}};

    public int mp;
    public int maxEnergy;
    /**
     * Also indexes Engine.expTable: the experience needed to leave this level is expTable[level].
     */
    public int level = 1;
    public int experience;
    /**
     * Row of BASE, GROWTH and NAMES, so 0 or 1; equipment of type n fits only heroIndex n-1.
     */
    public int heroIndex;
    /** Row of u_8.png and cell of u_b13.png. */
    public int portrait;
    /** What the last item used on this hero restored; the menus reset it to -1. */
    public int restoreAmount = -1;
    public boolean active = true;
    /** Why the last canUse, canEquip or canLearn refused, or what useItem did. */
    public String message;
    public int[] learnedSkills;
    /**
     * Indexed by slot 0..4; null is an empty slot, saved as -1.
     */
    private final Item[] equipment = new Item[5];
    /**
     * Grows on level-up and is saved whole; applyBase mirrors only columns 0..2 into fields, and
     * the rest are read through total.
     */
    private final int[] base = new int[11];

    public Hero(int heroIndex) {
        this.heroIndex = heroIndex;
        portrait = heroIndex;
        portraitIndex = heroIndex;
        name = NAMES[heroIndex];
        learnedSkills = FIRST_SKILLS[heroIndex];
        // base must be filled before applyBase runs, and applyBase must run before hp, mp and sp
        // are set, or they would start at zero.
        for (int i = 0; i < base.length; i++)
            base[i] = BASE[heroIndex][i];
        applyBase();
        hp = maxHp;
        mp = maxMp;
        sp = maxEnergy;
    }

    private void applyBase() {
        maxHp = base[0];
        maxMp = base[1];
        maxEnergy = base[2];
    }

    /** Base value k (3..10 of BASE) plus what the equipment adds. */
    private int total(int k) {
        int v = base[k];
        for (int s = 0; s < equipment.length; s++) {
            Item e = equipment[s];
            if (e == null)
                continue;
            // Lays the equipment bonuses out in BASE's column order so b[k] matches base[k].
            // Columns 0..2 are zero, so equipment never raises HP, MP or energy. Hero 0 with 青钢剑
            // gets total(3) = 10 + 8 = 18.
            int[] b = {0, 0, 0, e.attackMin, e.attackMax, e.defence, e.hitRate, e.dodgeRate, e.agility, e.magicAttack, e.magicDefence};
            v += b[k];
        }
        return v;
    }

    /** Attack, magic attack, defence, hit, dodge (both in whole percent) and agility, with equipment. */
    public int[] getStats() {
        // Hit and dodge are held in hundredths of a percent, so hero 0's 8000 shows as 80; attack
        // is the mean of min and max rounded down, (10 + 14) / 2 = 12.
        return new int[] {(total(3) + total(4)) / 2, total(9), total(5), total(6) / 100, total(7) / 100, total(8)};
    }

    int attackRoll() {
        // Minimum attack plus GameUtil.random of the spread between maximum and minimum.
        return total(3) + GameUtil.random(total(4) - total(3));
    }

    int defenceValue() {
        return total(5);
    }

    public Item getEquipment(int slot) {
        return equipment[slot];
    }

    /** The owned equipment for that slot which this hero may wear. */
    public Item[] getEquipmentChoices(Item current, int slot) {
        // Kept entries are packed to the front of owned and the first n copied out; the filter is
        // canUse kind 0, so only the wearer type decides.
        Item[] owned = Engine.gameState.getEquipment(new int[] {slot});
        int n = 0;
        for (int i = 0; i < owned.length; i++)
            if (canUse(0, owned[i]))
                owned[n++] = owned[i];
        Item[] list = new Item[n];
        System.arraycopy(owned, 0, list, 0, n);
        return list;
    }

    /** Puts item (from the bag, or null) into the slot; what was worn goes back into the bag. */
    public void setEquipment(int slot, Item item) {
        // The worn piece goes back to the bag and the new one leaves it; a null item only takes
        // the worn one off.
        if (equipment[slot] != null)
            Engine.gameState.addEquipment(equipment[slot].id, 1);
        if (item != null)
            Engine.gameState.removeEquipment(item.id, 1);
        equipment[slot] = item;
    }

    public void equip(int slot, Item item) {
        setEquipment(slot, item);
    }

    public boolean canEquip(int kind, Item item) {
        if (!canUse(kind, item))
            return false;
        // A trade limit of zero or less for this id counts as none held, even when canUse passed.
        if (Engine.gameState.getTradeLimit(item.id, 1, true) <= 0) {
            message = "没有此装备";
            return false;
        }
        return true;
    }

    /** The hero's skills. */
    public Item[] getSkills() {
        Item[] list = new Item[learnedSkills.length];
        for (int i = 0; i < list.length; i++)
            list[i] = ItemFactory.create(2, learnedSkills[i]);
        return list;
    }

    public boolean canLearn(int kind, Item manual) {
        if (manual.type != 1) {
            message = "当前物品不能用";
            return false;
        }
        if (GameUtil.contains(manual.skillId, learnedSkills)) {
            message = "此秘籍已经领悟";
            return false;
        }
        return true;
    }

    /**
     * Expects canLearn to have passed, since a duplicate is not checked here. The array grows by
     * one with the new id last, and a type 2 skill also opens one acupoint.
     */
    public void learn(GameState state, Item manual) {
        int[] list = new int[learnedSkills.length + 1];
        System.arraycopy(learnedSkills, 0, list, 0, learnedSkills.length);
        list[learnedSkills.length] = manual.skillId;
        learnedSkills = list;
        Item skill = ItemFactory.create(2, manual.skillId);
        if (skill.type == 2)
            openedAcupoints++;
        message = name + "领悟了" + skill.name;
    }

    /** Kind 0 equipment, 1 bag item, 2 skill in battle. */
    public boolean canUse(int kind, Item item) {
        if (kind == 0) {
            // Type 0 fits anyone, otherwise only heroIndex type-1: type 1 is hero 0, type 2 hero
            // 1.
            if (item.type != 0 && item.type != heroIndex + 1) {
                message = name + "不能装备" + item.name;
                return false;
            }
            return true;
        }
        if (kind == 2) {
            // Cost is a percent of the maximum, rounded down, plus a flat bonus: skill 1 for hero
            // 1 costs 10 * 90 / 100 + 5 = 14 MP, and skill 0 costs 5.
            if (mp < item.mpPercent * maxMp / 100 + item.mpBonus) {
                message = "内力不足";
                return false;
            }
            if (sp < item.energyPercent * maxEnergy / 100 + item.energyBonus) {
                message = "体力不足";
                return false;
            }
            return true;
        }
        // Manuals go to canLearn; quest items (type 3) fall to the refusal below.
        if (item.type == 1)
            return canLearn(kind, item);
        if (item.type != 0) {
            message = "当前物品不能用";
            return false;
        }
        if (hp <= 0) {
            message = name + "已经倒下";
            return false;
        }
        // subType 1 checks MP; 0 and 2 check only this hero's HP, even for a remedy for the whole
        // party.
        if (item.subType == 1 ? mp >= maxMp : hp >= maxHp) {
            message = name + "不需要使用";
            return false;
        }
        return true;
    }

    /** Uses a bag item on this hero (the caller takes it out of the bag). */
    public void useItem(GameState state, Item item) {
        // Does not check canUse. The amount is capped at what is missing, so 金创药 (50) on 20/120 HP
        // restores 50, and on 100/120 only 20.
        if (item.type == 1) {
            learn(state, item);
            return;
        }
        if (item.subType == 1) {
            restoreAmount = Math.min(item.power, maxMp - mp);
            mp += restoreAmount;
        } else {
            restoreAmount = Math.min(item.power, maxHp - hp);
            hp += restoreAmount;
        }
        message = name + "恢复了" + restoreAmount;
    }

    /** Pays a skill's cost. */
    void paySkill(Item skill) {
        // Same formula as canUse kind 2 with no floor, so it must follow a passing canUse(2,
        // skill).
        mp -= skill.mpPercent * maxMp / 100 + skill.mpBonus;
        sp -= skill.energyPercent * maxEnergy / 100 + skill.energyBonus;
    }

    /**
     * Adds experience; on a level-up the returned array holds the gains in drawStatBars' order
     * (attack min/max, magic attack, magic defence, defence, hit and dodge in hundredths), else null.
     */
    int[] gainExperience(int exp) {
        experience += exp;
        int[] gains = null;
        // Loops so one gain can give several levels, capped at expTable.length - 1. Each level
        // adds GROWTH and refills HP and MP but not energy. gains is rebuilt each pass, so it
        // reports one level's growth.
        while (level < Engine.expTable.length - 1 && experience >= Engine.expTable[level]) {
            level++;
            for (int i = 0; i < base.length; i++)
                base[i] += GROWTH[heroIndex][i];
            applyBase();
            hp = maxHp;
            mp = maxMp;
            int[] g = GROWTH[heroIndex];
            gains = new int[] {g[3], g[4], g[9], g[10], g[5], g[6], g[7]};
        }
        return gains;
    }

    /**
     * read follows this order. heroIndex, name and portrait are not stored, so read expects a Hero
     * built for the same index. Equipment is stored by id with -1 for empty, and skills as a count
     * then ids.
     */
    void write(DataOutputStream out) throws IOException {
        out.writeInt(level);
        out.writeInt(experience);
        out.writeInt(hp);
        out.writeInt(mp);
        out.writeInt(sp);
        out.writeInt(openedAcupoints);
        out.writeBoolean(active);
        for (int i = 0; i < base.length; i++)
            out.writeInt(base[i]);
        for (int s = 0; s < equipment.length; s++)
            out.writeInt(equipment[s] == null ? -1 : equipment[s].id);
        out.writeInt(learnedSkills.length);
        for (int i = 0; i < learnedSkills.length; i++)
            out.writeInt(learnedSkills[i]);
    }

    void read(DataInputStream in) throws IOException {
        level = in.readInt();
        experience = in.readInt();
        hp = in.readInt();
        mp = in.readInt();
        sp = in.readInt();
        openedAcupoints = in.readInt();
        active = in.readBoolean();
        for (int i = 0; i < base.length; i++)
            base[i] = in.readInt();
        applyBase();
        for (int s = 0; s < equipment.length; s++) {
            int id = in.readInt();
            // Rebuilt through ItemFactory; an id with no EQUIPMENT row comes back null, an empty
            // slot.
            equipment[s] = id < 0 ? null : ItemFactory.create(0, id);
        }
        learnedSkills = new int[in.readInt()];
        for (int i = 0; i < learnedSkills.length; i++)
            learnedSkills[i] = in.readInt();
    }
}
