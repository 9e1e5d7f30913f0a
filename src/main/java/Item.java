/**
 * One piece of equipment (category 0), bag item (category 1) or skill (category 2), as
 * ItemFactory builds it from its tables.
 */
public class Item {
    public int id;
    public String name;
    public String description;
    /** Equipment: who may wear it (0 anyone, n only heroIndex n-1). Items: 0 use, 1 manual, 3 quest. Skills: 0 single, 1 group, 2 acupoint. */
    public int type;
    /** Items of type 0: 0 restores HP, 1 MP, 2 HP of the whole party. */
    public int subType;
    /**
     * Equipment slot 0..4, the index into Hero's equipment array.
     */
    public int slot;
    public int price;
    /**
     * Set by ItemFactory to half the price rounded down; 0 for skills.
     */
    public int sellPrice;
    /** How many the bag holds, for items read from GameState. */
    public int count;
    public boolean enabled = true;
    public boolean locked;
    /** Manuals: the skill they teach. */
    public int skillId;
    /** Items: amount restored; skills: damage. */
    public int power;
    public String nextPower;
    public String nextDescription;
    /**
     * Skill cost is mpPercent of the user's maximum MP, rounded down, plus mpBonus; the energy
     * pair works the same way.
     */
    public int mpPercent;
    public int mpBonus;
    public int energyPercent;
    public int energyBonus;
    public int attackMin;
    public int attackMax;
    public int defence;
    /**
     * Hundredths of a percent, added to a hero's base by Hero.total.
     */
    public int hitRate;
    public int dodgeRate;
    public int agility;
    public int magicAttack;
    public int magicDefence;
}
